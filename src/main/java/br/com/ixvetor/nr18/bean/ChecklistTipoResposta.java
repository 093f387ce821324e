/*
 * Describes one answer option of a checklist, with its value, sigla, description and version.
 * ORMLite stores it in checklist_tipo_resposta through ChecklistTipoRespostaDao, and Jackson maps
 * it to and from JSON. Unknown JSON properties are skipped on reading, and null fields are left
 * out on writing.
 */
package br.com.ixvetor.nr18.bean;

import br.com.ixvetor.nr18.dao.ChecklistTipoRespostaDao;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@DatabaseTable(tableName = "checklist_tipo_resposta", daoClass = ChecklistTipoRespostaDao.class)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChecklistTipoResposta implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primary key supplied by the caller; with id = true, ORMLite does not generate it.
     */
    @DatabaseField(id = true)
    private UUID id;
    @DatabaseField
    private Date excluidoEm;
    @DatabaseField
    private Long versao;
    @DatabaseField
    private Boolean referencia;
    @DatabaseField(columnName = "idChecklist", foreign = true)
    @JsonBackReference
    private Checklist checklist;
    @DatabaseField
    private String descricao;
    @DatabaseField
    private Integer valor;
    @DatabaseField
    private String sigla;

    /**
     * Builds an in-memory option with only valor and sigla set. The id, the checklist and every
     * other field stay null.
     */
    public ChecklistTipoResposta(int valor, String sigla) {
        this.valor = valor;
        this.sigla = sigla;
    }

    public ChecklistTipoResposta() {
    }

    public Checklist getChecklist() {
        return checklist;
    }

    public String getDescricao() {
        return descricao;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public UUID getId() {
        return id;
    }

    public Boolean getReferencia() {
        return referencia;
    }

    public String getSigla() {
        return sigla;
    }

    public Integer getValor() {
        return valor;
    }

    public Long getVersao() {
        return versao;
    }

    public void setChecklist(Checklist checklist) {
        this.checklist = checklist;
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

    public void setReferencia(Boolean referencia) {
        this.referencia = referencia;
    }

    public void setSigla(String sigla) {
        this.sigla = sigla;
    }

    public void setValor(Integer valor) {
        this.valor = valor;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }

}
