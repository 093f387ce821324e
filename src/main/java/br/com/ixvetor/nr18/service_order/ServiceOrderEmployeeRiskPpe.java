/*
 * Serves both as an ORMLite row and as a JSON object linking one risk entry to an Epi. In JSON,
 * "id" carries the Epi's numeric Long id. setIdWriter builds an Epi that holds only that id and
 * generates a fresh UUID for this row, and getIdWriter returns the Epi id on output. The back
 * reference to the parent risk is set while the parent's ppes array is being read.
 */
package br.com.ixvetor.nr18.service_order;

import br.com.ixvetor.nr18.epi.Epi;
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
@DatabaseTable(tableName = "service_order_employee_risk_ppe")
public class ServiceOrderEmployeeRiskPpe implements Serializable {

    /**
     * The row's own UUID key, hidden from JSON because "id" there names the Epi.
     */
    @JsonIgnore
    @DatabaseField(id = true)
    private UUID id;

    @JsonProperty(value = "id")
    private UUID idWriter;

    /**
     * Filled by Jackson from the enclosing risk and left out of output. A query loads only the
     * parent's id.
     */
    @JsonBackReference
    @DatabaseField(columnName = "serviceOrderEmployeeRiskId", foreign = true)
    private ServiceOrderEmployeeRisk serviceOrderEmployeeRisk;

    /**
     * foreignAutoRefresh loads the full Epi on query, while the one from setIdWriter holds only
     * its id.
     */
    @DatabaseField(columnName = "ppeId", foreign = true, foreignAutoRefresh = true)
    private Epi ppe;

    /**
     * Generates a new row id on every call, so each import creates distinct rows.
     */
    public void setIdWriter(Long ppeId) {
        ppe = new Epi();
        ppe.setId(ppeId);
        this.id = UuidGenerator.getInstance().generate();
    }

    public UUID getId() {
        return id;
    }

    public Long getIdWriter() {
        return ppe.getId();
    }

    public Epi getPpe() {
        return ppe;
    }

    public ServiceOrderEmployeeRisk getServiceOrderEmployeeRisk() {
        return serviceOrderEmployeeRisk;
    }

    @JsonIgnore
    public void setId(UUID id) {
        this.id = id;
    }

    public void setPpe(Epi ppe) {
        this.ppe = ppe;
    }

    public void setServiceOrderEmployeeRisk(ServiceOrderEmployeeRisk serviceOrderEmployeeRisk) {
        this.serviceOrderEmployeeRisk = serviceOrderEmployeeRisk;
    }
}
