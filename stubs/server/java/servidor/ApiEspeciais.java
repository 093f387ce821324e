/*
 * Backend replacement (stubs/server): REST endpoints with their own logic. Fingerprints (register, fingers
 * of a worker, verify one worker, identify in an establishment) and faces (register, validate): a match is
 * only ever an exact match of a stored reading, never made up. The PPE sheet (v2/relatorios/ficha_epi/) built
 * from the stored PPE deliveries as a PDF file. Batch PPE deliveries with their e-mail request, the e-mails
 * and notifications the app asks for (recorded in "envios"), the CA lookup (from the PPE this server holds;
 * 404 for a CA it doesn't know) and the norm PDFs of the seed.
 */
package servidor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.util.StdDateFormat;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import servidor.Http.Falha;
import servidor.Http.Pedido;
import servidor.Http.Resposta;

class ApiEspeciais {

    private final ApiRest api;
    private final Loja loja;

    ApiEspeciais(ApiRest api) {
        this.api = api;
        this.loja = api.loja;
    }

    void registrar() {
        api.rota("POST", "v1/biometrias/{id}/registrar", false, this::registrarDigital);
        api.rota("GET", "v1/biometrias/{id}/localizar_dedos", false, this::dedos);
        api.rota("POST", "v1/trabalhadores/{id}/biometrias/verificar", false,
                p -> digital(p, b -> p.param("id").equalsIgnoreCase(b.path("trabalhador").path("id").asText())));
        api.rota("POST", "v1/estabelecimentos/{id}/biometria", false,
                p -> digital(p, b -> api.confere(p.idCliente, b, "trabalhador.projeto.id", p.param("id"))));
        api.rota("POST", "/v2/biometrias_faciais/registrar/{id}", false, this::registrarFace);
        api.rota("POST", "/v2/biometrias_faciais/validar/{id}", false, this::validarFace);

        api.rota("POST", "v2/relatorios/ficha_epi", false, this::fichaEpi);

        api.rota("POST", "v2/controles_epi/multiplo", false, p -> {
            List<ObjectNode> itens = p.lista();
            api.gravar(p, "controles_epi", itens);
            if (Boolean.parseBoolean(p.query("enviarEmail")) && !itens.isEmpty()) {
                ArrayNode ids = Loja.JSON.createArrayNode();
                itens.forEach(i -> ids.add(i.path("id").asText()));
                ObjectNode envio = envio(p, "controle_epi_email", itens.get(0).path("trabalhador").path("id").asText(null));
                envio.set("controles", ids);
                loja.salvar("envios", p.idCliente, envio);
            }
            return Resposta.vazia();
        });
        api.rota("POST", "/v2/service_order_employees/{id}/signature/email", false, p -> {
            ObjectNode envio = envio(p, "ordem_servico_assinatura_email", p.param("id"));
            envio.put("signatureId", p.query("signatureId"));
            envio.put("origin", p.query("origin"));
            loja.salvar("envios", p.idCliente, envio);
            return Resposta.vazia();
        });
        api.rota("POST", "v2/treinamentos_realizados/notify_involved/{id}", false, p -> {
            ObjectNode envio = envio(p, "treinamento_notificar_envolvidos", p.param("id"));
            envio.put("action", p.query("action"));
            loja.salvar("envios", p.idCliente, envio);
            return Resposta.vazia();
        });

        // the CA lookup answers from the PPE this server holds (no official registry here)
        api.rota("GET", "v1/epi/consulta-ca/{ca}", false, p -> {
            List<ObjectNode> epis = loja.listar("epis", p.idCliente, Map.of("ca", p.param("ca")), null);
            if (epis.isEmpty()) {
                throw new Falha(404, "CA não encontrado: " + p.param("ca"));
            }
            return Resposta.json(epis.get(epis.size() - 1));
        });

        api.rota("GET", "v1/pdfs_norma/{versao}", false, p -> {
            int desde;
            try {
                desde = Integer.parseInt(p.param("versao"));
            } catch (NumberFormatException e) {
                throw new Falha(400, "versao inválida");
            }
            ArrayNode lista = Loja.JSON.createArrayNode();
            for (ObjectNode d : loja.listar("pdfs_norma", p.idCliente, Map.of(), null)) {
                int versao = d.path("versaoNorma").asInt(d.path("versao").asInt());
                if (versao > desde) {
                    ObjectNode saida = Loja.JSON.createObjectNode();
                    saida.set("id", d.get("id"));
                    saida.put("versao", versao);
                    saida.set("descricao", d.get("descricao"));
                    String caminho = d.path("caminho").asText("");
                    saida.put("caminho", caminho.startsWith("http") ? caminho : "http://" + p.host + "/" + caminho);
                    lista.add(saida);
                }
            }
            return Resposta.json(lista);
        });
    }

    /** A record of an e-mail or notification the app asked for (the caller adds its fields and saves it). */
    private ObjectNode envio(Pedido p, String tipo, String idReferencia) {
        ObjectNode envio = Loja.JSON.createObjectNode();
        envio.put("id", UUID.randomUUID().toString());
        envio.put("tipo", tipo);
        envio.put("idReferencia", idReferencia);
        envio.set("usuario", Loja.JSON.createObjectNode().put("id", p.usuario.path("id").asText())
                .put("login", p.usuario.path("login").asText()));
        envio.put("dataPedido", ApiContas.agora());
        return envio;
    }

    // ---------------------------------------------------------------- fingerprints

    private Resposta registrarDigital(Pedido p) {
        ObjectNode biometria = p.objeto();
        biometria.put("id", p.param("id"));
        JsonNode leituras = biometria.path("leiturasRegistro");
        if (!leituras.isArray() || leituras.isEmpty()) {
            throw new Falha(400, "Nenhuma leitura da digital foi enviada");
        }
        if (ApiRest.nulo(biometria.path("trabalhador").get("id"))) {
            throw new Falha(400, "Informe o trabalhador da digital");
        }
        api.gravar(p, "biometrias", List.of(biometria));
        return Resposta.vazia();
    }

    /** The fingers registered for a worker (or for the biometria with that id). */
    private Resposta dedos(Pedido p) {
        Set<String> dedos = new LinkedHashSet<>();
        for (ObjectNode b : loja.listar("biometrias", p.idCliente, Map.of(), null)) {
            if (ApiRest.nulo(b.get("excluidoEm"))
                    && (p.param("id").equalsIgnoreCase(b.path("trabalhador").path("id").asText())
                    || p.param("id").equalsIgnoreCase(b.path("id").asText()))
                    && b.hasNonNull("dedo")) {
                dedos.add(b.get("dedo").asText());
            }
        }
        ArrayNode lista = Loja.JSON.createArrayNode();
        dedos.forEach(lista::add);
        return Resposta.json(lista);
    }

    /**
     * The stored fingerprint (of the candidates) one of whose registered readings equals the sent template;
     * no match: 204 (empty body, the app's "not identified").
     */
    private Resposta digital(Pedido p, java.util.function.Predicate<ObjectNode> candidata) {
        String leitura = p.texto().trim();
        if (leitura.isEmpty()) {
            throw new Falha(400, "Nenhuma leitura da digital foi enviada");
        }
        for (ObjectNode b : loja.listar("biometrias", p.idCliente, Map.of(), null)) {
            if (!ApiRest.nulo(b.get("excluidoEm")) || !candidata.test(b)) {
                continue;
            }
            boolean igual = leitura.equals(b.path("biometria").asText("").trim());
            for (JsonNode r : b.path("leiturasRegistro")) {
                igual |= leitura.equals(r.asText().trim());
            }
            if (igual) {
                ObjectNode saida = Loja.JSON.createObjectNode();
                saida.set("id", b.get("id"));
                saida.set("dedo", b.get("dedo"));
                saida.set("versao", b.get("versao"));
                String idTrabalhador = b.path("trabalhador").path("id").asText();
                ObjectNode trabalhador = Loja.JSON.createObjectNode().put("id", idTrabalhador);
                ObjectNode guardado = loja.buscar("trabalhadores", p.idCliente, idTrabalhador);
                JsonNode nome = guardado != null ? guardado.get("nome") : b.path("trabalhador").get("nome");
                if (!ApiRest.nulo(nome)) {
                    trabalhador.set("nome", nome);
                }
                saida.set("trabalhador", trabalhador);
                return Resposta.json(saida);
            }
        }
        return Resposta.vazia();
    }

    // ---------------------------------------------------------------- faces

    /** Registers the face of a worker (replacing an earlier one); BiometriaFacial.id is the worker's id. */
    private Resposta registrarFace(Pedido p) {
        String imagem = p.texto().trim();
        if (imagem.isEmpty()) {
            throw new Falha(400, "Nenhuma imagem foi enviada");
        }
        String id = p.param("id");
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(imagem);
        } catch (IllegalArgumentException e) {
            bytes = imagem.getBytes(StandardCharsets.UTF_8);
        }
        String url = p.urlArquivo(loja.guardarArquivo("face_" + id + ".jpg", bytes));
        ObjectNode face = Loja.JSON.createObjectNode();
        face.put("id", id);
        face.set("trabalhador", Loja.JSON.createObjectNode().put("id", id));
        face.put("imagem", url);
        face.put("leitura", imagem);
        face.putNull("excluidoEm");
        ObjectNode salvo = api.gravar(p, "biometrias_faciais", List.of(face)).get(0);
        ObjectNode saida = Loja.JSON.createObjectNode();
        saida.put("id", id);
        saida.put("versao", salvo.path("versao").asLong());
        saida.put("imagem", url);
        return Resposta.json(saida);
    }

    /** Plain "true" only when the image equals the worker's registered one. */
    private Resposta validarFace(Pedido p) {
        String imagem = p.texto().trim();
        ObjectNode face = loja.buscar("biometrias_faciais", p.idCliente, p.param("id"));
        boolean valida = face != null && ApiRest.nulo(face.get("excluidoEm")) && !imagem.isEmpty()
                && imagem.equals(face.path("leitura").asText());
        return Resposta.texto(200, Boolean.toString(valida));
    }

    // ---------------------------------------------------------------- PPE sheet

    /**
     * Body (FichaEpiActivity): DATADE "yyyy-MM-dd HH:mm", DATAATE, LISTAIDTRABALHADORES (ids without
     * hyphens, comma separated). The deliveries of those workers in the range, as a PDF.
     */
    private Resposta fichaEpi(Pedido p) {
        ObjectNode corpo = p.objeto();
        Date de = dataHora(corpo.path("DATADE").asText(null));
        Date ate = dataHora(corpo.path("DATAATE").asText(null));
        String lista = corpo.path("LISTAIDTRABALHADORES").asText("");
        List<String> ids = new ArrayList<>();
        for (String s : lista.split("[,;\\s]+")) {
            if (!s.isBlank()) {
                ids.add(uuid(s.trim()));
            }
        }
        if (ids.isEmpty()) {
            throw new Falha(400, "Informe os trabalhadores da ficha");
        }
        SimpleDateFormat dia = new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT);
        SimpleDateFormat diaHora = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ROOT);
        List<String> linhas = new ArrayList<>();
        String nomeArquivo = "ficha_epi.pdf";
        for (String id : ids) {
            ObjectNode trabalhador = loja.buscar("trabalhadores", p.idCliente, id);
            if (trabalhador == null) {
                throw new Falha(404, "Trabalhador não encontrado: " + id);
            }
            if (!linhas.isEmpty()) {
                linhas.add("\f");
            }
            if (ids.size() == 1) {
                nomeArquivo = "ficha_epi_" + ApiRest.nomeSeguro(trabalhador.path("nome").asText("trabalhador")) + ".pdf";
            }
            ObjectNode projeto = referencia(p, trabalhador.path("projeto"), "obra");
            ObjectNode cliente = projeto != null ? referencia(p, projeto.path("cliente"), "cliente") : null;
            linhas.add("FICHA DE CONTROLE DE EQUIPAMENTOS DE PROTEÇÃO INDIVIDUAL (EPI)");
            linhas.add("");
            linhas.add("Empregador: " + texto(cliente, "nome"));
            linhas.add("Estabelecimento: " + texto(projeto, "nome"));
            linhas.add("Trabalhador: " + texto(trabalhador, "nome"));
            linhas.add("CPF: " + texto(trabalhador, "cpf") + "    Matrícula: " + texto(trabalhador, "matricula"));
            linhas.add("Período: " + (de != null ? dia.format(de) : "início") + " a " + (ate != null ? dia.format(ate) : "hoje"));
            linhas.add("");
            linhas.add("Declaro ter recebido os EPI abaixo, em perfeito estado, e ter sido orientado sobre o uso, a guarda e a");
            linhas.add("conservação, comprometendo-me a usá-los apenas para a finalidade a que se destinam (NR-6).");
            linhas.add("");
            linhas.add(String.format("%-16s %-38s %-7s %4s %-12s %-11s %s", "Entrega", "Equipamento", "CA", "Qtd",
                    "Motivo", "Devolução", "Assinatura"));
            linhas.add("-".repeat(105));
            List<ObjectNode> entregas = new ArrayList<>();
            for (ObjectNode c : loja.listar("controles_epi", p.idCliente, Map.of("trabalhador.id", id), null)) {
                Date entrega = data(c.get("dataEntrega"));
                if (ApiRest.nulo(c.get("excluidoEm")) && entrega != null
                        && (de == null || !entrega.before(de)) && (ate == null || !entrega.after(ate))) {
                    entregas.add(c);
                }
            }
            entregas.sort(Comparator.comparing(c -> data(c.get("dataEntrega"))));
            for (ObjectNode c : entregas) {
                ObjectNode epi = referencia(p, c.path("epi"), "epis");
                String equipamento = c.hasNonNull("nomeEquipamento") ? c.get("nomeEquipamento").asText() : texto(epi, "equipamento");
                String ca = c.hasNonNull("ca") ? c.get("ca").asText() : texto(epi, "ca");
                Date baixa = data(c.get("dataBaixa"));
                linhas.add(String.format("%-16s %-38s %-7s %4s %-12s %-11s %s",
                        diaHora.format(data(c.get("dataEntrega"))), corta(equipamento, 38), corta(ca, 7),
                        c.path("quantidade").asText(""), corta(texto(c, "motivo"), 12),
                        baixa != null ? dia.format(baixa) : "", assinatura(c)));
            }
            if (entregas.isEmpty()) {
                linhas.add("Nenhuma entrega de EPI no período.");
            }
            linhas.add("-".repeat(105));
            linhas.add("");
            linhas.add("Emitido em " + diaHora.format(new Date()) + " por " + p.usuario.path("nome").asText(p.usuario.path("login").asText()));
        }
        byte[] pdf = Pdf.documento("Ficha de EPI", linhas);
        ObjectNode dto = api.arquivoDTO(p, nomeArquivo, pdf);
        ObjectNode registro = Loja.JSON.createObjectNode();
        registro.put("tipo", "ficha_epi");
        registro.set("parametros", corpo);
        registro.setAll(dto);
        registro.put("dataGeracao", ApiContas.agora());
        loja.salvar("relatorios", p.idCliente, registro);
        return Resposta.json(dto);
    }

    private String assinatura(ObjectNode c) {
        if (!ApiRest.nulo(c.get("leituraBiometria")) || !ApiRest.nulo(c.get("idBiometria"))) {
            return "biometria";
        }
        if (!ApiRest.nulo(c.get("biometriaFacial"))) {
            return "facial";
        }
        if (!ApiRest.nulo(c.get("caminhoAssinatura")) || !ApiRest.nulo(c.get("assinaturaTermo")) || !ApiRest.nulo(c.get("idAssinatura"))) {
            return "assinada";
        }
        return "pendente";
    }

    /** The full document a reference points at (the reference itself when not stored). */
    private ObjectNode referencia(Pedido p, JsonNode ref, String colecao) {
        if (ref == null || !ref.isObject()) {
            return null;
        }
        if (ref.hasNonNull("id")) {
            ObjectNode doc = loja.buscar(colecao, p.idCliente, ref.get("id").asText());
            if (doc != null) {
                return doc;
            }
        }
        return (ObjectNode) ref;
    }

    private static String texto(JsonNode no, String campo) {
        return no == null || ApiRest.nulo(no.get(campo)) ? "" : no.get(campo).asText();
    }

    private static String corta(String s, int n) {
        return s == null ? "" : s.length() <= n ? s : s.substring(0, n - 1) + "…";
    }

    private static String uuid(String s) {
        String h = s.replace("-", "");
        if (h.length() != 32) {
            throw new Falha(400, "Id de trabalhador inválido: " + s);
        }
        return (h.substring(0, 8) + "-" + h.substring(8, 12) + "-" + h.substring(12, 16) + "-" + h.substring(16, 20) + "-"
                + h.substring(20)).toLowerCase(Locale.ROOT);
    }

    private static Date dataHora(String s) {
        if (s == null || s.isBlank()) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).parse(s.trim());
        } catch (ParseException e) {
            Date d = data(Loja.JSON.getNodeFactory().textNode(s));
            if (d == null) {
                throw new Falha(400, "Data inválida: " + s);
            }
            return d;
        }
    }

    /** A date as the app sends it: epoch millis, or an ISO-8601 text. */
    static Date data(JsonNode no) {
        if (ApiRest.nulo(no)) {
            return null;
        }
        if (no.isNumber()) {
            return new Date(no.asLong());
        }
        try {
            return new StdDateFormat().parse(no.asText());
        } catch (ParseException e) {
            for (String formato : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
                try {
                    return new SimpleDateFormat(formato, Locale.ROOT).parse(no.asText());
                } catch (ParseException ignorada) {
                    // next format
                }
            }
            return null;
        }
    }
}
