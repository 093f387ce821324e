/*
 * ORMLite entity stored in table "terceiro" and also serialized with Jackson, with null fields
 * left out and unknown JSON properties ignored. It is linked to its Cliente through the idCliente
 * foreign column. The COLUNA_* constants hold column names that queries elsewhere pass to the
 * query builder. Field defaults mean a new instance starts with versao set to its creation time in
 * milliseconds, exportado true and tipoInscricao 1.
 */
package br.com.ixvetor.nr18.terceiro;

import br.com.ixvetor.nr18.bean.Cliente;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(daoClass = TerceiroDao.class, tableName = "terceiro")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Terceiro implements Serializable {

	/**
	 * These values must match the field names, because fields without a columnName are stored
	 * under their own field name.
	 */
	public static final String COLUNA_ID = "id";
	public static final String COLUNA_CODIGO = "codigo";
	public static final String COLUNA_NOME = "nome";
	public static final String COLUNA_EXCLUIDO_EM = "excluidoEm";
	public static final String COLUNA_EXPORTADO = "exportado";

	@DatabaseField(id = true)
	private UUID id;

	/**
	 * Only the Cliente's id is written, into column idCliente. A Terceiro loaded from the database
	 * holds a Cliente with just that id set.
	 */
	@DatabaseField(columnName = "idCliente", foreign = true)
	private Cliente cliente;

	@DatabaseField
	private Integer codigo;

	@DatabaseField
	private String nome;

	/**
	 * TerceiroSearchableActivity resets this to the current time on every save, and
	 * TerceiroDao.ultimaVersao reads the MAX of this column.
	 */
	@DatabaseField
	private Long versao = System.currentTimeMillis();

	/**
	 * Stored as epoch milliseconds. A non-null value excludes the row from the search, which
	 * filters on isNull of this column.
	 */
	@DatabaseField(dataType = DataType.DATE_LONG)
	private Date excluidoEm;

	/**
	 * Starts true. A local save in TerceiroSearchableActivity sets it to false.
	 */
	@DatabaseField
	private boolean exportado = true;

	/**
	 * Not annotated, so it is never persisted. TerceiroAdapter sets it while binding, and the row
	 * click reads it back.
	 */
	private boolean indisponivelIpsNaoObservado;

	@DatabaseField
	private String numeroInscricao;
	@DatabaseField
	private Integer tipoInscricao = 1;

	public Cliente getCliente() {
		return cliente;
	}

	public Integer getCodigo() {
		return codigo;
	}

	public Date getExcluidoEm() {
		return excluidoEm;
	}

	public UUID getId() {
		return id;
	}

	public String getNome() {
		return nome;
	}

	public String getNumeroInscricao() {
		return numeroInscricao;
	}

	public Integer getTipoInscricao() {
		return tipoInscricao;
	}

	public Long getVersao() {
		return versao;
	}

	public boolean isExportado() {
		return exportado;
	}

	public boolean isIndisponivelIpsNaoObservado() {
		return indisponivelIpsNaoObservado;
	}

	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}

	public void setCodigo(Integer codigo) {
		this.codigo = codigo;
	}

	public void setExcluidoEm(Date excluidoEm) {
		this.excluidoEm = excluidoEm;
	}

	public void setExportado(boolean exportado) {
		this.exportado = exportado;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public void setIndisponivelIpsNaoObservado(boolean indisponivelIpsNaoObservado) {
		this.indisponivelIpsNaoObservado = indisponivelIpsNaoObservado;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public void setNumeroInscricao(String numeroInscricao) {
		this.numeroInscricao = numeroInscricao;
	}

	public void setTipoInscricao(Integer tipoInscricao) {
		this.tipoInscricao = tipoInscricao;
	}

	public void setVersao(Long versao) {
		this.versao = versao;
	}

}
