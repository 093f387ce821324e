/*
 * Links a checklist to a sector group as an ORMLite row in checklist_modelo, and maps itself to
 * and from JSON through Jackson. Its own database key id is hidden from JSON. The JSON "id"
 * property instead carries the linked checklist's id, which is read by set_id and written by
 * get_id. Reading that property replaces checklist with a bare Checklist that holds only the id,
 * and gives this row a freshly generated key.
 */
package br.com.ixvetor.nr18.bean;

import br.com.ixvetor.utils.UuidGenerator;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.UUID;

@DatabaseTable(tableName = "checklist_modelo")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChecklistModelo implements Serializable {

    public static final String COLUNA_ID = "id";
    public static final String COLUNA_ID_SETOR_GRUPO = "idSetorGrupo";
    public static final String COLUNA_ID_CHECKLIST = "idChecklist";

    @JsonIgnore
    @DatabaseField(id = true)
    private UUID id;

    @DatabaseField(columnName = COLUNA_ID_SETOR_GRUPO, foreign = true)
    @JsonBackReference
    private Grupo setorGrupo;

    /**
     * foreignAutoRefresh makes ORMLite load the full checklist row whenever this row is read, not
     * just its id.
     */
    @DatabaseField(columnName = COLUNA_ID_CHECKLIST, foreign = true, foreignAutoRefresh = true)
    private Checklist checklist;

    // The serialized id refers to the checklist; a new own id is generated
    public void set_id(UUID _id) {
        checklist = new Checklist();
        checklist.setId(_id);
        // Each call generates a new key, so deserializing the same JSON twice yields two distinct
        // rows.
        id = UuidGenerator.getInstance().generate();
    }

    @JsonProperty(COLUNA_ID)
    private UUID _id;

    public ChecklistModelo(Grupo setorGrupo, Checklist checklist) {
        this.id = UuidGenerator.getInstance().generate();
        this.setorGrupo = setorGrupo;
        this.checklist = checklist;
    }

    public ChecklistModelo() {

    }

    public Checklist getChecklist() {
        return checklist;
    }

    public UUID getId() {
        return id;
    }

    public Grupo getSetorGrupo() {
        return setorGrupo;
    }

    /**
     * Needs checklist to be set. On an instance from the no-arg constructor with no checklist
     * assigned, this throws NullPointerException.
     */
    public UUID get_id() {
        return this.checklist.getId();
    }

    public void setChecklist(Checklist checklist) {
        this.checklist = checklist;
    }

    @JsonIgnore
    public void setId(UUID id) {
        this.id = id;
    }

    public void setSetorGrupo(Grupo setorGrupo) {
        this.setorGrupo = setorGrupo;
    }


}
