/*
 * One pre-analysis answer for a work accident: a checklist item, a rating on four levels and an
 * observation, stored in acidente_pre_analise_item. The two-argument constructor builds a new
 * unanswered item with a generated id, an empty observation, valor -1 and the current time as
 * version; the no-arg constructor, for ORMLite and Jackson, leaves every field null.
 * getValorString turns the rating into its label, and VALORES_CLASSE holds a matching class name
 * for the same index.
 */
package br.com.ixvetor.nr18.cat;

import br.com.ixvetor.nr18.bean.Checklist;
import br.com.ixvetor.utils.UuidGenerator;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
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
@DatabaseTable(tableName = "acidente_pre_analise_item")
public class AcidentePreAnaliseItem implements Serializable {

    public static final String COLUNA_ID_ACIDENTE = "idAcidente";
    /**
     * Indexed by valor: 0 "Não Aplicavel", 1 "OK", 2 "Insuficiente", 3 "Não OK".
     */
    public final static String[] VALORES_NOME = new String[]{"Não Aplicavel","OK","Insuficiente","Não OK"};
    /**
     * Kept in the same order as VALORES_NOME, so one valor picks both label and class; for
     * example, 2 gives "Insuficiente" and "insuficiente".
     */
    public final static String[] VALORES_CLASSE = new String[]{"nao_aplicavel","ok","insuficiente","nao_ok"};

    @DatabaseField(id = true)
    private UUID id;

    @DatabaseField(columnName = COLUNA_ID_ACIDENTE, foreign = true)
    @JsonBackReference
    private AcidenteTrabalho acidenteTrabalho;

    /**
     * foreignAutoRefresh loads the full Checklist row each time an item is read.
     */
    @DatabaseField(columnName = "idChecklist", foreign = true, foreignAutoRefresh = true)
    private Checklist checklist;

    @DatabaseField
    private String observacao;

    /**
     * -1 means unanswered; 0 to 3 index VALORES_NOME and VALORES_CLASSE.
     */
    @DatabaseField
    private Integer valor;

    /**
     * Stored as epoch milliseconds (DATE_LONG).
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date excluidoEm;

    @DatabaseField
    private Long versao;

    /**
     * Leaves id null, unlike AcidenteCausa, whose no-arg constructor always generates one.
     */
    public AcidentePreAnaliseItem() {
    }

    @JsonIgnore
    public String getValorString(){
        // -1 marks an unanswered item
        if (valor==null || valor < 0){
            return "";
        }
        // For example, valor 3 returns "Não OK", while null or -1 returns "".
        return VALORES_NOME[valor];
    }


    public AcidentePreAnaliseItem(AcidenteTrabalho acidenteTrabalho, Checklist checklist) {
        setId(UuidGenerator.getInstance().generate());
        setChecklist(checklist);
        setAcidenteTrabalho(acidenteTrabalho);
        setObservacao("");
        setValor(-1);
        setVersao(System.currentTimeMillis());
    }

    public AcidenteTrabalho getAcidenteTrabalho() {
        return acidenteTrabalho;
    }

    public Checklist getChecklist() {
        return checklist;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public UUID getId() {
        return id;
    }

    public String getObservacao() {
        return observacao;
    }

    public Integer getValor() {
        return valor;
    }

    public Long getVersao() {
        return versao;
    }

    public void setAcidenteTrabalho(AcidenteTrabalho acidenteTrabalho) {
        this.acidenteTrabalho = acidenteTrabalho;
    }

    public void setChecklist(Checklist checklist) {
        this.checklist = checklist;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public void setValor(Integer valor) {
        this.valor = valor;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }

}
