/*
 * Links one action to one worker, both as a database row and as JSON. In JSON the worker's id is
 * written and read under "id", while the row's own id, the action and the worker object are left
 * out.
 */
package br.com.ixvetor.nr18.acao;

import br.com.ixvetor.nr18.trabalhador.Trabalhador;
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

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "action_involved")
public class ActionInvolved implements Serializable {

    /**
     * This class never assigns the field itself; JSON goes through getIdWriter and setIdWriter,
     * which read and set the employee's id.
     */
    @JsonProperty("id")
    private UUID idWriter;

    @JsonIgnore
    @DatabaseField(id = true)
    private UUID id;

    /**
     * Back half of a Jackson managed reference, so the link to the action is not written out in
     * JSON.
     */
    @JsonBackReference
    @DatabaseField(columnName = "actionId", foreign = true)
    private Acao action;

    /**
     * Ignored in JSON, where only the worker id travels through idWriter; foreignAutoRefresh loads
     * the full worker when the row is read.
     */
    @JsonIgnore
    @DatabaseField(columnName = "employeeId", foreign = true, foreignAutoRefresh = true)
    private Trabalhador employee;

    /**
     * Leaves id and employee null; ActionInvolvedAdapter uses such instances as its empty add row.
     */
    public ActionInvolved() {
    }

    /**
     * Called when JSON "id" is read. It builds a Trabalhador holding only that id and gives the
     * link a newly generated row id, distinct from the worker id.
     */
    public void setIdWriter(UUID idTrabalhador) {
        this.employee = new Trabalhador();
        this.employee.setId(idTrabalhador);
        this.id = UuidGenerator.getInstance().generate();
    }

    public ActionInvolved(Acao action, Trabalhador employee) {
        this.id = UuidGenerator.getInstance().generate();
        this.action = action;
        this.employee = employee;
    }

    public Acao getAction() {
        return action;
    }

    public Trabalhador getEmployee() {
        return employee;
    }

    public UUID getId() {
        return id;
    }

    public UUID getIdWriter() {
        return employee.getId();
    }

    public void setAction(Acao action) {
        this.action = action;
    }

    @JsonIgnore
    public void setEmployee(Trabalhador employee) {
        this.employee = employee;
    }

    @JsonIgnore
    public void setId(UUID id) {
        this.id = id;
    }
}
