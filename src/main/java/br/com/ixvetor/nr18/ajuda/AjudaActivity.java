/*
 * Shows a help and feedback screen as a vertical list of entries, each an Ajuda with an id, icon,
 * text, an optional URL and an external-link flag. onBindViewHolder stores each row's position as
 * its view id. onClick uses that to look up the entry and dispatches on the entry's own id. That
 * leads to the feedback or rating helpers, or to opening the entry's URL with ACTION_VIEW, with
 * analytics events logged for some ids. The screen closes at once when no user is logged in. The
 * options menu opens a terms-of-service page or the app's store page, and a static helper shows a
 * tip dialog that any activity can call.
 */
package br.com.ixvetor.nr18.ajuda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.onsafety.componentes.AvaliarAppUtil;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MyFirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class AjudaActivity extends BaseActivity implements View.OnClickListener {

 public static void mostrarDicaOnSafety(Activity activity, int idMensagem, Uri linkDetalhe) {
  // No dialog is shown for a missing or finishing activity. "Ver detalhes" sits on the negative
  // button and opens linkDetalhe, while OK only dismisses the dialog.
  if (activity != null && !activity.isFinishing()) {
   new AlertDialog.Builder(activity)
           .setIcon(R.drawable.ic_info_outline)
           .setTitle(R.string.dica_onsafety)
           .setMessage(idMensagem)
           .setNegativeButton(R.string.ver_detalhes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
             Intent intent = new Intent(Intent.ACTION_VIEW);
             intent.setData(linkDetalhe);
             activity.startActivity(intent);
            }
           })
           .setPositiveButton(R.string.ok, null)
           .show();
  }
 }

 public void abrirLinkExterno(String url) {
  // An entry without a URL, such as one built with the four-argument constructor, gets the "Opção
  // indisponível" message instead of a crash. The intent is not started if the activity is already
  // finishing.
  if (url != null && !url.isEmpty()) {
   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
   if (!isFinishing()) {
    startActivity(intent);
   }
  } else {
   Funcoes.mostrarMensagem(this, "Opção indisponível");
  }
 }

 @Override
 public void onClick(View view) {
  // The view id is the adapter position set in onBindViewHolder. With the list from onCreate,
  // tapping the third row (id 2) gets the rating entry, whose id 5 then routes to abrirAvaliacao.
  Ajuda ajuda = adapter.getAjudas().get(view.getId());

  // The switch uses the entry id, not the row position, so reordering the list does not change
  // behaviour. The tutorials entry (id 1) falls to default and opens its URL without logging an
  // event.
  switch (ajuda.getId()) {
   case Ajuda.ID_FEEDBACK:
    AvaliarAppUtil.solicitarFeedback(this);
    break;

   case Ajuda.ID_FAQ:
    MyFirebaseAnalytics.logEventoFirebase("evt_ajuda_faq");
    abrirLinkExterno(ajuda.getUrl());
    break;

   case Ajuda.ID_AVALIAR:
    AvaliarAppUtil.abrirAvaliacao(this);
    break;

   case Ajuda.ID_CHAT:
    MyFirebaseAnalytics.logEventoFirebase("evt_ajuda_chat");
    abrirLinkExterno(ajuda.getUrl());
    break;

   case Ajuda.ID_WHATSAPP:
    MyFirebaseAnalytics.logEventoFirebase("evt_ajuda_whatsapp");
    abrirLinkExterno(ajuda.getUrl());
    break;

   default:
    abrirLinkExterno(ajuda.getUrl());
    break;
  }
 }

 class Ajuda {
  /**
   * These ids only identify an entry; the order of the list comes from onCreate.
   */
  static final int ID_FEEDBACK = 2;
  static final int ID_AVALIAR = 5;
  static final int ID_FAQ = 6;
  static final int ID_CHAT = 7;
  static final int ID_WHATSAPP = 8;
  static final int ID_CONTRATO_LICENCA = 3;
  static final int ID_TUTORIAIS = 1;

  private int id;
  private int imagem;
  private String descricao;
  private String url;
  private boolean externo;

  Ajuda(int id) {
   // The shorter constructors chain to the full one with url null, and the one-argument form also
   // uses image 0.
   this(id, 0, null, false, null);
  }

  Ajuda(int id, int imagem, String descricao, boolean externo) {
   this(id, imagem, descricao, externo, null);
  }

  Ajuda(int id, int imagem, String descricao, boolean externo, String url) {
   this.id = id;
   this.imagem = imagem;
   this.descricao = descricao;
   this.externo = externo;
   this.url = url;
  }

  @Override
  public boolean equals(Object o) {
   // Equality and hashCode use only id, so two entries with the same id count as equal whatever
   // their text or URL.
   if (this == o)
    return true;
   if (o == null || getClass() != o.getClass())
    return false;

   Ajuda ajuda = (Ajuda) o;
   return id == ajuda.id;
  }

  public String getDescricao() {
   return descricao;
  }

  public int getId() {
   return id;
  }

  public int getImagem() {
   return imagem;
  }

  public String getUrl() {
   return url;
  }

  @Override
  public int hashCode() {
   return id;
  }

  public boolean isExterno() {
   return externo;
  }

  public void setDescricao(String descricao) {
   this.descricao = descricao;
  }

  public void setExterno(boolean externo) {
   this.externo = externo;
  }

  public void setId(int id) {
   this.id = id;
  }

  public void setImagem(int imagem) {
   this.imagem = imagem;
  }

  public void setUrl(String url) {
   this.url = url;
  }
 }

 class AjudaAdapter extends RecyclerView.Adapter<AjudaAdapter.AjudaViewHolder> {
  private Activity activity;
  private LayoutInflater inflater;
  private List<Ajuda> ajudas = new ArrayList<>();

  AjudaAdapter(Activity activity) {
   this.activity = activity;
   inflater = LayoutInflater.from(activity);
  }

  @Override
  public int getItemCount() {
   if (ajudas == null)
    ajudas = new ArrayList<>();
   return ajudas.size();
  }

  @Override
  public void onBindViewHolder(AjudaViewHolder holder, int position) {
   // The row's view id is overwritten with its position so the activity-level onClick can find the
   // entry.
   holder.llAjuda.setId(position);
   holder.llAjuda.setOnClickListener(AjudaActivity.this);

   holder.tvDescricao.setText(ajudas.get(position).getDescricao());
   // An entry whose icon is the sub-item arrow drawable is drawn at 14sp as a nested item. Any
   // other entry is drawn at 20sp.
   if (ajudas.get(position).getImagem() == imagemSubItem) {
    holder.tvDescricao.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
   } else {
    holder.tvDescricao.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
   }
   holder.ivAjuda.setImageResource(ajudas.get(position).getImagem());
   // Only entries flagged externo show the external-link marker.
   holder.ivExterno.setVisibility(ajudas.get(position).isExterno() ? View.VISIBLE : View.GONE);
  }

  @Override
  public AjudaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
   View view = inflater.inflate(R.layout.item_ajuda, parent, false);
   return new AjudaViewHolder(view);
  }

  List<Ajuda> getAjudas() {
   return ajudas;
  }

  void setAjudas(List<Ajuda> ajudas) {
   this.ajudas = ajudas;
  }

  class AjudaViewHolder extends RecyclerView.ViewHolder {
   LinearLayout llAjuda;
   TextView tvDescricao;
   ImageView ivAjuda;
   ImageView ivExterno;

   AjudaViewHolder(View itemView) {
    super(itemView);
    llAjuda = (LinearLayout) itemView;
    tvDescricao = (TextView) itemView.findViewById(R.id.tvDescricao);
    ivAjuda = (ImageView) itemView.findViewById(R.id.ivAjuda);
    ivExterno = (ImageView) itemView.findViewById(R.id.ivExterno);
   }
  }
 }

 /**
  * A drawable resource id that onBindViewHolder compares against to pick the smaller text size.
  */
 private int imagemSubItem = R.drawable.ic_subdirectory_arrow_right;
 private AjudaAdapter adapter;

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  // The layout is assigned before super.onCreate is called.
  contentView = R.layout.activity_ajuda;
  super.onCreate(savedInstanceState);

  // Returns before the list is built, so nothing else runs on a screen that is closing.
  if (!Moblean.isUsuarioLogado()) {
   finish();
   return;
  }

  // The order of additions sets the row positions that onClick uses as indexes.
  List<Ajuda> ajudas = new ArrayList<>();

  ajudas.add(new Ajuda(Ajuda.ID_FAQ, R.drawable.ic_assignment, "Perguntas Frequentes", true, "https://atendimento.example"));
  ajudas.add(new Ajuda(Ajuda.ID_FEEDBACK, R.drawable.ic_announcement, "Enviar feedback", false));
  ajudas.add(new Ajuda(Ajuda.ID_AVALIAR, R.drawable.ic_star, "Avaliar o Exemplo App", true));
  ajudas.add(new Ajuda(Ajuda.ID_TUTORIAIS, R.drawable.ic_ondemand_video, "Tutoriais em Vídeo", true, "https://youtube.com/canal-exemplo/playlists"));
  ajudas.add(new Ajuda(Ajuda.ID_WHATSAPP, R.drawable.ic_whatsapp_1, "Whatsapp", true,
          "https://api.whatsapp.com/send?phone=550000000-0000&text=Vim%20pelo%20chat%20do%20aplicativo"));

  RecyclerView rvAjuda = (RecyclerView) findViewById(R.id.rvAjuda);

  adapter = new AjudaAdapter(this);
  adapter.setAjudas(ajudas);

  rvAjuda.setLayoutManager(new LinearLayoutManager(this));
  rvAjuda.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
  rvAjuda.setAdapter(adapter);

  setTitle(R.string.ajuda_e_feedback);
 }

 @Override
 public boolean onCreateOptionsMenu(Menu menu) {
  getMenuInflater().inflate(R.menu.menu_ajuda, menu);
  return true;
 }

 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
  int itemId = item.getItemId();
  if (itemId == R.id.menu_termo_servico) {
   // Appending the current time in milliseconds makes each opened URL different.
   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://termos.example/termo-de-servico/?t=" + System.currentTimeMillis())));
   return true;
  } else if (itemId == R.id.menu_abrir_google_play) {
   AvaliarAppUtil.abrirPlayStore(this);
   return true;
  }
  return super.onOptionsItemSelected(item);
 }

}
