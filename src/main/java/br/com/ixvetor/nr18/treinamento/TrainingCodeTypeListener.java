/*
 * Declares a single accessor for a numeric code that may be absent; Treinamento implements it.
 */
package br.com.ixvetor.nr18.treinamento;

public interface TrainingCodeTypeListener {
    Long getCode();
}
