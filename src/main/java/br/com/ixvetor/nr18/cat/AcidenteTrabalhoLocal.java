/*
 * Holds where a work accident happened: place type, street-address parts, postal code, city, place
 * description, registration type and number, country code, foreign postal code and sector. It is
 * stored by ORMLite in the acidente_trabalho_local table and mapped by Jackson, which ignores
 * unknown JSON properties when reading and leaves null fields out when writing. It has only plain
 * getters and setters, with no validation and no rule about which address fields must be filled.
 */
package br.com.ixvetor.nr18.cat;

import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.cidade.Cidade;
import br.com.ixvetor.utils.UuidGenerator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "acidente_trabalho_local")
public class AcidenteTrabalhoLocal implements Serializable {
    @DatabaseField(id = true)
    private UUID id = UuidGenerator.getInstance().generate();

    @DatabaseField
    private Integer tipoLocal;

    @DatabaseField
    private String tipoLogradouro;

    @DatabaseField
    private String logradouro;

    @DatabaseField
    private String numero;

    @DatabaseField
    private String complemento;

    @DatabaseField
    private String bairro;

    /**
     * Kept as a String, so leading zeros and any formatting survive.
     */
    @DatabaseField
    private String cep;

    /**
     * Only the city id is stored in idCidade; foreignAutoRefresh loads the city row when this
     * place is read.
     */
    @DatabaseField(columnName = "idCidade", foreign = true, foreignAutoRefresh = true)
    private Cidade cidade;

    @DatabaseField
    private String descricaoLocal;

    /**
     * A nullable numeric type code; the matching numeroInscricao is a String, so leading zeros and
     * punctuation are kept.
     */
    @DatabaseField
    private Integer tipoInscricao;

    @DatabaseField
    private String numeroInscricao;

    /**
     * codigoPais and codigoPostalEstrangeiro sit beside cep and cidade, and nothing here enforces
     * which of these sets is filled.
     */
    @DatabaseField
    private Integer codigoPais;

    @DatabaseField
    private String codigoPostalEstrangeiro;

    /**
     * Same foreign handling as cidade: only the sector id is kept in idSetor, and the sector is
     * loaded when this place is read.
     */
    @DatabaseField(columnName = "idSetor", foreign = true, foreignAutoRefresh = true)
    private Setor setor;

    public String getBairro() {
        return bairro;
    }

    public String getCep() {
        return cep;
    }

    public Cidade getCidade() {
        return cidade;
    }

    public Integer getCodigoPais() {
        return codigoPais;
    }

    public String getCodigoPostalEstrangeiro() {
        return codigoPostalEstrangeiro;
    }

    public String getComplemento() {
        return complemento;
    }

    public String getDescricaoLocal() {
        return descricaoLocal;
    }

    public UUID getId() {
        return id;
    }

    public String getLogradouro() {
        return logradouro;
    }

    public String getNumero() {
        return numero;
    }

    public String getNumeroInscricao() {
        return numeroInscricao;
    }

    public Setor getSetor() {
        return setor;
    }

    public Integer getTipoInscricao() {
        return tipoInscricao;
    }

    public Integer getTipoLocal() {
        return tipoLocal;
    }

    public String getTipoLogradouro() {
        return tipoLogradouro;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public void setCidade(Cidade cidade) {
        this.cidade = cidade;
    }

    public void setCodigoPais(Integer codigoPais) {
        this.codigoPais = codigoPais;
    }

    public void setCodigoPostalEstrangeiro(String codigoPostalEstrangeiro) {
        this.codigoPostalEstrangeiro = codigoPostalEstrangeiro;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public void setDescricaoLocal(String descricaoLocal) {
        this.descricaoLocal = descricaoLocal;
    }

    /**
     * Replaces the generated id, for example when a place already stored or received from the
     * server must keep its existing key.
     */
    public void setId(UUID id) {
        this.id = id;
    }

    public void setLogradouro(String logradouro) {
        this.logradouro = logradouro;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public void setNumeroInscricao(String numeroInscricao) {
        this.numeroInscricao = numeroInscricao;
    }

    public void setSetor(Setor setor) {
        this.setor = setor;
    }

    public void setTipoInscricao(Integer tipoInscricao) {
        this.tipoInscricao = tipoInscricao;
    }

    public void setTipoLocal(Integer tipoLocal) {
        this.tipoLocal = tipoLocal;
    }

    public void setTipoLogradouro(String tipoLogradouro) {
        this.tipoLogradouro = tipoLogradouro;
    }
}
