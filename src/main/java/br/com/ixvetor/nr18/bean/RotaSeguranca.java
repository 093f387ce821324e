/*
 * Holds one RotaSeguranca row: start date, project, responsible-user and encarregado ids,
 * observacao text, the two signature file paths, and the exportado, ativo and versao values. The
 * Cursor constructor fills every persisted column by name from the current row. It leaves the two
 * signature byte arrays and the linked Usuario null; those are set only through their setters.
 * Callers therefore load the row first and attach signature bytes and the user afterwards, and all
 * of this state travels together when the object is serialized.
 */
package br.com.ixvetor.nr18.bean;

import android.database.Cursor;

import br.com.ixvetor.utils.Funcoes;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * The usuarioResponsavel field is not transient, so serializing an instance succeeds only when
 * that field is null or refers to a Serializable object.
 */
public class RotaSeguranca implements Serializable {

	/**
	 * Fixed at 1. Deserialization compares it with the value in the stream, so it must change
	 * whenever the fields change in an incompatible way.
	 */
	private static final long serialVersionUID = 1L;
	private UUID id;
	private Date dataInicio;

	private UUID idProjeto;
	private UUID idUsuarioResponsavel;
	private UUID idEncarregado;
	private String observacao;
	private String caminhoAssinaturaEncarregado;
	private String caminhoAssinaturaExecutor;
	/**
	 * These defaults apply only to the no-argument constructor, where a new record starts not
	 * exported and active; the Cursor constructor overwrites both from their columns.
	 */
	private boolean exportado = false;
	private boolean ativo = true;
	private Long versao;
	/**
	 * Raw signature image bytes. They are never read from the cursor; they are only set through
	 * setArquivoAssinaturaEncarregado and setArquivoAssinaturaExecutor.
	 */
	private byte[] arquivoAssinaturaEncarregado;
	private byte[] arquivoAssinaturaExecutor;
	private Usuario usuarioResponsavel;
	
	
	/**
	 * Reads the cursor's current row, so the cursor must already be positioned on a row that
	 * exposes every column named here. Columns are looked up by name, so the order of columns in
	 * the query does not matter.
	 */
	public RotaSeguranca(Cursor cursor){
		super();
		this.id = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("id")));
		// dataInicio is stored as epoch milliseconds; a stored 1500 gives a Date 1.5 seconds after
		// the epoch.
		this.dataInicio = new Date(cursor.getLong(cursor.getColumnIndex("dataInicio")));
		this.idProjeto = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("idProjeto")));
		this.idUsuarioResponsavel = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("idUsuarioResponsavel")));
		this.idEncarregado = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("idEncarregado")));
		this.observacao = cursor.getString(cursor.getColumnIndex("observacao"));
		this.caminhoAssinaturaEncarregado = cursor.getString(cursor.getColumnIndex("caminhoAssinaturaEncarregado"));
		this.caminhoAssinaturaExecutor = cursor.getString(cursor.getColumnIndex("caminhoAssinaturaExecutor"));
		// Flags are stored as integers and only the exact value 1 counts as true; 0 or any other
		// number gives false.
		this.exportado = cursor.getInt(cursor.getColumnIndex("exportado"))==1;
		this.ativo = cursor.getInt(cursor.getColumnIndex("ativo"))==1;
		// The getLong result is boxed, so versao is non-null after a cursor load even though the
		// field type allows null.
		this.versao = cursor.getLong(cursor.getColumnIndex("versao"));
	}

	public RotaSeguranca() {
		super();
	}

	/**
	 * @return the arquivoAssinaturaEncarregado
	 */
	public byte[] getArquivoAssinaturaEncarregado() {
		// Returns the array held by the field itself, not a copy, so changes made by the caller
		// show up in this object.
		return arquivoAssinaturaEncarregado;
	}

	/**
	 * @return the arquivoAssinaturaExecutor
	 */
	public byte[] getArquivoAssinaturaExecutor() {
		return arquivoAssinaturaExecutor;
	}

	public String getCaminhoAssinaturaEncarregado() {
		return caminhoAssinaturaEncarregado;
	}

	public String getCaminhoAssinaturaExecutor() {
		return caminhoAssinaturaExecutor;
	}

	public Date getDataInicio() {
		return dataInicio;
	}

	public UUID getId() {
		return id;
	}

	public UUID getIdEncarregado() {
		return idEncarregado;
	}

	public UUID getIdProjeto() {
		return idProjeto;
	}

	public UUID getIdUsuarioResponsavel() {
		return idUsuarioResponsavel;
	}

	public String getObservacao() {
		return observacao;
	}

	/**
	 * @return the usuarioResponsavel
	 */
	public Usuario getUsuarioResponsavel() {
		return usuarioResponsavel;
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

	/**
	 * @param arquivoAssinaturaEncarregado the arquivoAssinaturaEncarregado to set
	 */
	public void setArquivoAssinaturaEncarregado(byte[] arquivoAssinaturaEncarregado) {
		this.arquivoAssinaturaEncarregado = arquivoAssinaturaEncarregado;
	}

	/**
	 * @param arquivoAssinaturaExecutor the arquivoAssinaturaExecutor to set
	 */
	public void setArquivoAssinaturaExecutor(byte[] arquivoAssinaturaExecutor) {
		this.arquivoAssinaturaExecutor = arquivoAssinaturaExecutor;
	}

	public void setAtivo(boolean ativo) {
		this.ativo = ativo;
	}

	public void setCaminhoAssinaturaEncarregado(String caminhoAssinaturaEncarregado) {
		this.caminhoAssinaturaEncarregado = caminhoAssinaturaEncarregado;
	}

	public void setCaminhoAssinaturaExecutor(String caminhoAssinaturaExecutor) {
		this.caminhoAssinaturaExecutor = caminhoAssinaturaExecutor;
	}

	public void setDataInicio(Date dataInicio) {
		this.dataInicio = dataInicio;
	}

	public void setExportado(boolean exportado) {
		this.exportado = exportado;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public void setIdEncarregado(UUID idEncarregado) {
		this.idEncarregado = idEncarregado;
	}

	public void setIdProjeto(UUID idProjeto) {
		this.idProjeto = idProjeto;
	}

	public void setIdUsuarioResponsavel(UUID idUsuarioResponsavel) {
		this.idUsuarioResponsavel = idUsuarioResponsavel;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	/**
	 * @param usuarioResponsavel the usuarioResponsavel to set
	 */
	public void setUsuarioResponsavel(Usuario usuarioResponsavel) {
		this.usuarioResponsavel = usuarioResponsavel;
	}

	public void setVersao(Long versao) {
		this.versao = versao;
	}
}
