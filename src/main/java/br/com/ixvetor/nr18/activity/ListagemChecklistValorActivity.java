/*
 * Shows the checklist items of one sector group in a RecyclerView and attaches photos, PDFs and
 * audio to them as the screens it launches return. onCreate loads the items through listar into
 * the shared checklistsValor list and hands that list to ChecklistValorAdapter. onActivityResult
 * copies or compresses the returned file and saves an attachment row through the matching DAO. It
 * then appends the row to the item in memory, forces that item's tab open and refreshes only that
 * row. Most cases read the item position and file path from this activity's own intent rather than
 * from the result data.
 */
package br.com.ixvetor.nr18.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.adapter.ChecklistValorAdapter;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.bean.ChecklistValor;
import br.com.ixvetor.nr18.bean.ChecklistValorAnexo;
import br.com.ixvetor.nr18.bean.ChecklistValorAudio;
import br.com.ixvetor.nr18.bean.ChecklistValorImagem;
import br.com.ixvetor.nr18.bean.Grupo;
import br.com.ixvetor.nr18.checklist.SetorGrupoService;
import br.com.ixvetor.nr18.dao.ChecklistValorAnexoDao;
import br.com.ixvetor.nr18.dao.ChecklistValorAudioDao;
import br.com.ixvetor.nr18.dao.ChecklistValorDao;
import br.com.ixvetor.nr18.dao.ChecklistValorImagemDao;
import br.com.ixvetor.onsafety.componentes.AvaliarAppUtil;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;
import br.com.ixvetor.utils.MyFirebaseAnalytics;
import br.com.ixvetor.utils.Preferencias;

import com.google.common.base.Strings;
import com.google.common.net.MediaType;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class ListagemChecklistValorActivity extends BaseFragmentActivity {

    public static final int LIMITE_IMAGENS = 10;
    public static final int LIMITE_PDFS = 5;
    public static final int LIMITE_AUDIOS = 5;
    private ChecklistValorAdapter checklistValorAdapter;
    private RecyclerView rvItensChecklist;
    /**
     * Filled by listar and replaced as a whole on every reload; getChecklistValor also swaps
     * single entries in place when they are not yet fully loaded.
     */
    private List<ChecklistValor> checklistsValor;

    /**
     * Saves the audio row first and stores the id that salvar returns on the bean, so the caller
     * can add a bean that already has its key to the item's list.
     */
    private ChecklistValorAudio adicionarAudioChecklist(String caminhoAudio, UUID idChecklistValor) {
        ChecklistValorAudio checklistValorAudio = new ChecklistValorAudio();
        checklistValorAudio.setCaminho(caminhoAudio);
        checklistValorAudio.setIdChecklistValor(idChecklistValor);
        checklistValorAudio.setId(new ChecklistValorAudioDao().salvar(checklistValorAudio));
        return checklistValorAudio;
    }

    /**
     * The file is compressed in place before the row is saved. The version stamp is the current
     * time, and the drawing result later overwrites it the same way when the image is edited.
     */
    private ChecklistValorImagem adicionarImagemChecklist(String caminhoFoto, UUID idChecklistValor) {
        FuncoesImagem.compactarImagem(caminhoFoto);
        ChecklistValorImagem checklistValorImagem = new ChecklistValorImagem();
        checklistValorImagem.setCaminho(caminhoFoto);
        checklistValorImagem.setIdChecklistValor(idChecklistValor);
        checklistValorImagem.setVersao(System.currentTimeMillis());
        checklistValorImagem.setId(new ChecklistValorImagemDao().salvar(checklistValorImagem));
        return checklistValorImagem;
    }

    /**
     * Entries not marked carregado are fetched by id and written back at the same index. Callers
     * fetch the item again for every step, so each change lands on the object now stored at that
     * position.
     */
    private ChecklistValor getChecklistValor(Integer posicao) {
        if (!checklistsValor.get(posicao).isCarregado()) {
            checklistsValor.set(posicao, new ChecklistValorDao().localizarPorId(checklistsValor.get(posicao).getId()));
        }
        return checklistsValor.get(posicao);
    }

    @Override
    public void listar(String filtro) {
        // Without an explicit order, items are sorted by idNrOrdem ascending.
        listar(filtro, "idNrOrdem ASC");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // The action screen returns the position in its result data. The item is always
            // re-read from the database, even just after getChecklistValor loaded it, so edits
            // made on that screen appear in the row.
            case Preferencias.REQUEST_CODE_CADASTRO_ACAO:
                if (resultCode == RESULT_OK) {
                    Integer posicao = data.getIntExtra("posicao", 0);
                    checklistsValor.set(posicao, new ChecklistValorDao().localizarPorId(getChecklistValor(posicao).getId()));
                    checklistValorAdapter.notifyItemChanged(posicao);
                }
                break;
            case Preferencias.REQUEST_CODE_CAMERA:
                // The photo path and position come from this activity's intent, not from the
                // camera result. On cancel or an empty path, the file at any non-null path is
                // deleted so no unattached photo is left behind.
                String caminhoFoto = getIntent().getStringExtra("caminhoImagem");
                if (resultCode == RESULT_OK && !Strings.isNullOrEmpty(caminhoFoto)) {
                    MyFirebaseAnalytics.logEventoFirebase("evt_chklst_item_add_foto");
                    Integer posicao = getIntent().getIntExtra("posicao", 0);
                    ChecklistValorImagem checklistValorImagem = adicionarImagemChecklist(caminhoFoto, getChecklistValor(posicao).getId());
                    getChecklistValor(posicao).getImagens().add(checklistValorImagem);
                    getChecklistValor(posicao).setAbaVisivelForcada(R.id.llFotos);
                    checklistValorAdapter.notifyItemChanged(posicao);

                } else {
                    if (caminhoFoto != null) {
                        Funcoes.excluirArquivo(caminhoFoto);
                    }
                }
                break;
            case Preferencias.REQUEST_CODE_GALERIA_IMAGEM:
                if (resultCode != RESULT_OK) {
                    break;
                }
                try {
                    Integer posicao = getIntent().getIntExtra("posicao", 0);
                    // The number of images the item already has is passed to the copy routine. A
                    // null result ends handling with nothing saved or refreshed.
                    List<String> caminhosImagensGaleria = FuncoesImagem.copiarImagemGaleria(this, data, getChecklistValor(posicao).getImagens().size());
                    if (caminhosImagensGaleria == null) {
                        return;
                    }
                    // Each copied image is compressed, saved and appended one at a time, and the
                    // row is refreshed after each.
                    for (String caminhoImagemGaleria : caminhosImagensGaleria) {
                        ChecklistValorImagem checklistValorImagem = adicionarImagemChecklist(caminhoImagemGaleria, getChecklistValor(posicao).getId());
                        getChecklistValor(posicao).getImagens().add(checklistValorImagem);
                        getChecklistValor(posicao).setAbaVisivelForcada(R.id.llFotos);
                        checklistValorAdapter.notifyItemChanged(posicao);
                    }
                    MyFirebaseAnalytics.logEventoFirebase("evt_chklst_item_add_foto");
                } catch (Exception e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            case Preferencias.REQUEST_CODE_PDF: {
                if (resultCode == RESULT_OK) {
                    // The target file is named after the picked document, and the attachment row
                    // is written only after the copy succeeds. If the copy throws, the created
                    // file stays and no row is saved.
                    String nomeArquivo = FuncoesImagem.getNomeArquivo(this, data.getData());
                    File file = Funcoes.criarArquivo(MediaType.PDF, nomeArquivo);
                    try {
                        FuncoesImagem.copiarArquivoGaleria(this, data, file.getAbsolutePath(), MediaType.PDF);
                    } catch (Exception e) {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    MyFirebaseAnalytics.logEventoFirebase("evt_chklst_item_add_pdf");
                    Integer posicao = getIntent().getIntExtra("posicao", 0);
                    ChecklistValorAnexo checklistValorAnexo = new ChecklistValorAnexo();
                    checklistValorAnexo.setCaminho(file.getAbsolutePath());
                    checklistValorAnexo.setIdChecklistValor(getChecklistValor(posicao).getId());
                    checklistValorAnexo.setId(new ChecklistValorAnexoDao().salvar(checklistValorAnexo));
                    getChecklistValor(posicao).getAnexos().add(checklistValorAnexo);
                    getChecklistValor(posicao).setAbaVisivelForcada(R.id.llPdfs);
                    checklistValorAdapter.notifyItemChanged(posicao);

                }
            }
            break;
            case Preferencias.REQUEST_CODE_GALERIA_AUDIO: {
                // The audio destination path must already be on this activity's intent. Without
                // it, or on cancel, the code takes the delete branch and saves nothing.
                String caminhoAudio = getIntent().getStringExtra("caminhoAudio");
                if (resultCode == RESULT_OK && !Strings.isNullOrEmpty(caminhoAudio)) {
                    Integer posicao = getIntent().getIntExtra("posicao", 0);
                    try {
                        FuncoesImagem.copiarArquivoGaleria(this, data, caminhoAudio, MediaType.MP4_AUDIO);
                    } catch (Exception e) {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    MyFirebaseAnalytics.logEventoFirebase("evt_chklst_item_add_audio");
                    ChecklistValorAudio checklistValorAudio = adicionarAudioChecklist(caminhoAudio, getChecklistValor(posicao).getId());
                    getChecklistValor(posicao).getAudios().add(checklistValorAudio);
                    getChecklistValor(posicao).setAbaVisivelForcada(R.id.llAudios);
                    checklistValorAdapter.notifyItemChanged(posicao);

                } else {
                    Funcoes.excluirArquivo(caminhoAudio);
                }
            }
            break;
            case Preferencias.REQUEST_CODE_AUDIO: {
                // Unlike the gallery audio case, this case does not check the path before copying.
                // A non-OK result deletes the file at that path.
                String caminhoAudio = getIntent().getStringExtra("caminhoAudio");
                if (resultCode == RESULT_OK) {
                    try {
                        FuncoesImagem.copiarArquivoGaleria(this, data, caminhoAudio, MediaType.MP4_AUDIO);
                    } catch (Exception e) {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    MyFirebaseAnalytics.logEventoFirebase("evt_chklst_item_add_audio");
                    Integer posicao = getIntent().getIntExtra("posicao", 0);
                    ChecklistValorAudio checklistValorAudio = adicionarAudioChecklist(caminhoAudio, getChecklistValor(posicao).getId());
                    getChecklistValor(posicao).getAudios().add(checklistValorAudio);
                    getChecklistValor(posicao).setAbaVisivelForcada(R.id.llAudios);
                    checklistValorAdapter.notifyItemChanged(posicao);

                } else {
                    Funcoes.excluirArquivo(caminhoAudio);
                }
            }
            break;
            case Preferencias.REQUEST_CODE_VISUALIZAR:
                // Runs for any result code: returning from the viewer only reopens the photos tab
                // of the item whose position is on the intent.
                if (getIntent().hasExtra("posicao")) {
                    Integer posicao = getIntent().getIntExtra("posicao", 0);
                    getChecklistValor(posicao).setAbaVisivelForcada(R.id.llFotos);
                    checklistValorAdapter.notifyItemChanged(posicao);
                }
                break;
            case Preferencias.REQUEST_CODE_DESENHO_IMAGEM:
                // Here the position and image index come from the result data, with -1 meaning
                // absent, and are looked up in the adapter's own list. A new version stamp is
                // saved through alterar so the row shows the drawn-over image.
                if (resultCode == RESULT_OK && data != null) {
                    try {
                        ChecklistValorAdapter adapter = (ChecklistValorAdapter) rvItensChecklist.getAdapter();
                        Integer posicao = data.getIntExtra("posicao", -1);
                        Integer posicaoImagem = data.getIntExtra("posicao_imagem", -1);
                        if (posicao != -1 && posicaoImagem != -1) {
                            Long versao = System.currentTimeMillis();
                            adapter.getChecklistsValor().get(posicao).getImagens().get(posicaoImagem).setVersao(versao);
                            ChecklistValorImagem checklistValorImagem = adapter.getChecklistsValor().get(posicao).getImagens().get(posicaoImagem);
                            new ChecklistValorImagemDao().alterar(checklistValorImagem);
                            adapter.notifyItemChanged(posicao);
                        } else {
                            // A missing index is only logged to Crashlytics; the user sees no
                            // message and nothing is saved.
                            throw new Exception("Item não encontrado");
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Focus is taken off the observation field before the activity finishes. The success toast
        // is shown every time, whatever that focus change does.
        if (getCurrentFocus() != null && getCurrentFocus().getId() == R.id.txtObservacao) {
            getCurrentFocus().clearFocus();
        }
        this.finish();
        Toast.makeText(getApplicationContext(), "Informações salvas com sucesso!", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both values are assigned before super.onCreate, so they are already set while the base
        // class initialises.
        this.contentView = R.layout.activity_listagem_checklist_valor;
        this.filtro = getIntent().getStringExtra("filtro");
        super.onCreate(savedInstanceState);
        rvItensChecklist = (RecyclerView) findViewById(R.id.rvItensChecklist);
        checklistValorAdapter = new ChecklistValorAdapter(this);
        rvItensChecklist.setAdapter(checklistValorAdapter);
        rvItensChecklist.setLayoutManager(new LinearLayoutManager(this));
        rvItensChecklist.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        // The group id comes from the id_setor_grupo extra. If no group is found, the title stays
        // unchanged and listar is never called, so the list stays empty.
        Grupo grupo = new SetorGrupoService().localizar(Funcoes.getValorUUID(getIntent().getStringExtra("id_setor_grupo")));
        if (null != grupo) {
            this.setTitle(getString(R.string.checklists) + " - " + grupo.getNome());
            if (getSupportActionBar() != null)
                getSupportActionBar().setSubtitle(Moblean.getProjetoSelecionado().getNome());
            listar(this.filtro);
        }
        // Records that the app-rating prompt may be presented.
        AvaliarAppUtil.getInstance().marcarApresentar();
    }


    @Override
    protected void listar(String filtro, String order) {
        // The filter is stored so the activity keeps the last one used. The group is looked up
        // again on every call.
        this.filtro = filtro;
        Grupo grupo = new SetorGrupoService().localizar(Funcoes.getValorUUID(getIntent().getStringExtra("id_setor_grupo")));
        // An empty filter lists every item of the group. Any other text narrows the query by
        // description, using the same order.
        if (filtro.equals("")) {
            checklistsValor = new ChecklistValorDao().listarPorIdSetorGrupo(grupo.getId(), order);
        } else {
            checklistsValor = new ChecklistValorDao().listarPorIdSetorGrupoEDescricao(grupo.getId(), filtro, order);
        }
        // The new list replaces the adapter's data, and a full refresh redraws every row.
        checklistValorAdapter.setChecklistsValor(checklistsValor);
        checklistValorAdapter.notifyDataSetChanged();
    }


}
