/*
 * Models a signature record that ORMLite stores locally and Jackson writes to and reads from the
 * server as JSON. Each annotated field is a column, keyed by the caller-supplied UUID id. The
 * facial biometrics is a foreign object loaded along with the row, while biometrics and employer
 * are kept only as UUIDs and handed out wrapped in new BaseBean objects. The image bytes stay in
 * the row until the export worker uploads them; the worker then overwrites the path, size,
 * assinadoEm and versao. getSigned derives the signed state from the deletion date, the file path
 * and the biometrics id.
 */
package br.com.ixvetor.nr18.assinatura;

import br.com.ixvetor.nr18.biometria_facial.BiometriaFacial;
import br.com.ixvetor.onsafety.base.bean.BaseBean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.base.Strings;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "assinatura")
public class Assinatura implements Serializable {
    /**
     * All names sit in one comma-separated string with no spaces, split across two literals only
     * for line length, so a caller can pass it as a single value.
     */
    public final static String CAMPOS = "id,caminhoAssinatura,timestampAssinatura,idBiometria,idBiometriaFacial,leituraBiometria,assinadoEm,tamanhoArquivo," +
            "linkAssinatura,excluidoEm,versao,idAssinante,sourceId,biometricsHash,sourceCount";
    /**
     * Column names for queries; they equal the field names below, which ORMLite uses as column
     * names when no columnName is given.
     */
    public static final String CAMPO_ID_ASSINANTE = "idAssinante";
    public static final String CAMPO_TIPO = "tipo";
    public static final String COLUNA_EXPORTADO = "exportado";

    /**
     * The row keeps only the facial biometrics' id, in column idBiometriaFacial; with
     * foreignAutoRefresh, ORMLite loads the full object with an extra query each time this row is
     * read.
     */
    @DatabaseField(columnName = "idBiometriaFacial", foreign = true, foreignAutoRefresh = true)
    private BiometriaFacial biometriaFacial;

    @DatabaseField
    private String caminhoAssinatura;

    /**
     * DATE_LONG stores the date as epoch milliseconds; any non-null value makes getSigned return
     * false.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date excluidoEm;

    @DatabaseField
    private UUID idAssinante;

    @DatabaseField
    private UUID idBiometria;

    @DatabaseField
    private UUID idEmpregador;

    /**
     * Raw image bytes held in the row until an upload succeeds, when the export worker sets this
     * to null and keeps only the server path.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] imagem;

    @DatabaseField
    private Double latitude;

    @DatabaseField
    private String leituraBiometria;

    @DatabaseField
    private String linkAssinatura;

    @DatabaseField
    private Double longitude;

    @DatabaseField
    private Integer sourceCount;

    @DatabaseField
    private String sourceId;

    @DatabaseField
    private Long tamanhoArquivo;

    @DatabaseField
    private Long timestampAssinatura;

    /**
     * ENUM_STRING stores the constant's name, so renaming a constant breaks the match with rows
     * already stored.
     */
    @DatabaseField(dataType = DataType.ENUM_STRING)
    private AssinaturaTipo tipo;

    @DatabaseField
    private String verificationHash;

    /**
     * Both timestamps default to the moment the object is built, including when Jackson or ORMLite
     * builds it; a stored or received value then overwrites the default.
     */
    @DatabaseField
    private Long assinadoEm = System.currentTimeMillis();

    @DatabaseField
    private Long versao = System.currentTimeMillis();

    /**
     * A new record starts as exported; the worker sets true again after a successful PUT.
     */
    @DatabaseField
    private boolean exportado = true;

    @DatabaseField
    private boolean sendEmailNotification = false;

    /**
     * Primary key, not generated: it comes from the caller through the UUID constructor or setId.
     */
    @DatabaseField(id = true)
    private UUID id;

    public Assinatura() {

    }

    public Assinatura(UUID id) {
        this.id = id;
    }

    public Long getAssinadoEm() {
        return assinadoEm;
    }

    /**
     * Builds a new BaseBean from the stored id on each call, or returns null when no id is set;
     * only the id is carried.
     */
    public BaseBean getBiometria() {
        return idBiometria == null ? null : new BaseBean(idBiometria);
    }

    public BiometriaFacial getBiometriaFacial() {
        return biometriaFacial;
    }

    public String getCaminhoAssinatura() {
        return caminhoAssinatura;
    }

    public BaseBean getEmpregador() {
        return idEmpregador == null ? null : new BaseBean(idEmpregador);
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public UUID getId() {
        return id;
    }

    public UUID getIdAssinante() {
        return idAssinante;
    }

    public UUID getIdBiometria() {
        return idBiometria;
    }

    public UUID getIdEmpregador() {
        return idEmpregador;
    }

    public byte[] getImagem() {
        return imagem;
    }

    public Double getLatitude() {
        return latitude;
    }

    public String getLeituraBiometria() {
        return leituraBiometria;
    }

    public String getLinkAssinatura() {
        return linkAssinatura;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * Left out of JSON. True only when the record is not deleted and has a non-empty path or a
     * biometrics id; for example, excluidoEm null, caminhoAssinatura empty and idBiometria set
     * gives true, while any excluidoEm gives false.
     */
    @JsonIgnore
    public boolean getSigned() {
        return getExcluidoEm() == null && (!Strings.isNullOrEmpty(caminhoAssinatura) || idBiometria != null);
    }

    public Integer getSourceCount() {
        return sourceCount;
    }

    public String getSourceId() {
        return sourceId;
    }

    public Long getTamanhoArquivo() {
        return tamanhoArquivo;
    }

    public Long getTimestampAssinatura() {
        return timestampAssinatura;
    }

    public AssinaturaTipo getTipo() {
        return tipo;
    }

    public String getVerificationHash() {
        return verificationHash;
    }

    public Long getVersao() {
        return versao;
    }

    public boolean isExportado() {
        return exportado;
    }

    public boolean isSendEmailNotification() {
        return sendEmailNotification;
    }

    public void setAssinadoEm(Long assinadoEm) {
        this.assinadoEm = assinadoEm;
    }

    /**
     * Keeps only the bean's id; a null bean clears idBiometria.
     */
    public void setBiometria(BaseBean biometria) {
        this.idBiometria = biometria == null ? null : biometria.getId();
    }

    public void setBiometriaFacial(BiometriaFacial biometriaFacial) {
        this.biometriaFacial = biometriaFacial;
    }

    public void setCaminhoAssinatura(String caminhoAssinatura) {
        this.caminhoAssinatura = caminhoAssinatura;
    }

    public void setEmpregador(BaseBean empregador) {
        this.idEmpregador = empregador == null ? null : empregador.getId();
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

    public void setIdAssinante(UUID idAssinante) {
        this.idAssinante = idAssinante;
    }

    public void setIdBiometria(UUID idBiometria) {
        this.idBiometria = idBiometria;
    }

    public void setIdEmpregador(UUID idEmpregador) {
        this.idEmpregador = idEmpregador;
    }

    public void setImagem(byte[] imagem) {
        this.imagem = imagem;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLeituraBiometria(String leituraBiometria) {
        this.leituraBiometria = leituraBiometria;
    }

    public void setLinkAssinatura(String linkAssinatura) {
        this.linkAssinatura = linkAssinatura;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setSendEmailNotification(boolean sendEmailNotification) {
        this.sendEmailNotification = sendEmailNotification;
    }

    public void setSourceCount(Integer sourceCount) {
        this.sourceCount = sourceCount;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setTamanhoArquivo(Long tamanhoArquivo) {
        this.tamanhoArquivo = tamanhoArquivo;
    }

    public void setTimestampAssinatura(Long timestampAssinatura) {
        this.timestampAssinatura = timestampAssinatura;
    }

    public void setTipo(AssinaturaTipo tipo) {
        this.tipo = tipo;
    }

    public void setVerificationHash(String verificationHash) {
        this.verificationHash = verificationHash;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }
}
