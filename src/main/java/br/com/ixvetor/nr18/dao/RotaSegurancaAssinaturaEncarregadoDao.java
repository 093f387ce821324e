/*
 * Keeps one encarregado signature image per rota_seguranca row in
 * rota_seguranca_assinatura_encarregado, matched by idRota. salvar looks up the signature for the
 * route and inserts the bean when there is none. Otherwise it copies only the image onto the
 * stored row and updates it under the stored id. excluirNaoUtilizados clears signatures whose
 * route id no longer appears in rota_seguranca.
 */
package br.com.ixvetor.nr18.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.ixvetor.nr18.bean.RotaSegurancaAssinaturaEncarregado;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import java.util.UUID;

public class RotaSegurancaAssinaturaEncarregadoDao {

    private static String tabela = "rota_seguranca_assinatura_encarregado";

    /**
     * Code refers to these columns by index (0 id, 1 idRota, 2 imagem), so the order must match
     * those uses.
     */
    private String[] colunas = new String[]{
            "id",
            "idRota",
            "imagem",
    };
    private SQLiteDatabase db;

    private UUID alterar(RotaSegurancaAssinaturaEncarregado bean) {
        ContentValues values = gerarContentValues(bean);

        db = BaseHelper.getInstance().getWritableDatabase();
        db.update(tabela, values, "id = ?", new String[]{Funcoes.getStringUUID(bean.getId())});

        return bean.getId();
    }

    private ContentValues gerarContentValues(RotaSegurancaAssinaturaEncarregado bean) {
        ContentValues values = new ContentValues();
        if (bean.getId() == null) {
            bean.setId(UuidGenerator.getInstance().generate());
        }

        values.put(colunas[0], Funcoes.getStringUUID(bean.getId()));
        values.put(colunas[1], Funcoes.getStringUUID(bean.getIdRota()));
        values.put(colunas[2], bean.getImagem());
        return values;
    }


    private UUID inserir(RotaSegurancaAssinaturaEncarregado bean) {
        ContentValues values = gerarContentValues(bean);

        db = BaseHelper.getInstance().getWritableDatabase();
        db.insert(tabela, null, values);

        return bean.getId();
    }

    public void excluirNaoUtilizados() {
        db = BaseHelper.getInstance().getWritableDatabase();
        // Deletes every signature whose idRota is not an id in rota_seguranca. Under SQL NOT IN
        // rules, a row with NULL idRota is not matched and stays.
        db.delete(tabela, colunas[1] + " not in (select id from rota_seguranca)", null);
    }

    public RotaSegurancaAssinaturaEncarregado localizarPorId(UUID id) {
        if (id == null) {
            return null;
        }
        String[] argumentos = new String[]{
                Funcoes.getStringUUID(id)
        };

        RotaSegurancaAssinaturaEncarregado bean = null;
        db = BaseHelper.getInstance().getReadableDatabase();
        Cursor c = db.query(tabela, colunas, colunas[0] + " = ?", argumentos, null, null, null);
        c.moveToFirst();
        if (!c.isAfterLast()) {
            bean = new RotaSegurancaAssinaturaEncarregado(c);
        }
        c.close();
        return bean;
    }

    public RotaSegurancaAssinaturaEncarregado localizarPorIdRota(UUID idRota) {
        String[] argumentos = new String[]{
                Funcoes.getStringUUID(idRota)
        };

        RotaSegurancaAssinaturaEncarregado bean = null;
        db = BaseHelper.getInstance().getReadableDatabase();
        // If several rows share the route, only the first row the query returns is used. With
        // none, the result is null.
        Cursor c = db.query(tabela, colunas, colunas[1] + " = ?", argumentos, null, null, null);
        c.moveToFirst();
        if (!c.isAfterLast()) {
            bean = new RotaSegurancaAssinaturaEncarregado(c);
        }
        c.close();
        return bean;
    }

    public UUID salvar(RotaSegurancaAssinaturaEncarregado bean) {

        // The match uses idRota only, so the bean's id is ignored. A second save for the same
        // route replaces the image instead of adding a row.
        RotaSegurancaAssinaturaEncarregado assinaturaExistente = localizarPorIdRota(bean.getIdRota());

        if (assinaturaExistente == null) {
            // nao existe assinatura para ser atualizada, insere
            return inserir(bean);
        } else {
            // alterar dados
            assinaturaExistente.setImagem(bean.getImagem());

            return alterar(assinaturaExistente);
        }
    }

}
