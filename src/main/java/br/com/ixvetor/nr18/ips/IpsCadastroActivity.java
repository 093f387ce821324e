/*
 * Creates or edits one Ips record on a screen with two pager tabs, a general tab in
 * IpsGeralFragment and an apontamentos tab in IpsApontamentoFragment. getIps exposes the shared
 * record. onCreate builds the pager and then carregarCampos either loads the record named by the
 * "id" extra, filling in missing categories on its desvios, or inserts a fresh record right away.
 * A new record therefore exists in the database before the user ever saves. salvar copies the
 * general tab into the record, requires a valid general tab and at least one apontamento, then
 * writes it with a new versao and exportado false. Back asks for confirmation and soft-deletes a
 * stored record that fails the general validation. The signature menu items start
 * AssinaturaActivity, and onActivityResult stores the returned signature id on the record.
 */
package br.com.ixvetor.nr18.ips;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.AssinaturaActivity;
import br.com.ixvetor.nr18.activity.BaseActivityCadastro;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.assinatura.SignerType;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.cliente.ClienteParametro;
import br.com.ixvetor.nr18.cliente.ClienteParametroService;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.onsafety.componentes.AvaliarAppUtil;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MyFirebaseAnalytics;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

public class IpsCadastroActivity extends BaseActivityCadastro implements View.OnClickListener {

    /**
     * Set by the pager adapter's getItem or instantiateItem and null until the pager has created
     * the first tab.
     */
    private IpsGeralFragment ipsGeralFragment;
    /**
     * Set the same way for the second tab. onClick may also create it when it is still null.
     */
    private IpsApontamentoFragment ipsApontamentoFragment;
    /**
     * The record being edited. It is loaded or created by carregarCampos and stays null if that
     * fails before assignment.
     */
    private Ips ips;

    private ViewPager vpIps;
    private FloatingActionButton fabNovo;
    private static SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Requests the encarregado's signature. The record id goes as signature_source, the
     * encarregado id as signer and the RESPONSIBLE signer type is passed. The result returns to
     * onActivityResult under the encarregado request code. A null record or encarregado sends null
     * extras.
     */
    private void abrirAssinaturaActivity() {
        String path;
        if (ips != null) {
            path = Funcoes.getStringUUID(ips.getId());
        } else {
            path = null;
        }

        String idSigner;
        if (ips != null && ips.getEncarregado() != null) {
            idSigner = Funcoes.getStringUUID(ips.getEncarregado().getId());
        } else {
            idSigner = null;
        }

        Intent intent = new Intent(this, AssinaturaActivity.class);
        intent.putExtra("signer_id", idSigner);
        intent.putExtra("signer_type", SignerType.RESPONSIBLE.getPrefix());
        intent.putExtra("signature_source", path);
        startActivityForResult(intent, Preferencias.REQUEST_CODE_ASSINATURA_ELETRONICA_ENCARREGADO);
    }

    /**
     * Same request for the executor, using usuarioAuditorPrincipal as signer and sending no
     * signer_type extra. The result returns under REQUEST_CODE_ASSINATURA_ELETRONICA.
     */
    private void abrirAssinaturaExecutorActivity() {
        String path;
        if (ips != null) {
            path = Funcoes.getStringUUID(ips.getId());
        } else {
            path = null;
        }

        String idExecutor;
        if (ips != null && ips.getUsuarioAuditorPrincipal() != null) {
            idExecutor = Funcoes.getStringUUID(ips.getUsuarioAuditorPrincipal().getId());
        } else {
            idExecutor = null;
        }

        Intent intent = new Intent(this, AssinaturaActivity.class);
        intent.putExtra("signer_id", idExecutor);
        intent.putExtra("signature_source", path);
        startActivityForResult(intent, Preferencias.REQUEST_CODE_ASSINATURA_ELETRONICA);
    }

    /**
     * With no "id" extra or an unparseable one, a new record is created. An id with no matching
     * row closes the screen, as there is no record to show or save.
     */
    private void carregarCampos() {
        UUID id = Funcoes.getValorUUID(getIntent().getStringExtra("id"));
        if (id == null) {
            novoRegistro();
            return;
        }
        // A failed lookup leaves ips null, and that null is handled by the finish just below.
        ips = new IpsService().localizarComContadores(id);
        if (ips == null) {
            finish();
            return;
        }

        //Atualiza categorias legado
        try {
            // Every desvio with no categoria gets one from getCategoriaLegacy and is written back
            // only when that lookup returned a value. Any exception is logged and the record stays
            // loaded as it is.
            IpsCategoriaService categoriaService = new IpsCategoriaService(this);
            Dao<IpsDesvio, UUID> desvioDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsDesvio.class);
            Iterator<IpsApontamento> apontamentos = ips.getApontamentos().closeableIterator();
            while (apontamentos.hasNext()) {
                IpsApontamento apontamento = apontamentos.next();
                CloseableIterator<IpsDesvio> iterator = apontamento.getDesvios().closeableIterator();
                while (iterator.hasNext()) {
                    IpsDesvio desvio = iterator.next();
                    if (desvio.getCategoria() == null) {
                        desvio.setCategoria(categoriaService.getCategoriaLegacy(desvio));
                        if (desvio.getCategoria() != null) {
                            desvioDao.update(desvio);
                        }
                    }
                }
                // Closes the inner iterator once each apontamento's desvios have been walked,
                // which releases the query behind it.
                iterator.close();
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Reloads the record from the database so the check judges what is stored, not unsaved edits
     * on screen. If the stored record fails validarGeral, confirming also soft-deletes it, so a
     * record inserted by novoRegistro and never filled in does not remain. A database error shows
     * its message and leaves the screen open.
     */
    private void confirmarSaidaSemSalvar() {
        try {
            Dao<Ips, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Ips.class);
            Ips ipsLocalizado = dao.queryForId(getIps().getId());

            // validarGeral returns true while the general fragment does not exist, so nothing is
            // deleted in that case.
            final boolean excluirAoVoltar = !validarGeral(ipsLocalizado);
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle("Sair sem salvar")
                    .setMessage("Tem certeza que deseja sair sem salvar?" + (excluirAoVoltar ? " O registro será excluido pois não está minimamente preenchido" : "")).setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    if (excluirAoVoltar) excluir();
                    finish();
                }
            }).setNegativeButton(R.string.nao_e_voltar, null).show();
        } catch (SQLException e) {
            Funcoes.mostrarMensagem(this, e.getMessage() != null ? e.getMessage() : e.toString());
            Crashlytics.logException(e);
        }
    }

    /**
     * Soft delete: the row stays, but it is stamped with excluidoEm, marked not exported and given
     * a new versao. Errors are only logged, and the callers still finish the screen.
     */
    private void excluir() {
        try {
            Dao<Ips, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Ips.class);
            ips.setExcluidoEm(new Date());
            ips.setExportado(false);
            ips.setVersao(System.currentTimeMillis());
            dao.update(ips);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Inserts the new record at once with a generated id, the selected project, the logged user as
     * principal auditor and the current time. refresh then reloads it from the database. A
     * database error is only logged, which leaves the record in memory only.
     */
    private void novoRegistro() {
        if (Moblean.getProjetoSelecionado() == null) {
            Funcoes.mostrarMensagem(this, "Nenhum estabelecimento selecionado. Não é possível criar IPS");
        }

        try {
            ips = new Ips();
            ips.setId(UuidGenerator.getInstance().generate());
            ips.setProjeto(Moblean.getProjetoSelecionado());
            ips.setUsuarioAuditorPrincipal(Moblean.getUsuarioLogado());
            ips.setDataHora(new Date());
            Dao<Ips, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Ips.class);
            dao.createOrUpdate(ips);
            MyFirebaseAnalytics.logEventoFirebase("evt_ips_criou");
            dao.refresh(ips);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    private boolean validarApontamento() {
        boolean valido = true;
        if (ips == null || ips.getApontamentos() == null || ips.getApontamentos().isEmpty()) {
            valido = false;
            ((IpsCadastroActivity) getActivity()).getVpIps().setCurrentItem(1);
            Funcoes.mostrarMensagem(this, "É necessário inserir ao menos 1 apontamento para salvar.");
        }

        return valido;
    }

    private boolean validarGeral(Ips ips) {
        // Before the general tab exists there is nothing to validate against, so the check passes.
        if (ipsGeralFragment == null) return true;
        return ipsGeralFragment.validarGeral(ips);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Each signature branch stores the returned id, builds a file name from the current time,
        // for example "assinatura-executor-" + millis + ".png", sets a new versao and writes the
        // record at once. That write does not go through salvar's validation. A cancelled result
        // or missing data changes nothing.
        if (requestCode == Preferencias.REQUEST_CODE_ASSINATURA_ELETRONICA) {
            if (resultCode == RESULT_OK && data != null) {
                MyFirebaseAnalytics.logEventoFirebase("evt_ips_assinou_executor");
                Toast.makeText(this, "Assinatura salva com sucesso!", Toast.LENGTH_SHORT).show();
                UUID idAssinatura = Funcoes.getValorUUID(data.getStringExtra("id_assinatura"));
                ips.setIdAssinaturaExecutor(idAssinatura);
                ips.setCaminhoAssinaturaExecutor("assinatura-executor-" + System.currentTimeMillis() + ".png");
                ips.setVersao(System.currentTimeMillis());
                try {
                    Dao<Ips, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Ips.class);
                    dao.createOrUpdate(ips);
                } catch (SQLException e) {
                    Crashlytics.logException(e);
                }
            }
        } else if (requestCode == Preferencias.REQUEST_CODE_ASSINATURA_ELETRONICA_ENCARREGADO) {
            if (resultCode == RESULT_OK && data != null) {
                MyFirebaseAnalytics.logEventoFirebase("evt_ips_assinou_encarregado");
                Toast.makeText(this, "Assinatura salva com sucesso!", Toast.LENGTH_SHORT).show();
                UUID idAssinatura = Funcoes.getValorUUID(data.getStringExtra("id_assinatura"));
                ips.setIdAssinaturaEncarregado(idAssinatura);
                ips.setCaminhoAssinaturaEncarregado("assinatura-encarregado-" + System.currentTimeMillis() + ".png");
                ips.setVersao(System.currentTimeMillis());
                try {
                    Dao<Ips, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Ips.class);
                    dao.createOrUpdate(ips);
                } catch (SQLException e) {
                    Crashlytics.logException(e);
                }
            }
        }
        // Called after both branches so the base class still sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Clicks are forwarded only while the apontamentos tab is showing, and ignored on the
        // general tab.
        if (getVpIps().getCurrentItem() == 1) {
            if (ipsApontamentoFragment == null) {
                ipsApontamentoFragment = new IpsApontamentoFragment();
            }
            ipsApontamentoFragment.onClick(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.ips_cadastro_activity;
        super.onCreate(savedInstanceState);
        new ClienteParametroService(this).carregar(ClienteParametro.IPS_BLOQUEAR_LANCAMENTO_COM_META, false);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        vpIps = findViewById(R.id.vpIps);
        vpIps.setAdapter(mSectionsPagerAdapter);
        vpIps.addOnPageChangeListener(mSectionsPagerAdapter);

        fabNovo = findViewById(R.id.fabNovo);
        // Hidden because the pager opens on the general tab; onPageSelected shows it on tab 1.
        fabNovo.hide();
        ((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).setScrollFlags(0);

        TabLayout tabLayout = findViewById(R.id.vpIpsTabs);
        tabLayout.setupWithViewPager(vpIps);

        // The title depends only on whether an "id" extra is present, even if that id later fails
        // to parse.
        if (getIntent().hasExtra("id")) {
            // EDITAR
            setTitle(getResources().getString(R.string.alteracao_variavel, Moblean.getNomeControleDesvios()));
        } else {
            // NOVO
            setTitle(getResources().getString(R.string.novo_variavel, Moblean.getNomeControleDesvios()));
        }
        // Runs after the pager is attached, and may call finish when the requested record is not
        // found.
        carregarCampos();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ips_menu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_assinatura_executor: {
                // An existing executor signature asks for confirmation before opening the screen
                // to sign again.
                if (getIps().getCaminhoAssinaturaExecutor() != null) {
                    new android.app.AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(R.string.registro_assinado)
                            .setMessage(R.string.alerta_registro_assinado)
                            .setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    abrirAssinaturaExecutorActivity();
                                }
                            })
                            .setNegativeButton(R.string.nao, null)
                            .show();
                } else {
                    abrirAssinaturaExecutorActivity();
                }

                return true;
            }
            case R.id.menu_assinatura: {
                // A signature cannot be taken without an encarregado, so the user is told and the
                // menu event counts as handled.
                if (getIps().getEncarregado() == null) {
                    new android.app.AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle("Registro não encontrado")
                            .setMessage("Você precisa selecionar um encarregado para coletar assinatura")
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    return true;
                }
                if (getIps().getCaminhoAssinaturaEncarregado() != null) {
                    new android.app.AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(R.string.registro_assinado)
                            .setMessage(R.string.alerta_registro_assinado)
                            .setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    abrirAssinaturaActivity();
                                }
                            })
                            .setNegativeButton(R.string.nao, null)
                            .show();
                } else {
                    abrirAssinaturaActivity();
                }

                return true;
            }
            case R.id.menu_excluir: {
                // Without the general delete permission the event is reported as not handled.
                if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(this, Permissao.IPS_EXCLUIR)) {
                    return false;
                }

                UUID idUsuarioCriador = ips.getUsuarioAuditorPrincipal() != null ? ips.getUsuarioAuditorPrincipal().getId() : null;
                UUID idUsuarioAcompanhante = ips.getUsuarioAuditorAcompanhante() != null ? ips.getUsuarioAuditorAcompanhante().getId() : null;

                // Deletion is allowed for the creator, for the companion, or for a user with
                // IPS_EXCLUIR_OUTRO. Because of the short-circuit ||, that last permission check
                // and its alert run only when the user is neither of the first two.
                if (
                    Moblean.getUsuarioLogado().getId().equals(idUsuarioCriador)
                    || Moblean.getUsuarioLogado().getId().equals(idUsuarioAcompanhante)
                    || Moblean.getUsuarioLogado().verificarPermissaoComAlerta(this, Permissao.IPS_EXCLUIR_OUTRO)
                ) {
                    new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(R.string.confirmacao_exclusao)
                            .setMessage(R.string.alerta_excluir_registro)
                            .setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    excluir();
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.nao, null)
                            .show();
                    return true;
                }
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void salvar() {
        // The general tab's fields are copied in first so that validation sees the current edits.
        preencherObjeto();
        boolean valido = true;
        // Computed before the condition so that both validations always run and each can show its
        // own message.
        boolean geralValido = validarGeral(getIps());
        if (!validarApontamento() || !geralValido) {
            valido = false;
        }

        if (!valido) return;

        // A new versao and exportado false are set only once both validations pass.
        ips.setVersao(System.currentTimeMillis());
        ips.setExportado(false);

        try {
            Dao<Ips, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Ips.class);
            dao.createOrUpdate(ips);
            Toast.makeText(getApplicationContext(), R.string.sucesso_alteracao, Toast.LENGTH_SHORT).show();
        } catch (SQLException e) {
            Crashlytics.logException(e);
            // The screen stays open with its data, so the user can try again.
            Funcoes.mostrarMensagem(this, R.string.falha_cadastro);
            // Returning here skips the result, the analytics event and finish.
            return;
        }
        AvaliarAppUtil.getInstance().marcarApresentar();
        MyFirebaseAnalytics.logEventoFirebase("evt_ips_criou");
        // RESULT_OK is set only after a successful write.
        setResult(RESULT_OK);
        finish();
    }

    private void preencherObjeto() {
        // Delegates to the general tab, and relies on ipsGeralFragment having been created by the
        // pager.
        ipsGeralFragment.preencherObjeto();
    }

    public Ips getIps() {
        return ips;
    }

    public ViewPager getVpIps() {
        return vpIps;
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; it always goes through the confirmation dialog.
        confirmarSaidaSemSalvar();
    }

    public void setIps(Ips ips) {
        this.ips = ips;
    }

    /**
     * Supplies the two tabs and also listens for page changes so the add button appears only on
     * the apontamentos tab.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        SectionsPagerAdapter(FragmentManager fm) {
            // With this behavior only the visible tab's fragment is moved to resumed; the other
            // stays started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int postition) {
            // Position 0 is the general tab and any other position gives the apontamentos tab,
            // matching getCount of 2.
            if (postition == 0) {
                if (ipsGeralFragment == null) {
                    ipsGeralFragment = new IpsGeralFragment();
                }
                return ipsGeralFragment;
            }
            if (ipsApontamentoFragment == null) {
                ipsApontamentoFragment = new IpsApontamentoFragment();
            }
            return ipsApontamentoFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a recreation the pager restores its fragments without calling getItem, so the
            // fields take the fragments it hands out.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                ipsGeralFragment = (IpsGeralFragment) fragment;
            } else {
                ipsApontamentoFragment = (IpsApontamentoFragment) fragment;
            }
            return fragment;
        }

        @Override
        public void onPageSelected(int position) {
            // Tab 1 shows the add button and tab 0 hides it, matching the hide call made in
            // onCreate.
            if (position == 1) {
                fabNovo.show();
            } else {
                fabNovo.hide();
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles read by the TabLayout through setupWithViewPager.
            return position == 0 ? "Geral" : "Apontamentos";
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    }
}
