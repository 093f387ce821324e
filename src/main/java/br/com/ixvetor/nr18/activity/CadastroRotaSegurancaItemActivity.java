package br.com.ixvetor.nr18.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.adapter.ItemFotoAdapter;
import br.com.ixvetor.nr18.adapter.ItemPdfAdapter;
import br.com.ixvetor.nr18.adapter.RotaSegurancaItemChecklistAdapter;
import br.com.ixvetor.nr18.adapter.RotaSegurancaItemComentarioAdapter;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.bean.RotaSegurancaItem;
import br.com.ixvetor.nr18.bean.RotaSegurancaItemChecklist;
import br.com.ixvetor.nr18.bean.RotaSegurancaItemComentario;
import br.com.ixvetor.nr18.bean.RotaSegurancaItemImagem;
import br.com.ixvetor.nr18.bean.RotaSegurancaItemPdf;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.cliente.ClienteParametro;
import br.com.ixvetor.nr18.components.MeuSeekBarChangeListener;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemChecklistDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemComentarioDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemImagemDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemPdfDao;
import br.com.ixvetor.nr18.setor.SearchableSetorActivity;
import br.com.ixvetor.nr18.setor.SetorService;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;
import br.com.ixvetor.utils.listeners.NovaFotoCameraClickListener;
import br.com.ixvetor.utils.listeners.NovaFotoGaleriaClickListener;
import br.com.ixvetor.utils.listeners.NovoPdfClickListener;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.net.MediaType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Cadastro de um apontamento da inspeção visual do projeto "parametro_id_projeto". Com
 * "parametro_id_rota_item" abre o apontamento gravado. Itens de checklist, fotos, PDFs e
 * comentários ficam em listas e são gravados junto com o apontamento.
 */
public class CadastroRotaSegurancaItemActivity extends BaseActivityCadastro implements View.OnClickListener {

    private static final int LIMITE_IMAGENS = 10;
    private static final int LIMITE_PDFS = 5;

    private RotaSegurancaItem item;
    private boolean novo;
    private List<String> tipos;

    private AutoCompleteTextView txtTitulo;
    private TextInputLayout tilDescricao;
    private TextInputEditText txtDescricao;
    private TextInputLayout tilLocal;
    private TextInputEditText txtLocal;
    private Spinner spTipo;
    private TextInputEditText txtSetor;
    private TextInputEditText txtOcorrencia;
    private AppCompatSeekBar sbImpacto;
    private AppCompatSeekBar sbProbabilidade;
    private AppCompatSeekBar sbControle;
    private View btnNovaFotoCamera;
    private View btnNovaFotoGaleria;
    private View btnNovoPdf;

    private RotaSegurancaItemChecklistAdapter checklistAdapter;
    private ItemFotoAdapter fotoAdapter;
    private ItemPdfAdapter pdfAdapter;
    private RotaSegurancaItemComentarioAdapter comentarioAdapter;

    private void adicionarImagem(String caminhoImagem) {
        FuncoesImagem.compactarImagem(caminhoImagem);

        RotaSegurancaItemImagem imagem = new RotaSegurancaItemImagem();
        imagem.setIdRotaSegurancaItem(item.getId());
        imagem.setCaminho(caminhoImagem);
        imagem.setDataCriacao(new Date());
        item.getRotaItemImagens().add(imagem);
    }

    private void carregarCampos() {
        txtTitulo.setText(item.getTitulo());
        txtDescricao.setText(item.getDescricao());
        txtLocal.setText(item.getLocal());
        txtOcorrencia.setText(String.valueOf(item.getOcorrencia()));

        if (item.getTipo() != null && !tipos.contains(item.getTipo())) {
            tipos.add(item.getTipo());
        }
        spTipo.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, tipos));
        if (item.getTipo() != null) {
            spTipo.setSelection(tipos.indexOf(item.getTipo()));
        }

        if (item.getSetor() != null) {
            txtSetor.setText(item.getSetor().getNomeCodigo());
        }

        MeuSeekBarChangeListener seekBarListener = new MeuSeekBarChangeListener(this, findViewById(R.id.txtSeveridade),
                sbImpacto, sbProbabilidade, sbControle,
                findViewById(R.id.txtImpacto), findViewById(R.id.txtProbabilidade), findViewById(R.id.txtControle),
                MeuSeekBarChangeListener.TIPO_RISCO);
        sbImpacto.setOnSeekBarChangeListener(seekBarListener);
        sbProbabilidade.setOnSeekBarChangeListener(seekBarListener);
        sbControle.setOnSeekBarChangeListener(seekBarListener);
        sbImpacto.setProgress(item.getSeveridadeImpacto() != null ? item.getSeveridadeImpacto() : 0);
        sbProbabilidade.setProgress(item.getSeveridadeProbabilidade() != null ? item.getSeveridadeProbabilidade() : 0);
        sbControle.setProgress(item.getSeveridadeControle() != null ? item.getSeveridadeControle() : 0);
        // setProgress calls the listener only on a change, so the labels of zeroed bars are set here.
        seekBarListener.onProgressChanged(sbImpacto, sbImpacto.getProgress(), false);
        seekBarListener.onProgressChanged(sbProbabilidade, sbProbabilidade.getProgress(), false);
        seekBarListener.onProgressChanged(sbControle, sbControle.getProgress(), false);

        checklistAdapter.setRotaSegurancaItemChecklists(item.getRotaItemChecklists());
        fotoAdapter.setRotaSegurancaItemImagens(item.getRotaItemImagens());
        pdfAdapter.setRotaSegurancaItemPdfs(item.getRotaItemPdfs());

        if (novo) {
            comentarioAdapter.setItens(new ArrayList<>());
        } else {
            comentarioAdapter.setItens(new RotaSegurancaItemComentarioDao().listarPorIdRotaSegurancaItem(item.getId()));
            comentarioAdapter.setRotaSegurancaItem(item);
        }

        validarQuantidadeAnexos();
    }

    /**
     * Os botões de anexo levam a tag 0 enquanto cabem mais anexos e null no limite.
     */
    private void validarQuantidadeAnexos() {
        Integer tagFoto = item.getRotaItemImagens().size() < LIMITE_IMAGENS ? 0 : null;
        btnNovaFotoCamera.setTag(tagFoto);
        btnNovaFotoGaleria.setTag(tagFoto);
        btnNovoPdf.setTag(item.getRotaItemPdfs().size() < LIMITE_PDFS ? 0 : null);
    }

    private boolean validarCampos() {
        boolean valido = Funcoes.validarCampo(tilDescricao, "Informe a descrição", txtDescricao.getText().toString().trim().length() > 0);
        valido = Funcoes.validarCampo(tilLocal, "Informe o local", txtLocal.getText().toString().trim().length() > 0) && valido;
        return valido;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case Preferencias.REQUEST_CODE_CAMERA: {
                String caminhoImagem = getIntent().getStringExtra("caminhoImagem");
                if (resultCode == RESULT_OK) {
                    adicionarImagem(caminhoImagem);
                    fotoAdapter.notifyDataSetChanged();
                    validarQuantidadeAnexos();
                } else if (caminhoImagem != null) {
                    Funcoes.excluirArquivo(caminhoImagem);
                }
                break;
            }
            case Preferencias.REQUEST_CODE_GALERIA_IMAGEM:
                if (resultCode == RESULT_OK) {
                    try {
                        List<String> caminhos = FuncoesImagem.copiarImagemGaleria(this, data, item.getRotaItemImagens().size(), LIMITE_IMAGENS);
                        if (caminhos == null) {
                            return;
                        }
                        for (String caminho : caminhos) {
                            adicionarImagem(caminho);
                        }
                        fotoAdapter.notifyDataSetChanged();
                        validarQuantidadeAnexos();
                    } catch (Exception e) {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case Preferencias.REQUEST_CODE_PDF:
                if (resultCode == RESULT_OK) {
                    String nomeArquivo = FuncoesImagem.getNomeArquivo(this, data.getData());
                    File file = Funcoes.criarArquivo(MediaType.PDF, nomeArquivo);
                    try {
                        FuncoesImagem.copiarArquivoGaleria(this, data, file.getAbsolutePath(), MediaType.PDF);
                    } catch (Exception e) {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    RotaSegurancaItemPdf pdf = new RotaSegurancaItemPdf();
                    pdf.setIdRotaSegurancaItem(item.getId());
                    pdf.setCaminho(file.getAbsolutePath());
                    item.getRotaItemPdfs().add(pdf);
                    pdfAdapter.notifyDataSetChanged();
                    validarQuantidadeAnexos();
                }
                break;
            case Preferencias.REQUEST_CODE_DESENHO_IMAGEM:
                if (resultCode == RESULT_OK && data != null) {
                    int posicaoImagem = data.getIntExtra("posicao_imagem", -1);
                    if (posicaoImagem >= 0 && posicaoImagem < item.getRotaItemImagens().size()) {
                        // The drawing changed the file, so the image is sent again.
                        RotaSegurancaItemImagem imagem = item.getRotaItemImagens().get(posicaoImagem);
                        imagem.setVersao(System.currentTimeMillis());
                        imagem.setExportado(false);
                        if (imagem.getId() != null) {
                            new RotaSegurancaItemImagemDao().alterar(imagem);
                        }
                        fotoAdapter.notifyItemChanged(posicaoImagem);
                    }
                }
                break;
            case Preferencias.REQUEST_CODE_PESQUISA_ITEM_CHECKLIST:
                if (resultCode == RESULT_OK) {
                    List<RotaSegurancaItemChecklist> checklists = checklistAdapter.getRotaSegurancaItemChecklists();
                    List<String> idsPresentes = new ArrayList<>();
                    for (int i = checklists.size() - 1; i >= 0; i--) {
                        if (checklists.get(i).getIdChecklist() == null) {
                            checklists.remove(i);
                        } else {
                            idsPresentes.add(Funcoes.getStringUUID(checklists.get(i).getIdChecklist()));
                        }
                    }
                    for (String id : data.getStringArrayExtra("idsPesquisa")) {
                        if (!idsPresentes.contains(id)) {
                            RotaSegurancaItemChecklist checklist = new RotaSegurancaItemChecklist();
                            checklist.setIdChecklist(Funcoes.getValorUUID(id));
                            checklists.add(checklist);
                        }
                    }
                    checklistAdapter.setRotaSegurancaItemChecklists(checklists);
                    checklistAdapter.notifyDataSetChanged();
                }
                break;
            case Preferencias.REQUEST_CODE_PESQUISA_AMBIENTE:
                if (resultCode == RESULT_OK) {
                    Setor setor = new SetorService().localizar(Funcoes.getValorUUID(data.getStringExtra("idPesquisa")));
                    if (setor != null) {
                        item.setSetor(setor);
                        item.setIdSetor(setor.getId());
                        txtSetor.setText(setor.getNomeCodigo());
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txtSetor) {
            startActivityForResult(new Intent(this, SearchableSetorActivity.class), Preferencias.REQUEST_CODE_PESQUISA_AMBIENTE);
        } else if (v.getId() == R.id.txtOcorrencia) {
            mostrarDialogNumberPicker(this, txtOcorrencia);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.activity_cadastro_rota_seguranca_item;
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.nome_pagina_ins_visual));

        txtTitulo = findViewById(R.id.txtTitulo);
        tilDescricao = findViewById(R.id.tilDescricao);
        txtDescricao = findViewById(R.id.txtDescricao);
        tilLocal = findViewById(R.id.tilLocal);
        txtLocal = findViewById(R.id.txtLocal);
        spTipo = findViewById(R.id.spTipo);
        txtSetor = findViewById(R.id.txtSetor);
        txtSetor.setOnClickListener(this);
        txtOcorrencia = findViewById(R.id.txtOcorrencia);
        txtOcorrencia.setOnClickListener(this);
        sbImpacto = findViewById(R.id.sbImpacto);
        sbProbabilidade = findViewById(R.id.sbProbabilidade);
        sbControle = findViewById(R.id.sbControle);

        txtTitulo.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, new RotaSegurancaItemDao().listarTitulos()));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String tiposParametro = prefs.getString(Preferencias.getParametroClientePrincipal(ClienteParametro.TIPO_APONTAMENTO_INSPECAO_VISUAL),
                ClienteParametro.TIPO_APONTAMENTO_INSPECAO_VISUAL_VALOR_PADRAO);
        tipos = new ArrayList<>(Arrays.asList(tiposParametro.split(",")));

        RecyclerView rvItensChecklist = findViewById(R.id.rvItensChecklist);
        checklistAdapter = new RotaSegurancaItemChecklistAdapter(this);
        rvItensChecklist.setAdapter(checklistAdapter);
        rvItensChecklist.setLayoutManager(new LinearLayoutManager(this));

        RecyclerView rvFotos = findViewById(R.id.rvFotos);
        fotoAdapter = new ItemFotoAdapter(this);
        rvFotos.setAdapter(fotoAdapter);
        rvFotos.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        RecyclerView rvPdfs = findViewById(R.id.rvPdfs);
        pdfAdapter = new ItemPdfAdapter(this);
        rvPdfs.setAdapter(pdfAdapter);
        rvPdfs.setLayoutManager(new LinearLayoutManager(this));

        RecyclerView rvComentarios = findViewById(R.id.rvComentarios);
        comentarioAdapter = new RotaSegurancaItemComentarioAdapter(this);
        rvComentarios.setAdapter(comentarioAdapter);
        rvComentarios.setLayoutManager(new LinearLayoutManager(this));

        btnNovaFotoCamera = findViewById(R.id.btnNovaFotoCamera);
        btnNovaFotoCamera.setOnClickListener(new NovaFotoCameraClickListener(this));
        btnNovaFotoGaleria = findViewById(R.id.btnNovaFotoGaleria);
        btnNovaFotoGaleria.setOnClickListener(new NovaFotoGaleriaClickListener(this));
        btnNovoPdf = findViewById(R.id.btnNovoPdf);
        btnNovoPdf.setOnClickListener(new NovoPdfClickListener(this));

        item = new RotaSegurancaItemDao().localizarPorId(Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_rota_item")));
        novo = item == null;
        if (novo) {
            item = new RotaSegurancaItem();
            item.setIdProjeto(Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_projeto")));
            item.setIdUsuario(Moblean.getUsuarioLogado().getId());
            item.setDataHoraApontamento(new Date());
            item.setOcorrencia(1);
        }

        carregarCampos();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!novo) {
            getMenuInflater().inflate(R.menu.excluir, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_excluir) {
            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(this, Permissao.INSPECAO_VISUAL_EXCLUIR)) {
                return false;
            }
            // Items of other users also need the delete-others permission.
            if (!Moblean.getUsuarioLogado().getId().equals(item.getIdUsuario())
                    && !Moblean.getUsuarioLogado().verificarPermissaoComAlerta(this, Permissao.INSPECAO_VISUAL_EXCLUIR_OUTRO)) {
                return false;
            }
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.confirmacao_exclusao)
                    .setMessage(R.string.alerta_excluir_registro)
                    .setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new RotaSegurancaItemDao().excluir(item);
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.nao, null).show();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void salvar() {
        if (!validarCampos()) {
            return;
        }

        if (item.getId() == null) {
            item.setId(UuidGenerator.getInstance().generate());
        }
        String titulo = txtTitulo.getText().toString().trim();
        item.setTitulo(titulo);
        item.setDescricao(txtDescricao.getText().toString());
        item.setLocal(txtLocal.getText().toString());
        item.setTipo((String) spTipo.getSelectedItem());
        item.setOcorrencia(Integer.parseInt(txtOcorrencia.getText().toString()));
        item.setSeveridadeImpacto(sbImpacto.getProgress());
        item.setSeveridadeProbabilidade(sbProbabilidade.getProgress());
        item.setSeveridadeControle(sbControle.getProgress());
        item.setVersao(System.currentTimeMillis());
        item.setExportado(false);
        // A new item is linked to the last exported item with the same place and title.
        if (novo && !titulo.isEmpty()) {
            item.setIdItemHistorico(new RotaSegurancaItemDao().localizarIdUltimoHistorico(item));
        }

        new RotaSegurancaItemDao().salvar(item);

        RotaSegurancaItemChecklistDao checklistDao = new RotaSegurancaItemChecklistDao();
        checklistDao.excluirPorIdItem(item.getId());
        List<RotaSegurancaItemChecklist> checklists = new ArrayList<>();
        for (RotaSegurancaItemChecklist checklist : checklistAdapter.getRotaSegurancaItemChecklists()) {
            if (checklist.getIdChecklist() != null) {
                checklist.setId(UuidGenerator.getInstance().generate());
                checklist.setIdRotaSegurancaItem(item.getId());
                checklists.add(checklist);
            }
        }
        checklistDao.inserirLote(checklists);

        RotaSegurancaItemImagemDao imagemDao = new RotaSegurancaItemImagemDao();
        for (RotaSegurancaItemImagem imagem : item.getRotaItemImagens()) {
            imagem.setIdRotaSegurancaItem(item.getId());
            imagemDao.salvar(imagem);
        }

        RotaSegurancaItemPdfDao pdfDao = new RotaSegurancaItemPdfDao();
        for (RotaSegurancaItemPdf pdf : item.getRotaItemPdfs()) {
            pdf.setIdRotaSegurancaItem(item.getId());
            pdfDao.salvar(pdf);
        }

        RotaSegurancaItemComentarioDao comentarioDao = new RotaSegurancaItemComentarioDao();
        for (RotaSegurancaItemComentario comentario : comentarioAdapter.getItens()) {
            if (comentario.getId() != null) {
                comentarioDao.salvar(comentario);
            }
        }

        finish();
    }
}
