/*
 * Persists in epi_empregador the link between an Epi and an employer Cliente, holding stock, unit
 * cost, service life in days, suffix, internal code and soft-delete time, and maps it with
 * Jackson. Both references are ORMLite foreign keys that are loaded when the row is read. A second
 * constructor builds a partial instance from a raw query row whose column names come in a parallel
 * array.
 */
package br.com.ixvetor.nr18.epi;

import androidx.annotation.NonNull;

import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.utils.Funcoes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@DatabaseTable(tableName = "epi_empregador", daoClass = EpiEmpregadorDao.class)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EpiEmpregador implements Serializable {

    /**
     * EpiDao.contarAtivos uses this column to keep only non-deleted links.
     */
    public static final String COLUNA_EXCLUIDO_EM = "excluidoEm";

    @DatabaseField(id = true)
    private UUID id;
    /**
     * DATE_LONG stores the date as epoch milliseconds in a numeric column.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date dataCadastro;
    /**
     * A null value marks the link as not deleted.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date excluidoEm;
    @DatabaseField
    private Long versao = System.currentTimeMillis();
    @DatabaseField
    private String sufixo;
    @DatabaseField
    private Double custoUnitario;
    @DatabaseField
    private Integer quantidadeEstoque;
    /**
     * Defaults to 1. getVidaUtilDia also returns 1 when this has been set to null.
     */
    @DatabaseField
    private Integer vidaUtilDia = 1;
    /**
     * foreignAutoRefresh makes ORMLite load the full referenced Epi, and likewise the Cliente
     * below, instead of only the id.
     */
    @DatabaseField(foreign = true, columnName = "idEpi", foreignAutoRefresh = true)
    private Epi epi;
    @DatabaseField(foreign = true, columnName = "idEmpregador", foreignAutoRefresh = true)
    private Cliente empregador;
    /**
     * Not a database column and ignored by Jackson. Only the row constructor or its setter fill
     * it.
     */
    @JsonIgnore
    private UUID idEpiEmpregadorOcupacao;
    @DatabaseField
    private String codigoInterno;

    public EpiEmpregador() {}

    /**
     * Each value is found by its column name in metaData, so row and metaData must share length
     * and order. A missing name gives index -1 and an exception. A null or non-numeric idEpi, ca
     * or vidaUtilDia throws NumberFormatException. For example, metaData {"idEpi","ca",...} with
     * row {"42","1234",...} gives epi id 42 and CA 1234. Epi fields not read here keep their
     * defaults.
     */
    public EpiEmpregador(final String[] row, final String[] metaData) {
        List<String> metaDataList = Arrays.asList(metaData);
        epi = new Epi();
        epi.setId(Long.parseLong(row[metaDataList.indexOf("idEpi")]));
        epi.setCa(Integer.parseInt(row[metaDataList.indexOf("ca")]));
        epi.setEquipamento(row[metaDataList.indexOf("equipamento")]);
        epi.setFornecedorRazaoSocial(row[metaDataList.indexOf("fornecedorRazaoSocial")]);
        epi.setReferencia(row[metaDataList.indexOf("referencia")]);
        epi.setValidade(row[metaDataList.indexOf("validade")]);
        vidaUtilDia = Integer.parseInt(row[metaDataList.indexOf("vidaUtilDia")]);

        // A null idEpiEmpregador leaves id null. idEpiEmpregadorOcupacao below is handled the same
        // way.
        if (row[metaDataList.indexOf("idEpiEmpregador")] != null) {
            this.id = Funcoes.getValorUUID(row[metaDataList.indexOf("idEpiEmpregador")]);
        }

        this.sufixo = row[metaDataList.indexOf("sufixo")];

        if (row[metaDataList.indexOf("idEpiEmpregadorOcupacao")] != null) {
            this.idEpiEmpregadorOcupacao = Funcoes.getValorUUID(row[metaDataList.indexOf("idEpiEmpregadorOcupacao")]);
        }

        this.codigoInterno = row[metaDataList.indexOf("codigoInterno")];
    }

    public String getCodigoInterno() {

        return codigoInterno;
    }

    public Double getCustoUnitario() {

        return custoUnitario;
    }

    public Date getDataCadastro() {

        return dataCadastro;
    }

    public Cliente getEmpregador() {

        return empregador;
    }

    public Epi getEpi() {

        return epi;
    }

    public Date getExcluidoEm() {

        return excluidoEm;
    }

    public UUID getId() {

        return id;
    }

    public UUID getIdEpiEmpregadorOcupacao() {

        return idEpiEmpregadorOcupacao;
    }

    @NonNull
    public Integer getQuantidadeEstoque() {
        return quantidadeEstoque != null ? quantidadeEstoque : 0;
    }

    public String getSufixo() {

        return sufixo;
    }

    public Long getVersao() {
        return versao;
    }

    public Integer getVidaUtilDia() {
        return vidaUtilDia != null ? vidaUtilDia : 1;
    }

    public void setCodigoInterno(String codigoInterno) {

        this.codigoInterno = codigoInterno;
    }

    public void setCustoUnitario(Double custoUnitario) {

        this.custoUnitario = custoUnitario;
    }

    public void setDataCadastro(Date dataCadastro) {

        this.dataCadastro = dataCadastro;
    }

    public void setEmpregador(Cliente empregador) {

        this.empregador = empregador;
    }

    public void setEpi(Epi epi) {

        this.epi = epi;
    }

    public void setExcluidoEm(Date excluidoEm) {

        this.excluidoEm = excluidoEm;
    }

    public void setId(UUID id) {

        this.id = id;
    }

    @JsonIgnore
    public void setIdEpiEmpregadorOcupacao(UUID idEpiEmpregadorOcupacao) {

        this.idEpiEmpregadorOcupacao = idEpiEmpregadorOcupacao;
    }

    public void setQuantidadeEstoque(Integer quantidadeEstoque) {

        this.quantidadeEstoque = quantidadeEstoque;
    }

    public void setSufixo(String sufixo) {

        this.sufixo = sufixo;
    }

    public void setVersao(Long versao) {

        this.versao = versao;
    }

    public void setVidaUtilDia(Integer vidaUtilDia) {
        this.vidaUtilDia = vidaUtilDia;
    }
}
