/*
 * Holds the fixed list of accident place types, each pairing a numeric code with a label, and maps
 * a code to its position in that list. toString returns the label, so anything that displays these
 * objects shows the description.
 */
package br.com.ixvetor.nr18.cat;

import java.util.Arrays;
import java.util.List;

public class TipoLocal {
    private Integer codigo;
    private String descricao;

    public static final Integer TIPO_LOCAL_ESTABELECIMENTO_BRASIL = 1;
    public static final Integer TIPO_LOCAL_ESTABELECIMENTO_EXTERIOR = 2;
    public static final Integer TIPO_LOCAL_ESTABELECIMENTO_TERCEIROS = 3;

    /**
     * The codes run from 1 to 6 and then 9. The order of this list defines the positions that
     * getIndice returns.
     */
    public static final List<TipoLocal> TIPOS_LOCAL = Arrays.asList(
            new TipoLocal(TIPO_LOCAL_ESTABELECIMENTO_BRASIL, "Estab. do empregador Brasil"),
            new TipoLocal(TIPO_LOCAL_ESTABELECIMENTO_EXTERIOR, "Estab. do empregador Exterior"),
            new TipoLocal(TIPO_LOCAL_ESTABELECIMENTO_TERCEIROS, "Estab. de terceiros"),
            new TipoLocal(4, "Via pública"),
            new TipoLocal(5, "Área rural"),
            new TipoLocal(6, "Embarcação"),
            new TipoLocal(9, "Outros"));


    /**
     * Returns the list position plus one, which leaves 0 for an unknown or null code. Code 9 sits
     * at index 6 and yields 7; code 7 matches nothing and yields 0.
     */
    public static int getIndice(Integer codigo) {
        for (int i = 0; i < TipoLocal.TIPOS_LOCAL.size(); i++) {
            if (TipoLocal.TIPOS_LOCAL.get(i).getCodigo().equals(codigo))
                return i + 1;
        }

        return 0;
    }


    public TipoLocal(Integer codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    public Integer getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setCodigo(Integer codigo) {
        this.codigo = codigo;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    @Override
    public String toString() {
        return descricao;
    }
}
