/*
 * Backend replacement (stubs/server): the socket sync the app's br.com.ixvetor.socket package talks to
 * (Importacao, Exportacao). One TCP connection per transfer, Java serialization both ways: this side writes its
 * stream header first, then reads messages, each one ObjetoSocket. IMPORTAR is answered with one or more
 * replies (EXECUTANDO while more follow, SUCESSO last), EXPORTAR with exactly one reply per message (SUCESSO or
 * FALHA with msgRetorno), DESCONECTAR or the end of the stream closes the connection. Every request is checked:
 * the app version (versaoAtual) and the caller (parametro_token, an ID token of the sign-in stand-in, see
 * Contas). The data lives in the shared store (Loja): SocketImportar reads it, SocketExportar writes it.
 */
package servidor;

import br.com.ixvetor.socket.ObjetoSocket;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class SocketSync {

    /**
     * Oldest app version served: the app's Conversao.versaoAtual (20250330), which ObjetoSocket carries as
     * versaoAtual. Older clients get "Versão incorreta", which the app answers with its "update" dialog.
     * Changeable with the system property servidor.versaoMinima.
     */
    static final int VERSAO_MINIMA = Integer.getInteger("servidor.versaoMinima", 20250330);

    static final String MSG_VERSAO = "Versão incorreta do aplicativo. Atualize o aplicativo para continuar.";
    static final String MSG_USUARIO_DESCONHECIDO = "Usuário inativo ou não cadastrado. Entre novamente no aplicativo.";
    static final String MSG_USUARIO_INATIVO = "Usuário inativo. Procure o administrador da sua empresa.";
    static final String MSG_CLIENTE_INATIVO = "Cliente inativo. Entre em contato com o suporte.";

    private final Loja loja;
    private final int portaPedida;
    private final Set<Socket> conexoes = ConcurrentHashMap.newKeySet();
    private volatile Function<String, String> urlArquivo = caminho -> caminho;
    private volatile ServerSocket servidor;

    public SocketSync(Loja loja, int porta) {
        this.loja = loja;
        this.portaPedida = porta;
    }

    /**
     * How a stored file (Loja.guardarArquivo's path) is reached by the app: an absolute http URL, since the
     * app treats "http..." paths as already on the server. Without it the store's own path is kept.
     * E.g. urlArquivos(c -> "http://localhost:" + portaHttp + "/arquivos/" + c).
     */
    public SocketSync urlArquivos(Function<String, String> url) {
        this.urlArquivo = url != null ? url : caminho -> caminho;
        return this;
    }

    String url(String caminhoNaLoja) {
        return urlArquivo.apply(caminhoNaLoja);
    }

    /** Binds to the loopback address (0 = any free port), starts accepting, returns the bound port. */
    public int iniciar() {
        try {
            servidor = new ServerSocket(portaPedida, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new UncheckedIOException("Porta do socket indisponível: " + portaPedida, e);
        }
        Thread aceitador = new Thread(this::aceitar, "socket-sync-" + servidor.getLocalPort());
        aceitador.setDaemon(true);
        aceitador.start();
        return servidor.getLocalPort();
    }

    public int porta() {
        return servidor != null ? servidor.getLocalPort() : -1;
    }

    public void parar() {
        try {
            if (servidor != null) {
                servidor.close();
            }
        } catch (IOException ignorada) {
            // already closed
        }
        for (Socket s : conexoes) {
            try {
                s.close();
            } catch (IOException ignorada) {
                // already closed
            }
        }
    }

    private void aceitar() {
        ServerSocket s = servidor;
        while (!s.isClosed()) {
            try {
                Socket conexao = s.accept();
                conexoes.add(conexao);
                Thread t = new Thread(() -> atender(conexao), "socket-sync-conexao-" + conexao.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!s.isClosed()) {
                    System.err.println("[socket] falha ao aceitar conexão: " + e);
                }
            }
        }
    }

    private void atender(Socket conexao) {
        try (conexao) {
            conexao.setTcpNoDelay(true);
            ObjectOutputStream saida = new ObjectOutputStream(new BufferedOutputStream(conexao.getOutputStream()));
            saida.flush();
            ObjectInputStream entrada = new EntradaTolerante(new BufferedInputStream(conexao.getInputStream()));
            while (true) {
                Object lido;
                try {
                    lido = entrada.readObject();
                } catch (EOFException | SocketException fim) {
                    return;
                } catch (ClassNotFoundException | IOException e) {
                    // the rest of the stream can't be trusted: say so and close
                    System.err.println("[socket] mensagem ilegível: " + e);
                    enviar(saida, falha(VERSAO_MINIMA, "Mensagem não reconhecida pelo servidor: " + e.getMessage()));
                    return;
                }
                if (!(lido instanceof ObjetoSocket)) {
                    enviar(saida, falha(VERSAO_MINIMA, "Mensagem não reconhecida pelo servidor."));
                    return;
                }
                ObjetoSocket pedido = (ObjetoSocket) lido;
                if (pedido.getOperacao() == null || pedido.getOperacao() == TipoOperacao.DESCONECTAR) {
                    return;
                }
                for (ObjetoSocket resposta : processar(pedido)) {
                    enviar(saida, resposta);
                }
            }
        } catch (IOException e) {
            System.err.println("[socket] conexão encerrada: " + e);
        } finally {
            conexoes.remove(conexao);
        }
    }

    private List<ObjetoSocket> processar(ObjetoSocket pedido) {
        int versao = pedido.getVersaoAtual();
        try {
            if (versao < VERSAO_MINIMA) {
                return List.of(falha(versao, MSG_VERSAO));
            }
            Sessao sessao = sessao(pedido);
            switch (pedido.getOperacao()) {
                case IMPORTAR:
                    return new SocketImportar(loja, this, sessao, pedido).responder();
                case EXPORTAR:
                    return List.of(new SocketExportar(loja, this, sessao, pedido).responder());
                default:
                    return List.of(falha(versao, "Operação desconhecida!"));
            }
        } catch (Recusa r) {
            return List.of(falha(versao, r.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return List.of(falha(versao, "Falha no servidor ao processar a transferência: " + e));
        }
    }

    /** The caller, from parametro_token; refused when unknown or inactive (texts the app recognises). */
    private Sessao sessao(ObjetoSocket pedido) {
        Object token = pedido.getParametros() != null ? pedido.getParametros().get("parametro_token") : null;
        if (token == null && pedido.getParametros() != null) {
            token = pedido.getParametros().get("token");
        }
        ObjectNode usuario = Contas.usuarioDoToken(loja, token != null ? token.toString() : null);
        if (usuario == null || !usuario.hasNonNull("id")) {
            throw new Recusa(MSG_USUARIO_DESCONHECIDO);
        }
        if (usuario.path("ativo").isBoolean() && !usuario.get("ativo").asBoolean() || usuario.hasNonNull("excluidoEm")) {
            throw new Recusa(MSG_USUARIO_INATIVO);
        }
        String idCliente = Contas.idCliente(usuario);
        if (idCliente == null) {
            throw new Recusa(MSG_CLIENTE_INATIVO);
        }
        ObjectNode cliente = loja.buscar("cliente", idCliente, idCliente);
        JsonNode dadosCliente = cliente != null ? cliente : usuario.path("cliente");
        if (dadosCliente.hasNonNull("excluidoEm")) {
            throw new Recusa(MSG_CLIENTE_INATIVO);
        }
        return new Sessao(usuario, usuario.get("id").asText(), idCliente);
    }

    static ObjetoSocket falha(int versao, String mensagem) {
        ObjetoSocket r = SocketBeans.resposta(versao);
        r.setStatusOperacao(StatusOperacao.FALHA);
        r.setMsgRetorno(mensagem);
        return r;
    }

    private static void enviar(ObjectOutputStream saida, ObjetoSocket resposta) throws IOException {
        saida.reset();
        saida.writeObject(resposta);
        saida.flush();
    }

    /** Who is calling: the user document, its id and its tenant (principal client id). */
    static final class Sessao {
        final ObjectNode usuario;
        final String idUsuario;
        final String idCliente;

        Sessao(ObjectNode usuario, String idUsuario, String idCliente) {
            this.usuario = usuario;
            this.idUsuario = idUsuario;
            this.idCliente = idCliente;
        }
    }

    /** A request the server turns down with a message for the app. */
    static final class Recusa extends RuntimeException {
        Recusa(String mensagem) {
            super(mensagem);
        }
    }

    /**
     * Reads the app's objects even when a class's serialVersionUID differs from the one on this side (classes
     * without an explicit one get a computed value that may differ between the device build and this one):
     * the local class description is used when the names match.
     */
    static final class EntradaTolerante extends ObjectInputStream {

        EntradaTolerante(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
            ObjectStreamClass doFluxo = super.readClassDescriptor();
            try {
                Class<?> local = Class.forName(doFluxo.getName(), false, SocketSync.class.getClassLoader());
                ObjectStreamClass descricaoLocal = ObjectStreamClass.lookup(local);
                if (descricaoLocal != null && descricaoLocal.getSerialVersionUID() != doFluxo.getSerialVersionUID()) {
                    return descricaoLocal;
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // left to resolveClass
            }
            return doFluxo;
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                return Class.forName(desc.getName(), false, SocketSync.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                return super.resolveClass(desc);
            }
        }
    }
}
