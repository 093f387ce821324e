/*
 * Holds one image record tied to an item through idRotaSegurancaItem, built either empty or from a
 * database cursor row. The cursor constructor reads id, item id, path, creation time, active flag,
 * an optional exported flag and version. arquivo is not read from the cursor and is set only
 * through its setter.
 */
package br.com.ixvetor.nr18.bean;

import android.database.Cursor;

import br.com.ixvetor.utils.Funcoes;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * Classe para representar uma imagem
 * 
 */
public class RotaSegurancaItemImagem implements Serializable{
	private static final long serialVersionUID = 1L;
	private Date dataCriacao;
	private UUID id;
	private UUID idRotaSegurancaItem;
	private String caminho;
	private Boolean ativo = true;
	private boolean exportado = false;
	private byte[] arquivo;
	/**
	 * Defaults to the time of construction in milliseconds; the cursor constructor overwrites it
	 * with the stored version.
	 */
	private Long versao = System.currentTimeMillis();

	public RotaSegurancaItemImagem() {
	}

	/**
	 * Construtor a partir de um cursor
	 * 
	 * @param cursor
	 */
	public RotaSegurancaItemImagem(Cursor cursor) {
		this.id = Funcoes.getValorUUID(cursor.getString(cursor
				.getColumnIndex("id")));
		this.idRotaSegurancaItem = Funcoes.getValorUUID(cursor.getString(cursor
				.getColumnIndex("idRotaSegurancaItem")));
		
		this.caminho = cursor.getString(cursor
				.getColumnIndex("caminho"));
		this.dataCriacao = new Date(cursor.getLong(cursor
				.getColumnIndex("dataCriacao")));
		// A stored 0 is treated as no date, so getDataCriacao returns null instead of the 1970
		// epoch.
		if (this.dataCriacao.getTime() == 0) {
			this.dataCriacao = null;
		}
		// Only the integer 1 counts as active; 0 or any other value gives false.
		this.ativo = cursor.getInt(cursor.getColumnIndex("ativo")) == 1;
		// getColumnIndex returns -1 when the query did not select exportado, so such rows keep the
		// default false instead of failing.
		if (cursor.getColumnIndex("exportado") >= 0) {
			this.exportado = cursor.getInt(cursor.getColumnIndex("exportado")) == 1;
		}
		
		this.versao = cursor.getLong(cursor.getColumnIndex("versao"));
	}

	public byte[] getArquivo() {
		return arquivo;
	}

	public Boolean getAtivo() {
		return ativo;
	}

	public String getCaminho() {
		return caminho;
	}

	public Date getDataCriacao() {
		return dataCriacao;
	}

	public UUID getId() {
		return id;
	}

	public UUID getIdRotaSegurancaItem() {
		return idRotaSegurancaItem;
	}

    public Long getVersao() {
        return versao;
    }

    public boolean isExportado() {
		return exportado;
	}

	public void setArquivo(byte[] arquivo) {
		this.arquivo = arquivo;
	}

	public void setAtivo(Boolean ativo) {
		this.ativo = ativo;
	}

	public void setCaminho(String caminho) {
		this.caminho = caminho;
	}

	public void setDataCriacao(Date dataCriacao) {
		this.dataCriacao = dataCriacao;
	}

	public void setExportado(boolean exportado) {
		this.exportado = exportado;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public void setIdRotaSegurancaItem(UUID idRotaSegurancaItem) {
		this.idRotaSegurancaItem = idRotaSegurancaItem;
	}

    public void setVersao(Long versao) {
        this.versao = versao;
    }
}
