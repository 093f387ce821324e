/*
 * Maps one link row between an environmental-condition risk factor and a piece of protective
 * equipment. ORMLite persists it, and Jackson serializes it, skipping unknown properties on read
 * and null fields on write. The two-argument constructor builds a new link with a fresh UUID. Rows
 * read back from the table fill the fields through the no-argument constructor.
 */
package br.com.ixvetor.nr18.condicao_ambiental;

import br.com.ixvetor.nr18.epi.Epi;
import br.com.ixvetor.utils.UuidGenerator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "condicao_ambiental_fator_risco_epi")
public class CondicaoAmbientalFatorRiscoEpi implements Serializable {

    @DatabaseField(id = true)
    private UUID id;
    @DatabaseField(foreign = true, columnName = "idCondicaoAmbientalFatorRisco")
    private CondicaoAmbientalFatorRisco condicaoAmbientalFatorRisco;
    /**
     * Auto-refresh loads the full equipment row whenever a link is read, and the list adapter
     * relies on this to show its fields. The parent risk factor above is not refreshed, so it
     * holds only its id.
     */
    @DatabaseField(foreign = true, columnName = "idEpi", foreignAutoRefresh = true)
    private Epi epi;

    public CondicaoAmbientalFatorRiscoEpi() {}

    public CondicaoAmbientalFatorRiscoEpi(CondicaoAmbientalFatorRisco condicaoAmbientalFatorRisco,
                                          Epi epi) {
        this.id = UuidGenerator.getInstance().generate();
        this.condicaoAmbientalFatorRisco = condicaoAmbientalFatorRisco;
        this.epi = epi;
    }

    public CondicaoAmbientalFatorRisco getCondicaoAmbientalFatorRisco() {
        return condicaoAmbientalFatorRisco;
    }

    public Epi getEpi() {
        return epi;
    }

    public UUID getId() {
        return id;
    }

    public void setCondicaoAmbientalFatorRisco(CondicaoAmbientalFatorRisco condicaoAmbientalFatorRisco) {
        this.condicaoAmbientalFatorRisco = condicaoAmbientalFatorRisco;
    }

    public void setEpi(Epi epi) {
        this.epi = epi;
    }

    public void setId(UUID id) {
        this.id = id;
    }


}
