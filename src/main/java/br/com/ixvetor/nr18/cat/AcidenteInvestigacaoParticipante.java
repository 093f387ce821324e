/*
 * A worker taking part in an accident investigation, with a role and a signature, stored in
 * acidente_investigacao_participante. When a row is read, the participant and signature rows are
 * loaded with it, while the accident is filled with its id only and left out of JSON output.
 * versao defaults to the creation time and exportado to false. The column-name constants give
 * queries the names of the accident link, participant, role, version and excluidoEm columns.
 */
package br.com.ixvetor.nr18.cat;

import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;

import com.fasterxml.jackson.annotation.JsonBackReference;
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
@DatabaseTable(tableName = "acidente_investigacao_participante")
public class AcidenteInvestigacaoParticipante implements Serializable {

    public static final String COLUNA_ID_ACIDENTE = "idAcidente";
    public static final String COLUNA_EXCLUIDO_EM = "excluidoEm";
    public static final String PARTICIPANT_ID_COLUMN = "idParticipante"; //participant id
    public static final String COLUNA_PAPEL = "papel";
    public static final String ACTIVE_COLUMN = "ativo";
    public static final String VERSION_COLUMN = "versao";


    /**
     * Not generated; stays null until setId is called.
     */
    @DatabaseField(id = true)
    private UUID id;

    @DatabaseField(columnName = COLUNA_ID_ACIDENTE, foreign = true)
    @JsonBackReference
    private AcidenteTrabalho acidenteTrabalho;

    /**
     * foreignAutoRefresh loads the full Trabalhador row each time a participant row is read.
     */
    @DatabaseField(columnName = PARTICIPANT_ID_COLUMN, foreign = true, foreignAutoRefresh = true)
    private Trabalhador participante;

    /**
     * Also refreshed on load; a null idAssinatura column leaves this null.
     */
    @DatabaseField(columnName = "idAssinatura", foreign = true, foreignAutoRefresh = true)
    private Assinatura assinatura;

    /**
     * Instances built empty by ORMLite or Jackson get the current time here until a stored or
     * received value replaces it.
     */
    @DatabaseField
    private Long versao=System.currentTimeMillis();

    /**
     * A primitive boolean, so it is never null: JSON without this property leaves it false, and
     * NON_NULL never omits it from output.
     */
    @DatabaseField
    private boolean exportado = false;

    /**
     * Uses ORMLite's default Date persister, not DATE_LONG as in AcidenteSequenciaFato.
     */
    @DatabaseField
    private Date excluidoEm;

    /**
     * ENUM_STRING stores the constant's name, so renaming a PapelParticipanteAcidente constant
     * leaves existing rows holding a name that no longer matches it.
     */
    @DatabaseField(dataType = DataType.ENUM_STRING)
    private PapelParticipanteAcidente papel;

    public AcidenteInvestigacaoParticipante() {
    }

    public AcidenteTrabalho getAcidenteTrabalho() {
        return acidenteTrabalho;
    }

    public Assinatura getAssinatura() {
        return assinatura;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public UUID getId() {
        return id;
    }

    public PapelParticipanteAcidente getPapel() {
        return papel;
    }

    public Trabalhador getParticipante() {
        return participante;
    }

    public Long getVersao() {
        return versao;
    }

    public boolean isExportado() {
        return exportado;
    }

    public void setAcidenteTrabalho(AcidenteTrabalho acidenteTrabalho) {
        this.acidenteTrabalho = acidenteTrabalho;
    }

    public void setAssinatura(Assinatura assinatura) {
        this.assinatura = assinatura;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    /**
     * Setter for exportado; its parameter is named enviado.
     */
    public void setExportado(boolean enviado) {
        this.exportado = enviado;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setPapel(PapelParticipanteAcidente papel) {
        this.papel = papel;
    }

    public void setParticipante(Trabalhador participante) {
        this.participante = participante;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }



}
