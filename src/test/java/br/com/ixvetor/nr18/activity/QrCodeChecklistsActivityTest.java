/*
 * Opens the environment QR link as the host would and checks each path the QR screen takes.
 * abrirLink builds the view intent, confirms the app's intent filter resolves it to
 * QrCodeChecklistsActivity and then starts that activity; ambiente finds an environment of the
 * selected project by name. Each test first builds a project with one checklist through
 * projetoComChecklist. It then grants or withholds location permission, changes the last
 * checklist, the user's project link or the user's permissions, and reads the resulting dialog,
 * message or next screen.
 */
package br.com.ixvetor.nr18.activity;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.mensagem;
import static br.com.ixvetor.nr18.activity.ExportacaoChecklistTest.exportarSemAssinaturas;
import static br.com.ixvetor.nr18.activity.ListagemChecklistValorActivityTest.lista;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.botaoDialogo;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.projetoComChecklist;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.proxima;
import static br.com.ixvetor.nr18.activity.SetoresActivityTest.texto;
import static br.com.ixvetor.nr18.activity.SetoresActivityTest.titulo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.adapter.ChecklistSetorAdapter;
import br.com.ixvetor.nr18.bean.ChecklistHistorico;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.checklist.ChecklistHistoricoService;
import br.com.ixvetor.nr18.dao.ChecklistValorDao;
import br.com.ixvetor.nr18.setor.SetorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidor.Servidor;

/**
 * The QR code on an environment: a link that starts a new checklist for that environment alone,
 * after the checks on permission, project access, location and the last checklist.
 */
@RunWith(RobolectricTestRunner.class)
public class QrCodeChecklistsActivityTest {

    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /** The link the QR code carries, opened as the host does: the activity its intent filter names. */
    static QrCodeChecklistsActivity abrirLink(String parametros) {
        // The link's scheme, host and path must match the activity's intent filter. The BROWSABLE
        // category matches how a browser hands a link over, and setting the package limits the
        // lookup to this app.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.inspecoes.example/inspecao?" + parametros));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        link.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity returns null when no filter matches, which the first assertion reports;
        // the second assertion fails if another activity of the app claims the link.
        android.content.pm.ResolveInfo alvo = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertNotNull("o filtro do link", alvo);
        assertEquals(QrCodeChecklistsActivity.class.getName(), alvo.activityInfo.name);
        return Robolectric.buildActivity(QrCodeChecklistsActivity.class, link).setup().get();
    }

    static Setor ambiente(String nome) {
        // Throws NoSuchElementException when the selected project has no environment with exactly
        // this name.
        return new SetorService().listarPorIdProjeto(Moblean.getIdProjetoSelecionado()).stream().filter(s -> nome.equals(s.getNome())).findFirst().get();
    }

    @Test
    public void linkDoAmbienteExportaOChecklistAbertoEIniciaUmSoDoAmbiente() {
        servidor = ServidorDeTeste.iniciar();
        projetoComChecklist(servidor);
        Setor estrutura = ambiente("Estrutura e periferia");

        // No location permission yet: the app asks; granted, "Tentar novamente" goes on.
        QrCodeChecklistsActivity qr = abrirLink("environmentId=" + estrutura.getId());
        // The screen shows the project and environment from the link at once. Without location
        // permission it asks first, and once the permission is granted the retry button resumes
        // the checks.
        assertEquals("Estabelecimento: Obra Centro", texto(qr.getWindow().getDecorView(), R.id.tvEstablishment));
        assertEquals("Ambiente: Estrutura e periferia", texto(qr.getWindow().getDecorView(), R.id.tvEnvironment));
        assertEquals(qr.getString(R.string.titulo_permissao_localizacao), titulo());
        botaoDialogo(DialogInterface.BUTTON_POSITIVE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        clicar(qr, R.id.retry);

        // The last checklist was never exported: the link offers to export it first.
        assertEquals(qr.getString(R.string.nao_permitido_iniciar_checklist), titulo());
        // The checklist left by projetoComChecklist was never exported, so the screen refuses to
        // start a new one, and its positive button opens the checklist export.
        botaoDialogo(DialogInterface.BUTTON_POSITIVE);
        Intent intentExportacao = proxima(qr, ExportacaoActivity.class);
        assertEquals(ExportacaoActivity.TIPO_EXPORTACAO_CHECKLIST, intentExportacao.getStringExtra(ExportacaoActivity.PARAMETRO_TIPO_EXPORTACAO));
        ExportacaoActivity exportacao = Robolectric.buildActivity(ExportacaoActivity.class, intentExportacao).setup().get();
        // The last history is read before the export so that its id can later be compared with the
        // history the link starts.
        ChecklistHistorico exportado = new ChecklistHistoricoService().localizarUltimoHistorico(Moblean.getIdProjetoSelecionado());
        exportarSemAssinaturas(exportacao);
        // Closes the export's finished dialog; only the result code is handed back, with no
        // intent.
        botaoDialogo(DialogInterface.BUTTON_NEUTRAL);
        shadowOf(qr).receiveResult(intentExportacao, shadowOf(exportacao).getResultCode(), null);

        // Exported just now: the new checklist holds only this environment.
        SetoresActivity setores = Robolectric.buildActivity(SetoresActivity.class, proxima(qr, SetoresActivity.class)).setup().get();
        // After the export the QR screen goes on to the environments screen. The new history
        // differs from the exported one and holds a single environment, the one from the link,
        // which the list shows alone; the server still holds a single history record.
        ChecklistHistorico novo = new ChecklistHistoricoService().localizarUltimoHistorico(Moblean.getIdProjetoSelecionado());
        assertTrue(!exportado.getId().equals(novo.getId()));
        assertEquals(1, new ChecklistValorDao().contarSetor(novo));
        ChecklistSetorAdapter adapter = (ChecklistSetorAdapter) lista(setores, R.id.rvSetores).getAdapter();
        assertEquals(1, adapter.getItemCount());
        assertEquals("Estrutura e periferia", adapter.getSetores().get(0).getNome());
        assertEquals(1, servidor.loja().todos("checklist_historico").size());
    }

    @Test
    public void linkSemAmbienteAmbienteDesconhecidoSemAcessoESemPermissaoSaoRecusados() {
        servidor = ServidorDeTeste.iniciar();
        projetoComChecklist(servidor);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // No environment in the link: a notification, and the main screen.
        QrCodeChecklistsActivity semAmbiente = abrirLink("obra=1");
        // A link without environmentId is refused: the main screen is started and a notification,
        // looked up by its id, carries the invalid-code text.
        assertEquals(PrincipalActivity.class.getName(), shadowOf(semAmbiente).getNextStartedActivity().getComponent().getClassName());
        android.app.NotificationManager notificacoes = (android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals("QR Code de inspeção inválido.", shadowOf(notificacoes).getNotification(32).extras.getString(android.app.Notification.EXTRA_TEXT));

        // A random id matches no local environment, so the screen shows a message and marks the
        // environment as not loaded.
        QrCodeChecklistsActivity desconhecido = abrirLink("environmentId=" + java.util.UUID.randomUUID());
        assertEquals("Setor não carregado para o usuário", mensagem(desconhecido));
        assertEquals("Ambiente: Não carregado", texto(desconhecido.getWindow().getDecorView(), R.id.tvEnvironment));

        // The user's link to the project removed on this device: no access.
        Setor estrutura = ambiente("Estrutura e periferia");
        // Removing the user's link to the selected project on the device is enough to fail the
        // access check, even for a real environment.
        new br.com.ixvetor.nr18.dao.UsuarioProjetoDao().excluirDeProjeto(Moblean.getIdProjetoSelecionado());
        assertEquals("Usuário sem acesso a esse estabelecimento", mensagem(abrirLink("environmentId=" + estrutura.getId())));

        // Without the permission to start checklists (taken away on the portal, then signed in again).
        com.fasterxml.jackson.databind.node.ObjectNode usuario = servidor.loja().todos("usuario").get(0);
        // Removes the start-checklist permission code from the first stored user on the server and
        // saves that user under its client; reopening the app then signs in again and fetches the
        // reduced permissions. Entries are dropped through the iterator's remove, which works
        // while the array is being walked.
        java.util.Iterator<com.fasterxml.jackson.databind.JsonNode> permissoes = usuario.withArray("permissoes").elements();
        while (permissoes.hasNext()) {
            if (permissoes.next().path("codigo").asInt() == br.com.ixvetor.nr18.bean.Permissao.GERAR_NOVO_CHECKLIST_VAZIO) {
                permissoes.remove();
            }
        }
        servidor.loja().salvar("usuario", usuario.path("idCliente").asText(), usuario);
        PrincipalActivityTest.reabrir();
        assertEquals("Usuário sem permissão para criar checklists", mensagem(abrirLink("environmentId=" + estrutura.getId())));
    }

    @Test
    public void checklistExportadoHaMaisDe15MinutosPedeConfirmacao() {
        servidor = ServidorDeTeste.iniciar();
        projetoComChecklist(servidor);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ChecklistHistoricoService servico = new ChecklistHistoricoService();
        ChecklistHistorico anterior = servico.localizarUltimoHistorico(Moblean.getIdProjetoSelecionado());
        // Moves the last checklist's filling time 20 minutes back (20 × 60000 ms), past the 15
        // minutes in the test name, so the link shows the read-before-continuing confirmation.
        anterior.setDataHoraPreenchimento(new java.util.Date(System.currentTimeMillis() - 20 * 60000));
        servico.salvar(anterior);

        Setor acessos = ambiente("Acessos e circulação");
        QrCodeChecklistsActivity qr = abrirLink("environmentId=" + acessos.getId());
        assertEquals(qr.getString(R.string.leia_antes_de_continuar), titulo());
        // The dialog is held before the taps so its state can be checked. A positive tap with the
        // checkbox unticked leaves it showing with a message to tick it; once ticked, the same tap
        // goes on to the environments screen with a new history of one environment.
        androidx.appcompat.app.AlertDialog confirmacao = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        botaoDialogo(DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmacao.isShowing());
        assertEquals(qr.getString(R.string.marque_checkbox_para_continuar), mensagem(qr));
        ((android.widget.CheckBox) confirmacao.findViewById(R.id.ckConfirmacao)).setChecked(true);
        botaoDialogo(DialogInterface.BUTTON_POSITIVE);
        proxima(qr, SetoresActivity.class);
        ChecklistHistorico novo = servico.localizarUltimoHistorico(Moblean.getIdProjetoSelecionado());
        assertTrue(!anterior.getId().equals(novo.getId()));
        assertEquals(1, new ChecklistValorDao().contarSetor(novo));
    }
}
