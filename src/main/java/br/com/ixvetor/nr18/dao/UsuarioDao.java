/*
 * Reads user rows from the app's SQLite database, either for the logged-in client plus a given
 * company or for the currently selected project. Most methods open the readable database from the
 * shared BaseHelper and build one Usuario per cursor row, while localizar goes through an ORMLite
 * Dao on that helper's connection source instead. The db field is reassigned by each query method
 * rather than held open.
 */
package br.com.ixvetor.nr18.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesString;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UsuarioDao {

    private SQLiteDatabase db;
    private static String tabela = "usuario";

    public List<Usuario> listar(UUID idEmpresaBD)  {

        List<Usuario> lista = new ArrayList<>();

        String[] args = {
                Funcoes.getStringUUID(Moblean.getClienteLogado().getId()),
                Funcoes.getStringUUID(idEmpresaBD)
        };

        db  = BaseHelper.getInstance().getReadableDatabase();
        // Matches rows whose idCliente is either the logged-in client's id or the given company
        // id, ordered by login.
        Cursor cursor = db.query(tabela, null, "idCliente = ? OR idCliente = ?", args, null, null, "login");

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            Usuario usuario = new Usuario(cursor);
            lista.add(usuario);
        }
        cursor.close();

        return lista;
    }

    public List<Usuario> listarPorProjeto() {
        // Delegates with an empty search term.
        return listarPorProjeto("");
    }

    public Usuario localizar(UUID id)  {
        if(id == null){
            return null;
        }

        Usuario usuario = null;
        // A SQLException is logged and yields null. An
        // id with no row gives null from queryForId.
        try {
            Dao<Usuario, UUID> usuarioDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Usuario.class);
            usuario = usuarioDao.queryForId(id);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return usuario;
    }

    /**
     * Queries the database the caller supplies, so it can run against a handle already held
     * elsewhere.
     */
    public Usuario localizarPorId(SQLiteDatabase db, UUID id){

        Usuario usuario = null;

        if(id == null){
            return null;
        }

        String[] args = {Funcoes.getStringUUID(id)};

        Cursor cursor = db.query(tabela, null, "id = ?", args, null, null, null);
        cursor.moveToFirst();

        // On an empty result moveToFirst leaves the cursor after the last row, so the method
        // returns null; with several matches only the first is mapped.
        if (!cursor.isAfterLast()) {
            usuario = new Usuario(cursor);
        }
        cursor.close();

        return usuario;
    }

    public Usuario localizarPorId(UUID id){

        if(id == null){
            return null;
        }

        db = BaseHelper.getInstance().getReadableDatabase();
        return localizarPorId(db, id);
    }

    public List<Usuario> listarPorProjeto(String pesquisa) {

        List<Usuario> lista = new ArrayList<>();

        // With no selected project the method returns an empty list and never touches the
        // database.
        if (Moblean.getIdProjetoSelecionado() == null) {
            return lista;
        }

        String[] args = {
                Funcoes.getStringUUID(Moblean.getIdProjetoSelecionado()),
                FuncoesString.argStartsWith(pesquisa).toString()};
        db  = BaseHelper.getInstance().getReadableDatabase();
        // Joins users to their usuario_projeto links for the project, drops rows with excluidoEm
        // set, and filters nome by the pattern argStartsWith builds.
        Cursor cursor = db.rawQuery("select u.* from usuario u inner join usuario_projeto up on up.idUsuario = u.id where up.idObra = ? and u.excluidoEm is null and u.nome like ? order by u.nome", args);

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            Usuario usuario = new Usuario(cursor);

            lista.add(usuario);
        }
        cursor.close();

        return lista;
    }
}
