/*
 * Plain data object for one fingerprint record, read from and written to JSON by Jackson with
 * unknown properties ignored. It holds a string in biometria, a finger name, an optional date, an
 * id, the owning Trabalhador, a version number and a list of strings. BiometriaService sends it
 * to, and receives it from, the remote API.
 */
package br.com.ixvetor.nr18.biometria;

import br.com.ixvetor.nr18.trabalhador.Trabalhador;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Biometria {

    /**
     * BiometriaService.verificar passes this as the fields query parameter of the verify request.
     */
    public static final String CAMPOS = "*,trabalhador.id";

    private String biometria;
    private String dedo;
    private Date excluidoEm;
    private UUID id;
    private Trabalhador trabalhador;
    /**
     * Defaults to the creation time in milliseconds, so every new object has a version before any
     * setter runs. Deserialising a versao property replaces it.
     */
    private Long versao = System.currentTimeMillis();
    private List<String> leiturasRegistro;

    /**
     * Ten entries. Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException, while set still works.
     */
    public static final List<String> DEDOS = Arrays.asList("Polegar esquerdo", "Indicador esquerdo", "Médio esquerdo", "Anelar esquerdo", "Mínimo esquerdo", "Polegar direito", "Indicador direito", "Médio direito", "Anelar direito", "Mínimo direito");

    public String getBiometria() {
        return biometria;
    }

    public String getDedo() {
        return dedo;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public UUID getId() {
        return id;
    }

    /**
     * Returns the stored list itself, or null if it was never set.
     */
    public List<String> getLeiturasRegistro() {
        return leiturasRegistro;
    }

    public Trabalhador getTrabalhador() {
        return trabalhador;
    }

    public Long getVersao() {
        return versao;
    }

    public void setBiometria(String biometria) {
        this.biometria = biometria;
    }

    public void setDedo(String dedo) {
        this.dedo = dedo;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setLeiturasRegistro(List<String> leiturasRegistro) {
        this.leiturasRegistro = leiturasRegistro;
    }

    public void setTrabalhador(Trabalhador trabalhador) {
        this.trabalhador = trabalhador;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }
}
