/*
 * Join row linking one environmental-condition risk factor to one Epc, stored in its own ORMLite
 * table. set_epcs on the parent creates these rows, and the EPC list adapter deletes them.
 */
package br.com.ixvetor.nr18.condicao_ambiental;

import br.com.ixvetor.nr18.epc.Epc;
import br.com.ixvetor.utils.UuidGenerator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "condicao_ambiental_fator_risco_epc")
public class CondicaoAmbientalFatorRiscoEpc implements Serializable {
    @DatabaseField(id = true)
    private UUID id;
    /**
     * There is no auto-refresh on this field, so a loaded row holds the parent with only its id
     * filled. The Epc, by contrast, is refreshed in full, so getEpc is ready to display.
     */
    @DatabaseField(columnName = "idCondicaoAmbientalFatorRisco", foreign = true)
    private CondicaoAmbientalFatorRisco condicaoAmbientalFatorRisco;
    @DatabaseField(columnName = "idEpc", foreign = true, foreignAutoRefresh = true)
    private Epc epc;

    /**
     * No-argument constructor needed for reflective creation; it leaves id null.
     */
    public CondicaoAmbientalFatorRiscoEpc() {
    }

    public CondicaoAmbientalFatorRiscoEpc(CondicaoAmbientalFatorRisco condicaoAmbientalFatorRisco, Epc epc) {
        // Each construction draws a new UUID, so linking the same Epc twice gives two distinct
        // rows.
        id = UuidGenerator.getInstance().generate();
        this.condicaoAmbientalFatorRisco = condicaoAmbientalFatorRisco;
        this.epc = epc;
    }

    public CondicaoAmbientalFatorRisco getCondicaoAmbientalFatorRisco() {
        return condicaoAmbientalFatorRisco;
    }

    public Epc getEpc() {
        return epc;
    }

    public UUID getId() {
        return id;
    }

    public void setCondicaoAmbientalFatorRisco(CondicaoAmbientalFatorRisco condicaoAmbientalFatorRisco) {
        this.condicaoAmbientalFatorRisco = condicaoAmbientalFatorRisco;
    }

    public void setEpc(Epc epc) {
        this.epc = epc;
    }

    public void setId(UUID id) {
        this.id = id;
    }
}
