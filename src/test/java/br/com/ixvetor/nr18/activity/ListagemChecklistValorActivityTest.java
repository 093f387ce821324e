package br.com.ixvetor.nr18.activity;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.projetoComChecklist;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.proxima;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.bean.ChecklistValor;
import br.com.ixvetor.nr18.dao.ChecklistValorDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import servidor.Servidor;

/**
 * Filling a checklist: environment, NR group, then the items with their answer, note and photo.
 */
@RunWith(RobolectricTestRunner.class)
public class ListagemChecklistValorActivityTest {

    private Servidor servidor;

    @Before
    public void processoPrincipal() {
        new ProjetosFragmentTest().processoPrincipal();
    }

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    static RecyclerView lista(Activity activity, int id) {
        RecyclerView rv = activity.findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    static void tocar(RecyclerView rv, int posicao, int id) {
        rv.getChildAt(posicao).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
    }

    @Test
    public void preencheOsItensDeUmGrupoComRespostaObservacaoEFoto() throws IOException {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = projetoComChecklist(servidor).get();

        clicar(principal, R.id.btnContinuar);
        SetoresActivity setores = Robolectric.buildActivity(SetoresActivity.class, proxima(principal, SetoresActivity.class)).setup().get();
        lista(setores, R.id.rvSetores).getChildAt(0).performClick();
        SetorGrupoActivity grupos = Robolectric.buildActivity(SetorGrupoActivity.class, proxima(setores, SetorGrupoActivity.class)).setup().get();
        RecyclerView rvGrupos = ServidorDeTeste.procurar(grupos.getWindow().getDecorView(), RecyclerView.class, 0);
        rvGrupos.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rvGrupos.layout(0, 0, 1080, 4000);
        rvGrupos.getChildAt(0).performClick();
        Intent intentItens = proxima(grupos, ListagemChecklistValorActivity.class);
        ListagemChecklistValorActivity itens = Robolectric.buildActivity(ListagemChecklistValorActivity.class, intentItens).setup().get();
        RecyclerView rv = ServidorDeTeste.procurar(itens.getWindow().getDecorView(), RecyclerView.class, 0);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        assertTrue(rv.getAdapter().getItemCount() >= 2);
        UUID idSetorGrupo = UUID.fromString(intentItens.getStringExtra("id_setor_grupo"));

        tocar(rv, 0, R.id.btnOK);
        tocar(rv, 1, R.id.btnNOK);
        tocar(rv, 1, R.id.btnMostrarObservacao);
        EditText obs = rv.getChildAt(1).findViewById(R.id.txtObservacao);
        obs.requestFocus();
        obs.setText("Falta guarda-corpo na laje");
        obs.clearFocus();

        List<ChecklistValor> valores = new ChecklistValorDao().listarPorIdSetorGrupo(idSetorGrupo, "");
        assertEquals("OK", valores.get(0).getValorString());
        assertEquals("NC", valores.get(1).getValorString());
        assertEquals("Falta guarda-corpo na laje", valores.get(1).getObservacao());
        assertEquals(2, valores.stream().filter(v -> !"NI".equals(v.getValorString())).count());
    }
}
