/*
 * Stores image records attached to checklist values in the checklist_valor_imagem table, using the
 * SQLiteDatabase handle taken from BaseHelper. Every write goes through gerarContentValues, which
 * gives a bean without id a fresh UUID and stamps versao with the current time, so the caller's
 * bean carries its id after the write. salvar only ever inserts, and the public alterar is the
 * path for rewriting a stored row. Reads turn each cursor row into a bean, and the export query
 * also loads each image file from its stored path.
 */
package br.com.ixvetor.nr18.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.ixvetor.nr18.bean.ChecklistValorImagem;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ChecklistValorImagemDao {
    private static String tabela = "checklist_valor_imagem";
    /**
     * Other code refers to these columns by index (0 id, 1 idChecklistValor, 2 caminho, 3 versao),
     * so reordering the array changes which column each put and each query uses.
     */
    private String[] colunas = new String[] {
            "id",
            "idChecklistValor",
            "caminho",
            "versao",
    };
    /**
     * Every method reassigns this before use, so it only holds the handle fetched by the latest
     * call.
     */
    private SQLiteDatabase db;

    private ContentValues gerarContentValues(ChecklistValorImagem bean) {
        ContentValues values = new ContentValues();
        if (bean.getId() == null) {
            bean.setId(UuidGenerator.getInstance().generate());
        }
        values.put(colunas[0], Funcoes.getStringUUID(bean.getId()));
        values.put(colunas[1], Funcoes.getStringUUID(bean.getIdChecklistValor()));
        values.put(colunas[2], bean.getCaminho());
        // versao is never taken from the bean: each insert or update overwrites it with the time
        // of the write in milliseconds.
        values.put(colunas[3], System.currentTimeMillis());
        return values;
    }


    private UUID inserir(ChecklistValorImagem bean) {
        ContentValues values = gerarContentValues(bean);

        db = BaseHelper.getInstance().getWritableDatabase();
        db.insert(tabela, null, values);

        return bean.getId();
    }

    private ChecklistValorImagem localizarPorId(UUID id) {
        if (id == null) {
            return null;
        }
        String[] argumentos = new String[]{
                Funcoes.getStringUUID(id)
        };

        db = BaseHelper.getInstance().getReadableDatabase();
        ChecklistValorImagem bean = null;
        // On an empty result, moveToFirst leaves the cursor after the last row, so bean stays
        // null. With several matches, only the first row is read.
        Cursor c = db.query(tabela, colunas, (colunas[0] + " = ?"), argumentos, null, null, null);
        c.moveToFirst();
        if (!c.isAfterLast()) {
            bean = new ChecklistValorImagem(c);
        }
        c.close();
        return bean;
    }

    public UUID alterar(ChecklistValorImagem bean) {
        ContentValues values = gerarContentValues(bean);

        db = BaseHelper.getInstance().getWritableDatabase();
        db.update(tabela, values, (colunas[0] + " = ?"),
                new String[]{Funcoes.getStringUUID(bean.getId())});

        return bean.getId();
    }

    public void excluir(UUID id) {
        if (id == null) {
            return;
        }
        db = BaseHelper.getInstance().getWritableDatabase();
        String[] argumentos = new String[]{
                Funcoes.getStringUUID(id)
        };

        // deleta o bean
        db.delete(tabela, (colunas[0] + " = ?"),
                argumentos);
    }

    public List<ChecklistValorImagem> listarParaExportacao(UUID idProjeto) {
        List<ChecklistValorImagem> ret = new ArrayList<ChecklistValorImagem>();
        db = BaseHelper.getInstance().getReadableDatabase();
        String[] argumentos = new String[]{
                Funcoes.getStringUUID(idProjeto),
        };
        // Selects image rows whose checklist value has cv.idObra equal to the given project. The
        // inner join drops images whose checklist_valor row is missing.
        Cursor cursor = db.rawQuery("select inc.* from checklist_valor cv inner join checklist_valor_imagem inc on inc.idChecklistValor = cv.id where cv.idObra = ?", argumentos);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            ChecklistValorImagem checklistValorImagem = new ChecklistValorImagem(cursor);
            // The file at caminho is read into the bean, and rows whose getImagem stays null are
            // skipped, so the list can be shorter than the matched rows.
            checklistValorImagem.setImagem(Funcoes.carregarArquivo(checklistValorImagem.getCaminho()));
            if (checklistValorImagem.getImagem() != null) {
                ret.add(checklistValorImagem);
            }
        }
        cursor.close();
        return ret;

    }

    public List<ChecklistValorImagem> listarPorIdChecklistValor(UUID idChecklistValor) {
        List<ChecklistValorImagem> ret = new ArrayList<ChecklistValorImagem>();
        db = BaseHelper.getInstance().getReadableDatabase();
        String[] argumentos = new String[]{
                Funcoes.getStringUUID(idChecklistValor)
        };
        Cursor cursor = db.query(tabela, colunas,colunas[1] + " = ?", argumentos, null, null, null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            ChecklistValorImagem checklistValorImagem = new ChecklistValorImagem(cursor);
            ret.add(checklistValorImagem);
        }
        cursor.close();
        return ret;
    }

    public UUID salvar(ChecklistValorImagem bean) {
        // When a row with this id already exists, nothing is written and the id is returned as is.
        // Rewriting a stored row needs alterar.
        if (bean.getId() == null || localizarPorId(bean.getId()) == null) {
            // nao existe bean para ser atualizado, insere
            return inserir(bean);
        }

        return bean.getId();
    }

}
