/*
 * Backend replacement (stubs/server): the plumbing of the REST side. A request as the handlers see it
 * (decoded path segments, query, body, the caller and its tenant), the answers they give (JSON, plain text,
 * bytes or nothing), an exception that carries an HTTP status, and a small multipart/form-data reader for
 * the app's uploads (OkHttp's MultipartBody).
 */
package servidor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Http {

    private Http() {
    }

    /** One request. */
    static final class Pedido {
        final String metodo;
        final List<String> segmentos = new ArrayList<>();
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> parametros = new LinkedHashMap<>();
        final HttpExchange troca;
        final byte[] corpo;
        final String host;
        ObjectNode usuario;
        String idCliente;
        JsonNode claims;

        Pedido(HttpExchange troca, int portaPadrao) throws IOException {
            this.troca = troca;
            this.metodo = troca.getRequestMethod().toUpperCase(Locale.ROOT);
            String caminho = troca.getRequestURI().getRawPath();
            for (String s : caminho.split("/")) {
                if (!s.isEmpty()) {
                    segmentos.add(decodificarSegmento(s));
                }
            }
            String q = troca.getRequestURI().getRawQuery();
            if (q != null) {
                for (String par : q.split("&")) {
                    if (par.isEmpty()) {
                        continue;
                    }
                    int i = par.indexOf('=');
                    String chave = URLDecoder.decode(i < 0 ? par : par.substring(0, i), StandardCharsets.UTF_8);
                    String valor = i < 0 ? "" : URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8);
                    query.put(chave, valor);
                }
            }
            this.corpo = troca.getRequestBody().readAllBytes();
            String h = troca.getRequestHeaders().getFirst("Host");
            this.host = h != null && !h.isBlank() ? h : "localhost:" + portaPadrao;
        }

        String cabecalho(String nome) {
            return troca.getRequestHeaders().getFirst(nome);
        }

        String param(String nome) {
            return parametros.get(nome);
        }

        String query(String nome) {
            String v = query.get(nome);
            return v == null || v.isEmpty() ? null : v;
        }

        String texto() {
            return new String(corpo, StandardCharsets.UTF_8);
        }

        JsonNode json() {
            if (corpo.length == 0) {
                throw new Falha(400, "Corpo da requisição vazio");
            }
            try {
                return Loja.JSON.readTree(corpo);
            } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
                throw new Falha(400, "JSON inválido: " + e.getOriginalMessage());
            } catch (IOException e) {
                throw new Falha(400, "JSON inválido: " + e.getMessage());
            }
        }

        ObjectNode objeto() {
            JsonNode no = json();
            if (!no.isObject()) {
                throw new Falha(400, "Esperado um objeto JSON");
            }
            return (ObjectNode) no;
        }

        List<ObjectNode> lista() {
            JsonNode no = json();
            if (!no.isArray()) {
                throw new Falha(400, "Esperada uma lista JSON");
            }
            List<ObjectNode> itens = new ArrayList<>();
            for (JsonNode item : no) {
                if (!item.isObject()) {
                    throw new Falha(400, "Esperada uma lista de objetos JSON");
                }
                itens.add((ObjectNode) item);
            }
            return itens;
        }

        /** Absolute URL of a stored file (Loja.guardarArquivo's path), as the device reaches this server. */
        String urlArquivo(String caminho) {
            return "http://" + host + "/arquivos/" + caminho;
        }
    }

    /** One answer. */
    static final class Resposta {
        final int status;
        final String tipo;
        final byte[] corpo;

        Resposta(int status, String tipo, byte[] corpo) {
            this.status = status;
            this.tipo = tipo;
            this.corpo = corpo;
        }

        static Resposta json(Object valor) {
            try {
                return new Resposta(200, "application/json; charset=UTF-8", Loja.JSON.writeValueAsBytes(valor));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        static Resposta texto(int status, String texto) {
            return new Resposta(status, "text/plain; charset=UTF-8", texto.getBytes(StandardCharsets.UTF_8));
        }

        static Resposta vazia() {
            return new Resposta(204, null, new byte[0]);
        }
    }

    /** An error answer: status and a plain-text message (the app shows the error body as text). */
    static final class Falha extends RuntimeException {
        final int status;

        Falha(int status, String mensagem) {
            super(mensagem);
            this.status = status;
        }
    }

    /** One part of a multipart body. */
    static final class Parte {
        final String nome;
        final String arquivo;
        final String tipo;
        final byte[] dados;

        Parte(String nome, String arquivo, String tipo, byte[] dados) {
            this.nome = nome;
            this.arquivo = arquivo;
            this.tipo = tipo;
            this.dados = dados;
        }
    }

    /** The parts of a multipart/form-data body, by part name. */
    static Map<String, Parte> partes(Pedido p) {
        String tipo = p.cabecalho("Content-Type");
        String limite = null;
        if (tipo != null) {
            for (String s : tipo.split(";")) {
                s = s.trim();
                if (s.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                    limite = s.substring(9).replace("\"", "");
                }
            }
        }
        if (limite == null) {
            throw new Falha(400, "Esperado multipart/form-data");
        }
        Map<String, Parte> partes = new LinkedHashMap<>();
        byte[] corpo = p.corpo;
        byte[] marca = ("--" + limite).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indice(corpo, marca, 0);
        while (pos >= 0) {
            int inicio = pos + marca.length;
            if (inicio + 1 < corpo.length && corpo[inicio] == '-' && corpo[inicio + 1] == '-') {
                break;
            }
            inicio += 2; // CRLF after the boundary
            int fimCabecalho = indice(corpo, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), inicio);
            if (fimCabecalho < 0) {
                break;
            }
            String cabecalhos = new String(corpo, inicio, fimCabecalho - inicio, StandardCharsets.UTF_8);
            int inicioDados = fimCabecalho + 4;
            int proxima = indice(corpo, marca, inicioDados);
            if (proxima < 0) {
                break;
            }
            int fimDados = proxima - 2; // CRLF before the boundary
            String nome = null;
            String arquivo = null;
            String tipoParte = null;
            for (String linha : cabecalhos.split("\r\n")) {
                String minusculo = linha.toLowerCase(Locale.ROOT);
                if (minusculo.startsWith("content-disposition:")) {
                    nome = atributo(linha, "name");
                    arquivo = atributo(linha, "filename");
                } else if (minusculo.startsWith("content-type:")) {
                    tipoParte = linha.substring(13).trim();
                }
            }
            byte[] dados = new byte[Math.max(0, fimDados - inicioDados)];
            System.arraycopy(corpo, inicioDados, dados, 0, dados.length);
            if (nome != null) {
                partes.put(nome, new Parte(nome, arquivo, tipoParte, dados));
            }
            pos = proxima;
        }
        return partes;
    }

    private static String atributo(String linha, String nome) {
        for (String s : linha.split(";")) {
            s = s.trim();
            if (s.startsWith(nome + "=")) {
                String v = s.substring(nome.length() + 1).trim();
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private static int indice(byte[] dados, byte[] padrao, int de) {
        externo:
        for (int i = Math.max(0, de); i <= dados.length - padrao.length; i++) {
            for (int j = 0; j < padrao.length; j++) {
                if (dados[i + j] != padrao[j]) {
                    continue externo;
                }
            }
            return i;
        }
        return -1;
    }

    /** Percent-decoding of a path segment ('+' stays '+': Base64 keys travel in the path). */
    static String decodificarSegmento(String s) {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Unlike java.net.URLDecoder, which turns '+' into a space and throws
            // IllegalArgumentException on a '%' that is not followed by two hex digits, this
            // decoder keeps '+' as it is and copies such a '%' and the text after it unchanged.
            if (c == '%' && i + 2 < s.length()) {
                try {
                    saida.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException e) {
                    // not an escape: keep the text
                }
            }
            byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
            saida.write(b, 0, b.length);
        }
        return saida.toString(StandardCharsets.UTF_8);
    }
}
