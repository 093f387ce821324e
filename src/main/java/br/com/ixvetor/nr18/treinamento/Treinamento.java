/*
 * Persistent model of a training record, mapped by ORMLite to the table "treinamento" and read
 * from and written to JSON by Jackson. The linked client and training code are foreign rows that
 * load automatically with each record. Identity rests only on the UUID id, and equals and hashCode
 * both use it. getCode reads the number through the linked TreinamentoCodigo. The defaults for
 * versao, exportado, descricao and exibirNoCracha apply to every newly built instance, and the
 * edit screen overwrites them on save.
 */
package br.com.ixvetor.nr18.treinamento;

import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.utils.jackson.LocalDateTimeDeserializer;
import br.com.ixvetor.utils.jackson.LocalDateTimeSerializer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@DatabaseTable(tableName = "treinamento", daoClass = TreinamentoDao.class)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Treinamento implements Serializable, TrainingCodeTypeListener {

    /**
     * Nested field-selection expression: all own fields, the client's id and name plus that
     * client's own client id and name, and every field of the training code.
     */
    public static final String CAMPOS = "*,cliente{id,nome,cliente{id,nome}},treinamentoCodigo{*}";
    /**
     * Column names for building queries; they equal the Java field names because those fields
     * declare no columnName.
     */
    public static final String COLUNA_DESCRICAO = "descricao";
    public static final String COLUNA_EXCLUIDO_EM = "excluidoEm";
    public static final String COLUNA_EXPORTADO = "exportado";
    public static final String COLUNA_ID = "id";
    public static final String COLUNA_VERSAO = "versao";

    /**
     * Stored in column idCliente; foreignAutoRefresh makes ORMLite load the whole Cliente row with
     * each Treinamento, not just its id.
     */
    @DatabaseField(columnName = "idCliente", foreign = true, foreignAutoRefresh = true)
    private Cliente cliente;
    @DatabaseField
    private Double duracaoHoras;
    /**
     * Persisted as epoch milliseconds; JSON uses the custom LocalDateTime serializer pair. The
     * edit screen sets it when deleting, and the row itself stays in the table.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private Date excluidoEm;
    /**
     * Primary key; the edit screen generates it on the device for new records, so it exists before
     * the first insert.
     */
    @DatabaseField(id = true)
    private UUID id;
    @DatabaseField
    private Integer modalidade;
    @DatabaseField
    private String observacao;
    @DatabaseField
    private String sigla;
    /**
     * Stored in column codigo and auto-refreshed like cliente; getCode and the list rows read
     * through it.
     */
    @DatabaseField(columnName = "codigo", foreign = true, foreignAutoRefresh = true)
    private TreinamentoCodigo treinamentoCodigo;
    @DatabaseField
    private Integer validadeDias;
    /**
     * Defaults to the creation instant in milliseconds; the edit screen overwrites it with the
     * current time on every save.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();
    /**
     * False for new instances; the edit screen resets it to false on each save or delete.
     */
    @DatabaseField
    private boolean exportado = false;
    /**
     * Starts as an empty string, not null.
     */
    @DatabaseField
    private String descricao = "";
    /**
     * True by default; DDS records are forced to false by the edit screen.
     */
    @DatabaseField
    private boolean exibirNoCracha = true;

    /**
     * No-argument constructor, which ORMLite and Jackson use to build instances before filling
     * fields.
     */
    public Treinamento() {
    }

    @Override
    public boolean equals(Object o) {

        boolean retorno = true;

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Treinamento that = (Treinamento) o;

        // When both ids are null the records count as equal, since retorno keeps its initial true;
        // a null id never equals a non-null one.
        if (id != null) {
            retorno = id.equals(that.id);
        } else if (that.id != null) {
            retorno = false;
        }

        return retorno;
    }

    @Override
    public Long getCode() {
        final TreinamentoCodigo treinamentoCodigo = getTreinamentoCodigo();
        if (treinamentoCodigo != null)
            return treinamentoCodigo.getCodigo();
        return null;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public String getDescricao() {
        return descricao;
    }

    public Double getDuracaoHoras() {
        return duracaoHoras;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public UUID getId() {
        return id;
    }

    public Integer getModalidade() {
        return modalidade;
    }

    public String getObservacao() {
        return observacao;
    }

    public String getSigla() {
        return sigla;
    }

    public TreinamentoCodigo getTreinamentoCodigo() {
        return treinamentoCodigo;
    }

    public Integer getValidadeDias() {
        return validadeDias;
    }

    public Long getVersao() {
        return versao;
    }

    @Override
    public int hashCode() {
        // Uses only id, consistent with equals; every record without an id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }

    public boolean isExibirNoCracha() {
        return exibirNoCracha;
    }

    public boolean isExportado() {
        return exportado;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setDuracaoHoras(Double duracaoHoras) {
        this.duracaoHoras = duracaoHoras;
    }

    /**
     * Repeats the deserializer from the field so a JSON value passed through this setter uses the
     * same date format.
     */
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setExibirNoCracha(boolean exibirNoCracha) {
        this.exibirNoCracha = exibirNoCracha;
    }

    public void setExportado(boolean exportado) {
        this.exportado = exportado;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setModalidade(Integer modalidade) {
        this.modalidade = modalidade;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public void setSigla(String sigla) {
        this.sigla = sigla;
    }

    public void setTreinamentoCodigo(TreinamentoCodigo treinamentoCodigo) {
        this.treinamentoCodigo = treinamentoCodigo;
    }

    public void setValidadeDias(Integer validadeDias) {
        this.validadeDias = validadeDias;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }
}
