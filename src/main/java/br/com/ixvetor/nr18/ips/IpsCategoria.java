/*
 * Data model for one row of the ips_categoria table, mapped by ORMLite for storage and by Jackson
 * for the JSON the service downloads. A category can point to another category as its group, and
 * it can belong to a client; rows whose client is null are shared. Deletion is soft: excluidoEm
 * holds the time of deletion and the row is kept.
 */
package br.com.ixvetor.nr18.ips;

import br.com.ixvetor.nr18.bean.Cliente;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings("WeakerAccess")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "ips_categoria",daoClass = IpsCategoriaDao.class)
public class IpsCategoria implements  Serializable {

    public static final String COLUMN_EMPLOYER_ID = "idCliente";
    public static final String COLUNA_EXCLUIDO_EM = "excluidoEm";
    /**
     * Sent as the fields query parameter of the list request. It asks for all of the category's
     * own fields, the full group object, and only the ids of the client and its nested client.
     */
    public static final String FIELDS_LIST = "*,grupo{*},cliente{id,cliente{id}}";

    @DatabaseField(id = true)
    private Long id;

    @DatabaseField
    private Long versao;

    @DatabaseField
    private String codigo;

    @DatabaseField
    private String descricao;

    /**
     * Self reference stored in the idGrupo column. Without foreignAutoRefresh, ORMLite fills only
     * the group's id on a query, so the group's other fields stay null until it is refreshed.
     */
    @DatabaseField(columnName = "idGrupo", foreign = true)
    private IpsCategoria grupo;

    @DatabaseField(columnName = COLUMN_EMPLOYER_ID, foreign = true)
    private Cliente cliente;

    /**
     * DATE_LONG stores the date as epoch milliseconds. listar(true) treats a null value here as an
     * active category.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date excluidoEm;

    public IpsCategoria(){
        // Each new instance starts with the current time in milliseconds as its version. Database
        // loading, or JSON that carries versao, overwrites it.
        this.versao = System.currentTimeMillis();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IpsCategoria that = (IpsCategoria) o;
        // Equality and hashCode rest only on id. Two instances without an id are therefore equal
        // and share hash 0.
        return id != null ? id.equals(that.id) : that.id == null;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public IpsCategoria getGrupo() {
        return grupo;
    }

    public Long getId() {
        return id;
    }

    public Long getVersao() {
        return versao;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @JsonIgnore
    public boolean isSelecionavel(){
        // Only a category that sits under a group returns true, since a group row itself has grupo
        // null.
        return this.grupo != null;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setGrupo(IpsCategoria grupo) {
        this.grupo = grupo;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }

    @Override
    public String toString() {
        return descricao;
    }
}
