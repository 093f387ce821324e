/*
 * Join row of the ghe_ambiente table that links one Ghe to one Setor. In JSON only the Setor's id
 * travels, under the name id: the setter turns it into a stub Setor with a newly generated local
 * id, and the getter reads it back from the Setor. The row's own id is excluded from JSON.
 */
package br.com.ixvetor.nr18.ghe;

import br.com.ixvetor.nr18.bean.Setor;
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

@DatabaseTable(tableName = "ghe_ambiente")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GheAmbiente implements Serializable {

    @JsonIgnore
    @DatabaseField(id = true)
    private UUID id;

    /**
     * Foreign key without auto refresh, so a loaded row holds a Ghe with only its id filled in.
     */
    @JsonBackReference
    @DatabaseField(foreign = true, columnName = "gheId")
    private Ghe ghe;

    @JsonBackReference("gheAmbiente")
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "idAmbiente")
    private Setor ambiente;

    @JsonProperty("id")
    private UUID _id;

    public GheAmbiente() {

    }

    /**
     * Bound to the JSON id. Each call makes a new row id, and the Setor holds only the given id.
     */
    public void set_id(UUID ambienteId) {
        this.ambiente = new Setor();
        this.ambiente.setId(ambienteId);
        this.id = UuidGenerator.getInstance().generate();
    }

    /**
     * Gets a new row id, like set_id.
     */
    public GheAmbiente(Ghe ghe, Setor ambiente) {
        this.id = UuidGenerator.getInstance().generate();
        this.ghe = ghe;
        this.ambiente = ambiente;
    }

    public Setor getAmbiente() {
        return ambiente;
    }

    public Ghe getGhe() {
        return ghe;
    }

    public UUID getId() {
        return id;
    }

    /**
     * Needs ambiente set; Ghe.set_ambientes keeps only entries that have one.
     */
    public UUID get_id() {
        return ambiente.getId();
    }

    public void setAmbiente(Setor ambiente) {
        this.ambiente = ambiente;
    }

    public void setGhe(Ghe ghe) {
        this.ghe = ghe;
    }

    /**
     * Ignored by JSON, so an incoming id reaches set_id instead.
     */
    @JsonIgnore
    public void setId(UUID id) {
        this.id = id;
    }
}
