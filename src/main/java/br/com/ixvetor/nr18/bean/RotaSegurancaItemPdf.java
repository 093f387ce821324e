/*
 * Holds one PDF record tied to an item through idRotaSegurancaItem, built empty or from a cursor
 * row that gives id, item id and path; arquivo is set only through its setter.
 */
package br.com.ixvetor.nr18.bean;

import android.database.Cursor;

import br.com.ixvetor.utils.Funcoes;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

/**
 * Classe para representar um pdf
 * 
 */
public class RotaSegurancaItemPdf implements Serializable{
	private static final long serialVersionUID = 1L;
	private UUID id;
	private UUID idRotaSegurancaItem;
	private String caminho;
	private byte[] arquivo;

	public RotaSegurancaItemPdf() {
	}
	
	

	/**
	 * Takes the last segment of caminho split on File.separator, e.g. "/a/b/doc.pdf" gives
	 * "doc.pdf". A path without a separator is returned whole, and caminho must not be null.
	 */
	public String getNomeArquivo() {
		return caminho.split(File.separator)[caminho.split(File.separator).length-1];
	}



	/**
	 * Construtor a partir de um cursor
	 * 
	 * @param cursor
	 */
	public RotaSegurancaItemPdf(Cursor cursor) {
		this.id = Funcoes.getValorUUID(cursor.getString(cursor
				.getColumnIndex("id")));
		this.idRotaSegurancaItem = Funcoes.getValorUUID(cursor.getString(cursor
				.getColumnIndex("idRotaSegurancaItem")));
		
		this.caminho = cursor.getString(cursor
				.getColumnIndex("caminho"));
	}

	public byte[] getArquivo() {
		return arquivo;
	}

	public String getCaminho() {
		return caminho;
	}

	public UUID getId() {
		return id;
	}

	public UUID getIdRotaSegurancaItem() {
		return idRotaSegurancaItem;
	}
	public void setArquivo(byte[] arquivo) {
		this.arquivo = arquivo;
	}

	public void setCaminho(String caminho) {
		this.caminho = caminho;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public void setIdRotaSegurancaItem(UUID idRotaSegurancaItem) {
		this.idRotaSegurancaItem = idRotaSegurancaItem;
	}

}
