package br.com.ixvetor.nr18.ajuda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.AppCompatRatingBar;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivity;
import br.com.ixvetor.nr18.interfaces.ITransferencia;
import br.com.ixvetor.socket.Exportacao;
import br.com.ixvetor.socket.ObjetoSocket;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Funcoes;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

/**
 * Collects a star rating and a free-text comment and sends them through an Exportacao started from
 * the send item in the options menu. As an ITransferencia, the activity receives the outcome in
 * escreverStatus. On success with a message, a dialog whose OK button closes the screen is shown.
 * On failure or when offline, the server's message or a default error is shown and the screen
 * stays open.
 */
public class FeedbackActivity extends BaseActivity implements ITransferencia {

	private TextInputEditText txtComentario;
	private AppCompatRatingBar ratingBar;

	@Override
	public void escreverStatus(TipoOperacao tipoOperacao,
							   StatusOperacao statusOperacao, String mensagem) {

		// SUCESSO with a null or empty message shows nothing and leaves the screen open.
		switch (statusOperacao) {
			case SUCESSO:
				// isFinishing is checked so no dialog is built for a window that is going away.
				if (mensagem != null && !mensagem.isEmpty() && !isFinishing()) {
					new AlertDialog.Builder(this)
							.setTitle(R.string.feedback_enviado)
							.setMessage(mensagem)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							})
							.show();
				}
				break;

			case OFFLINE:
			// Both statuses share one path, falling back to the generic server-communication error
			// when no message arrives.
			case FALHA:
				if (mensagem != null && !mensagem.isEmpty()) {
					Funcoes.mostrarMensagem(this, mensagem);
				} else {
					Funcoes.mostrarMensagem(this, R.string.falha_ao_comunicar_com_servidor);
				}
				break;

			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		contentView = R.layout.activity_feedback;
		super.onCreate(savedInstanceState);

		txtComentario = (TextInputEditText) findViewById(R.id.txtComentario);
		ratingBar = (AppCompatRatingBar) findViewById(R.id.ratingBar);

		setTitle(R.string.feedback);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_feedback, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_enviar_feedback) {
			Exportacao exportacao = new Exportacao(this);
			// The float rating becomes text by string concatenation, so four stars is sent as
			// "4.0".
			exportacao.getParametros().put("parametro_avaliacao_nota", ratingBar.getRating() + "");
			// An empty comment is sent as an empty string.
			exportacao.getParametros().put("parametro_avaliacao_comentario", txtComentario.getText().toString());

			ArrayList<String> informacoes = new ArrayList<>();
			informacoes.add("tipo_informacao_avaliacao_usuario");
			exportacao.setInformacoes(informacoes);
			// The empty ObjetoSocket array is passed; what gets sent is carried by the parameters
			// and information list set above.
			exportacao.execute(new ObjetoSocket[0]);

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public Context getContext() {
		return this;
	}
}
