/*
 * Declares an empty final class with no fields or methods.
 */
package br.com.ixvetor.nr18.service_order;

public final class ServiceOrderEmptyMarker {}
