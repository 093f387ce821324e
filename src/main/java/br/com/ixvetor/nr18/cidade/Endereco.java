/*
 * Address record stored in the "endereco" table and exchanged with the server as JSON. It refers
 * to a city, a state and a project through foreign id columns. It also carries optional
 * coordinates, a deletion timestamp, an exportado flag and a version stamp. EnderecoService
 * selects rows whose exportado is false, uploads them, and then sets the flag and saves the row.
 * When reading JSON, unknown properties are ignored; when writing, null fields are left out.
 */
package br.com.ixvetor.nr18.cidade;

import br.com.ixvetor.nr18.bean.Obra;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "endereco")
public class Endereco implements Serializable {

    /**
     * Fixes the serialization version so serialized instances stay compatible while this value is
     * unchanged.
     */
    private final static long serialVersionUID = 1L;
    /**
     * Column name used by the export query to select unsent rows; it has to match the exportado
     * field's column.
     */
    public static final String COLUNA_EXPORTADO = "exportado";

    /**
     * Primary key assigned by the application rather than generated by the database, and also used
     * as the path id of the upload.
     */
    @DatabaseField(id = true)
    private UUID id;

    @DatabaseField
    private String endereco;

    @DatabaseField
    private String logradouro;

    @DatabaseField
    private String numero;

    @DatabaseField
    private String bairro;

    @DatabaseField
    private String cep;

    /**
     * With foreign = true, only the city's id is stored in idCidade. Because foreignAutoRefresh is
     * not set, a loaded address has a Cidade with only its id filled.
     */
    @DatabaseField(columnName = "idCidade", foreign = true)
    private Cidade cidade;

    @DatabaseField(columnName = "idEstado", foreign = true)
    private Estado estado;

    /**
     * Links the address to a project row. The export query joins on this column to keep only
     * addresses of the selected project.
     */
    @DatabaseField(columnName = "idProjeto", foreign = true)
    private Obra projeto;

    @DatabaseField
    private Double latitude;

    @DatabaseField
    private Double longitude;

    @DatabaseField
    private Double altitude;

    @DatabaseField
    private Date excluidoEm;

    /**
     * Starts as false in the constructor and is set to true only after a successful upload.
     */
    @DatabaseField
    private boolean exportado;

    /**
     * Set to System.currentTimeMillis() when the object is constructed.
     */
    @DatabaseField
    private Long versao;

    /**
     * No-argument constructor, which both ORMLite and Jackson need. Values read from the database
     * or from JSON then overwrite these defaults.
     */
    public Endereco() {
        super();
        exportado = false;
        versao = System.currentTimeMillis();
    }

    public Double getAltitude() {
        return altitude;
    }

    public String getBairro() {
        return bairro;
    }

    public String getCep() {
        return cep;
    }

    public Cidade getCidade() {
        return cidade;
    }

    public String getEndereco() {
        return endereco;
    }

    public Estado getEstado() {
        return estado;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public UUID getId() {
        return id;
    }

    public Double getLatitude() {
        return latitude;
    }

    public String getLogradouro() {
        return logradouro;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getNumero() {
        return numero;
    }

    public Obra getProjeto() {
        return projeto;
    }

    public Long getVersao() {
        return versao;
    }

    public boolean isExportado() {
        return exportado;
    }

    public void setAltitude(Double altitude) {
        this.altitude = altitude;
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

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }

    public void setEstado(Estado estado) {
        this.estado = estado;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setExportado(boolean exportado) {
        this.exportado = exportado;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLogradouro(String logradouro) {
        this.logradouro = logradouro;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public void setProjeto(Obra projeto) {
        this.projeto = projeto;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }
}
