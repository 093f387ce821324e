/*
 * Declares a final class with no members and no behavior.
 */
package br.com.ixvetor.utils;

public final class EmptyUtils {
}
