/*
 * Links a worker to a service order, with an optional responsible worker and a signature for each
 * party. It is stored by ORMLite in service_order_employee and mapped by Jackson, skipping null
 * fields and unknown properties. All foreign references auto-refresh, so reading a row also loads
 * the full worker, signatures and service order. status and isResponsibleSelected are not stored
 * in the database, and status is also kept out of JSON. hasRole reports whether the employee has
 * an occupation with a non-empty description.
 */
package br.com.ixvetor.nr18.service_order;

import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.utils.jackson.LocalDateTimeDeserializer;
import br.com.ixvetor.utils.jackson.LocalDateTimeSerializer;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.Strings;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(
        tableName = "service_order_employee"
)
public class ServiceOrderEmployee implements Serializable {

    /**
     * Values for the in-memory status field; new and loaded instances start at STATUS_NC.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_IN = 1;
    public static final int STATUS_NC = 2;

    public static final String SERVICE_ORDER_EMPLOYEE_TYPE = "service_order_employee";

    public static final String SERVICE_ORDER_RESPONSIBLE_TYPE = "service_order_responsible";

    /**
     * Column names for building queries; employeeId and responsibleId match the columnName values
     * declared on the foreign fields.
     */
    public static final String COLUMN_EMPLOYEE_ID = "employeeId";
    public static final String COLUMN_EXPORTED = "exported";
    public static final String COLUMN_CREATED_AT = "createdAt";
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_DELETED_AT = "deletedAt";
    public static final String COLUMN_RESPONSIBLE_ID = "responsibleId";

    /**
     * Fetches all own fields, only the ids of employee, service order and responsible, and both
     * signatures in full with just the ids of their biometria and biometriaFacial.
     */
    public static final String FIELDS = "*," +
            "employee{id}," +
            "employeeSignature{*,biometria{id},biometriaFacial{id}}," +
            "serviceOrder{id}," +
            "responsible{id}," +
            "responsibleSignature{*,biometria{id},biometriaFacial{id}}";

    /**
     * Fixed so serialized instances stay compatible as long as the fields do not change
     * incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Neither a database column nor a JSON property, so it is reset to STATUS_NC every time an
     * instance is loaded or deserialized.
     */
    @JsonIgnore
    private int status = STATUS_NC;

    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date createdAt;

    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date deletedAt;

    /**
     * foreignAutoRefresh makes ORMLite run an extra query per referenced object when this row is
     * read, so loading many rows costs several queries each.
     */
    @DatabaseField(columnName = "employeeId", foreign = true, foreignAutoRefresh = true)
    private Trabalhador employee;

    @DatabaseField(columnName = "employeeSignatureId", foreign = true, foreignAutoRefresh = true)
    private Assinatura employeeSignature;

    @DatabaseField
    private boolean exported = true;

    @DatabaseField(id = true)
    private UUID id;

    private boolean isResponsibleSelected;

    @DatabaseField(columnName = "responsibleId", foreign = true, foreignAutoRefresh = true)
    private Trabalhador responsible;

    @DatabaseField(columnName = "responsibleSignatureId", foreign = true, foreignAutoRefresh = true)
    private Assinatura responsibleSignature;

    @DatabaseField(columnName = "serviceOrderId", foreign = true, foreignAutoRefresh = true)
    private ServiceOrder serviceOrder;

    /**
     * Defaults to the creation time in milliseconds, matching ServiceOrder.
     */
    @DatabaseField
    private Long version = System.currentTimeMillis();

    /**
     * ORMLite and Jackson both build instances through this no-argument constructor.
     */
    public ServiceOrderEmployee() {
    }

    @JsonIgnore
    public boolean hasRole() {
        // True only when the employee, its occupation and its description are all present and
        // non-empty; an occupation with description "" gives false.
        return employee != null && employee.getOcupacaoProjeto() != null && !Strings.isNullOrEmpty(employee.getOcupacaoProjeto().getDescricao());
    }

    /**
     * Sets only the employee; id, service order, responsible and signatures stay null, while
     * exported, status and version keep their defaults.
     */
    public ServiceOrderEmployee(Trabalhador trabalhador) {
        this.employee = trabalhador;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getDeletedAt() {
        return deletedAt;
    }

    public Trabalhador getEmployee() {
        return employee;
    }

    public Assinatura getEmployeeSignature() {
        return employeeSignature;
    }

    public UUID getId() {
        return id;
    }

    public Trabalhador getResponsible() {
        return responsible;
    }

    public Assinatura getResponsibleSignature() {
        return responsibleSignature;
    }

    public ServiceOrder getServiceOrder() {
        return serviceOrder;
    }

    public int getStatus() {
        return status;
    }

    public Long getVersion() {
        return version;
    }

    public boolean isExported() {
        return exported;
    }

    public boolean isResponsibleSelected() {
        return isResponsibleSelected;
    }

    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    public void setDeletedAt(Date deletedAt) {
        this.deletedAt = deletedAt;
    }

    public void setEmployee(Trabalhador employee) {
        this.employee = employee;
    }

    public void setEmployeeSignature(Assinatura employeeSignature) {
        this.employeeSignature = employeeSignature;
    }

    public void setExported(boolean exported) {
        this.exported = exported;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setResponsible(Trabalhador responsible) {
        this.responsible = responsible;
    }

    public void setResponsibleSelected(boolean responsibleSelected) {
        isResponsibleSelected = responsibleSelected;
    }

    public void setResponsibleSignature(Assinatura responsibleSignature) {
        this.responsibleSignature = responsibleSignature;
    }

    public void setServiceOrder(ServiceOrder serviceOrder) {
        this.serviceOrder = serviceOrder;
    }

    @JsonIgnore
    public void setStatus(int status) {
        this.status = status;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

}
