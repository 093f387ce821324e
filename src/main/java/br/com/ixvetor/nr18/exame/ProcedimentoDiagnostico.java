/*
 * ORMLite entity for table procedimento_diagnostico, a reference list of diagnostic procedures.
 * Rows are listed by ProcedimentoDiagnosticoAPI and counted and versioned through
 * ProcedimentoDiagnosticoDao. Unlike the other exam entities, the key is a Long.
 */
package br.com.ixvetor.nr18.exame;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * daoClass makes DaoManager return a ProcedimentoDiagnosticoDao, giving access to contar and
 * ultimaVersao.
 */
@DatabaseTable(daoClass = ProcedimentoDiagnosticoDao.class, tableName = "procedimento_diagnostico")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProcedimentoDiagnostico implements Serializable {

    /**
     * Long primary key supplied with the record, not generated locally.
     */
    @DatabaseField(id = true)
    private Long id;

    @DatabaseField
    private String nome;

    @DatabaseField
    private String nomeNormalizado;

    @DatabaseField
    private String codigo;

    /**
     * Stored as epoch milliseconds.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date excluidoEm;

    /**
     * If incoming JSON has no versao, the construction time stays in place and counts toward
     * ultimaVersao.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();

    public String getCodigo() {
        return codigo;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public Long getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public String getNomeNormalizado() {
        return nomeNormalizado;
    }

    public Long getVersao() {
        return versao;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setNomeNormalizado(String nomeNormalizado) {
        this.nomeNormalizado = nomeNormalizado;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }
}
