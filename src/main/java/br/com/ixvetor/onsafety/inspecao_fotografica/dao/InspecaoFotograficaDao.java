/*
 * Maps InspecaoFotografica beans to the inspecao_fotografica table as a BaseVersaoDao subclass.
 * The constructor sets the table name and column list, gerarContentValues turns a bean into row
 * values, and preencherObjeto turns a row into a bean. Besides lookup by id, it has a lookup by
 * project that also fills sector and photo counts through SetorService. It also has an export
 * lookup that keeps only rows whose versao is greater than a value held in shared preferences and
 * attaches the signature image from InspecaoFotograficaAssinaturaExecutorDao.
 */
package br.com.ixvetor.onsafety.inspecao_fotografica.dao;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.InspecaoFotografica;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.setor.SetorService;
import br.com.ixvetor.onsafety.base.bean.BaseVersaoBean;
import br.com.ixvetor.onsafety.base.dao.BaseVersaoDao;
import br.com.ixvetor.onsafety.inspecao_fotografica.bean.InspecaoFotograficaAssinaturaExecutor;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class InspecaoFotograficaDao extends BaseVersaoDao {
    public InspecaoFotograficaDao() {
		tabela = "inspecao_fotografica";
		// gerarContentValues picks columns by index, so this order must match it. versao is index
		// 11.
		colunas = new String[]{"id", "idProjeto", "idUsuario", "dataCriacao", "dataUltimaAlteracao", "idUsuarioExecutor", "caminhoAssinaturaExecutor", "idEncarregado", "caminhoAssinaturaEncarregado", "exportado", "ativo","versao"};
    }

    @Override
    protected ContentValues gerarContentValues(BaseVersaoBean baseVersaoBean) {
        InspecaoFotografica inspecaoFotografica = (InspecaoFotografica) baseVersaoBean;
        ContentValues contentValues = new ContentValues();
        if (inspecaoFotografica.getId() == null) {
            inspecaoFotografica.setId(UuidGenerator.getInstance().generate());
        }
	    contentValues.put(this.colunas[0], Funcoes.getStringUUID(inspecaoFotografica.getId()));
	    contentValues.put(this.colunas[1], Funcoes.getStringUUID(inspecaoFotografica.getIdProjeto()));
	    contentValues.put(this.colunas[2], Funcoes.getStringUUID(inspecaoFotografica.getIdUsuario()));
	    contentValues.put(this.colunas[3], Long.valueOf(inspecaoFotografica.getDataCriacao().getTime()));
	    contentValues.put(this.colunas[4], Long.valueOf(inspecaoFotografica.getDataUltimaAlteracao().getTime()));
	    contentValues.put(this.colunas[5], Funcoes.getStringUUID(inspecaoFotografica.getIdUsuarioExecutor()));
	    contentValues.put(this.colunas[6], inspecaoFotografica.getCaminhoAssinaturaExecutor());
	    contentValues.put(this.colunas[7], Funcoes.getStringUUID(inspecaoFotografica.getIdEncarregado()));
	    contentValues.put(this.colunas[8], inspecaoFotografica.getCaminhoAssinaturaEncarregado());
	    contentValues.put(this.colunas[9], Boolean.valueOf(inspecaoFotografica.isExportado()));
	    contentValues.put(this.colunas[10], Boolean.valueOf(inspecaoFotografica.isAtivo()));
	    contentValues.put(this.colunas[11], inspecaoFotografica.getVersao());
        return contentValues;
    }

    /**
     * The threshold is the long stored under Preferencias.getParametroVersaoInspecaoFotografica(),
     * which is 0 when nothing is stored. The query keeps this project's rows whose versao is
     * greater than that value. Only the first such row is returned, or null when none matches.
     */
    public InspecaoFotografica localizarParaExportacao(UUID idProjeto) {
        InspecaoFotografica inspecaoFotografica = null;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        db = BaseHelper.getInstance().getReadableDatabase();
        String[] selectionArgs = new String[]{Long.valueOf(defaultSharedPreferences.getLong(Preferencias.getParametroVersaoInspecaoFotografica(), 0L)).toString(), Funcoes.getStringUUID(idProjeto)};
        Cursor cursor = db.rawQuery("select f.* from inspecao_fotografica f  where f.versao > ? and f.idProjeto = ?", selectionArgs);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            InspecaoFotografica inspecaoEncontrada = new InspecaoFotografica(cursor);
            // The signature image is copied onto the bean only when a signature row exists for
            // this inspection. Otherwise the bean keeps whatever the cursor constructor set.
            InspecaoFotograficaAssinaturaExecutor assinaturaExecutor = (new InspecaoFotograficaAssinaturaExecutorDao()).localizarPorIdInspecaoFotografica(inspecaoEncontrada.getId());
            if (assinaturaExecutor != null) {
                inspecaoEncontrada.setArquivoAssinaturaExecutor(assinaturaExecutor.getImagem());
            }
            inspecaoFotografica = inspecaoEncontrada;
        }
        cursor.close();
        return inspecaoFotografica;
    }

    /**
     * A null idProjeto returns null without a query. For the project's first inspection row, three
     * counts are derived from the sectors that SetorService lists for that inspection and project.
     */
    public InspecaoFotografica localizarPorIdProjeto(UUID idProjeto) {
        InspecaoFotografica inspecaoFotografica = null;
        if (idProjeto != null) {
            String[] selectionArgs = new String[1];
            selectionArgs[0] = Funcoes.getStringUUID(idProjeto);

            db = BaseHelper.getInstance().getReadableDatabase();
            Cursor cursor = this.db.query(this.tabela, this.colunas, "idProjeto = ?", selectionArgs, null, null, null);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                int qtdeSetoresSemFotos;
                InspecaoFotografica inspecaoEncontrada = new InspecaoFotografica(cursor);
                SetorService setorService = new SetorService();
                List<Setor> setores = setorService.listarPorIdProjetoParaInspecaoFotografica(inspecaoEncontrada.getId(), idProjeto);
                inspecaoEncontrada.setQtdeSetores(setores.size());
                Iterator<Setor> it = setores.iterator();
                int qtdeFotos = 0;
                // Example: sectors with 3, 0 and 2 photo items give qtdeSetores 3, qtdeFotos 5 and
                // qtdeSetoresSemFotos 1. Each count is unboxed with intValue, so none of them may
                // be null.
                for (qtdeSetoresSemFotos = 0; it.hasNext(); ) {
                    Setor setor = it.next();
                    qtdeFotos += setor.getQuantidadeItensInspecaoFotografica().intValue();
                    if (setor.getQuantidadeItensInspecaoFotografica().intValue() == 0) {
                        qtdeSetoresSemFotos++;
                    }
                }
                inspecaoEncontrada.setQtdeFotos(qtdeFotos);
                inspecaoEncontrada.setQtdeSetoresSemFotos(qtdeSetoresSemFotos);
                inspecaoFotografica = inspecaoEncontrada;
            }
            cursor.close();
        }
        return inspecaoFotografica;
    }

    @Override
    public InspecaoFotografica localizarPorId(UUID uuid) {
        // A null id returns null. Otherwise the readable database is opened and the lookup is
        // passed to the two-argument overload.
        if (uuid != null) {
            this.db = BaseHelper.getInstance().getReadableDatabase();
            return this.localizarPorId(this.db, uuid);
        } else {
            return null;
        }
    }

    @Override
    public InspecaoFotografica localizarPorId(SQLiteDatabase database, UUID uuid) {
        InspecaoFotografica inspecaoFotografica;
        String[] selectionArgs;
        selectionArgs = new String[]{Funcoes.getStringUUID(uuid)};
        Cursor cursor = database.query(this.tabela, this.colunas, "id = ?", selectionArgs, null, null, null);
        cursor.moveToFirst();
        inspecaoFotografica = cursor.isAfterLast() ? null : new InspecaoFotografica(cursor);
        cursor.close();
        return inspecaoFotografica;
    }

    @Override
    protected BaseVersaoBean preencherObjeto(Cursor cursor) {
        return new InspecaoFotografica(cursor);
    }
}
