/*
 * Extends the UUID entity with an active flag, a version stamp and an export flag, and loads all
 * three from integer and long columns when it is built from a cursor.
 */
package br.com.ixvetor.onsafety.base.bean;

import android.database.Cursor;

import com.j256.ormlite.field.DatabaseField;

public class BaseVersaoBean extends BaseBean {

	public static final String COLUNA_EXPORTADO = "exportado";
	private static final long serialVersionUID = 1L;
	@DatabaseField
	private boolean ativo = true;
	@DatabaseField
	private Long versao = System.currentTimeMillis();
	@DatabaseField
	private boolean exportado = false;

	public BaseVersaoBean() {

	}
	
	public BaseVersaoBean(Cursor cursor) {
		super(cursor);
		// Flags are stored as integers; only the value 1 reads as true and any other value reads
		// as false.
		exportado = cursor.getInt(cursor
				.getColumnIndex(COLUNA_EXPORTADO)) == 1;
		ativo = cursor.getInt(cursor
				.getColumnIndex("ativo")) == 1;
		versao = cursor.getLong(cursor
				.getColumnIndex("versao"));
	}

	public Long getVersao() {
		return versao;
	}

	public boolean isAtivo() {
		return ativo;
	}

	public boolean isExportado() {
		return exportado;
	}

	public void setAtivo(boolean ativo) {
		this.ativo = ativo;
	}

	public void setExportado(boolean exportado) {
		this.exportado = exportado;
	}

	public void setVersao(Long versao) {
		this.versao = versao;
	}
}
