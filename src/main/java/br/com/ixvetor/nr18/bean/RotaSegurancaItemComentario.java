/*
 * Holds one comment on a RotaSegurancaItem: its author id, text, comment time, deletion time and
 * version. The fields carry ORMLite column annotations, and the Cursor constructor reads the same
 * columns by name. That constructor turns a stored time of 0 into a missing date, so callers see
 * null instead of the epoch.
 */
package br.com.ixvetor.nr18.bean;

import android.database.Cursor;

import br.com.ixvetor.utils.Funcoes;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class RotaSegurancaItemComentario implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Primary key column; each other annotated field maps to a column named after it.
	 */
	@DatabaseField(id=true)
	private UUID id;
	@DatabaseField
	private UUID idRotaSegurancaItem;
	@DatabaseField
	private UUID idUsuario;
	@DatabaseField
	private String comentario;
	@DatabaseField(dataType=DataType.DATE_LONG)
	private Date dataComentario;
	@DatabaseField(dataType=DataType.DATE_LONG)
	private Date excluidoEm;
	@DatabaseField
	private Long versao;
	
	public RotaSegurancaItemComentario(){
		super();
	}

	/**
	 * The cursor must be positioned on a row that holds every column read here.
	 */
	public RotaSegurancaItemComentario(Cursor cursor) {
		this.id = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("id")));
		this.idRotaSegurancaItem = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("idRotaSegurancaItem")));
		this.idUsuario = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("idUsuario")));
		this.comentario = cursor.getString(cursor.getColumnIndex("comentario"));
		
		// Times are stored as epoch milliseconds. A stored 0 becomes null just below, while a
		// value such as 1500 stays a Date 1.5 seconds after the epoch.
		this.dataComentario = new Date(cursor.getLong(cursor.getColumnIndex("dataComentario")));
		if (this.dataComentario!=null && this.dataComentario.getTime()==0){
			this.dataComentario=null;
		}
		// The same rule applies to excluidoEm: a stored 0 is kept as null, so a null excluidoEm
		// marks a comment with no deletion time.
		this.excluidoEm = new Date(cursor.getLong(cursor.getColumnIndex("excluidoEm")));
		if (this.excluidoEm!=null && this.excluidoEm.getTime()==0){
			this.excluidoEm=null;
		}
		// The getLong result is boxed, so versao is never null after a cursor load.
		this.versao = cursor.getLong(cursor.getColumnIndex("versao"));
	}

	public String getComentario() {
		return comentario;
	}

	public Date getDataComentario() {
		return dataComentario;
	}

	public Date getExcluidoEm() {
		return excluidoEm;
	}

	public UUID getId() {
		return id;
	}

	public UUID getIdRotaSegurancaItem() {
		return idRotaSegurancaItem;
	}

	public UUID getIdUsuario() {
		return idUsuario;
	}

	public Long getVersao() {
		return versao;
	}

	public void setComentario(String comentario) {
		this.comentario = comentario;
	}

	public void setDataComentario(Date dataComentario) {
		this.dataComentario = dataComentario;
	}

	public void setExcluidoEm(Date excluidoEm) {
		this.excluidoEm = excluidoEm;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public void setIdRotaSegurancaItem(UUID idRotaSegurancaItem) {
		this.idRotaSegurancaItem = idRotaSegurancaItem;
	}

	public void setIdUsuario(UUID idUsuario) {
		this.idUsuario = idUsuario;
	}

	public void setVersao(Long versao) {
		this.versao = versao;
	}
}
