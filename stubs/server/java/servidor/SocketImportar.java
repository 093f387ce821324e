/*
 * Backend replacement (stubs/server): the socket's IMPORTAR (app: br.com.ixvetor.socket.Importacao). The
 * request names keys ("tipo_informacao_*"); the reply carries, for each key the server knows, a non-null List
 * of the app's beans read from the shared store for the caller's tenant. Keys go out in the order the app's
 * handlers need (clients before projects, projects before their checklist, sectors before sector groups...),
 * in messages of at most LIMITE objects: EXECUTANDO while more follow, SUCESSO last.
 * The projects a user sees are those linked to the user in "usuario_projeto". For one project
 * (parametro_id_projeto) the latest checklist history is sent with its values; a new one is made from the
 * project's sector groups (their checklistsModelo) when the app asks for a new copy
 * (parametro_checklist_novo_copiado) or when the project has none yet, carrying over the answers of the
 * previous history as the app's own copy does (same checklist and sector group; an unfilled previous history
 * of the same user with the same items is reused instead).
 * "tipo_informacao_ocupacao" is not answered: the app's Ocupacao is not Serializable and can only be built
 * from a database cursor, so no instance can be sent, and an empty list would make the app empty its table.
 */
package servidor;

import br.com.ixvetor.nr18.bean.ChecklistHistorico;
import br.com.ixvetor.nr18.bean.ChecklistValor;
import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.nr18.bean.Grupo;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.bean.RotaSeguranca;
import br.com.ixvetor.nr18.bean.RotaSegurancaItem;
import br.com.ixvetor.nr18.bean.RotaSegurancaItemImagem;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.bean.TipoProjeto;
import br.com.ixvetor.nr18.bean.UsuarioProjeto;
import br.com.ixvetor.socket.ObjetoSocket;
import br.com.ixvetor.socket.StatusOperacao;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class SocketImportar {

    static final String PREFIXO = "tipo_informacao_";
    /** Objects per reply message. */
    static final int LIMITE = 1000;
    /** Reply order. tipo_projeto last: an empty list of it makes the app skip the rest of the message. */
    static final List<String> ORDEM = List.of("cliente", "obra", "usuario_projeto", "checklist_historico", "setor",
            "setor_grupo", "checklist_valor", "rota_seguranca", "rota_seguranca_item", "tipo_projeto");

    private final Loja loja;
    private final SocketSync sync;
    private final SocketSync.Sessao sessao;
    private final ObjetoSocket pedido;
    private final Map<String, Object> parametros;
    private final String idCliente;

    private Set<String> projetosDoUsuario;
    private Map<String, ObjectNode> historicos;

    SocketImportar(Loja loja, SocketSync sync, SocketSync.Sessao sessao, ObjetoSocket pedido) {
        this.loja = loja;
        this.sync = sync;
        this.sessao = sessao;
        this.pedido = pedido;
        this.parametros = pedido.getParametros() != null ? pedido.getParametros() : Map.of();
        this.idCliente = sessao.idCliente;
    }

    List<ObjetoSocket> responder() {
        Set<String> pedidas = new LinkedHashSet<>();
        if (pedido.getInformacoes() != null) {
            for (String informacao : pedido.getInformacoes()) {
                if (informacao != null) {
                    pedidas.add(informacao.startsWith(PREFIXO) ? informacao.substring(PREFIXO.length()) : informacao);
                }
            }
        }
        LinkedHashMap<String, List<?>> dados = new LinkedHashMap<>();
        for (String chave : ORDEM) {
            if (pedidas.contains(chave)) {
                dados.put(PREFIXO + chave, somenteSerializaveis(lista(chave)));
            }
        }
        return mensagens(dados);
    }

    /** Splits the ordered data into messages of at most LIMITE objects; the last one is SUCESSO. */
    private List<ObjetoSocket> mensagens(LinkedHashMap<String, List<?>> dados) {
        List<ObjetoSocket> mensagens = new ArrayList<>();
        Map<String, List<?>> atual = new LinkedHashMap<>();
        int ocupados = 0;
        for (Map.Entry<String, List<?>> e : dados.entrySet()) {
            List<?> lista = e.getValue();
            if (lista.isEmpty()) {
                atual.put(e.getKey(), new ArrayList<>());
                continue;
            }
            int i = 0;
            while (i < lista.size()) {
                if (ocupados >= LIMITE) {
                    mensagens.add(mensagem(atual, StatusOperacao.EXECUTANDO));
                    atual = new LinkedHashMap<>();
                    ocupados = 0;
                }
                int fim = Math.min(lista.size(), i + LIMITE - ocupados);
                atual.put(e.getKey(), new ArrayList<>(lista.subList(i, fim)));
                ocupados += fim - i;
                i = fim;
            }
        }
        ObjetoSocket ultima = mensagem(atual, StatusOperacao.SUCESSO);
        ultima.setMsgRetorno("Importação realizada com sucesso!");
        mensagens.add(ultima);
        return mensagens;
    }

    private ObjetoSocket mensagem(Map<String, List<?>> objetos, StatusOperacao status) {
        ObjetoSocket m = SocketBeans.resposta(pedido.getVersaoAtual());
        m.setStatusOperacao(status);
        m.setObjetos(objetos);
        return m;
    }

    private static List<Object> somenteSerializaveis(List<?> lista) {
        List<Object> ok = new ArrayList<>();
        for (Object o : lista) {
            if (o != null && SocketBeans.serializavel(o)) {
                ok.add(o);
            }
        }
        return ok;
    }

    private List<?> lista(String chave) {
        switch (chave) {
            case "cliente":
                return new ArrayList<>(clientes().values());
            case "obra":
                return obras();
            case "usuario_projeto":
                return usuariosProjeto();
            case "checklist_historico":
                return checklistHistoricos();
            case "checklist_valor":
                return checklistValores();
            case "setor":
                return setores();
            case "setor_grupo":
                return setorGrupos();
            case "rota_seguranca":
                return rotasSeguranca();
            case "rota_seguranca_item":
                return rotaSegurancaItens();
            case "tipo_projeto":
                return tiposProjeto();
            default:
                return List.of();
        }
    }

    // ------------------------------------------------------------------ projects and their access

    /** Ids of the projects linked to the caller in usuario_projeto (and still there). */
    Set<String> projetosDoUsuario() {
        if (projetosDoUsuario == null) {
            projetosDoUsuario = new LinkedHashSet<>();
            for (ObjectNode vinculo : loja.listar("usuario_projeto", idCliente, Map.of(), null)) {
                if (ativo(vinculo) && sessao.idUsuario.equalsIgnoreCase(idUsuarioDe(vinculo))) {
                    String idObra = idObraDe(vinculo);
                    ObjectNode obra = idObra != null ? loja.buscar("obra", idCliente, idObra) : null;
                    if (obra != null && ativo(obra)) {
                        projetosDoUsuario.add(idObra.toLowerCase());
                    }
                }
            }
        }
        return projetosDoUsuario;
    }

    /** The projects this request is about: parametro_id_projeto when given (if the caller sees it), else all the caller's. */
    private List<String> escopo() {
        UUID pedido = SocketBeans.uuid(parametros.get("parametro_id_projeto"));
        if (pedido == null) {
            return new ArrayList<>(projetosDoUsuario());
        }
        String id = pedido.toString().toLowerCase();
        return projetosDoUsuario().contains(id) ? List.of(id) : List.of();
    }

    static String idUsuarioDe(JsonNode vinculo) {
        return SocketBeans.primeiro(vinculo, "idUsuario", "usuario.id");
    }

    static String idObraDe(JsonNode vinculo) {
        return SocketBeans.primeiro(vinculo, "idObra", "obra.id", "projeto.id", "idProjeto");
    }

    static boolean ativo(JsonNode doc) {
        return !doc.hasNonNull("excluidoEm") && !(doc.path("ativo").isBoolean() && !doc.get("ativo").asBoolean());
    }

    /** Documents of the collection that belong to the project by any of the paths, without repeats. */
    private List<ObjectNode> doProjeto(String colecao, String idProjeto, Long versaoMaiorQue, String... caminhos) {
        Map<String, ObjectNode> porId = new LinkedHashMap<>();
        for (String caminho : caminhos) {
            for (ObjectNode doc : loja.listar(colecao, idCliente, Map.of(caminho, idProjeto), versaoMaiorQue)) {
                porId.putIfAbsent(doc.path("id").asText(), doc);
            }
        }
        List<ObjectNode> docs = new ArrayList<>(porId.values());
        docs.sort(Comparator.comparingLong(d -> d.path("versao").asLong()));
        return docs;
    }

    // ------------------------------------------------------------------ cliente, obra, usuario_projeto

    /** The tenant's clients (the principal one and its employers), by id. */
    private Map<String, Cliente> clientes() {
        Map<String, ObjectNode> docs = new LinkedHashMap<>();
        JsonNode doUsuario = sessao.usuario.path("cliente");
        if (doUsuario.path("cliente").isObject() && doUsuario.path("cliente").hasNonNull("id")) {
            docs.put(doUsuario.path("cliente").get("id").asText().toLowerCase(), (ObjectNode) doUsuario.get("cliente"));
        }
        if (doUsuario.isObject() && doUsuario.hasNonNull("id")) {
            docs.put(doUsuario.get("id").asText().toLowerCase(), (ObjectNode) doUsuario);
        }
        for (ObjectNode doc : loja.listar("cliente", idCliente, Map.of(), null)) {
            if (doc.hasNonNull("id")) {
                docs.put(doc.get("id").asText().toLowerCase(), doc);
            }
        }
        Map<String, Cliente> clientes = new LinkedHashMap<>();
        for (Map.Entry<String, ObjectNode> e : docs.entrySet()) {
            Cliente c = SocketBeans.bean(e.getValue(), Cliente.class);
            if (c != null && c.getId() != null) {
                c.setExported(true);
                // the trial check stays in force, as on the REST side
                c.setAssinaturaAtiva(false);
                clientes.put(e.getKey(), c);
            }
        }
        return clientes;
    }

    private List<Obra> obras() {
        Map<String, Cliente> clientes = null;
        List<Obra> obras = new ArrayList<>();
        for (String id : escopo()) {
            ObjectNode doc = loja.buscar("obra", idCliente, id);
            if (doc == null) {
                continue;
            }
            ObjectNode copia = doc.deepCopy();
            copia.remove(List.of("checklistHistorico", "exportado"));
            Obra obra = SocketBeans.bean(copia, Obra.class);
            if (obra == null) {
                continue;
            }
            obra.setExportado(true);
            String idDoCliente = SocketBeans.primeiro(doc, "idCliente", "cliente.id");
            if (idDoCliente != null) {
                if (clientes == null) {
                    clientes = clientes();
                }
                obra.setIdCliente(SocketBeans.uuid(idDoCliente));
                Cliente cliente = clientes.get(idDoCliente.toLowerCase());
                if (cliente != null) {
                    obra.setCliente(cliente);
                }
            }
            obras.add(obra);
        }
        return obras;
    }

    /** Every link to the caller's projects (the caller's and the team's): the app replaces its list with these. */
    private List<UsuarioProjeto> usuariosProjeto() {
        Set<String> projetos = projetosDoUsuario();
        Set<String> vistos = new LinkedHashSet<>();
        List<UsuarioProjeto> vinculos = new ArrayList<>();
        for (ObjectNode vinculo : loja.listar("usuario_projeto", idCliente, Map.of(), null)) {
            String idUsuario = idUsuarioDe(vinculo);
            String idObra = idObraDe(vinculo);
            UUID u = SocketBeans.uuid(idUsuario);
            UUID o = SocketBeans.uuid(idObra);
            if (u != null && o != null && ativo(vinculo) && projetos.contains(idObra.toLowerCase())
                    && vistos.add(u + "/" + o)) {
                vinculos.add(new UsuarioProjeto(u, o));
            }
        }
        return vinculos;
    }

    // ------------------------------------------------------------------ checklist

    /** The history sent for each project in scope (created when asked for or missing). */
    private Map<String, ObjectNode> historicos() {
        if (historicos == null) {
            historicos = new LinkedHashMap<>();
            boolean umProjeto = SocketBeans.uuid(parametros.get("parametro_id_projeto")) != null;
            boolean novaCopia = Boolean.TRUE.equals(parametros.get("parametro_checklist_novo_copiado"))
                    || "true".equals(String.valueOf(parametros.get("parametro_checklist_novo_copiado")));
            for (String idProjeto : escopo()) {
                ObjectNode ultimo = ultimoHistorico(idProjeto);
                if (umProjeto && (novaCopia || ultimo == null)) {
                    ultimo = novoHistorico(idProjeto, ultimo);
                }
                if (ultimo != null) {
                    historicos.put(idProjeto, ultimo);
                }
            }
        }
        return historicos;
    }

    private ObjectNode ultimoHistorico(String idProjeto) {
        ObjectNode ultimo = null;
        long maior = Long.MIN_VALUE;
        for (ObjectNode h : doProjeto("checklist_historico", idProjeto, null, "idObra")) {
            if (h.hasNonNull("excluidoEm")) {
                continue;
            }
            Date criacao = SocketBeans.data(h.get("dataHoraCriacao"));
            long quando = criacao != null ? criacao.getTime() : h.path("versao").asLong();
            if (ultimo == null || quando >= maior) {
                ultimo = h;
                maior = quando;
            }
        }
        return ultimo;
    }

    /**
     * A new history of the project by the caller, with one unanswered value ("NI") per checklist model of each
     * active sector group; answers of the previous history (same checklist and sector group) are carried over.
     */
    private ObjectNode novoHistorico(String idProjeto, ObjectNode anterior) {
        ObjectNode obra = loja.buscar("obra", idCliente, idProjeto);
        if (obra == null) {
            return anterior;
        }
        String idHistorico = UUID.randomUUID().toString();
        ObjectNode historico = Loja.JSON.createObjectNode();
        historico.put("id", idHistorico);
        historico.put("idObra", idProjeto);
        String idDoCliente = SocketBeans.primeiro(obra, "idCliente", "cliente.id");
        if (idDoCliente != null) {
            historico.put("idCliente", idDoCliente);
        }
        historico.put("idUsuarioCriacao", sessao.idUsuario);
        historico.put("idUsuario", sessao.idUsuario);
        historico.put("dataHoraCriacao", SocketBeans.agora());
        historico.put("observacao", "");
        historico.put("caminhoAssinaturaEncarregado", "");
        historico.put("caminhoAssinaturaExecutor", "");

        Map<String, Deque<ObjectNode>> respostas = new HashMap<>();
        if (anterior != null) {
            for (ObjectNode v : loja.listar("checklist_valor", idCliente, Map.of("idChecklistHistorico", anterior.get("id").asText()), null)) {
                respostas.computeIfAbsent(chaveResposta(v.path("idChecklist").asText(), v.path("idSetorGrupo").asText()),
                        k -> new ArrayDeque<>()).add(v);
            }
        }

        Map<String, ObjectNode> checklists = new HashMap<>();
        int ignorados = 0;
        List<ObjectNode> valores = new ArrayList<>();
        for (ObjectNode grupo : gruposDoProjeto(idProjeto)) {
            String idSetor = SocketBeans.primeiro(grupo, "idSetor", "setor.id");
            ObjectNode setor = idSetor != null ? loja.buscar("setor", idCliente, idSetor) : null;
            if (!ativo(grupo) || idSetor == null || setor != null && !ativo(setor)) {
                continue;
            }
            for (JsonNode modelo : grupo.path("checklistsModelo")) {
                String idChecklist = SocketBeans.primeiro(modelo, "id", "checklist.id", "idChecklist");
                ObjectNode checklist = idChecklist == null ? null
                        : checklists.computeIfAbsent(idChecklist, id -> loja.buscar("checklists", idCliente, id));
                if (checklist == null || checklist.hasNonNull("excluidoEm")) {
                    ignorados++;
                    continue;
                }
                ObjectNode valor = Loja.JSON.createObjectNode();
                valor.put("id", UUID.randomUUID().toString());
                valor.put("idChecklist", idChecklist);
                valor.put("idChecklistHistorico", idHistorico);
                valor.put("idSetorGrupo", grupo.get("id").asText());
                valor.put("idSetor", idSetor);
                valor.put("idObra", idProjeto);
                valor.put("descricao", checklist.path("descricao").asText(""));
                valor.put("idNr", checklist.path("idNr").asText(""));
                if (checklist.hasNonNull("idNrOrdem")) {
                    valor.put("idNrOrdem", checklist.get("idNrOrdem").asText());
                }
                if (checklist.path("ordem").isNumber()) {
                    valor.put("ordem", checklist.get("ordem").asInt());
                }
                valor.put("observacao", "");
                valor.put("valor", 0);
                valor.put("valorString", "NI");
                valor.put("ocorrencia", 1);
                valor.put("maisAutuado", false);
                Deque<ObjectNode> anteriores = respostas.get(chaveResposta(idChecklist, grupo.get("id").asText()));
                ObjectNode resposta = anteriores != null ? anteriores.poll() : null;
                if (resposta != null) {
                    valor.put("observacao", resposta.path("observacao").asText(""));
                    if (resposta.hasNonNull("valorString")) {
                        valor.put("valorString", resposta.get("valorString").asText());
                    }
                    valor.put("valor", resposta.path("valor").asInt(0));
                }
                valores.add(valor);
            }
        }
        if (ignorados > 0) {
            System.err.println("[socket] novo checklist de " + idProjeto + ": " + ignorados
                    + " modelos ignorados (checklist inexistente ou inativo na coleção \"checklists\")");
        }
        if (anterior != null && reaproveitavel(anterior, valores)) {
            return anterior;
        }
        for (ObjectNode valor : valores) {
            loja.salvar("checklist_valor", idCliente, valor);
        }
        return loja.salvar("checklist_historico", idCliente, historico);
    }

    /**
     * As the app's own copy does: the previous history is kept instead of a new one when it was never filled,
     * was created by the caller and holds exactly the items the models give now.
     */
    private boolean reaproveitavel(ObjectNode anterior, List<ObjectNode> novosValores) {
        if (anterior.hasNonNull("dataHoraPreenchimento")
                || !sessao.idUsuario.equalsIgnoreCase(SocketBeans.texto(anterior, "idUsuarioCriacao") + "")) {
            return false;
        }
        List<String> existentes = new ArrayList<>();
        for (ObjectNode v : loja.listar("checklist_valor", idCliente, Map.of("idChecklistHistorico", anterior.get("id").asText()), null)) {
            existentes.add(chaveResposta(v.path("idChecklist").asText(), v.path("idSetorGrupo").asText()));
        }
        List<String> novos = new ArrayList<>();
        for (ObjectNode v : novosValores) {
            novos.add(chaveResposta(v.path("idChecklist").asText(), v.path("idSetorGrupo").asText()));
        }
        existentes.sort(null);
        novos.sort(null);
        return existentes.equals(novos);
    }

    private static String chaveResposta(String idChecklist, String idSetorGrupo) {
        return idChecklist.toLowerCase() + "/" + idSetorGrupo.toLowerCase();
    }

    private List<ObjectNode> gruposDoProjeto(String idProjeto) {
        return doProjeto("setor_grupo", idProjeto, null, "setor.projeto.id", "idObra", "obra.id");
    }

    private List<ChecklistHistorico> checklistHistoricos() {
        List<ChecklistHistorico> lista = new ArrayList<>();
        for (ObjectNode doc : historicos().values()) {
            ObjectNode copia = doc.deepCopy();
            copia.remove(List.of("setores", "checklistValor", "arquivoAssinaturaExecutor", "exportado"));
            ChecklistHistorico h = SocketBeans.bean(copia, ChecklistHistorico.class);
            if (h != null) {
                lista.add(h);
            }
        }
        return lista;
    }

    private List<ChecklistValor> checklistValores() {
        List<ChecklistValor> lista = new ArrayList<>();
        Map<String, String> setorDoGrupo = new HashMap<>();
        for (Map.Entry<String, ObjectNode> e : historicos().entrySet()) {
            String idHistorico = e.getValue().get("id").asText();
            for (ObjectNode doc : loja.listar("checklist_valor", idCliente, Map.of("idChecklistHistorico", idHistorico), null)) {
                ObjectNode copia = doc.deepCopy();
                copia.remove(List.of("imagens", "audios", "anexos", "acoes", "checklist", "setorGrupo", "abaVisivel", "carregado"));
                ChecklistValor v = SocketBeans.bean(copia, ChecklistValor.class);
                if (v == null) {
                    continue;
                }
                if (v.getIdObra() == null) {
                    v.setIdObra(SocketBeans.uuid(e.getKey()));
                }
                if (v.getIdSetor() == null && v.getIdSetorGrupo() != null) {
                    String idGrupo = v.getIdSetorGrupo().toString();
                    String idSetor = setorDoGrupo.computeIfAbsent(idGrupo, id -> {
                        ObjectNode grupo = loja.buscar("setor_grupo", idCliente, id);
                        return grupo != null ? SocketBeans.primeiro(grupo, "idSetor", "setor.id") : "";
                    });
                    v.setIdSetor(SocketBeans.uuid(idSetor));
                }
                // the app binds these into its SQLite insert, where null strings/numbers are refused
                if (v.getDescricao() == null) {
                    v.setDescricao("");
                }
                if (v.getObservacao() == null) {
                    v.setObservacao("");
                }
                if (v.getIdNr() == null) {
                    v.setIdNr("");
                }
                if (v.getValor() == null) {
                    v.setValor(0);
                }
                if (v.getOcorrencia() == null) {
                    v.setOcorrencia(1);
                }
                if (v.getId() != null && v.getIdChecklist() != null && v.getIdChecklistHistorico() != null
                        && v.getIdSetorGrupo() != null && v.getIdSetor() != null && v.getIdObra() != null) {
                    lista.add(v);
                }
            }
        }
        return lista;
    }

    // ------------------------------------------------------------------ sectors

    private List<Setor> setores() {
        List<Setor> lista = new ArrayList<>();
        for (String idProjeto : escopo()) {
            for (ObjectNode doc : doProjeto("setor", idProjeto, null, "projeto.id", "idObra")) {
                ObjectNode copia = doc.deepCopy();
                copia.remove(List.of("exportado", "itensNI", "itensNA", "itensOK", "itensIN", "itensNC"));
                Setor s = SocketBeans.bean(copia, Setor.class);
                if (s == null) {
                    continue;
                }
                if (s.getIdObra() == null) {
                    s.setIdObra(SocketBeans.uuid(idProjeto));
                }
                if (s.getProjeto() == null) {
                    s.setProjeto(new Obra(s.getIdObra()));
                }
                s.setExportado(true);
                lista.add(s);
            }
        }
        return lista;
    }

    private List<Grupo> setorGrupos() {
        List<Grupo> lista = new ArrayList<>();
        for (String idProjeto : escopo()) {
            for (ObjectNode doc : gruposDoProjeto(idProjeto)) {
                ObjectNode copia = doc.deepCopy();
                copia.remove(List.of("checklistsModelo", "itensChecklist", "exportado"));
                Grupo g = SocketBeans.bean(copia, Grupo.class);
                if (g == null) {
                    continue;
                }
                if (g.getIdSetor() == null && g.getSetor() != null) {
                    g.setIdSetor(g.getSetor().getId());
                }
                if (g.getIdObra() == null) {
                    g.setIdObra(SocketBeans.uuid(idProjeto));
                }
                if (g.getObra() == null) {
                    g.setObra(new Obra(g.getIdObra()));
                }
                if (g.getIdGrupo() == null && g.getGrupo() != null) {
                    g.setIdGrupo(g.getGrupo().getId());
                }
                g.setExportado(true);
                if (g.getId() != null && g.getIdSetor() != null) {
                    lista.add(g);
                }
            }
        }
        return lista;
    }

    // ------------------------------------------------------------------ visual inspection (rotas)

    private Long versaoPedida() {
        Object v = parametros.get("parametro_versao");
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return v != null ? Long.parseLong(v.toString()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private List<RotaSeguranca> rotasSeguranca() {
        List<RotaSeguranca> lista = new ArrayList<>();
        for (String idProjeto : escopo()) {
            for (ObjectNode doc : doProjeto("rota_seguranca", idProjeto, versaoPedida(), "idProjeto")) {
                ObjectNode copia = doc.deepCopy();
                copia.remove(List.of("usuarioResponsavel", "arquivoAssinaturaEncarregado", "arquivoAssinaturaExecutor", "exportado"));
                RotaSeguranca r = SocketBeans.bean(copia, RotaSeguranca.class);
                if (r != null) {
                    r.setExportado(true);
                    lista.add(r);
                }
            }
        }
        return lista;
    }

    private List<RotaSegurancaItem> rotaSegurancaItens() {
        List<RotaSegurancaItem> lista = new ArrayList<>();
        for (String idProjeto : escopo()) {
            for (ObjectNode doc : doProjeto("rota_seguranca_item", idProjeto, versaoPedida(), "idProjeto")) {
                ObjectNode copia = doc.deepCopy();
                copia.remove(List.of("acoes", "projeto", "setor", "rotaItemImagens", "rotaItemPdfs", "exportado"));
                RotaSegurancaItem item = SocketBeans.bean(copia, RotaSegurancaItem.class);
                if (item == null || item.getId() == null) {
                    continue;
                }
                item.setExportado(true);
                if (item.getRotaItemChecklists() == null) {
                    item.setRotaItemChecklists(new ArrayList<>());
                }
                if (item.getRotaItemComentarios() == null) {
                    item.setRotaItemComentarios(new ArrayList<>());
                }
                if (item.getDataHoraApontamento() == null) {
                    item.setDataHoraApontamento(new Date(doc.path("versao").asLong()));
                }
                List<RotaSegurancaItemImagem> imagens = new ArrayList<>();
                for (ObjectNode imagem : loja.listar("rota_seguranca_item_imagem", idCliente,
                        Map.of("idRotaSegurancaItem", item.getId().toString()), null)) {
                    ObjectNode copiaImagem = imagem.deepCopy();
                    copiaImagem.remove(List.of("arquivo", "exportado"));
                    if (imagem.hasNonNull("caminhoServidor")) {
                        copiaImagem.put("caminho", sync.url(imagem.get("caminhoServidor").asText()));
                    }
                    RotaSegurancaItemImagem img = SocketBeans.bean(copiaImagem, RotaSegurancaItemImagem.class);
                    if (img != null) {
                        img.setExportado(true);
                        imagens.add(img);
                    }
                }
                item.setRotaItemImagens(imagens);
                lista.add(item);
            }
        }
        return lista;
    }

    // ------------------------------------------------------------------ project types

    private List<TipoProjeto> tiposProjeto() {
        List<TipoProjeto> lista = new ArrayList<>();
        for (ObjectNode doc : loja.listar("tipo_projeto", idCliente, Map.of(), null)) {
            if (ativo(doc)) {
                TipoProjeto t = SocketBeans.bean(doc, TipoProjeto.class);
                if (t != null && t.getId() != null) {
                    lista.add(t);
                }
            }
        }
        return lista;
    }
}
