/*
 * Unit of measure row stored locally in table unidade_medida and read from JSON with unknown
 * fields ignored and nulls left out on output. Equality and hash use only codigo, so objects with
 * the same code are equal whatever their id or text, and two with null codes are equal too. versao
 * defaults to the creation time in milliseconds, and UnidadeMedidaDao reads its maximum as the
 * last sync stamp.
 */
package br.com.ixvetor.nr18.condicao_ambiental;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(daoClass = UnidadeMedidaDao.class, tableName = "unidade_medida")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UnidadeMedida implements Serializable {
  public static final String COLUNA_CODIGO = "codigo";
  public static final String COLUNA_EXCLUIDO_EM = "excluidoEm";

  /**
   * Primary key with no generation, so the id must be set before the row is created.
   */
  @DatabaseField(id = true)
  private Long id;
  @DatabaseField
  private Long versao = System.currentTimeMillis();
  /**
   * Stored as epoch milliseconds in a long column.
   */
  @DatabaseField(dataType = DataType.DATE_LONG)
  private Date excluidoEm;
  @DatabaseField
  private Integer codigo;
  @DatabaseField
  private String descricao;
  @DatabaseField
  private String unidade;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    UnidadeMedida that = (UnidadeMedida) o;

    return codigo != null ? codigo.equals(that.codigo) : that.codigo == null;
  }

  public Integer getCodigo() {
    return codigo;
  }

  public String getDescricao() {
    return descricao;
  }

  public Date getExcluidoEm() {
    return excluidoEm;
  }

  public Long getId() {
    return id;
  }

  public String getUnidade() {
    return unidade;
  }

  public Long getVersao() {
    return versao;
  }

  @Override
  public int hashCode() {
    return codigo != null ? codigo.hashCode() : 0;
  }

  public void setCodigo(Integer codigo) {
    this.codigo = codigo;
  }

  public void setDescricao(String descricao) {
    this.descricao = descricao;
  }

  public void setExcluidoEm(Date excluidoEm) {
    this.excluidoEm = excluidoEm;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setUnidade(String unidade) {
    this.unidade = unidade;
  }

  public void setVersao(Long versao) {
    this.versao = versao;
  }

  @Override
  public String toString() {
    // For unidade "dB" and codigo 3 this gives "dB (3)"; null fields print as "null".
    return String.format("%s (%s)", unidade, codigo);
  }
}
