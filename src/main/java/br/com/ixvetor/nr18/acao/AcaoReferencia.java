/*
 * Links an action to a checklist item as a row of table acao_referencia, stored through ORMLite
 * and serialized with Jackson. Two references are equal when they share an id, or when they share
 * both the action and the checklist item's id. The constant hashCode keeps hash-based collections
 * consistent with that two-way rule.
 */
package br.com.ixvetor.nr18.acao;

import androidx.annotation.Nullable;

import br.com.ixvetor.nr18.bean.Checklist;
import br.com.ixvetor.utils.UuidGenerator;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "acao_referencia")
public class AcaoReferencia  implements Serializable {

    @DatabaseField(id = true)
    private UUID id;

    /**
     * As the back side of a Jackson managed reference, the action is left out when this object is
     * serialized.
     */
    @JsonBackReference
    @DatabaseField(columnName = "idAcao", foreign = true)
    private Acao acao;

    /**
     * foreignAutoRefresh makes ORMLite load the whole checklist when this row is read, whereas
     * acao gets only its id filled.
     */
    @DatabaseField(columnName = "idChecklist", foreign = true, foreignAutoRefresh = true)
    private Checklist checklist;

    /**
     * Leaves id null; ORMLite needs a no-argument constructor to build the rows it reads.
     */
    public AcaoReferencia() {
    }

    // equal when the ids match, or when both the action and the checklist item match
    @Override
    public boolean equals(@Nullable Object obj) {
        if(this == obj){
            return true;
        }
        if(obj == null || getClass() != obj.getClass()){
            return false;
        }
        br.com.ixvetor.nr18.acao.AcaoReferencia acaoReferencia = ((br.com.ixvetor.nr18.acao.AcaoReferencia)obj);
        // Two references with different ids but the same action and the same checklist id, for
        // example both pointing to item 5 of one action, count as equal.
        return Objects.equals(this.id, acaoReferencia.id) ||
               (Objects.equals(this.acao, acaoReferencia.getAcao()) &&
               Objects.equals(this.checklist.getId(), acaoReferencia.getChecklist().getId()));
    }

    public AcaoReferencia(Acao acao, Checklist checklist) {
        // Each new reference gets a fresh UUID from UuidGenerator as its key.
        this.id = UuidGenerator.getInstance().generate();
        this.acao = acao;
        this.checklist = checklist;
    }

    public Acao getAcao() {
        return acao;
    }

    public Checklist getChecklist() {
        return checklist;
    }

    public UUID getId() {
        return id;
    }

    @Override
    public int hashCode() {
        // equals matches by id or by action and checklist, so no single field can feed the hash
        return 0;
    }

    public void setAcao(Acao acao) {
        this.acao = acao;
    }

    public void setChecklist(Checklist checklist) {
        this.checklist = checklist;
    }

    public void setId(UUID id) {
        this.id = id;
    }
}
