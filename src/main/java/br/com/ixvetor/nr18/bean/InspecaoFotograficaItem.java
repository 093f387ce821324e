/*
 * Holds one item of an InspecaoFotografica: an image path, a conformity code, an occurrence count,
 * an observation text, a timestamp, the ids of a checklist item, a sector and the owning
 * InspecaoFotografica, plus an action list and raw file bytes. An instance is built either empty,
 * with the field defaults, or from a database Cursor row. After that, callers read and change it
 * through plain getters and setters.
 */
package br.com.ixvetor.nr18.bean;

import android.database.Cursor;

import br.com.ixvetor.nr18.acao.Acao;
import br.com.ixvetor.onsafety.base.bean.BaseVersaoBean;
import br.com.ixvetor.utils.Funcoes;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class InspecaoFotograficaItem extends BaseVersaoBean {

	private static final long serialVersionUID = 1L;

	private String caminhoImagem;
		
	/**
	 * The defaults of 0 conformity, empty observation and 1 occurrence apply only to the
	 * no-argument constructor; the Cursor constructor overwrites all three with column values.
	 */
	private Integer conformidade = 0;
	
	private UUID idItemChecklist, idSetor, idInspecaoFotografica;
	
	private String observacao = "";
	
	private Integer ocorrencia = 1;
	
	/**
	 * The Cursor constructor fills neither acoes nor arquivo, so both stay null until their
	 * setters run.
	 */
	private List<Acao> acoes;

	private Date dataHora;

	private byte[] arquivo;

	public InspecaoFotograficaItem() {}
	
	public InspecaoFotograficaItem(Cursor curInspecaoFotografica) {
		// The base class reads its own columns first. The cursor must already sit on a row and
		// expose every column named below, since getColumnIndex yields -1 for a missing name.
		super(curInspecaoFotografica);
		this.idInspecaoFotografica = Funcoes.getValorUUID(curInspecaoFotografica.getString(curInspecaoFotografica.getColumnIndex("idInspecaoFotografica")));
		this.idSetor = Funcoes.getValorUUID((curInspecaoFotografica.getString(curInspecaoFotografica.getColumnIndex("idSetor"))));
		this.caminhoImagem = curInspecaoFotografica.getString(curInspecaoFotografica.getColumnIndex("caminhoImagem"));
		this.conformidade = curInspecaoFotografica.getInt(curInspecaoFotografica.getColumnIndex("conformidade"));
		this.idItemChecklist = Funcoes.getValorUUID(curInspecaoFotografica.getString(curInspecaoFotografica.getColumnIndex("idItemChecklist")));
		this.observacao = curInspecaoFotografica.getString(curInspecaoFotografica.getColumnIndex("observacao"));
		// The time is stored as epoch milliseconds. A stored 0, which getLong also returns for a
		// NULL column, is turned back into a null Date, so an unset time is not shown as the epoch
		// itself.
		this.dataHora = new Date(curInspecaoFotografica.getLong(curInspecaoFotografica.getColumnIndex("dataHora")));
		if(this.dataHora.getTime() == 0)
			this.dataHora= null;
		this.ocorrencia = curInspecaoFotografica.getInt(curInspecaoFotografica.getColumnIndex("ocorrencia"));
	}

	public List<Acao> getAcoes() {
		return acoes;
	}

	public byte[] getArquivo() {
		return arquivo;
	}
	
	public String getCaminhoImagem() {
		return caminhoImagem;
	}
	
	public Integer getConformidade() {
		return conformidade;
	}

	public Date getDataHora() {
		return dataHora;
	}

	public UUID getIdInspecaoFotografica() {
		return idInspecaoFotografica;
	}

	public UUID getIdItemChecklist() {
		return idItemChecklist;
	}
	
	public UUID getIdSetor() {
		return idSetor;
	}

	public String getObservacao() {
		return observacao;
	}
	
	public Integer getOcorrencia() {
		return ocorrencia;
	}

	public void setAcoes(List<Acao> acoes) {
		this.acoes = acoes;
	}
	
	public void setArquivo(byte[] arquivo) {
		this.arquivo = arquivo;
	}
	
	public void setCaminhoImagem(String caminhoImagem) {
		this.caminhoImagem = caminhoImagem;
	}
	
	public void setConformidade(Integer conformidade) {
		this.conformidade = conformidade;
	}

	public void setDataHora(Date dataHora) {
		this.dataHora = dataHora;
	}

	public void setIdInspecaoFotografica(UUID idInspecaoFotografica) {
		this.idInspecaoFotografica = idInspecaoFotografica;
	}

	public void setIdItemChecklist(UUID idItemChecklist) {
		this.idItemChecklist = idItemChecklist;
	}

	public void setIdSetor(UUID idSetor) {
		this.idSetor = idSetor;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}
	
	public void setOcorrencia(Integer ocorrencia) {
		this.ocorrencia = ocorrencia;
	}
}
