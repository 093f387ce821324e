/*
 * Backend replacement (stubs/server): the REST API the app's Retrofit interfaces call. It checks the caller
 * (Bearer token -> user -> tenant), routes by method and path, and serves the generic resources from an
 * explicit table (path -> collection of the store, and the parent reference a nested path filters on):
 * lists (v1: JSON array; v2/v3: a page envelope) with versao > N and dotted-path equality filters, reads by
 * id, upserts by the app's id, batch saves, multipart uploads, and the files it stores. Accounts, biometrics,
 * reports and the other endpoints with their own logic are in ApiContas and ApiEspeciais.
 */
package servidor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import servidor.Http.Falha;
import servidor.Http.Parte;
import servidor.Http.Pedido;
import servidor.Http.Resposta;

public class ApiRest implements HttpHandler {

    /** How a list goes out: v1 JSON array, v2 page, v3 page whose rows carry "version". */
    enum Formato { V1, V2, V3 }

    interface Acao {
        Resposta executar(Pedido p) throws Exception;
    }

    private static final class Rota {
        final String metodo;
        final String[] padrao;
        final boolean publica;
        final Acao acao;

        Rota(String metodo, String padrao, boolean publica, Acao acao) {
            this.metodo = metodo;
            this.padrao = padrao.replaceAll("^/+|/+$", "").split("/");
            this.publica = publica;
            this.acao = acao;
        }
    }

    /** Query parameters that are not filters. */
    private static final Set<String> NAO_FILTROS = Set.of("size", "page", "sort", "fields", "versao", "version");

    /** A reference field of a document -> the collection its full document lives in (to follow filters). */
    private static final Map<String, String> REFERENCIAS = Map.ofEntries(
            Map.entry("projeto", "obra"), Map.entry("estabelecimento", "obra"), Map.entry("obra", "obra"),
            Map.entry("trabalhador", "trabalhadores"), Map.entry("employee", "trabalhadores"),
            Map.entry("setor", "setor"), Map.entry("usuario", "usuario"), Map.entry("cliente", "cliente"),
            Map.entry("empregador", "cliente"), Map.entry("epiEmpregador", "epis_empregador"),
            Map.entry("ocupacaoProjeto", "ocupacoes_projeto"));

    /** A reference field -> the plain id fields that stand for it in documents written by the socket side. */
    private static final Map<String, List<String>> APELIDOS = Map.of(
            "projeto", List.of("idObra", "idProjeto"), "obra", List.of("idObra"), "setor", List.of("idSetor"),
            "cliente", List.of("idCliente"), "trabalhador", List.of("idTrabalhador"), "usuario", List.of("idUsuario"));

    final Loja loja;
    private final int porta;
    private final List<Rota> rotas = new ArrayList<>();

    public ApiRest(Loja loja, int porta) {
        this.loja = loja;
        this.porta = porta;
        new ApiContas(this).registrar();
        new ApiEspeciais(this).registrar();
        registrarRecursos();
    }

    // ---------------------------------------------------------------- table of the generic resources

    private void registrarRecursos() {
        // v2/v3 pages (GET list), reads by id, writes
        lista("v2/acoes", "acoes", Formato.V2, null);
        grava("POST", "v2/acoes", "acoes", Formato.V2);
        envio("/v2/acoes/{id}/fotos", "arquivo");

        lista("v2/acidentes_trabalho", "acidentes_trabalho", Formato.V2, null);
        grava("PUT", "v2/acidentes_trabalho/{id}", "acidentes_trabalho", Formato.V2);
        envio("v2/acidentes_trabalho/{id}/registro_fotos", "arquivo");
        lista("v1/projetos/{pai}/acidentes_trabalho", "acidentes_trabalho", Formato.V1, "trabalhador.projeto.id");

        lista("v2/assinaturas", "assinaturas", Formato.V2, null);
        porId("v2/assinaturas/{id}", "assinaturas", Formato.V2);
        grava("PUT", "v2/assinaturas/{id}", "assinaturas", Formato.V2);
        envio("v2/assinaturas/{id}/{tipo}", "arquivo");

        lista("v2/checklists", "checklists", Formato.V2, null);
        lista("v2/grupos", "grupos", Formato.V2, null);
        lista("v2/normas", "normas", Formato.V2, null);
        lista("v2/cids", "cids", Formato.V2, null);
        lista("v2/epis", "epis", Formato.V2, null);
        lista("v2/treinamento_codigos", "treinamento_codigos", Formato.V2, null);
        lista("v3/ppe_groups", "ppe_groups", Formato.V3, null);

        lista("v2/controles_epi", "controles_epi", Formato.V2, null);
        porId("v2/controles_epi/{id}", "controles_epi", Formato.V2);
        envio("v2/controles_epi/{id}/assinatura", "arquivo");
        // POST v2/controles_epi/multiplo is in ApiEspeciais (it also records the e-mail request)

        lista("v2/encarregados", "encarregados", Formato.V2, null);
        grava("PUT", "v2/encarregados/{id}", "encarregados", Formato.V2);
        grava("PUT", "v2/enderecos/{id}", "enderecos", Formato.V2);

        lista("v2/ghes", "ghes", Formato.V2, null);

        lista("v2/ips", "ips", Formato.V2, null);
        grava("PUT", "v2/ips/{id}", "ips", Formato.V2);
        envio("v2/ips/{id}/assinatura_encarregado", "arquivo");
        envio("v2/ips/{id}/assinatura_executor", "arquivo");
        lista("v2/ips_meta_mes", "ips_meta_mes", Formato.V2, null);

        lista("v2/notificacoes", "notificacoes", Formato.V2, null);
        grava("PUT", "v2/notificacoes/{id}", "notificacoes", Formato.V2);

        lista("v2/service_orders", "service_orders", Formato.V2, null);
        lista("v2/service_order_employees", "service_order_employees", Formato.V2, null);
        grava("PUT", "v2/service_order_employees/{id}", "service_order_employees", Formato.V2);

        lista("v2/setores", "setor", Formato.V2, null);
        grava("POST", "v2/setores", "setor", Formato.V2);
        lista("v2/setores_grupo", "setor_grupo", Formato.V2, null);
        grava("POST", "v2/setores_grupo", "setor_grupo", Formato.V2);

        lista("v2/trabalhadores", "trabalhadores", Formato.V2, null);
        porId("v2/trabalhadores/{id}", "trabalhadores", Formato.V2);
        grava("PUT", "v2/trabalhadores/{id}", "trabalhadores", Formato.V2);

        lista("v2/treinamentos", "treinamentos", Formato.V2, null);
        lote("PUT", "v1/treinamentos", "treinamentos", null);
        lista("v2/treinamentos_realizados", "treinamentos_realizados", Formato.V2, null);
        grava("PUT", "v2/treinamentos_realizados/{id}", "treinamentos_realizados", Formato.V2);
        envio("v2/treinamentos_realizados/{id}/assinatura", "arquivo");
        envio("v2/treinamentos_realizados/{id}/fotos", "arquivo");

        lista("v3/employee_ppe_groups", "employee_ppe_groups", Formato.V3, null);
        grava("PUT", "v3/employee_ppe_groups/{id}", "employee_ppe_groups", Formato.V3);

        envio("v2/{projeto}/checklist_historicos_assinaturas/{id}/assinaturas", "arquivo");
        envio("v2/{projeto}/inspecao_fotografica_assinaturas/{id}/assinaturas", "arquivo");

        // v1 lists (JSON arrays); {pai} is the parent the items refer to
        lista("v1/agentes_causadores", "agentes_causadores", Formato.V1, null);
        lista("v1/naturezas_lesao", "naturezas_lesao", Formato.V1, null);
        lista("v1/partes_corpo", "partes_corpo", Formato.V1, null);
        lista("v1/situacoes_geradoras", "situacoes_geradoras", Formato.V1, null);
        lista("v1/fatores_risco", "fatores_risco", Formato.V1, null);
        lista("v1/unidades_medida", "unidades_medida", Formato.V1, null);
        lista("v1/procedimentos_diagnostico", "procedimentos_diagnostico", Formato.V1, null);
        lista("v1/ips_categoria", "ips_categoria", Formato.V1, null);
        lista("v1/cidades", "cidades", Formato.V1, null);
        lista("v1/tabelas_personalizadas/{pai}", "tabelas_personalizadas", Formato.V1, "tabela");
        // the CBO code as typed ("7152-10" or "715210")
        rota("GET", "v1/ocupacoes_projeto/{pai}/perfis", false, p -> {
            String cbo = p.param("pai").replaceAll("\\D", "");
            List<ObjectNode> docs = loja.listar("perfis_ocupacionais", p.idCliente, Map.of(), null);
            docs.removeIf(d -> !d.path("codigoOcupacao").asText().replaceAll("\\D", "").equals(cbo) || cbo.isEmpty());
            // PerfilOcupacional reads no unknown field: only its own three go out
            return responderLista(p, docs, Formato.V1, d -> {
                ObjectNode perfil = Loja.JSON.createObjectNode();
                perfil.set("id", d.get("id"));
                perfil.set("codigoOcupacao", d.get("codigoOcupacao"));
                perfil.set("nomeAtividade", d.get("nomeAtividade"));
                return perfil;
            });
        });

        lista("v1/clientes/{pai}/terceiros", "terceiros", Formato.V1, "cliente.id");
        lote("POST", "v2/terceiros/multiplo", "terceiros", null);

        lista("v1/projetos/{pai}/condicoes_ambientais", "condicoes_ambientais", Formato.V1, "projeto.id");
        lote("PUT", "v1/condicoes_ambientais", "condicoes_ambientais", null);
        // the workers a condition carries (edited on its workers tab) are the server's worker records too
        rota("PUT", "v1/condicoes_ambientais/{id}", false, p -> {
            ObjectNode doc = p.objeto().put("id", p.param("id"));
            List<ObjectNode> trabalhadores = new ArrayList<>();
            doc.path("condicaoAmbientalTrabalhadores").forEach(t -> {
                if (t.path("trabalhador").hasNonNull("id")) {
                    trabalhadores.add((ObjectNode) t.get("trabalhador"));
                }
            });
            gravar(p, "trabalhadores", trabalhadores);
            return Resposta.json(saida(gravar(p, "condicoes_ambientais", List.of(doc)).get(0), Formato.V1));
        });

        lista("v1/projetos/{pai}/ocupacoes_projeto", "ocupacoes_projeto", Formato.V1, "projeto.id");
        lote("PUT", "v1/projetos/{pai}/ocupacoes_projeto", "ocupacoes_projeto", "projeto.id");

        lista("v1/empregador/{pai}/epis_empregador", "epis_empregador", Formato.V1, "empregador.id");
        lista("v1/empregador/{pai}/epis_empregador_ocupacao", "epis_empregador_ocupacao", Formato.V1, "epiEmpregador.empregador.id");
        lista("v1/empregadores/{pai}/epcs", "epcs", Formato.V1, "empregador.id");

        // backup of the device database: kept as a file and noted in "backups"
        rota("POST", "v2/empregadores/backup_android", false, p -> {
            Resposta r = receberArquivo(p, "backup");
            ObjectNode dto = (ObjectNode) Loja.JSON.readTree(r.corpo);
            ObjectNode registro = Loja.JSON.createObjectNode();
            registro.set("usuario", Loja.JSON.createObjectNode().put("id", p.usuario.path("id").asText()));
            registro.put("dataEnvio", ApiContas.agora());
            registro.setAll(dto);
            loja.salvar("backups", p.idCliente, registro);
            return r;
        });

        // files this server stores (uploads, reports, norm PDFs): no token, the path is unguessable
        rota("GET", "arquivos/{pasta}/{nome}", true, p -> {
            byte[] dados = loja.arquivo(p.param("pasta") + "/" + p.param("nome"));
            if (dados == null) {
                throw new Falha(404, "Arquivo não encontrado");
            }
            return new Resposta(200, tipoArquivo(p.param("nome")), dados);
        });
    }

    // ---------------------------------------------------------------- registration helpers

    void rota(String metodo, String padrao, boolean publica, Acao acao) {
        rotas.add(new Rota(metodo, padrao, publica, acao));
    }

    private void lista(String padrao, String colecao, Formato formato, String filtroPai) {
        rota("GET", padrao, false, p -> {
            Map<String, String> filtros = filtros(p);
            if (filtroPai != null) {
                filtros.put(filtroPai, p.param("pai"));
            }
            List<ObjectNode> docs = consultar(p, colecao, filtros, versao(p));
            return responderLista(p, docs, formato, d -> d);
        });
    }

    private void porId(String padrao, String colecao, Formato formato) {
        rota("GET", padrao, false, p -> {
            ObjectNode doc = loja.buscar(colecao, p.idCliente, p.param("id"));
            if (doc == null) {
                throw new Falha(404, "Registro não encontrado: " + p.param("id"));
            }
            return Resposta.json(saida(doc, formato));
        });
    }

    private void grava(String metodo, String padrao, String colecao, Formato formato) {
        rota(metodo, padrao, false, p -> {
            ObjectNode doc = p.objeto();
            if (p.param("id") != null) {
                doc.put("id", p.param("id"));
            }
            return Resposta.json(saida(gravar(p, colecao, List.of(doc)).get(0), formato));
        });
    }

    private void lote(String metodo, String padrao, String colecao, String filtroPai) {
        rota(metodo, padrao, false, p -> {
            List<ObjectNode> itens = p.lista();
            if (filtroPai != null) {
                itens.forEach(item -> garantirCaminho(item, filtroPai, p.param("pai")));
            }
            gravar(p, colecao, itens);
            return Resposta.vazia();
        });
    }

    private void envio(String padrao, String parte) {
        rota("POST", padrao, false, p -> receberArquivo(p, parte));
    }

    // ---------------------------------------------------------------- generic behaviour

    /** The query parameters that are filters (dotted paths), in order. */
    static Map<String, String> filtros(Pedido p) {
        Map<String, String> filtros = new LinkedHashMap<>();
        p.query.forEach((k, v) -> {
            if (!NAO_FILTROS.contains(k) && v != null && !v.isEmpty()) {
                filtros.put(k, v);
            }
        });
        return filtros;
    }

    /** versao (v1/v2) or version (v3): rows written after it; none or unreadable: all rows. */
    static Long versao(Pedido p) {
        String v = p.query("versao") != null ? p.query("versao") : p.query("version");
        try {
            return v == null ? null : Long.valueOf(v);
        } catch (NumberFormatException e) {
            throw new Falha(400, "versao inválida: " + v);
        }
    }

    /** The tenant's (and the shared) documents of a collection that pass the filters, in the asked order. */
    List<ObjectNode> consultar(Pedido p, String colecao, Map<String, String> filtros, Long versao) {
        List<ObjectNode> docs = loja.listar(colecao, p.idCliente, Map.of(), versao);
        docs.removeIf(d -> !filtros.entrySet().stream().allMatch(f -> confere(p.idCliente, d, f.getKey(), f.getValue())));
        ordenar(docs, p.query("sort"));
        return docs;
    }

    /** One filter: the special ones the app sends, else equality of a dotted path (following references). */
    boolean confere(String idCliente, ObjectNode doc, String chave, String valor) {
        switch (chave) {
            case "papeis":
                for (String papel : doc.path("papeis").asText("").split("[,;\\s]+")) {
                    if (papel.equalsIgnoreCase(valor)) {
                        return true;
                    }
                }
                return false;
            case "ativo":
                if (!doc.has("ativo")) {
                    return Boolean.parseBoolean(valor) == nulo(doc.get("excluidoEm"));
                }
                break;
            case "isGrupo":
                if (!doc.has("isGrupo")) {
                    return Boolean.parseBoolean(valor) == nulo(doc.get("grupo"));
                }
                break;
            case "baixado":
                if (!doc.has("baixado")) {
                    return Boolean.parseBoolean(valor) != nulo(doc.get("dataBaixa"));
                }
                break;
            default:
                break;
        }
        return caminho(idCliente, doc, chave.split("\\."), 0, valor);
    }

    private boolean caminho(String idCliente, JsonNode no, String[] passos, int i, String valor) {
        if (nulo(no)) {
            return false;
        }
        if (no.isArray()) {
            for (JsonNode item : no) {
                if (caminho(idCliente, item, passos, i, valor)) {
                    return true;
                }
            }
            return false;
        }
        if (i == passos.length) {
            return no.isValueNode() && no.asText().equalsIgnoreCase(valor);
        }
        String campo = passos[i];
        JsonNode filho = no.get(campo);
        if (nulo(filho)) {
            for (String apelido : APELIDOS.getOrDefault(campo, List.of())) {
                if (!nulo(no.get(apelido))) {
                    filho = Loja.JSON.createObjectNode().put("id", no.get(apelido).asText());
                    break;
                }
            }
        }
        // a bare reference ({"id": ...}) is followed to its full document when the path goes deeper
        if (filho != null && filho.isObject() && i + 1 < passos.length && !filho.has(passos[i + 1])
                && filho.hasNonNull("id") && REFERENCIAS.containsKey(campo)) {
            ObjectNode completo = loja.buscar(REFERENCIAS.get(campo), idCliente, filho.get("id").asText());
            if (completo != null) {
                filho = completo;
            }
        }
        return caminho(idCliente, filho, passos, i + 1, valor);
    }

    static boolean nulo(JsonNode no) {
        return no == null || no.isNull() || no.isMissingNode();
    }

    /** sort = "campo" or "campo,desc" on a top-level field; default (and "versao") is the store's order. */
    static void ordenar(List<ObjectNode> docs, String sort) {
        if (sort == null || sort.isBlank()) {
            return;
        }
        String[] partes = sort.split(",");
        String campo = partes[0].trim();
        if (campo.isEmpty() || campo.equals("versao") && partes.length == 1) {
            return;
        }
        Comparator<ObjectNode> c = (a, b) -> {
            JsonNode x = a.get(campo);
            JsonNode y = b.get(campo);
            if (nulo(x) || nulo(y)) {
                return Boolean.compare(nulo(x), nulo(y));
            }
            if (x.isNumber() && y.isNumber()) {
                return Double.compare(x.asDouble(), y.asDouble());
            }
            return x.asText().compareToIgnoreCase(y.asText());
        };
        if (partes.length > 1 && partes[1].trim().equalsIgnoreCase("desc")) {
            c = c.reversed();
        }
        docs.sort(c);
    }

    /** A v1 array or a v2/v3 page (0-based page, size rows; no size: everything in one page). */
    Resposta responderLista(Pedido p, List<ObjectNode> docs, Formato formato, Function<ObjectNode, ObjectNode> forma) {
        if (formato == Formato.V1) {
            ArrayNode lista = Loja.JSON.createArrayNode();
            docs.forEach(d -> lista.add(saida(forma.apply(d), formato)));
            return Resposta.json(lista);
        }
        int total = docs.size();
        int tamanho = inteiro(p.query("size"), 0);
        int pagina = Math.max(0, inteiro(p.query("page"), 0));
        if (tamanho <= 0) {
            tamanho = Math.max(total, 1);
            pagina = 0;
        }
        int de = (int) Math.min((long) pagina * tamanho, total);
        int ate = Math.min(de + tamanho, total);
        ArrayNode conteudo = Loja.JSON.createArrayNode();
        docs.subList(de, ate).forEach(d -> conteudo.add(saida(forma.apply(d), formato)));
        ObjectNode pag = Loja.JSON.createObjectNode();
        pag.set("content", conteudo);
        pag.put("totalElements", total);
        pag.put("totalPages", total == 0 ? 0 : (total + tamanho - 1) / tamanho);
        pag.put("numberOfElements", conteudo.size());
        pag.put("empty", conteudo.isEmpty());
        pag.put("size", tamanho);
        pag.put("number", pagina);
        return Resposta.json(pag);
    }

    /** v3 rows carry the store's stamp as "version". */
    static ObjectNode saida(ObjectNode doc, Formato formato) {
        if (formato == Formato.V3 && doc.has("versao")) {
            doc.put("version", doc.get("versao").asLong());
        }
        return doc;
    }

    private static int inteiro(String v, int padrao) {
        try {
            return v == null ? padrao : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new Falha(400, "Número inválido: " + v);
        }
    }

    /**
     * Upserts by the app's id into the caller's tenant. An id that belongs to another tenant, or to a shared
     * reference table, is refused.
     */
    List<ObjectNode> gravar(Pedido p, String colecao, List<ObjectNode> docs) {
        Set<String> alheios = new HashSet<>();
        loja.todos(colecao).forEach(d -> alheios.add(d.path("id").asText()));
        loja.listar(colecao, p.idCliente, Map.of(), null).forEach(d -> alheios.remove(d.path("id").asText()));
        loja.listar(colecao, null, Map.of(), null).forEach(d -> alheios.add(d.path("id").asText()));
        for (ObjectNode doc : docs) {
            if (doc.hasNonNull("id") && alheios.contains(doc.get("id").asText())) {
                throw new Falha(403, "O registro " + doc.get("id").asText() + " não pertence ao seu cliente");
            }
        }
        List<ObjectNode> salvos = new ArrayList<>();
        for (ObjectNode doc : docs) {
            salvos.add(loja.salvar(colecao, p.idCliente, doc));
        }
        return salvos;
    }

    /** Sets a dotted path (e.g. projeto.id) to the value when the item does not carry it. */
    static void garantirCaminho(ObjectNode item, String caminho, String valor) {
        String[] passos = caminho.split("\\.");
        ObjectNode no = item;
        for (int i = 0; i < passos.length - 1; i++) {
            JsonNode filho = no.get(passos[i]);
            if (filho == null || !filho.isObject()) {
                filho = no.putObject(passos[i]);
            }
            no = (ObjectNode) filho;
        }
        if (nulo(no.get(passos[passos.length - 1]))) {
            no.put(passos[passos.length - 1], valor);
        }
    }

    /** Stores the named part of a multipart upload and answers ArquivoDTO {caminho (URL), nome, tamanho}. */
    Resposta receberArquivo(Pedido p, String nomeParte) {
        Map<String, Parte> partes = Http.partes(p);
        Parte parte = partes.get(nomeParte);
        if (parte == null) {
            parte = partes.values().stream().filter(x -> x.arquivo != null).findFirst()
                    .orElseThrow(() -> new Falha(400, "Arquivo ausente (parte \"" + nomeParte + "\")"));
        }
        String nome = parte.arquivo != null && !parte.arquivo.isBlank() ? parte.arquivo : nomeParte;
        return Resposta.json(arquivoDTO(p, nome, parte.dados));
    }

    /** Stores bytes as a file and describes it as the app's ArquivoDTO. */
    ObjectNode arquivoDTO(Pedido p, String nome, byte[] dados) {
        String caminho = loja.guardarArquivo(nomeSeguro(nome), dados);
        ObjectNode dto = Loja.JSON.createObjectNode();
        dto.put("caminho", p.urlArquivo(caminho));
        dto.put("nome", nome);
        dto.put("tamanho", (long) dados.length);
        return dto;
    }

    static String nomeSeguro(String nome) {
        String base = nome.replace('\\', '/');
        base = base.substring(base.lastIndexOf('/') + 1);
        base = base.replaceAll("[^A-Za-z0-9._-]", "_");
        return base.isEmpty() || base.startsWith(".") ? "arquivo" + base : base;
    }

    static String tipoArquivo(String nome) {
        String n = nome.toLowerCase(Locale.ROOT);
        if (n.endsWith(".pdf")) {
            return "application/pdf";
        } else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".txt")) {
            return "text/plain; charset=UTF-8";
        } else if (n.endsWith(".zip")) {
            return "application/zip";
        } else if (n.endsWith(".mp3") || n.endsWith(".m4a") || n.endsWith(".3gp")) {
            return "audio/mpeg";
        }
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public void handle(HttpExchange troca) throws IOException {
        Resposta r;
        try {
            Pedido p = new Pedido(troca, porta);
            r = despachar(p);
        } catch (Falha f) {
            r = Resposta.texto(f.status, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            r = Resposta.texto(500, "Falha no servidor: " + e);
        }
        try {
            if (r.tipo != null) {
                troca.getResponseHeaders().set("Content-Type", r.tipo);
            }
            if (r.status == 204 || r.corpo.length == 0) {
                troca.sendResponseHeaders(r.status, -1);
            } else {
                troca.sendResponseHeaders(r.status, r.corpo.length);
                try (OutputStream saida = troca.getResponseBody()) {
                    saida.write(r.corpo);
                }
            }
        } finally {
            troca.close();
        }
    }

    private Resposta despachar(Pedido p) throws Exception {
        // an app build older than the one the server requires (system property servidor.versionCodeMinimo)
        // is told to update: 410, which the app answers with its "update the app" prompt
        String versionCode = p.cabecalho("VersionCode");
        if (versionCode != null && versionCode.matches("\\d+")
                && Long.parseLong(versionCode) < Long.getLong("servidor.versionCodeMinimo", 0L)) {
            throw new Falha(410, "Versão do aplicativo desatualizada. Atualize o aplicativo.");
        }
        for (Rota rota : rotas) {
            if (!rota.metodo.equals(p.metodo) || rota.padrao.length != p.segmentos.size()) {
                continue;
            }
            Map<String, String> valores = new LinkedHashMap<>();
            boolean confere = true;
            for (int i = 0; i < rota.padrao.length && confere; i++) {
                String s = rota.padrao[i];
                if (s.startsWith("{") && s.endsWith("}")) {
                    valores.put(s.substring(1, s.length() - 1), p.segmentos.get(i));
                } else {
                    confere = s.equals(p.segmentos.get(i));
                }
            }
            if (!confere) {
                continue;
            }
            p.parametros.putAll(valores);
            if (!rota.publica) {
                autenticar(p);
            }
            return rota.acao.executar(p);
        }
        throw new Falha(404, "Recurso não encontrado: " + p.metodo + " /" + String.join("/", p.segmentos));
    }

    /** The token's user (active) and its tenant, or 401 (the app logs out on 401). */
    void autenticar(Pedido p) {
        String token = p.cabecalho("Authorization");
        p.claims = Contas.claims(token);
        ObjectNode usuario = Contas.usuarioDoToken(loja, token);
        if (usuario == null) {
            throw new Falha(401, "Usuário não autenticado");
        }
        if (!ApiContas.ativo(usuario)) {
            throw new Falha(401, "Usuário inativo");
        }
        p.usuario = usuario;
        p.idCliente = Contas.idCliente(usuario);
    }
}
