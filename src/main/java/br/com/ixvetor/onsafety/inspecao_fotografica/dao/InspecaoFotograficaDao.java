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

/**
 * The order of the colunas entries matters. gerarContentValues writes by array position, so
 * reordering or inserting a name shifts every value after it into the wrong column.
 */
public class InspecaoFotograficaDao extends BaseVersaoDao {
    public InspecaoFotograficaDao() {
		tabela = "inspecao_fotografica";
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
     * The argument is a project id, since the query filters on idProjeto. Only rows whose versao
     * is above the last version saved in preferences are returned. The stored version defaults to
     * 0, so any positive versao qualifies. Only the first match is used. The executor signature
     * image is attached when one exists.
     */
    public InspecaoFotografica localizarParaExportacao(UUID uuid) {
        InspecaoFotografica inspecaoFotografica = null;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        db = BaseHelper.getInstance().getReadableDatabase();
        String[] strArr = new String[]{Long.valueOf(defaultSharedPreferences.getLong(Preferencias.getParametroVersaoInspecaoFotografica(), 0L)).toString(), Funcoes.getStringUUID(uuid)};
        Cursor rawQuery = db.rawQuery("select f.* from inspecao_fotografica f  where f.versao > ? and f.idProjeto = ?", strArr);
        rawQuery.moveToFirst();
        if (!rawQuery.isAfterLast()) {
            InspecaoFotografica inspecaoFotografica2 = new InspecaoFotografica(rawQuery);
            InspecaoFotograficaAssinaturaExecutor localizarPorIdInspecaoFotografica = (new InspecaoFotograficaAssinaturaExecutorDao()).localizarPorIdInspecaoFotografica(inspecaoFotografica2.getId());
            if (localizarPorIdInspecaoFotografica != null) {
                inspecaoFotografica2.setArquivoAssinaturaExecutor(localizarPorIdInspecaoFotografica.getImagem());
            }
            inspecaoFotografica = inspecaoFotografica2;
        }
        rawQuery.close();
        return inspecaoFotografica;
    }

    /**
     * Also fills the counters from the sectors of this inspection and project. For example,
     * sectors with 3, 0 and 2 items give qtdeSetores 3, qtdeFotos 5 and qtdeSetoresSemFotos 1.
     * Each sector's item count must be non-null because intValue is called on it.
     */
    public InspecaoFotografica localizarPorIdProjeto(UUID uuid) {
        InspecaoFotografica inspecaoFotografica = null;
        if (uuid != null) {
            String[] strArr = new String[1];
            strArr[0] = Funcoes.getStringUUID(uuid);

            db = BaseHelper.getInstance().getReadableDatabase();
            Cursor query = this.db.query(this.tabela, this.colunas, "idProjeto = ?", strArr, null, null, null);
            query.moveToFirst();
            if (!query.isAfterLast()) {
                int qtdeSetoresSemFotos;
                InspecaoFotografica inspecaoFotografica2 = new InspecaoFotografica(query);
                SetorService setorService = new SetorService();
                List<Setor> listarPorIdProjetoParaInspecaoFotografica = setorService.listarPorIdProjetoParaInspecaoFotografica(inspecaoFotografica2.getId(), uuid);
                inspecaoFotografica2.setQtdeSetores(listarPorIdProjetoParaInspecaoFotografica.size());
                Iterator<Setor> it = listarPorIdProjetoParaInspecaoFotografica.iterator();
                int i = 0;
                for (qtdeSetoresSemFotos = 0; it.hasNext(); ) {
                    Setor setor = it.next();
                    i += setor.getQuantidadeItensInspecaoFotografica().intValue();
                    if (setor.getQuantidadeItensInspecaoFotografica().intValue() == 0) {
                        qtdeSetoresSemFotos++;
                    }
                }
                inspecaoFotografica2.setQtdeFotos(i);
                inspecaoFotografica2.setQtdeSetoresSemFotos(qtdeSetoresSemFotos);
                inspecaoFotografica = inspecaoFotografica2;
            }
            query.close();
        }
        return inspecaoFotografica;
    }

    @Override
    public InspecaoFotografica localizarPorId(UUID uuid) {
        if (uuid != null) {
            this.db = BaseHelper.getInstance().getReadableDatabase();
            return this.localizarPorId(this.db, uuid);
        } else {
            return null;
        }
    }

    /**
     * Queries the database it is given rather than opening one. Returns null when no row matches.
     */
    @Override
    public InspecaoFotografica localizarPorId(SQLiteDatabase database, UUID uuid) {
        InspecaoFotografica inspecaoFotografica;
        String[] strArr;
        strArr = new String[]{Funcoes.getStringUUID(uuid)};
        Cursor cursor = database.query(this.tabela, this.colunas, "id = ?", strArr, null, null, null);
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
