/*
 * JSON model of a disciplinary measure applied to a worker, read from and sent to the server
 * through Jackson. Unknown JSON properties are ignored, and the two Date fields go through custom
 * date-time serializers. grauMedida selects both a display label and a color resource through two
 * parallel switches over the values 1 to 5. versao defaults to the creation time in milliseconds
 * unless JSON or setVersao replaces it.
 */
package br.com.ixvetor.nr18.medida_disciplinar;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.utils.jackson.LocalDateTimeDeserializer;
import br.com.ixvetor.utils.jackson.LocalDateTimeSerializer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TrabalhadorMedidaDisciplinar {

    private UUID id;
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    private Date dataHora;
    private String nomeDesvio;
    private Integer grauMedida;
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    private Date excluidoEm;
    private Trabalhador trabalhador;
    private Usuario usuario;
    /**
     * Set at construction from the current clock; a value present in the JSON overwrites it
     * through setVersao.
     */
    private Long versao = System.currentTimeMillis();

    public Date getDataHora() {
        return dataHora;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public Integer getGrauMedida() {
        return grauMedida;
    }

    /**
     * grauMedida must be non-null, because the switch unboxes it. Values 1 to 5 map to
     * medida_disciplinar_1 to medida_disciplinar_5, so 3 gives medida_disciplinar_3. Any other
     * value falls back to R.color.branco. This is a resource id, not a color value.
     */
    public int getGrauMedidaCor() {
        switch (grauMedida) {
            case 1:
                return R.color.medida_disciplinar_1;
            case 2:
                return R.color.medida_disciplinar_2;
            case 3:
                return R.color.medida_disciplinar_3;
            case 4:
                return R.color.medida_disciplinar_4;
            case 5:
                return R.color.medida_disciplinar_5;
        }
        return R.color.branco;
    }

    /**
     * Uses the same 1 to 5 scale as getGrauMedidaCor, so the label and the color stay paired; for
     * example, 4 gives "Suspensão". Out-of-range values give an empty string, and a null value
     * fails when the switch unboxes it.
     */
    public String getGrauMedidaString() {
        switch (grauMedida) {
            case 1:
                return "Medida Educativa";
            case 2:
                return "Advertência Verbal";
            case 3:
                return "Advertência Escrita";
            case 4:
                return "Suspensão";
            case 5:
                return "Demissão";
        }
        return "";
    }

    public UUID getId() {
        return id;
    }

    public String getNomeDesvio() {
        return nomeDesvio;
    }

    public Trabalhador getTrabalhador() {
        return trabalhador;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    public Long getVersao() {
        return versao;
    }

    @JsonDeserialize(using = LocalDateTimeDeserializer.class)

    public void setDataHora(Date dataHora) {
        this.dataHora = dataHora;
    }

    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setGrauMedida(Integer grauMedida) {
        this.grauMedida = grauMedida;
    }

    public void setId(UUID id) {
        this.id = id;
    }


    public void setNomeDesvio(String nomeDesvio) {
        this.nomeDesvio = nomeDesvio;
    }


    public void setTrabalhador(Trabalhador trabalhador) {
        this.trabalhador = trabalhador;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }
}
