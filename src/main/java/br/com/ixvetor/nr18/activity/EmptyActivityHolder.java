/*
 * Declares a final class with no members and no behavior.
 */
package br.com.ixvetor.nr18.activity;

public final class EmptyActivityHolder {

}
