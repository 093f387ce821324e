package br.com.ixvetor.nr18.bean;

import android.database.Cursor;

import br.com.ixvetor.utils.Funcoes;

import java.io.Serializable;
import java.util.UUID;

/**
 * Signature image of the foreman for one route, linked to RotaSeguranca through idRota.
 */
public class RotaSegurancaAssinaturaEncarregado implements Serializable {
	private static final long serialVersionUID = 1L;
	private UUID id;
	private UUID idRota;
	private byte[] imagem;

	
	public RotaSegurancaAssinaturaEncarregado(Cursor cursor){
		super();
		this.id = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("id")));
		this.idRota = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("idRota")));
		// The blob array is kept as given, and getImagem returns that same array, so callers that
		// modify it change this object.
		this.imagem = cursor.getBlob(cursor.getColumnIndex("imagem"));
	}

	public RotaSegurancaAssinaturaEncarregado() {
		super();
	}


	/**
	 * @return the id
	 */
	public UUID getId() {
		return id;
	}


	/**
	 * @return the idRota
	 */
	public UUID getIdRota() {
		return idRota;
	}
	/**
	 * @return the imagem
	 */
	public byte[] getImagem() {
		return imagem;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(UUID id) {
		this.id = id;
	}

	/**
	 * @param idRota the idRota to set
	 */
	public void setIdRota(UUID idRota) {
		this.idRota = idRota;
	}


	/**
	 * @param imagem the imagem to set
	 */
	public void setImagem(byte[] imagem) {
		this.imagem = imagem;
	}
	
}
