/*
 * Links one Trabalhador to one PpeGroup with a size, stored as an ORMLite row and exchanged with
 * the server as JSON. The version and exported fields drive syncing: local edits set exported to
 * false, the export worker sets it true after a successful PUT, and the import worker sets it true
 * on downloaded rows.
 */
package br.com.ixvetor.nr18.epi;

import br.com.ixvetor.nr18.trabalhador.Trabalhador;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
@DatabaseTable(tableName = "employee_ppe_group")
@Getter
@Setter
public class EmployeePpeGroup implements Serializable
{
    public static final String COLUMN_EMPLOYEE_ID = "employeeId";

    public static final String COLUMN_PPE_GROUP_ID = "ppeGroupId";

    public static final String COLUMN_EXPORTED = "exported";

    public static final String COLUMN_DELETED_AT = "deletedAt";

    public static final String COLUMN_VERSION = "version";

    /**
     * Sent as the fields query by the import worker: every own field, but only the id of employee
     * and of ppeGroup.
     */
    public static final String FIELDS = "*,employee{id},ppeGroup{id}";

    /**
     * Primary key with no generation, so callers must assign it, as the form does with
     * UuidGenerator.
     */
    @Getter
    @Setter
    @DatabaseField(id=true)
    private UUID id;

    @DatabaseField
    private String groupSize;

    /**
     * Defaults to the creation time in milliseconds; the import requests pages sorted by this
     * column.
     */
    @DatabaseField
    private Long version = System.currentTimeMillis();

    @DatabaseField
    private boolean exported = false;

    /**
     * Stored as a long number of milliseconds rather than a date type.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date deletedAt;

    /**
     * foreignAutoRefresh loads the referenced row whenever this row is read; only the id column is
     * stored here.
     */
    @Getter
    @Setter
    @DatabaseField(columnName = COLUMN_EMPLOYEE_ID, foreign = true, foreignAutoRefresh = true)
    private Trabalhador employee;

    @Getter
    @Setter
    @DatabaseField(columnName = COLUMN_PPE_GROUP_ID, foreign = true, foreignAutoRefresh = true)
    private PpeGroup ppeGroup;
}
