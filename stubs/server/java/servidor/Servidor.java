/*
 * Backend replacement (stubs/server): starts the server the app syncs with, on loopback. Loads the seed
 * (stubs/server/dados*.json: {"collection": [documents]}, shared reference tables and server settings) into
 * the store, serves the REST API (ApiRest, on the JDK's HttpServer) and the socket sync (SocketSync).
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=servidor.Servidor -Dexec.classpathScope=test
 *      [-Dservidor.http=8080] [-Dservidor.socket=1430] [-Dservidor.dados=<folder of dados*.json>]
 */
package servidor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class Servidor {

    private final Loja loja;
    private final HttpServer http;
    private final ExecutorService executor;
    private final SocketSync socket;
    private final int portaSocket;

    private Servidor(Loja loja, HttpServer http, ExecutorService executor, SocketSync socket, int portaSocket) {
        this.loja = loja;
        this.http = http;
        this.executor = executor;
        this.socket = socket;
        this.portaSocket = portaSocket;
    }

    /** Starts both sides on loopback; 0 = any free port. */
    public static Servidor iniciar(int portaHttp, int portaSocket) throws IOException {
        Loja loja = new Loja();
        carregarSementes(loja);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), portaHttp), 0);
        http.createContext("/", new ApiRest(loja, http.getAddress().getPort()));
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "servidor-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
        int portaHttpReal = http.getAddress().getPort();
        // files the socket side stores are served here; the app reaches this server as localhost:<port>
        SocketSync socket = new SocketSync(loja, portaSocket)
                .urlArquivos(caminho -> "http://localhost:" + portaHttpReal + "/arquivos/" + caminho);
        int porta;
        try {
            porta = socket.iniciar();
        } catch (Exception e) {
            http.stop(0);
            executor.shutdownNow();
            throw new IOException("Falha ao iniciar o socket na porta " + portaSocket, e);
        }
        return new Servidor(loja, http, executor, socket, porta);
    }

    public int portaHttp() {
        return http.getAddress().getPort();
    }

    public int portaSocket() {
        return portaSocket;
    }

    public Loja loja() {
        return loja;
    }

    public void parar() {
        http.stop(0);
        executor.shutdownNow();
        socket.parar();
    }

    public static void main(String[] args) throws IOException {
        Servidor s = iniciar(Integer.getInteger("servidor.http", 8080), Integer.getInteger("servidor.socket", 1430));
        System.out.println("Servidor no ar: http " + s.portaHttp() + ", socket " + s.portaSocket());
        Runtime.getRuntime().addShutdownHook(new Thread(s::parar));
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            s.parar();
        }
    }

    // ---------------------------------------------------------------- seed

    /** Loads every dados*.json of the seed folder (shared documents, no tenant). */
    static void carregarSementes(Loja loja) throws IOException {
        Path pasta = pastaSementes();
        if (pasta == null) {
            System.err.println("Servidor: pasta das sementes (dados*.json) não encontrada; iniciando vazio");
            return;
        }
        List<Path> arquivos = new ArrayList<>();
        try (Stream<Path> s = Files.list(pasta)) {
            s.filter(p -> p.getFileName().toString().matches("dados.*\\.json")).sorted().forEach(arquivos::add);
        }
        for (Path arquivo : arquivos) {
            JsonNode raiz = Loja.JSON.readTree(arquivo.toFile());
            Iterator<Map.Entry<String, JsonNode>> colecoes = raiz.fields();
            while (colecoes.hasNext()) {
                Map.Entry<String, JsonNode> colecao = colecoes.next();
                for (JsonNode doc : colecao.getValue()) {
                    if (!doc.isObject()) {
                        continue;
                    }
                    ObjectNode d = (ObjectNode) doc;
                    if (colecao.getKey().equals("pdfs_norma")) {
                        prepararPdfNorma(loja, d);
                    }
                    loja.salvar(colecao.getKey(), null, d);
                }
            }
        }
    }

    /**
     * A norm PDF of the seed: its file is written here (title and the seed's "texto" lines) and served under
     * /arquivos; its own small version number (PdfNorma.versao is an Integer) is kept in "versaoNorma".
     */
    private static void prepararPdfNorma(Loja loja, ObjectNode d) {
        List<String> linhas = new ArrayList<>();
        linhas.add(d.path("descricao").asText(""));
        linhas.add("");
        for (JsonNode l : d.path("texto")) {
            linhas.add(l.asText());
        }
        d.remove("texto");
        byte[] pdf = Pdf.documento(d.path("descricao").asText("Norma"), linhas);
        String nome = d.hasNonNull("arquivo") ? d.get("arquivo").asText() : "norma.pdf";
        d.remove("arquivo");
        d.put("caminho", "arquivos/" + loja.guardarArquivo(ApiRest.nomeSeguro(nome), pdf));
        d.put("versaoNorma", d.path("versao").asInt(1));
    }

    private static Path pastaSementes() {
        List<Path> candidatas = new ArrayList<>();
        String propriedade = System.getProperty("servidor.dados");
        if (propriedade != null) {
            candidatas.add(Path.of(propriedade));
        }
        candidatas.add(Path.of(System.getProperty("user.dir"), "stubs", "server"));
        try {
            File classes = new File(Servidor.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // target/test-classes -> project folder
            File projeto = classes.getParentFile() != null ? classes.getParentFile().getParentFile() : null;
            if (projeto != null) {
                candidatas.add(projeto.toPath().resolve("stubs").resolve("server"));
            }
        } catch (URISyntaxException | RuntimeException e) {
            // no code source: the other candidates remain
        }
        for (Path p : candidatas) {
            if (Files.isRegularFile(p.resolve("dados.json"))) {
                return p;
            }
        }
        return null;
    }
}
