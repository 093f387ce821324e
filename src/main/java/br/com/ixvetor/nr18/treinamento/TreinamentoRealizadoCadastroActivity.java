/*
 * Screen for creating or editing a completed training record, or a DDS record when launched with
 * the "action_dds" intent action. carregarCampos loads the record by the "id" extra, or inserts a
 * fresh one at once, and four tab fragments edit it through the shared treinamentoRealizado field.
 * The adapter also listens for tab changes and shows the floating buttons each tab needs. Saving
 * runs validar, copies the general tab's values with preencherObjeto and writes with ORMLite
 * createOrUpdate. Leaving without saving removes a record that was inserted when the screen
 * opened.
 */
package br.com.ixvetor.nr18.treinamento;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivityCadastro;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.biometria.BiometriaActivity;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.onsafety.componentes.AvaliarAppUtil;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;
import br.com.ixvetor.utils.MyFirebaseAnalytics;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;

import com.digitalpersona.uareu.UareUException;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.UUID;

import lombok.NonNull;

public class TreinamentoRealizadoCadastroActivity extends BaseActivityCadastro implements View.OnClickListener {

    /**
     * The record shared by every tab; the fragments reach it through getTreinamentoRealizado. It
     * stays null when no establishment is selected, and the save and delete menu actions check for
     * that.
     */
    private TreinamentoRealizado treinamentoRealizado;
    /**
     * Tab order is set by the SectionsPagerAdapter ABA_* constants. Validators switch this pager
     * to the tab that failed.
     */
    private ViewPager vpTreinamentoRealizado;
    /**
     * The five floating buttons start hidden in onCreate, and onPageSelected shows the ones that
     * fit the current tab. Their clicks arrive in onClick.
     */
    private FloatingActionButton fabNovo;
    private FloatingActionButton fabNovoCodigo;
    private FloatingActionButton fabNovoFoto;
    private FloatingActionButton fabNovoGaleria;
    private FloatingActionButton fabNovoBiometria;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * True while the record was inserted by this screen and not yet saved. confirmarSaidaSemSalvar
     * reads it to decide whether to delete the row on exit, and salvar clears it.
     */
    private boolean novo = false;
    /**
     * The four fragment references are assigned by the SectionsPagerAdapter constructor, either to
     * new instances or to fragments the fragment manager restored.
     */
    private TreinamentoRealizadoCadastroFragment principalFragment;
    private TreinamentoRealizadoTrabalhadorFragment trabalhadorFragment;
    private TreinamentoRealizadoInstrutorFragment instrutorFragment;
    private TreinamentoRealizadoFotoFragment fotosFragment;

    /**
     * Gives a new record one session that starts now with zero duration. validarDatas rejects a
     * zero duration, so the user must enter a real duration before the record can be saved.
     */
    private void adicionarDataInicial() {
        TreinamentoRealizadoData data = new TreinamentoRealizadoData();
        data.setId(UuidGenerator.getInstance().generate());
        data.setTreinamentoRealizado(treinamentoRealizado);
        data.setDataHora(new Date());
        data.setDuracao(0d);
        treinamentoRealizado.getDatas().add(data);
    }

    /**
     * DDS records get a fixed training code, looked up by id 9999, plus modality 1, and are not
     * shown on the badge. Other records are left unchanged.
     */
    private void applyDdsBusinessRules() {
        if (isTypeDds()) {
            TreinamentoCodigo codigo = new TreinamentoCodigoService(getActivity()).get(9999L);
            treinamentoRealizado.setTreinamentoCodigo(codigo);
            treinamentoRealizado.setModalidade(1);
            treinamentoRealizado.setExibirNoCracha(false);
        }
    }

    /**
     * Runs last in onCreate. With no "id" extra it builds a new record with defaults and inserts
     * it at once; otherwise it loads the existing one. SQL errors are only logged, which can leave
     * the record null.
     */
    private void carregarCampos() {
        // Without a selected establishment the record stays null, so the save and delete menu
        // actions return false and the pager shows the "select a date" message.
        if (Moblean.getProjetoSelecionado().getCliente() == null) {
            Funcoes.mostrarMensagem(this, "Nenhum estabelecimento selecionado. Não é possível criar este registro");
            return;
        }
        // The extra is parsed as a UUID. A null result is treated as a new record.
        UUID valorUUID = Funcoes.getValorUUID(getIntent().getStringExtra("id"));
        try {
            if (valorUUID == null) {
                novo = true;
                treinamentoRealizado = new TreinamentoRealizado();
                treinamentoRealizado.setId(UuidGenerator.getInstance().generate());
                treinamentoRealizado.setDescricao("");
                treinamentoRealizado.setCliente(Moblean.getProjetoSelecionado().getCliente());
                treinamentoRealizado.setVersao(System.currentTimeMillis());
                treinamentoRealizado.setDuracaoHoras(0d);
                treinamentoRealizado.setValidadeDias(0);
                treinamentoRealizado.setDataInicio(new Date());
                treinamentoRealizado.setDataFim(new Date());
                treinamentoRealizado.setSituacao("concluido");
                // Runs after the defaults are set, so a DDS record's fixed code, modality and
                // badge flag replace them.
                applyDdsBusinessRules();

                if (getSupportActionBar() != null && isTypeDds()) {
                    getSupportActionBar().setTitle(R.string.dds);
                }
                // The row is inserted before the user edits anything, then refreshed from the
                // database before the first session is added to its date collection.
                Dao<TreinamentoRealizado, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), TreinamentoRealizado.class);

                dao.createOrUpdate(treinamentoRealizado);
                MyFirebaseAnalytics.logEventoFirebase("evt_treinamento_realizado_criou");
                dao.refresh(treinamentoRealizado);
                adicionarDataInicial();

            } else {
                novo = false;
                treinamentoRealizado =
                        new TreinamentoRealizadoService().localizar(valorUUID);
                // onCreate first set the subtitle to "Novo Registro", and it is replaced here for
                // existing records.
                if (getSupportActionBar() != null) {
                    if (isTypeDds()) getSupportActionBar().setTitle(R.string.dds);
                    getSupportActionBar().setSubtitle("Alteração de registro");
                }
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * If the user confirms, a record created on this screen is deleted first, so opening a new
     * form and leaving does not leave an empty row behind. An existing record is kept unchanged.
     */
    private void confirmarSaidaSemSalvar() {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle("Sair sem salvar").setMessage("Tem certeza que deseja sair sem salvar?").setPositiveButton(R.string.sim, (d, i) -> {
            if (treinamentoRealizado != null && novo)
                excluir();
            super.onBackPressed();
        }).setNegativeButton(R.string.nao_e_voltar, null).show();
    }

    /**
     * A record without a training code is deleted outright. A record with a code is only marked
     * deleted, set as not exported and given a new version timestamp. SQL errors are logged and
     * otherwise ignored.
     */
    private void excluir() {
        try {
            Dao<TreinamentoRealizado, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), TreinamentoRealizado.class);
            if (treinamentoRealizado.getTreinamentoCodigo() == null) {
                dao.delete(treinamentoRealizado);
                return;
            }
            treinamentoRealizado.setExcluidoEm(new Date());
            treinamentoRealizado.setExportado(false);
            treinamentoRealizado.setVersao(System.currentTimeMillis());
            dao.update(treinamentoRealizado);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Copies the form values from the general tab into the record, then stamps a new version and
     * marks it as not exported.
     */
    private void preencherObjeto() {
        this.principalFragment.preencherObjeto();
        treinamentoRealizado.setVersao(System.currentTimeMillis());
        treinamentoRealizado.setExportado(false);
    }

    /**
     * The non-short-circuit & runs both the code and description checks, so both fields can show
     * their errors at once. The remaining checks stop at the first failure, which leaves the pager
     * on the tab that failed.
     */
    private boolean validar() {
        if (!(validarCodigo() & validarDescricao())) {
            return false;
        } else if (!validarDatas()) {
            return false;
        } else if (!validarTrabalhador()) {
            return false;
        } else if (!validarInstrutor()) {
            return false;
        }
        return true;
    }

    /**
     * Fails if the general fragment is missing, and then moves the pager to the general tab.
     */
    private boolean validarCodigo() {
        boolean valido = this.principalFragment != null && this.principalFragment.validarCodigo();
        if (!valido) {
            this.getVpTreinamentoRealizado().setCurrentItem(SectionsPagerAdapter.ABA_GERAL);
        }
        return valido;
    }

    /**
     * A null date collection fails, and so does any active session whose duration is null or 0.
     * For example, the default session from adicionarDataInicial has duration 0d, so it fails and
     * the pager moves to the general tab.
     */
    private boolean validarDatas() {
        if (this.getTreinamentoRealizado().getDatas() == null) {
            Funcoes.mostrarMensagem(this.getActivity(), this.getString(R.string.erro_duracao_zerada));
            this.getVpTreinamentoRealizado().setCurrentItem(SectionsPagerAdapter.ABA_GERAL);
            return false;
        }
        for (TreinamentoRealizadoData trd : this.getTreinamentoRealizado().getDatasAtivas()) {
            if (trd.getDuracao() == null || trd.getDuracao() == 0) {
                Funcoes.mostrarMensagem(this.getActivity(), this.getString(R.string.erro_duracao_zerada));
                this.getVpTreinamentoRealizado().setCurrentItem(SectionsPagerAdapter.ABA_GERAL);
                return false;
            }
        }
        return true;
    }

    private boolean validarDescricao() {
        boolean valido = this.principalFragment != null && this.principalFragment.validarDescricao();
        if (!valido) {
            this.getVpTreinamentoRealizado().setCurrentItem(SectionsPagerAdapter.ABA_GERAL);
        }
        return valido;
    }

    /**
     * Fails when the instructor fragment is missing or rejects its data, and then switches to the
     * instructor tab.
     */
    private boolean validarInstrutor() {
        boolean valido = this.instrutorFragment != null && this.instrutorFragment.validar();
        if (!valido) {
            this.getVpTreinamentoRealizado().setCurrentItem(SectionsPagerAdapter.ABA_INSTRUTOR);
        }
        return valido;
    }

    /**
     * Fails when the worker fragment is missing or rejects its data, and then switches to the
     * worker tab.
     */
    private boolean validarTrabalhador() {
        boolean valido = this.trabalhadorFragment != null && this.trabalhadorFragment.validar();
        if (!valido) {
            this.getVpTreinamentoRealizado().setCurrentItem(SectionsPagerAdapter.ABA_TRABALHADOR);
        }
        return valido;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // After a successful camera capture, the image path and list position are read from
            // this activity's own intent extras. The image is compressed with a limit of 1200 and
            // the photo is handed to the worker fragment at that position.
            case Preferencias.REQUEST_CODE_CAMERA:
                if (resultCode == RESULT_OK) {
                    if (trabalhadorFragment != null) {
                        String caminhoImagem = getIntent().getStringExtra("caminhoImagem");
                        FuncoesImagem.compactarImagem(caminhoImagem, 1200);
                        Integer posicao = getIntent().getIntExtra("posicao", 0);
                        this.trabalhadorFragment.adicionarFoto(posicao, caminhoImagem);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Forwards floating-button clicks to the fragment of the current tab, either worker or
     * instructor. Clicks on the general or photos tab are not forwarded.
     */
    @Override
    public void onClick(View view) {
        if (this.getVpTreinamentoRealizado().getCurrentItem() == SectionsPagerAdapter.ABA_TRABALHADOR && trabalhadorFragment != null) {
            this.trabalhadorFragment.onClick(view);
            return;
        }
        if (this.getVpTreinamentoRealizado().getCurrentItem() == SectionsPagerAdapter.ABA_INSTRUTOR && instrutorFragment != null) {
            this.instrutorFragment.onClick(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout id is assigned before super.onCreate runs.
        contentView = R.layout.treinamento_realizado_cadastro_activity;
        super.onCreate(savedInstanceState);
        // The adapter is also the page-change listener, so it can show or hide the floating
        // buttons as tabs change.
        this.mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        this.vpTreinamentoRealizado = findViewById(R.id.vpTreinamentoRealizado);
        this.vpTreinamentoRealizado.setAdapter(mSectionsPagerAdapter);
        this.vpTreinamentoRealizado.addOnPageChangeListener(mSectionsPagerAdapter);
        this.fabNovo = findViewById(R.id.fabNovo);
        this.fabNovo.hide();
        this.fabNovoBiometria = findViewById(R.id.fabNovoBiometria);
        this.fabNovoBiometria.hide();
        this.fabNovoCodigo = findViewById(R.id.fabNovoCodigo);
        this.fabNovoCodigo.hide();
        this.fabNovoFoto = findViewById(R.id.fabNovoFoto);
        this.fabNovoFoto.hide();
        this.fabNovoGaleria = findViewById(R.id.fabNovoGaleria);
        this.fabNovoGaleria.hide();

        // Always show the app bar
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        params.setScrollFlags(0);
        ((TabLayout) findViewById(R.id.vpTreinamentoRealizadoTabs)).setupWithViewPager(vpTreinamentoRealizado);
        setTitle("Treinamento");
        if (getSupportActionBar() != null)
            getSupportActionBar().setSubtitle("Novo Registro");
        // Called after the pager and its fragments are set up, so the record exists before the
        // user can open any tab.
        carregarCampos();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the delete menu item, then lets the base class add its own items. Returning true
        // shows the menu.
        getMenuInflater().inflate(R.menu.excluir, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // The fingerprint reader is held in a static field of BiometriaActivity. Cancelling and
        // closing use separate try blocks, so a failed cancel still lets close run. The field is
        // then cleared so the reader is not reused after this screen closes.
        super.onDestroy();

        if (BiometriaActivity.leitor != null) {
            try {
                BiometriaActivity.leitor.CancelCapture();
            } catch (UareUException e) {
                Crashlytics.logException(e);
            }
            try {
                BiometriaActivity.leitor.Close();
            } catch (UareUException e) {
                Crashlytics.logException(e);
            }
            BiometriaActivity.leitor = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Delete needs a permission, DDS_DELETE for DDS records and TREINAMENTO_EXCLUIR otherwise,
        // checked with an alert shown on denial. A record with a training code gets two dialogs:
        // confirm, then whether to notify those involved. A record without a code is deleted and
        // the screen closed at once.
        switch (item.getItemId()) {
            case R.id.menu_excluir:
                if (treinamentoRealizado == null || !Moblean.getUsuarioLogado().verificarPermissaoComAlerta(this, this.isTypeDds() ? Permissao.DDS_DELETE : Permissao.TREINAMENTO_EXCLUIR))
                    return false;
                if (treinamentoRealizado.getTreinamentoCodigo() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setTitle(R.string.confirmacao_exclusao);
                    builder.setMessage(R.string.alerta_excluir_registro);
                    builder.setPositiveButton(R.string.sim, (d, i) -> new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.deseja_notificar_envolvidos).setPositiveButton(R.string.sim, (ds, is) -> {
                        treinamentoRealizado.setNotificarEnvolvidos(true);
                        excluir();
                        finish();
                    }).setNegativeButton(R.string.nao, (ds, is) -> {
                        treinamentoRealizado.setNotificarEnvolvidos(false);
                        excluir();
                        finish();
                    }).show());
                    builder.setNegativeButton(R.string.nao, null).create().show();
                    return true;
                } else {
                    excluir();
                    finish();
                    return true;
                }
            // Save validates first, then asks whether to notify those involved, sets the flag and
            // calls salvar. Returning false means validation failed or there is no record.
            case R.id.menu_salvar:
                if (treinamentoRealizado == null)
                    return false;
                if (validar()) {
                    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.deseja_notificar_envolvidos).setPositiveButton(R.string.sim, (d, i) -> {
                        treinamentoRealizado.setNotificarEnvolvidos(true);
                        salvar();
                    }).setNegativeButton(R.string.nao, (d, i) -> {
                        treinamentoRealizado.setNotificarEnvolvidos(false);
                        salvar();
                    }).show();
                } else {
                    return false;
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void salvar() {
        if (!validar())
            return;
        preencherObjeto();
        try {
            Dao<TreinamentoRealizado, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), TreinamentoRealizado.class);
            new TreinamentoRealizadoService().localizar(treinamentoRealizado.getId());
            if (dao.createOrUpdate(treinamentoRealizado).isCreated()) {
                MyFirebaseAnalytics.logEventoFirebase("evt_acao_criou");
                Toast.makeText(getApplicationContext(), R.string.sucesso_cadastro, Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(getApplicationContext(), R.string.sucesso_alteracao, Toast.LENGTH_SHORT).show();
            }
            novo = false;
            setResult(RESULT_OK);
        } catch (
                SQLException e) {
            Crashlytics.logException(e);
            Funcoes.mostrarMensagem(this, "Não foi possível salvar o registro");
            return;
        }
        AvaliarAppUtil.getInstance().marcarApresentar();
        MyFirebaseAnalytics.logEventoFirebase("evt_treinamento_realizado_criou");
        this.finish();
    }

    public TreinamentoRealizado getTreinamentoRealizado() {
        return treinamentoRealizado;
    }

    public ViewPager getVpTreinamentoRealizado() {
        return vpTreinamentoRealizado;
    }

    public boolean isNovo() {
        return novo;
    }

    /**
     * DDS mode depends only on the launching intent's action, so it stays the same for the life of
     * the screen.
     */
    public boolean isTypeDds() {
        return "action_dds".equals(getIntent().getAction());
    }

    /**
     * The super call is skipped on purpose. confirmarSaidaSemSalvar calls super.onBackPressed only
     * after the user confirms.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    public void onBackPressed() {
        confirmarSaidaSemSalvar();
    }

    public void setTreinamentoRealizado(TreinamentoRealizado treinamentoRealizado) {
        this.treinamentoRealizado = treinamentoRealizado;
    }

    /**
     * Supplies the four tabs in ABA_* order and decides which floating buttons each tab shows. It
     * writes into the activity's fragment fields.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        /**
         * The ABA_* values are pager positions and must match the order in getItem, the titles in
         * getPageTitle and the count of 4.
         */
        private static final int ABA_GERAL = 0;
        private static final int ABA_TRABALHADOR = 1;
        private static final int ABA_INSTRUTOR = 2;
        private static final int ABA_FOTO = 3;

        /**
         * All four fragments are built up front, so the validators find them non-null even before
         * their tabs are opened. Fragments restored by the fragment manager replace them.
         */
        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            principalFragment = new TreinamentoRealizadoCadastroFragment();
            trabalhadorFragment = new TreinamentoRealizadoTrabalhadorFragment();
            instrutorFragment = new TreinamentoRealizadoInstrutorFragment();
            fotosFragment = new TreinamentoRealizadoFotoFragment();
            for (Fragment f : fm.getFragments()) {
                if (f instanceof TreinamentoRealizadoCadastroFragment) {
                    principalFragment = (TreinamentoRealizadoCadastroFragment) f;
                } else if (f instanceof TreinamentoRealizadoTrabalhadorFragment) {
                    trabalhadorFragment = (TreinamentoRealizadoTrabalhadorFragment) f;
                } else if (f instanceof TreinamentoRealizadoInstrutorFragment) {
                    instrutorFragment = (TreinamentoRealizadoInstrutorFragment) f;
                } else if (f instanceof TreinamentoRealizadoFotoFragment) {
                    fotosFragment = (TreinamentoRealizadoFotoFragment) f;
                }
            }
        }

        @Override
        @NonNull
        public Fragment getItem(int position) {

            if (position == ABA_GERAL) {
                if (principalFragment == null) {
                    principalFragment = new TreinamentoRealizadoCadastroFragment();
                }
                return principalFragment;
            } else if (position == ABA_TRABALHADOR) {
                if (trabalhadorFragment == null) {
                    trabalhadorFragment = new TreinamentoRealizadoTrabalhadorFragment();
                }
                return trabalhadorFragment;
            } else if (position == ABA_INSTRUTOR) {
                if (instrutorFragment == null) {
                    instrutorFragment = new TreinamentoRealizadoInstrutorFragment();
                }
                return instrutorFragment;
            } else {
                if (fotosFragment == null) {
                    fotosFragment = new TreinamentoRealizadoFotoFragment();
                }
                return fotosFragment;
            }
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == ABA_GERAL) {
                return "Geral";
            } else if (position == ABA_TRABALHADOR) {
                return "Trabalhador";
            } else if (position == ABA_INSTRUTOR) {
                return "Instrutor";
            } else {
                return "Fotos";
            }

        }


        /**
         * These two scroll callbacks are required by the listener interface and do nothing here.
         */
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (getTreinamentoRealizado() != null && getTreinamentoRealizado().getDatas() != null && !getTreinamentoRealizado().getDatas().isEmpty()) {
                if (position == ABA_GERAL) {
                    fabNovo.hide();
                    fabNovoBiometria.hide();
                    fabNovoCodigo.hide();
                    fabNovoFoto.hide();
                    fabNovoGaleria.hide();
                } else if (position == ABA_TRABALHADOR) {
                    fabNovo.show();
                    fabNovoBiometria.show();
                    fabNovoFoto.hide();
                    fabNovoGaleria.hide();
                    // Reloads the worker tab's date list only when its fragment is attached to the
                    // activity.
                    if (trabalhadorFragment != null && trabalhadorFragment.isAdded()) {
                        trabalhadorFragment.carregarDatasESelecionarAPrimeira();
                    }
                    if (BiometriaActivity.leitorConectado(TreinamentoRealizadoCadastroActivity.this)) {
                        fabNovoBiometria.setActivated(true);
                        ViewCompat.setBackgroundTintList(fabNovoBiometria, ContextCompat.getColorStateList(TreinamentoRealizadoCadastroActivity.this, R.color.verde_onsafety_escuro));
                    } else {
                        fabNovoBiometria.setActivated(false);
                        ViewCompat.setBackgroundTintList(fabNovoBiometria, ContextCompat.getColorStateList(TreinamentoRealizadoCadastroActivity.this, R.color.cinza));
                    }
                    fabNovoCodigo.show();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        fabNovoCodigo.setActivated(false);
                        ViewCompat.setBackgroundTintList(fabNovoCodigo, ContextCompat.getColorStateList(TreinamentoRealizadoCadastroActivity.this, R.color.cinza));
                    } else {
                        fabNovoCodigo.setActivated(true);
                        ViewCompat.setBackgroundTintList(fabNovoCodigo, ContextCompat.getColorStateList(TreinamentoRealizadoCadastroActivity.this, R.color.verde_onsafety_escuro));

                    }
                } else if (position == ABA_INSTRUTOR) {
                    fabNovo.show();
                    fabNovoBiometria.hide();
                    fabNovoCodigo.hide();
                    fabNovoFoto.hide();
                    fabNovoGaleria.hide();
                } else if (position == ABA_FOTO) {
                    fabNovo.hide();
                    fabNovoBiometria.hide();
                    fabNovoCodigo.hide();
                    fabNovoFoto.show();
                    fabNovoGaleria.show();
                }
            } else {
                Funcoes.mostrarMensagem(TreinamentoRealizadoCadastroActivity.this, getString(R.string.selecione_ao_menos_uma_data_para_continuar));
            }
        }
    }
}
