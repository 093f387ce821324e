/*
 * Serves both as an ORMLite row and as a JSON object linking one risk entry to an Epc. In JSON,
 * "id" carries the Epc's id, not this row's id. setIdWriter turns it into an Epc that holds only
 * that id and generates a fresh UUID for the row, and getIdWriter reports the Epc id back on
 * output. The parent risk is filled through the back reference while its cpes array is being read.
 */
package br.com.ixvetor.nr18.service_order;

import br.com.ixvetor.nr18.epc.Epc;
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
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "service_order_employee_risk_cpe")
public class ServiceOrderEmployeeRiskCpe implements Serializable {

    /**
     * The row's own key, hidden from JSON because "id" there means the Epc id.
     */
    @JsonIgnore
    @DatabaseField(id = true)
    private UUID id;

    @JsonProperty(value = "id")
    private UUID idWriter;

    /**
     * Jackson sets this from the parent during deserialization and leaves it out of output.
     * Without foreignAutoRefresh, a query loads only the parent's id.
     */
    @JsonBackReference
    @DatabaseField(columnName = "serviceOrderEmployeeRiskId", foreign = true)
    private ServiceOrderEmployeeRisk serviceOrderEmployeeRisk;

    @DatabaseField(columnName = "cpeId", foreign = true, foreignAutoRefresh = true)
    private Epc cpe;

    /**
     * Each call generates a new row UUID, so reading the same JSON twice gives different row ids.
     */
    public void setIdWriter(UUID cpeId) {
        cpe = new Epc();
        cpe.setId(cpeId);
        this.id = UuidGenerator.getInstance().generate();
    }

    public Epc getCpe() {
        return cpe;
    }

    public UUID getId() {
        return id;
    }

    /**
     * Returns the Epc's id, so the JSON output "id" matches the value that was read in.
     */
    public UUID getIdWriter() {
        return cpe.getId();
    }

    public ServiceOrderEmployeeRisk getServiceOrderEmployeeRisk() {
        return serviceOrderEmployeeRisk;
    }

    public void setCpe(Epc cpe) {
        this.cpe = cpe;
    }

    @JsonIgnore
    public void setId(UUID id) {
        this.id = id;
    }

    public void setServiceOrderEmployeeRisk(ServiceOrderEmployeeRisk serviceOrderEmployeeRisk) {
        this.serviceOrderEmployeeRisk = serviceOrderEmployeeRisk;
    }

}
