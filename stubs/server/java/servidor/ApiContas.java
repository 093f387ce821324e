/*
 * Backend replacement (stubs/server): accounts on the REST side. Registration (POST v2/cadastro: the user and
 * its principal client, on trial), login (POST v2/login: the token's user with its client and permissions;
 * a first Google/SSO sign-in registers the user), the SSO provider of an e-mail domain, the tenant's users
 * (list, read, upsert, own profile, account deletion), client parameters and referral codes. Users live in
 * the store's "usuario" collection with their client embedded, clients in "cliente" (tenant = principal id).
 */
package servidor;

import br.com.ixvetor.nr18.bean.Permissao;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import servidor.Http.Falha;
import servidor.Http.Pedido;
import servidor.Http.Resposta;

class ApiContas {

    /** Fields of a user that the user (or the tenant's admin) may change through the app. */
    private static final List<String> CAMPOS_USUARIO = List.of("nome", "cargo", "celular", "cpf", "email",
            "verificacaoContratoLicenca", "metaIpsMensal", "lider", "aceitouComunicacao", "excluidoEm", "ativo");

    /** Fields of a client that its user may change from the profile screens. */
    private static final List<String> CAMPOS_CLIENTE = List.of("nome", "telefone", "areaAtuacao", "numeroColaborador");

    private static final SecureRandom SORTEIO = new SecureRandom();

    private final ApiRest api;
    private final Loja loja;

    ApiContas(ApiRest api) {
        this.api = api;
        this.loja = api.loja;
    }

    void registrar() {
        api.rota("POST", "v2/cadastro", true, p -> Resposta.json(criarConta(p.objeto(), "password")));
        api.rota("POST", "v2/login", true, this::login);
        api.rota("POST", "v1/auth", true, this::login);
        api.rota("GET", "v2/cadastro/sso/{chave}", true, this::sso);

        api.rota("GET", "v2/usuarios", false, p -> {
            List<ObjectNode> docs = api.consultar(p, "usuario", ApiRest.filtros(p), ApiRest.versao(p));
            return api.responderLista(p, docs, ApiRest.Formato.V2, u -> completo(u, p.idCliente));
        });
        api.rota("GET", "v2/usuarios/{id}", false, p -> {
            ObjectNode u = loja.buscar("usuario", p.idCliente, p.param("id"));
            if (u == null) {
                throw new Falha(404, "Usuário não encontrado");
            }
            return Resposta.json(completo(u, p.idCliente));
        });
        api.rota("POST", "v2/usuarios", false, this::salvarUsuario);
        api.rota("PUT", "v1/usuario", false, this::salvarPerfil);
        api.rota("DELETE", "v2/usuarios/excluir_conta/{id}/{uid}", false, this::excluirConta);

        api.rota("GET", "v2/parametros_cliente/localizar_por_cliente_e_codigo", false, this::parametro);
        api.rota("GET", "v2/parametros_cliente/localizarPorClienteOuPrincipalECodigo", false, this::parametro);

        api.rota("PUT", "v1/promocoes/{codigo}/usuarios", false, this::promocao);
    }

    // ---------------------------------------------------------------- registration and login

    /**
     * Creates the user and its principal client: registered now, on trial for the days the server settings
     * give, subscription not active. The account owner gets every permission the app knows.
     */
    synchronized ObjectNode criarConta(ObjectNode enviado, String provedor) {
        String login = texto(enviado, "login");
        if (login == null) {
            login = texto(enviado, "email");
        }
        if (login == null || !login.contains("@")) {
            throw new Falha(400, "Informe um e-mail válido para o cadastro");
        }
        login = login.trim();
        if (porLogin(login) != null) {
            throw new Falha(409, "Já existe um usuário cadastrado com o e-mail " + login);
        }
        String nome = texto(enviado, "nome") != null ? texto(enviado, "nome") : login;
        JsonNode clienteEnviado = enviado.path("cliente");

        String idCliente = idNovo(clienteEnviado.path("id").asText(null), "cliente");
        ObjectNode cliente = Loja.JSON.createObjectNode();
        cliente.put("id", idCliente);
        cliente.put("nome", texto(clienteEnviado, "nome") != null ? texto(clienteEnviado, "nome") : nome);
        cliente.put("email", texto(clienteEnviado, "email") != null ? texto(clienteEnviado, "email") : login);
        if (texto(clienteEnviado, "telefone") != null) {
            cliente.put("telefone", texto(clienteEnviado, "telefone"));
        }
        for (String campo : List.of("areaAtuacao", "numeroColaborador")) {
            if (texto(clienteEnviado, campo) != null) {
                cliente.put(campo, texto(clienteEnviado, campo));
            }
        }
        cliente.put("dataCadastro", agora());
        cliente.put("diasTeste", configuracao().path("diasTeste").asInt(14));
        cliente.put("assinaturaAtiva", false);
        cliente = loja.salvar("cliente", idCliente, cliente);

        ObjectNode usuario = Loja.JSON.createObjectNode();
        usuario.put("id", idNovo(enviado.path("id").asText(null), "usuario"));
        usuario.put("login", login);
        usuario.put("email", texto(enviado, "email") != null ? texto(enviado, "email") : login);
        usuario.put("nome", nome);
        for (String campo : List.of("celular", "cpf", "cargo", "utmSource", "utmMedium", "utmCampaign")) {
            if (texto(enviado, campo) != null) {
                usuario.put(campo, texto(enviado, campo));
            }
        }
        if (enviado.has("aceitouComunicacao")) {
            usuario.set("aceitouComunicacao", enviado.get("aceitouComunicacao"));
        }
        usuario.put("ativo", true);
        usuario.put("providerId", provedor);
        usuario.put("codigoIndicacao", novoCodigoIndicacao());
        usuario.set("cliente", cliente);
        usuario.put("idCliente", idCliente);
        ArrayNode permissoes = usuario.putArray("permissoes");
        todasPermissoes().forEach(c -> permissoes.addObject().put("codigo", c));
        return completo(loja.salvar("usuario", idCliente, usuario), idCliente);
    }

    private Resposta login(Pedido p) {
        JsonNode claims = Contas.claims(p.cabecalho("Authorization"));
        if (claims == null || !claims.hasNonNull("email")) {
            throw new Falha(401, "Token inválido");
        }
        ObjectNode usuario = Contas.usuarioDoToken(loja, p.cabecalho("Authorization"));
        String provedor = claims.path("sign_in_provider").asText("password");
        if (usuario == null) {
            if (provedor.isEmpty() || provedor.equals("password")) {
                throw new Falha(401, "Usuário não cadastrado");
            }
            // first sign-in by Google or SSO: registered as v2/cadastro would
            ObjectNode novo = Loja.JSON.createObjectNode();
            novo.put("login", claims.get("email").asText());
            if (claims.hasNonNull("name") && !claims.get("name").asText().isBlank()) {
                novo.put("nome", claims.get("name").asText());
            }
            return Resposta.json(criarConta(novo, provedor));
        }
        if (!ativo(usuario)) {
            throw new Falha(401, "Usuário inativo");
        }
        String idCliente = Contas.idCliente(usuario);
        if (!provedor.equals(usuario.path("providerId").asText())) {
            usuario.put("providerId", provedor);
            usuario = loja.salvar("usuario", idCliente, usuario);
        }
        return Resposta.json(completo(usuario, idCliente));
    }

    /** Plain text: the provider configured for the e-mail's domain (key = Base64 of the e-mail), or empty. */
    private Resposta sso(Pedido p) {
        String email;
        try {
            email = new String(Base64.getDecoder().decode(p.param("chave").trim()), StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException e) {
            try {
                email = new String(Base64.getUrlDecoder().decode(p.param("chave").trim()), StandardCharsets.UTF_8).trim();
            } catch (IllegalArgumentException e2) {
                throw new Falha(400, "Chave inválida");
            }
        }
        String dominio = email.substring(email.lastIndexOf('@') + 1).toLowerCase(Locale.ROOT);
        for (JsonNode sso : configuracao().path("sso")) {
            if (dominio.equalsIgnoreCase(sso.path("dominio").asText())) {
                return Resposta.texto(200, sso.path("provedor").asText(""));
            }
        }
        return Resposta.texto(200, "");
    }

    // ---------------------------------------------------------------- users of the tenant

    /** POST v2/usuarios: upsert by the app's id within the tenant (new users, or the user's own changes). */
    private synchronized Resposta salvarUsuario(Pedido p) {
        ObjectNode enviado = p.objeto();
        String id = texto(enviado, "id");
        ObjectNode atual = id == null ? null : loja.buscar("usuario", p.idCliente, id);
        if (atual != null) {
            atualizar(p, atual, enviado);
            return Resposta.json(Loja.JSON.createObjectNode().put("id", id));
        }
        if (id != null && loja.todos("usuario").stream().anyMatch(u -> id.equals(u.path("id").asText()))) {
            throw new Falha(403, "O usuário " + id + " não pertence ao seu cliente");
        }
        String login = texto(enviado, "login");
        if (login == null) {
            throw new Falha(400, "Informe o login do usuário");
        }
        if (porLogin(login) != null) {
            throw new Falha(409, "Já existe um usuário com o login " + login);
        }
        ObjectNode novo = Loja.JSON.createObjectNode();
        novo.put("id", id != null ? id : UUID.randomUUID().toString());
        novo.put("login", login.trim());
        for (String campo : CAMPOS_USUARIO) {
            if (enviado.has(campo)) {
                novo.set(campo, enviado.get(campo));
            }
        }
        if (!novo.hasNonNull("email")) {
            novo.put("email", login.trim());
        }
        if (!novo.has("ativo")) {
            novo.put("ativo", true);
        }
        ObjectNode cliente = clienteDoTenant(p, enviado.path("cliente").path("id").asText(null));
        novo.set("cliente", cliente);
        novo.put("idCliente", cliente.path("id").asText());
        novo.put("codigoIndicacao", novoCodigoIndicacao());
        // a new user gets the permissions asked for, within those of whoever creates it
        Set<Integer> doCriador = codigos(p.usuario);
        ArrayNode permissoes = novo.putArray("permissoes");
        new TreeSet<>(codigos(enviado)).stream().filter(doCriador::contains)
                .forEach(c -> permissoes.addObject().put("codigo", c));
        loja.salvar("usuario", p.idCliente, novo);
        return Resposta.json(Loja.JSON.createObjectNode().put("id", novo.get("id").asText()));
    }

    /** PUT v1/usuario: the caller's own profile, and the profile fields of its client. */
    private synchronized Resposta salvarPerfil(Pedido p) {
        ObjectNode enviado = p.objeto();
        String id = p.usuario.path("id").asText();
        if (enviado.hasNonNull("id") && !id.equals(enviado.get("id").asText())) {
            throw new Falha(403, "Só é possível alterar o próprio usuário");
        }
        atualizar(p, loja.buscar("usuario", p.idCliente, id), enviado);
        return Resposta.vazia();
    }

    private void atualizar(Pedido p, ObjectNode atual, ObjectNode enviado) {
        for (String campo : CAMPOS_USUARIO) {
            if (enviado.has(campo)) {
                atual.set(campo, enviado.get(campo));
            }
        }
        String login = texto(enviado, "login");
        if (login != null && !login.equalsIgnoreCase(atual.path("login").asText())) {
            if (porLogin(login) != null) {
                throw new Falha(409, "Já existe um usuário com o login " + login);
            }
            atual.put("login", login.trim());
        }
        String idClienteAtual = atual.path("cliente").path("id").asText(null);
        String idClienteEnviado = enviado.path("cliente").path("id").asText(null);
        if (idClienteEnviado != null && !idClienteEnviado.equals(idClienteAtual)) {
            ObjectNode outro = loja.buscar("cliente", p.idCliente, idClienteEnviado);
            if (outro == null) {
                throw new Falha(403, "Cliente " + idClienteEnviado + " não pertence ao seu cliente");
            }
            idClienteAtual = idClienteEnviado;
        }
        // the profile screens edit the user's own client (area, team size, name, phone)
        boolean proprio = atual.path("id").asText().equals(p.usuario.path("id").asText());
        if (proprio && idClienteAtual != null && idClienteAtual.equals(idClienteEnviado)) {
            ObjectNode cliente = loja.buscar("cliente", p.idCliente, idClienteAtual);
            if (cliente != null) {
                boolean mudou = false;
                for (String campo : CAMPOS_CLIENTE) {
                    JsonNode valor = enviado.path("cliente").get(campo);
                    if (valor != null && !valor.isNull() && !valor.equals(cliente.get(campo))) {
                        cliente.set(campo, valor);
                        mudou = true;
                    }
                }
                if (mudou) {
                    loja.salvar("cliente", p.idCliente, cliente);
                }
            }
        }
        if (idClienteAtual != null) {
            ObjectNode cliente = clienteCompleto(idClienteAtual, p.idCliente);
            if (cliente != null) {
                atual.set("cliente", cliente);
                atual.put("idCliente", idClienteAtual);
            }
        }
        loja.salvar("usuario", p.idCliente, atual);
    }

    /** DELETE v2/usuarios/excluir_conta/{id}/{uid}: only the caller's own account (id and sign-in uid). */
    private synchronized Resposta excluirConta(Pedido p) {
        String uid = p.claims == null ? null : p.claims.path("user_id").asText(p.claims.path("sub").asText(null));
        if (!p.param("id").equals(p.usuario.path("id").asText()) || uid == null || !uid.equals(p.param("uid"))) {
            throw new Falha(403, "Só é possível excluir a própria conta");
        }
        loja.excluir("usuario", p.param("id"));
        return Resposta.vazia();
    }

    // ---------------------------------------------------------------- parameters and referrals

    /** The client's parameter by code, else the principal client's, else the default of the seed, else 404. */
    private Resposta parametro(Pedido p) {
        String idCliente = p.query("idCliente");
        int codigo;
        try {
            codigo = Integer.parseInt(p.query("codigo"));
        } catch (RuntimeException e) {
            throw new Falha(400, "Código de parâmetro inválido");
        }
        ObjectNode padrao = null;
        for (ObjectNode d : loja.listar("parametros", p.idCliente, Map.of("codigo", String.valueOf(codigo)), null)) {
            padrao = d;
        }
        ObjectNode valor = null;
        for (String cliente : new String[]{idCliente, p.idCliente}) {
            if (cliente == null || valor != null) {
                continue;
            }
            List<ObjectNode> achados = loja.listar("parametros_cliente", p.idCliente,
                    Map.of("cliente.id", cliente, "parametroPadrao.codigo", String.valueOf(codigo)), null);
            if (!achados.isEmpty()) {
                valor = achados.get(achados.size() - 1);
            }
        }
        if (valor == null && padrao == null) {
            throw new Falha(404, "Parâmetro " + codigo + " não encontrado");
        }
        ObjectNode saida = Loja.JSON.createObjectNode();
        if (valor != null) {
            saida.put("id", valor.path("id").asText());
            saida.set("cliente", Loja.JSON.createObjectNode().put("id", valor.path("cliente").path("id").asText()));
            saida.set("valor", valor.get("valor"));
        } else {
            saida.put("id", UUID.nameUUIDFromBytes((idCliente + ":" + codigo).getBytes(StandardCharsets.UTF_8)).toString());
            saida.set("cliente", Loja.JSON.createObjectNode().put("id", idCliente != null ? idCliente : p.idCliente));
            saida.set("valor", padrao.get("valorPadrao"));
        }
        ObjectNode parametroPadrao = Loja.JSON.createObjectNode();
        parametroPadrao.put("codigo", codigo);
        if (padrao != null) {
            parametroPadrao.set("descricao", padrao.get("descricao"));
            parametroPadrao.set("tipo", padrao.get("tipo"));
        }
        if (valor != null && valor.path("parametroPadrao").hasNonNull("tipo")) {
            parametroPadrao.set("tipo", valor.path("parametroPadrao").get("tipo"));
        }
        saida.set("parametroPadrao", parametroPadrao);
        return Resposta.json(saida);
    }

    /** PUT v1/promocoes/{codigo}/usuarios (body: the user's id): records the redemption for the code's owner. */
    private synchronized Resposta promocao(Pedido p) {
        String codigo = p.param("codigo");
        ObjectNode dono = loja.todos("usuario").stream()
                .filter(u -> codigo.equalsIgnoreCase(u.path("codigoIndicacao").asText()))
                .findFirst().orElseThrow(() -> new Falha(404, "Código de indicação não encontrado: " + codigo));
        String idUsuario;
        JsonNode corpo = p.corpo.length == 0 ? null : p.json();
        idUsuario = corpo != null && corpo.isTextual() ? corpo.asText() : p.usuario.path("id").asText();
        if (idUsuario.equals(dono.path("id").asText())) {
            throw new Falha(400, "Não é possível usar o próprio código de indicação");
        }
        ObjectNode registro = Loja.JSON.createObjectNode();
        registro.put("id", UUID.nameUUIDFromBytes((codigo + ":" + idUsuario).getBytes(StandardCharsets.UTF_8)).toString());
        registro.put("codigo", dono.path("codigoIndicacao").asText());
        registro.set("usuarioIndicador", Loja.JSON.createObjectNode().put("id", dono.path("id").asText()));
        registro.set("usuario", Loja.JSON.createObjectNode().put("id", idUsuario).put("login", p.usuario.path("login").asText()));
        registro.put("dataResgate", agora());
        loja.salvar("promocoes", Contas.idCliente(dono), registro);
        return Resposta.vazia();
    }

    // ---------------------------------------------------------------- helpers

    /** The user as the app reads it: current client (and principal) from the store, no password. */
    ObjectNode completo(ObjectNode usuario, String idCliente) {
        ObjectNode u = usuario.deepCopy();
        u.remove("senha");
        u.remove("senhaCadastro");
        u.remove("versao");
        String id = u.path("cliente").path("id").asText(null);
        ObjectNode cliente = id == null ? null : clienteCompleto(id, idCliente);
        if (cliente == null && u.path("cliente").isObject()) {
            cliente = (ObjectNode) u.get("cliente");
            sanear(cliente);
        }
        if (cliente != null) {
            u.set("cliente", cliente);
            u.put("idCliente", cliente.path("id").asText());
        }
        if (!u.has("permissoes")) {
            u.putArray("permissoes");
        }
        return u;
    }

    /** A client from the store with its principal embedded (one level), as Usuario.cliente carries it. */
    ObjectNode clienteCompleto(String id, String idCliente) {
        ObjectNode cliente = loja.buscar("cliente", idCliente, id);
        if (cliente == null) {
            return null;
        }
        String idPrincipal = cliente.path("cliente").path("id").asText(null);
        if (idPrincipal != null && !idPrincipal.equals(id)) {
            ObjectNode principal = loja.buscar("cliente", idCliente, idPrincipal);
            if (principal != null) {
                principal.remove("cliente");
                sanear(principal);
                cliente.set("cliente", principal);
            }
        } else {
            cliente.remove("cliente");
        }
        sanear(cliente);
        return cliente;
    }

    /** The trial check of the app stays in force: never assinaturaAtiva true, never a principal without dataCadastro. */
    private void sanear(ObjectNode cliente) {
        cliente.remove("senha");
        cliente.remove("versao");
        cliente.put("assinaturaAtiva", false);
        if (ApiRest.nulo(cliente.get("cliente")) && ApiRest.nulo(cliente.get("dataCadastro"))) {
            ObjectNode guardado = loja.buscar("cliente", cliente.path("id").asText(), cliente.path("id").asText());
            String data = agora();
            if (guardado != null) {
                guardado.put("dataCadastro", data);
                if (!guardado.hasNonNull("diasTeste")) {
                    guardado.put("diasTeste", configuracao().path("diasTeste").asInt(14));
                }
                loja.salvar("cliente", guardado.path("id").asText(), guardado);
            }
            cliente.put("dataCadastro", data);
        }
        if (ApiRest.nulo(cliente.get("cliente")) && ApiRest.nulo(cliente.get("diasTeste"))) {
            cliente.put("diasTeste", configuracao().path("diasTeste").asInt(14));
        }
    }

    /** A client of the tenant by id (with its principal), or the caller's own client. */
    private ObjectNode clienteDoTenant(Pedido p, String id) {
        ObjectNode cliente = id == null ? null : clienteCompleto(id, p.idCliente);
        if (cliente == null) {
            String proprio = p.usuario.path("cliente").path("id").asText(p.idCliente);
            cliente = clienteCompleto(proprio, p.idCliente);
        }
        if (cliente == null) {
            throw new Falha(500, "Cliente do usuário não encontrado");
        }
        return cliente;
    }

    static boolean ativo(JsonNode usuario) {
        return usuario.path("ativo").asBoolean(true) && ApiRest.nulo(usuario.get("excluidoEm"));
    }

    ObjectNode porLogin(String login) {
        return loja.todos("usuario").stream()
                .filter(u -> login.trim().equalsIgnoreCase(u.path("login").asText()))
                .findFirst().orElse(null);
    }

    /** The server settings of the seed ("configuracoes", id "servidor"). */
    JsonNode configuracao() {
        ObjectNode c = loja.buscar("configuracoes", null, "servidor");
        return c != null ? c : Loja.JSON.createObjectNode();
    }

    /** Every permission code named by the app's bean.Permissao. */
    static Set<Integer> todasPermissoes() {
        Set<Integer> codigos = new TreeSet<>();
        for (Field f : Permissao.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
                try {
                    codigos.add(f.getInt(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return codigos;
    }

    private static Set<Integer> codigos(JsonNode usuario) {
        Set<Integer> codigos = new TreeSet<>();
        for (JsonNode p : usuario.path("permissoes")) {
            if (p.path("codigo").canConvertToInt()) {
                codigos.add(p.path("codigo").asInt());
            }
        }
        return codigos;
    }

    private String idNovo(String proposto, String colecao) {
        if (proposto != null) {
            try {
                UUID.fromString(proposto);
                if (loja.todos(colecao).stream().noneMatch(d -> proposto.equals(d.path("id").asText()))) {
                    return proposto;
                }
            } catch (IllegalArgumentException e) {
                // not a UUID: a new one is made
            }
        }
        return UUID.randomUUID().toString();
    }

    private String novoCodigoIndicacao() {
        String alfabeto = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                sb.append(alfabeto.charAt(SORTEIO.nextInt(alfabeto.length())));
            }
            String codigo = sb.toString();
            if (loja.todos("usuario").stream().noneMatch(u -> codigo.equals(u.path("codigoIndicacao").asText()))) {
                return codigo;
            }
        }
    }

    static String texto(JsonNode no, String campo) {
        JsonNode v = no.get(campo);
        return v == null || v.isNull() || v.asText().isBlank() ? null : v.asText();
    }

    /** Now, in the app's date-time format ("yyyy-MM-dd'T'HH:mm:ss.SSSZ"), which every Date field reads. */
    static String agora() {
        return data(new Date());
    }

    static String data(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(d);
    }
}
