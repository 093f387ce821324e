/*
 * Defines an action item that is stored as an ORMLite row in table "acao" and also serves as the
 * Jackson JSON body sent to and read from the server. Scalar fields map straight to columns, while
 * projeto, setorOnde, usuarioCriacao and usuarioQuem are stored as foreign id columns. Each of the
 * four child lists (fotos, involved, participantes, referencias) has two faces: a lazy foreign
 * collection that is written out as JSON, and a write-only "Writer" property. Jackson feeds
 * incoming arrays to the Writer setters, which rebuild the lazy collection through a DAO created
 * from BaseHelper's connection source. Equality and hashing rest on id alone.
 */
package br.com.ixvetor.nr18.acao;

import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.nr18.dao.BaseHelper;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "acao")
public class Acao implements Serializable {

    /**
     * Field-selection expression: "*" takes every own column, a dotted name takes only the id of a
     * referenced entity, and braces list the subfields wanted for each child collection; its names
     * must match the JSON property names of this class and the child classes.
     */
    public static final String CAMPOS = "*,projeto.id,usuarioCriacao.id,setorOnde.id,usuarioQuem.id,participantes.id,involved.id,referencias{id,acao.id,checklist.id},notificacoes{id,acao.id,usuario.id},fotos{id,caminhoFoto,tamanhokb,dataCriacao,versao,excluidoEm}";

    /**
     * Column names for query builders; they must stay equal to the field names below, because
     * ORMLite uses the field name as the column name when no columnName is given.
     */
    public static final String COLUNA_EXCLUIDO_EM = "excluidoEm";
    public static final String COLUNA_EXPORTADO = "exportado";
    public static final String COLUNA_ID_ORIGEM = "idOrigem";
    public static final String COLUNA_ONDE = "onde";
    public static final String COLUNA_OQUE = "oque";
    public static final String COLUNA_VERSAO = "versao";

    /**
     * Day/month/two-digit-year hour:minute pattern, used only by toString.
     */
    private static final DateFormat DF = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US);

    /**
     * AcaoAdapter lowercases the stored status before comparing it to these values, so they must
     * stay lowercase or the matching colour branch is never taken.
     */
    public static final String STATUS_CONCLUIDA = "concluida";
    public static final String STATUS_EXECUTANDO = "executando";
    public static final String STATUS_IMPEDIDA = "impedida";
    public static final String STATUS_NOVA = "nova";

    @DatabaseField
    private String acaoParaConclusao;
    @DatabaseField
    private String como;
    /**
     * DATE_LONG stores each date as a long epoch-millisecond column instead of a formatted string.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date dataConclusao;
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date dataCriacao;
    /**
     * Serialized through the custom LocalDateTime (de)serializers, unlike the other dates, while
     * the database still keeps it as epoch milliseconds.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private Date dataQuando;
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date excluidoEm;
    /**
     * Defaults to true, so a new instance counts as exported until something sets it false;
     * AcaoAdapter shows its not-synchronized icon only when this is false.
     */
    @DatabaseField
    private boolean exportado = true;
    /**
     * Filled by ORMLite when the row is read, or rebuilt by setFotosWriter; READ_ONLY makes
     * Jackson write it out but never set it from input.
     */
    @ForeignCollectionField
    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private LazyForeignCollection<AcaoFoto, UUID> fotos;
    /**
     * Deserialization side of the same "fotos" property: the incoming array goes to
     * setFotosWriter, which copies its accepted items into fotos.
     */
    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY, value = "fotos")
    private List<AcaoFoto> fotosWriter;
    /**
     * Primary key and the only input to equals and hashCode.
     */
    @DatabaseField(id = true)
    private UUID id;
    /**
     * When non-null, AcaoAdapter shows the origem text line for this action.
     */
    @DatabaseField
    private UUID idOrigem;
    @ForeignCollectionField
    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private LazyForeignCollection<ActionInvolved, UUID> involved;
    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY, value = "involved")
    private List<ActionInvolved> involvedWriter;
    @DatabaseField
    private String observacaoProblema;
    @DatabaseField
    private String onde;
    @DatabaseField
    private String oque;
    @DatabaseField
    private String origem;
    @ForeignCollectionField
    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private LazyForeignCollection<AcaoParticipante, UUID> participantes;
    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY, value = "participantes")
    private List<AcaoParticipante> participantesWriter;
    @DatabaseField
    private String porque;
    /**
     * Stored as column idProjeto; without foreignAutoRefresh a read fills in only the Obra's id,
     * not its other fields.
     */
    @DatabaseField(columnName = "idProjeto", foreign = true)
    private Obra projeto;
    @DatabaseField
    private Double quantoCusta;
    @ForeignCollectionField
    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private LazyForeignCollection<AcaoReferencia, UUID> referencias;
    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY, value = "referencias")
    private List<AcaoReferencia> referenciasWriter;
    /**
     * foreignAutoRefresh loads the full Setor on each read, which costs an extra query per action;
     * usuarioQuem below works the same way, which is why AcaoAdapter can read its name directly.
     */
    @DatabaseField(columnName = "idSetorOnde", foreign = true, foreignAutoRefresh = true)
    private Setor setorOnde;
    @DatabaseField
    private String status;
    /**
     * The three severity factors default to 0; AcaoAdapter multiplies them together, so a single 0
     * hides the severity bar.
     */
    @DatabaseField
    private Integer severidadeImpacto = 0;
    @DatabaseField
    private Integer severidadeProbabilidade = 0;
    @DatabaseField
    private Integer severidadeControle = 0;
    @DatabaseField(columnName = "idUsuarioCriacao", foreign = true)
    private Usuario usuarioCriacao;
    @DatabaseField(columnName = "idUsuarioQuem", foreign = true, foreignAutoRefresh = true)
    private Usuario usuarioQuem;
    /**
     * Defaults to the construction time in epoch milliseconds; AcaoAPI.listar takes a versao value
     * as a query filter.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();

    /**
     * Same class and equal ids, or both ids null, so two unsaved instances without ids compare
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Acao acao = (Acao) o;

        return id != null ? id.equals(acao.id) : acao.id == null;

    }

    /**
     * Called by Jackson for the incoming "fotos" array. assignEmptyForeignCollection binds a new
     * collection to this object. On that collection, clear() deletes the stored child rows that
     * point at this id, and each add() sets the child's parent and inserts it. The id must
     * therefore be set before this runs. A SQLException is logged and swallowed, so items after
     * the failure are not added.
     */
    public void setFotosWriter(List<AcaoFoto> lista) {
        try {
            Dao<Acao, UUID> acaoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Acao.class);
            acaoDao.assignEmptyForeignCollection(this, "fotos");
            fotos.clear();

            for (AcaoFoto acaoFoto : lista) {
                // fotos sem caminho são ignoradas
                if (acaoFoto.getCaminhoFoto() == null || acaoFoto.getCaminhoFoto().equals("")) {
                } else {
                    fotos.add(acaoFoto);
                }
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Same rebuild as setFotosWriter for "involved"; entries whose employee is null are dropped.
     */
    public void setInvolvedWriter(List<ActionInvolved> lista) {
        try {
            Dao<Acao, UUID> acaoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Acao.class);
            acaoDao.assignEmptyForeignCollection(this, "involved");
            involved.clear();

            for (ActionInvolved acaoInvolved : lista) {
                if (acaoInvolved.getEmployee() != null) {
                    involved.add(acaoInvolved);
                }
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Keeps at most 255 characters: a 300-character text keeps its first 255, while null and
     * shorter values are stored unchanged.
     */
    public void setObservacaoProblema(String s) {
        if (s == null) {
            observacaoProblema = s;
        } else if (s.length() > 255) {
            observacaoProblema = s.substring(0, 255);
        } else {
            observacaoProblema = s;
        }
    }

    /**
     * Same rebuild as setFotosWriter for "participantes"; entries without a usuario are dropped.
     */
    public void setParticipantesWriter(List<AcaoParticipante> lista) {
        try {
            Dao<Acao, UUID> acaoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Acao.class);
            acaoDao.assignEmptyForeignCollection(this, "participantes");
            participantes.clear();

            for (AcaoParticipante acaoParticipante : lista) {
                if (acaoParticipante.getUsuario() != null) {
                    participantes.add(acaoParticipante);
                }
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Same rebuild as setFotosWriter for "referencias"; entries without a checklist are dropped.
     */
    public void setReferenciasWriter(List<AcaoReferencia> lista) {
        try {
            Dao<Acao, UUID> acaoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Acao.class);
            acaoDao.assignEmptyForeignCollection(this, "referencias");
            referencias.clear();

            for (AcaoReferencia acaoReferencia : lista) {
                if (acaoReferencia.getChecklist() != null) {
                    referencias.add(acaoReferencia);
                }
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    public String getAcaoParaConclusao() {
        return acaoParaConclusao;
    }

    public String getComo() {
        return como;
    }

    public Date getDataConclusao() {
        return dataConclusao;
    }

    public Date getDataCriacao() {
        return dataCriacao;
    }

    public Date getDataQuando() {
        return dataQuando;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public LazyForeignCollection<AcaoFoto, UUID> getFotos() {
        return fotos;
    }

    public List<AcaoFoto> getFotosWriter() {
        return fotosWriter;
    }

    public UUID getId() {
        return id;
    }

    public UUID getIdOrigem() {
        return idOrigem;
    }

    public LazyForeignCollection<ActionInvolved, UUID> getInvolved() {
        return involved;
    }

    public List<ActionInvolved> getInvolvedWriter() {
        return involvedWriter;
    }

    public String getObservacaoProblema() {
        return observacaoProblema;
    }

    public String getOnde() {
        return onde;
    }

    public String getOque() {
        return oque;
    }

    public String getOrigem() {
        return origem;
    }

    public LazyForeignCollection<AcaoParticipante, UUID> getParticipantes() {
        return participantes;
    }

    public List<AcaoParticipante> getParticipantesWriter() {
        return participantesWriter;
    }

    public String getPorque() {
        return porque;
    }

    public Obra getProjeto() {
        return projeto;
    }

    public Double getQuantoCusta() {
        return quantoCusta;
    }

    public LazyForeignCollection<AcaoReferencia, UUID> getReferencias() {
        return referencias;
    }

    public List<AcaoReferencia> getReferenciasWriter() {
        return referenciasWriter;
    }

    public Setor getSetorOnde() {
        return setorOnde;
    }

    public Integer getSeveridadeControle() {
        return severidadeControle;
    }

    public Integer getSeveridadeImpacto() {
        return severidadeImpacto;
    }

    public Integer getSeveridadeProbabilidade() {
        return severidadeProbabilidade;
    }

    public String getStatus() {
        return status;
    }

    public Usuario getUsuarioCriacao() {
        return usuarioCriacao;
    }

    public Usuario getUsuarioQuem() {
        return usuarioQuem;
    }

    public Long getVersao() {
        return versao;
    }

    /**
     * Matches equals by hashing only the id, with 0 when the id is null.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    public boolean isExportado() {
        return exportado;
    }

    public void setAcaoParaConclusao(String acaoParaConclusao) {
        this.acaoParaConclusao = acaoParaConclusao;
    }

    public void setComo(String como) {
        this.como = como;
    }

    public void setDataConclusao(Date dataCadastro) {
        this.dataConclusao = dataCadastro;
    }

    public void setDataCriacao(Date dataCriacao) {
        this.dataCriacao = dataCriacao;
    }

    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    public void setDataQuando(Date dataQuando) {
        this.dataQuando = dataQuando;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setExportado(boolean exportado) {
        this.exportado = exportado;
    }

    /**
     * READ_ONLY on this setter keeps Jackson from using it for input, so an incoming "fotos" array
     * reaches only setFotosWriter; the other three collection setters below are annotated for the
     * same reason.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setFotos(LazyForeignCollection<AcaoFoto, UUID> fotos) {
        this.fotos = fotos;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setIdOrigem(UUID idOrigem) {
        this.idOrigem = idOrigem;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setInvolved(LazyForeignCollection<ActionInvolved, UUID> involved) {
        this.involved = involved;
    }

    public void setOnde(String onde) {
        this.onde = onde;
    }

    public void setOque(String oque) {
        this.oque = oque;
    }

    public void setOrigem(String origem) {
        this.origem = origem;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setParticipantes(LazyForeignCollection<AcaoParticipante, UUID> participantes) {
        this.participantes = participantes;
    }

    public void setPorque(String porque) {
        this.porque = porque;
    }

    public void setProjeto(Obra projeto) {
        this.projeto = projeto;
    }

    public void setQuantoCusta(Double quantoCusta) {
        this.quantoCusta = quantoCusta;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setReferencias(LazyForeignCollection<AcaoReferencia, UUID> referencias) {
        this.referencias = referencias;
    }

    public void setSetorOnde(Setor setorOnde) {
        this.setorOnde = setorOnde;
    }

    public void setSeveridadeControle(Integer severidadeControle) {
        this.severidadeControle = severidadeControle;
    }

    public void setSeveridadeImpacto(Integer severidadeImpacto) {
        this.severidadeImpacto = severidadeImpacto;
    }

    public void setSeveridadeProbabilidade(Integer severidadeProbabilidade) {
        this.severidadeProbabilidade = severidadeProbabilidade;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUsuarioCriacao(Usuario usuarioCriacao) {
        this.usuarioCriacao = usuarioCriacao;
    }

    public void setUsuarioQuem(Usuario usuarioQuem) {
        this.usuarioQuem = usuarioQuem;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }

    /**
     * Creation time formatted with DF, then a line break, then the "oque" text.
     */
    @Override
    public String toString() {
        return String.format("%s\n%s", DF.format(dataCriacao), oque);
    }
}
