/*
 * Persists project-type records in the tipo_projeto SQLite table, using database handles obtained
 * from BaseHelper.getInstance(). salvar is the entry point for writes. It probes for an existing
 * row with localizarPorId, then routes to alterar (update by id) or inserir. Both build their
 * values through gerarContentValues, which gives the bean a fresh UUID when it has none. Reads
 * turn each cursor row into a TipoProjeto using the shared colunas projection. Each method that
 * queries or writes reassigns db first, so the field carries nothing between calls.
 */
package br.com.ixvetor.nr18.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.ixvetor.nr18.bean.TipoProjeto;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TipoProjetoDao {

    private static String tabela = "tipo_projeto";
    private SQLiteDatabase db;
    /**
     * Projection used by every query here; it includes idProjetoModelo, which is read back into
     * TipoProjeto but not written by gerarContentValues.
     */
    private String[] colunas = new String[] {
            "id",
            "descricao",
            "idProjetoModelo"
    };

    private UUID alterar(TipoProjeto tipoProjeto) {
        ContentValues cv = gerarContentValues(tipoProjeto);
        db = BaseHelper.getInstance().getWritableDatabase();
        db.update(tabela, cv, "id = ?", new String[]{Funcoes.getStringUUID(tipoProjeto.getId())});
        return tipoProjeto.getId();
    }

    private ContentValues gerarContentValues(TipoProjeto tipoProjeto) {

        ContentValues cv = new ContentValues();
        // Mutates the caller's bean: an id-less TipoProjeto receives a new UUID here, which is why
        // inserir and alterar can return getId() afterwards.
        if (tipoProjeto.getId() == null) {
            tipoProjeto.setId(UuidGenerator.getInstance().generate());
        }

        cv.put("id",    Funcoes.getStringUUID(tipoProjeto.getId()));
        cv.put("descricao",      tipoProjeto.getDescricao());

        return cv;
    }

    private UUID inserir(TipoProjeto tipoProjeto) {
        ContentValues cv = gerarContentValues(tipoProjeto);
        db = BaseHelper.getInstance().getWritableDatabase();
        db.insert(tabela, null, cv);
        return tipoProjeto.getId();
    }

    public void excluirTudo() {
        db = BaseHelper.getInstance().getWritableDatabase();
        db.delete(tabela, null, null);
    }

    public List<TipoProjeto> listar() {
        List<TipoProjeto> ret = new ArrayList<>();

        db = BaseHelper.getInstance().getReadableDatabase();
        // No selection or ordering is given, so every row comes back in the order SQLite returns
        // it; an empty table yields an empty list.
        Cursor c = db.query(tabela, colunas, null,null, null,null,null);
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            TipoProjeto row = new TipoProjeto(c);
            ret.add(row);
            c.moveToNext();
        }
        c.close();

        return ret;
    }

    public TipoProjeto localizarPorDescricao(String descricao) {
        TipoProjeto ret = null;
        String[] valores = new String[]{descricao};

        db = BaseHelper.getInstance().getReadableDatabase();
        Cursor c = db.query(tabela, colunas, "descricao = ?", valores, null,null,null);
        c.moveToFirst();
        // If several rows share the same descricao, only the first one the cursor returns is used;
        // no match leaves ret null.
        if (c.isAfterLast() == false) {
            ret = new TipoProjeto(c);
        }
        c.close();
        return ret;
    }

    public TipoProjeto localizarPorId(UUID idTipoProjeto) {
        TipoProjeto ret = null;
        if (idTipoProjeto == null)
            return null;

        String[] valores = new String[]{Funcoes.getStringUUID(idTipoProjeto)};

        db = BaseHelper.getInstance().getReadableDatabase();
        Cursor c = db.query(tabela, colunas, "id = ?", valores, null,null,null);
        c.moveToFirst();
        if (c.isAfterLast() == false) {
            ret = new TipoProjeto(c);
        }
        c.close();
        return ret;
    }

    public UUID salvar(TipoProjeto tipoProjeto) {
        // An update needs a non-null id that is already stored; a new bean, or one whose id is not
        // in the table yet, is inserted and keeps its id if it had one.
        if (tipoProjeto.getId() != null && localizarPorId(tipoProjeto.getId()) != null) {
            return alterar(tipoProjeto);
        } else {
            return inserir(tipoProjeto);
        }
    }
}
