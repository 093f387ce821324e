/*
 * Persistent, JSON-mapped record of a named item with an integer code, tied to an employer Cliente
 * through the idEmpregador foreign column. The UUID id is the table key and the only basis of
 * equals and hashCode, so list removals and DAO lookups match records by id alone. Deletion is
 * soft: a non-null excluidoEm hides the row from searches. versao and exportado track local
 * changes, which the sync and edit code keep up to date.
 */
package br.com.ixvetor.nr18.epc;

import br.com.ixvetor.nr18.bean.Cliente;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * Unknown JSON properties from the server are skipped, and null fields are left out when
 * serialising.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "epc")
public class Epc implements Serializable {

    /**
     * Column names used by query builders; they must match the field names below, because ORMLite
     * uses the field name as the column name when none is given.
     */
    public static final String COLUNA_ID            = "id";
    public static final String COLUNA_EXPORTADO     = "exportado";
    public static final String COLUNA_VERSAO        = "versao";
    public static final String COLUNA_EXCLUIDO_EM   = "excluidoEm";
    public static final String COLUNA_NOME          = "nome";

    @DatabaseField
    private Integer codigo;
    @DatabaseField(id = true)
    private UUID id;
    @DatabaseField
    private String nome;
    /**
     * DATE_LONG stores the date as epoch milliseconds in a numeric column.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date dataCadastro;
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date excluidoEm;
    /**
     * Stored as the Cliente's id in the idEmpregador column; when read back, only that id is
     * filled in unless the Cliente is refreshed.
     */
    @DatabaseField(columnName = "idEmpregador", foreign = true)
    private Cliente empregador;
    /**
     * Defaults to the creation time in epoch milliseconds; local saves and deletes reset it to the
     * current time.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();
    /**
     * False marks a local change not yet sent; EpcService.atualizar only overwrites existing rows
     * where this is true.
     */
    @DatabaseField
    private boolean exportado = false;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Epc epc = (Epc) o;

        // Two records with null ids compare equal, so unsaved instances match each other.
        return id != null ? id.equals(epc.id) : epc.id == null;
    }

    public Integer getCodigo() {
        return codigo;
    }

    public Date getDataCadastro() {
        return dataCadastro;
    }

    public Cliente getEmpregador() {
        return empregador;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public UUID getId() {
        return id;
    }

    public boolean isExportado() {
        return exportado;
    }

    public String getNome() {
        return nome;
    }

    public Long getVersao() {
        return versao;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    public void setCodigo(Integer codigo) {
        this.codigo = codigo;
    }

    public void setDataCadastro(Date dataCadastro) {
        this.dataCadastro = dataCadastro;
    }

    public void setEmpregador(Cliente empregador) {
        this.empregador = empregador;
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

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }
}
