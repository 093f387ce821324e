/*
 * Maps one row of the ocupacao_projeto table through ORMLite, and its Jackson annotations control
 * its JSON form: unknown properties are ignored and null fields are left out. Each record holds a
 * description, a code, an occupational profile, active and exported flags, a version timestamp,
 * and links to a service order and to a project (Obra). OcupacaoProjetoDao filters these records
 * by project, exported flag and highest version. The service upserts the lists it receives from
 * the API, so versao acts as the point from which the next sync continues.
 */
package br.com.ixvetor.nr18.mte;

import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.service_order.ServiceOrder;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "ocupacao_projeto", daoClass = OcupacaoProjetoDao.class)
public class OcupacaoProjeto implements Serializable {

    //region Constantes
    public static final String COLUMN_SERVICE_ORDER_ID = "serviceOrderId";
    /**
     * Column names used by the DAO and the search screen in where and order clauses. They must
     * match the field names below, because those fields declare no columnName of their own.
     */
    public static final String COLUNA_ID = "id";
    public static final String COLUNA_DESCRICAO = "descricao";
    public static final String COLUNA_CBO = "codigo";
    public static final String COLUNA_ATIVO = "ativo";
    public static final String COLUNA_EXPORTADO = "exportado";
    /**
     * Passed to the API as the field selection when the list is fetched. It asks for all fields
     * plus the nested project and client ids and names.
     */
    public static final String CAMPOS_LISTAR = "*,projeto{id,nome,cliente{id,nome,cliente{id,nome}}}";
    //endregion

    //region Variáveis
    @DatabaseField(id = true)
    private UUID id;

    /**
     * Only perfilOcupacional is initialised, to an empty string. descricao and codigo start null,
     * and RoleAdapter guards for a null codigo.
     */
    @DatabaseField
    private String descricao, codigo, perfilOcupacional = "";

    @DatabaseField
    private boolean ativo = true;

    /**
     * Defaults to the creation time in milliseconds. ultimaVersao takes the MAX of this column per
     * project, and the service sends that value as the version argument of the list request.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();

    /**
     * Starts false, and listarParaExportacao selects the records whose flag is still false.
     */
    @DatabaseField
    private boolean exportado = false;

    /**
     * Jackson treats this as the back side of the reference, so the link is left out when
     * serialized. ORMLite stores only the service order id in serviceOrderId and refreshes the
     * object when the row is read.
     */
    @JsonBackReference
    @DatabaseField(columnName = COLUMN_SERVICE_ORDER_ID, foreign = true, foreignAutoRefresh = true)
    private ServiceOrder serviceOrder;

    /**
     * Stored in the idProjeto column. Without foreignAutoRefresh, only the id of the Obra is
     * filled in on read. The DAO and the search screen join on it to filter by project.
     */
    @DatabaseField(columnName = "idProjeto", foreign = true)
    private Obra projeto;
    //endregion

    //region Métodos getters and setters
    public String getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    public UUID getId() {
        return id;
    }

    public String getPerfilOcupacional() {
        return perfilOcupacional;
    }

    public Obra getProjeto() {
        return projeto;
    }

    public ServiceOrder getServiceOrder() {
        return serviceOrder;
    }

    public Long getVersao() {
        return versao;
    }

    public boolean isAtivo() {
        return ativo;
    }

    public boolean isExportado() {
        return exportado;
    }

    public void setAtivo(boolean ativo) {
        this.ativo = ativo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setExportado(boolean exportado) {
        this.exportado = exportado;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setPerfilOcupacional(String perfilOcupacional) {
        this.perfilOcupacional = perfilOcupacional;
    }

    public void setProjeto(Obra projeto) {
        this.projeto = projeto;
    }

    public void setServiceOrder(ServiceOrder serviceOrder) {
        this.serviceOrder = serviceOrder;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }
    //endregion

}
