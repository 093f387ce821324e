/*
 * Represents an IPS record that is both an ORMLite row in the ips table and a Jackson JSON object.
 * It stores scalar columns locally, along with foreign references to project, sector, foreman and
 * the two auditors, and a lazy collection of IpsApontamento children. Incoming JSON children
 * arrive through set_apontamentos, which replaces the lazy collection and inserts them through
 * ORMLite. Outgoing JSON reads the same lazy collection. New instances start unexported, of type
 * meta, with versao set to the creation time in milliseconds.
 */
package br.com.ixvetor.nr18.ips;

import br.com.ixvetor.nr18.bean.Encarregado;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;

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

/**
 * NON_NULL leaves null fields out of JSON output, and ignoreUnknown skips incoming fields with no
 * match here instead of failing deserialization.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "ips")
public class Ips implements Serializable{

    /**
     * CAMPOS is a nested field-selection expression. The star takes all own fields, and each name
     * with braces limits that relation to the listed subfields. So project, sector, foreman and
     * both auditors appear as id only, while apontamentos nest their terceiros and their desvios
     * with category, group and acao ids. The remaining constants hold column names and the two
     * tipo values.
     */
    public static final String CAMPOS =
        "*,projeto{id},setor{id},encarregado{id},usuarioAuditorPrincipal{id},usuarioAuditorAcompanhante{id}," +
        "apontamentos{*,terceiros{*,terceiro{id}},desvios{*,categoria{*,grupo{*}},terceiros{*,terceiro{id}},acoes{id}}}",
        COLUNA_ID ="id", COLUNA_CAMINHO_ASSINATURA_ENCARREGADO = "caminhoAssinaturaEncarregado", COLUNA_CAMINHO_ASSINATURA_EXECUTOR = "caminhoAssinaturaExecutor",
        COLUNA_DATA = "dataHora", COLUNA_EXCLUIDO_EM ="excluidoEm", COLUNA_EXPORTADO = "exportado", COLUNA_ID_ASSINATURA_ENCARREGADO = "idAssinaturaEncarregado",
        COLUNA_ID_ASSINATURA_EXECUTOR = "idAssinaturaExecutor",COLUNA_ID_PROJETO = "idProjeto", COLUNA_ID_SETOR = "idSetor", COLUNA_ID_USUARIO = "idUsuarioAuditorPrincipal",
        TIPO_META = "meta", TIPO_OPORTUNIDADE = "oportunidade", COLUNA_TIPO = "tipo";

    @DatabaseField
    private String acompanhantes;

    /**
     * Two properties share the JSON name apontamentos. This READ_ONLY one is only written out,
     * from the lazy collection of child rows linked to this record, and the WRITE_ONLY list below
     * is the input side.
     */
    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ForeignCollectionField
    private LazyForeignCollection<IpsApontamento, UUID> apontamentos;

    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY, value = "apontamentos")
    private List<IpsApontamento> _apontamentos;

    @DatabaseField
    private String caminhoAssinaturaEncarregado;

    @DatabaseField
    private String caminhoAssinaturaExecutor;

    /**
     * DATE_LONG stores the date as a long of epoch milliseconds rather than as formatted text.
     */
    @DatabaseField(dataType=DataType.DATE_LONG)
    private Date dataHora;

    /** Encarregado da IPS. */
    @DatabaseField(columnName = "idEncarregado", foreign = true, foreignAutoRefresh = true)
    private Encarregado encarregado;

    @DatabaseField(dataType=DataType.DATE_LONG)
    private Date excluidoEm;

    /** Campo id, que é o identificador da ips. */
    @DatabaseField(id=true)
    private UUID id;

    @DatabaseField
    private UUID idAssinaturaEncarregado;

    @DatabaseField
    private UUID idAssinaturaExecutor;

    @DatabaseField
    private String pontosFortesSugestoes;

    /** Projeto/obra da IPS. */
    @DatabaseField(columnName = "idProjeto", foreign = true, foreignAutoRefresh = true)
    private Obra projeto;

    /** Setor da IPS. */
    @DatabaseField(columnName = "idSetor", foreign = true, foreignAutoRefresh = true)
    private Setor setor;

    /**
     * It starts false in the constructor, and IpsAdapter shows its not-synchronized icon while it
     * is false.
     */
    @DatabaseField
    private boolean exportado;

    /**Tipo de atividade, meta ou oportunidade.*/
    @DatabaseField
    String tipo;

    @DatabaseField(columnName = "idUsuarioAuditorAcompanhante", foreign = true, foreignAutoRefresh = true)
    private Usuario usuarioAuditorAcompanhante;

    /** Auditor principal da IPS. */
    @DatabaseField(columnName = "idUsuarioAuditorPrincipal", foreign = true, foreignAutoRefresh = true)
    private Usuario usuarioAuditorPrincipal;

    /**
     * It is boxed, so it can be null after setVersao(null) even though the constructor fills it
     * with the current time.
     */
    @DatabaseField
    private Long versao;

    /**
     * Jackson and ORMLite both build objects through this no-arg constructor, so every instance
     * gets these defaults first and loaded values overwrite them afterwards.
     */
    public Ips(){
        super();

        this.exportado = false;
        this.tipo = TIPO_META;
        this.versao = System.currentTimeMillis();
    }

    public String getAcompanhantes() {
        return acompanhantes;
    }

    public LazyForeignCollection<IpsApontamento, UUID> getApontamentos() {
        return apontamentos;
    }

    public String getCaminhoAssinaturaEncarregado() {
        return caminhoAssinaturaEncarregado;
    }

    public String getCaminhoAssinaturaExecutor() {
        return caminhoAssinaturaExecutor;
    }

    public Date getDataHora() {
        return dataHora;
    }

    public Encarregado getEncarregado() {
        return encarregado;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public UUID getId() {
        return id;
    }

    public UUID getIdAssinaturaEncarregado() {
        return idAssinaturaEncarregado;
    }

    public UUID getIdAssinaturaExecutor() {
        return idAssinaturaExecutor;
    }

    public String getPontosFortesSugestoes() {
        return pontosFortesSugestoes;
    }

    public Obra getProjeto() {
        return projeto;
    }

    public Setor getSetor() {
        return setor;
    }

    public String getTipo() {
        return tipo;
    }

    public Usuario getUsuarioAuditorAcompanhante() {
        return usuarioAuditorAcompanhante;
    }

    public Usuario getUsuarioAuditorPrincipal() {
        return usuarioAuditorPrincipal;
    }

    public Long getVersao() {
        return versao;
    }

    public List<IpsApontamento> get_apontamentos() {
        return _apontamentos;
    }

    public boolean isExportado() {
        return exportado;
    }

    public void setAcompanhantes(String acompanhantes) {
        this.acompanhantes = acompanhantes;
    }

    /**
     * READ_ONLY on the setter also keeps Jackson from deserializing into the lazy collection;
     * ORMLite fills the field itself when loading a row.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setApontamentos(LazyForeignCollection<IpsApontamento, UUID> apontamentos) {
        this.apontamentos = apontamentos;
    }

    public void setCaminhoAssinaturaEncarregado(String caminhoAssinaturaEncarregado) {
        this.caminhoAssinaturaEncarregado = caminhoAssinaturaEncarregado;
    }

    public void setCaminhoAssinaturaExecutor(String caminhoAssinaturaExecutor) {
        this.caminhoAssinaturaExecutor = caminhoAssinaturaExecutor;
    }

    public void setDataHora(Date dataHora) {
        this.dataHora = dataHora;
    }

    public void setEncarregado(Encarregado encarregado) {
        this.encarregado = encarregado;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setExportado(boolean exportado) {
        this.exportado = exportado;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setIdAssinaturaEncarregado(UUID idAssinaturaEncarregado) {
        this.idAssinaturaEncarregado = idAssinaturaEncarregado;
    }

    public void setIdAssinaturaExecutor(UUID idAssinaturaExecutor) {
        this.idAssinaturaExecutor = idAssinaturaExecutor;
    }

    public void setPontosFortesSugestoes(String pontosFortesSugestoes) {
        this.pontosFortesSugestoes = pontosFortesSugestoes;
    }

    public void setProjeto(Obra projeto) {
        this.projeto = projeto;
    }

    public void setSetor(Setor setor) {
        this.setor = setor;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public void setUsuarioAuditorAcompanhante(Usuario usuarioAuditorAcompanhante) {
        this.usuarioAuditorAcompanhante = usuarioAuditorAcompanhante;
    }

    public void setUsuarioAuditorPrincipal(Usuario usuarioAuditorPrincipal) {
        this.usuarioAuditorPrincipal = usuarioAuditorPrincipal;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }

    /**
     * Has ORMLite attach a fresh empty foreign collection to the apontamentos field, then fills it
     * with the received items. ORMLite foreign collections write through to their table, so each
     * added item is inserted as a child row linked through this object's id.
     */
    public void set_apontamentos(List<IpsApontamento> apontamentos) {
        try {
            DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Ips.class)
                    .assignEmptyForeignCollection(this, "apontamentos");
            // Clearing the newly assigned collection before addAll leaves it holding exactly the
            // received list.
            this.apontamentos.clear();
            this.apontamentos.addAll(apontamentos);
        } catch (SQLException e) {
            // SQLException is logged and rethrown unchecked; a null list throws NullPointerException
            // out of addAll.
            Crashlytics.logException(e);
            throw new IllegalStateException(e);
        }
    }
}
