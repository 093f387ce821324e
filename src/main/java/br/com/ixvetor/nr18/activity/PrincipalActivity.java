/*
 * Hosts the app's main screen: a navigation drawer that swaps one listing fragment into
 * R.id.frameAtivo, and a header button that switches the drawer between the feature menu and a
 * project list grouped by client. onCreate binds the views, shows or hides feature items by the
 * user's permissions and restores the last screen from preferences; on a fresh start it also
 * launches background imports, user synchronisation and the update, contract and tutorial prompts.
 * Selecting a drawer item only records fragmentAtivo; the fragment is committed when the drawer
 * closes or by the trocarPara helpers. The tag on btnMostrarProjetos records which menu is
 * inflated. escreverStatus and onResult bring import and notification outcomes back into the
 * drawer.
 */
package br.com.ixvetor.nr18.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.acao.ListagemAcaoFragment;
import br.com.ixvetor.nr18.ajuda.AjudaActivity;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.nr18.cat.ListagemAcidenteFragment;
import br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragment;
import br.com.ixvetor.nr18.dao.ObraDao;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.ApiResultDispatcher;
import br.com.ixvetor.nr18.ips.IpsListagemFragment;
import br.com.ixvetor.nr18.log.Localizacao;
import br.com.ixvetor.nr18.notificacao.Notificacao;
import br.com.ixvetor.nr18.notificacao.NotificacaoListagemFragment;
import br.com.ixvetor.nr18.notificacao.NotificacaoService;
import br.com.ixvetor.nr18.notificacao.NotificacaoToolbar;
import br.com.ixvetor.nr18.pdf_norma.ListagemPdfNormaFragment;
import br.com.ixvetor.nr18.projeto.ProjetoActivity;
import br.com.ixvetor.nr18.projeto.SearchableEstabelecimentoActivity;
import br.com.ixvetor.nr18.promocao.IndicacaoConviteActivity;
import br.com.ixvetor.nr18.service_order.ServiceOrderListingFragment;
import br.com.ixvetor.nr18.threads.ThreadImportacao;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragment;
import br.com.ixvetor.nr18.treinamento.TreinamentoRealizadoListagemFragment;
import br.com.ixvetor.nr18.usuario.ProfileActivity;
import br.com.ixvetor.nr18.usuario.UsuarioService;
import br.com.ixvetor.onsafety.inspecao_fotografica.activity.InspecaoFotograficaFragment;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.socket.Transferencia;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MyFirebaseAnalytics;
import br.com.ixvetor.utils.Preferencias;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class PrincipalActivity extends BaseActivityListagem implements NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener, ApiInterface {
    /**
     * Tag values kept on btnMostrarProjetos to record which menu the drawer holds; onClick,
     * escreverStatus and atualizarProjetosPermitidos read the tag to decide whether to close,
     * refresh or rebuild the project list.
     */
    private static final String TAG_SELECAO_PROJETO = "projeto";
    private static final String TAG_SELECAO_MENU = "menu";
    /**
     * Request codes that onActivityResult matches. Each value must stay distinct from the other
     * codes handled there.
     */
    private static final int REQUEST_CODE_COMPLEMENTO_CADASTRO = 2;
    private static final int REQUEST_CODE_CADASTRO_PROJETO = 1;
    private NavigationView navigationView;
    /**
     * Fragment chosen by the last navigation. Assigning it does not change the screen; it is only
     * committed to R.id.frameAtivo in onDrawerClosed, trocarParaFragmentInicial and the two
     * trocarPara helpers.
     */
    private BaseFragment fragmentAtivo;
    /**
     * Supplies the unread-notification count used for the badges and the latest alert shown in
     * onResult.
     */
    private NotificacaoService notificacaoService = new NotificacaoService();
    /**
     * Armed by the first back press and cleared by a handler 1000 ms later; a second press while
     * it is true ends the process.
     */
    private boolean botaoVoltarSegundoClique;
    private DrawerLayout drawerPrincipal;
    private ImageView btnMostrarProjetos;
    private FloatingActionButton fabNovo;
    private TextView tvSejaCliente;
    private NotificacaoToolbar notificacaoToolbar;
    private TextView tvNotificacaoNavigationView;
    /**
     * Projects shown in the drawer's project list. Null until abrirSelecaoProjeto loads it on
     * demand or atualizarProjetosPermitidos reloads it; onNavigationItemSelected matches project
     * items against this list.
     */
    private List<Obra> projetos;
    private Transferencia transferencia;
    /**
     * Holds the inflated counter layout used as the action view of the notification item;
     * desenharIconeItemNavigationView replaces it with a freshly inflated layout on each call.
     */
    private ConstraintLayout tvContadorNotificacao;

    /**
     * Receives the outcome of an operation; tipoOperacao is not consulted. Failure and offline
     * show the given message, or a default text when the message is null or empty. Success
     * re-enables the refresh item and, only when a message came with it, shows that message,
     * reloads the project list, refreshes the trial banner and reapplies the permission rules to
     * the feature menu.
     */
    @Override
    public void escreverStatus(TipoOperacao tipoOperacao, StatusOperacao status, String mensagem) {
        switch (status) {
            case FALHA:
            case OFFLINE:
                if (mensagem == null || mensagem.isEmpty()) {
                    Funcoes.mostrarMensagem(this, R.string.falha_ao_comunicar_com_servidor);
                    return;
                }
                Funcoes.mostrarMensagem(this, mensagem);
                return;
            case SUCESSO:
                // Re-enabled before the message check, so even a success without a message
                // restores the refresh item that onNavigationItemSelected disabled when the import
                // started.
                habilitarBotaoAtualizarProjeto(true);
                if (mensagem == null || mensagem.isEmpty()) {
                    return;
                }
                Funcoes.mostrarMensagem(this, mensagem);
                atualizarProjetosPermitidos();
                notificarTempoAvaliacao();
                // While the drawer shows the project list, the feature items belong to the other
                // menu resource, so their visibility is only re-evaluated while the feature menu
                // is inflated; fecharSelecaoProjeto calls habilitarMenus when the feature menu
                // comes back.
                if (!TAG_SELECAO_PROJETO.equals(btnMostrarProjetos.getTag())) {
                    habilitarMenus();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Replaces the drawer menu with the project menu and adds one submenu for each run of
     * consecutive projects that share a client. Grouping relies on the list order: for projects
     * A(c1), B(c1), C(c2) it builds submenus c1 {A, B} and c2 {C}, but A(c1), C(c2), B(c1) would
     * give c1 twice. Item ids are the hashCode of each project UUID, and onNavigationItemSelected
     * matches them back the same way.
     */
    private void abrirSelecaoProjeto(View view) {
        ((ImageView) view).setImageResource(R.drawable.ic_keyboard_arrow_up);
        Menu menu = this.navigationView.getMenu();
        menu.clear();
        this.navigationView.inflateMenu(R.menu.nav_drawer_projetos);
        // Loaded only on first use; after that the list is refreshed only through
        // atualizarProjetosPermitidos.
        if (this.projetos == null) {
            projetos = new ObraDao().listar();
        }
        UUID idCliente = null;
        Menu menuClienteAtivo = null;
        for (Obra obra : this.projetos) {
            // A new submenu starts whenever the client id differs from the previous project's.
            // idCliente is null on the first pass, so the first project always opens a submenu.
            if (idCliente == null || !idCliente.equals(obra.getIdCliente())) {
                idCliente = obra.getIdCliente();
                // The submenu id is the client UUID's hashCode and its order is 2. A placeholder
                // title is used when the client object was not loaded with the project.
                menuClienteAtivo = menu.addSubMenu(R.id.nav_grupo_projetos, obra.getIdCliente().hashCode(), 2,
                        obra.getCliente() != null ? obra.getCliente().getNome() : "Cliente não carregado");
            }
            // Project items get order 0 and are added to the current client's submenu.
            // menuClienteAtivo is set on the first iteration, so it is never null here.
            menuClienteAtivo.add(R.id.nav_grupo_projetos, obra.getId().hashCode(), 0, obra.getNome()).setIcon(R.drawable.ic_keyboard_arrow_right);
        }
        // Marks project mode, so the next click on the button closes the list and escreverStatus
        // skips habilitarMenus.
        view.setTag(TAG_SELECAO_PROJETO);
        UUID idProjetoSelecionado = Moblean.getIdProjetoSelecionado();
        if (idProjetoSelecionado == null) {
            return;
        }
        // Menu.findItem also searches submenus, so the selected project is found inside its client
        // group and shown as checked.
        MenuItem itemSelecionadoMenu = menu.findItem(idProjetoSelecionado.hashCode());
        if (itemSelecionadoMenu != null) {
            itemSelecionadoMenu.setChecked(true);
        }
    }

    /**
     * Starts the first stage of the guided tour. It runs only while the tutorial preference flag
     * is true and the user is not a paying customer. There are three targets: a centred
     * introduction, the toolbar navigation icon and the project button. Stepping past them opens
     * the drawer, switches it to the project list and then hands over to abrirTutorialMenu.
     */
    private void abrirTutorial() {
        SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        if (!preferencias.getBoolean(Preferencias.getApresentarTutorialInicio(), false)) {
            return;
        }
        if (Moblean.getUsuarioLogado().isClientePagante()) {
            return;
        }
        MyFirebaseAnalytics.logEventoFirebase("tutorial_begin");
        List<TapTarget> targets = new ArrayList<>();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The bounds form a zero-size rectangle, a point at half the width and a quarter of the
        // height. For a 1080x1920 display it is at (540, 480). The introduction's id is -1, so the
        // step listener never acts on it.
        targets.add(Funcoes.configurarTutorial(-1, TapTarget.forBounds(new Rect(size.x / 2, size.y / 4, size.x / 2, size.y / 4), "Você iniciou o tutorial do Prumo"
                        , "Vamos fazer um tour.\nVou te mostrar as partes mais interessantes. Clique no círculo branco..."))
                .icon(ContextCompat.getDrawable(this, R.drawable.ic_play))
                .targetCircleColor(R.color.branco)
                .transparentTarget(false));
        targets.add(Funcoes.configurarTutorial(toolbar.getId(),
                TapTarget.forToolbarNavigationIcon(toolbar, "Vamos começar", "Todas as funcionalidades do seu Prumo podem ser acessadas a partir deste menu")));
        targets.add(Funcoes.configurarTutorial(btnMostrarProjetos.getId(),
                TapTarget.forView(btnMostrarProjetos, "Mostre seus estabelecimentos",
                        "A coleta de dados no Prumo é feita para um Projeto, veja seus projetos ativos clicando aqui")));
        TapTargetSequence sequence = new TapTargetSequence(this).targets(targets);
        sequence.listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {

            }

            @Override
            public void onSequenceStep(TapTarget tapTarget, boolean b) {
                // The ids compared here are the ones given to configurarTutorial for the toolbar
                // and button targets. Reaching the toolbar target opens the drawer, so the next
                // target, inside the drawer header, is visible.
                if (tapTarget.id() == toolbar.getId()) {
                    drawerPrincipal.openDrawer(GravityCompat.START);
                } else if (tapTarget.id() == btnMostrarProjetos.getId()) {
                    // performClick goes through onClick to abrirSelecaoProjeto, which inflates the
                    // project menu. abrirTutorialMenu is posted so it runs after the current
                    // message, giving the new menu items a chance to exist as views that
                    // findViewsWithText can find.
                    btnMostrarProjetos.performClick();
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            abrirTutorialMenu();
                        }
                    });
                }
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {

            }
        });

        sequence.start();
    }

    /**
     * Second stage of the tour, gated by the same preference flag. With no projects it points at
     * the create item, found by its content description. Otherwise it points at a view whose text
     * contains the first project's name. If no view is found it shows a toast and stops, leaving
     * the flag set.
     */
    private void abrirTutorialMenu() {
        SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        if (!preferencias.getBoolean(Preferencias.getApresentarTutorialInicio(), false)) {
            return;
        }
        List<TapTarget> targets = new ArrayList<>();
        ArrayList<View> views = new ArrayList<>();
        // projetos is expected to be loaded here. Both callers, the tutorial step after
        // abrirSelecaoProjeto and onActivityResult after atualizarProjetosPermitidos, fill it
        // first.
        if (projetos.isEmpty()) {
            navigationView.findViewsWithText(views, "nav_criar_projeto", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            if (views.isEmpty()) {
                Toast.makeText(this, "Clique em criar estabelecimento", Toast.LENGTH_LONG).show();
                return;
            }
            targets.add(Funcoes.configurarTutorial(R.id.nav_criar_projeto, TapTarget.forView(views.get(0), "Vamos criar nosso primeiro estabelecimento", "Você ainda não possui um estabelecimento, vamos criar um")));
        } else {
            // Matching is a case-insensitive containment test, so several views can match (for
            // example a project name contained in another). The last match in the list is used as
            // the target.
            navigationView.findViewsWithText(views, projetos.get(0).getNome(), View.FIND_VIEWS_WITH_TEXT);
            if (views.isEmpty()) {
                Toast.makeText(this, "Clique em criar estabelecimento", Toast.LENGTH_LONG).show();
                return;
            }
            targets.add(Funcoes.configurarTutorial(-1, TapTarget.forView(views.get(views.size() - 1), "Selecione um estabelecimento e começe a usar")));
        }
        new TapTargetSequence(this).targets(targets).listener(new TapTargetSequence.Listener() {
            // Set only when a project target was stepped through. The create-project path leaves
            // it false, so the flag survives and the tour can resume after the first project is
            // saved: onActivityResult calls abrirTutorialMenu when exactly one project exists.
            boolean finalizar = false;

            @Override
            public void onSequenceFinish() {
                // Clearing the flag here is what stops both tutorial stages from showing again.
                // abrirTutorial and abrirTutorialMenu both return early once it is false.
                if (finalizar) {
                    PreferenceManager.getDefaultSharedPreferences(Moblean.getContext())
                            .edit()
                            .putBoolean(Preferencias.getApresentarTutorialInicio(), false).apply();
                    MyFirebaseAnalytics.logEventoFirebase("tutorial_complete");
                }
            }

            // Notificamos qual tap target foi apresentado.
            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                // Reaching the create target opens project creation directly; its result comes
                // back in onActivityResult under REQUEST_CODE_CADASTRO_PROJETO.
                if (lastTarget.id() == R.id.nav_criar_projeto) {
                    criarProjeto();
                } else {
                    finalizar = true;
                }
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {

            }
        }).start();
    }

    /**
     * Opens the "link" extra of the launching intent with ACTION_VIEW when present, and reports
     * whether it did. onCreate ignores the return value and goes on building the screen in any
     * case.
     */
    private boolean abrirUrlNotificacao() {
        if (getIntent() == null || !getIntent().hasExtra("link")) {
            return false;
        }
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(getIntent().getStringExtra("link"))));
        return true;
    }

    /**
     * verificarPermissaoComAlerta shows its own alert when the permission is missing. A false
     * result tells onNavigationItemSelected that nothing was started, so it returns without
     * closing the drawer or saving a screen.
     */
    private boolean criarProjeto() {
        if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(this, Permissao.ESTABELECIMENTO_CADASTRAR)) {
            return false;
        }
        startActivityForResult(new Intent(this, ProjetoActivity.class), REQUEST_CODE_CADASTRO_PROJETO);
        return true;
    }

    /**
     * Puts the same count text on the toolbar badge and on the drawer item's counter and shows the
     * counter.
     */
    private void definirIconesVisiveis(String countText) {
        this.notificacaoToolbar.setBadgeEnabled(true);
        this.notificacaoToolbar.setBadgeText(countText);
        this.tvNotificacaoNavigationView.setEnabled(true);
        this.tvNotificacaoNavigationView.setText(countText);
        this.tvContadorNotificacao.setVisibility(View.VISIBLE);
    }

    /**
     * Returns at once if the drawer already shows the feature menu, because onDrawerClosed calls
     * this on every close. Otherwise it re-inflates the feature menu, re-checks the item of the
     * active fragment (inflation resets the checked state) and reapplies permission visibility.
     */
    private void fecharSelecaoProjeto(View view) {
        if (TAG_SELECAO_MENU.equals(view.getTag())) {
            return;
        }
        ((ImageView) view).setImageResource(R.drawable.ic_keyboard_arrow_down);
        view.setTag(TAG_SELECAO_MENU);
        navigationView.getMenu().clear();
        this.navigationView.inflateMenu(R.menu.nav_drawer_principal);
        MenuItem itemAcessado = null;
        if (this.fragmentAtivo instanceof ProjetosFragment) {
            itemAcessado = this.navigationView.getMenu().findItem(R.id.nav_checklist);
        } else if (this.fragmentAtivo instanceof ListagemInspecaoVisualItemFragment) {
            itemAcessado = this.navigationView.getMenu().findItem(R.id.nav_rotas);
        } else if (this.fragmentAtivo instanceof InspecaoFotograficaFragment) {
            itemAcessado = this.navigationView.getMenu().findItem(R.id.nav_inspecao_fotografica);
        } else if (this.fragmentAtivo instanceof TrabalhadorListagemFragment) {
            itemAcessado = this.navigationView.getMenu().findItem(R.id.nav_trabalhadores);
        } else if (this.fragmentAtivo instanceof ListagemControleEpiFragment) {
            itemAcessado = this.navigationView.getMenu().findItem(R.id.nav_controle_epi);
        } else if (this.fragmentAtivo instanceof ListagemCondicaoAmbientalFragment) {
            itemAcessado = this.navigationView.getMenu().findItem(R.id.nav_condicao_ambiental);
        } else if (this.fragmentAtivo instanceof ListagemAcidenteFragment) {
            itemAcessado = this.navigationView.getMenu().findItem(R.id.nav_cat);
        } else if (this.fragmentAtivo instanceof ListagemPdfNormaFragment) {
            itemAcessado = this.navigationView.getMenu().findItem(R.id.nav_normas);
        } else if (this.fragmentAtivo instanceof ListagemAcaoFragment) {
            itemAcessado = this.navigationView.getMenu().findItem(R.id.nav_acao);
        } else if (this.fragmentAtivo instanceof TreinamentoRealizadoListagemFragment && !((TreinamentoRealizadoListagemFragment) this.fragmentAtivo).isTypeDds()) {
            itemAcessado = this.navigationView.getMenu().findItem(R.id.nav_treinamento);
        } else if (this.fragmentAtivo instanceof TreinamentoRealizadoListagemFragment) {
            itemAcessado = this.navigationView.getMenu().findItem(R.id.nav_dds);
        } else if (this.fragmentAtivo instanceof IpsListagemFragment) {
            itemAcessado = this.navigationView.getMenu().findItem(R.id.nav_ips);
        } else if (this.fragmentAtivo instanceof ServiceOrderListingFragment) {
            itemAcessado = this.navigationView.getMenu().findItem(R.id.nav_service_order);
        } else if (this.fragmentAtivo instanceof NotificacaoListagemFragment) {
            itemAcessado = this.navigationView.getMenu().findItem(R.id.nav_notificacao);
        }
        if (itemAcessado != null) {
            itemAcessado.setChecked(true);
        }
        habilitarMenus();
    }

    /**
     * Does nothing when the refresh item is absent, as while the project list is inflated. The
     * disabled state shows a download icon and an "updating" title until escreverStatus reports
     * success and passes true.
     */
    private void habilitarBotaoAtualizarProjeto(boolean habilitado) {
        MenuItem item = this.navigationView.getMenu().findItem(R.id.nav_atualizar_projetos);
        if (item == null) {
            return;
        }
        if (habilitado) {
            item.setIcon(R.drawable.ic_refresh);
            item.setTitle(R.string.atualizar);
            item.setEnabled(true);
            return;
        }
        item.setIcon(android.R.drawable.stat_sys_download);
        item.setTitle(R.string.atualizando_projetos);
        item.setEnabled(false);
    }

    /**
     * Applies the visibility rules of the feature menu from the logged-in user. Settings and help
     * are hidden for the test-script user, and each screen item follows one permission (the
     * accident item follows either of two). The IPS item gets its title from
     * Moblean.getNomeControleDesvios. It ends by re-inflating the notification counter, because
     * desenharIconeItemNavigationView looks up the notification item in the menu currently
     * inflated.
     */
    private void habilitarMenus() {
        Usuario usuario = Moblean.getUsuarioLogado();
        MenuItem itemConfiguracoes = this.navigationView.getMenu().findItem(R.id.nav_configuracao);
        itemConfiguracoes.setVisible(!usuario.isUsuarioTesteScript());
        this.navigationView.getMenu().findItem(R.id.nav_ajuda).setVisible(!usuario.isUsuarioTesteScript());
        MenuItem menuChecklist = this.navigationView.getMenu().findItem(R.id.nav_checklist);
        menuChecklist.setVisible(usuario.verificarPermissaoSemAlerta(Permissao.INSPECAO_CHECKLIST_VER));
        // A user whose permission list is null or empty still sees the checklist item, whatever
        // the permission check above returned.
        if (Moblean.getUsuarioLogado().getPermissoes() == null || Moblean.getUsuarioLogado().getPermissoes().isEmpty()) {
            menuChecklist.setVisible(true);
        }
        this.navigationView.getMenu().findItem(R.id.nav_rotas).setVisible(usuario.verificarPermissaoSemAlerta(Permissao.INSPECAO_VISUAL_VER));
        this.navigationView.getMenu().findItem(R.id.nav_inspecao_fotografica).setVisible(usuario.verificarPermissaoSemAlerta(Permissao.INSPECAO_FOTOGRAFICA_VER));
        MenuItem itemIps = this.navigationView.getMenu().findItem(R.id.nav_ips);
        itemIps.setVisible(usuario.verificarPermissaoSemAlerta(Permissao.IPS_VER));
        itemIps.setTitle(Moblean.getNomeControleDesvios());
        this.navigationView.getMenu().findItem(R.id.nav_condicao_ambiental).setVisible(usuario.verificarPermissaoSemAlerta(Permissao.CONDICAO_AMBIENTAL_VER));
        this.navigationView.getMenu().findItem(R.id.nav_cat).setVisible(usuario.verificarPermissaoSemAlerta(Permissao.ACIDENTE_VER) || usuario.verificarPermissaoSemAlerta(Permissao.INVESTIGACAO_ACIDENTE_VER));
        this.navigationView.getMenu().findItem(R.id.nav_controle_epi).setVisible(usuario.verificarPermissaoSemAlerta(Permissao.CONTROLE_EPI_CADASTRAR));
        this.navigationView.getMenu().findItem(R.id.nav_acao).setVisible(usuario.verificarPermissaoSemAlerta(Permissao.PLANO_ACAO_VER));
        this.navigationView.getMenu().findItem(R.id.nav_trabalhadores).setVisible(usuario.verificarPermissaoSemAlerta(Permissao.TRABALHADOR_VER));
        this.navigationView.getMenu().findItem(R.id.nav_treinamento).setVisible(usuario.verificarPermissaoSemAlerta(Permissao.TREINAMENTO_VER));
        this.navigationView.getMenu().findItem(R.id.nav_dds).setVisible(usuario.verificarPermissaoSemAlerta(Permissao.DDS_VIEW));
        final MenuItem nav_service_order = this.navigationView.getMenu().findItem(R.id.nav_service_order);
        nav_service_order.setVisible(usuario.verificarPermissaoSemAlerta(Permissao.SERVICE_ORDER_ISSUE));
        desenharIconeItemNavigationView();
        this.navigationView.refreshDrawableState();
    }

    /**
     * Hides the evaluation banner for paying customers. Otherwise it shows either the expired text
     * or a plural message with the remaining days. For 3 remaining days the quantity and the
     * format argument are both 3; the long is cast to int only for choosing the plural form.
     * Clicks on the banner reach onClick.
     */
    private void notificarTempoAvaliacao() {
        if (Moblean.getUsuarioLogado().isClientePagante()) {
            this.tvSejaCliente.setVisibility(View.GONE);
            return;
        }
        if (Moblean.getClientePrincipal().isDiasTesteExpirado()) {
            this.tvSejaCliente.setText(Funcoes.fromHtml(getString(R.string.periodo_avaliacao_finalizou)));
        } else {
            final long diasRestantes = Moblean.getClientePrincipal().getRemainingTestDays();
            this.tvSejaCliente.setText(Funcoes.fromHtml(getResources().getQuantityString(R.plurals.periodo_avaliacao_finaliza_variavel, (int) diasRestantes, diasRestantes)));
        }
        this.tvSejaCliente.setOnClickListener(this);
        this.tvSejaCliente.setVisibility(View.VISIBLE);
    }

    /**
     * Disables and hides the counters without clearing their text; definirIconesVisiveis sets new
     * text before showing them again.
     */
    private void removerIconesVisiveis() {
        this.notificacaoToolbar.setBadgeEnabled(false);
        this.tvNotificacaoNavigationView.setEnabled(false);
        this.tvContadorNotificacao.setVisibility(View.GONE);
    }

    /**
     * The dialog appears whenever the "solicitar_atualizacao" key exists, whatever its value. Only
     * the update button removes the key; "Não agora" leaves it, so the prompt comes back on the
     * next fresh creation of this activity.
     */
    private void solicitarAtualizacao(SharedPreferences preferencias) {
        if (!preferencias.contains("solicitar_atualizacao")) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.sistema_desatualizado)
                .setMessage(R.string.mensagem_atualizar_versao)
                .setCancelable(false)
                .setPositiveButton(R.string.atualizar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferencias.edit().remove("solicitar_atualizacao").apply();
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Moblean.getContext().getString(R.string.url_market)));
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Não agora", null)
                .show();
    }

    /**
     * Does nothing for a user without an id. When the profile-completion flag is set it opens
     * ProfileActivity, and the tutorial is deferred to onActivityResult under
     * REQUEST_CODE_COMPLEMENTO_CADASTRO. Otherwise, the first time the tutorial key is missing, it
     * stores true and starts the tutorial. Once the key exists, true or false, this method no
     * longer touches it.
     */
    private void solicitarComplementoCadastro() {
        if (Moblean.getUsuarioLogado().getId() == null) {
            return;
        }
        final SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        final boolean solicitarComplementoCadastro = preferencias.getBoolean(Preferencias.getSolicitarPreenchimentoComplementoCadastro(), false);
        if (solicitarComplementoCadastro) {
            startActivityForResult(new Intent(this, ProfileActivity.class), REQUEST_CODE_COMPLEMENTO_CADASTRO);
        } else if (!preferencias.contains(Preferencias.getApresentarTutorialInicio())) {
            preferencias.edit().putBoolean(Preferencias.getApresentarTutorialInicio(), true).apply();
            abrirTutorial();
        }
    }

    /**
     * onNavigationItemSelected only records fragmentAtivo, and no drawer close follows here, so
     * the fragment is committed explicitly. If the EPI screen is already active, selection returns
     * early and the existing fragment is committed again.
     */
    private void trocarParaFragmentEpis() {
        MenuItem item = this.navigationView.getMenu().findItem(R.id.nav_controle_epi);
        item.setChecked(true);
        onNavigationItemSelected(item);
        getSupportFragmentManager().beginTransaction().replace(R.id.frameAtivo, this.fragmentAtivo).commit();
    }

    /**
     * Picks the screen to show on startup from the item id saved in preferences. It scans the
     * top-level items: the first visible one is kept as a fallback, and a visible item with the
     * saved id (or the first visible item when the saved id is 0) ends the scan. For example, if
     * the saved screen is now hidden by permissions, the loop finishes with the first visible
     * item. Returns false with a message when nothing is visible.
     */
    private boolean trocarParaFragmentInicial() {
        int id = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).getInt(Preferencias.getParametroFragmentAtivoUsuario(), 0);
        MenuItem item = null;
        for (int i = 0; i < this.navigationView.getMenu().size(); i++) {
            if (this.navigationView.getMenu().getItem(i).isVisible()) {
                if (item == null) {
                    item = this.navigationView.getMenu().getItem(i);
                }
                if (id > 0 && this.navigationView.getMenu().getItem(i).getItemId() == id) {
                    item = this.navigationView.getMenu().getItem(i);
                    break;
                } else if (id == 0) {
                    item = this.navigationView.getMenu().getItem(i);
                    break;
                }
            }
        }
        if (item == null) {
            Funcoes.mostrarMensagem(this, "Não foi possível acessar a tela.");
            return false;
        }
        item.setChecked(true);
        boolean sucesso = onNavigationItemSelected(item);
        // The fragment is committed only when selection succeeded and a fragment exists;
        // selections that just start another activity leave fragmentAtivo as it was.
        if (sucesso && this.fragmentAtivo != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frameAtivo, this.fragmentAtivo).commit();
        }
        return sucesso;
    }

    /**
     * Same pattern as trocarParaFragmentEpis: select the standards item, then commit fragmentAtivo
     * explicitly because no drawer close will do it.
     */
    private void trocarParaFragmentNormas() {
        MenuItem item = this.navigationView.getMenu().findItem(R.id.nav_normas);
        item.setChecked(true);
        onNavigationItemSelected(item);
        getSupportFragmentManager().beginTransaction().replace(R.id.frameAtivo, this.fragmentAtivo).commit();
    }

    /**
     * Without fine-location permission it only issues the request and returns; the answer arrives
     * in onRequestPermissionsResult under PERMISSOES_LOCALIZACAO. With permission it reads the
     * last known location asynchronously. When one exists, it is stored as JSON under
     * "localizacao" in the default preferences and shown in a message. A null location, when none
     * is cached, is ignored. Failures are logged and sent to Crashlytics.
     */
    private void ultimaLocalizacao() {
        if (ContextCompat.checkSelfPermission(Moblean.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String[] permissoes = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION};
            ActivityCompat.requestPermissions(this, permissoes, Funcoes.PERMISSOES_LOCALIZACAO);
            return;
        }
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            Localizacao localizacao = new Localizacao();
                            localizacao.setLatitude(location.getLatitude());
                            localizacao.setLongitude(location.getLongitude());
                            localizacao.setAltitude(location.getAltitude());
                            localizacao.setTime(location.getTime());
                            PreferenceManager.getDefaultSharedPreferences(PrincipalActivity.this)
                                    .edit()
                                    .putString("localizacao",
                                            new Gson().toJson(localizacao))
                                    .apply();
                            Funcoes.mostrarMensagem(PrincipalActivity.this, "atualizou localizacao " + new Gson().toJson(localizacao));
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("MapDemoActivity", "Error trying to get last GPS location");
                        Crashlytics.logException(e);
                    }
                });
    }

    /**
     * Updates both notification badges from the unread count. It returns before touching the views
     * when the counter has not been inflated yet. A count of 0 or less hides the badges, more than
     * 99 shows "99+" (150 becomes "99+"), and anything else is shown as is.
     */
    public void atualizarIconesNotificacoes() {
        final long countNotificacoesNaoVisualizadas = this.notificacaoService.totalNovasNotificacoes();
        if (this.tvNotificacaoNavigationView == null) {
            return;
        }
        if (countNotificacoesNaoVisualizadas <= 0) {
            removerIconesVisiveis();
            return;
        }
        if (countNotificacoesNaoVisualizadas > 99) {
            definirIconesVisiveis("99+");
            return;
        }
        definirIconesVisiveis(String.valueOf(countNotificacoesNaoVisualizadas));
    }

    /**
     * Throttles notification refreshes: the service is called only when more than 60000 ms have
     * passed since the timestamp stored in preferences. If the stored time is 30000 ms ago, 30000
     * <= 60000 and nothing happens. With no stored value the default 0 makes the difference huge,
     * so the first call always refreshes.
     */
    public void atualizarNumeroDeNovasNotificacoes() {
        final SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        final long versaoUsuario = preferencias.getLong(Preferencias.getParametroVersaoNotificacaoUsuario(), 0);
        final long tempoEntreOperacoes = System.currentTimeMillis() - versaoUsuario;
        if (tempoEntreOperacoes <= 1000 * 60) {
            return;
        }
        this.notificacaoService.atualizar(this);
    }

    /**
     * Reloads projects from the DAO. If the drawer is open and showing the project list, the list
     * is rebuilt so it reflects the new data. When no project is selected yet, the first project
     * is selected, or null when the list is empty, which clears the subtitle.
     */
    public void atualizarProjetosPermitidos() {
        this.projetos = new ObraDao().listar();
        if (this.drawerPrincipal.isDrawerOpen(GravityCompat.START) && TAG_SELECAO_PROJETO.equals(btnMostrarProjetos.getTag())) {
            abrirSelecaoProjeto(this.btnMostrarProjetos);
        }
        if (Moblean.getIdProjetoSelecionado() != null) {
            return;
        }
        Obra projetoAtivo = this.projetos.isEmpty() ? null : this.projetos.get(0);
        this.selecionarProjeto(projetoAtivo);
    }

    /**
     * Inflates a new counter layout on each call and replaces both counter fields, so any earlier
     * reference is no longer updated. It must run while the feature menu is inflated, since it
     * attaches the layout to the notification item. It then refreshes the count.
     */
    public void desenharIconeItemNavigationView() {
        LayoutInflater layoutInflate = LayoutInflater.from(this);
        this.tvContadorNotificacao = (ConstraintLayout) layoutInflate.inflate(R.layout.contador_notificacao_menu, null);
        this.tvNotificacaoNavigationView = tvContadorNotificacao.findViewById(R.id.tv_notificacao_constraint);
        this.navigationView.getMenu().findItem(R.id.nav_notificacao).setActionView(tvContadorNotificacao);
        atualizarIconesNotificacoes();
    }

    /**
     * Passes the search text to the active fragment; ignored when no fragment has been chosen.
     */
    @Override
    public void listar(String s) {
        if (this.fragmentAtivo != null) {
            this.fragmentAtivo.listar(s);
        }
    }

    /**
     * Opens the latest alert through NotificacaoService when one exists; called after each result
     * in onResult.
     */
    public void localizarAlerta() {
        Notificacao notificacao = this.notificacaoService.localizarUltimoAlerta();
        if (notificacao == null) {
            return;
        }
        NotificacaoService.visualizarNotificacao(this, notificacao);
    }

    /**
     * Shown only while the user has no recorded acceptance date. The dialog cannot be cancelled,
     * so the user must accept or leave. The link in the message is clickable through
     * LinkMovementMethod. Accepting stores the date, then saves and sends the user; any exception
     * is logged and reported with a message. "Sair" finishes the activity.
     */
    public void notificacaoContrato() {
        if (Moblean.getUsuarioLogado().getVerificacaoContratoLicenca() != null) {
            return;
        }
        TextView messageTextView = new TextView(this);
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        messageTextView.setText(Funcoes.fromHtml("Atualizamos nosso termo de serviço e aviso de privacidade.<br/>" +
                "<a href=" + "https://site.example/termo-de-servico/" + ">Clique aqui para ler!</a>"));
        messageTextView.setPadding(50, 50, 50, 50);

        Dialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.precisamos_da_sua_aprovacao)
                .setView(messageTextView)
                .setCancelable(false)
                .setPositiveButton(R.string.li_e_aceito,
                        (dialog, which) -> {
                            // The date is set before both service calls so each one carries it; on
                            // an exception the date remains set on the in-memory user.
                            Moblean.getUsuarioLogado().setVerificacaoContratoLicenca(new Date());
                            try {
                                new UsuarioService().salvar(Moblean.getUsuarioLogado());
                                new UsuarioService().inserir(PrincipalActivity.this,
                                        Moblean.getUsuarioLogado());
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                                Funcoes.mostrarMensagem(this, R.string.fail_to_send_user);
                            }
                        })
                .setNegativeButton("Sair", (dialog, which) -> {
                    finish();
                })
                .show();
        // Copies the dialog's current window attributes first, so only width and height change,
        // both set to wrap content.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (alertDialog.getWindow() != null) {
            layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
        }
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        alertDialog.getWindow().setAttributes(layoutParams);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.contentView = R.layout.activity_principal;
        super.onCreate(savedInstanceState);
        this.abrirUrlNotificacao();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        // Without a context or a logged-in user, setup stops after the base class; the drawer,
        // menu and the rest are left unbound.
        if (Moblean.getContext() == null || !Moblean.isUsuarioLogado()) {
            return;
        }
        this.drawerPrincipal = (DrawerLayout) findViewById(R.id.drawerPrincipal);
        this.tvSejaCliente = (TextView) findViewById(R.id.tvSejaCliente);
        this.layout = findViewById(R.id.layout);
        this.fabNovo = (FloatingActionButton) findViewById(R.id.fabNovo);

        atualizarNumeroDeNovasNotificacoes();

        // Drawer toggle that also drives navigation. Closing the drawer commits fragmentAtivo,
        // which is how an ordinary drawer selection actually replaces the screen, and then
        // restores the feature menu if the project list was showing. Opening and closing both
        // refresh the options menu.
        this.notificacaoToolbar = new NotificacaoToolbar(this, this.drawerPrincipal, this.toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                supportInvalidateOptionsMenu();
                if (fragmentAtivo != null) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.frameAtivo, fragmentAtivo).commit();
                }
                fecharSelecaoProjeto(btnMostrarProjetos);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
            }
        };
        this.drawerPrincipal.addDrawerListener(this.notificacaoToolbar);
        this.notificacaoToolbar.syncState();
        this.navigationView = (NavigationView) findViewById(R.id.navPrincipal);
        if (this.navigationView != null) {
            // Visibility must be applied before trocarParaFragmentInicial, which only considers
            // visible items when choosing the starting screen.
            habilitarMenus();
            View headerView = this.navigationView.getHeaderView(0);
            TextView tvVersao = (TextView) headerView.findViewById(R.id.tvVersao);
            TextView tvNome = (TextView) headerView.findViewById(R.id.tvNomeHeader);
            TextView tvEmail = (TextView) headerView.findViewById(R.id.tvEmailHeader);
            this.btnMostrarProjetos = (ImageView) headerView.findViewById(R.id.btnMostrarProjetos);
            this.btnMostrarProjetos.setOnClickListener(this);
            try {
                // Shows the installed version name in the header; if the package info cannot be
                // found, the label is hidden.
                String versao = this.getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
                tvVersao.setText(this.getResources().getString(R.string.label_versao, versao));
            } catch (PackageManager.NameNotFoundException e) {
                tvVersao.setVisibility(View.GONE);
            }
            tvNome.setText(Moblean.getUsuarioLogado().getNome());
            tvEmail.setText(Moblean.getUsuarioLogado().getLogin());
            this.navigationView.setNavigationItemSelectedListener(this);
            trocarParaFragmentInicial();
        }
        SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        // These steps run only on a fresh creation, not when the activity is recreated with saved
        // state, so imports, user sync and the update prompt are not repeated on a recreation.
        if (savedInstanceState == null) {
            atualizarNumeroDeNovasNotificacoes();
            desenharIconeItemNavigationView();
            carregarTiposProjeto();
            atualizarProjetos();
            updateUsers();
            solicitarAtualizacao(preferencias);
        }
        // Launch actions can open the EPI or standards screen directly, overriding the screen
        // restored from preferences.
        if ("action_controle_epi".equals(getIntent().getAction())) {
            trocarParaFragmentEpis();
        } else if ("action_normas".equals(getIntent().getAction())) {
            trocarParaFragmentNormas();
        }

        // Runs on every creation, including recreation, after the initial screen is in place.
        solicitarComplementoCadastro();
    }

    /**
     * Stores the global project selection, reloads the active fragment with the current filter and
     * shows the project's name as the subtitle, or clears it when null is passed.
     */
    protected void selecionarProjeto(Obra projetoSelecionado) {
        Moblean.setProjetoSelecionado(projetoSelecionado);
        if (this.fragmentAtivo != null) {
            this.fragmentAtivo.recarregarTela(filtro);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(projetoSelecionado == null ? null : projetoSelecionado
                    .getNome());
        }
    }

    /**
     * Handles drawer selections. Project items are matched first by comparing each project UUID's
     * hashCode with the item id; a match selects that project and shows a hint. Feature items
     * create the matching fragment, set title, subtitle and FAB, and save their id for the next
     * startup. Choosing the screen already shown just closes the drawer. Settings, help, referral
     * and portal start other activities. Logout and refresh return false so the item is not
     * checked.
     */
    @SuppressLint("ApplySharedPref")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        BaseFragment fragment = null;

        if (menuItem.getGroupId() == R.id.nav_grupo_projetos) {
            // If no project matches, the method falls through to the switch below, whose default
            // returns false.
            for (Obra projeto : this.projetos) {
                if (projeto.getId().hashCode() == menuItem.getItemId()) {

                    this.selecionarProjeto(projeto);
                    // Closing the drawer fires onDrawerClosed, which re-commits the current
                    // fragment and restores the feature menu.
                    this.drawerPrincipal.closeDrawers();
                    // mostrar dica ao usuário sobre como trocar de estabelecimento
                    AjudaActivity.mostrarDicaOnSafety(this,
                            R.string.temos_uma_maneira_mais_simples_de_trocar_estabelecimento,
                            Uri.parse("https://atendimento.example/como-selecionar-outro-estabelecimento-/-projeto-no-meu-aplicativo")
                    );
                    return true;
                }
            }
        }

        switch (menuItem.getItemId()) {
            case R.id.nav_acao:
                if (this.fragmentAtivo instanceof ListagemAcaoFragment) {
                    this.drawerPrincipal.closeDrawers();
                    return true;
                }
                fragment = new ListagemAcaoFragment();
                setTitle(menuItem.getTitle());

                if (getSupportActionBar() != null) {

                    getSupportActionBar().setSubtitle(Moblean.getProjetoSelecionado().getNome());
                }
                fabNovo.show();
                break;
            case R.id.nav_cat:
                if (this.fragmentAtivo instanceof ListagemAcidenteFragment) {
                    this.drawerPrincipal.closeDrawers();
                    return true;
                }
                fragment = new ListagemAcidenteFragment();
                setTitle(menuItem.getTitle());
                if (getSupportActionBar() != null) {

                    getSupportActionBar().setSubtitle(Moblean.getProjetoSelecionado().getNome());
                }
                fabNovo.show();

                break;
            case R.id.nav_criar_projeto:
                if (!this.criarProjeto()) {
                    return true;
                }
                break;
            case R.id.nav_rotas:
                if (this.fragmentAtivo instanceof ListagemInspecaoVisualItemFragment) {
                    this.drawerPrincipal.closeDrawers();
                    return true;
                }
                fragment = new ListagemInspecaoVisualItemFragment();
                setTitle(menuItem.getTitle());

                if (getSupportActionBar() != null) {

                    getSupportActionBar().setSubtitle(Moblean.getProjetoSelecionado().getNome());
                }
                fabNovo.hide();
                break;
            case R.id.nav_checklist:
                if (this.fragmentAtivo instanceof ProjetosFragment) {
                    this.drawerPrincipal.closeDrawers();
                    return true;
                }
                fragment = new ProjetosFragment();
                setTitle(menuItem.getTitle());
                if (getSupportActionBar() != null) {

                    getSupportActionBar().setSubtitle(null);
                }
                fabNovo.hide();
                break;
            case R.id.nav_condicao_ambiental:
                if (this.fragmentAtivo instanceof ListagemCondicaoAmbientalFragment) {
                    this.drawerPrincipal.closeDrawers();
                    return true;
                }
                fragment = new ListagemCondicaoAmbientalFragment();
                setTitle(menuItem.getTitle());

                if (getSupportActionBar() != null) {

                    getSupportActionBar().setSubtitle(Moblean.getProjetoSelecionado().getNome());
                }
                fabNovo.show();

                break;
            case R.id.nav_configuracao:
                Intent intent = new Intent(getContext(), ConfiguracaoActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_controle_epi:
                if (this.fragmentAtivo instanceof ListagemControleEpiFragment) {
                    this.drawerPrincipal.closeDrawers();
                    return true;
                }
                fragment = new ListagemControleEpiFragment();
                setTitle(menuItem.getTitle());
                if (getSupportActionBar() != null) {

                    getSupportActionBar().setSubtitle(Moblean.getProjetoSelecionado().getNome());
                }
                fabNovo.hide();

                break;
            case R.id.nav_dds:
            case R.id.nav_treinamento:
                // DDS and training share TreinamentoRealizadoListagemFragment, told apart by the
                // dds flag. The same-screen test compares that flag, so moving between the two
                // still builds a new fragment.
                boolean dds = false;
                if (menuItem.getItemId() == R.id.nav_dds) {
                    dds = true;
                }
                if (this.fragmentAtivo instanceof TreinamentoRealizadoListagemFragment && dds == ((TreinamentoRealizadoListagemFragment) this.fragmentAtivo).isTypeDds()) {
                    this.drawerPrincipal.closeDrawers();
                    return true;
                }
                fragment = new TreinamentoRealizadoListagemFragment(dds);
                setTitle(menuItem.getTitle());

                if (getSupportActionBar() != null) {

                    getSupportActionBar().setSubtitle(Moblean.getProjetoSelecionado().getNome());
                }
                fabNovo.show();

                break;
            case R.id.nav_indicacao:
                startActivity(new Intent(this.getContext(), IndicacaoConviteActivity.class));
                break;
            case R.id.nav_inspecao_fotografica:
                if (this.fragmentAtivo instanceof InspecaoFotograficaFragment) {
                    this.drawerPrincipal.closeDrawers();
                    return true;
                }
                fragment = new InspecaoFotograficaFragment();
                setTitle(menuItem.getTitle());

                if (getSupportActionBar() != null) {

                    getSupportActionBar().setSubtitle(null);
                }
                fabNovo.hide();

                break;
            case R.id.nav_ips:
                if (this.fragmentAtivo instanceof IpsListagemFragment) {
                    this.drawerPrincipal.closeDrawers();
                    return true;
                }
                fragment = new IpsListagemFragment();
                setTitle(menuItem.getTitle());

                if (getSupportActionBar() != null) {

                    getSupportActionBar().setSubtitle(Moblean.getProjetoSelecionado().getNome());
                }
                fabNovo.show();

                break;
            case R.id.nav_normas:
                if (this.fragmentAtivo instanceof ListagemPdfNormaFragment) {
                    this.drawerPrincipal.closeDrawers();
                    return true;
                }
                fragment = new ListagemPdfNormaFragment();
                setTitle(menuItem.getTitle());

                if (getSupportActionBar() != null) {

                    getSupportActionBar().setSubtitle(null);
                }
                fabNovo.hide();

                break;
            case R.id.nav_notificacao:
                if (this.fragmentAtivo instanceof NotificacaoListagemFragment) {
                    this.drawerPrincipal.closeDrawers();
                    return true;
                }
                fragment = new NotificacaoListagemFragment();
                setTitle(menuItem.getTitle());
                if (getSupportActionBar() != null) {

                    getSupportActionBar().setSubtitle(null);
                }
                fabNovo.hide();
                break;
            case R.id.nav_ajuda:
                startActivity(new Intent(this.getContext(), AjudaActivity.class));
                break;
            case R.id.nav_portal:
                // The stored token, or an empty string when there is none, is placed in the portal
                // address as a query parameter and opened in the browser.
                String token = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).getString("token", "");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(
                        "https://app.example/paginas/listagens/ListagemEstabelecimento.xhtml" +
                                "?token=%s", token))));
                MyFirebaseAnalytics.logEventoFirebase("evt_portal_acessou");
                break;
            case R.id.nav_service_order:
                if (this.fragmentAtivo instanceof ServiceOrderListingFragment) {
                    this.drawerPrincipal.closeDrawers();
                    return true;
                }
                fragment = new ServiceOrderListingFragment();
                setTitle(menuItem.getTitle());

                if (getSupportActionBar() != null) {

                    getSupportActionBar().setSubtitle(Moblean.getProjetoSelecionado().getNome());
                }
                fabNovo.show();
                break;
            case R.id.nav_trabalhadores:
                if (this.fragmentAtivo instanceof TrabalhadorListagemFragment) {
                    this.drawerPrincipal.closeDrawers();
                    return true;
                }
                fragment = new TrabalhadorListagemFragment();
                setTitle(menuItem.getTitle());

                if (getSupportActionBar() != null) {

                    getSupportActionBar().setSubtitle(Moblean.getProjetoSelecionado().getNome());
                }
                fabNovo.show();
                break;
            case R.id.nav_sair:
                // Returns false so the logout item is not shown as checked.
                AutenticacaoActivity.deslogarESair("Saindo do sistema...");
                return false;
            case R.id.nav_atualizar_projetos:
                Log.d(Moblean.PACOTE_MOBLEAN, "atualizando projetos...");
                // Disabled while the import runs so it cannot be started twice; escreverStatus
                // turns it back on after a successful result.
                this.habilitarBotaoAtualizarProjeto(false);
                this.atualizarProjetos();
                return false;
            default:
                return false;
        }
        // Only screens that produced a fragment are saved. The preference is written only when the
        // id changed; a failure is reported to Crashlytics without interrupting navigation.
        if (fragment != null) {
            try {
                this.fragmentAtivo = fragment;
                SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
                if (preferencias.getInt(Preferencias.getParametroFragmentAtivoUsuario(), 0) != menuItem.getItemId()) {
                    preferencias.edit().putInt(Preferencias.getParametroFragmentAtivoUsuario(), menuItem.getItemId()).apply();
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

        }
        // Every completed navigation tries a notification refresh;
        // atualizarNumeroDeNovasNotificacoes throttles it to about once a minute.
        atualizarNumeroDeNovasNotificacoes();
        drawerPrincipal.closeDrawers();

        return true;
    }

    /**
     * The change-establishment action opens the search screen; the chosen id comes back in
     * onActivityResult under REQUEST_CODE_PESQUISA_ESTABELECIMENTO.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_trocar_estabelecimento:
                Intent intent = new Intent(getContext(), SearchableEstabelecimentoActivity.class);
                startActivityForResult(intent, Preferencias.REQUEST_CODE_PESQUISA_ESTABELECIMENTO);
                return true;
            default: //caso n seja nenhum dos itens programados executa o metodo superior
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onError(Throwable t, Response response) {
        // Errors and progress from API calls go to ApiResultDispatcher, which gets this activity
        // as the context.
        ApiResultDispatcher.handleResponseOrError(this, t, response);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onProgress(int total, String msg) {
        ApiResultDispatcher.handleProgress(this, total, msg);
    }

    /**
     * After a result arrives, the badges are recounted and the latest alert, if any, is opened.
     */
    @Override
    public void onResult(String resultado) {
        atualizarIconesNotificacoes();
        localizarAlerta();
    }

    /**
     * Starts the user update from the stored user version (0 when none is stored) and refreshes
     * the logged-in user's permissions. It then shows the contract dialog, which returns at once
     * if an acceptance date is already recorded.
     */
    protected void updateUsers() {
        SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        final long versaoUsuario = preferencias.getLong(Preferencias.getUserVersion(), 0l);
        new UsuarioService().updateUsers(this, versaoUsuario, 0);
        new UsuarioService().atualizarPermissao(this, Moblean.getUsuarioLogado());
        notificacaoContrato();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_CADASTRO_PROJETO:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // The new project's id comes back in the "parametro_id_projeto" extra and
                        // becomes the selection. The list is then reloaded. The tutorial is
                        // resumed in a posted runnable only when exactly one project exists,
                        // meaning the user just created their first.
                        UUID idProjetoSelecionado = Funcoes.getValorUUID(data.getStringExtra("parametro_id_projeto"));
                        this.selecionarProjeto(new ObraDao().localizarPorId(idProjetoSelecionado));
                    }
                    atualizarProjetosPermitidos();
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (projetos.size() == 1) {
                                abrirTutorialMenu();
                            }
                        }
                    });

                }
                break;
            case Preferencias.REQUEST_CODE_PESQUISA_ESTABELECIMENTO:
                if (resultCode == Activity.RESULT_OK) {
                    // The search screen returns the chosen id in "idPesquisa"; the project is
                    // looked up locally and selected.
                    UUID idProjeto = Funcoes.getValorUUID(data.getStringExtra("idPesquisa"));
                    this.selecionarProjeto(new ObraDao().localizarPorId(idProjeto));
                }
                break;
            case Preferencias.REQUEST_CODE_CADASTRO_ACAO:
                if (resultCode == Activity.RESULT_OK) {
                    this.relistar();
                }
                break;
            case REQUEST_CODE_COMPLEMENTO_CADASTRO:
                // Runs whatever the profile screen returned; abrirTutorial still checks the
                // preference flag and the customer status itself.
                abrirTutorial();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs the project import on a new thread, passing this activity as the callback target; the
     * refresh item stays disabled until escreverStatus reports success.
     */
    protected void atualizarProjetos() {
        new Thread(new ThreadImportacao(this, "importar_projeto")).start();
    }

    /**
     * An open drawer is closed first. Otherwise the first press arms the flag and shows a hint,
     * and a second press within 1000 ms calls System.exit. A press after the handler has cleared
     * the flag starts the cycle over.
     */
    @Override
    public void onBackPressed() {
        if (this.drawerPrincipal != null && this.drawerPrincipal.isDrawerOpen(GravityCompat.START)) {
            this.drawerPrincipal.closeDrawer(GravityCompat.START);
            return;
        }
        if (this.botaoVoltarSegundoClique) {
            System.exit(0);
            return;
        }
        this.botaoVoltarSegundoClique = true;
        Toast.makeText(this, R.string.confirmar_sair, Toast.LENGTH_SHORT).show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                botaoVoltarSegundoClique = false;
            }
        }, 1000);
    }

    @Override
    public void onClick(View v) {
        // The evaluation banner opens the plans page. The header button toggles between project
        // list and feature menu according to its tag.
        if (v.getId() == R.id.tvSejaCliente) {
            MyFirebaseAnalytics.logEventoFirebase("evt_clicou_seja_cliente");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_planos))));
            return;
        }
        if (v.getId() == R.id.btnMostrarProjetos) {
            if (TAG_SELECAO_PROJETO.equals(v.getTag())) {
                fecharSelecaoProjeto(v);
            } else {
                abrirSelecaoProjeto(v);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // For each known request code, any denied entry shows that permission's specific message
        // and stops; otherwise a success message is shown. An empty grantResults array skips the
        // loop and also shows the success message. Other codes go to the superclass.
        switch (requestCode) {
            case Funcoes.PERMISSOES_LOCALIZACAO: {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(this, R.string.mensagem_permissao_necessaria_localizacao, Toast.LENGTH_LONG).show();
                        return;
                    }

                }
                Toast.makeText(this, R.string.mensagem_permissao_aceita, Toast.LENGTH_LONG).show();
                break;
            }
            case Funcoes.PERMISSOES_CAMERA: {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(this, R.string.message_camera_permission_required, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.mensagem_permissao_aceita, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Imports project types on a new thread with the "importar_tipo_projeto" key, using the same
     * ThreadImportacao pattern as atualizarProjetos.
     */
    public void carregarTiposProjeto() {
        new Thread(new ThreadImportacao(this, "importar_tipo_projeto")).start();

    }
}
