/*
 * Lists one page of safety-route items for the currently selected project, filtered by open state
 * and an optional text, and fills each item with its checklists and related actions. The ORMLite
 * query joins items with Obra, restricts the join to the selected project id and orders the items
 * newest first. After the query, each item costs one checklist query and one action query.
 */
package br.com.ixvetor.nr18.inspecao_visual;

import br.com.ixvetor.nr18.acao.AcaoService;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.bean.RotaSegurancaItem;
import br.com.ixvetor.nr18.bean.RotaSegurancaItemChecklist;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemChecklistDao;
import br.com.ixvetor.utils.FuncoesString;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class InspecaoVisualItemService {

  /** Lista os registros filtrando pelo filtro quando informado */
  public List<RotaSegurancaItem> listar(String filtro, boolean listarInativos, Long offset,
      Long limit) throws SQLException {
    List<RotaSegurancaItem> registros = new ArrayList<RotaSegurancaItem>();
    // With no project selected an empty list is returned, not null.
    if (Moblean.getIdProjetoSelecionado() == null) {
      return registros;
    }
    Dao<RotaSegurancaItem, UUID> daoItem =
        DaoManager.createDao(
            BaseHelper.getInstance().getConnectionSource(), RotaSegurancaItem.class);
    Dao<Obra, UUID> daoObra = DaoManager.createDao(daoItem.getConnectionSource(), Obra.class);
    QueryBuilder<RotaSegurancaItem, UUID> qbItem = daoItem.queryBuilder();

    Where<RotaSegurancaItem, UUID> wItem = qbItem.where();
    // When listarInativos is true, every non-deleted item with aberto set, open or closed, is
    // kept; otherwise only open ones are kept.
    if (listarInativos) {
      wItem.isNull("excluidoEm").and().isNotNull("aberto");
    } else {
      wItem.isNull("excluidoEm").and().eq("aberto", true);
    }
    if (filtro != null && !filtro.isEmpty()) {
      wItem.like("titulo", FuncoesString.argContains(filtro)).or()
          .like("descricao", FuncoesString.argStartsWith(filtro)).or()
          .like("local", FuncoesString.argStartsWith(filtro)).or()
          .like("tipo", FuncoesString.argStartsWith(filtro));
      // The four like clauses chained with or() form a single OR clause. and(2) joins it with the
      // deleted/open clause, so the text filter narrows the result rather than widening it.
      wItem.and(2);
    }

    QueryBuilder<Obra, UUID> qbObra = daoObra.queryBuilder();
    Where<Obra, UUID> wObra = qbObra.where();
    wObra.idEq(Moblean.getIdProjetoSelecionado());

    qbItem.orderBy("dataHoraApontamento", false);
    // Paging uses offset and limit over the ordered join. For example, offset 20 and limit 10
    // return the 21st to 30th item.
    registros = qbItem.join(qbObra).offset(offset).limit(limit).query();
    RotaSegurancaItemChecklistDao daoRotasItemChecklist = null;
    for (RotaSegurancaItem registro : registros) {
      daoRotasItemChecklist = new RotaSegurancaItemChecklistDao();
      registro.setRotaItemChecklists(daoRotasItemChecklist.listarPorIdItem(registro.getId()));
      List<UUID> idsChecklists = new ArrayList<>();
      // The checklist ids gathered here, together with the sector and the item id, select the
      // item's actions through AcaoService.
      for (RotaSegurancaItemChecklist itemChecklist : registro.getRotaItemChecklists()) {
        idsChecklists.add(itemChecklist.getIdChecklist());
      }
      AcaoService acaoService = new AcaoService();
      registro.setAcoes(acaoService.listarPorReferenciasEOrigem(registro.getIdSetor(),
          idsChecklists, registro.getId()));
    }
    return registros;
  }
}
