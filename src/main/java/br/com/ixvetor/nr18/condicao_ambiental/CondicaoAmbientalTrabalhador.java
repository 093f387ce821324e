/*
 * Maps one link row between an environmental condition and a worker, stored with ORMLite. Jackson
 * serializes it, skipping unknown properties and null fields. Reading a row loads the full worker,
 * whose occupation the condition service uses when it builds the summary.
 */
package br.com.ixvetor.nr18.condicao_ambiental;

import br.com.ixvetor.nr18.trabalhador.Trabalhador;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "condicao_ambiental_trabalhador")
public class CondicaoAmbientalTrabalhador implements Serializable {

    @DatabaseField(id = true)
    private UUID id;
    /**
     * Jackson leaves this back reference out when writing JSON, so serializing a condition with
     * its workers does not loop back to the condition.
     */
    @DatabaseField(foreign = true, columnName = "idCondicaoAmbiental")
    @JsonBackReference
    private CondicaoAmbiental condicaoAmbiental;
    @DatabaseField(foreign = true, columnName = "idTrabalhador", foreignAutoRefresh = true)
    private Trabalhador trabalhador;

    public CondicaoAmbiental getCondicaoAmbiental() {
        return condicaoAmbiental;
    }

    public UUID getId() {
        return id;
    }

    public Trabalhador getTrabalhador() {
        return trabalhador;
    }

    public void setCondicaoAmbiental(CondicaoAmbiental condicaoAmbiental) {
        this.condicaoAmbiental = condicaoAmbiental;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setTrabalhador(Trabalhador trabalhador) {
        this.trabalhador = trabalhador;
    }


}
