/*
 * Persists Cliente beans in the cliente table with an upsert. salvar checks the id with
 * localizarPorId and then inserts or updates, and both paths build their values in
 * gerarContentValues, which assigns a new UUID to a bean without id before the write. Every call
 * fetches the database handle from BaseHelper again.
 */
package br.com.ixvetor.nr18.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import java.util.UUID;

public class ClienteDao {
    private static String tabela = "cliente";
    private SQLiteDatabase db;

    public ClienteDao() {
    }

    private UUID alterar(Cliente cliente) {
        ContentValues values = gerarContentValues(cliente);
        db = BaseHelper.getInstance().getWritableDatabase();
        db.update(tabela, values, "id = ?", new String[]{Funcoes.getStringUUID(cliente.getId())});
        return cliente.getId();
    }

    private ContentValues gerarContentValues(Cliente cliente) {
        // Every column is written on each insert and update, so a field left null on the bean
        // overwrites the stored value.
        ContentValues values = new ContentValues();
        // preenche valores
        if (cliente.getId() == null) {
            cliente.setId(UuidGenerator.getInstance().generate());
        }
        values.put("id", Funcoes.getStringUUID(cliente.getId()));
        values.put("idCliente", Funcoes.getStringUUID(cliente.getIdCliente()));
        values.put("nome", cliente.getNome());
        values.put("email", cliente.getEmail());
        // Dates are stored as epoch milliseconds. A missing dataCadastro becomes SQL NULL instead
        // of failing on getTime().
        if (cliente.getDataCadastro() == null) {
            values.putNull("dataCadastro");
        } else {
            values.put("dataCadastro", cliente.getDataCadastro().getTime());
        }
        values.put("diasTeste", cliente.getDiasTeste());
        values.put("areaAtuacao", cliente.getAreaAtuacao());
        values.put("assinaturaAtiva", cliente.getAssinaturaAtiva());
        values.put("telefone", cliente.getTelefone());
        values.put("numeroColaborador", cliente.getNumeroColaborador());

        // excluidoEm follows the same rule: a set date is written in milliseconds, and null clears
        // the column.
        if (cliente.getExcluidoEm() != null) {
            values.put("excluidoEm", cliente.getExcluidoEm().getTime());
        } else {
            values.putNull("excluidoEm");
        }

        values.put("exported", cliente.isExported());
        return values;
    }


    private UUID inserir(Cliente cliente) {
        ContentValues values = gerarContentValues(cliente);

        // insere o cliente
        db = BaseHelper.getInstance().getWritableDatabase();
        db.insert(tabela, null, values);

        return cliente.getId();
    }

    public Cliente localizarPorId(UUID id) {
        if (id == null) {
            return null;
        }
        String[] argumentos = new String[]{
                Funcoes.getStringUUID(id)
        };

        db = BaseHelper.getInstance().getReadableDatabase();
        Cliente cliente = null;
        // A null column list reads every column of the row. An empty result leaves cliente null.
        Cursor c = db.query(tabela, null, "id = ?", argumentos, null, null, null);
        c.moveToFirst();
        if (!c.isAfterLast()) {
            cliente = new Cliente(c);
        }
        c.close();
        return cliente;
    }

    public UUID salvar(Cliente cliente) {
        // A null id cannot match a stored row, so the lookup is skipped and inserir generates the
        // id.
        if (cliente.getId() == null || localizarPorId(cliente.getId()) == null) {
            // nao existe cliente para ser atualizado, insere
            return inserir(cliente);
        }

        return alterar(cliente);
    }
}
