/*
 * Declares an empty final class with no members or behaviour.
 */
package br.com.ixvetor.nr18.biometria;

public final class BiometriaPlaceholder {
}
