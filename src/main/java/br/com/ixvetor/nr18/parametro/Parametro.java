package br.com.ixvetor.nr18.parametro;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The default of a client parameter. tipo says how its value is read: "editor" or "inputText"
 * (text), "inputNumber" or "inputDecimal" (number), "boolean" ("1" is true).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Parametro {

    private String tipo;

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }
}
