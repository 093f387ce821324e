/*
 * Saves and reads project-linked occupations in the ocupacao_projeto table on top of
 * BaseVersaoDao. The base class is given the table name, the column order and a way to build an
 * OcupacaoProjeto from a cursor row through preencherObjeto. Deletion first asks
 * TrabalhadorService whether any worker uses the occupation. The two query methods read only
 * active rows. Each takes a readable database from the BaseHelper singleton and keeps it in the
 * inherited db field.
 */
package br.com.ixvetor.nr18.cbo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorService;
import br.com.ixvetor.onsafety.base.bean.BaseVersaoBean;
import br.com.ixvetor.onsafety.base.dao.BaseVersaoDao;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Deprecated
public class OcupacaoProjetoDao extends BaseVersaoDao {

    public OcupacaoProjetoDao() {
        tabela = "ocupacao_projeto";
        // gerarContentValues reads these names by index (colunas[0] to colunas[7]), so reordering
        // or inserting a name here changes which value goes into which column.
        colunas = new String[]{
                "id",
                "idProjeto",
                "codigo",
                "descricao",
                "perfilOcupacional",
                "exportado",
                "ativo",
                "versao"
        };
    }

    @Override
    public void excluir(final SQLiteDatabase db, final UUID id) throws Exception {
        final TrabalhadorService trabalhadorService = new TrabalhadorService();
        // If any worker references this occupation, the exception carries a message for the user
        // and super.excluir is never reached, so nothing is deleted.
        if (trabalhadorService.existeParaIdOcupacaoProjeto(id)) {
            throw new Exception("Não é possível excluir esta função pois ela está sendo utilizada por funcionários do seu cadastro.");
        }
        super.excluir(db, id);
    }

    @Override
    protected ContentValues gerarContentValues(final BaseVersaoBean base) {
        final OcupacaoProjeto ocupacaoProjeto = (OcupacaoProjeto) base;
        final ContentValues itemValues = new ContentValues();

        // A bean without an id gets a new UUID here, and the caller's object is changed, so the
        // caller can read back the id that was written.
        if (ocupacaoProjeto.getId() == null) {
            ocupacaoProjeto.setId(UuidGenerator.getInstance().generate());
        }
        itemValues.put(colunas[0], Funcoes.getStringUUID(ocupacaoProjeto.getId()));
        itemValues.put(colunas[1], Funcoes.getStringUUID(ocupacaoProjeto.getIdProjeto()));
        itemValues.put(colunas[2], ocupacaoProjeto.getCodigo());
        itemValues.put(colunas[3], ocupacaoProjeto.getDescricao());
        // A missing perfilOcupacional is written as an explicit SQL NULL in that column.
        if (ocupacaoProjeto.getPerfilOcupacional() == null)
            itemValues.putNull(colunas[4]);
        else
            itemValues.put(colunas[4], ocupacaoProjeto.getPerfilOcupacional());

        // The booleans are stored as 1 or 0, which is what the ativo = 1 test in the queries below
        // compares against.
        itemValues.put(colunas[5], ocupacaoProjeto.isExportado());
        itemValues.put(colunas[6], ocupacaoProjeto.isAtivo());
        itemValues.put(colunas[7], ocupacaoProjeto.getVersao());

        return itemValues;
    }

    /**
     * Returns up to 100 active occupations whose descricao or codigo contains filtro, from any
     * project linked to the logged-in user in usuario_projeto, with those of idProjeto listed
     * first.
     */
    public List<OcupacaoProjeto> listarPorFiltro(final UUID idProjeto, final String filtro) {
        final List<OcupacaoProjeto> ocupacoes = new ArrayList<>();
        db = BaseHelper.getInstance().getReadableDatabase();
        // The arguments follow the placeholder order: user id, the same LIKE pattern twice, then
        // the project id used only in order by. An empty filtro gives "%%", which matches every
        // non-null descricao or codigo.
        String[] whereArgs = {
                Funcoes.getStringUUID(Moblean.getUsuarioLogado().getId()),
                "%" + filtro + "%",
                "%" + filtro + "%",
                Funcoes.getStringUUID(idProjeto)
        };
        // "op.idProjeto != ?" is 0 for the given project and 1 for others, so an occupation
        // "Soldador" of the selected project sorts before "Armador" of another project. group by
        // op.id keeps one row when the join matches several usuario_projeto rows.
        final Cursor cursor = db.rawQuery("select op.* from ocupacao_projeto op inner join usuario_projeto u on u.idObra = op.idProjeto where op.ativo = 1 and u.idUsuario = ? and (op.descricao like ? or op.codigo like ?) group by op.id order by op.idProjeto != ?, op.descricao limit 100", whereArgs);

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            final OcupacaoProjeto ocupacaoProjeto = new OcupacaoProjeto(cursor);
            ocupacoes.add(ocupacaoProjeto);
        }
        cursor.close();
        return ocupacoes;
    }

    /**
     * Returns the first active occupation with this exact codigo in this project, or null when
     * none exists. Further matches are ignored.
     */
    public OcupacaoProjeto localizarPorCodigoEProjeto(final String codigo, final UUID idProjeto) {
        OcupacaoProjeto ocupacaoProjeto = null;

        db = BaseHelper.getInstance().getReadableDatabase();
        String[] whereArgs = {
                codigo,
                Funcoes.getStringUUID(idProjeto)
        };
        final Cursor cursor = db.rawQuery("select op.* from ocupacao_projeto op where op.ativo = 1 and op.codigo = ? and op.idProjeto = ?", whereArgs);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            ocupacaoProjeto = new OcupacaoProjeto(cursor);
        }
        cursor.close();
        return ocupacaoProjeto;
    }

    @Override
    protected BaseVersaoBean preencherObjeto(final Cursor cursor) {
        return new OcupacaoProjeto(cursor);
    }
}
