/*
 * Stores a work accident record in a local ORMLite table and maps it to and from JSON with
 * Jackson. Scalar fields and foreign keys are persisted directly, and referenced rows are
 * refreshed automatically on load. The five child lists are lazy ORMLite collections that JSON
 * output reads from. JSON input arrives through write-only list fields under the same names, whose
 * setters look up the stored copy by the current id and replace the child rows only when the list
 * is non-null and no stored copy exists or the stored copy is already exported. Participant input
 * first inserts any referenced signatures and workers that are not yet stored.
 */
package br.com.ixvetor.nr18.cat;

import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.cat_tabela.AgenteCausador;
import br.com.ixvetor.nr18.cat_tabela.ParteCorpo;
import br.com.ixvetor.nr18.cat_tabela.SituacaoGeradora;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.UuidGenerator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;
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

/**
 * NON_NULL leaves null fields out of the JSON output. ignoreUnknown lets a payload carrying extra
 * properties still deserialize.
 */
@DatabaseTable(tableName = "acidente_trabalho")
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AcidenteTrabalho implements Serializable {

    /**
     * These constants equal the field names because fields without a columnName are stored under
     * their own name, so they can be used directly in query builders.
     */
    public static final String COLUNA_EXPORTADO = "exportado";
    public static final String COLUNA_DATA_HORA = "dataHoraAcidente";
    public static final String COLUNA_ATIVO = "ativo";
    public static final String COLUNA_VERSAO = "versao";
    public static final String COLUNA_OBSERVACAO = "observacao";
    /**
     * The string reads as a nested field selection: a name followed by braces lists the fields
     * wanted from that related object, and * stands for all of them. It covers the worker chain,
     * location, certificate, the child lists and, for each participant, the worker's fields with
     * their signature and facial data.
     */
    public static final String CAMPOS =
            "*,local.*," +
            "trabalhador{id,projeto{id,cliente{id,cliente{id}}}}," +
            "situacaoGeradora{id}," +
            "local{" +
            "*,setor{id}," +
            "cidade{" +
            "id,estado{id}" +
            "}},atestado{" +
            "*,naturezaLesao{*}," +
            "emitente{" +
            "id" +
            "}}," +
            "agenteCausador{id}," +
            "parteCorpo{id}," +
            "preAnaliseItens{*,checklist{id,idNr,descricao}}," +
            "sequenciaFatos{*}," +
            "fotos{*}," +
            "causas{*,checklist{id,idNr,descricao}}," +
            "participantes{" +
            "*," +
            "participante{" +
                "id,ativo,excluidoEm,versao,exportado," +
                "projeto.id," +
                "nome," +
                "codigoCategoria," +
                "cpf,rg," +
                "ocupacaoProjeto.id," +
                "gheTransient{" +
                    "*,estabelecimento{id}" +
                "}," +
                "escolaridade,dataNascimento,dataAdmissao,nis,matricula,papeis,formacao," +
                "tipoOrgaoClasse,siglaOrgaoClasse,numeroOrgaoClasse,ufOrgaoClasse," +
                "email,sexo,caminhoFoto," +
                "usuarioLider.id" +
                "," +
                "assinatura{*}," +
                "biometriaFacial{*}" +
            "}," +
            "assinatura{*}" +
            "}";

    public static final String COLUMN_DELETED_AT = "excluidoEm";

    /**
     * Primary key supplied by the object itself, not by the database. The constructor fills it
     * with a fresh UUID, and JSON input or a query result overwrites it.
     */
    @DatabaseField(id = true)
    private UUID id;
    /**
     * With foreignAutoRefresh, loading an accident also loads the referenced worker row instead of
     * leaving only its id filled in.
     */
    @DatabaseField(columnName = "idTrabalhador", foreign = true, foreignAutoRefresh = true)
    private Trabalhador trabalhador;
    /**
     * DATE_LONG stores the moment as epoch milliseconds in a numeric column.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date dataHoraAcidente;
    @DatabaseField
    private Integer parteCorpoLateralidade;
    @DatabaseField(columnName = "idParteCorpo", foreign = true, foreignAutoRefresh = true)
    private ParteCorpo parteCorpo;
    @DatabaseField(columnName = "idAgenteCausador", foreign = true, foreignAutoRefresh = true)
    private AgenteCausador agenteCausador;
    @DatabaseField(columnName = "idSituacaoGeradora", foreign = true, foreignAutoRefresh = true)
    private SituacaoGeradora situacaoGeradora;
    @DatabaseField
    private Boolean houveAfastamento;
    /**
     * Unlike the other dates, this one has no DATE_LONG, so it uses ORMLite's default date
     * storage.
     */
    @DatabaseField
    private Date ultimoDiaTrabalhado;
    @DatabaseField
    private String horasMinutosTrabalhadosAntes;
    /**
     * Auto-refresh on the location is allowed to follow up to three levels of nested foreign
     * objects, such as the city and its state.
     */
    @DatabaseField(columnName = "idLocal", foreign = true, maxForeignAutoRefreshLevel = 3, foreignAutoRefresh = true)
    private AcidenteTrabalhoLocal local;
    @DatabaseField(columnName = "idAtestado", foreign = true, foreignAutoRefresh = true)
    private AcidenteTrabalhoAtestado atestado;
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date excluidoEm;
    @DatabaseField
    private String observacao;
    @DatabaseField
    private Boolean ativo;
    @DatabaseField
    private Long versao;
    /**
     * Primitive boolean, so it reads false, never null, when a row or payload omits it. The writer
     * setters use this flag on the stored copy to decide whether incoming children replace the
     * stored ones.
     */
    @DatabaseField
    private boolean exportado;
    /**
     * The lazy collections are only serialized out. JsonManagedReference pairs with a back
     * reference on the child so the parent is not written again inside each child. Incoming JSON
     * under the same names goes to the writer lists below instead.
     */
    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ForeignCollectionField
    private LazyForeignCollection<AcidenteCausa, UUID> causas;
    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ForeignCollectionField
    private LazyForeignCollection<AcidentePreAnaliseItem, UUID> preAnaliseItens;
    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ForeignCollectionField
    private LazyForeignCollection<AcidenteSequenciaFato, UUID> sequenciaFatos;
    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ForeignCollectionField
    private LazyForeignCollection<AcidenteFoto, UUID> fotos;
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date dataObito;
    @DatabaseField
    private Boolean obito;
    @DatabaseField
    private Boolean comunicacaoPolicia;
    @DatabaseField
    private String preenchidoPor;
    @DatabaseField
    private Boolean acidente;
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date dataConclusaoInvestigacao;
    @DatabaseField
    private Integer tipoAcidenteTransito;
    @DatabaseField
    private Integer severidadeReal;
    @DatabaseField
    private Integer severidadePotencial;

    @DatabaseField
    private Integer codigoTipoAcidente;

    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ForeignCollectionField
    private LazyForeignCollection<AcidenteInvestigacaoParticipante, UUID> participantes;

    // JSON Writers
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY, value = "participantes")
    private List<AcidenteInvestigacaoParticipante> participantsWriter;

    /**
     * Write-only means Jackson fills these only from input. Their setters never keep the list in
     * the field; they push its items into the matching lazy collection.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY, value = "fotos")
    private List<AcidenteFoto> photosWriter;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY, value = "causas")
    private List<AcidenteCausa> causesWriter;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY, value = "sequenciaFatos")
    private List<AcidenteSequenciaFato> sequenceFactsWriter;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY, value = "preAnaliseItens")
    private List<AcidentePreAnaliseItem> preAnalyseItemsWriter;

    /**
     * Jackson and ORMLite both build instances through this constructor, so every field below
     * keeps its default unless the payload or row supplies a value. For example, a payload without
     * ativo yields true.
     */
    public AcidenteTrabalho() {
        super();

        this.ativo = true;
        // The version starts at the creation time in milliseconds.
        this.versao = System.currentTimeMillis();
        this.exportado = false;
        // One chained assignment sets both obito and comunicacaoPolicia to false.
        this.obito = comunicacaoPolicia = false;
        this.acidente = true;
        this.severidadeReal = 0;
        this.severidadePotencial = 0;

        setId(UuidGenerator.getInstance().generate());
        setDataHoraAcidente(new Date());
        // A new, unsaved location is attached so getLocal is non-null on a fresh record.
        setLocal(new AcidenteTrabalhoLocal());
    }

    /**
     * Inserts each participant's signature that has an id not yet present in the signature table.
     * A null list does nothing. Participants with no signature, or whose signature has a null id,
     * are skipped. Because every signature is checked against the table just before insertion, a
     * signature repeated in the list is created only once.
     */
    public void inserirAssinaturasPendentes(List<AcidenteInvestigacaoParticipante> participantes) throws SQLException {
        if (participantes == null)
            return;
        Dao<Assinatura, UUID> assinaturasDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Assinatura.class);
        for (AcidenteInvestigacaoParticipante participante : participantes) {
            if (participante.getAssinatura() != null && participante.getAssinatura().getId() != null) {
                if (!assinaturasDao.idExists(participante.getAssinatura().getId()))
                    assinaturasDao.create(participante.getAssinatura());
            }
        }
    }

    /**
     * Works the same way as the signature pass, but for the workers referenced by the
     * participants. Each worker is inserted only if its id is absent from the worker table.
     */
    public void inserirTrabalhadoresPendentes(List<AcidenteInvestigacaoParticipante> participantes) throws SQLException {
        if (participantes == null)
            return;
        Dao<Trabalhador, UUID> trabalhadorDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
        for (AcidenteInvestigacaoParticipante participante : participantes) {
            if (participante.getParticipante() != null && participante.getParticipante().getId() != null) {
                if (!trabalhadorDao.idExists(participante.getParticipante().getId()))
                    trabalhadorDao.create(participante.getParticipante());
            }
        }
    }

    public Boolean getAcidente() {
        return acidente;
    }

    public AgenteCausador getAgenteCausador() {
        return agenteCausador;
    }

    public AcidenteTrabalhoAtestado getAtestado() {
        return atestado;
    }

    public Boolean getAtivo() {
        return ativo;
    }

    public LazyForeignCollection<AcidenteCausa, UUID> getCausas() {
        return causas;
    }

    public List<AcidenteCausa> getCausesWriter() {
        return causesWriter;
    }

    public Integer getCodigoTipoAcidente() {
        return codigoTipoAcidente;
    }

    public Boolean getComunicacaoPolicia() {
        return comunicacaoPolicia;
    }

    public Date getDataConclusaoInvestigacao() {
        return dataConclusaoInvestigacao;
    }

    public Date getDataHoraAcidente() {
        return dataHoraAcidente;
    }

    public Date getDataObito() {
        return dataObito;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public LazyForeignCollection<AcidenteFoto, UUID> getFotos() {
        return fotos;
    }

    public String getHorasMinutosTrabalhadosAntes() {
        return horasMinutosTrabalhadosAntes;
    }

    public Boolean getHouveAfastamento() {
        return houveAfastamento;
    }

    public UUID getId() {
        return id;
    }

    public AcidenteTrabalhoLocal getLocal() {
        return local;
    }

    public Boolean getObito() {
        return obito;
    }

    public String getObservacao() {
        return observacao;
    }

    public ParteCorpo getParteCorpo() {
        return parteCorpo;
    }

    public Integer getParteCorpoLateralidade() {
        return parteCorpoLateralidade;
    }

    public LazyForeignCollection<AcidenteInvestigacaoParticipante, UUID> getParticipantes() {
        return participantes;
    }

    public List<AcidenteInvestigacaoParticipante> getParticipantsWriter() {
        return participantsWriter;
    }

    public List<AcidenteFoto> getPhotosWriter() {
        return photosWriter;
    }

    public LazyForeignCollection<AcidentePreAnaliseItem, UUID> getPreAnaliseItens() {
        return preAnaliseItens;
    }

    public List<AcidentePreAnaliseItem> getPreAnalyseItemsWriter() {
        return preAnalyseItemsWriter;
    }

    public String getPreenchidoPor() {
        return preenchidoPor;
    }

    public List<AcidenteSequenciaFato> getSequenceFactsWriter() {
        return sequenceFactsWriter;
    }

    public LazyForeignCollection<AcidenteSequenciaFato, UUID> getSequenciaFatos() {
        return sequenciaFatos;
    }

    public Integer getSeveridadePotencial() {
        return severidadePotencial;
    }

    public Integer getSeveridadeReal() {
        return severidadeReal;
    }

    public SituacaoGeradora getSituacaoGeradora() {
        return situacaoGeradora;
    }

    public Integer getTipoAcidenteTransito() {
        return tipoAcidenteTransito;
    }

    public Trabalhador getTrabalhador() {
        return trabalhador;
    }

    public Date getUltimoDiaTrabalhado() {
        return ultimoDiaTrabalhado;
    }

    public Long getVersao() {
        return versao;
    }

    public boolean isExportado() {
        return exportado;
    }

    public void setAcidente(Boolean acidente) {
        this.acidente = acidente;
    }

    public void setAgenteCausador(AgenteCausador agenteCausador) {
        this.agenteCausador = agenteCausador;
    }

    public void setAtestado(AcidenteTrabalhoAtestado atestado) {
        this.atestado = atestado;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    /**
     * Marking the setter READ_ONLY keeps Jackson from writing input into the lazy collection
     * directly.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setCausas(LazyForeignCollection<AcidenteCausa, UUID> causas) {
        this.causas = causas;
    }

    /**
     * Called by Jackson for the incoming "causas" list.
     */
    public void setCausesWriter(List<AcidenteCausa> causes) {
        try {
            Dao<AcidenteTrabalho, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalho.class);
            // The lookup uses whatever id the object holds at this moment. Until setId runs, that
            // is the UUID generated in the constructor.
            AcidenteTrabalho acidenteTrabalho = dao.queryForId(getId());
            // If a stored copy exists with exportado false, or the incoming list is null, the
            // incoming list is dropped and the stored children stay. Otherwise the record is filled.
            if (causes == null || ((acidenteTrabalho != null) && (!acidenteTrabalho.isExportado())))
                return;
            // A freshly constructed object has no collection in this field. Assigning an empty
            // foreign collection binds one to this accident's id, so that clear and addAll act on
            // its rows.
            dao.assignEmptyForeignCollection(this, "causas");
            // On an ORMLite foreign collection, clear removes the child rows tied to this
            // accident, and addAll then creates each incoming item linked to it.
            causas.clear();
            // A null list returns above, before any stored rows are deleted.
            causas.addAll(causes);
        } catch (SQLException sqle) {
            // A database failure is logged and swallowed, so deserialization goes on without these
            // children.
            Crashlytics.logException(sqle);
        }
    }

    public void setCodigoTipoAcidente(Integer codigoTipoAcidente) {
        this.codigoTipoAcidente = codigoTipoAcidente;
    }

    public void setComunicacaoPolicia(Boolean comunicacaoPolicia) {
        this.comunicacaoPolicia = comunicacaoPolicia;
    }

    public void setDataConclusaoInvestigacao(Date dataConclusaoInvestigacao) {
        this.dataConclusaoInvestigacao = dataConclusaoInvestigacao;
    }

    public void setDataHoraAcidente(Date dataHoraAcidente) {
        this.dataHoraAcidente = dataHoraAcidente;
    }

    public void setDataObito(Date dataObito) {
        this.dataObito = dataObito;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setExportado(boolean exportado) {
        this.exportado = exportado;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setFotos(LazyForeignCollection<AcidenteFoto, UUID> fotos) {
        this.fotos = fotos;
    }

    public void setHorasMinutosTrabalhadosAntes(String horasMinutosTrabalhadosAntes) {
        this.horasMinutosTrabalhadosAntes = horasMinutosTrabalhadosAntes;
    }

    public void setHouveAfastamento(Boolean houveAfastamento) {
        this.houveAfastamento = houveAfastamento;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setLocal(AcidenteTrabalhoLocal local) {
        this.local = local;
    }

    public void setObito(Boolean obito) {
        this.obito = obito;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public void setParteCorpo(ParteCorpo parteCorpo) {
        this.parteCorpo = parteCorpo;
    }

    public void setParteCorpoLateralidade(Integer parteCorpoLateralidade) {
        this.parteCorpoLateralidade = parteCorpoLateralidade;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setParticipantes(LazyForeignCollection<AcidenteInvestigacaoParticipante, UUID> participantes) {
        this.participantes = participantes;
    }

    /**
     * Signatures and workers are inserted before the early return, so they are stored even when
     * the participant list itself is then dropped. Running those passes first means the rows the
     * participants reference already exist when the participants are added.
     */
    public void setParticipantsWriter(List<AcidenteInvestigacaoParticipante> participants) {
        try {
            inserirAssinaturasPendentes(participants);
            inserirTrabalhadoresPendentes(participants);

            Dao<AcidenteTrabalho, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalho.class);
            AcidenteTrabalho acidenteTrabalho = dao.queryForId(getId());
            if (participants == null || ((acidenteTrabalho != null) && (!acidenteTrabalho.isExportado())))
                return;
            dao.assignEmptyForeignCollection(this, "participantes");
            participantes.clear();
            participantes.addAll(participants);
        } catch (SQLException sqle) {
            Crashlytics.logException(sqle);
        }
    }

    /**
     * For example, if the stored copy has exportado true and two photos arrive, the stored photos
     * are cleared and the two new photos are created. If the stored copy has exportado false, the
     * call returns and the stored photos stay as they are.
     */
    public void setPhotosWriter(List<AcidenteFoto> photos) {
        try {
            Dao<AcidenteTrabalho, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalho.class);
            AcidenteTrabalho acidenteTrabalho = dao.queryForId(getId());
            if (photos == null || ((acidenteTrabalho != null) && (!acidenteTrabalho.isExportado())))
                return;
            dao.assignEmptyForeignCollection(this, "fotos");
            fotos.clear();
            fotos.addAll(photos);
        } catch (SQLException sqle) {
            Crashlytics.logException(sqle);
        }
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setPreAnaliseItens(LazyForeignCollection<AcidentePreAnaliseItem, UUID> preAnaliseItens) {
        this.preAnaliseItens = preAnaliseItens;
    }

    /**
     * Same flow as the other writers, for the pre-analysis items.
     */
    public void setPreAnalyseItemsWriter(List<AcidentePreAnaliseItem> preAnalyseItems) {
        try {
            Dao<AcidenteTrabalho, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalho.class);
            AcidenteTrabalho acidenteTrabalho = dao.queryForId(getId());
            if (preAnalyseItems == null || ((acidenteTrabalho != null) && (!acidenteTrabalho.isExportado())))
                return;
            dao.assignEmptyForeignCollection(this, "preAnaliseItens");
            preAnaliseItens.clear();
            preAnaliseItens.addAll(preAnalyseItems);
        } catch (SQLException sqle) {
            Crashlytics.logException(sqle);
        }
    }

    public void setPreenchidoPor(String preenchidoPor) {
        this.preenchidoPor = preenchidoPor;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setSequenciaFatos(LazyForeignCollection<AcidenteSequenciaFato, UUID> sequenciaFatos) {
        this.sequenciaFatos = sequenciaFatos;
    }

    /**
     * Same flow as the other writers, for the sequence of facts.
     */
    public void setSequenceFactsWriter(List<AcidenteSequenciaFato> factsSequence) {
        try {
            Dao<AcidenteTrabalho, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalho.class);
            AcidenteTrabalho acidenteTrabalho = dao.queryForId(getId());
            if (factsSequence == null || ((acidenteTrabalho != null) && (!acidenteTrabalho.isExportado())))
                return;
            dao.assignEmptyForeignCollection(this, "sequenciaFatos");
            sequenciaFatos.clear();
            sequenciaFatos.addAll(factsSequence);
        } catch (SQLException sqle) {
            Crashlytics.logException(sqle);
        }
    }

    public void setSeveridadePotencial(Integer severidadePotencial) {
        this.severidadePotencial = severidadePotencial;
    }

    public void setSeveridadeReal(Integer severidadeReal) {
        this.severidadeReal = severidadeReal;
    }

    public void setSituacaoGeradora(SituacaoGeradora situacaoGeradora) {
        this.situacaoGeradora = situacaoGeradora;
    }

    public void setTipoAcidenteTransito(Integer tipoAcidenteTransito) {
        this.tipoAcidenteTransito = tipoAcidenteTransito;
    }

    public void setTrabalhador(Trabalhador trabalhador) {
        this.trabalhador = trabalhador;
    }

    public void setUltimoDiaTrabalhado(Date ultimoDiaTrabalhado) {
        this.ultimoDiaTrabalhado = ultimoDiaTrabalhado;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }
}
