/*
 * Holds a project type read from a cursor row (id, descricao, idProjetoModelo) or built empty and
 * filled by setters; equality and hashing go by id, and toString shows descricao.
 */
package br.com.ixvetor.nr18.bean;

import android.database.Cursor;

import br.com.ixvetor.utils.Funcoes;

import java.io.Serializable;
import java.util.UUID;

public class TipoProjeto implements Serializable{

	private static final long serialVersionUID = 1L;
	private UUID id;
	private String descricao;
	private UUID idProjetoModelo;

	

	public TipoProjeto() {
	}

	
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		// Ids are compared only when both objects have exactly the same class and this id is set;
		// otherwise an object equals only itself.
		if (o.getClass().equals(this.getClass()) && this.id != null) {
			return this.id.equals(((TipoProjeto) o).getId());
		}
		return o == this;
	}

	@Override
	public int hashCode() {
		// Agrees with equals: equal ids give equal hashes, and without an id the identity hash
		// matches identity equality.
		return this.id != null ? this.id.hashCode() : super.hashCode();
	}


	public TipoProjeto(Cursor cursor) {
		this.id = Funcoes.getValorUUID(cursor.getString(cursor
				.getColumnIndex("id")));
		this.descricao = cursor.getString(cursor
				.getColumnIndex("descricao"));
		this.idProjetoModelo = Funcoes.getValorUUID(cursor.getString(cursor
				.getColumnIndex("idProjetoModelo")));
	}

	public String getDescricao() {
		return descricao;
	}

	public UUID getId() {
		return id;
	}

	public UUID getIdProjetoModelo() {
		return idProjetoModelo;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public void setIdProjetoModelo(UUID idProjetoModelo) {
		this.idProjetoModelo = idProjetoModelo;
	}

	
	@Override
	public String toString() {
		return getDescricao();
	}
}
