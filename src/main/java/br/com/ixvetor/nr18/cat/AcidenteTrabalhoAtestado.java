/*
 * Holds the medical attestation attached to a work accident: care date and time, CNES and CID
 * codes, probable diagnosis, notes, treatment days, leave and hospitalisation flags, nature of
 * injury and issuing worker. It is stored by ORMLite in the acidente_trabalho_atestado table and
 * mapped by Jackson, which ignores unknown JSON properties when reading and leaves null fields out
 * when writing. The accident list passes its id to the edit screen when an accident has one.
 */
package br.com.ixvetor.nr18.cat;

import br.com.ixvetor.nr18.cat_tabela.NaturezaLesao;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "acidente_trabalho_atestado")
public class AcidenteTrabalhoAtestado implements Serializable {

    /**
     * Column name of the primary key, for query builders that refer to it by name.
     */
    public static final String COLUNA_ID = "id";

    /**
     * No default value, unlike AcidenteTrabalhoLocal, so setId must provide the key before the row
     * is created.
     */
    @DatabaseField(id = true)
    private UUID id;

    @DatabaseField
    private String codigoCnes = "";

    /**
     * Starts as false but is a boxed Boolean, so a setter can still make it null and drop it from
     * JSON.
     */
    @DatabaseField
    private Boolean afastamento = false;

    /**
     * DATE_LONG stores the date as epoch milliseconds in a numeric column.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date dataHoraAtendimento;

    @DatabaseField
    private String diagnosticoProvavel;

    @DatabaseField
    private String codigoCid;

    @DatabaseField
    private String observacao;

    /**
     * Boxed Integer, so "not informed" (null) stays distinct from zero days.
     */
    @DatabaseField
    private Integer diasDuracaoTratamento;

    @DatabaseField
    private Boolean internacao = false;

    /**
     * Only the referenced id is stored in idNaturezaLesao; foreignAutoRefresh loads the full row
     * when this attestation is read.
     */
    @DatabaseField(columnName = "idNaturezaLesao", foreign = true, foreignAutoRefresh = true)
    private NaturezaLesao naturezaLesao;

    /**
     * Same foreign handling as naturezaLesao: only the worker's id is kept in idEmitente, and the
     * worker is loaded when this attestation is read.
     */
    @DatabaseField(columnName = "idEmitente", foreign = true, foreignAutoRefresh = true)
    private Trabalhador emitente;

    public Boolean getAfastamento() {
        return afastamento;
    }

    public String getCodigoCid() {
        return codigoCid;
    }

    public String getCodigoCnes() {
        return codigoCnes;
    }

    public Date getDataHoraAtendimento() {
        return dataHoraAtendimento;
    }

    public String getDiagnosticoProvavel() {
        return diagnosticoProvavel;
    }

    public Integer getDiasDuracaoTratamento() {
        return diasDuracaoTratamento;
    }

    public Trabalhador getEmitente() {
        return emitente;
    }

    public UUID getId() {
        return id;
    }

    public Boolean getInternacao() {
        return internacao;
    }

    public NaturezaLesao getNaturezaLesao() {
        return naturezaLesao;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setAfastamento(Boolean afastamento) {
        this.afastamento = afastamento;
    }

    public void setCodigoCid(String codigoCid) {
        this.codigoCid = codigoCid;
    }

    public void setCodigoCnes(String codigoCnes) {
        this.codigoCnes = codigoCnes;
    }

    public void setDataHoraAtendimento(Date dataHoraAtendimento) {
        this.dataHoraAtendimento = dataHoraAtendimento;
    }

    public void setDiagnosticoProvavel(String diagnosticoProvavel) {
        this.diagnosticoProvavel = diagnosticoProvavel;
    }

    public void setDiasDuracaoTratamento(Integer diasDuracaoTratamento) {
        this.diasDuracaoTratamento = diasDuracaoTratamento;
    }

    public void setEmitente(Trabalhador emitente) {
        this.emitente = emitente;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setInternacao(Boolean internacao) {
        this.internacao = internacao;
    }

    public void setNaturezaLesao(NaturezaLesao naturezaLesao) {
        this.naturezaLesao = naturezaLesao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }
}
