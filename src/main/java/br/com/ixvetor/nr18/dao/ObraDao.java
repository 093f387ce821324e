/*
 * Manages obra records in the obra table and answers queries scoped to the logged-in user or to
 * the project selected in Moblean. salvar upserts through gerarContentValues, which assigns a UUID
 * to a bean without id. The list and lookup methods attach the related Cliente through ClienteDao,
 * with one extra query per row. Deletions remove rows outright, either by id or for all exported
 * obras linked to a user. contarItensChecklist uses ORMLite query builders on BaseHelper's
 * connection source instead of raw SQL.
 */
package br.com.ixvetor.nr18.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.ChecklistModelo;
import br.com.ixvetor.nr18.bean.Grupo;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ObraDao {
    private static String tabela = "obra";
    private SQLiteDatabase db;

    private UUID alterar(Obra obra) {
        ContentValues values = gerarContentValues(obra);
        db = BaseHelper.getInstance().getWritableDatabase();
        db.update(tabela, values, "id = ?", new String[]{Funcoes.getStringUUID(obra.getId())});
        return obra.getId();
    }

    private ContentValues gerarContentValues(Obra obra) {
        ContentValues values = new ContentValues();
        // preenche valores
        if (obra.getId() == null) {
            obra.setId(UuidGenerator.getInstance().generate());
        }
        values.put("id", Funcoes.getStringUUID(obra.getId()));
        values.put("nome", obra.getNome());
        values.put("idCliente", Funcoes.getStringUUID(obra.getIdCliente()));
        values.put("cep", obra.getCep());
        values.put("endereco", obra.getEndereco());
        values.put("numero", obra.getNumero());
        values.put("bairro", obra.getBairro());
        values.put("idCidade", Funcoes.getStringUUID(obra.getIdCidade()));
        values.put("cnpj", obra.getCnpj());
        values.put("numeroInscricao", obra.getNumeroInscricao());
        values.put("tipoInscricao", obra.getTipoInscricao());
        values.put("fone", obra.getFone());
        values.put("idTipoObra", Funcoes.getStringUUID(obra.getIdTipoObra()));
        // Boolean flags are put as Boolean values, which SQLite stores as 1 or 0.
        // excluirExportadoPorUsuario relies on this when it matches exportado = 1.
        values.put("exportado", obra.isExportado());
        values.put("complemento", obra.getComplemento());
        values.put("assinaturaExecutorObrigatoria", obra.isAssinaturaExecutorObrigatoria());
        values.put("assinaturaEncarregadoObrigatoria", obra.isAssinaturaEncarregadoObrigatoria());

        return values;
    }

    private UUID inserir(Obra obra) {
        ContentValues values = gerarContentValues(obra);

        // insere o obra
        db = BaseHelper.getInstance().getWritableDatabase();
        db.insert(tabela, null, values);

        return obra.getId();
    }

    public Long contarItensChecklist() throws SQLException {

        Dao<ChecklistModelo, String> daoChecklistModelo = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ChecklistModelo.class);

        Dao<Grupo, String> daoGrupo = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Grupo.class);

        QueryBuilder<Grupo, String> queryBuilder = daoGrupo.queryBuilder();

        // Only groups with no excluidoEm and whose idObra equals the selected project take part in
        // the count.
        queryBuilder.where().isNull("excluidoEm").and().eq("idObra", Moblean.getIdProjetoSelecionado());

        QueryBuilder<ChecklistModelo, String> qbChecklistModelo = daoChecklistModelo.queryBuilder();


        // The join adds ChecklistModelo, so countOf returns the row count of the joined query.
        // Creating the DAOs or running the count throws SQLException on failure.
        queryBuilder.join(qbChecklistModelo);

        return queryBuilder.countOf();
    }

    public void excluir(UUID id) {
        if (id == null) {
            return;
        }
        db = BaseHelper.getInstance().getWritableDatabase();
        String[] argumentos = new String[]{
                Funcoes.getStringUUID(id)
        };
        db.delete(tabela, "id= ?", argumentos);
    }


    public void excluirExportadoPorUsuario(UUID idUsuario) {
        if (idUsuario == null) {
            return;
        }
        db = BaseHelper.getInstance().getWritableDatabase();
        String[] argumentos = new String[]{
                Funcoes.getStringUUID(idUsuario),
        };
        // Removes only obras that are linked to the user through usuario_projeto and already
        // marked exported. Unexported obras stay, and the usuario_projeto rows themselves are not
        // deleted here.
        db.delete(tabela, "id in (select idObra from usuario_projeto where idUsuario = ?) and exportado = 1", argumentos);
    }

    public List<Obra> listar() {
        List<Obra> ret = new ArrayList<Obra>();
        db = BaseHelper.getInstance().getReadableDatabase();
        String[] argumento = new String[]{Funcoes.getStringUUID(Moblean.getUsuarioLogado().getId())};
        // Because of the inner joins, an obra with no link to the logged-in user or no matching
        // cliente row is left out. Results are sorted by client name, then by obra name.
        Cursor cursor = db.rawQuery("select o.* from obra o inner join usuario_projeto u on u.idObra = o.id inner join cliente c on c.id = o.idCliente " +
                "where u.idUsuario = ? order by c.nome, o.nome", argumento);
        ClienteDao clienteDao = new ClienteDao();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            Obra obra = new Obra(cursor);
            // Each row costs one more query in ClienteDao to fill its client.
            obra.setCliente(clienteDao.localizarPorId(obra.getIdCliente()));
            ret.add(obra);
        }
        cursor.close();
        return ret;
    }

    public List<Obra> listarPorNome(String nome) {
        List<Obra> ret = new ArrayList<Obra>();
        db = BaseHelper.getInstance().getReadableDatabase();
        // The term is wrapped in %, so it matches anywhere in either name. For example, nome "Sul"
        // finds an obra named "Bloco Sul". SQLite LIKE ignores ASCII case, and a % or _ in the
        // term acts as a wildcard. The user id comes first to match the first ? in the query.
        String[] argumento = new String[]{Funcoes.getStringUUID(Moblean.getUsuarioLogado().getId()), "%" + nome + "%", "%" + nome + "%"};
        Cursor cursor = db.rawQuery("select o.* from obra o inner join cliente c on c.id = o.idCliente inner join usuario_projeto u on u.idObra = o.id where u.idUsuario = ? and ( o.nome LIKE ? or c.nome LIKE ? ) order by o.nome", argumento);
        ClienteDao clienteDao = new ClienteDao();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            Obra obra = new Obra(cursor);
            obra.setCliente(clienteDao.localizarPorId(obra.getIdCliente()));
            ret.add(obra);
        }
        cursor.close();
        return ret;
    }


    public Obra localizarPorId(UUID id) {
        if (id == null) {
            return null;
        }
        String[] argumentos = new String[]{
                Funcoes.getStringUUID(id)
        };

        db = BaseHelper.getInstance().getReadableDatabase();
        Obra obra = null;
        // A null column list reads all columns. The client is loaded only when a row was found;
        // otherwise null is returned.
        Cursor c = db.query(tabela, null, "id = ?", argumentos, null, null, null);
        c.moveToFirst();
        if (!c.isAfterLast()) {
            obra = new Obra(c);
            ClienteDao clienteDao = new ClienteDao();
            obra.setCliente(clienteDao.localizarPorId(obra.getIdCliente()));
        }
        c.close();
        return obra;
    }

    public UUID salvar(Obra obra) {
        // A null id skips the lookup. Otherwise an existing row is updated with every column from
        // the bean.
        if (obra.getId() == null || localizarPorId(obra.getId()) == null) {
            // nao existe obra para ser atualizado, insere
            return inserir(obra);
        }

        return alterar(obra);
    }
}
