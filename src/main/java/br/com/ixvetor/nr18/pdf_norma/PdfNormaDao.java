/*
 * Stores norm PDF records in the SQLite table pdf_norma and manages their local files. salvar
 * looks the id up and then updates or inserts, giving the record a fresh UUID when none is set.
 * listar filters by a substring of the description, and ultimaVersao returns the highest stored
 * version, which the sync uses as its starting point. excluirLista removes rows together with
 * their files, while inserirLote writes PDF bytes to disk and inserts the rows in one transaction.
 * Each method fetches the database from the shared helper into the db field.
 */
package br.com.ixvetor.nr18.pdf_norma;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PdfNormaDao {

    private static String tabela = "pdf_norma";

    /**
     * Order matters: gerarContentValues reads these by index, and the PdfNorma cursor constructor
     * needs all four selected.
     */
    private String[] colunas = new String[]{
            "id",
            "descricao",
            "versao",
            "caminho",
    };

    private SQLiteDatabase db;

    private UUID alterar( PdfNorma norma) {
        ContentValues values = gerarContentValues(norma);
        db = BaseHelper.getInstance().getWritableDatabase();
        db.update(tabela, values, "id = ?", new String[]{Funcoes.getStringUUID(norma.getId())});
        return norma.getId();
    }

    private ContentValues gerarContentValues(PdfNorma norma) {
        ContentValues values = new ContentValues();

        // The id is set on the caller's object, so the caller sees the same id that was written.
        if (norma.getId() == null) {
            norma.setId(UuidGenerator.getInstance().generate());
        }

        values.put(colunas[0], Funcoes.getStringUUID(norma.getId()));
        values.put(colunas[1], norma.getDescricao());
        values.put(colunas[2], norma.getVersao());
        values.put(colunas[3], norma.getCaminho());

        return values;
    }

    private UUID inserir(PdfNorma norma) {
        ContentValues values = gerarContentValues(norma);
        db = BaseHelper.getInstance().getWritableDatabase();
        db.insert(tabela, null, values);
        return norma.getId();
    }

    /**
     * Returns null for a null id or when no row matches.
     */
    private PdfNorma localizarPorId(UUID id) {

        if (id == null) {
            return null;
        }

        PdfNorma norma = null;
        String[] args = new String[]{Funcoes.getStringUUID(id)};
        db = BaseHelper.getInstance().getReadableDatabase();
        Cursor c = db.query(tabela, colunas, "id = ?", args, null, null, null);
        c.moveToFirst();
        if (!c.isAfterLast()) {
            norma = new PdfNorma(c);

        }
        c.close();
        return norma;
    }

    public void excluirLista(List<PdfNorma> pdfNormaList) {

        if (pdfNormaList.isEmpty()) {
            return;
        }

        db = BaseHelper.getInstance().getWritableDatabase();
        for (PdfNorma norma : pdfNormaList) {

            String[] args = new String[]{Funcoes.getStringUUID(norma.getId())};
            // The row is read first to get its stored caminho, which names the file to delete. A
            // record with no matching row is skipped.
            Cursor c = db.query(tabela, colunas, "id = ?", args, null, null, null);
            c.moveToFirst();
            if (!c.isAfterLast()) {

                norma = new PdfNorma(c);
                db.delete(tabela, "id = ?", args);
                Funcoes.excluirArquivo(norma.getCaminho());
            }
            c.close();
        }
    }

    /**
     * Records without PDF bytes, or whose file cannot be created, are skipped. An IOException ends
     * the loop without marking the transaction successful, so every row inserted in this call is
     * rolled back, while files already written stay on disk.
     */
    public void inserirLote(List<PdfNorma> pdfNormas) {
        db = BaseHelper.getInstance().getWritableDatabase();
        // No column list is given, so the values bind by the table's declared column order.
        SQLiteStatement statement = db.compileStatement("insert into pdf_norma values (?, ?, ?,?)");
        db.beginTransaction();
        try {
            for (PdfNorma norma : pdfNormas) {
                if(norma.getPdf() == null){
                    continue;
                }
                File file = Funcoes.criarArquivoPdf(norma.getDescricao());
                if(file == null){
                    continue;
                }
                FileOutputStream fos = new FileOutputStream(file, false);
                try {
                    fos.write(norma.getPdf());
                } finally {
                    fos.close();
                }
                norma.setCaminho(file.getAbsolutePath());

                // Bindings are cleared so values from the previous record cannot carry over into
                // this one.
                statement.clearBindings();

                if (norma.getId() == null) {
                    norma.setId(UuidGenerator.getInstance().generate());
                }

                statement.bindString(1, Funcoes.getStringUUID(norma.getId()));
                statement.bindString(2, norma.getDescricao());
                statement.bindLong(3, norma.getVersao());
                statement.bindString(4, norma.getCaminho());

                statement.execute();
            }
            db.setTransactionSuccessful();

        } catch ( IOException e) {
            Crashlytics.logException(e);
        } finally {
            statement.close();
            db.endTransaction();
        }
    }

    public List<PdfNorma> listar(String filtro) {
        List<PdfNorma> list = new ArrayList<>();
        // Substring match: the filter "nr" becomes "%nr%", and an empty filter gives "%%", which
        // matches every non-null description. Results are ordered by description.
        String[] args = {"%" + filtro + "%"};
        db = BaseHelper.getInstance().getReadableDatabase();
        Cursor c = db.query(tabela, colunas, "descricao like ?", args, null, null, "descricao");
        c.moveToFirst();
        while (!c.isAfterLast()) {
            PdfNorma norma = new PdfNorma(c);
            list.add(norma);
            c.moveToNext();
        }
        c.close();
        return list;
    }

    public UUID salvar( PdfNorma norma) {
        // A set id that is not in the table, as with records just fetched from the server, still
        // goes to inserir and keeps that id.
        if (norma.getId() != null && localizarPorId( norma.getId()) != null) {
            return alterar(norma);
        }
        return inserir(norma);
    }

    public Integer ultimaVersao() {
        // Stays 0 when the table is empty; otherwise only the single row with the highest version
        // is read.
        Integer versao = 0;

        db = BaseHelper.getInstance().getReadableDatabase();
        String orderBy = "versao desc";
        String limit = "1";
        String[] colunas = new String[]{"versao"};
        Cursor c = db.query(tabela, colunas, null, null, null, null, orderBy, limit);

        c.moveToFirst();
        if (!c.isAfterLast()) {
            versao = c.getInt(c.getColumnIndex("versao"));
        }
        c.close();

        return versao;
    }
}
