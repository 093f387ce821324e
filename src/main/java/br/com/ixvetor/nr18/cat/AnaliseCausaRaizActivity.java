/*
 * Shows the root-cause factor groups of the checklist standard set in the client parameters for
 * one accident, each group paired with the causes already linked to it. carregarCampos reads the
 * accident id from the intent and the standard id from preferences. It runs one query per group
 * and gives the groups to the adapter. It runs in onCreate and again on every onResume. Leaving is
 * blocked while any group fails its validity check. The continue button opens the team screen for
 * the same accident.
 */
package br.com.ixvetor.nr18.cat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.adapter.GrupoCausaRaizAdapter;
import br.com.ixvetor.nr18.bean.Checklist;
import br.com.ixvetor.nr18.checklist.Grupo;
import br.com.ixvetor.nr18.checklist.GrupoDao;
import br.com.ixvetor.nr18.cliente.ClienteParametro;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import com.google.android.gms.common.util.CollectionUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AnaliseCausaRaizActivity extends BaseActivity implements View.OnClickListener {
   private RecyclerView rvGruposCausaRaiz;
   private TextView tvListaVazia;
   private TextView tvSemConfiguracaoFatoresCausaRaiz;
   private List<AcidenteCausa> acidenteCausas;
   private UUID idAcidenteTrabalho;
   private Button btnContinuar;
   private GrupoCausaRaizAdapter grupoCausaRaizAdapter;


   private void carregarCampos() {
      try {
         // The accident id comes from the "idAcidenteTrabalho" intent extra and is passed on by
         // the continue button.
         idAcidenteTrabalho = Funcoes.getValorUUID(getIntent().getStringExtra("idAcidenteTrabalho"));

         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());

         // The standard id is read from preferences under the client parameter for the factor
         // checklist. When it is missing, "" is given to getValorUUID.
         UUID idNorma = Funcoes.getValorUUID(prefs.getString(Preferencias.getParametroCliente(ClienteParametro.TIPO_CHECKLIST_FATORES), ""));

         // When no standard id results, the notice is shown and the adapter keeps whatever it held
         // before.
         if (idNorma == null) {
            tvSemConfiguracaoFatoresCausaRaiz.setVisibility(View.VISIBLE);
            tvListaVazia.setVisibility(View.GONE);
            return;
         } else {
            tvSemConfiguracaoFatoresCausaRaiz.setVisibility(View.GONE);
         }

         List<AcidenteCausaGrupoDTO> grupos = listarGruposPorIdNormaEPreencherQuantidades(idAcidenteTrabalho, idNorma);

         // isEmpty treats null and an empty list alike: a toast and the empty label are shown, and
         // the adapter is not updated.
         if (CollectionUtils.isEmpty(grupos)) {
            Toast.makeText(getApplicationContext(), "Nenhum grupo encontrado, verifique a sua conexão para importacão e abra a tela novamente", Toast.LENGTH_LONG).show();
            tvListaVazia.setVisibility(View.VISIBLE);
            return;
         }

         if (grupos.isEmpty()) {
            if (tvSemConfiguracaoFatoresCausaRaiz.getVisibility() != View.VISIBLE) {
               tvListaVazia.setVisibility(View.VISIBLE);
            } else {
               tvListaVazia.setVisibility(View.GONE);
            }
         } else {
            tvListaVazia.setVisibility(View.GONE);
         }

         grupoCausaRaizAdapter.setCausaGrupos(grupos);
         grupoCausaRaizAdapter.setIdAcidenteTrabalho(Funcoes.getValorUUID(getIntent().getStringExtra("idAcidenteTrabalho")));
         grupoCausaRaizAdapter.notifyDataSetChanged();

      } catch (SQLException e) {
         Crashlytics.logException(e);
         Toast.makeText(getApplicationContext(), "Erro ao carregar os grupos de causa raiz, abra a tela novamente", Toast.LENGTH_LONG).show();
      }
   }

   /**
    * For each group of the standard, the accident's causes are joined to checklist items filtered
    * by that group. A cause is therefore counted in the group its checklist item belongs to. This
    * runs one query per group.
    */
   private List<AcidenteCausaGrupoDTO> listarGruposPorIdNormaEPreencherQuantidades(UUID idAcidente, UUID idNorma) throws SQLException {
      // The cast needs the DAO registered for Grupo to be a GrupoDao; otherwise it throws
      // ClassCastException.
      GrupoDao daoGrupo = (GrupoDao) DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Grupo.class);
      Dao<Checklist, UUID> daoChecklist = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Checklist.class);
      Dao<AcidenteCausa, UUID> daoAcidenteCausa = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteCausa.class);

      List<Grupo> grupos = daoGrupo.queryForEq("idNorma", idNorma);

      List<AcidenteCausaGrupoDTO> causasGrupos = new ArrayList<>();

      for (Grupo grupo : grupos) {

         QueryBuilder<Checklist, UUID> queryBuilderChecklist = daoChecklist.queryBuilder();
         QueryBuilder<AcidenteCausa, UUID> queryBuilderAcidenteCausa = daoAcidenteCausa.queryBuilder();
         queryBuilderChecklist.where().eq("idGrupo", grupo.getId());
         queryBuilderAcidenteCausa.where().eq("idAcidente", idAcidente);
         queryBuilderAcidenteCausa.join(queryBuilderChecklist);
         List<AcidenteCausa> acidenteCausas = queryBuilderAcidenteCausa.query();
         causasGrupos.add(new AcidenteCausaGrupoDTO(grupo, acidenteCausas));
      }
      return causasGrupos;
   }

   @Override
   public void onBackPressed() {
      // Counts the groups whose valid() is false. For example, 3 gives "3 grupos sem causa
      // definida" and 1 gives "1 grupo". The dialog's only button closes it and leaves the screen
      // open.
      int gruposSemCausa = 0;
      for (AcidenteCausaGrupoDTO causaGrupoAtual : grupoCausaRaizAdapter.getCausaGrupos()) {
         if (!causaGrupoAtual.valido()) {
            gruposSemCausa++;
         }
      }
      if (gruposSemCausa == 0) {
         super.onBackPressed();
         return;
      }
      new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle("Todos grupos devem possuir causa")
            .setMessage(String.format("%s grupo%s sem causa definida. Acesse e defina ao menos 1 causa raiz para cada grupo", gruposSemCausa, gruposSemCausa > 1 ? "s" : ""))
            .setNegativeButton(R.string.voltar, null)
            .show();
   }

   @Override
   public void onClick(View view) {
      switch (view.getId()) {
         case R.id.btnContinuar:
            Intent intent = new Intent(this, EquipeAnaliseActivity.class);
            // The same id string is sent under two extra keys.
            intent.putExtra("idAcidenteTrabalho", Funcoes.getStringUUID(idAcidenteTrabalho));
            intent.putExtra("parametro_id_acidente_trabalho", Funcoes.getStringUUID(idAcidenteTrabalho));
            startActivity(intent);
            break;
      }
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      contentView = R.layout.analise_causa_raiz_activity;
      super.onCreate(savedInstanceState);
      rvGruposCausaRaiz = findViewById(R.id.rvGruposCausaRaiz);
      grupoCausaRaizAdapter = new GrupoCausaRaizAdapter(this);
      rvGruposCausaRaiz.setAdapter(grupoCausaRaizAdapter);
      rvGruposCausaRaiz.setLayoutManager(new LinearLayoutManager(this));
      rvGruposCausaRaiz.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
      tvListaVazia = findViewById(R.id.tvListaVazia);
      tvSemConfiguracaoFatoresCausaRaiz = findViewById(R.id.tvSemConfiguracaoFatoresCausaRaiz);
      btnContinuar = findViewById(R.id.btnContinuar);
      btnContinuar.setOnClickListener(this);
      // The views above must be found first because carregarCampos changes their visibility. With
      // onResume also loading, the first display loads twice.
      carregarCampos();
      setTitle(getResources().getString(R.string.analise_de_causa_raiz));
   }

   public static AnaliseCausaRaizActivity newInstance() {
      return new AnaliseCausaRaizActivity();
   }

   @Override
   protected void onResume() {
      // Reloads on every resume so the groups and causes reflect changes saved while another
      // screen was in front.
      carregarCampos();
      super.onResume();
   }

   public RecyclerView getRvGruposCausaRaiz() {
      return rvGruposCausaRaiz;
   }
}
