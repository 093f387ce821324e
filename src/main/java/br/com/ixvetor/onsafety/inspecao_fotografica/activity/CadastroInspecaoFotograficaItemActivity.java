/*
 * Edits one photographic inspection item: it loads the item by the id passed in the intent, shows
 * its photo under a drawing view, and lets the user set conformity, an occurrence count, an
 * observation and a linked checklist norm item. onCreate binds views and listeners, then
 * carregarCampos fills them from the item, and onWindowFocusChanged sizes the drawing area once
 * layout sizes exist. Conformity buttons, the options popup and the text fields go through
 * onClick, the norm field through onTouch, and a checklist search result returns through
 * onActivityResult. Pressing back runs salvar, which stores the item and stamps its parent
 * inspection with a new version and change date.
 */
package br.com.ixvetor.onsafety.inspecao_fotografica.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivity;
import br.com.ixvetor.nr18.activity.SearchableItemChecklistActivity;
import br.com.ixvetor.nr18.bean.Checklist;
import br.com.ixvetor.nr18.bean.InspecaoFotografica;
import br.com.ixvetor.nr18.bean.InspecaoFotograficaItem;
import br.com.ixvetor.nr18.checklist.ChecklistService;
import br.com.ixvetor.onsafety.componentes.AvaliarAppUtil;
import br.com.ixvetor.onsafety.inspecao_fotografica.dao.InspecaoFotograficaDao;
import br.com.ixvetor.onsafety.inspecao_fotografica.dao.InspecaoFotograficaItemDao;
import br.com.ixvetor.utils.Desenho;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;
import br.com.ixvetor.utils.MyFirebaseAnalytics;

import java.util.Date;
import java.util.UUID;

/**
 * Acts as click and touch listener for its own views; every handler reads or writes the shared
 * inspecaoFotograficaItem, which the fields mirror until salvar copies them back.
 */
public class CadastroInspecaoFotograficaItemActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Request code that lets onActivityResult tell the checklist search result apart from other
     * results.
     */
    private static final int SELECIONAR_ITEM_CHECKLIST = 306;

    private FrameLayout flDesenho;
    private ImageView ivFundo;
    private ToggleButton btnNA, btnOK, btnIN, btnNOK;
    private EditText txtOcorrencia;
    private EditText txtObservacao;
    private TextView txtNorma;
    private ScrollView svConformidade;

    /**
     * Created in carregarCampos during onCreate, so it already exists when onWindowFocusChanged
     * asks it for the frame size.
     */
    private Desenho desenho;

    /**
     * These three flags track whether each panel is shown and seed the popup's check marks; they
     * start true because every panel starts on screen.
     */
    private boolean isObservacaoVisivel = true;
    private boolean isConformidadeVisivel = true;
    private boolean isNormaVisivel = true;

    /**
     * True until the first window focus change, so the thumbnail load and frame resize run only
     * once, after the views have real sizes.
     */
    private boolean inicilized = true;
    /**
     * The item being edited: loaded in onCreate, changed by the handlers and persisted in salvar.
     */
    InspecaoFotograficaItem inspecaoFotograficaItem;

    /**
     * Fills the screen from the loaded item; it needs both the views and inspecaoFotograficaItem,
     * so onCreate calls it last.
     */
    private void carregarCampos() {


        // With inJustDecodeBounds set, decodeFile only fills in the image width and height and
        // loads no pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(inspecaoFotograficaItem.getCaminhoImagem(), bounds);
        // Square or taller images lock portrait and wider ones landscape, e.g. 3000x4000 or
        // 2000x2000 gives portrait, 4000x3000 landscape.
        if (bounds.outHeight >= bounds.outWidth) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        desenho = new Desenho(CadastroInspecaoFotograficaItemActivity.this, null, inspecaoFotograficaItem.getCaminhoImagem());
        desenho.addComponenteTransacao(txtObservacao);
        desenho.addComponenteTransacao(txtNorma);
        flDesenho.addView(desenho, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // A null view makes atualizarConformidade keep the stored value and only repaint the four
        // buttons from it.
        atualizarConformidade(null);

        txtObservacao.setText(inspecaoFotograficaItem.getObservacao());

        txtOcorrencia.setText(String.valueOf(inspecaoFotograficaItem.getOcorrencia()));

        // The norm text is only filled when the item has a checklist link that the checklist
        // service can find; otherwise the field keeps its layout text.
        if(inspecaoFotograficaItem.getIdItemChecklist() != null){
            Checklist checklist = new ChecklistService().localizar(inspecaoFotograficaItem.getIdItemChecklist());
            if(checklist != null){
                // Shown as "<NR id> - <description>", the same format onActivityResult writes
                // after a search.
                txtNorma.setText(checklist.getIdNr().concat(" - ").concat(checklist.getDescricao()));
            }
        }

    }

    /**
     * Maps the pressed button's label to a code (OK to 1, IN to 2, NOK to 3, any other label to
     * 0), then repaints all four toggles from the stored code. The mapping compares button text
     * with string resources, so relabelling a button changes the code it stores.
     */
    private void atualizarConformidade(View v) {

        if (v != null) {
            String conformidade = ((Button) v).getText().toString();
            if (conformidade.equals(getResources().getString(R.string.ok))) {
                inspecaoFotograficaItem.setConformidade(1);
            } else if (conformidade.equals(getResources().getString(R.string.in))) {
                inspecaoFotograficaItem.setConformidade(2);
            } else if (conformidade.equals(getResources().getString(R.string.nok))) {
                inspecaoFotograficaItem.setConformidade(3);
            } else {
                inspecaoFotograficaItem.setConformidade(0);
            }
        }

        // Only the toggle matching the code is checked and drawn in white; the others get their
        // own colour. E.g. tapping NOK stores 3, checks btnNOK in white and leaves NA, OK and IN
        // unchecked in their colours. A stored value outside 0..3 leaves all four unchecked.
        btnNA.setChecked(inspecaoFotograficaItem.getConformidade().equals(0));
        btnOK.setChecked(inspecaoFotograficaItem.getConformidade().equals(1));
        btnIN.setChecked(inspecaoFotograficaItem.getConformidade().equals(2));
        btnNOK.setChecked(inspecaoFotograficaItem.getConformidade().equals(3));

        btnNA.setTextColor(ContextCompat.getColor(
                CadastroInspecaoFotograficaItemActivity.this,
                inspecaoFotograficaItem.getConformidade().equals(0) ? R.color.branco : R.color.cinza_onsafety_claro));
        btnOK.setTextColor(ContextCompat.getColor(
                CadastroInspecaoFotograficaItemActivity.this,
                inspecaoFotograficaItem.getConformidade().equals(1) ? R.color.branco : R.color.verde_onsafety_escuro));
        btnIN.setTextColor(ContextCompat.getColor(
                CadastroInspecaoFotograficaItemActivity.this,
                inspecaoFotograficaItem.getConformidade().equals(2) ? R.color.branco : R.color.amarelo_ixvetor_escuro));
        btnNOK.setTextColor(ContextCompat.getColor(
                CadastroInspecaoFotograficaItemActivity.this,
                inspecaoFotograficaItem.getConformidade().equals(3) ? R.color.branco : R.color.vermelho));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent it) {
        super.onActivityResult(requestCode, resultCode, it);
        // Only a successful search with this request code is handled; a cancelled search leaves
        // both the text and the link unchanged.
        if (requestCode == SELECIONAR_ITEM_CHECKLIST && resultCode == Activity.RESULT_OK) {
            String[] listaIds = it.getStringArrayExtra("idsPesquisa");
            // Only the first id of the returned "idsPesquisa" array is used.
            Checklist checklist = new ChecklistService().localizar(Funcoes.getValorUUID(listaIds[0]));

            txtNorma.setText(checklist.getIdNr().concat(" - ").concat(checklist.getDescricao()));
            inspecaoFotograficaItem.setIdItemChecklist(checklist.getId());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNA:
            case R.id.btnOK:
            case R.id.btnIN:
            case R.id.btnNOK:

                // The analytics event is logged for each of the four conformity buttons before the
                // change is applied.
                MyFirebaseAnalytics.logEventoFirebase("evt_chklst_item_marcou_conf");
                atualizarConformidade(v);
                break;

            case R.id.btnMaisOpcoes:

                PopupMenu popup = new PopupMenu(CadastroInspecaoFotograficaItemActivity.this, v);
                popup.inflate(R.menu.menu_mostrar_opcoes_cadastro_inspecao_fotografica_item);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The popup does not flip check marks itself, so the item is toggled here
                        // first and the branches below read the new state.
                        item.setChecked(!item.isChecked());
                        switch (item.getItemId()) {
                            case R.id.menu_observacao:
                                // A checked item means shown: unchecking slides the observation
                                // down by its own height and checking slides it back up. Offsets
                                // are added to the current translation, so alternate taps cancel
                                // out.
                                isObservacaoVisivel = !isObservacaoVisivel;
                                if (item.isChecked()) {
                                    txtObservacao.animate().setInterpolator(
                                            new LinearOutSlowInInterpolator()).translationY(txtObservacao.getTranslationY() - txtObservacao.getHeight());
                                } else {
                                    txtObservacao.animate().setInterpolator(
                                            new FastOutLinearInInterpolator()).translationY(txtObservacao.getTranslationY() + txtObservacao.getHeight());
                                }
                                break;


                            case R.id.menu_conformidade:
                                // Hiding moves the conformity panel left by its width; showing
                                // moves it back right.
                                isConformidadeVisivel = !isConformidadeVisivel;
                                if (item.isChecked()) {
                                    svConformidade.animate().setInterpolator(
                                            new LinearOutSlowInInterpolator()).translationX(svConformidade.getTranslationX() + svConformidade.getWidth());
                                } else {
                                    svConformidade.animate().setInterpolator(
                                            new FastOutLinearInInterpolator()).translationX(svConformidade.getTranslationX() - svConformidade.getWidth());
                                }
                                break;

                            case R.id.menu_norma:
                                // Hiding moves the norm field up by its height; showing moves it
                                // back down.
                                isNormaVisivel = !isNormaVisivel;
                                if (item.isChecked()) {
                                    txtNorma.animate().setInterpolator(
                                            new LinearOutSlowInInterpolator()).translationY(txtNorma.getTranslationY() + txtNorma.getHeight());

                                } else {
                                    txtNorma.animate().setInterpolator(
                                            new FastOutLinearInInterpolator()).translationY(txtNorma.getTranslationY() - txtNorma.getHeight());
                                }
                                break;
                        }
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                        item.setActionView(new View(CadastroInspecaoFotograficaItemActivity.this));
                        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                            @Override
                            public boolean onMenuItemActionExpand(MenuItem item) {
                                return false;
                            }

                            @Override
                            public boolean onMenuItemActionCollapse(MenuItem item) {
                                return false;
                            }
                        });

                        // Returning false reports the tap as not handled by this listener.
                        return false;
                    }
                });
                // Indexes 0, 1 and 2 must match the order of observation, conformity and norm in
                // the menu resource, or the check marks would show the wrong flags.
                popup.getMenu().getItem(0).setChecked(isObservacaoVisivel);
                popup.getMenu().getItem(1).setChecked(isConformidadeVisivel);
                popup.getMenu().getItem(2).setChecked(isNormaVisivel);
                popup.show();//showing popup menu

                break;

            case R.id.txtOcorrencia:

                // Tapping either text field opens a dialog tied to that field; salvar later reads
                // the edited text back from the field.
                mostrarDialogNumberPicker(CadastroInspecaoFotograficaItemActivity.this, txtOcorrencia);
                break;

            case R.id.txtObservacao:
                mostrarDialog(CadastroInspecaoFotograficaItemActivity.this, txtObservacao);
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is given to the base class through this field before super.onCreate, and the
        // findViewById calls below rely on that layout being set.
        contentView = R.layout.activity_cadastro_inspecao_fotografica_item;
        super.onCreate(savedInstanceState);
        flDesenho = findViewById(R.id.flDesenho);
        ivFundo = findViewById(R.id.ivFundo);
        svConformidade = findViewById(R.id.svConformidade);

        btnNA = findViewById(R.id.btnNA);
        btnOK = findViewById(R.id.btnOK);
        btnIN = findViewById(R.id.btnIN);
        btnNOK = findViewById(R.id.btnNOK);

        btnNA.setOnClickListener(CadastroInspecaoFotograficaItemActivity.this);
        btnOK.setOnClickListener(CadastroInspecaoFotograficaItemActivity.this);
        btnIN.setOnClickListener(CadastroInspecaoFotograficaItemActivity.this);
        btnNOK.setOnClickListener(CadastroInspecaoFotograficaItemActivity.this);

        txtOcorrencia = findViewById(R.id.txtOcorrencia);
        txtOcorrencia.setOnClickListener(CadastroInspecaoFotograficaItemActivity.this);

        txtNorma = findViewById(R.id.txtNorma);
        // The norm field takes a touch listener rather than a click listener because onTouch needs
        // the touch X position to detect a tap on its right drawable.
        txtNorma.setOnTouchListener(CadastroInspecaoFotograficaItemActivity.this);

        txtObservacao = findViewById(R.id.txtObservacao);
        txtObservacao.setOnClickListener(CadastroInspecaoFotograficaItemActivity.this);

        ImageButton btnMaisOpcoes = findViewById(R.id.btnMaisOpcoes);
        btnMaisOpcoes.setOnClickListener(CadastroInspecaoFotograficaItemActivity.this);
        // The item id arrives as a string extra and is turned into a UUID before the DAO lookup.
        UUID idFoto = Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_inspecao_fotografica_item"));

        inspecaoFotograficaItem = new InspecaoFotograficaItemDao().localizarPorId(idFoto);
        carregarCampos();
    }


    /**
     * Acts only on ACTION_UP and always returns true, so every touch on the norm field is consumed
     * here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            switch (v.getId()){
                case R.id.txtNorma:
                    TextView editTextInspecaoFotograficaItem = (TextView) v;

                    // Empty text or a touch on the right drawable opens the search; otherwise show the current item
                    if (editTextInspecaoFotograficaItem.getText().toString().isEmpty() || (event.getRawX() >= (v.getRight() - editTextInspecaoFotograficaItem.getCompoundDrawables()[2].getBounds().width()))) {
                        // Index 2 of getCompoundDrawables is the right drawable; e.g. with the
                        // view's right edge at 1000 and a 64-wide drawable, a release at x 936 or
                        // more opens the search.
                        startActivityForResult(new Intent(CadastroInspecaoFotograficaItemActivity.this, SearchableItemChecklistActivity.class), SELECIONAR_ITEM_CHECKLIST);

                    } else {
                        // With a norm already set, a dialog shows its text: Edit reopens the
                        // search, Delete unlinks it and OK only closes the dialog.
                        new AlertDialog.Builder(this).setTitle(R.string.item_de_norma).setMessage(editTextInspecaoFotograficaItem.getText().toString()).setPositiveButton(R.string.editar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent it = new Intent(CadastroInspecaoFotograficaItemActivity.this, SearchableItemChecklistActivity.class);
                                startActivityForResult(it, SELECIONAR_ITEM_CHECKLIST);
                            }
                        })
                                .setNegativeButton(R.string.excluir, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Unlinking only changes the item in memory; it is stored
                                        // when salvar runs on back.
                                        inspecaoFotograficaItem.setIdItemChecklist(null);
                                        txtNorma.setText("");
                                    }
                                })
                                .setNeutralButton(R.string.ok, null).show();
                    }
                    break;
            }
        }

        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // View sizes are zero until layout, so the thumbnail and the frame size are computed here,
        // on the first focus change, from ivFundo's and flDesenho's measured size.
        super.onWindowFocusChanged(hasFocus);
        if (inicilized) {
            FuncoesImagem.carregarMiniaturaAsync(CadastroInspecaoFotograficaItemActivity.this, ivFundo, inspecaoFotograficaItem.getCaminhoImagem(), ivFundo.getWidth(), ivFundo.getHeight(),  inspecaoFotograficaItem.getVersao());
            RelativeLayout.LayoutParams params = desenho.ajustarProporcaoDaTela(flDesenho.getWidth(), flDesenho.getHeight());
            flDesenho.setLayoutParams(params);
            // Cleared so later focus changes, such as returning from the search screen, do not
            // reload the thumbnail or resize the frame again.
            inicilized = false;
        }

    }

    @Override
    public void onBackPressed() {
        // Saving runs before super.onBackPressed, so every exit by back stores the edits.
        salvar();
        super.onBackPressed();
    }

    /**
     * Copies the fields back into the item, stamps it with the current time as its version, stores
     * it, then touches its parent inspection.
     */
    public void salvar(){
        inspecaoFotograficaItem.setVersao(System.currentTimeMillis());
        inspecaoFotograficaItem.setObservacao(txtObservacao.getText().toString());
        // An empty occurrence field is stored as 1; e.g. "3" is stored as 3.
        if(txtOcorrencia.getText().toString().isEmpty()){
            inspecaoFotograficaItem.setOcorrencia(1);
        }else{
            inspecaoFotograficaItem.setOcorrencia( Integer.parseInt( txtOcorrencia.getText().toString() ));
        }

        new InspecaoFotograficaItemDao().salvar(inspecaoFotograficaItem);
        // The parent inspection is reloaded and given a new version and last-change date so that
        // changes to the item also mark the inspection as changed.
        InspecaoFotografica inspecaoFotografica = new InspecaoFotograficaDao().localizarPorId(inspecaoFotograficaItem.getIdInspecaoFotografica());
        inspecaoFotografica.setVersao(System.currentTimeMillis());
        inspecaoFotografica.setDataUltimaAlteracao(new Date());
        new InspecaoFotograficaDao().salvar(inspecaoFotografica);

        // AvaliarAppUtil is notified after each save through marcarApresentar.
        AvaliarAppUtil.getInstance().marcarApresentar();


    }

}
