/*
 * One cause of a work accident, tied to a checklist item, with a yes/no answer in valor and five
 * free-text "porque" fields, stored in acidente_causa. The link to the accident is kept only by id
 * and is left out of JSON output; the checklist row is loaded along with each cause. The no-arg
 * constructor, which ORMLite and Jackson also use, gives a fresh random id, valor -1, empty texts
 * and the current version, so values loaded afterwards overwrite those defaults. acoes is not
 * persisted and is filled by AccidentCauseService.
 */
package br.com.ixvetor.nr18.cat;

import br.com.ixvetor.nr18.acao.Acao;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "acidente_causa")
public class AcidenteCausa implements Serializable {

    /**
     * Shared with AccidentCauseService, which filters causes by this column.
     */
    public static final String COLUNA_ID_ACIDENTE = "idAcidente";

    /**
     * Indexed by valor: 0 gives "Não", 1 gives "Sim".
     */
    public static final String[] VALORES_NOME = new String[]{"Não","Sim"};

    @DatabaseField(id = true)
    private UUID id;

    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date excluidoEm;

    @DatabaseField(columnName = COLUNA_ID_ACIDENTE, foreign = true)
    @JsonBackReference
    private AcidenteTrabalho acidenteTrabalho;

    /**
     * foreignAutoRefresh loads the full Checklist row each time a cause is read, costing one extra
     * query per cause.
     */
    @DatabaseField(columnName = "idChecklist", foreign = true, foreignAutoRefresh = true)
    private Checklist checklist;

    /**
     * Not a column; it starts empty and stays empty unless a caller sets it.
     */
    private List<Acao> acoes=new ArrayList<>();

    @DatabaseField
    private String porque1;

    @DatabaseField
    private String porque2;

    @DatabaseField
    private String porque3;

    @DatabaseField
    private String porque4;

    @DatabaseField
    private String porque5;

    /**
     * -1 means unanswered; 0 and 1 index VALORES_NOME.
     */
    @DatabaseField
    private Integer valor;

    @DatabaseField
    private Long versao;

    public AcidenteCausa() {
        // A new id is generated on every construction, including instances built before a stored
        // id is loaded into them.
        this.id = UuidGenerator.getInstance().generate();
        setValor(-1);
        setPorque1("");
        setPorque2("");
        setPorque3("");
        setPorque4("");
        setPorque5("");
        setVersao(System.currentTimeMillis());
    }

    @JsonIgnore
    public String getValorString(){
        // -1 marks an unanswered item
        if (valor==null || valor < 0){
            return "";
        }
        // For example, valor 1 returns "Sim" and valor 0 returns "Não".
        return VALORES_NOME[valor];
    }
    /**
     * Returns true only when all five texts are null or whitespace; for example "", "  ", null,
     * "", "" gives true, and any text with a visible character gives false.
     */
    public boolean verificarTodosPorqueVazio() {
        String[] allpque = {porque1,porque2,porque3,porque4,porque5};

        for (String pque: allpque){
            if (pque !=null && !"".equals(pque.trim())){
                return false;
            }
        }
        return true;
    }

    public AcidenteTrabalho getAcidenteTrabalho() {
        return acidenteTrabalho;
    }

    public List<Acao> getAcoes() {
        return acoes;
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

    public String getPorque1() {
        return porque1;
    }

    public String getPorque2() {
        return porque2;
    }

    public String getPorque3() {
        return porque3;
    }

    public String getPorque4() {
        return porque4;
    }

    public String getPorque5() {
        return porque5;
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

    public void setAcoes(List<Acao> acoes) {
        this.acoes = acoes;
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

    public void setPorque1(String porque1) {
        this.porque1 = porque1;
    }

    public void setPorque2(String porque2) {
        this.porque2 = porque2;
    }

    public void setPorque3(String porque3) {
        this.porque3 = porque3;
    }

    public void setPorque4(String porque4) {
        this.porque4 = porque4;
    }

    public void setPorque5(String porque5) {
        this.porque5 = porque5;
    }

    public void setValor(Integer valor) {
        this.valor = valor;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }

}
