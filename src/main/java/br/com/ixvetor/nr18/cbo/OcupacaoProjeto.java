/*
 * Holds one occupation linked to a project: the project id, the CBO code, the description and the
 * profile text, with versioning taken from BaseVersaoBean. The cursor constructor reads these four
 * columns by name after the base constructor has read its own.
 */
package br.com.ixvetor.nr18.cbo;

import android.database.Cursor;

import br.com.ixvetor.onsafety.base.bean.BaseVersaoBean;
import br.com.ixvetor.utils.Funcoes;

import java.util.UUID;

@Deprecated
public class OcupacaoProjeto extends BaseVersaoBean {

    private UUID idProjeto;
    private String codigo;
    private String descricao;
    /**
     * Free text; the edit screen fills it with one "* "-prefixed line per profile activity.
     */
    private String perfilOcupacional;

    public OcupacaoProjeto() {

    }

    public OcupacaoProjeto(Cursor cursor) {
        super(cursor);
        // The id is stored as a string and turned into a UUID through Funcoes.getValorUUID.
        idProjeto = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("idProjeto")));
        codigo = cursor.getString(cursor.getColumnIndex("codigo"));
        descricao = cursor.getString(cursor.getColumnIndex("descricao"));
        perfilOcupacional = cursor.getString(cursor.getColumnIndex("perfilOcupacional"));
    }

    public String getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    public UUID getIdProjeto() {
        return idProjeto;
    }

    public String getPerfilOcupacional() {
        return perfilOcupacional;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setIdProjeto(UUID idProjeto) {
        this.idProjeto = idProjeto;
    }

    public void setPerfilOcupacional(String perfilOcupacional) {
        this.perfilOcupacional = perfilOcupacional;
    }
}
