/*
 * Holds the file description that the upload endpoint returns, namely the stored path, name and
 * size. Jackson fills it through the no-argument constructor and setters, skips any extra JSON
 * properties, and leaves absent ones null.
 */
package br.com.ixvetor.nr18.arquivo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ArquivoDTO {
    private String caminho;
    private String nome;
    private Long tamanho;

    public ArquivoDTO() {

    }

    public String getCaminho() {
        return caminho;
    }

    public String getNome() {
        return nome;
    }

    public Long getTamanho() {
        return tamanho;
    }

    public void setCaminho(String caminho) {
        this.caminho = caminho;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setTamanho(Long tamanho) {
        this.tamanho = tamanho;
    }
}
