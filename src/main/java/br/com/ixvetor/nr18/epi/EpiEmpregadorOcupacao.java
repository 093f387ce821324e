/*
 * ORMLite and Jackson entity for the epi_empregador_ocupacao table. It links an OcupacaoProjeto to
 * an EpiEmpregador and has its own versao, deletion time and useful life in days. Both links are
 * foreign keys that are refreshed automatically on load, which is what lets getVidaUtilDia fall
 * back to the EpiEmpregador's value.
 */
package br.com.ixvetor.nr18.epi;

import br.com.ixvetor.nr18.mte.OcupacaoProjeto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * Unknown JSON properties are ignored, and null fields are left out when serialising.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "epi_empregador_ocupacao", daoClass = EpiEmpregadorOcupacaoDao.class)
public class EpiEmpregadorOcupacao implements Serializable{

	/**
	 * Column name used by the DAO queries to keep only rows whose excluidoEm is null.
	 */
	public static final String COLUNA_EXCLUIDO_EM = "excluidoEm";
	
	@DatabaseField(id = true)
	private UUID id;

	@DatabaseField(columnName = "idOcupacaoProjeto", foreign=true, foreignAutoRefresh = true)
	private OcupacaoProjeto ocupacaoProjeto;

	@DatabaseField(columnName = "idEpiEmpregador", foreign=true, foreignAutoRefresh = true)
	private EpiEmpregador epiEmpregador;

	@DatabaseField
	private Long versao = System.currentTimeMillis();
	
	/**
	 * Deletion time, stored as a long. A non-null value makes the DAO queries skip the row.
	 */
	@DatabaseField(dataType = DataType.DATE_LONG)
	private Date excluidoEm;

	@DatabaseField
	private Integer vidaUtilDia;

	public Integer getVidaUtilDia() {
		// Null or 1 counts as unset here: the EpiEmpregador's value is used if it has one,
		// otherwise 1. For example, an own value of 1 with EpiEmpregador 30 gives 30, and an own
		// value of 90 gives 90 whatever the EpiEmpregador holds.
		if (this.vidaUtilDia == null || this.vidaUtilDia.equals(1)){
            if (this.epiEmpregador != null && this.epiEmpregador.getVidaUtilDia() != null) {
                return this.epiEmpregador.getVidaUtilDia();
            }
			return 1;
		}
		return vidaUtilDia;
	}

	public EpiEmpregador getEpiEmpregador() {
		return epiEmpregador;
	}

	public Date getExcluidoEm() {
		return excluidoEm;
	}

	public UUID getId() {
		return id;
	}


	public OcupacaoProjeto getOcupacaoProjeto() {
		return ocupacaoProjeto;
	}

	public Long getVersao() {
		return versao;
	}

	public void setEpiEmpregador(EpiEmpregador epiEmpregador) {
		this.epiEmpregador = epiEmpregador;
	}

	public void setExcluidoEm(Date excluidoEm) {
		this.excluidoEm = excluidoEm;
	}

	public void setId(UUID id) {
		this.id = id;
	}


	public void setOcupacaoProjeto(OcupacaoProjeto ocupacaoProjeto) {
		this.ocupacaoProjeto = ocupacaoProjeto;
	}

	public void setVersao(Long versao) {
		this.versao = versao;
	}

	public void setVidaUtilDia(Integer vidaUtil) {
		this.vidaUtilDia = vidaUtil;
	}

}
