/*
 * A photo attached to a work accident: it records the image file's path, a size, a date-time and
 * excluidoEm, and is stored in acidente_foto. No constructor sets values, so id and versao stay
 * null until a caller sets them. The column-name constants give queries the names of the id, path
 * and excluidoEm columns.
 */
package br.com.ixvetor.nr18.cat;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "acidente_foto")
public class AcidenteFoto implements Serializable {

    public static final String COLUNA_ID = "id";

    /**
     * The constant's name is spelled COLUNHA; its value matches the caminhoImagem field.
     */
    public static final String COLUNHA_CAMINHO_IMAGEM = "caminhoImagem";

    public static final String COLUNA_EXCLUIDO_EM = "excluidoEm";

    @DatabaseField(id = true)
    private UUID id;

    /**
     * Uses ORMLite's default Date persister rather than DATE_LONG, as does excluidoEm here, so
     * this table stores dates differently from acidente_causa.
     */
    @DatabaseField
    private Date dataHora;

    @DatabaseField(foreign = true, columnName = "idAcidente")
    @JsonBackReference
    private AcidenteTrabalho acidenteTrabalho;

    /**
     * Holds a path to the image, not its bytes.
     */
    @DatabaseField
    private String caminhoImagem;

    /**
     * No default here, unlike AcidenteInvestigacaoParticipante, so it stays null unless set.
     */
    @DatabaseField
    private Long versao;

    @DatabaseField
    private Date excluidoEm;

    @DatabaseField
    private Long tamanho;

    public AcidenteTrabalho getAcidenteTrabalho() {
        return acidenteTrabalho;
    }

    public String getCaminhoImagem() {
        return caminhoImagem;
    }

    public Date getDataHora() {
        return dataHora;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public UUID getId() {
        return id;
    }

    public Long getTamanho() {
        return tamanho;
    }

    public Long getVersao() {
        return versao;
    }

    public void setAcidenteTrabalho(AcidenteTrabalho acidenteTrabalho) {
        this.acidenteTrabalho = acidenteTrabalho;
    }

    public void setCaminhoImagem(String caminhoImagem) {
        this.caminhoImagem = caminhoImagem;
    }

    public void setDataHora(Date dataHora) {
        this.dataHora = dataHora;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setTamanho(Long tamanho) {
        this.tamanho = tamanho;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }
}
