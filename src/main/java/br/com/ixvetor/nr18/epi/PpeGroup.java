package br.com.ixvetor.nr18.epi;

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

/**
 * A PPE size group (for example, gloves or boots) defined on the server. Local read-only copy
 * refreshed by PpeGroupService; employees get one EmployeePpeGroup row per group.
 */
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "ppe_group")
@Getter
@Setter
public class PpeGroup implements Serializable {

    public static final String COLUMN_NAME = "name";

    public static final String COLUMN_DELETED_AT = "deletedAt";

    public static final String COLUMN_VERSION = "version";

    @DatabaseField(id = true)
    private UUID id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String expression;

    @DatabaseField
    private Long version;

    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date deletedAt;
}
