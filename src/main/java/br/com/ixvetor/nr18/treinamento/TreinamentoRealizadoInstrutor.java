/*
 * Stores with ORMLite the link between a completed training and its instructor, plus an optional
 * signature. The same class maps to JSON, leaving null fields out and ignoring unknown properties.
 * The instructor and signature columns are each read twice: as foreign objects refreshed on load,
 * and as raw UUIDs in read-only fields. getInstrutor falls back to a stub built from the raw id,
 * and equality depends only on the training and the instructor.
 */
package br.com.ixvetor.nr18.treinamento;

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

@DatabaseTable(tableName = "treinamento_realizado_instrutor")
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TreinamentoRealizadoInstrutor implements Serializable
{

    public static final String COLUNA_ID = "id";
    public static final String COLUNA_ID_ASSINATURA = "idAssinatura";
    public static final String COLUNA_ID_INSTRUTOR = "idInstrutor";
    public static final String COLUNA_CAMINHO_ARQUIVO = "caminhoArquivo";

    /**
     * Jackson skips this back reference when writing JSON, so serialization does not loop back
     * into the owning training.
     */
    @JsonBackReference
    @DatabaseField(columnName = "idTreinamentoRealizado", foreign = true, foreignAutoRefresh = true)
    private TreinamentoRealizado treinamentoRealizado;

    /**
     * This column name matches the default column of idInstrutor below, so both fields read the
     * same stored value.
     */
    @DatabaseField(columnName = COLUNA_ID_INSTRUTOR, foreign = true, foreignAutoRefresh = true)
    private Trabalhador instrutor;

    /**
     * readOnly means the field is filled by queries but left out of inserts and updates; the
     * foreign instrutor field is what writes this column.
     */
    @DatabaseField(readOnly = true)
    private UUID idInstrutor;

    /**
     * Primary key supplied by the caller through setId, since id = true does not generate one.
     */
    @DatabaseField(id = true)
    private UUID id;

    /**
     * Defaults to the creation time in milliseconds.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();

    @DatabaseField
    private boolean notificado = true;

    /**
     * DATE_LONG stores the date as a millisecond number instead of ORMLite's default date format.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date excluidoEm;

    @DatabaseField
    private Long tamanhoArquivo;

    @DatabaseField
    private Long timestampAssinatura;

    @DatabaseField(columnName = COLUNA_ID_ASSINATURA, foreign = true, foreignAutoRefresh = true)
    private Assinatura assinatura;

    @DatabaseField(readOnly = true)
    private UUID idAssinatura;


    public Assinatura getAssinatura()
    {
        return assinatura;
    }

    public void setAssinatura(Assinatura assinatura)
    {
        this.assinatura = assinatura;
    }

    /**
     * Two links are equal when they share the training and the instructor; id, versao and
     * assinatura are ignored, so copies of one pair collapse in a set. It reads the instrutor
     * field, not getInstrutor, so an instance holding only idInstrutor compares as having no
     * instructor.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        TreinamentoRealizadoInstrutor that = (TreinamentoRealizadoInstrutor) o;

        if (treinamentoRealizado != null ? !treinamentoRealizado.equals(that.treinamentoRealizado) : that.treinamentoRealizado != null)
        {
            return false;
        }
        return instrutor != null ? instrutor.equals(that.instrutor) : that.instrutor == null;
    }

    /**
     * When only the raw id is known, this creates a Trabalhador holding just that id and keeps it,
     * so later calls return the same stub.
     */
    public Trabalhador getInstrutor() {
        if (this.instrutor == null && idInstrutor != null) {
            this.instrutor = new Trabalhador();
            this.instrutor.setId(idInstrutor);
        }
        return instrutor;
    }

    /**
     * Combines the same two fields as equals with a multiplier of 31, so equal objects get equal
     * hashes; a null part counts as 0.
     */
    @Override
    public int hashCode()
    {
        int result = treinamentoRealizado != null ? treinamentoRealizado.hashCode() : 0;
        result = 31 * result + (instrutor != null ? instrutor.hashCode() : 0);
        return result;
    }

    public Date getExcluidoEm()
    {
        return excluidoEm;
    }

    public UUID getId()
    {
        return id;
    }

    public UUID getIdAssinatura()
    {
        return idAssinatura;
    }

    public UUID getIdInstrutor()
    {
        return idInstrutor;
    }

    public Long getTamanhoArquivo()
    {
        return tamanhoArquivo;
    }

    public Long getTimestampAssinatura()
    {
        return timestampAssinatura;
    }

    public TreinamentoRealizado getTreinamentoRealizado()
    {
        return treinamentoRealizado;
    }

    public Long getVersao()
    {
        return versao;
    }

    public boolean isNotificado()
    {
        return notificado;
    }

    public void setExcluidoEm(Date data)
    {
        excluidoEm = data;
    }

    public void setId(UUID id)
    {
        this.id = id;
    }

    public void setIdAssinatura(UUID idAssinatura)
    {
        this.idAssinatura = idAssinatura;
    }

    public void setIdInstrutor(UUID idInstrutor)
    {
        this.idInstrutor = idInstrutor;
    }

    public void setInstrutor(Trabalhador instrutor)
    {
        this.instrutor = instrutor;
    }

    public void setNotificado(boolean notificado)
    {
        this.notificado = notificado;
    }

    public void setTamanhoArquivo(Long tamanhoArquivo)
    {
        this.tamanhoArquivo = tamanhoArquivo;
    }

    public void setTimestampAssinatura(Long timestampAssinatura)
    {
        this.timestampAssinatura = timestampAssinatura;
    }

    public void setTreinamentoRealizado(TreinamentoRealizado treinamentoRealizado)
    {
        this.treinamentoRealizado = treinamentoRealizado;
    }

    public void setVersao(Long versao)
    {
        this.versao = versao;
    }

}
