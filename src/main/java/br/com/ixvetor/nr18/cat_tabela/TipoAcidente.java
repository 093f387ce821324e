/*
 * Defines the fixed set of three accident types, each a numeric code with a label. toString
 * returns the label, so the instances can be shown directly in widgets that display toString, such
 * as ArrayAdapter.
 */
package br.com.ixvetor.nr18.cat_tabela;

import java.util.Arrays;
import java.util.List;

public class TipoAcidente {
    public static final Integer TIPO_DOENCA = 2;
    public static final Integer TIPO_TRAJETO = 3;

    /**
     * Arrays.asList gives a fixed-size list, so calling add or remove on it throws.
     */
    public static final List<TipoAcidente> TIPOS_ACIDENTE = Arrays.asList(
        new TipoAcidente(1,"T\u00edpico"),
        new TipoAcidente(TIPO_DOENCA,"Doen\u00e7a"),
        new TipoAcidente(TIPO_TRAJETO,"Trajeto")
    );

    private Integer codigo;
    private String descricao;

    public TipoAcidente(Integer codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    // posição do código na lista somada de 1; 0 quando não encontrado
    public static int getIndice(Integer codigo){
        // For example, code 2 sits at index 1 and returns 2, while code 5 or null matches nothing
        // and returns 0, because equals(null) is false.
        for (int i = 0; i < TIPOS_ACIDENTE.size(); i++) {
            if(TIPOS_ACIDENTE.get(i).getCodigo().equals(codigo)) return i+1;
        }
        return 0;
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
