/*
 * Holds one norm PDF record: its UUID, version, description, file location and optional raw bytes.
 * The Cursor constructor reads the four stored columns by name, so any query feeding it must
 * select id, versao, descricao and caminho. pdf is never filled from the database; only the batch
 * insert reads it.
 */
package br.com.ixvetor.nr18.pdf_norma;

import android.database.Cursor;

import br.com.ixvetor.utils.Funcoes;

import java.util.UUID;

public class PdfNorma {

    private UUID id;
    private Integer versao;
    private String descricao;
    /**
     * Holds either a remote URL starting with http or, after a download, an absolute local file
     * path.
     */
    private String caminho;
    private byte[] pdf;

    public PdfNorma(Cursor c) {
        id = Funcoes.getValorUUID(c.getString(c.getColumnIndex("id")));
        versao = c.getInt(c.getColumnIndex("versao"));
        descricao = c.getString(c.getColumnIndex("descricao"));
        caminho = c.getString(c.getColumnIndex("caminho"));
    }

    public PdfNorma() {
    }

    public String getCaminho() {
        return caminho;
    }

    public String getDescricao() {
        return descricao;
    }

    public UUID getId() {
        return id;
    }

    public byte[] getPdf() {
        return pdf;
    }

    public Integer getVersao() {
        return versao;
    }

    public void setCaminho(String caminho) {
        this.caminho = caminho;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setPdf(byte[] pdf) {
        this.pdf = pdf;
    }

    public void setVersao(Integer versao) {
        this.versao = versao;
    }

}
