/*
 * Stores one risk factor recorded under an environmental condition, with its measured values and
 * protection flags, as an ORMLite row that Jackson also serializes. The linked EPCs and EPIs live
 * in two join tables and are read through lazy foreign collections tied to this row's id. For JSON
 * they travel as plain Epc and Epi lists: get_epcs and get_epis rebuild those lists from the join
 * rows, and set_epcs and set_epis replace the join rows in the database. Those setters open a DAO
 * through BaseHelper, so they need a working database connection.
 */
package br.com.ixvetor.nr18.condicao_ambiental;

import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.epc.Epc;
import br.com.ixvetor.nr18.epi.Epi;
import br.com.ixvetor.nr18.fator_risco.FatorRisco;
import br.com.ixvetor.utils.Crashlytics;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.LazyForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "condicao_ambiental_fator_risco")
public class CondicaoAmbientalFatorRisco implements Serializable {
    /**
     * FatorRisco codes for which isDescricaoObrigatoria returns true. A code is matched by exact
     * string equality against FatorRisco.getCodigo, so a code with extra spaces or a different
     * format is not found.
     */
    public static final List<String> AGENTES_DESCRICAO_OBRIGATORIA = Arrays.asList("01.01.001", "01.02.001", "01.03.001", "01.04.001", "01.05.001",
            "01.06.001", "01.07.001", "01.08.001", "01.09.001", "01.10.001", "01.12.001", "01.13.001", "01.14.001", "01.15.001",
            "01.16.001", "01.17.001", "01.18.001", "05.01.001");
    /**
     * Primary key. Nothing in this class assigns it, so callers set it through setId. The join
     * rows created by set_epcs and set_epis point at whatever value it holds.
     */
    @DatabaseField(id = true)
    private UUID id;
    /**
     * With foreignAutoRefresh, ORMLite loads the whole FatorRisco when this row is queried, so
     * getCodigo, getNome and getNomeGrupo return data without a separate refresh call.
     */
    @DatabaseField(columnName = "idFatorRisco", foreign = true, foreignAutoRefresh = true)
    private FatorRisco fatorRisco;
    /**
     * Boxed Double, so it may be null; the list adapter shows it next to limiteTolerancia only
     * when qualitativo is false.
     */
    @DatabaseField
    private Double intensidadeConcentracao;
    @DatabaseField
    private Double limiteTolerancia;
    /**
     * When true, the list adapter shows a qualitative-analysis label in place of the intensity,
     * unit and tolerance limit.
     */
    @DatabaseField
    private boolean qualitativo;
    @DatabaseField
    private String tecnicaMedicao;
    /**
     * A unit code, not a label. The list adapter looks it up among the stored UnidadeMedida rows
     * by their codigo.
     */
    @DatabaseField
    private Integer unidadeMedida;
    @DatabaseField
    private String descricao;
    @ForeignCollectionField
    @JsonIgnore
    private LazyForeignCollection<CondicaoAmbientalFatorRiscoEpc, UUID> epcs;
    @ForeignCollectionField
    @JsonIgnore
    private LazyForeignCollection<CondicaoAmbientalFatorRiscoEpi, UUID> epis;
    /**
     * New rows start active.
     */
    @DatabaseField
    private boolean ativo = true;
    /**
     * Each new instance takes the current epoch time in milliseconds; setVersao or stored data
     * overwrite it.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();
    @DatabaseField
    private boolean exportado = false;
    @DatabaseField
    private boolean epcEficaz = false;
    @DatabaseField
    private boolean epiEficaz = false;
    @DatabaseField
    private boolean medidaProtecaoColetiva = false;
    @DatabaseField
    private boolean condicaoFuncionamento = false;
    @DatabaseField
    private boolean usoIninterrupto = false;
    @DatabaseField
    private boolean prazoValidade = false;
    @DatabaseField
    private boolean periodicidadeTroca = false;
    @DatabaseField
    private boolean higienizacao = false;
    /**
     * Jackson does not write a back reference when serializing, so the parent condition is left
     * out of this object's JSON and the two objects do not nest inside each other without end.
     */
    @JsonBackReference
    @DatabaseField(columnName = "idCondicaoAmbiental", foreign = true, foreignAutoRefresh = true)
    private CondicaoAmbiental condicaoAmbiental;
    /**
     * JSON property "epcs". Its value is always rebuilt by get_epcs and written to the database by
     * set_epcs; the field is only a holding slot.
     */
    @JsonProperty("epcs")
    private List<Epc> _epcs;
    @JsonProperty("epis")
    private List<Epi> _epis;

    /**
     * Iterating the lazy collection runs a query for this row's join rows. Each row contributes
     * its auto-refreshed Epc, so with no links the result is an empty list. The list is rebuilt
     * from scratch on every call.
     */
    public List<Epc> get_epcs() {
        _epcs = new ArrayList<>();
        for (CondicaoAmbientalFatorRiscoEpc condicaoAmbientalFatorRiscoEpc : epcs) {
            _epcs.add(condicaoAmbientalFatorRiscoEpc.getEpc());
        }
        return _epcs;
    }

    /**
     * Same as get_epcs, but for the EPI join rows.
     */
    public List<Epi> get_epis() {
        _epis = new ArrayList<>();
        for (CondicaoAmbientalFatorRiscoEpi caEpiAux : epis) {
            _epis.add(caEpiAux.getEpi());
        }
        return _epis;
    }

    /**
     * Returns false when there is no factor or the factor has no code. Otherwise the code decides:
     * "01.01.001" gives true, and any code missing from AGENTES_DESCRICAO_OBRIGATORIA gives false.
     */
    public boolean isDescricaoObrigatoria() {
        if (fatorRisco == null || fatorRisco.getCodigo() == null) {
            return false;
        }
        return AGENTES_DESCRICAO_OBRIGATORIA.contains(fatorRisco.getCodigo());
    }

    /**
     * Replaces epcs with a new foreign collection bound to this row, then stores one join row per
     * given Epc. The new collection reads rows by this row's id, so clear() first deletes join
     * rows already stored for it. Without that, each call would add to the old links. Each add
     * creates a join row with a new UUID. On SQLException the error is logged and rethrown, as the
     * links may be left partly replaced.
     */
    public void set_epcs(List<Epc> _epcs) {
        try {
            DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), CondicaoAmbientalFatorRisco.class).assignEmptyForeignCollection(this,
                    "epcs");
            epcs.clear();
            for (Epc epc : _epcs) {
                epcs.add(new CondicaoAmbientalFatorRiscoEpc(this, epc));
            }
        } catch (SQLException ex) {
            Crashlytics.logException(ex);
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Works like set_epcs on the EPI join rows. It rebinds the collection, clears the stored links
     * first, then adds one new join row for each Epi, and it logs and rethrows SQLException in the
     * same way.
     */
    public void set_epis(List<Epi> _epis) {
        try {
            DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), CondicaoAmbientalFatorRisco.class).assignEmptyForeignCollection(this,
                    "epis");
            epis.clear();
            for (Epi epi : _epis) {
                epis.add(new CondicaoAmbientalFatorRiscoEpi(this, epi));
            }
        } catch (SQLException ex) {
            Crashlytics.logException(ex);
            throw new IllegalStateException(ex);
        }
    }

    public CondicaoAmbiental getCondicaoAmbiental() {
        return condicaoAmbiental;
    }

    public String getDescricao() {
        return descricao;
    }

    public LazyForeignCollection<CondicaoAmbientalFatorRiscoEpc, UUID> getEpcs() {
        return epcs;
    }

    public LazyForeignCollection<CondicaoAmbientalFatorRiscoEpi, UUID> getEpis() {
        return epis;
    }

    public FatorRisco getFatorRisco() {
        return fatorRisco;
    }

    public UUID getId() {
        return id;
    }

    public Double getIntensidadeConcentracao() {
        return intensidadeConcentracao;
    }

    public Double getLimiteTolerancia() {
        return limiteTolerancia;
    }

    public String getTecnicaMedicao() {
        return tecnicaMedicao;
    }

    public Integer getUnidadeMedida() {
        return unidadeMedida;
    }

    public Long getVersao() {
        return versao;
    }

    public boolean isAtivo() {
        return ativo;
    }

    public boolean isCondicaoFuncionamento() {
        return condicaoFuncionamento;
    }

    public boolean isEpcEficaz() {
        return epcEficaz;
    }

    public boolean isEpiEficaz() {
        return epiEficaz;
    }

    public boolean isExportado() {
        return exportado;
    }

    public boolean isHigienizacao() {
        return higienizacao;
    }

    public boolean isMedidaProtecaoColetiva() {
        return medidaProtecaoColetiva;
    }

    public boolean isPeriodicidadeTroca() {
        return periodicidadeTroca;
    }

    public boolean isPrazoValidade() {
        return prazoValidade;
    }

    public boolean isQualitativo() {
        return qualitativo;
    }

    public boolean isUsoIninterrupto() {
        return usoIninterrupto;
    }

    public void setAtivo(boolean ativo) {
        this.ativo = ativo;
    }

    public void setCondicaoAmbiental(CondicaoAmbiental condicaoAmbiental) {
        this.condicaoAmbiental = condicaoAmbiental;
    }

    public void setCondicaoFuncionamento(boolean condicaoFuncionamento) {
        this.condicaoFuncionamento = condicaoFuncionamento;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setEpcEficaz(boolean epcEficaz) {
        this.epcEficaz = epcEficaz;
    }

    /**
     * Assigns the ORMLite collection object directly. Unlike set_epcs, it neither reads nor writes
     * join rows.
     */
    @JsonIgnore
    public void setEpcs(LazyForeignCollection<CondicaoAmbientalFatorRiscoEpc, UUID> epcs) {
        this.epcs = epcs;
    }

    public void setEpiEficaz(boolean epiEficaz) {
        this.epiEficaz = epiEficaz;
    }

    @JsonIgnore
    public void setEpis(LazyForeignCollection<CondicaoAmbientalFatorRiscoEpi, UUID> epis) {
        this.epis = epis;
    }

    public void setExportado(boolean exportado) {
        this.exportado = exportado;
    }

    public void setFatorRisco(FatorRisco fatorRisco) {
        this.fatorRisco = fatorRisco;
    }

    public void setHigienizacao(boolean higienizacao) {
        this.higienizacao = higienizacao;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setIntensidadeConcentracao(Double intensidadeConcentracao) {
        this.intensidadeConcentracao = intensidadeConcentracao;
    }

    public void setLimiteTolerancia(Double limiteTolerancia) {
        this.limiteTolerancia = limiteTolerancia;
    }

    public void setMedidaProtecaoColetiva(boolean medidaProtecaoColetiva) {
        this.medidaProtecaoColetiva = medidaProtecaoColetiva;
    }

    public void setPeriodicidadeTroca(boolean periodicidadeTroca) {
        this.periodicidadeTroca = periodicidadeTroca;
    }

    public void setPrazoValidade(boolean prazoValidade) {
        this.prazoValidade = prazoValidade;
    }

    public void setQualitativo(boolean qualitativo) {
        this.qualitativo = qualitativo;
    }

    public void setTecnicaMedicao(String tecnicaMedicao) {
        this.tecnicaMedicao = tecnicaMedicao;
    }

    public void setUnidadeMedida(Integer unidadeMedida) {
        this.unidadeMedida = unidadeMedida;
    }

    public void setUsoIninterrupto(boolean usoIninterrupto) {
        this.usoIninterrupto = usoIninterrupto;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }
}
