package br.com.ixvetor.nr18.acao;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivityCadastro;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.activity.SearchableUsuarioActivity;
import br.com.ixvetor.nr18.bean.Checklist;
import br.com.ixvetor.nr18.bean.ChecklistValor;
import br.com.ixvetor.nr18.bean.InspecaoFotograficaItem;
import br.com.ixvetor.nr18.bean.RotaSegurancaItem;
import br.com.ixvetor.nr18.bean.RotaSegurancaItemChecklist;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.nr18.checklist.ChecklistService;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.nr18.components.MeuSeekBarChangeListener;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.dao.ChecklistValorDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemDao;
import br.com.ixvetor.nr18.setor.SearchableSetorActivity;
import br.com.ixvetor.nr18.setor.SetorService;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorService;
import br.com.ixvetor.nr18.usuario.UsuarioService;
import br.com.ixvetor.onsafety.inspecao_fotografica.dao.InspecaoFotograficaItemDao;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;
import br.com.ixvetor.utils.listeners.NovaFotoCameraClickListener;
import br.com.ixvetor.utils.listeners.NovaFotoGaleriaClickListener;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Cadastro de uma ação do plano de ações. Com "parametro_id_acao" abre a ação gravada; sem ele
 * cria uma ação no projeto selecionado e, quando vem o id de um registro de origem (checklist,
 * inspeção visual, inspeção fotográfica, causa raiz ou desvio), liga a ação a ele. Ao gravar
 * devolve RESULT_OK com a "posicao" recebida.
 */
public class CadastroAcaoActivity extends BaseActivityCadastro implements View.OnClickListener {

    private static final String[] STATUS = {Acao.STATUS_NOVA, Acao.STATUS_EXECUTANDO, Acao.STATUS_CONCLUIDA, Acao.STATUS_IMPEDIDA};
    private static final String[] STATUS_DESCRICAO = {"Nova", "Executando", "Concluída", "Impedida"};

    private Acao acao;
    private final List<AcaoFoto> fotosExcluidas = new ArrayList<>();

    private TextView tvOrigem;
    private TextInputLayout tilOque;
    private TextInputEditText txtOque;
    private TextInputEditText txtPorque;
    private TextInputEditText txtOnde;
    private TextInputEditText txtComo;
    private TextInputEditText txtQuantoCusta;
    private TextInputEditText txtObservacao;
    private TextInputEditText txtSetor;
    private TextInputEditText txtResponsible;
    private DatePickerEditText txtQuando;
    private Spinner spStatus;
    private TextInputEditText txtAcaoParaConclusao;
    private DatePickerEditText txtDataConclusao;
    private AppCompatSeekBar sbImpacto;
    private AppCompatSeekBar sbProbabilidade;
    private AppCompatSeekBar sbControle;
    private View btnNovaFotoCamera;
    private View btnNovaFotoGaleria;

    private AcaoFotoAdapter fotoAdapter;
    private AcaoParticipanteAdapter participanteAdapter;
    private ActionInvolvedAdapter involvedAdapter;
    private AcaoReferenciaAdapter referenciaAdapter;

    private void adicionarFoto(String caminhoImagem) {
        FuncoesImagem.compactarImagem(caminhoImagem);

        AcaoFoto foto = new AcaoFoto();
        foto.setId(UuidGenerator.getInstance().generate());
        foto.setAcao(acao);
        foto.setCaminhoFoto(caminhoImagem);
        foto.setDataCriacao(new Date());
        foto.setTamanhokb((long) FuncoesImagem.tamanhoImagem(caminhoImagem) / 1000);
        fotoAdapter.getItens().add(foto);
    }

    private void adicionarReferencia(List<AcaoReferencia> referencias, Checklist checklist) {
        if (checklist == null) {
            return;
        }
        for (AcaoReferencia referencia : referencias) {
            if (referencia.getChecklist() != null && referencia.getChecklist().getId().equals(checklist.getId())) {
                return;
            }
        }
        referencias.add(new AcaoReferencia(acao, checklist));
    }

    private void carregarCampos(List<AcaoReferencia> referencias) {
        if (acao.getIdOrigem() != null) {
            tvOrigem.setText(getString(R.string.origem_variavel, acao.getOrigem()));
            tvOrigem.setVisibility(View.VISIBLE);
        } else {
            tvOrigem.setVisibility(View.GONE);
        }

        txtOque.setText(acao.getOque());
        txtPorque.setText(acao.getPorque());
        txtOnde.setText(acao.getOnde());
        txtComo.setText(acao.getComo());
        txtQuantoCusta.setText(acao.getQuantoCusta() != null ? String.valueOf(acao.getQuantoCusta()) : "");
        txtObservacao.setText(acao.getObservacaoProblema());
        txtAcaoParaConclusao.setText(acao.getAcaoParaConclusao());
        txtQuando.setData(acao.getDataQuando());
        txtDataConclusao.setData(acao.getDataConclusao());

        if (acao.getSetorOnde() != null) {
            txtSetor.setText(acao.getSetorOnde().getNomeCodigo());
        }
        if (acao.getUsuarioQuem() != null) {
            txtResponsible.setText(acao.getUsuarioQuem().getNome());
        }

        spStatus.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, STATUS_DESCRICAO));
        int posicaoStatus = acao.getStatus() != null ? Arrays.asList(STATUS).indexOf(acao.getStatus().toLowerCase()) : 0;
        spStatus.setSelection(Math.max(posicaoStatus, 0));

        MeuSeekBarChangeListener seekBarListener = new MeuSeekBarChangeListener(this, findViewById(R.id.txtSeveridade),
                sbImpacto, sbProbabilidade, sbControle,
                findViewById(R.id.txtImpacto), findViewById(R.id.txtProbabilidade), findViewById(R.id.txtControle),
                MeuSeekBarChangeListener.TIPO_PRIORIDADE);
        sbImpacto.setOnSeekBarChangeListener(seekBarListener);
        sbProbabilidade.setOnSeekBarChangeListener(seekBarListener);
        sbControle.setOnSeekBarChangeListener(seekBarListener);
        sbImpacto.setProgress(acao.getSeveridadeImpacto());
        sbProbabilidade.setProgress(acao.getSeveridadeProbabilidade());
        sbControle.setProgress(acao.getSeveridadeControle());
        // setProgress calls the listener only on a change, so the labels of zeroed bars are set here.
        seekBarListener.onProgressChanged(sbImpacto, sbImpacto.getProgress(), false);
        seekBarListener.onProgressChanged(sbProbabilidade, sbProbabilidade.getProgress(), false);
        seekBarListener.onProgressChanged(sbControle, sbControle.getProgress(), false);

        List<AcaoFoto> fotos = new ArrayList<>();
        List<AcaoParticipante> participantes = new ArrayList<>();
        List<ActionInvolved> envolvidos = new ArrayList<>();
        if (acao.getFotos() != null) {
            for (AcaoFoto foto : acao.getFotos()) {
                if (foto.getExcluidoEm() == null) {
                    fotos.add(foto);
                } else {
                    fotosExcluidas.add(foto);
                }
            }
        }
        if (acao.getParticipantes() != null) {
            participantes.addAll(acao.getParticipantes());
        }
        if (acao.getInvolved() != null) {
            envolvidos.addAll(acao.getInvolved());
        }
        if (acao.getReferencias() != null) {
            referencias.addAll(acao.getReferencias());
        }
        // The last reference row is the empty one that opens the item search.
        referencias.add(new AcaoReferencia());

        fotoAdapter.setItens(fotos);
        participanteAdapter.setUsuarios(participantes);
        involvedAdapter.setInvolvedList(envolvidos);
        referenciaAdapter.setAcaoReferencias(referencias);

        validarQuantidadeFotos();
    }

    /**
     * Uma ação nova vinda de outro registro guarda o id e o nome da origem, e traz dela o ambiente
     * e os itens de checklist quando houver.
     */
    private void preencherOrigem(List<AcaoReferencia> referencias) {
        UUID idOrigem;
        if ((idOrigem = Funcoes.getValorUUID(getIntent().getStringExtra(Preferencias.PARAMETRO_ID_CHECKLIST_VALOR))) != null) {
            acao.setOrigem("Checklist");
            ChecklistValor checklistValor = new ChecklistValorDao().localizarPorId(idOrigem);
            if (checklistValor != null) {
                acao.setSetorOnde(new SetorService().localizar(checklistValor.getIdSetor()));
                adicionarReferencia(referencias, new ChecklistService().localizar(checklistValor.getIdChecklist()));
            }
        } else if ((idOrigem = Funcoes.getValorUUID(getIntent().getStringExtra(Preferencias.PARAMETRO_ID_ROTA_ITEM))) != null) {
            acao.setOrigem("Inspeção visual");
            RotaSegurancaItem rotaSegurancaItem = new RotaSegurancaItemDao().localizarPorId(idOrigem);
            if (rotaSegurancaItem != null) {
                acao.setSetorOnde(rotaSegurancaItem.getSetor());
                for (RotaSegurancaItemChecklist itemChecklist : rotaSegurancaItem.getRotaItemChecklists()) {
                    adicionarReferencia(referencias, new ChecklistService().localizar(itemChecklist.getIdChecklist()));
                }
            }
        } else if ((idOrigem = Funcoes.getValorUUID(getIntent().getStringExtra(Preferencias.PARAMETRO_ID_INSPECAO_FOTOGRAFICA_ITEM))) != null) {
            acao.setOrigem("Inspeção fotográfica");
            InspecaoFotograficaItem inspecaoFotograficaItem = new InspecaoFotograficaItemDao().localizarPorId(idOrigem);
            if (inspecaoFotograficaItem != null) {
                acao.setSetorOnde(new SetorService().localizar(inspecaoFotograficaItem.getIdSetor()));
                adicionarReferencia(referencias, new ChecklistService().localizar(inspecaoFotograficaItem.getIdItemChecklist()));
            }
        } else if ((idOrigem = Funcoes.getValorUUID(getIntent().getStringExtra(Preferencias.PARAMETRO_ID_CAUSA_RAIZ))) != null) {
            acao.setOrigem("Análise de causa raiz");
        } else if ((idOrigem = Funcoes.getValorUUID(getIntent().getStringExtra(Preferencias.PARAMETRO_ID_IPS_DESVIO))) != null) {
            acao.setOrigem(Moblean.getNomeControleDesvios());
        }
        acao.setIdOrigem(idOrigem);
    }

    /**
     * Os botões de foto levam a tag 0 enquanto cabem mais fotos e null no limite.
     */
    private void validarQuantidadeFotos() {
        Integer tag = fotoAdapter.getItens().size() < AcaoFoto.LIMITE_IMAGENS ? 0 : null;
        btnNovaFotoCamera.setTag(tag);
        btnNovaFotoGaleria.setTag(tag);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case Preferencias.REQUEST_CODE_CAMERA: {
                String caminhoImagem = getIntent().getStringExtra("caminhoImagem");
                if (resultCode == RESULT_OK) {
                    adicionarFoto(caminhoImagem);
                    fotoAdapter.notifyDataSetChanged();
                    validarQuantidadeFotos();
                } else if (caminhoImagem != null) {
                    Funcoes.excluirArquivo(caminhoImagem);
                }
                break;
            }
            case Preferencias.REQUEST_CODE_GALERIA_IMAGEM:
                if (resultCode == RESULT_OK) {
                    try {
                        List<String> caminhos = FuncoesImagem.copiarImagemGaleria(this, data, fotoAdapter.getItens().size(), AcaoFoto.LIMITE_IMAGENS);
                        if (caminhos == null) {
                            return;
                        }
                        for (String caminho : caminhos) {
                            adicionarFoto(caminho);
                        }
                        fotoAdapter.notifyDataSetChanged();
                        validarQuantidadeFotos();
                    } catch (Exception e) {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case Preferencias.REQUEST_CODE_DESENHO_IMAGEM:
                if (resultCode == RESULT_OK) {
                    fotoAdapter.notifyDataSetChanged();
                }
                break;
            case Preferencias.REQUEST_CODE_PESQUISA_ITEM_CHECKLIST:
                if (resultCode == RESULT_OK) {
                    List<AcaoReferencia> referencias = new ArrayList<>();
                    for (AcaoReferencia referencia : referenciaAdapter.getAcaoReferencias()) {
                        if (referencia.getChecklist() != null) {
                            referencias.add(referencia);
                        }
                    }
                    for (String id : data.getStringArrayExtra("idsPesquisa")) {
                        adicionarReferencia(referencias, new ChecklistService().localizar(Funcoes.getValorUUID(id)));
                    }
                    referencias.add(new AcaoReferencia());
                    referenciaAdapter.setAcaoReferencias(referencias);
                    referenciaAdapter.notifyDataSetChanged();
                }
                break;
            case Preferencias.REQUEST_CODE_PESQUISA_AMBIENTE:
                if (resultCode == RESULT_OK) {
                    Setor setor = new SetorService().localizar(Funcoes.getValorUUID(data.getStringExtra("idPesquisa")));
                    if (setor != null) {
                        acao.setSetorOnde(setor);
                        txtSetor.setText(setor.getNomeCodigo());
                    }
                }
                break;
            case 322:
                if (resultCode == RESULT_OK) {
                    Usuario usuario = new UsuarioService().findById(Funcoes.getValorUUID(data.getStringArrayExtra("idsPesquisa")[0]));
                    if (usuario != null) {
                        acao.setUsuarioQuem(usuario);
                        txtResponsible.setText(usuario.getNome());
                    }
                }
                break;
            case Preferencias.REQUEST_CODE_PESQUISA_USUARIO:
                if (resultCode == RESULT_OK) {
                    List<AcaoParticipante> participantes = new ArrayList<>();
                    for (AcaoParticipante participante : participanteAdapter.getUsuarios()) {
                        if (participante.getUsuario() != null) {
                            participantes.add(participante);
                        }
                    }
                    for (String id : data.getStringArrayExtra("idsPesquisa")) {
                        Usuario usuario = new UsuarioService().findById(Funcoes.getValorUUID(id));
                        if (usuario != null) {
                            participantes.add(new AcaoParticipante(acao, usuario));
                        }
                    }
                    participanteAdapter.setUsuarios(participantes);
                    participanteAdapter.notifyDataSetChanged();
                }
                break;
            case Preferencias.REQUEST_CODE_PESQUISA_TRABALHADOR_ENVOLVIDO:
                if (resultCode == RESULT_OK) {
                    List<ActionInvolved> envolvidos = new ArrayList<>();
                    for (ActionInvolved envolvido : involvedAdapter.getInvolvedList()) {
                        if (envolvido.getEmployee() != null) {
                            envolvidos.add(envolvido);
                        }
                    }
                    for (String id : data.getStringArrayExtra("idsPesquisa")) {
                        Trabalhador trabalhador = new TrabalhadorService().localizar(Funcoes.getValorUUID(id));
                        if (trabalhador != null) {
                            envolvidos.add(new ActionInvolved(acao, trabalhador));
                        }
                    }
                    involvedAdapter.setInvolvedList(envolvidos);
                    involvedAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txtSetor) {
            startActivityForResult(new Intent(this, SearchableSetorActivity.class), Preferencias.REQUEST_CODE_PESQUISA_AMBIENTE);
        } else if (v.getId() == R.id.txtResponsible) {
            startActivityForResult(new Intent(this, SearchableUsuarioActivity.class), 322);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.activity_cadastro_acao;
        super.onCreate(savedInstanceState);

        setTitle(R.string.acoes_corretivas);

        tvOrigem = findViewById(R.id.tvOrigem);
        tilOque = findViewById(R.id.tilOque);
        txtOque = findViewById(R.id.txtOque);
        txtPorque = findViewById(R.id.txtPorque);
        txtOnde = findViewById(R.id.txtOnde);
        txtComo = findViewById(R.id.txtComo);
        txtQuantoCusta = findViewById(R.id.txtQuantoCusta);
        txtObservacao = findViewById(R.id.txtObservacao);
        txtSetor = findViewById(R.id.txtSetor);
        txtSetor.setOnClickListener(this);
        txtResponsible = findViewById(R.id.txtResponsible);
        txtResponsible.setOnClickListener(this);
        txtQuando = findViewById(R.id.txtQuando);
        spStatus = findViewById(R.id.spStatus);
        txtAcaoParaConclusao = findViewById(R.id.txtAcaoParaConclusao);
        txtDataConclusao = findViewById(R.id.txtDataConclusao);
        sbImpacto = findViewById(R.id.sbImpacto);
        sbProbabilidade = findViewById(R.id.sbProbabilidade);
        sbControle = findViewById(R.id.sbControle);

        RecyclerView rvFotos = findViewById(R.id.rvFotos);
        fotoAdapter = new AcaoFotoAdapter(this);
        rvFotos.setAdapter(fotoAdapter);
        rvFotos.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        RecyclerView rvParticipantes = findViewById(R.id.rvParticipantes);
        participanteAdapter = new AcaoParticipanteAdapter(this);
        rvParticipantes.setAdapter(participanteAdapter);
        rvParticipantes.setLayoutManager(new LinearLayoutManager(this));

        RecyclerView rvEnvolvidos = findViewById(R.id.rvEnvolvidos);
        involvedAdapter = new ActionInvolvedAdapter(this);
        rvEnvolvidos.setAdapter(involvedAdapter);
        rvEnvolvidos.setLayoutManager(new LinearLayoutManager(this));

        RecyclerView rvReferencias = findViewById(R.id.rvReferencias);
        referenciaAdapter = new AcaoReferenciaAdapter(this);
        rvReferencias.setAdapter(referenciaAdapter);
        rvReferencias.setLayoutManager(new LinearLayoutManager(this));

        btnNovaFotoCamera = findViewById(R.id.btnNovaFotoCamera);
        btnNovaFotoCamera.setOnClickListener(new NovaFotoCameraClickListener(this));
        btnNovaFotoGaleria = findViewById(R.id.btnNovaFotoGaleria);
        btnNovaFotoGaleria.setOnClickListener(new NovaFotoGaleriaClickListener(this));

        List<AcaoReferencia> referencias = new ArrayList<>();
        UUID idAcao = Funcoes.getValorUUID(getIntent().getStringExtra(Preferencias.PARAMETRO_ID_ACAO));
        try {
            acao = idAcao != null ? new AcaoService().localizar(idAcao) : null;
        } catch (SQLException e) {
            Funcoes.mostrarMensagem(this, String.format("%s. Falha ao carregar ação", e.getMessage()));
        }
        if (acao == null) {
            acao = new Acao();
            acao.setId(UuidGenerator.getInstance().generate());
            acao.setProjeto(Moblean.getProjetoSelecionado());
            acao.setUsuarioCriacao(Moblean.getUsuarioLogado());
            acao.setDataCriacao(new Date());
            acao.setStatus(Acao.STATUS_NOVA);
            preencherOrigem(referencias);
        }

        carregarCampos(referencias);
    }

    @Override
    protected void salvar() throws SQLException {
        boolean valido = Funcoes.validarCampo(tilOque, "Informe o que será feito", txtOque.getText().toString().trim().length() > 0);
        if (!valido) {
            return;
        }

        acao.setOque(txtOque.getText().toString());
        acao.setPorque(txtPorque.getText().toString());
        acao.setOnde(txtOnde.getText().toString());
        acao.setComo(txtComo.getText().toString());
        String quantoCusta = txtQuantoCusta.getText().toString().replace(",", ".");
        acao.setQuantoCusta(quantoCusta.isEmpty() ? null : Double.valueOf(quantoCusta));
        acao.setObservacaoProblema(txtObservacao.getText().toString());
        acao.setDataQuando(txtQuando.getDataBR());
        acao.setStatus(STATUS[spStatus.getSelectedItemPosition()]);
        acao.setAcaoParaConclusao(txtAcaoParaConclusao.getText().toString());
        acao.setDataConclusao(txtDataConclusao.getDataBR());
        acao.setSeveridadeImpacto(sbImpacto.getProgress());
        acao.setSeveridadeProbabilidade(sbProbabilidade.getProgress());
        acao.setSeveridadeControle(sbControle.getProgress());
        acao.setVersao(System.currentTimeMillis());
        acao.setExportado(false);

        Dao<Acao, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Acao.class);
        dao.createOrUpdate(acao);

        // Each writer replaces the stored rows of the action with the entries of the list.
        List<AcaoFoto> fotos = new ArrayList<>(fotoAdapter.getItens());
        fotos.addAll(fotosExcluidas);
        acao.setFotosWriter(fotos);
        acao.setParticipantesWriter(participanteAdapter.getUsuarios());
        acao.setInvolvedWriter(involvedAdapter.getInvolvedList());
        acao.setReferenciasWriter(referenciaAdapter.getAcaoReferencias());

        Intent data = new Intent();
        data.putExtra("posicao", getIntent().getIntExtra("posicao", 0));
        setResult(RESULT_OK, data);
        finish();
    }
}
