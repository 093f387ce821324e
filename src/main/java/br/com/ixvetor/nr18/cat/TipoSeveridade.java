package br.com.ixvetor.nr18.cat;

import java.util.Arrays;
import java.util.List;

/**
 * Severity options of an accident (real and potential). The stored severity is the position in
 * TIPOS_SEVERIDADE, starting at 0; toString returns the label, so instances can be shown directly
 * in spinners.
 */
public class TipoSeveridade {

    public static final List<TipoSeveridade> TIPOS_SEVERIDADE = Arrays.asList(
            new TipoSeveridade("Leve"),
            new TipoSeveridade("Moderada"),
            new TipoSeveridade("Grave"),
            new TipoSeveridade("Muito grave"),
            new TipoSeveridade("Fatal"));

    private final String descricao;

    public TipoSeveridade(String descricao) {
        this.descricao = descricao;
    }

    @Override
    public String toString() {
        return descricao;
    }
}
