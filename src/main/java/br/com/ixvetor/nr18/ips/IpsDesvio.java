/*
 * Data model for one desvio in the ips_desvio table, exchanged as JSON and stored with ORMLite. It
 * links to its parent IpsApontamento and to an IpsCategoria by foreign keys, and it also keeps the
 * category code as plain text. Its terceiros are held twice: a lazy ORMLite collection that JSON
 * output reads, and a list that JSON input targets, with set_terceiros copying incoming items into
 * the stored collection. acoes and resumo have no column and live only in memory.
 */
package br.com.ixvetor.nr18.ips;

import br.com.ixvetor.nr18.acao.Acao;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;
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
@DatabaseTable(tableName = "ips_desvio")
public class IpsDesvio implements Serializable {

    public static final String COLUNA_ID = "id";

    @DatabaseField(id = true)
    private UUID id;

    @DatabaseField
    private String desvio;

    /**
     * Holds the category code in the column named categoria. The service matches it against
     * IpsCategoria codigo when categoria is not set.
     */
    @DatabaseField(columnName = "categoria")
    private String codigoCategoria;

    @DatabaseField
    private String acao;

    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date dataHoraApontamento;

    @DatabaseField
    private Double severidade;

    @DatabaseField
    private Integer qtdeEfetivosEnvolvidos;

    /**
     * Written to JSON only. As the managed side, it leaves each terceiro's back reference to this
     * desvio out of the output.
     */
    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ForeignCollectionField
    private LazyForeignCollection<IpsDesvioTerceiro, UUID> terceiros;

    /**
     * Skipped when writing JSON, and filled by Jackson from the enclosing apontamento when
     * reading. foreignAutoRefresh makes ORMLite load the whole apontamento row with each desvio.
     */
    @JsonBackReference
    @DatabaseField(columnName = "idIpsApontamento",foreign = true,foreignAutoRefresh = true)
    private IpsApontamento ipsApontamento;

    private List<Acao> acoes;

    /**
     * foreignAutoRefresh loads the full category row with each desvio, unlike the id-only grupo
     * inside IpsCategoria.
     */
    @DatabaseField(columnName = "idIpsCategoria",foreign = true,foreignAutoRefresh = true)
    private IpsCategoria categoria;

    /**
     * Read from JSON only, under the name terceiros. get_terceiros returns this field, which
     * set_terceiros never assigns.
     */
    @JsonManagedReference
    @JsonProperty(value = "terceiros",access = JsonProperty.Access.WRITE_ONLY)
    private List<IpsDesvioTerceiro> _terceiros;

    @JsonIgnore
    private Resumo resumo = new Resumo();

    public void set_terceiros(List<IpsDesvioTerceiro> terceiros) {
        try {
            // Replaces terceiros with a new empty collection tied to this object, so the items
            // handled next are linked through this desvio's id.
            DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(),IpsDesvio.class)
                    .assignEmptyForeignCollection(this,"terceiros");

            // The new collection queries by this desvio's id, so clear deletes any terceiros rows
            // already stored for it. addAll then inserts the incoming ones, and the net effect is
            // a replacement.
            this.terceiros.clear();
            this.terceiros.addAll(terceiros);
        } catch (SQLException e) {
            // On failure the error is logged and rethrown, so the items are not silently dropped.
            Crashlytics.logException(e);
            throw new RuntimeException(e);
        }
    }
    
    public String getAcao() {
        return acao;
    }

    public List<Acao> getAcoes() {
        return acoes;
    }

    public IpsCategoria getCategoria() {
        return categoria;
    }

    public String getCodigoCategoria(){
        return codigoCategoria;
    }

    public Date getDataHoraApontamento() {
        return dataHoraApontamento;
    }

    public String getDesvio() {
        return desvio;
    }

    public UUID getId() {
        return id;
    }

    public IpsApontamento getIpsApontamento() {
        return ipsApontamento;
    }

    public Integer getQtdeEfetivosEnvolvidos() {
        return qtdeEfetivosEnvolvidos;
    }

    public Resumo getResumo() {
        return resumo;
    }

    public Double getSeveridade() {
        return severidade;
    }

    public LazyForeignCollection<IpsDesvioTerceiro, UUID> getTerceiros() {
        return terceiros;
    }

    public List<IpsDesvioTerceiro> get_terceiros() {
        return _terceiros;
    }

    public void setAcao(String acao) {
        this.acao = acao;
    }

    public void setAcoes(List<Acao> acoes) {
        this.acoes = acoes;
    }

    public void setCategoria(IpsCategoria categoria) {
        this.categoria = categoria;
    }

    public void setCodigoCategoria(String codigoCategoria) {
        this.codigoCategoria = codigoCategoria;
    }

    public void setDataHoraApontamento(Date dataHoraApontamento) {
        this.dataHoraApontamento = dataHoraApontamento;
    }

    public void setDesvio(String desvio) {
        this.desvio = desvio;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setIpsApontamento(IpsApontamento ipsApontamento) {
        this.ipsApontamento = ipsApontamento;
    }

    public void setQtdeEfetivosEnvolvidos(Integer qtdeEfetivosEnvolvidos) {
        this.qtdeEfetivosEnvolvidos = qtdeEfetivosEnvolvidos;
    }

    @JsonIgnore
    public void setResumo(Resumo resumo) {
        this.resumo = resumo;
    }

    public void setSeveridade(Double severidade) {
        this.severidade = severidade;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setTerceiros(LazyForeignCollection<IpsDesvioTerceiro, UUID> terceiros) {
        this.terceiros = terceiros;
    }

    /**
     * Non-static inner class, so each Resumo holds a reference to its enclosing IpsDesvio. The
     * count starts at 0.
     */
    public class Resumo{
        private Integer qtdeTerceirosDesvios = 0;

        public Resumo(){ }

        public Integer getQtdeTerceirosDesvios() {
            return qtdeTerceirosDesvios;
        }

        public void setQtdeTerceirosDesvios(Integer qtdeTerceirosDesvios) {
            this.qtdeTerceirosDesvios = qtdeTerceirosDesvios;
        }
    }
}
