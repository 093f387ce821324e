/*
 * Opens the app's single SQLite database through an OrmLiteSqliteOpenHelper, shared through
 * getInstance. DAOs use it either through its connection source or through the raw SQLiteDatabase.
 * The schema version is the last key of Conversao.sptAtualizacao: onCreate runs
 * Conversao.sptCriacao, and onUpgrade runs every update script whose key is above the installed
 * version. Read and write opens retry on a locked database, pausing between tries.
 */
package br.com.ixvetor.nr18.dao;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.util.Log;

import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.activity.Moblean;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

public final class BaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String NOME_BANCO = "nr18";
    /**
     * Counts consecutive lock failures; the read and write paths share it, and it resets to 0 on
     * success or once the limit is passed.
     */
    private int tentativasConexao = 0;
    private static BaseHelper instance;

    public BaseHelper() {
        // The version given to SQLite is the last key of Conversao.sptAtualizacao, so a new update
        // script raises it only when its key comes last.
        super(Moblean.getContext(), NOME_BANCO, null, Conversao.sptAtualizacao.keyAt(Conversao.sptAtualizacao.size()-1));
    }

    /**
     * Removes every default SharedPreferences entry whose key starts with chaves, applying each
     * removal separately.
     */
    private void excluirSharedPreferences(String chaves){
        Map<String, ?> todos	=	PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).getAll();
        Set<String> set		=	todos.keySet();

        SharedPreferences.Editor	editor	=	PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).edit();
        for (String chave:set) {
            if(chave.startsWith(chaves)){
                editor.remove(chave).apply();
            }
        }
    }

    /**
     * Lazily creates one helper; synchronized so two first calls cannot each build their own.
     */
    public static synchronized BaseHelper getInstance(){
        if(instance == null){
            instance =	new BaseHelper();
        }
        return instance;
    }


    /**
     * On SQLiteDatabaseLockedException it waits 500 ms and retries by calling itself. After the
     * sixth failure in a row (counter 6 > 5) the counter resets and the exception is rethrown. An
     * interrupted pause is only logged, and the retry still happens.
     */
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db;
        try {
            db = super.getReadableDatabase();
            tentativasConexao = 0;
        } catch (SQLiteDatabaseLockedException e) {
            tentativasConexao++;
            Log.d(Moblean.PACOTE_MOBLEAN, "BaseHelper:getReadableDatabase " + tentativasConexao + " tentativa(s) de conexão " + System.currentTimeMillis());
            if (tentativasConexao > 5){
                tentativasConexao = 0;
                throw e;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                Log.d(Moblean.PACOTE_MOBLEAN, "BaseHelper:getReadableDatabase falha ao realizar sleep");
            }
            db = getReadableDatabase();
        }
        return db;
    }

    /**
     * Same retry scheme as getReadableDatabase but with a 1000 ms pause. Both share
     * tentativasConexao, so failures in one count toward the other's limit.
     */
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db;
        try {
            db = super.getWritableDatabase();
            tentativasConexao = 0;
        } catch (SQLiteDatabaseLockedException e) {
            tentativasConexao++;
            Log.d(Moblean.PACOTE_MOBLEAN, "BaseHelper:getWritableDatabase " + tentativasConexao + " tentativa(s) de conexão " + System.currentTimeMillis());
            if (tentativasConexao > 5){
                tentativasConexao = 0;
                throw e;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                Log.d(Moblean.PACOTE_MOBLEAN, "BaseHelper:getWritableDatabase falha ao realizar sleep");
            }
            db = getWritableDatabase();
        }
        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        for (String sql : Conversao.sptCriacao) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int versaoAtual, int novaVersao) {
        // Example: installed version 10 with keys 5, 10 and 12 runs only the scripts under 12;
        // statements inside one key run in array order.
        for (int i = 0; i < Conversao.sptAtualizacao.size(); i++) {
            int numeroAtualizacao	=	Conversao.sptAtualizacao.keyAt(i);
			if(numeroAtualizacao <= versaoAtual) {
				continue;
			}
            String[] sqls = Conversao.sptAtualizacao.get(numeroAtualizacao);
            for (String sql : sqls) {
                Log.d(Moblean.PACOTE_MOBLEAN, "BaseHelper:onUpgrade: " + sql);
                //Erros nestas atualizações são ignorados
                if(numeroAtualizacao == 2023052202 || numeroAtualizacao == 2023052701) {
                    try {
                        db.execSQL(sql);
                    } catch (Exception ignored) {}
                    continue;
                }
                db.execSQL(sql);
            }
        }
    }

    public static String getNOME_BANCO() {
        return NOME_BANCO;
    }

    @Override
    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        return super.getDao(clazz);
    }
}
