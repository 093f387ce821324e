package br.com.ixvetor.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import br.com.ixvetor.nr18.acao.AcaoFoto;
import br.com.ixvetor.nr18.activity.DesenhoActivity;
import br.com.ixvetor.nr18.bean.RotaSegurancaItemImagem;

import java.io.File;
import java.net.URL;

/**
 * Baixa a imagem de uma foto que está no servidor para a pasta de arquivos do app, com o mesmo
 * nome de arquivo, aponta a foto para o arquivo local e o abre no DesenhoActivity (código 106).
 * A tarefa começa ao ser criada.
 */
public class DownloadTask extends AsyncTask<String, Void, String> {

    private final Activity activity;
    private AcaoFoto acaoFoto;
    private RotaSegurancaItemImagem rotaSegurancaItemImagem;
    private ProgressDialog progressDialog;
    private File arquivo;

    public DownloadTask(Activity activity, AcaoFoto acaoFoto) {
        this.activity = activity;
        this.acaoFoto = acaoFoto;
        execute(acaoFoto.getCaminhoFoto());
    }

    public DownloadTask(Activity activity, RotaSegurancaItemImagem rotaSegurancaItemImagem) {
        this.activity = activity;
        this.rotaSegurancaItemImagem = rotaSegurancaItemImagem;
        execute(rotaSegurancaItemImagem.getCaminho());
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Baixando imagem...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            arquivo = new File(Funcoes.criarDiretorio(), Funcoes.getNomeArquivo(urls[0]));
            Funcoes.copiarArquivo(new URL(urls[0]).openStream(), arquivo);
            return null;
        } catch (Exception e) {
            Crashlytics.logException(e);
            // A null return means success, so an exception without a message is named by its class.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    @Override
    protected void onPostExecute(String erro) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (erro != null) {
            Funcoes.mostrarMensagem(activity, String.format("Falha ao baixar imagem: %s", erro));
            return;
        }

        Intent intent = new Intent(activity, DesenhoActivity.class);
        intent.putExtra("caminho_arquivo", arquivo.getAbsolutePath());

        if (acaoFoto != null) {
            acaoFoto.setCaminhoFoto(arquivo.getAbsolutePath());
        } else {
            rotaSegurancaItemImagem.setCaminho(arquivo.getAbsolutePath());
            intent.putExtra("parametro_versao", rotaSegurancaItemImagem.getVersao());
            intent.putExtra("posicao", activity.getIntent().getSerializableExtra("posicao"));
            intent.putExtra("posicao_imagem", activity.getIntent().getIntExtra("posicao_imagem", -1));
        }

        activity.startActivityForResult(intent, Preferencias.REQUEST_CODE_DESENHO_IMAGEM);
    }
}
