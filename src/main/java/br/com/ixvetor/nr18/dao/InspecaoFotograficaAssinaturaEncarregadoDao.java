/*
 * Keeps the encarregado signatures of a photographic inspection in
 * inspecao_fotografica_assinatura_encarregado. salvar finds the row for the (inspection,
 * encarregado) pair and either inserts the given bean or copies the new signature onto the stored
 * row. On that update path it also raises the versao of the inspection found for the project
 * selected in Moblean, saving it through InspecaoFotograficaDao. Deletion is soft: excluir stamps
 * excluidoEm and rewrites the row through alterar, and saving the same pair again clears the mark.
 * The finders return the first matching row or null, or a list for one inspection.
 */
package br.com.ixvetor.nr18.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.InspecaoFotograficaAssinaturaEncarregado;
import br.com.ixvetor.onsafety.base.bean.BaseVersaoBean;
import br.com.ixvetor.onsafety.inspecao_fotografica.dao.InspecaoFotograficaDao;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class InspecaoFotograficaAssinaturaEncarregadoDao {
    private static String tabela = "inspecao_fotografica_assinatura_encarregado";
    /**
     * Code refers to columns as colunas[n]. For example, 1 is idInspecaoFotografica and 2 is
     * idEncarregado, the pair that salvar matches on.
     */
    private String[] colunas = new String[]{
            "id",
            "idInspecaoFotografica",
            "idEncarregado",
            "caminhoAssinatura",
            "imagem",
            "excluidoEm",
            "assinadoEm",
    };
    private SQLiteDatabase db;

    /**
     * The update matches on the bean's id, so the bean must carry the id of a stored row. A bean
     * without id gets a new one in gerarContentValues and then updates no row.
     */
    private UUID alterar(InspecaoFotograficaAssinaturaEncarregado bean) {
        ContentValues values = gerarContentValues(bean);

        db = BaseHelper.getInstance().getWritableDatabase();
        db.update(tabela, values, "id = ?", new String[]{Funcoes.getStringUUID(bean.getId())});

        return bean.getId();
    }

    private ContentValues gerarContentValues(InspecaoFotograficaAssinaturaEncarregado bean) {
        ContentValues values = new ContentValues();
        if (bean.getId() == null) {
            bean.setId(UuidGenerator.getInstance().generate());
        }

        values.put(colunas[0], Funcoes.getStringUUID(bean.getId()));
        values.put(colunas[1], Funcoes.getStringUUID(bean.getIdInspecaoFotografica()));
        values.put(colunas[2], Funcoes.getStringUUID(bean.getIdEncarregado()));
        values.put(colunas[3], bean.getCaminhoAssinatura());
        // assinadoEm is written as the bean holds it. Only the update path of salvar sets it to
        // the current time, so an inserted bean keeps the caller's value.
        values.put(colunas[6], bean.getAssinadoEm());
        values.put(colunas[4], bean.getImagem());

        // excluidoEm is the soft-delete mark: a date is stored in milliseconds, and null clears
        // it.
        if (bean.getExcluidoEm() != null) {
            values.put(colunas[5], bean.getExcluidoEm().getTime());
        } else {
            values.putNull(colunas[5]);
        }
        return values;
    }


    private UUID inserir(InspecaoFotograficaAssinaturaEncarregado bean) {
        ContentValues values = gerarContentValues(bean);

        db = BaseHelper.getInstance().getWritableDatabase();
        db.insert(tabela, null, values);

        return bean.getId();
    }

    /**
     * Soft delete: the row stays in the table with excluidoEm set to now. The passed bean is
     * changed as well and must have the id of a stored row.
     */
    public void excluir(InspecaoFotograficaAssinaturaEncarregado bean) {
        bean.setExcluidoEm(new Date());
        alterar(bean);
    }

    public List<InspecaoFotograficaAssinaturaEncarregado> listarPorIdInspecaoFotografica(UUID idInspecaoFotografica) {
        String[] argumentos = new String[]{
                Funcoes.getStringUUID(idInspecaoFotografica),
        };

        db = BaseHelper.getInstance().getReadableDatabase();
        // There is no filter on excluidoEm, so soft-deleted signatures are returned along with
        // active ones.
        Cursor c = db.query(tabela, colunas, colunas[1] + " = ?", argumentos, null, null, null);

        List<InspecaoFotograficaAssinaturaEncarregado> lista = new ArrayList<>();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            lista.add(new InspecaoFotograficaAssinaturaEncarregado(c));
        }
        c.close();
        return lista;
    }

    public InspecaoFotograficaAssinaturaEncarregado localizarPorId(UUID id) {
        if (id == null) {
            return null;
        }
        String[] argumentos = new String[]{
                Funcoes.getStringUUID(id)
        };

        InspecaoFotograficaAssinaturaEncarregado bean = null;
        db = BaseHelper.getInstance().getReadableDatabase();
        Cursor c = db.query(tabela, colunas, colunas[0] + " = ?", argumentos, null, null, null);
        c.moveToFirst();
        if (!c.isAfterLast()) {
            bean = new InspecaoFotograficaAssinaturaEncarregado(c);
        }
        c.close();
        return bean;
    }

    public InspecaoFotograficaAssinaturaEncarregado localizarPorIdInspecaoFotografica(UUID idInspecaoFotografica) {
        String[] argumentos = new String[]{
                Funcoes.getStringUUID(idInspecaoFotografica)
        };

        InspecaoFotograficaAssinaturaEncarregado bean = null;
        db = BaseHelper.getInstance().getReadableDatabase();
        // Several encarregados can have rows for one inspection. Only the first row the query
        // yields is returned, and no ordering is given.
        Cursor c = db.query(tabela, colunas, colunas[1] + " = ?", argumentos, null, null, null);
        c.moveToFirst();
        if (!c.isAfterLast()) {
            bean = new InspecaoFotograficaAssinaturaEncarregado(c);
        }
        c.close();
        return bean;
    }

    public InspecaoFotograficaAssinaturaEncarregado localizarPorIdInspecaoFotograficaEIdEncarregado(UUID idInspecaoFotografica, UUID idEncarregado) {

        String[] argumentos = new String[]{
                Funcoes.getStringUUID(idInspecaoFotografica),
                Funcoes.getStringUUID(idEncarregado)
        };

        InspecaoFotograficaAssinaturaEncarregado bean = null;
        db = BaseHelper.getInstance().getReadableDatabase();
        Cursor c = db.query(tabela, colunas, colunas[1] + " = ? and " + colunas[2] + " = ?", argumentos, null, null, null);
        c.moveToFirst();
        if (!c.isAfterLast()) {
            bean = new InspecaoFotograficaAssinaturaEncarregado(c);
        }
        c.close();
        return bean;
    }

    /**
     * The lookup is by the (inspection, encarregado) pair. If no row exists for the pair, the
     * bean is inserted as given.
     */
    public UUID salvar(InspecaoFotograficaAssinaturaEncarregado bean) {

        // The bean's own id plays no part in the match. When a row for the pair exists, its stored
        // id is kept and the incoming bean is not modified.
        InspecaoFotograficaAssinaturaEncarregado assinaturaEncarregado = this.localizarPorIdInspecaoFotograficaEIdEncarregado(bean.getIdInspecaoFotografica(), bean.getIdEncarregado());

        InspecaoFotograficaDao dao = new InspecaoFotograficaDao();

        // The inspection is found by the project selected in Moblean, not by the bean's
        // idInspecaoFotografica, and the lookup runs before the insert or update path is chosen.
        BaseVersaoBean inspecaoFotograficaBean = dao.localizarPorIdProjeto(Moblean.getIdProjetoSelecionado());

        if (assinaturaEncarregado == null) {

            return inserir(bean);
        } else {

            // alterar dados da Assinatura
            assinaturaEncarregado.setImagem(bean.getImagem());
            // Clearing excluidoEm restores a soft-deleted signature when the same pair signs
            // again.
            assinaturaEncarregado.setExcluidoEm(null);
            assinaturaEncarregado.setCaminhoAssinatura(bean.getCaminhoAssinatura());
            assinaturaEncarregado.setAssinadoEm(System.currentTimeMillis());
            // alterar dados da fotografica
            if (inspecaoFotograficaBean != null) {
                // Setting versao to the current time marks the inspection as changed. This happens
                // only when an existing signature is updated, never on insert.
                inspecaoFotograficaBean.setVersao(System.currentTimeMillis());

                dao.salvar(inspecaoFotograficaBean);
            }

            return alterar(assinaturaEncarregado);
        }
    }

}
