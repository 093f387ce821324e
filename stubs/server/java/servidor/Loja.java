/*
 * Backend replacement (stubs/server): the store that the REST API and the socket sync share. Documents are
 * JSON objects kept per collection and id, each stamped on every write with "versao" (a strictly growing
 * server clock in ms) and with the tenant (the principal client of the user who wrote it, hidden field
 * "_cliente"; null for the reference tables of the seed, which every tenant sees). Files uploaded by the app
 * are kept by name and served back by the REST side.
 */
package servidor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class Loja {

    public static final String CLIENTE = "_cliente";

    /** The app's own JSON settings (BaseAPI): dates as ISO strings. */
    public static final ObjectMapper JSON = new ObjectMapper().disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    private final Map<String, Map<String, ObjectNode>> colecoes = new LinkedHashMap<>();
    private final Map<String, byte[]> arquivos = new LinkedHashMap<>();
    private long ultimaVersao;

    /** Strictly growing, never behind the wall clock. */
    public synchronized long proximaVersao() {
        ultimaVersao = Math.max(ultimaVersao + 1, System.currentTimeMillis());
        return ultimaVersao;
    }

    /**
     * Upsert by the document's "id" (one is generated when missing). The stored copy gets a new versao and
     * the tenant; fields the new document lacks are kept from the stored one.
     */
    public synchronized ObjectNode salvar(String colecao, String idCliente, ObjectNode documento) {
        ObjectNode novo = documento.deepCopy();
        if (!novo.hasNonNull("id")) {
            novo.put("id", UUID.randomUUID().toString());
        }
        String id = novo.get("id").asText();
        Map<String, ObjectNode> docs = colecoes.computeIfAbsent(colecao, c -> new LinkedHashMap<>());
        ObjectNode atual = docs.get(id);
        if (atual != null) {
            atual.setAll(novo);
            novo = atual;
        }
        novo.put("versao", proximaVersao());
        if (idCliente != null) {
            novo.put(CLIENTE, idCliente);
        }
        docs.put(id, novo);
        return semCliente(novo);
    }

    public synchronized ObjectNode buscar(String colecao, String idCliente, String id) {
        ObjectNode doc = colecoes.getOrDefault(colecao, Map.of()).get(id);
        return doc != null && visivel(doc, idCliente) ? semCliente(doc) : null;
    }

    /**
     * The tenant's documents (and the shared ones) with versao greater than the given one (null: all),
     * whose dotted paths equal the filters' values, in versao order.
     */
    public synchronized List<ObjectNode> listar(String colecao, String idCliente, Map<String, String> filtros, Long versaoMaiorQue) {
        List<ObjectNode> lista = new ArrayList<>();
        for (ObjectNode doc : colecoes.getOrDefault(colecao, Map.of()).values()) {
            if (visivel(doc, idCliente)
                    && (versaoMaiorQue == null || doc.path("versao").asLong() > versaoMaiorQue)
                    && filtros.entrySet().stream().allMatch(f -> confere(doc, f.getKey().split("\\."), 0, f.getValue()))) {
                lista.add(semCliente(doc));
            }
        }
        lista.sort(Comparator.comparingLong(d -> d.path("versao").asLong()));
        return lista;
    }

    /** Every document of the collection, whatever its tenant (for finding users and their tenant). */
    public synchronized List<ObjectNode> todos(String colecao) {
        List<ObjectNode> lista = new ArrayList<>();
        colecoes.getOrDefault(colecao, Map.of()).values().forEach(doc -> lista.add(semCliente(doc)));
        return lista;
    }

    public synchronized void excluir(String colecao, String id) {
        colecoes.getOrDefault(colecao, new LinkedHashMap<>()).remove(id);
    }

    public synchronized String guardarArquivo(String nome, byte[] conteudo) {
        String caminho = UUID.randomUUID() + "/" + nome;
        arquivos.put(caminho, conteudo);
        return caminho;
    }

    public synchronized byte[] arquivo(String caminho) {
        return arquivos.get(caminho);
    }

    private static boolean visivel(ObjectNode doc, String idCliente) {
        return !doc.hasNonNull(CLIENTE) || Objects.equals(doc.get(CLIENTE).asText(), idCliente);
    }

    /** A path step over an array matches when any element matches (e.g. trabalhadores.trabalhador.projeto.id). */
    private static boolean confere(JsonNode no, String[] caminho, int passo, String valor) {
        if (no == null || no.isMissingNode() || no.isNull()) {
            return false;
        }
        if (no.isArray()) {
            for (JsonNode item : no) {
                if (confere(item, caminho, passo, valor)) {
                    return true;
                }
            }
            return false;
        }
        if (passo == caminho.length) {
            return no.asText().equalsIgnoreCase(valor);
        }
        return confere(no.get(caminho[passo]), caminho, passo + 1, valor);
    }

    private static ObjectNode semCliente(ObjectNode doc) {
        ObjectNode copia = doc.deepCopy();
        copia.remove(CLIENTE);
        return copia;
    }
}
