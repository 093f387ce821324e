/*
 * Binds checklist items to list rows, each with four conformity toggles (NA, OK, IN, NC), a tab
 * strip for observation, photos, PDFs and audio, and buttons for actions, voice dictation and
 * details. onBindViewHolder lazily loads unloaded items through ChecklistValorDao and stores the
 * row position in the tag of each clickable view; the holder's click handler and the shared focus
 * and media listeners read that tag back to find the item. Conformity changes, typed observations
 * and clearing persist the item with ChecklistValorDao.alterar, and every change calls
 * notifyItemChanged so the row is rebound from the item's state. The open tab is stored on the
 * item (getAbaVisivel), not on the view, so it survives recycling.
 */
package br.com.ixvetor.nr18.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.acao.AcaoController;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.ChecklistValor;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.checklist.ChecklistTipoRespostaService;
import br.com.ixvetor.nr18.checklist.SetorGrupoService;
import br.com.ixvetor.nr18.dao.ChecklistValorDao;
import br.com.ixvetor.onsafety.componentes.MyRecognitionListener;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MyFirebaseAnalytics;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.listeners.NovaFotoCameraClickListener;
import br.com.ixvetor.utils.listeners.NovaFotoGaleriaClickListener;
import br.com.ixvetor.utils.listeners.NovoAudioClickListener;
import br.com.ixvetor.utils.listeners.NovoAudioGaleriaClickListener;
import br.com.ixvetor.utils.listeners.NovoPdfClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Adapter for the checklist rows; the list it shows is supplied through setChecklistsValor and is
 * changed in place by binding and by the row handlers.
 */
public class ChecklistValorAdapter extends RecyclerView.Adapter<ChecklistValorAdapter.ItemChecklistViewHolder> {

    private Activity activity;
    /**
     * Backing list, indexed by adapter position; binding may replace an entry with a freshly
     * loaded copy, so callers holding getChecklistsValor see that replacement.
     */
    private List<ChecklistValor> checklistsValor;

    /**
     * One instance of each media listener is shared by every row; each listener learns which item
     * was tapped from the clicked view's tag, not from the holder.
     */
    private View.OnClickListener btnNovaFotoCameraClickListener, btnNovaFotoGaleriaClickListener, btnNovoPdfClickListener, btnNovoAudioClickListener, btnNovoAudioGaleriaClickListener;
    /**
     * Single focus listener shared by all rows; it is attached to an observation field only while
     * that row's observation tab is open.
     */
    private MeuOnFocusChangeListener meuOnFocusChangeListener = new MeuOnFocusChangeListener();
    /**
     * One recognizer for the whole adapter, so starting dictation in one row destroys any
     * recognizer a previous tap created.
     */
    private SpeechRecognizer speechRecognizer;

    /**
     * Builds the shared listeners once; the audio-recording listener also receives this adapter,
     * while the others receive only the activity.
     */
    public ChecklistValorAdapter(Activity activity) {
        this.activity = activity;
        this.btnNovoPdfClickListener = new NovoPdfClickListener(activity);
        this.btnNovaFotoCameraClickListener = new NovaFotoCameraClickListener(this.activity);
        this.btnNovaFotoGaleriaClickListener = new NovaFotoGaleriaClickListener(this.activity);
        this.btnNovoAudioClickListener = new NovoAudioClickListener(this.activity, this);
        this.btnNovoAudioGaleriaClickListener = new NovoAudioGaleriaClickListener(this.activity);
    }

    /**
     * Inflates the row layout with attachToRoot false because RecyclerView attaches the view
     * itself; all wiring happens in the holder's constructor.
     */
    @Override
    public ChecklistValorAdapter.ItemChecklistViewHolder onCreateViewHolder(ViewGroup checklistViewGroup, int i) {
        View checklistValorView = LayoutInflater.from(this.activity).inflate(R.layout.item_checklist_valor, checklistViewGroup, false);
        return new ChecklistValorAdapter.ItemChecklistViewHolder(checklistValorView);
    }

    /**
     * Draws the tab strip for the item's getAbaVisivel value. The four labels are first reset to
     * plain anti-aliased text, because a recycled holder may still carry the underline from
     * another item. Each panel is compared with a different id, so at most one is shown and
     * underlined; a value of 0, set when the action button is tapped, matches none and hides all
     * four panels.
     */
    private void mostrarAbaSelecionada(ChecklistValorAdapter.ItemChecklistViewHolder holder, ChecklistValor checklistValor) {
        //RESETAR O SUBLINHADO
        holder.btnMostrarObservacao.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
        holder.btnMostrarImagens.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
        holder.btnMostrarPdfs.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
        holder.btnMostrarAudios.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
        // Opening the observation tab attaches the saving focus listener and requests focus; when
        // another tab is open the listener is removed, so focus changes on the hidden field do not
        // save anything.
        if (checklistValor.getAbaVisivel() == R.id.llObs) {
            holder.llObs.setVisibility(View.VISIBLE);
            holder.btnMostrarObservacao.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
            holder.txtObservacao.setOnFocusChangeListener(meuOnFocusChangeListener);
            holder.txtObservacao.requestFocus();
        } else {
            holder.llObs.setVisibility(View.GONE);
            holder.txtObservacao.setOnFocusChangeListener(null);
        }
        if (checklistValor.getAbaVisivel() == R.id.llFotos) {
            holder.llFotos.setVisibility(View.VISIBLE);
            holder.btnMostrarImagens.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        } else {
            holder.llFotos.setVisibility(View.GONE);
        }
        if (checklistValor.getAbaVisivel() == R.id.llPdfs) {
            holder.llPdfs.setVisibility(View.VISIBLE);
            holder.btnMostrarPdfs.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        } else {
            holder.llPdfs.setVisibility(View.GONE);
        }
        if (checklistValor.getAbaVisivel() == R.id.llAudios) {
            holder.llAudios.setVisibility(View.VISIBLE);
            holder.btnMostrarAudios.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        } else {
            holder.llAudios.setVisibility(View.GONE);
        }
    }

    /**
     * Fills a row from the item at this position. Items with isCarregado false are fetched by id
     * and written back into the list, so the lookup happens once per item and later binds reuse
     * the loaded copy. After that, every listener-bearing view gets the position as its tag, which
     * is how all handlers in this class find their item.
     */
    @Override
    public void onBindViewHolder(ChecklistValorAdapter.ItemChecklistViewHolder holder, final int position) {
        ChecklistValor checklistValor = checklistsValor.get(position);
        if (!checklistValor.isCarregado()) {
            ChecklistValorDao checklistValorDao = new ChecklistValorDao();
            checklistValor = checklistValorDao.localizarPorId(checklistValor.getId());
            checklistsValor.set(position, checklistValor);
        }
        holder.tvCodigoNr.setText(checklistValor.getIdNr());
        holder.tvDescricao.setText(checklistValor.getDescricao());
        // Assumes getObservacao is non-null, since its isEmpty result is also used below for the
        // label marker.
        holder.txtObservacao.setText(checklistValor.getObservacao());
        // The focus listener reads this tag to know which item the typed text belongs to.
        holder.txtObservacao.setTag(position);
        // Toggle state always comes from the stored string, not from the button, so after any tap
        // the rebind forces exactly the stored answer to be checked; tapping the already selected
        // toggle leaves it selected. Note that btnNOK corresponds to the value "NC".
        holder.btnNA.setChecked("NA".equals(checklistsValor.get(position).getValorString()));
        holder.btnOK.setChecked("OK".equals(checklistsValor.get(position).getValorString()));
        holder.btnIN.setChecked("IN".equals(checklistsValor.get(position).getValorString()));
        holder.btnNOK.setChecked("NC".equals(checklistsValor.get(position).getValorString()));
        // A checked toggle gets white text; an unchecked one gets its own colour.
        holder.btnNA.setTextColor(ContextCompat.getColor(activity, "NA".equals(checklistsValor.get(position).getValorString()) ? R.color.branco : R.color.cinza_onsafety_claro));
        holder.btnOK.setTextColor(ContextCompat.getColor(activity, "OK".equals(checklistsValor.get(position).getValorString()) ? R.color.branco : R.color.verde_onsafety_escuro));
        holder.btnIN.setTextColor(ContextCompat.getColor(activity, "IN".equals(checklistsValor.get(position).getValorString()) ? R.color.branco : R.color.amarelo_ixvetor_escuro));
        holder.btnNOK.setTextColor(ContextCompat.getColor(activity, "NC".equals(checklistsValor.get(position).getValorString()) ? R.color.branco : R.color.vermelho));
        holder.btnNA.setTag(position);
        holder.btnOK.setTag(position);
        holder.btnIN.setTag(position);
        holder.btnNOK.setTag(position);
        holder.btnMostrarObservacao.setTag(position);
        holder.btnMostrarAcao.setTag(position);
        holder.btnMostrarImagens.setTag(position);
        holder.btnMostrarPdfs.setTag(position);
        holder.btnMostrarAudios.setTag(position);
        holder.btnInfo.setTag(position);

        // Capacity limits: a tag is kept only while the item has fewer than 10 images, 5 audios or
        // 5 PDFs. With 9 images the camera and gallery buttons still carry the position; at 10
        // their tag is null, so their listeners receive no position.
        if (checklistsValor.get(position).getImagens().size() < 10) {
            holder.btnNovaFotoGaleria.setTag(position);
            holder.btnNovaFotoCamera.setTag(position);
        } else {
            holder.btnNovaFotoGaleria.setTag(null);
            holder.btnNovaFotoCamera.setTag(null);
        }
        if (checklistsValor.get(position).getAudios().size() < 5) {
            holder.btnNovoAudio.setTag(position);
            holder.btnNovoAudioGaleria.setTag(position);
        } else {
            holder.btnNovoAudio.setTag(null);
            holder.btnNovoAudioGaleria.setTag(null);
        }
        if (checklistsValor.get(position).getAnexos().size() < 5) {
            holder.btnNovoPdf.setTag(position);
        } else {
            holder.btnNovoPdf.setTag(null);
        }
        holder.btnVoz.setTag(position);
        holder.ivLimparObs.setTag(position);

        // Label markers: the observation label gets "*" when text exists; the media and action
        // labels show the count, or "+" when empty. For example, 3 photos formats fotos_variavel
        // with 3, and 0 photos formats it with "+".
        holder.btnMostrarObservacao.setText(activity.getResources().getString(R.string.obs, checklistValor.getObservacao().isEmpty() ? "" : "*"));
        holder.btnMostrarImagens.setText(activity.getResources().getString(R.string.fotos_variavel, checklistValor.getImagens().size() == 0 ? "+" : checklistValor.getImagens().size()));
        holder.btnMostrarPdfs.setText(activity.getResources().getString(R.string.pdfs_variavel, checklistValor.getAnexos().size() == 0 ? "+" : checklistValor.getAnexos().size()));
        holder.btnMostrarAudios.setText(activity.getResources().getString(R.string.audios_variavel, checklistValor.getAudios().size() == 0 ? "+" : checklistValor.getAudios().size()));
        holder.btnMostrarAcao.setText(activity.getResources().getString(R.string.acoes_variavel, checklistValor.getAcoes().isEmpty() == false ? checklistValor.getAcoes().size() : "+"));

        // New child adapters are built on each bind so the nested horizontal lists always reflect
        // this item and position after recycling.
        holder.itemFotoAdapter = new ItemFotoAdapter(activity, this, position, checklistValor.getImagens());
        holder.itemPdfAdapter = new ItemPdfAdapter(activity, this, position, checklistValor.getAnexos());
        holder.itemAudioAdapter = new ItemAudioAdapter(activity, this, position, checklistValor.getAudios());

        holder.rvFotos.setAdapter(holder.itemFotoAdapter);
        holder.rvPdfs.setAdapter(holder.itemPdfAdapter);
        holder.rvAudios.setAdapter(holder.itemAudioAdapter);

        mostrarAbaSelecionada(holder, checklistValor);

        // The code cell turns red and becomes clickable only when the item is flagged
        // isMaisAutuado and the logged-in user has the notification permission; otherwise it is
        // green and setClickable(false) disables the click set in the holder.
        if (checklistsValor.get(position).isMaisAutuado() && Moblean.getUsuarioLogado().verificarPermissaoSemAlerta(Permissao.INSPECAO_CHECKLIST_NOTIFICAR_MAIS_AUTUADOS) == true) {
            holder.tvCodigoNr.setBackgroundColor(ContextCompat.getColor(activity, R.color.vermelho));
            holder.tvCodigoNr.setClickable(true);
        } else {
            holder.tvCodigoNr.setBackgroundColor(ContextCompat.getColor(activity, R.color.verde_onsafety_escuro));
            holder.tvCodigoNr.setClickable(false);
        }

        // The info icon appears only for a non-null, non-empty detail text; the click handler
        // shows that text in a dialog.
        if (checklistsValor.get(position).getDetalhe() != null && !checklistsValor.get(position).getDetalhe().isEmpty()) {
            holder.btnInfo.setVisibility(View.VISIBLE);
        } else {
            holder.btnInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Creates an empty list when none has been set, so the count is 0 and getChecklistsValor
     * returns that same list until setChecklistsValor replaces it.
     */
    @Override
    public int getItemCount() {
        if (this.checklistsValor == null) {
            this.checklistsValor = new ArrayList<>();
        }
        return this.checklistsValor.size();
    }

    public List<ChecklistValor> getChecklistsValor() {
        return this.checklistsValor;
    }

    /**
     * Only swaps the reference; the caller must notify the adapter for rows to refresh.
     */
    public void setChecklistsValor(List<ChecklistValor> checklistsValor) {
        this.checklistsValor = checklistsValor;
    }

    /**
     * Holds one row's views and handles most of its clicks in onClick, switching on the view id;
     * the media-add buttons use the adapter's shared listeners instead.
     */
    class ItemChecklistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvCodigoNr;
        TextView tvDescricao;
        LinearLayout llChecklistValor;
        ToggleButton btnNA;
        ToggleButton btnOK;
        ToggleButton btnIN;
        ToggleButton btnNOK;
        TextView btnMostrarObservacao;
        TextView btnMostrarAcao;
        TextView btnMostrarAudios;
        TextView btnMostrarImagens;
        TextView btnMostrarPdfs;
        ImageView btnInfo;
        RecyclerView rvFotos;
        RecyclerView rvPdfs;
        RecyclerView rvAudios;
        LinearLayout llObs;
        LinearLayout llFotos;
        LinearLayout llPdfs;
        LinearLayout llAudios;
        ImageButton btnVoz;
        EditText txtObservacao;
        ImageView ivLimparObs;
        ImageView btnNovaFotoCamera;
        ImageView btnNovaFotoGaleria;
        ImageView btnNovoPdf;
        ImageView btnNovoAudio;
        ImageView btnNovoAudioGaleria;

        ItemFotoAdapter itemFotoAdapter;
        ItemPdfAdapter itemPdfAdapter;
        ItemAudioAdapter itemAudioAdapter;

        public ItemChecklistViewHolder(final View itemView) {
            super(itemView);
            tvCodigoNr = itemView.findViewById(R.id.tvCodigoNr);
            tvDescricao = itemView.findViewById(R.id.tvDescricao);
            llChecklistValor = itemView.findViewById(R.id.llChecklistValor);
            btnNA = itemView.findViewById(R.id.btnNA);
            btnOK = itemView.findViewById(R.id.btnOK);
            btnIN = itemView.findViewById(R.id.btnIN);
            btnNOK = itemView.findViewById(R.id.btnNOK);
            btnMostrarObservacao = itemView.findViewById(R.id.btnMostrarObservacao);
            btnMostrarAcao = itemView.findViewById(R.id.btnMostrarAcao);
            btnMostrarAudios = itemView.findViewById(R.id.btnMostrarAudios);
            btnMostrarImagens = itemView.findViewById(R.id.btnMostrarImagens);
            btnMostrarPdfs = itemView.findViewById(R.id.btnMostrarPdfs);
            btnInfo = itemView.findViewById(R.id.btnInfo);
            btnInfo.setVisibility(View.GONE);
            rvFotos = itemView.findViewById(R.id.rvFotos);
            rvPdfs = itemView.findViewById(R.id.rvPdfs);
            rvAudios = itemView.findViewById(R.id.rvAudios);
            // Each nested list scrolls horizontally.
            rvFotos.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            rvPdfs.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            rvAudios.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            llObs = itemView.findViewById(R.id.llObs);
            llFotos = itemView.findViewById(R.id.llFotos);
            llPdfs = itemView.findViewById(R.id.llPdfs);
            llAudios = itemView.findViewById(R.id.llAudios);
            btnVoz = itemView.findViewById(R.id.btnVoz);
            txtObservacao = itemView.findViewById(R.id.txtObservacao);
            txtObservacao.setHint(R.string.descricao_problema);
            ivLimparObs = itemView.findViewById(R.id.ivLimparObs);
            btnNovaFotoCamera = itemView.findViewById(R.id.btnNovaFotoCamera);
            btnNovaFotoGaleria = itemView.findViewById(R.id.btnNovaFotoGaleria);
            btnNovoPdf = itemView.findViewById(R.id.btnNovoPdf);
            btnNovoAudio = itemView.findViewById(R.id.btnNovoAudio);
            btnNovoAudioGaleria = itemView.findViewById(R.id.btnNovoAudioGaleria);
            btnInfo = itemView.findViewById(R.id.btnInfo);

            // Toggles, tab labels, the code cell, info, voice and clear buttons all route to this
            // holder's onClick.
            btnNA.setOnClickListener(this);
            btnOK.setOnClickListener(this);
            btnIN.setOnClickListener(this);
            btnNOK.setOnClickListener(this);
            btnMostrarObservacao.setOnClickListener(this);
            btnMostrarAcao.setOnClickListener(this);
            btnMostrarImagens.setOnClickListener(this);
            btnMostrarPdfs.setOnClickListener(this);
            btnMostrarAudios.setOnClickListener(this);
            tvCodigoNr.setOnClickListener(this);
            btnInfo.setOnClickListener(this);

            btnNovaFotoCamera.setOnClickListener(btnNovaFotoCameraClickListener);
            btnNovaFotoGaleria.setOnClickListener(btnNovaFotoGaleriaClickListener);
            btnNovoAudio.setOnClickListener(btnNovoAudioClickListener);
            btnNovoAudioGaleria.setOnClickListener(btnNovoAudioGaleriaClickListener);
            btnNovoPdf.setOnClickListener(btnNovoPdfClickListener);

            btnVoz.setOnClickListener(this);
            ivLimparObs.setOnClickListener(this);
        }

        /**
         * Turns a toggle tap into a stored answer. The button text decides the answer: "OK", "IN"
         * and "NC" take their score from the map returned for the item's checklist, and any other
         * text is treated as "NA" and keeps score 0. The item is then saved and the row rebound,
         * which also redraws the toggles.
         */
        private void alterarConformidade(View view) {
            MyFirebaseAnalytics.logEventoFirebase("evt_chklst_item_marcou_conf");

            Button btn = (Button) view;
            String conformidade = btn.getText().toString();
            int position = (int) view.getTag();
            ChecklistValor checklistValorAtual = checklistsValor.get(position);

            HashMap<String, Integer> respostas = ChecklistTipoRespostaService.buscarRespostasPorChecklist(checklistValorAtual.getIdChecklist());

            int pontuacao = 0;

            // Choosing OK may first open the camera or ask about it, depending on the sector
            // setting and the saved preference.
            if ("OK".equals(conformidade)) {
                verificarImagemObrigatoriaEAbrirAnexo(position);
                pontuacao = respostas.get("OK");
            } else if ("IN".equals(conformidade)) {
                pontuacao = respostas.get("IN");
            } else if ("NC".equals(conformidade)) {
                pontuacao = respostas.get("NC");
            } else {
                //É NA
                verificarObservacaoOrigatoria(position);
                conformidade = "NA";
            }

            // Warns only on a change to OK from another answer while an observation exists;
            // selecting the observation tab here makes the following rebind show that text.
            if ("OK".equals(conformidade)) {
                if (!"OK".equals(checklistValorAtual.getValorString())) {
                    if (!checklistValorAtual.getObservacao().isEmpty()) {
                        Funcoes.mostrarMensagem(activity, "Este item agora está OK, talvez você queira remover a observação...");
                        checklistValorAtual.setAbaVisivel(R.id.llObs);
                    }
                }
            }

            checklistValorAtual.setValor(pontuacao);
            checklistValorAtual.setValorString(conformidade);
            ChecklistValorDao checklistValorDao = new ChecklistValorDao();
            checklistValorDao.alterar(checklistValorAtual);

            // The rebind applies the new answer, colours and possibly the observation tab.
            notifyItemChanged(position);
        }

        /**
         * Reads the boolean preference whose key Preferencias builds from the environment type and
         * id, returning false when the key is absent.
         */
        private boolean verificarAmbienteParametroBoolean(int tipoAmbiente, UUID idAmbiente) {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());

            String chavePeferencia = Preferencias.getParametroAmbiente(tipoAmbiente, idAmbiente);
            return sharedPreferences.getBoolean(chavePeferencia, false);
        }

        /**
         * Applies only when the item's sector has getImagemObrigatoriaConformidade true; null
         * counts as false. The stored choice decides the action: empty shows a dialog,
         * "AbrirCamera" opens the camera at once, and "NaoMostrar" (or any other value) does
         * nothing.
         */
        private void verificarImagemObrigatoriaEAbrirAnexo(final int position) {
            // Checar se o setor está configurado para obrigar imagens quando o item estiver em conformidade
            SetorGrupoService setorGrupoService = new SetorGrupoService();
            Boolean imagemObrigatoria = setorGrupoService.localizar(checklistsValor.get(position).getIdSetorGrupo()).getSetor().getImagemObrigatoriaConformidade();
            if (imagemObrigatoria != null && imagemObrigatoria) {
                String escolhaAposChecklist = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).getString(Preferencias.getEscolhaAposChecklist(), "");

                if (escolhaAposChecklist.isEmpty()) {
                    AlertDialog.Builder alertDialogChecklistValidation = new AlertDialog.Builder(activity);
                    // Both buttons save the choice so the dialog is not shown again; only the
                    // positive one also opens the camera for this tap.
                    alertDialogChecklistValidation.setTitle(R.string.imagem_obrigatoria_conformidade)
                            .setPositiveButton(R.string.sempre_abrir_camera, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).edit();
                                    editor.putString(Preferencias.getEscolhaAposChecklist(), "AbrirCamera");
                                    editor.apply();
                                    // Simulates a tap on the camera button so the shared camera
                                    // listener receives this row's position from that button's
                                    // tag.
                                    btnNovaFotoCamera.performClick();
                                }
                            })
                            .setNegativeButton(R.string.nao_mostrar_novamente, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).edit();
                                    editor.putString(Preferencias.getEscolhaAposChecklist(), "NaoMostrar");
                                    editor.apply();
                                }
                            });
                    alertDialogChecklistValidation.show();
                } else if ("AbrirCamera".equals(escolhaAposChecklist)) {
                    btnNovaFotoCamera.performClick();
                }
            }
        }

        /**
         * When the sector requires an observation for not-applicable items (null counts as false),
         * shows the message and opens the observation tab by simulating a tap on its label, which
         * goes through onClick.
         */
        private void verificarObservacaoOrigatoria(final int position) {
            // Checar se o setor está configurado para obrigar observacao quando o item estiver em não aplicavel
            SetorGrupoService setorGrupoService = new SetorGrupoService();
            Boolean observacaoObrigatoriaNaoAplicavel = setorGrupoService.localizar(checklistsValor.get(position).getIdSetorGrupo()).getSetor().getObservacaoObrigatoriaNaoAplicavel();
            if (observacaoObrigatoriaNaoAplicavel != null && observacaoObrigatoriaNaoAplicavel) {
                Funcoes.mostrarMensagem(activity, R.string.observacao_obrigatoria_nao_aplicavel);
                btnMostrarObservacao.performClick();
            }
        }

        /**
         * Without microphone permission it only requests it and returns, so the user must tap
         * again after granting; the permission result itself is handled outside this class.
         */
        private void iniciarTranscricaoVoz() {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, Funcoes.PERMISSOES_MICROFONE);
                return;
            }

            // A new recognizer is created on every tap, after the previous one is destroyed. Its
            // listener is given this row's observation field.
            if (speechRecognizer != null) {
                speechRecognizer.destroy();
            }
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity);
            speechRecognizer.setRecognitionListener(new MyRecognitionListener(activity, txtObservacao));

            // Asks for free-form dictation in the device's default language with partial results,
            // which the listener writes into this row's field.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "");
            speechRecognizer.startListening(intent);
        }

        /**
         * Tab taps only set the item's tab and rebind; they do not persist anything.
         */
        @Override
        public void onClick(View view) {
            int position;
            ChecklistValor checklistValor;
            switch (view.getId()) {
                case R.id.btnIN:
                case R.id.btnNA:
                case R.id.btnNOK:
                case R.id.btnOK:
                    alterarConformidade(view);
                    break;
                case R.id.btnMostrarAcao:
                    // Setting tab 0 hides every panel for this row before the action selection
                    // opens with the item's actions and id.
                    position = (Integer) view.getTag();
                    checklistsValor.get(position).setAbaVisivel(0);
                    notifyItemChanged((Integer) view.getTag());
                    new AcaoController(activity, "parametro_id_checklist_valor").abrirSelecaoAcao((Integer) view.getTag(), checklistsValor.get(position).getAcoes(), checklistsValor.get(position).getId());
                    break;
                case R.id.btnMostrarObservacao:
                    position = (Integer) view.getTag();
                    checklistsValor.get(position).setAbaVisivel(R.id.llObs);
                    notifyItemChanged((Integer) view.getTag());
                    break;
                case R.id.btnMostrarImagens:
                    position = (Integer) view.getTag();
                    checklistsValor.get(position).setAbaVisivel(R.id.llFotos);
                    notifyItemChanged((Integer) view.getTag());
                    break;
                case R.id.btnMostrarPdfs:
                    position = (Integer) view.getTag();
                    checklistsValor.get(position).setAbaVisivel(R.id.llPdfs);
                    notifyItemChanged((Integer) view.getTag());
                    break;
                case R.id.btnMostrarAudios:
                    position = (Integer) view.getTag();
                    checklistsValor.get(position).setAbaVisivel(R.id.llAudios);
                    notifyItemChanged((Integer) view.getTag());
                    break;
                case R.id.tvCodigoNr:
                    Toast.makeText(activity, R.string.mensagem_checklist_mais_autuado, Toast.LENGTH_LONG).show();
                    break;
                // Clearing focus first makes the shared focus listener, if attached, save the
                // typed text before dictation begins.
                case R.id.btnVoz:
                    this.txtObservacao.clearFocus();
                    iniciarTranscricaoVoz();
                    break;
                // Clears the text, saves the item, and the rebind empties the field and removes
                // the "*" marker.
                case R.id.ivLimparObs:
                    position = (Integer) view.getTag();
                    checklistsValor.get(position).setObservacao("");
                    new ChecklistValorDao().alterar(checklistsValor.get(position));
                    notifyItemChanged((Integer) view.getTag());
                    break;
                case R.id.btnInfo:
                    position = (Integer) view.getTag();
                    checklistValor = checklistsValor.get(position);
                    AlertDialog.Builder infoDialog = new AlertDialog.Builder(activity);
                    infoDialog.setTitle(R.string.detalhe)
                            .setMessage(checklistValor.getDetalhe())
                            .show();
            }
        }
    }

    /**
     * Saves an observation when its field loses focus. The position comes from the field's tag set
     * during binding; the text is copied onto that item, which is saved through ChecklistValorDao.
     */
    private class MeuOnFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                MyFirebaseAnalytics.logEventoFirebase("evt_chklst_item_add_obs");
                int position = (int) view.getTag();
                ChecklistValor checklistValor = checklistsValor.get(position);
                if (checklistValor != null) {
                    checklistValor.setObservacao(((EditText) view).getText().toString());
                    ChecklistValorDao checklistValorDao = new ChecklistValorDao();
                    checklistValorDao.alterar(checklistsValor.get(position));
                }
            }
        }
    }
}
