/*
 * Backend replacement (stubs/server): the socket's EXPORTAR (app: br.com.ixvetor.socket.Exportacao and the
 * screens that use it: ExportacaoActivity, ProjetoEnderecoFragment, FeedbackActivity). Each message carries
 * one or two keys in "objetos" ("tipo_informacao_*", informacoes is not set); every list is stored into the
 * shared store for the caller's tenant as upserts by id (the app may send the same objects again), in the
 * collections the REST side reads for the same entities. File bytes that travel inside the beans (photos,
 * audio, attachments, signatures) are kept with Loja.guardarArquivo: the document keeps the URL (field of the
 * path, e.g. "caminho") and the store's path ("caminhoServidor"). A new project ("projeto_novo") gets the
 * sectors and sector groups of its type's model project and is linked to its creator. Report requests and
 * ratings are recorded ("relatorio_solicitado", "avaliacao_usuario"): this server sends no e-mail.
 */
package servidor;

import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.nr18.bean.Grupo;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.socket.ObjetoSocket;
import br.com.ixvetor.socket.StatusOperacao;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class SocketExportar {

    /** A file inside a bean: the byte[] field, the field that holds its path, a name when the path has none. */
    private static final class Arquivo {
        final String bytes;
        final String caminho;
        final String nomePadrao;

        Arquivo(String bytes, String caminho, String nomePadrao) {
            this.bytes = bytes;
            this.caminho = caminho;
            this.nomePadrao = nomePadrao;
        }
    }

    private final Loja loja;
    private final SocketSync sync;
    private final SocketSync.Sessao sessao;
    private final ObjetoSocket pedido;
    private final Map<String, Object> parametros;
    private final String idCliente;

    SocketExportar(Loja loja, SocketSync sync, SocketSync.Sessao sessao, ObjetoSocket pedido) {
        this.loja = loja;
        this.sync = sync;
        this.sessao = sessao;
        this.pedido = pedido;
        this.parametros = pedido.getParametros() != null ? pedido.getParametros() : Map.of();
        this.idCliente = sessao.idCliente;
    }

    ObjetoSocket responder() {
        String mensagem = null;
        if (pedido.getObjetos() != null) {
            for (Map.Entry<String, List<?>> e : pedido.getObjetos().entrySet()) {
                String chave = e.getKey() == null ? "" : e.getKey().replaceFirst("^" + SocketImportar.PREFIXO, "");
                List<?> lista = e.getValue() != null ? e.getValue() : List.of();
                String m = tratar(chave, lista);
                if (m != null) {
                    mensagem = m;
                }
            }
        }
        ObjetoSocket r = SocketBeans.resposta(pedido.getVersaoAtual());
        r.setStatusOperacao(StatusOperacao.SUCESSO);
        r.setMsgRetorno(mensagem);
        return r;
    }

    /** Stores one key's list; returns the text for the app, or null for its default. */
    private String tratar(String chave, List<?> lista) {
        switch (chave) {
            case "projeto_novo":
                projetoNovo(lista);
                return null;
            case "obra":
                for (Object o : lista) {
                    if (o instanceof Obra) {
                        salvarObra((Obra) o, null);
                        vincular(((Obra) o).getId().toString());
                    }
                }
                return null;
            case "setor":
                for (Object o : lista) {
                    if (o instanceof Setor) {
                        salvarSetor((Setor) o);
                    }
                }
                return null;
            case "setor_grupo":
                for (Object o : lista) {
                    if (o instanceof Grupo) {
                        salvarSetorGrupo((Grupo) o);
                    }
                }
                return null;
            case "checklist_valor":
                salvarTodos("checklist_valor", lista,
                        new String[]{"imagens", "audios", "anexos", "acoes", "checklist", "setorGrupo", "abaVisivel", "carregado"});
                return null;
            case "checklist_valor_imagem":
                salvarTodos("checklist_valor_imagem", lista, new String[]{"checklistValor"},
                        new Arquivo("imagem", "caminho", "imagem.jpg"));
                return null;
            case "checklist_valor_audio":
                salvarTodos("checklist_valor_audio", lista, new String[0], new Arquivo("audio", "caminho", "audio.3gp"));
                return null;
            case "checklist_valor_anexo":
                salvarTodos("checklist_valor_anexo", lista, new String[0], new Arquivo("arquivo", "caminho", "anexo"));
                return null;
            case "checklist_historico":
                salvarTodos("checklist_historico", lista, new String[]{"setores", "checklistValor", "exportado"},
                        new Arquivo("arquivoAssinaturaExecutor", "caminhoAssinaturaExecutor", "assinatura-executor.png"));
                return null;
            case "checklist_historico_assinatura_encarregados":
                salvarTodos("checklist_historico_assinatura_encarregado", lista, new String[0],
                        new Arquivo("imagem", "caminhoAssinatura", "assinatura-encarregado.png"));
                return null;
            case "rota_seguranca":
                salvarTodos("rota_seguranca", lista, new String[]{"usuarioResponsavel", "exportado"},
                        new Arquivo("arquivoAssinaturaEncarregado", "caminhoAssinaturaEncarregado", "assinatura-encarregado.png"),
                        new Arquivo("arquivoAssinaturaExecutor", "caminhoAssinaturaExecutor", "assinatura-executor.png"));
                return null;
            case "rota_seguranca_item":
                salvarTodos("rota_seguranca_item", lista, new String[]{"acoes", "projeto", "setor", "rotaItemImagens", "rotaItemPdfs", "exportado"});
                return null;
            case "rota_seguranca_item_imagem":
                salvarTodos("rota_seguranca_item_imagem", lista, new String[]{"exportado"}, new Arquivo("arquivo", "caminho", "imagem.jpg"));
                return null;
            case "rota_seguranca_item_pdf":
                salvarTodos("rota_seguranca_item_pdf", lista, new String[0], new Arquivo("arquivo", "caminho", "anexo.pdf"));
                return null;
            case "inspecao_fotografica":
                salvarTodos("inspecao_fotografica", lista, new String[]{"exportado", "qtdeSetores", "qtdeFotos", "qtdeSetoresSemFotos"},
                        new Arquivo("arquivoAssinaturaExecutor", "caminhoAssinaturaExecutor", "assinatura-executor.png"),
                        new Arquivo("arquivoAssinaturaEncarregado", "caminhoAssinaturaEncarregado", "assinatura-encarregado.png"));
                return null;
            case "inspecao_fotografica_assinatura_encarregados":
                salvarTodos("inspecao_fotografica_assinatura_encarregado", lista, new String[0],
                        new Arquivo("imagem", "caminhoAssinatura", "assinatura-encarregado.png"));
                return null;
            case "inspecao_fotografica_item":
                salvarTodos("inspecao_fotografica_item", lista, new String[]{"acoes", "exportado"},
                        new Arquivo("arquivo", "caminhoImagem", "foto.jpg"));
                return null;
            case "gerar_relatorio_checklist":
                return relatorio("checklist", lista);
            case "gerar_relatorio_inspecao_visual":
                return relatorio("inspecao_visual", lista);
            case "gerar_relatorio_inspecao_fotografica":
                return relatorio("inspecao_fotografica", lista);
            case "avaliacao_usuario":
                return avaliacao();
            default:
                // e.g. encarregado/endereco, which the app sends over REST instead
                System.err.println("[socket] exportação: informação ignorada: " + chave);
                return null;
        }
    }

    // ------------------------------------------------------------------ generic upsert with files

    private void salvarTodos(String colecao, List<?> lista, String[] sem, Arquivo... arquivos) {
        for (Object bean : lista) {
            if (bean == null) {
                continue;
            }
            ObjectNode doc = SocketBeans.documento(bean, sem);
            for (Arquivo a : arquivos) {
                guardarArquivo(doc, a);
            }
            if (!doc.hasNonNull("id")) {
                // beans of the app always carry their id; a stable one keeps a re-send an upsert
                doc.put("id", UUID.nameUUIDFromBytes((colecao + doc).getBytes(StandardCharsets.UTF_8)).toString());
            }
            completarProjeto(doc);
            loja.salvar(colecao, idCliente, doc);
        }
    }

    /** Moves the bytes of a[bytes] into the file store; the document keeps the URL and the store's path. */
    private void guardarArquivo(ObjectNode doc, Arquivo a) {
        JsonNode bytes = doc.remove(a.bytes);
        if (bytes == null || bytes.isNull()) {
            return;
        }
        byte[] dados;
        try {
            dados = bytes.binaryValue();
        } catch (IOException e) {
            return;
        }
        if (dados == null || dados.length == 0) {
            return;
        }
        String original = SocketBeans.texto(doc, a.caminho);
        if (original != null && original.startsWith("http")) {
            return; // already sent to the server over REST: that URL stays
        }
        String caminho = loja.guardarArquivo(nomeArquivo(original, doc.path("id").asText(""), a.nomePadrao), dados);
        doc.put(a.caminho, sync.url(caminho));
        doc.put(a.caminho + "Servidor", caminho);
    }

    private static String nomeArquivo(String original, String id, String padrao) {
        String nome = original == null ? "" : original.substring(original.replace('\\', '/').lastIndexOf('/') + 1);
        nome = nome.replaceAll("[^A-Za-z0-9._-]", "_");
        if (nome.isEmpty() || nome.matches("[._]+")) {
            nome = (id.isEmpty() ? "" : id + "-") + padrao;
        }
        return nome;
    }

    /** Records that refer to a project by idProjeto/idObra get the request's project when they lack one. */
    private void completarProjeto(ObjectNode doc) {
        Object projeto = parametros.get("parametro_id_projeto");
        if (projeto == null) {
            return;
        }
        for (String campo : new String[]{"idProjeto", "idObra"}) {
            if (doc.has(campo) && doc.get(campo).isNull()) {
                doc.put(campo, projeto.toString());
            }
        }
    }

    // ------------------------------------------------------------------ projects

    private void projetoNovo(List<?> lista) {
        if (lista.isEmpty() || !(lista.get(0) instanceof Obra) || ((Obra) lista.get(0)).getId() == null) {
            throw new SocketSync.Recusa("Projeto não informado para cadastro.");
        }
        Obra obra = (Obra) lista.get(0);
        UUID idModelo = lista.size() > 1 ? SocketBeans.uuid(lista.get(1)) : null;
        UUID idTipo = lista.size() > 2 ? SocketBeans.uuid(lista.get(2)) : null;
        if (idTipo == null) {
            idTipo = obra.getIdTipoObra();
        }
        String idObra = obra.getId().toString();
        salvarObra(obra, idTipo);
        vincular(idObra);
        if (idModelo == null && idTipo != null) {
            ObjectNode tipo = loja.buscar("tipo_projeto", idCliente, idTipo.toString());
            idModelo = tipo != null ? SocketBeans.uuid(SocketBeans.texto(tipo, "idProjetoModelo")) : null;
        }
        boolean semSetores = loja.listar("setor", idCliente, Map.of("projeto.id", idObra), null).isEmpty()
                && loja.listar("setor", idCliente, Map.of("idObra", idObra), null).isEmpty();
        if (idModelo != null && semSetores && !idModelo.toString().equalsIgnoreCase(idObra)) {
            copiarModelo(idObra, idModelo.toString());
        }
    }

    private void salvarObra(Obra obra, UUID idTipo) {
        if (obra.getId() == null) {
            return;
        }
        Cliente cliente = obra.getCliente();
        String idDoCliente = obra.getIdCliente() != null ? obra.getIdCliente().toString()
                : cliente != null && cliente.getId() != null ? cliente.getId().toString() : null;
        if (cliente != null && cliente.getId() != null && loja.buscar("cliente", idCliente, cliente.getId().toString()) == null) {
            // an employer created on the device along with the project
            ObjectNode docCliente = SocketBeans.documento(cliente, "exported", "senha");
            Cliente principal = cliente.getCliente();
            docCliente.set("cliente", SocketBeans.referencia(principal != null && principal.getId() != null
                    ? principal.getId() : idCliente, principal != null ? principal.getNome() : null));
            loja.salvar("cliente", idCliente, docCliente);
        }
        ObjectNode doc = SocketBeans.documento(obra, "checklistHistorico", "exportado");
        if (idDoCliente != null) {
            doc.put("idCliente", idDoCliente);
            doc.set("cliente", SocketBeans.referencia(idDoCliente, cliente != null ? cliente.getNome() : null));
        }
        if (obra.getIdTipoObra() == null && idTipo != null) {
            doc.put("idTipoObra", idTipo.toString());
        }
        loja.salvar("obra", idCliente, doc);
    }

    /** Links the caller to the project (usuario_projeto), once. */
    private void vincular(String idObra) {
        for (ObjectNode v : loja.listar("usuario_projeto", idCliente, Map.of("idObra", idObra), null)) {
            if (sessao.idUsuario.equalsIgnoreCase(SocketImportar.idUsuarioDe(v))) {
                return;
            }
        }
        ObjectNode vinculo = Loja.JSON.createObjectNode();
        vinculo.put("id", idEstavel(sessao.idUsuario, idObra));
        vinculo.put("idUsuario", sessao.idUsuario);
        vinculo.put("idObra", idObra);
        vinculo.set("usuario", SocketBeans.referencia(sessao.idUsuario, null));
        vinculo.set("obra", SocketBeans.referencia(idObra, null));
        loja.salvar("usuario_projeto", idCliente, vinculo);
    }

    /**
     * Copies the model project's sectors and sector groups (with their checklist models) to the new project.
     * The model is one of the seed's ("obra_modelo", "setor_modelo", "setor_grupo_modelo") or else a project
     * of the tenant. New ids are derived from (new project, model row), so a repeated copy changes nothing.
     */
    private void copiarModelo(String idObra, String idModelo) {
        String colecaoSetor = "setor_modelo";
        String colecaoGrupo = "setor_grupo_modelo";
        if (loja.buscar("obra_modelo", idCliente, idModelo) == null) {
            if (loja.buscar("obra", idCliente, idModelo) == null) {
                System.err.println("[socket] projeto modelo não encontrado: " + idModelo);
                return;
            }
            colecaoSetor = "setor";
            colecaoGrupo = "setor_grupo";
        }
        Map<String, String> setores = new LinkedHashMap<>();
        for (ObjectNode setor : daObra(colecaoSetor, idModelo, "projeto.id", "idObra")) {
            if (!SocketImportar.ativo(setor)) {
                continue;
            }
            String novoId = idEstavel(idObra, setor.get("id").asText());
            setores.put(setor.get("id").asText().toLowerCase(), novoId);
            ObjectNode novo = setor.deepCopy();
            novo.remove(List.of("versao", "exportado"));
            novo.put("id", novoId);
            novo.put("idObra", idObra);
            novo.set("projeto", SocketBeans.referencia(idObra, null));
            novo.put("ativo", true);
            loja.salvar("setor", idCliente, novo);
        }
        for (ObjectNode grupo : daObra(colecaoGrupo, idModelo, "setor.projeto.id", "idObra", "obra.id")) {
            String idSetorModelo = SocketBeans.primeiro(grupo, "idSetor", "setor.id");
            String idSetor = idSetorModelo != null ? setores.get(idSetorModelo.toLowerCase()) : null;
            if (idSetor == null || !SocketImportar.ativo(grupo)) {
                continue;
            }
            ObjectNode novo = grupo.deepCopy();
            novo.remove(List.of("versao", "exportado"));
            novo.put("id", idEstavel(idObra, grupo.get("id").asText()));
            ObjectNode setor = SocketBeans.referencia(idSetor, null);
            setor.set("projeto", SocketBeans.referencia(idObra, null));
            novo.set("setor", setor);
            novo.put("idSetor", idSetor);
            novo.set("obra", SocketBeans.referencia(idObra, null));
            novo.put("idObra", idObra);
            loja.salvar("setor_grupo", idCliente, novo);
        }
    }

    private List<ObjectNode> daObra(String colecao, String idObra, String... caminhos) {
        Map<String, ObjectNode> porId = new LinkedHashMap<>();
        for (String caminho : caminhos) {
            for (ObjectNode doc : loja.listar(colecao, idCliente, Map.of(caminho, idObra), null)) {
                porId.putIfAbsent(doc.path("id").asText(), doc);
            }
        }
        return new ArrayList<>(porId.values());
    }

    private static String idEstavel(String a, String b) {
        return UUID.nameUUIDFromBytes((a.toLowerCase() + "/" + b.toLowerCase()).getBytes(StandardCharsets.UTF_8)).toString();
    }

    // ------------------------------------------------------------------ sectors

    private String projetoDoPedido() {
        Object p = parametros.get("parametro_id_projeto");
        return p != null ? p.toString() : null;
    }

    private void salvarSetor(Setor setor) {
        if (setor.getId() == null) {
            return;
        }
        ObjectNode doc = SocketBeans.documento(setor, "exportado", "itensNI", "itensNA", "itensOK", "itensIN", "itensNC",
                "idUltimoInspecaoFotograficaItem", "quantidadeItensInspecaoFotografica",
                "dataUltimaImagemInspecaoFotografica", "caminhosUltimasImagensInspecaoFotografica");
        String idObra = setor.getIdObra() != null ? setor.getIdObra().toString()
                : setor.getProjeto() != null && setor.getProjeto().getId() != null ? setor.getProjeto().getId().toString()
                : projetoDoPedido();
        if (idObra != null) {
            doc.put("idObra", idObra);
            doc.set("projeto", SocketBeans.referencia(idObra, null));
        }
        loja.salvar("setor", idCliente, doc);
    }

    private void salvarSetorGrupo(Grupo grupo) {
        if (grupo.getId() == null) {
            return;
        }
        ObjectNode doc = SocketBeans.documento(grupo, "exportado", "itensChecklist", "itensOK", "itensNI", "itensNA",
                "itensIN", "itensNC", "obra", "setor", "grupo");
        Setor setor = grupo.getSetor();
        String idSetor = grupo.getIdSetor() != null ? grupo.getIdSetor().toString()
                : setor != null && setor.getId() != null ? setor.getId().toString() : null;
        String idObra = grupo.getIdObra() != null ? grupo.getIdObra().toString()
                : grupo.getObra() != null && grupo.getObra().getId() != null ? grupo.getObra().getId().toString()
                : setor != null && setor.getIdObra() != null ? setor.getIdObra().toString()
                : setor != null && setor.getProjeto() != null && setor.getProjeto().getId() != null ? setor.getProjeto().getId().toString()
                : projetoDoPedido();
        if (idSetor != null) {
            ObjectNode refSetor = SocketBeans.referencia(idSetor, null);
            if (idObra != null) {
                refSetor.set("projeto", SocketBeans.referencia(idObra, null));
            }
            doc.set("setor", refSetor);
            doc.put("idSetor", idSetor);
        }
        if (idObra != null) {
            doc.set("obra", SocketBeans.referencia(idObra, null));
            doc.put("idObra", idObra);
        }
        if (grupo.getGrupo() != null && grupo.getGrupo().getId() != null) {
            ObjectNode completo = SocketBeans.documento(grupo.getGrupo());
            ObjectNode ref = Loja.JSON.createObjectNode();
            for (String campo : new String[]{"id", "descricao", "nomeImagem", "idNr", "idNrOrdem"}) {
                if (completo.hasNonNull(campo)) {
                    ref.set(campo, completo.get(campo));
                }
            }
            JsonNode norma = completo.path("norma");
            if (norma.hasNonNull("id")) {
                ObjectNode refNorma = SocketBeans.referencia(norma.get("id").asText(), null);
                if (norma.hasNonNull("descricao")) {
                    refNorma.put("descricao", norma.get("descricao").asText());
                }
                ref.set("norma", refNorma);
            }
            doc.set("grupo", ref);
            doc.put("idGrupo", grupo.getGrupo().getId().toString());
        }
        loja.salvar("setor_grupo", idCliente, doc);
    }

    // ------------------------------------------------------------------ reports and ratings

    private String relatorio(String tipo, List<?> lista) {
        ObjectNode pedidoRelatorio = Loja.JSON.createObjectNode();
        pedidoRelatorio.put("id", UUID.randomUUID().toString());
        pedidoRelatorio.put("tipo", tipo);
        if (!lista.isEmpty() && lista.get(0) != null) {
            pedidoRelatorio.put("idReferencia", lista.get(0).toString());
        }
        if (projetoDoPedido() != null) {
            pedidoRelatorio.put("idProjeto", projetoDoPedido());
        }
        pedidoRelatorio.set("usuario", usuarioResumido());
        ObjectNode filtros = Loja.JSON.createObjectNode();
        for (String p : new String[]{"parametro_tipo_data", "parametro_data_de", "parametro_data_ate",
                "parametro_considerar_todos_usuarios", "parametro_timezone"}) {
            Object v = parametros.get(p);
            if (v != null) {
                filtros.set(p.substring("parametro_".length()), Loja.JSON.valueToTree(v));
            }
        }
        pedidoRelatorio.set("parametros", filtros);
        pedidoRelatorio.put("dataSolicitacao", SocketBeans.agora());
        pedidoRelatorio.put("situacao", "registrado: este servidor não envia e-mail");
        loja.salvar("relatorio_solicitado", idCliente, pedidoRelatorio);
        return "Exportação realizada com sucesso! O pedido do relatório foi registrado.";
    }

    private String avaliacao() {
        ObjectNode avaliacao = Loja.JSON.createObjectNode();
        avaliacao.put("id", UUID.randomUUID().toString());
        avaliacao.set("usuario", usuarioResumido());
        Object nota = parametros.get("parametro_avaliacao_nota");
        try {
            if (nota != null) {
                avaliacao.put("nota", Double.parseDouble(nota.toString().replace(',', '.')));
            }
        } catch (NumberFormatException e) {
            avaliacao.put("notaTexto", nota.toString());
        }
        Object comentario = parametros.get("parametro_avaliacao_comentario");
        avaliacao.put("comentario", comentario != null ? comentario.toString() : "");
        Object dispositivo = parametros.get("parametro_dispositivo_application_id");
        if (dispositivo != null) {
            avaliacao.put("dispositivo", dispositivo.toString());
        }
        avaliacao.put("data", SocketBeans.agora());
        loja.salvar("avaliacao_usuario", idCliente, avaliacao);
        return "Obrigado pela sua avaliação!";
    }

    private ObjectNode usuarioResumido() {
        ObjectNode u = SocketBeans.referencia(sessao.idUsuario, SocketBeans.texto(sessao.usuario, "nome"));
        String email = SocketBeans.texto(sessao.usuario, "email");
        u.put("email", email != null ? email : SocketBeans.texto(sessao.usuario, "login"));
        return u;
    }
}
