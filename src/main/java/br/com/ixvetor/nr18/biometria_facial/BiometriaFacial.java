/*
 * Holds one worker's facial biometric record, which ORMLite stores in the biometria_facial table
 * and Jackson reads from JSON, skipping unknown properties and omitting null fields on output. The
 * primary key is the worker's own UUID, so the table holds at most one record per worker.
 */
package br.com.ixvetor.nr18.biometria_facial;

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
@DatabaseTable(tableName = "biometria_facial")
public class BiometriaFacial implements Serializable {

    @DatabaseField(id = true)
    private UUID id;

    /**
     * Set to the creation time in milliseconds, so an instance built empty by ORMLite or Jackson
     * carries the current time until a stored or received value overwrites it.
     */
    @DatabaseField
    private long versao = System.currentTimeMillis();

    private String imagem;

    /**
     * Stored as epoch milliseconds (DATE_LONG).
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date excluidoEm;

    public BiometriaFacial() {
    }

    public BiometriaFacial(UUID idTrabalhador) {
        this.id = idTrabalhador;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public UUID getId() {
        return id;
    }

    public String getImagem() {
        return imagem;
    }

    public long getVersao() {
        return versao;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setImagem(String imagem) {
        this.imagem = imagem;
    }

    public void setVersao(long versao) {
        this.versao = versao;
    }


}
