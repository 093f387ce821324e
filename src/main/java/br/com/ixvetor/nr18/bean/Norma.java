/*
 * Maps one row of table norma for ORMLite, through NormaDao, and for Jackson JSON, holding an id,
 * a version number, a description, a deletion timestamp and a type. Unknown JSON properties are
 * ignored on input and null fields are left out on output.
 */
package br.com.ixvetor.nr18.bean;

import br.com.ixvetor.nr18.norma.NormaDao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(daoClass= NormaDao.class, tableName="norma")
public class Norma implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * These names match the field names because ORMLite uses a field's name as its column name
	 * when none is given.
	 */
	public static final String COLUNA_DESCRICAO = "descricao";
	public static final String COLUNA_EXCLUIDO_EM = "excluidoEm";
	public static final String COLUNA_TIPO = "tipo";
	public static final String CAMPOS="id,versao,descricao,excluidoEm,tipo,cliente.id";	
		
	@DatabaseField( id=true)
	private UUID id;	
	
	@DatabaseField
	private Long versao;	
	
	@DatabaseField
	private String descricao;
	
	/**
	 * DATE_LONG stores the timestamp as epoch milliseconds in a numeric column rather than as
	 * formatted text.
	 */
	@DatabaseField(dataType=DataType.DATE_LONG)
	private Date excluidoEm;
	
	@DatabaseField
	private String tipo;
	
	public String getDescricao() {
		return descricao;
	}	
	
	public Date getExcluidoEm() {
		return excluidoEm;
	}
	
	public UUID getId() {
		return id;
	}
	
	public String getTipo() {
		return tipo;
	}	
	
	public Long getVersao() {
		return versao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}	
	
	public void setExcluidoEm(Date excluidoEm) {
		this.excluidoEm = excluidoEm;
	}
	
	public void setId(UUID id) {
		this.id = id;
	}
	
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
	
	public void setVersao(Long version) {
		this.versao = version;
	}	
}
