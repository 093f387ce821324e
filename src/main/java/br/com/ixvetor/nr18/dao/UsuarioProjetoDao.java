/*
 * Maintains the usuario_projeto link table, which pairs user ids with obra ids, through raw
 * SQLiteDatabase calls on handles from BaseHelper. salvar inserts a pair only when
 * localizarPorIdUsuarioIdObra finds none, so repeated calls with the same pair write one row.
 * UUIDs become strings through Funcoes.getStringUUID for writes and where-arguments. They are
 * turned back through Funcoes.getValorUUID when only obra ids are listed. Deletions work either
 * per obra or, for the logged-in user, over obras flagged as exported.
 */
package br.com.ixvetor.nr18.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.UsuarioProjeto;
import br.com.ixvetor.utils.Funcoes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UsuarioProjetoDao {

    private static String tabela = "usuario_projeto";
    private SQLiteDatabase db;
    /**
     * The projection holds only the two key columns; a link has no own id and is identified by the
     * pair.
     */
    private String[] colunas = new String[] {
            "idUsuario",
            "idObra"
    };

    private ContentValues gerarContentValues(UsuarioProjeto usuarioProjeto) {
        ContentValues cv = new ContentValues();
        cv.put("idUsuario", Funcoes.getStringUUID(usuarioProjeto.getIdUsuario()));
        cv.put("idObra",    Funcoes.getStringUUID(usuarioProjeto.getIdObra()));
        return cv;
    }

    private UUID inserir(UsuarioProjeto usuarioProjeto) {
        ContentValues cv = gerarContentValues(usuarioProjeto);
        db = BaseHelper.getInstance().getWritableDatabase();
        db.insert(tabela, null, cv);
        // Returns the obra id because the link row has no id of its own.
        return usuarioProjeto.getIdObra();
    }

    public void excluirDeProjeto(UUID idProjeto) {
        // A null project id deletes nothing rather than building a query.
        if (idProjeto == null)
            return;

        db = BaseHelper.getInstance().getWritableDatabase();
        String[] valores = new String[] {Funcoes.getStringUUID(idProjeto)};
        db.delete(tabela, "idObra= ?", valores);
    }

    public void excluirExportadosDoUsuarioLogado() {
        db = BaseHelper.getInstance().getWritableDatabase();
        String[] valores = new String[] {Funcoes.getStringUUID(Moblean.getUsuarioLogado().getId())};
        // The subquery reads the obra table, so only links to obras whose exportado equals 1 are
        // removed, and only those of the logged-in user; links of other users stay.
        db.delete(tabela, "idObra in (select id from obra where exportado = 1) AND idUsuario = ?", valores);
    }

    public List<UUID> listarIdsPorIdUsuario(UUID idUsuario) {
        List<UUID> ret = new ArrayList<>();

        String[] valores = new String[] {Funcoes.getStringUUID(idUsuario)};
        db = BaseHelper.getInstance().getReadableDatabase();
        Cursor c = db.query(tabela, colunas, "idUsuario = ?", valores,null,null,null);
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            // Each row yields just its obra id; the idUsuario column in the projection is not
            // read.
            ret.add(Funcoes.getValorUUID(c.getString(c.getColumnIndex("idObra"))));
            c.moveToNext();
        }
        c.close();

        return ret;
    }

    public List<UsuarioProjeto> listarPorIdProjeto(UUID idObra) {
        List<UsuarioProjeto> ret = new ArrayList<>();

        String[] valores = new String[] {Funcoes.getStringUUID(idObra)};
        db = BaseHelper.getInstance().getReadableDatabase();
        Cursor c = db.query(tabela, colunas, "idObra = ?", valores,null,null,null);
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            UsuarioProjeto row = new UsuarioProjeto(c);
            ret.add(row);
            c.moveToNext();
        }
        c.close();

        return ret;
    }

    public UsuarioProjeto localizarPorIdUsuarioIdObra(UUID idUsuario, UUID idObra) {
        UsuarioProjeto ret = null;

        // With either id null no query runs and null is returned, which makes salvar take the
        // insert branch.
        if (idUsuario != null && idObra != null) {
            String[] valores = new String[]{Funcoes.getStringUUID(idUsuario), Funcoes.getStringUUID(idObra)};
            db = BaseHelper.getInstance().getReadableDatabase();
            Cursor c = db.query(tabela, colunas, "idUsuario = ? and idObra = ?", valores, null, null, null);
            c.moveToFirst();
            if (c.isAfterLast() == false) {
                ret = new UsuarioProjeto(c);
            }
            c.close();
        }
        return ret;
    }

    public UUID salvar(UsuarioProjeto usuarioProjeto) {
        // Example: saving (userA, obra1) twice inserts on the first call; on the second, the
        // lookup finds the row and obra1 is returned without writing.
        if (usuarioProjeto.getIdObra() != null && localizarPorIdUsuarioIdObra(usuarioProjeto.getIdUsuario(), usuarioProjeto.getIdObra()) != null) {
            return usuarioProjeto.getIdObra();
        } else {
            return inserir(usuarioProjeto);
        }
    }

}
