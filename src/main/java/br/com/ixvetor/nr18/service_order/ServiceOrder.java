/*
 * Service order record, stored by ORMLite in the service_order table and mapped to and from JSON
 * by Jackson. Only non-null fields are written to JSON, and unknown incoming properties are
 * ignored. Dates are kept as epoch milliseconds in the database and converted by the custom
 * LocalDateTime serializer pair for JSON. The employer is a foreign key, while the roles list
 * lives only in memory and JSON. FIELDS is a projection string describing which nested attributes
 * to request.
 */
package br.com.ixvetor.nr18.service_order;

import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.nr18.mte.OcupacaoProjeto;
import br.com.ixvetor.utils.jackson.LocalDateTimeDeserializer;
import br.com.ixvetor.utils.jackson.LocalDateTimeSerializer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(
        tableName = "service_order"
)
public class ServiceOrder implements Serializable {

	/**
	 * Column names used when building queries; they match the columnName and field names declared
	 * below.
	 */
	public static final String COLUMN_EMPLOYER_ID = "employerId";
	public static final String COLUMN_EXPORTED = "exported";

	/**
	 * Selects every own field, the employer's id and name with its client's id and name, and each
	 * role with all its fields plus its project and employer ids.
	 */
	public static final String FIELDS = "*," +
			"employer{id,nome,cliente{id,nome}}," +
			"roles{*,projeto.id,employer.id}";

	@DatabaseField
	private String accidentProcedure;

	@DatabaseField
	private String commitmentTerm;

	/**
	 * DATE_LONG stores the date as milliseconds since the epoch in a numeric column.
	 */
	@JsonSerialize(using = LocalDateTimeSerializer.class)
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	@DatabaseField(dataType = DataType.DATE_LONG)
	private Date createdAt;

	@JsonSerialize(using = LocalDateTimeSerializer.class)
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	@DatabaseField(dataType = DataType.DATE_LONG)
	private Date deletedAt;

	@DatabaseField
	private String duties;

	/**
	 * Plain foreign without auto-refresh: a query result carries a Cliente with only its id filled
	 * in until it is refreshed separately.
	 */
	@DatabaseField(columnName = "employerId", foreign = true)
	private Cliente employer;

	/**
	 * Starts as true, so a new instance counts as exported until something sets it to false.
	 */
	@DatabaseField
	private boolean exported = true;

	@DatabaseField
	private String forbidden;

	/**
	 * The UUID is the primary key and is never generated here; it must be assigned, through setId
	 * or JSON, before the row is stored.
	 */
	@DatabaseField(id = true)
	private UUID id;

	@DatabaseField
	private String name;

	@DatabaseField
	private String penalties;

	private List<OcupacaoProjeto> roles;

	/**
	 * Defaults to the creation time in milliseconds, so a new instance always carries a version
	 * even before one arrives from the server.
	 */
	@DatabaseField
	private Long version = System.currentTimeMillis();

	public String getAccidentProcedure() {
		return accidentProcedure;
	}

	public String getCommitmentTerm() {
		return commitmentTerm;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public Date getDeletedAt() {
		return deletedAt;
	}

	public String getDuties() {
		return duties;
	}

	public Cliente getEmployer() {
		return employer;
	}

	public String getForbidden() {
		return forbidden;
	}

	public UUID getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPenalties() {
		return penalties;
	}

	public List<OcupacaoProjeto> getRoles() {
		return roles;
	}

	public Long getVersion() {
		return version;
	}

	public boolean isExported() {
		return exported;
	}

	public void setAccidentProcedure(String accidentProcedure) {
		this.accidentProcedure = accidentProcedure;
	}

	public void setCommitmentTerm(String commitmentTerm) {
		this.commitmentTerm = commitmentTerm;
	}

	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	public void setDeletedAt(Date deletedAt) {
		this.deletedAt = deletedAt;
	}

	public void setDuties(String duties) {
		this.duties = duties;
	}

	public void setEmployer(Cliente employer) {
		this.employer = employer;
	}

	public void setExported(boolean exported) {
		this.exported = exported;
	}

	public void setForbidden(String forbidden) {
		this.forbidden = forbidden;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPenalties(String penalties) {
		this.penalties = penalties;
	}

	public void setRoles(List<OcupacaoProjeto> roles) {
		this.roles = roles;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

}
