/*
 * Holds one training code as both an ORMLite row of the treinamento_codigo table and a
 * Jackson-mapped server record, and exposes its number through getCode for the
 * TrainingCodeTypeListener interface. Identity rests only on codigo: equals and hashCode ignore
 * every other field. Because of this, a bare probe built with the one-argument constructor matches
 * a fully loaded record, which is how list lookups find entries. A row counts as removed when
 * excluidoEm is set, and versao carries the value whose maximum the DAO turns into the incremental
 * sync threshold.
 */
package br.com.ixvetor.nr18.treinamento;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * A classe TreinamentoCodigo é o modelo persistido e sincronizado dos Códigos de Treinamento.
 * Um código possui a descrição, o grupo, o conteúdo programático, a carga horária e o número de dias de validade.
 */

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "treinamento_codigo", daoClass = TreinamentoCodigoDao.class)
public class TreinamentoCodigo implements Serializable, TrainingCodeTypeListener {

	public static final String COLUNA_CODIGO = "codigo";
	public static final String COLUNA_EXCLUIDO_EM = "excluidoEm";

	@DatabaseField
	private Double cargaHoraria;

	@DatabaseField(id = true)
	private Long codigo;

	@DatabaseField
	private String conteudoProgramatico;

	@DatabaseField
	private String descricao;

	@DatabaseField
	private Integer diasValidade;

	/**
	 * Stored as epoch milliseconds in a numeric column; null marks an active code, and the
	 * active-only queries filter on this column being null.
	 */
	@DatabaseField(dataType = DataType.DATE_LONG)
	private Date excluidoEm;

	@DatabaseField
	private String grupo;

	/**
	 * Defaults to the construction time in milliseconds, so an object built locally, or
	 * deserialized from JSON without a versao, keeps that timestamp unless setVersao or the JSON
	 * supplies one.
	 */
	@DatabaseField
	private Long versao = System.currentTimeMillis();

	public TreinamentoCodigo() {
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TreinamentoCodigo that = (TreinamentoCodigo) o;

		return codigo != null ? codigo.equals(that.codigo) : that.codigo == null;
	}

	public TreinamentoCodigo(Long codigo) {
		this.codigo = codigo;
	}

	public Double getCargaHoraria() {
		return cargaHoraria;
	}

	@Override
	public Long getCode() {
		return codigo;
	}

	public Long getCodigo() {
		return codigo;
	}

	public String getConteudoProgramatico() {
		return conteudoProgramatico;
	}

	public String getDescricao() {
		return descricao;
	}

	public Integer getDiasValidade() {
		return diasValidade;
	}

	public Date getExcluidoEm() {
		return excluidoEm;
	}

	public String getGrupo() {
		return grupo;
	}

	public Long getVersao() {
		return versao;
	}

	@Override
	public int hashCode() {
		return codigo != null ? codigo.hashCode() : 0;
	}

	public void setCargaHoraria(Double cargaHoraria) {
		this.cargaHoraria = cargaHoraria;
	}

	public void setCodigo(Long codigo) {
		this.codigo = codigo;
	}

	public void setConteudoProgramatico(String conteudoProgramatico) {
		this.conteudoProgramatico = conteudoProgramatico;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public void setDiasValidade(Integer diasValidade) {
		this.diasValidade = diasValidade;
	}

	public void setExcluidoEm(Date excluidoEm) {
		this.excluidoEm = excluidoEm;
	}

	public void setGrupo(String grupo) {
		this.grupo = grupo;
	}

	public void setVersao(Long versao) {
		this.versao = versao;
	}
}
