/*
 * Serves both as an ORMLite table row and as a Jackson JSON object for one risk factor on a
 * worker's service order, holding its collective (cpes) and individual (ppes) protection children.
 * On input, the "cpes" and "ppes" arrays go to setCpesWriter and setPpesWriter, which write the
 * children straight into the database through ORMLite foreign collections. On output, the lazily
 * loaded cpes and ppes collections are serialized instead. The managed-reference fields pair with
 * the back references in the child classes, so the children are linked to this object during
 * deserialization. New instances start as exported, with the current time as their version.
 */
package br.com.ixvetor.nr18.service_order;

import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.fator_risco.FatorRisco;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.jackson.LocalDateTimeDeserializer;
import br.com.ixvetor.utils.jackson.LocalDateTimeSerializer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.LazyForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "service_order_employee_risk")
public class ServiceOrderEmployeeRisk implements Serializable {

    /**
     * Primary key. It is never generated here, so it must be set before the children are added,
     * because they are linked to it.
     */
    @DatabaseField(id = true)
    private UUID id;

    /**
     * foreignAutoRefresh makes every query also load the full FatorRisco, not just its id.
     */
    @DatabaseField(columnName = "riskFactorId", foreign = true, foreignAutoRefresh = true)
    private FatorRisco riskFactor;

    /**
     * Write-only under the JSON name "cpes", so Jackson sends incoming arrays to setCpesWriter.
     * That setter fills cpes and never assigns this field.
     */
    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY, value = "cpes")
    private List<ServiceOrderEmployeeRiskCpe> cpesWriter;

    /**
     * Read-only in JSON: it is serialized as "cpes" and ignored on input. ORMLite fills it lazily,
     * using this object's id.
     */
    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ForeignCollectionField
    private LazyForeignCollection<ServiceOrderEmployeeRiskCpe, UUID> cpes;

    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY, value = "ppes")
    private List<ServiceOrderEmployeeRiskPpe> ppesWriter;

    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ForeignCollectionField
    private LazyForeignCollection<ServiceOrderEmployeeRiskPpe, UUID> ppes;

    /**
     * Stored as epoch milliseconds through DATE_LONG. It is converted to and from JSON with the
     * project's LocalDateTime serializers.
     */
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date deletedAt;

    /**
     * Defaults to the moment the object is built, in milliseconds.
     */
    @DatabaseField
    private Long version = System.currentTimeMillis();

    @DatabaseField(columnName = "serviceOrderEmployeeId", foreign = true, foreignAutoRefresh = true)
    private ServiceOrderEmployee serviceOrderEmployee;

    /**
     * Defaults to true, so a new instance counts as exported until something sets this to false.
     */
    @DatabaseField
    private boolean exported = true;

    /**
     * assignEmptyForeignCollection replaces cpes with a collection bound to this object's id.
     * Because that collection queries by id, clear() deletes any child rows already stored for
     * this risk before addAll inserts the new ones, each linked to this object.
     */
    public void setCpesWriter(List<ServiceOrderEmployeeRiskCpe> cpes) {
        try {
            Dao<ServiceOrderEmployeeRisk, UUID> iDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ServiceOrderEmployeeRisk.class);
            iDao.assignEmptyForeignCollection(ServiceOrderEmployeeRisk.this, "cpes");
            this.cpes.clear();
            this.cpes.addAll(cpes);
        } catch (SQLException exception) {
            // On failure the error is logged and rethrown, so the caller sees that the collection
            // may be partly filled.
            Crashlytics.logException(exception);
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Same steps as setCpesWriter, applied to the ppes table.
     */
    public void setPpesWriter(List<ServiceOrderEmployeeRiskPpe> ppes) {
        try {
            Dao<ServiceOrderEmployeeRisk, UUID> iDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ServiceOrderEmployeeRisk.class);
            iDao.assignEmptyForeignCollection(ServiceOrderEmployeeRisk.this, "ppes");
            this.ppes.clear();
            this.ppes.addAll(ppes);
        } catch (SQLException exception) {
            Crashlytics.logException(exception);
            throw new IllegalStateException(exception);
        }
    }

    public LazyForeignCollection<ServiceOrderEmployeeRiskCpe, UUID> getCpes() {
        return cpes;
    }

    public List<ServiceOrderEmployeeRiskCpe> getCpesWriter() {
        return cpesWriter;
    }

    public Date getDeletedAt() {
        return deletedAt;
    }

    public UUID getId() {
        return id;
    }

    public LazyForeignCollection<ServiceOrderEmployeeRiskPpe, UUID> getPpes() {
        return ppes;
    }

    public List<ServiceOrderEmployeeRiskPpe> getPpesWriter() {
        return ppesWriter;
    }

    public FatorRisco getRiskFactor() {
        return riskFactor;
    }

    public ServiceOrderEmployee getServiceOrderEmployee() {
        return serviceOrderEmployee;
    }

    public Long getVersion() {
        return version;
    }

    public boolean isExported() {
        return exported;
    }

    /**
     * Read-only in JSON, so this setter serves ORMLite and code, not deserialization.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setCpes(LazyForeignCollection<ServiceOrderEmployeeRiskCpe, UUID> cpes) {
        this.cpes = cpes;
    }

    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    public void setDeletedAt(Date deletedAt) {
        this.deletedAt = deletedAt;
    }

    public void setExported(boolean exported) {
        this.exported = exported;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setPpes(LazyForeignCollection<ServiceOrderEmployeeRiskPpe, UUID> ppes) {
        this.ppes = ppes;
    }

    public void setRiskFactor(FatorRisco riskFactor) {
        this.riskFactor = riskFactor;
    }

    public void setServiceOrderEmployee(ServiceOrderEmployee serviceOrderEmployee) {
        this.serviceOrderEmployee = serviceOrderEmployee;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

}
