/*
 * Runs a background transfer task that opens a socket to a server host read from preferences,
 * reports progress strings to an ITransferencia listener, and on completion hands that listener
 * the final operation status. getSocket chooses TLS or plain TCP from preferences and calls one of
 * two connect helpers, which store the connection in the shared socket field and publish progress
 * that onProgressUpdate forwards on the UI thread. onPostExecute writes the result and, only on
 * failure, inspects the message text to log out, offer an app update or show an error dialog. The
 * data fields are filled through setters before execution and read back through getters, while the
 * static mostrarNotificacao posts a system notification independently of any task instance.
 */
package br.com.ixvetor.socket;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.AutenticacaoActivity;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.activity.ImportacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.interfaces.ITransferencia;
import br.com.ixvetor.socket.exception.OfflineException;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Funcoes;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

@SuppressWarnings("AccessStaticViaInstance")
public class Transferencia extends AsyncTask<ObjetoSocket, String, String> {

    List<String> informacoes;
    String mensagemSucesso;
    Map<String, List<?>> objetos;
    /**
     * Must be set before execute(): doInBackground switches on it, and a switch on a null enum
     * throws NullPointerException.
     */
    TipoOperacao operacao;
    /**
     * versoes and parametros start as empty insertion-ordered maps, so callers can add entries
     * without a setter; informacoes, mensagemSucesso and objetos stay null until set.
     */
    Map<String, Long> versoes = new LinkedHashMap<>();
    Map<String, Object> parametros = new LinkedHashMap<>();
    /**
     * Starts as EXECUTANDO in the constructor; onPostExecute runs its failure handling only when
     * this is FALHA.
     */
    StatusOperacao statusAtual;

    /**
     * Holds the connection made by getSocketSsl or getSocketSemTls; each attempt replaces it.
     */
    Socket socket;

    ITransferencia transferencia;

    /**
     * Package-private, so tasks are built from within this package; the token refresh is triggered
     * at construction, before any execute() call.
     */
    Transferencia(ITransferencia transferencia) {
        this.transferencia = transferencia;
        this.statusAtual = StatusOperacao.EXECUTANDO;
        AutenticacaoActivity.refreshToken();
    }

    /**
     * Posts a notification titled by the string resource with the message as expanded text; the
     * fixed id 2 means a later call replaces the earlier notification instead of adding another.
     */
    public static void mostrarNotificacao(@StringRes int titulo, String mensagem) {
        String channelId = Moblean.getContext().getString(R.string.notificacoes_atualizacao_id);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(Moblean.getContext(), channelId)
                .setSmallIcon(R.drawable.ic_onsafety)
                .setColor(ContextCompat.getColor(Moblean.getContext(), R.color.vermelho))
                .setContentTitle(Moblean.getContext().getString(titulo))
                .setContentText(mensagem)
                .setAutoCancel(true);
        bigTextStyle.setBigContentTitle(Moblean.getContext().getString(titulo));
        bigTextStyle.bigText(mensagem);
        builder.setStyle(bigTextStyle);

        // Only messages containing this exact, case-sensitive text get a tap action, which opens
        // the address in R.string.url_market.
        if (mensagem.contains("Versão incorreta")) {
            Intent intent;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Moblean.getContext().getString(R.string.url_market)));
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // FLAG_IMMUTABLE exists from API 23 (M), so it is added only there and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = flags | PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(Moblean.getContext(), 0, intent, flags);
            builder.setContentIntent(pendingIntent);
        }
        builder.setChannelId(channelId);

        NotificationManager notificationManager = (NotificationManager) Moblean.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager the method returns and nothing is shown.
        if (notificationManager == null) return;

        // The channel is created before notify so the notification has a channel on Android
        // versions that require one.
        Funcoes.criarCanalNotificacao(notificationManager, channelId, Moblean.getContext().getString(R.string.notificacoes_atualizacao), true);

        notificationManager.notify(2, builder.build());
    }

    /**
     * Throws OfflineException before touching the network when no connected active network is
     * reported.
     */
    void getSocket() throws OfflineException {
        if (!Conectividade.isConnected()) throw new OfflineException();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());

        String servidor = prefs.getString("host_socket", "socket.servidor.example");
        int port = 143;

        // A host such as example:8443 yields servidor example and port 8443; if the part after the
        // colon is not a number, a message is shown, port stays 143, and the host is still cut at
        // the colon.
        if (servidor.contains(":")) {
            try {
                port = Integer.parseInt(servidor.split(":")[1]);
            } catch (Exception e) {
                Funcoes.mostrarMensagem(transferencia.getActivity(), "Configuração de conexão inválida para porta de conexão socket");
            }
            servidor = servidor.split(":")[0];
        }

        Exception detalhesEx = null;
        // Secure connections are the default when the preference has never been stored.
        boolean usaSegura = prefs.getBoolean("host-conexao-segura", true);

        try {
            if (usaSegura) {
                getSocketSsl(servidor, port);
            } else {
                getSocketSemTls(servidor, port);
            }
        } catch (Exception e) {
            detalhesEx = e;
            // A TLS failure is rethrown unchanged into the inner catch, while a plain-socket
            // failure gets exactly one more plain attempt before being classified.
            try {
                if (usaSegura) throw e;
                getSocketSemTls(servidor, port);
            } catch (Exception e2) {
                // An unknown host, directly or as the cause, becomes OfflineException; anything
                // else becomes an unchecked RuntimeException. Both carry the first failure, not
                // the retry's, as their cause.
                if (
                        e2 instanceof UnknownHostException ||
                        (e2.getCause() != null && e2.getCause() instanceof UnknownHostException)
                ) {
                    throw new OfflineException("Falha ao comunicar com o servidor", detalhesEx);
                }
                throw new RuntimeException("Falha ao comunicar com o servidor", detalhesEx);
            }
        }
    }

    /**
     * Above API 22 the factory comes from BaseAPI; on older versions a TLS context is built with
     * default managers. The socket is created unconnected and then connected with a 10000 ms
     * timeout, so an unreachable host fails after at most 10 seconds.
     */
    void getSocketSsl(String servidor, int port) throws IOException, NoSuchAlgorithmException {
        publishProgress("Estabelecendo conexão segura...");

        try {
            SocketFactory sslsocketfactory;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                sslsocketfactory = BaseAPI.getSocketFactory();
            } else {
                SSLContext sc = SSLContext.getInstance("TLS");
                // Platform default trust managers validate the server certificate
                sc.init(null, null, new SecureRandom());
                sslsocketfactory = sc.getSocketFactory();
            }
            socket = sslsocketfactory.createSocket();
            SocketAddress isa = new InetSocketAddress(servidor, port);
            socket.connect(isa, 10000);
            Log.d(Moblean.PACOTE_MOBLEAN, "getSocket: " + socket.getPort());
        } catch (KeyManagementException e) {
            // Wrapped as unchecked so that getSocket's catch of Exception still receives and
            // classifies it.
            throw new RuntimeException(e);
        }
    }

    /**
     * Plain TCP variant with the same 10000 ms connect timeout, used when the secure preference is
     * off and for its single retry.
     */
    void getSocketSemTls(String servidor, int port) throws IOException {
        publishProgress("Estabelecendo conexão...");
        socket = new Socket();
        SocketAddress isa = new InetSocketAddress(servidor, port);
        socket.connect(isa, 10000);
        Log.d(Moblean.PACOTE_MOBLEAN, "getSocket: " + socket.getPort());
    }

    @Override
    protected String doInBackground(ObjetoSocket... params) {
        switch (operacao) {
            case DESCONECTAR:
                statusAtual = StatusOperacao.FALHA;
                return "Desconectar ainda não implementado...";
            default:
                statusAtual = StatusOperacao.FALHA;
                return "Operação desconhecida!";
        }
    }

    /**
     * Runs on the UI thread. Skips everything when there is no listener or its activity is
     * finishing, so no dialog is attached to a closing window; a non-failure status is written and
     * stops there, while on FALHA the message text picks the reaction.
     */
    @Override
    protected void onPostExecute(String result) {
        if (transferencia == null) return;
        if (transferencia.getActivity() == null || transferencia.getActivity().isFinishing()) return;

        transferencia.escreverStatus(operacao, statusAtual, result);

        if (!StatusOperacao.FALHA.equals(statusAtual)) return;
        if (transferencia.getActivity() == null || transferencia.getActivity().isFinishing()) return;

        // Matching uses lowercase substrings: for example, "Usuário ou senha incorretos" contains
        // usuário, senha and incorreto and logs the user out, as does any text containing cliente
        // inativo or starting with usuário inativo.
        if (
            (result.toLowerCase().contains("usuário") && result.toLowerCase().contains("senha") && result.toLowerCase().contains("incorreto")) ||
                result.toLowerCase().contains("cliente inativo") ||
                result.toLowerCase().startsWith("usuário inativo")
        ) {
            AutenticacaoActivity.deslogarESair(result);
        } else if (result.contains("Versão incorreta")) {
            // Reached when the message contains Versão incorreta with exactly this case; the
            // button opens the url_market address through the listener's context.
            new AlertDialog.Builder(transferencia.getActivity())
                .setTitle(R.string.sistema_desatualizado)
                .setMessage(R.string.mensagem_atualizar_versao)
                .setNeutralButton(R.string.atualizar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent;
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(transferencia.getContext().getString(R.string.url_market)));
                        transferencia.getContext().startActivity(intent);
                    }
                })
                .show();
        } else if ((
            transferencia instanceof ExportacaoActivity ||
            transferencia instanceof ImportacaoActivity
        ) && !transferencia.getActivity().isFinishing()) {
            // Any other failure shows the raw message in a dialog only for the export and import
            // screens; other listeners only get the status written above.
            new AlertDialog.Builder(transferencia.getActivity())
                .setTitle(R.string.algo_deu_errado)
                .setMessage(result)
                .setNeutralButton(R.string.ok, null)
                .show();
        }
    }

    /**
     * Runs on the UI thread for each publishProgress call, passing every string to the listener as
     * an EXECUTANDO status for the current operation.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        if (transferencia == null) return;

        for (String value : values) {
            transferencia.escreverStatus(operacao, StatusOperacao.EXECUTANDO, value);
        }
    }

    public List<String> getInformacoes() {
        return informacoes;
    }

    public String getMensagemSucesso() {
        return mensagemSucesso;
    }

    public Map<String, List<?>> getObjetos() {
        return objetos;
    }

    public TipoOperacao getOperacao() {
        return operacao;
    }

    public Map<String, Object> getParametros() {
        return parametros;
    }

    public StatusOperacao getStatusAtual() {
        return statusAtual;
    }

    public ITransferencia getTransferencia() {
        return transferencia;
    }

    public Map<String, Long> getVersoes() {
        return versoes;
    }

    public void setInformacoes(List<String> informacoes) {
        this.informacoes = informacoes;
    }

    public void setMensagemSucesso(String mensagemSucesso) {
        this.mensagemSucesso = mensagemSucesso;
    }

    public void setObjetos(Map<String, List<?>> objetos) {
        this.objetos = objetos;
    }

    public void setOperacao(TipoOperacao operacao) {
        this.operacao = operacao;
    }

    public void setParametros(Map<String, Object> parametros) {
        this.parametros = parametros;
    }

    /**
     * Lets a caller supply a connection instead of having getSocket open one.
     */
    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public void setStatusAtual(StatusOperacao statusAtual) {
        this.statusAtual = statusAtual;
    }

    public void setTransferencia(ITransferencia transferencia) {
        this.transferencia = transferencia;
    }

    public void setVersoes(Map<String, Long> versoes) {
        this.versoes = versoes;
    }
}
