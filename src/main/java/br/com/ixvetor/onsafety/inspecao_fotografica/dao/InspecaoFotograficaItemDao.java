/*
 * Maps photo inspection items to the inspecao_fotografica_item table as a BaseVersaoDao subclass,
 * with gerarContentValues and preencherObjeto converting between beans and rows. It offers three
 * reads. The first is an export listing that uses a version threshold kept per inspection in
 * shared preferences and loads each item's image file. The second lists the active items of one
 * inspection and sector. The third is a lookup by id that, in its one-argument form, also attaches
 * actions from AcaoService.
 */
package br.com.ixvetor.onsafety.inspecao_fotografica.dao;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.acao.AcaoService;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.InspecaoFotograficaItem;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.onsafety.base.bean.BaseVersaoBean;
import br.com.ixvetor.onsafety.base.dao.BaseVersaoDao;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class InspecaoFotograficaItemDao extends BaseVersaoDao {
    public InspecaoFotograficaItemDao() {
		tabela = "inspecao_fotografica_item";
		// gerarContentValues writes by index, so this order must stay in step with it. versao is
		// index 11.
		colunas = new String[]{"id", "idInspecaoFotografica", "idSetor", "caminhoImagem", "conformidade",
				"idItemChecklist", "observacao","dataHora","ocorrencia", "exportado","ativo","versao"};
    }

    @Override
    protected ContentValues gerarContentValues(BaseVersaoBean baseVersaoBean) {
        InspecaoFotograficaItem inspecaoFotograficaItem = (InspecaoFotograficaItem) baseVersaoBean;
        ContentValues contentValues = new ContentValues();
        if (inspecaoFotograficaItem.getId() == null) {
            inspecaoFotograficaItem.setId(UuidGenerator.getInstance().generate());
        }
	    contentValues.put(this.colunas[0], Funcoes.getStringUUID(inspecaoFotograficaItem.getId()));
	    contentValues.put(this.colunas[1], Funcoes.getStringUUID(inspecaoFotograficaItem.getIdInspecaoFotografica()));
	    contentValues.put(this.colunas[2], Funcoes.getStringUUID(inspecaoFotograficaItem.getIdSetor()));
	    contentValues.put(this.colunas[3], inspecaoFotograficaItem.getCaminhoImagem());
	    contentValues.put(this.colunas[4], inspecaoFotograficaItem.getConformidade());
	    contentValues.put(this.colunas[5], Funcoes.getStringUUID(inspecaoFotograficaItem.getIdItemChecklist()));
	    contentValues.put(this.colunas[6], inspecaoFotograficaItem.getObservacao());
	    contentValues.put(this.colunas[7], Long.valueOf(inspecaoFotograficaItem.getDataHora().getTime()));
	    contentValues.put(this.colunas[8], inspecaoFotograficaItem.getOcorrencia());
	    contentValues.put(this.colunas[9], Boolean.valueOf(inspecaoFotograficaItem.isExportado()));
	    contentValues.put(this.colunas[10], Boolean.valueOf(inspecaoFotograficaItem.isAtivo()));
	    contentValues.put(this.colunas[11], inspecaoFotograficaItem.getVersao());
        return contentValues;
    }

    /**
     * The preference key is built from the inspection id, so each inspection has its own
     * exported-version threshold, which is 0 when nothing is stored. Each row's file is loaded
     * from caminhoImagem, and the item is left out of the list when Funcoes.carregarArquivo
     * returns null.
     */
    public List<InspecaoFotograficaItem> listarParaExportacao(UUID idInspecaoFotografica) {
        ArrayList<InspecaoFotograficaItem> itens = new ArrayList<>();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        db = BaseHelper.getInstance().getReadableDatabase();
        String[] selectionArgs = new String[]{Long.valueOf(defaultSharedPreferences.getLong(Preferencias.getParametroVersaoInspecaoFotograficaItem(idInspecaoFotografica), 0L)).toString(), Funcoes.getStringUUID(idInspecaoFotografica)};
        // Unlike listarPorInspecaoESetor, this query has no filter on ativo, so inactive items
        // with a higher versao are included.
        Cursor cursor = db.rawQuery("select ifi.* from inspecao_fotografica_item ifi  where ifi.versao > ? and ifi.idInspecaoFotografica = ?", selectionArgs);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            InspecaoFotograficaItem inspecaoFotograficaItem = new InspecaoFotograficaItem(cursor);
            inspecaoFotograficaItem.setArquivo(Funcoes.carregarArquivo(inspecaoFotograficaItem.getCaminhoImagem()));
            if (inspecaoFotograficaItem.getArquivo() != null) {
                itens.add(inspecaoFotograficaItem);
            }
            // This runs for skipped rows too. Without it the loop would never reach the end of the
            // cursor.
            cursor.moveToNext();
        }
        cursor.close();
        return itens;
    }

    /**
     * idInspecaoFotografica is the inspection and idSetor is the sector. Only active items are
     * returned, oldest dataHora first. The list is empty when nothing matches.
     */
    public List<InspecaoFotograficaItem> listarPorInspecaoESetor(UUID idInspecaoFotografica, UUID idSetor) {
        ArrayList<InspecaoFotograficaItem> itens = new ArrayList<>();
        db = BaseHelper.getInstance().getReadableDatabase();
        String[] selectionArgs = new String[]{Funcoes.getStringUUID(idInspecaoFotografica), Funcoes.getStringUUID(idSetor)};
        Cursor cursor = db.rawQuery("select * from inspecao_fotografica_item  where idInspecaoFotografica = ? and idSetor = ? and ativo = 1 order by dataHora", selectionArgs);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            itens.add(new InspecaoFotograficaItem(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return itens;
    }

    @Override
    public InspecaoFotograficaItem localizarPorId(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        db = BaseHelper.getInstance().getReadableDatabase();
        InspecaoFotograficaItem item = localizarPorId(db, uuid);
        if (item == null) {
            return null;
        }
        // A list is built because listarPorReferenciasEOrigem takes a list of ids. Here it always
        // holds exactly one entry, which is null when idItemChecklist is null.
        List<UUID> idsChecklist = new ArrayList<>();
        idsChecklist.add(item.getIdItemChecklist());
        item.setAcoes((new AcaoService()).listarPorReferenciasEOrigem(item.getIdSetor(), idsChecklist, item.getId()));
        return item;
    }

	@Override
	public InspecaoFotograficaItem localizarPorId(SQLiteDatabase database, UUID uuid) {
		InspecaoFotograficaItem inspecaoFotograficaItem = null;
		String[] selectionArgs = new String[]{Funcoes.getStringUUID(uuid)};
		Cursor cursor = database.query(this.tabela, this.colunas, "id = ?", selectionArgs, null, null, null);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			inspecaoFotograficaItem = new InspecaoFotograficaItem(cursor);
		}
		cursor.close();
		return inspecaoFotograficaItem;
	}

    @Override
    protected BaseVersaoBean preencherObjeto(Cursor cursor) {
        return new InspecaoFotograficaItem(cursor);
    }
}
