/*
 * Builds the string keys, and holds the constant names and int codes, used to label stored values,
 * passed parameters and requests. Most builders append a suffix to a base name so that one setting
 * is kept apart for each logged-in user, each selected project or each client. The three private
 * suffix helpers read that scope from Moblean's static state on every call, and nothing is cached.
 * The same builder therefore returns a different key once the login or the selected project
 * changes, so callers should rebuild a key each time they use it rather than keep it. The other
 * members are plain constants with no logic.
 */
package br.com.ixvetor.utils;

import br.com.ixvetor.nr18.activity.Moblean;

import java.util.UUID;

public class Preferencias {
    /**
     * Returns the logged-in user's id as text from Funcoes.getStringUUID, or an empty suffix when
     * nobody is logged in, so user-scoped keys fall back to their bare base name before login.
     * Example: getVersaoGrupo() yields "parametro_versao_grupo" with no user, and after login the
     * same text followed by that user's id string.
     */
    private static String getUsuarioLogadoSuffix() {
        // The login check comes first so that getUsuarioLogado() is only dereferenced when a user
        // exists.
        if (!Moblean.isUsuarioLogado()) {
            return "";
        }

        return Funcoes.getStringUUID(Moblean.getUsuarioLogado().getId());
    }

    /**
     * Scopes by the client that owns the selected project, not by the logged-in client used in
     * getParametroCliente(String). The test is on the project's own id, but the suffix comes from
     * getIdCliente(). Unlike the other two helpers it does not check login, and
     * getProjetoSelecionado() is dereferenced directly, so it must return an object whenever this
     * runs.
     */
    private static String getClienteProjetoSuffix() {
        if (Moblean.getProjetoSelecionado().getId() != null) {
            return Funcoes.getStringUUID(Moblean.getProjetoSelecionado().getIdCliente());
        }
        return "";
    }

    /**
     * Requires both a logged-in user and a selected project id; if either is missing the suffix is
     * empty and project-scoped keys collapse to their base name. Reading the id once into a local
     * makes the null test and the converted value come from the same call.
     */
    private static String getProjetoSelecionadoSuffix() {
        UUID idProjetoSelecionado = Moblean.getIdProjetoSelecionado();
        if (Moblean.isUsuarioLogado() && idProjetoSelecionado != null) {
            return Funcoes.getStringUUID(idProjetoSelecionado);
        }
        return "";
    }

    /**
     * Base name for the key from getEmployeePpeGroupVersion; go through that getter rather than
     * this constant whenever the key must differ per project.
     */
    public static final String PARAMETER_EMPLOYEE_PPE_GROUP_VERSION = "parameter_employee_ppe_group_version";

    public static String getEmployeePpeGroupVersion() {
        return PARAMETER_EMPLOYEE_PPE_GROUP_VERSION + getProjetoSelecionadoSuffix();
    }

    /**
     * Used as they stand, the constants from here down to PARAMETRO_VERSAO carry no user or
     * project suffix, so each names a single key for every user and project.
     */
    public static final String TOKEN = "token";
    public static final String TOKEN_TIMESTAMP = "token_timestamp";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String TOKEN_VENCIDO = "token_vencido";
    public static final String CONEXAO_SEGURA = "host-conexao-segura";
    public static final String HOST_API = "host_api";
    public static final String HOST_SOCKET = "host_socket";
    public static final String EXIBIR_BOAS_VINDAS = "exibirBoasVindas";
    public static final String CAMINHO_ARQUIVO = "caminho_arquivo";
    public static final String CAMINHO_ASSINATURA = "caminho_assinatura";
    public static final String IMPORTACAO_CARREGAR_ATUALIZACAO = "importacao_carregar_atualizacao";
    public static final String IMPORTACAO_MAIS_OPCOES = "importacao_mais_opcoes";
    public static final String ASSINATURA_EXECUTOR = "assinatura_executor";

    public static final String PARAMETRO_DATA_DE = "parametro_data_de";
    public static final String PARAMETRO_DATA_ATE = "parametro_data_ate";
    public static final String PARAMETRO_TIPO_DATA = "parametro_tipo_data";

    public static final String PARAMETRO_TOKEN = "parametro_token";
    public static final String PARAMETRO_DISPOSITIVO_APPLICATION_ID = "parametro_dispositivo_application_id";
    public static final String PARAMETRO_TIMEZONE = "parametro_timezone";

    public static final String PARAMETRO_VERSAO = "parametro_versao";



    /**
     * Base for getTimestampConfiguracaoChecklistAlteradaProjeto, which scopes it to the selected
     * project.
     */
    public static final String TIMESTAMP_CONFIGURACAO_CHECKLIST_ALTERADA = "timestamp_configuracao_checklist_alterada";

    public static String getTimestampConfiguracaoChecklistAlteradaProjeto() {
        return TIMESTAMP_CONFIGURACAO_CHECKLIST_ALTERADA + getProjetoSelecionadoSuffix();
    }

    public static final String PARAMETRO_VERSAO_GRUPO = "parametro_versao_grupo";

    /**
     * The group version is scoped per user, whereas getVersaoSetorGrupoProjeto scopes the
     * sector-group version per project; the two scopes are chosen independently.
     */
    public static String getVersaoGrupo() {
        return PARAMETRO_VERSAO_GRUPO + getUsuarioLogadoSuffix();
    }

    public static final String PARAMETRO_VERSAO_NOTIFICACAO = "parametro_versao_notificacao";

    public static String getParametroVersaoNotificacaoUsuario() {
        return PARAMETRO_VERSAO_NOTIFICACAO + getUsuarioLogadoSuffix();
    }

    /**
     * The value is "parametro_encarregado", without the word versao that the constant's name
     * contains, so match stored keys by the string value rather than by the name.
     */
    public static final String PARAMETRO_VERSAO_ENCARREGADO = "parametro_encarregado";

    public static String getParametroVersaoEncarregado() {
        return PARAMETRO_VERSAO_ENCARREGADO + getUsuarioLogadoSuffix();
    }


    public static final String PARAMETRO_CLIENTE = "parametro_cliente";

    /**
     * The String overload takes the whole base name from the caller and appends the logged-in
     * client's id from Moblean.getClienteLogado(), with no PARAMETRO_CLIENTE prefix. Java picks
     * this overload or the Integer one by the argument's static type, so a String name and an
     * Integer code select both a different prefix and a different client.
     */
    public static String getParametroCliente(String nomeCampo) {
        return nomeCampo + Funcoes.getStringUUID(Moblean.getClienteLogado().getId());
    }

    public static final String PARAMETRO_CHECKLIST_NOVO_COPIADO = "parametro_checklist_novo_copiado";

    /**
     * A method body may use a static field declared later in the class;
     * PARAMETRO_VERSAO_SETOR_GRUPO is also a compile-time constant, so its value is inlined here.
     * The same holds for getEscolhaAposChecklist further down.
     */
    public static String getVersaoSetorGrupoProjeto() {
        return PARAMETRO_VERSAO_SETOR_GRUPO + getProjetoSelecionadoSuffix();
    }

    public static final String PARAMETRO_VERSAO_SETOR_GRUPO = "parametro_versao_setor_grupo";

    /**
     * The id is appended exactly as passed, with no separator and no user or project scope.
     * Through string concatenation a null argument becomes the text "null", giving
     * "parametro_versao_tabela_personalizadanull".
     */
    public static String getVersaoTabelaPersonalizada(String idTabelaPersonalizada) {
        return "parametro_versao_tabela_personalizada" + idTabelaPersonalizada;
    }

    public static final String PARAMETRO_VERSAO_CHECKLIST_TIPO_RESPOSTA = "parametro_versao_checklist_tipo_resposta";

    public static String getVersaoChecklistTipoResposta() {
        return PARAMETRO_VERSAO_CHECKLIST_TIPO_RESPOSTA + getProjetoSelecionadoSuffix();
    }

    public static final String PARAMETRO_AMBIENTE = "parametro_ambiente";

    /**
     * Joins three parts with no separator: the prefix, the Integer as rendered by string
     * concatenation (null gives "null"), and the UUID's standard hyphenated text. Example:
     * nomeCampo 7 gives "parametro_ambiente7" followed by the 36-character id. A null idAmbiente
     * throws NullPointerException from toString().
     */
    public static String getParametroAmbiente(Integer nomeCampo, UUID idAmbiente) {
        return PARAMETRO_AMBIENTE + nomeCampo + idAmbiente.toString();
    }

    /**
     * Scopes by the principal client, as getParametroVersaoNorma, getVersaoCategoriaDesvios and
     * getServiceOrderVersionEmployer also do, rather than by the logged-in client or by the
     * project's client.
     */
    public static String getParametroClientePrincipal(Integer nomeCampo) {
        return PARAMETRO_CLIENTE + nomeCampo + Funcoes.getStringUUID(Moblean.getClientePrincipal().getId());
    }

    /**
     * A generic builder for callers that supply their own base name. It returns nomeCampo
     * unchanged when no user is logged in or no project is selected, following
     * getProjetoSelecionadoSuffix.
     */
    public static String getParametroProjeto(String nomeCampo) {
        return nomeCampo + getProjetoSelecionadoSuffix();
    }

    /**
     * The same pattern scoped to the logged-in user; with nobody logged in it returns nomeCampo
     * unchanged.
     */
    public static String getParametroUsuario(String nomeCampo) {
        return nomeCampo + getUsuarioLogadoSuffix();
    }

    /**
     * The Integer overload prefixes PARAMETRO_CLIENTE and appends the client of the selected
     * project. Example: code 2 with a project whose id is null gives "parametro_cliente2"; once a
     * project has an id, its client's id string follows the 2.
     */
    public static String getParametroCliente(Integer nomeCampo) {
        return PARAMETRO_CLIENTE + nomeCampo + getClienteProjetoSuffix();
    }

    /**
     * The base name is written inline rather than held in a constant, so no other member shares
     * it. Changing the literal changes every key produced here, and a lookup by the new key will
     * not match one made with the old text.
     */
    public static String getParametroVersaoNorma() {
        return "parametro_versao_norma" + Funcoes.getStringUUID(Moblean.getClientePrincipal().getId());
    }

    /**
     * From here the constants are used as they stand. PARAMETRO_VERSAO_CONDICAO_AMBIENTAL also
     * serves as the base for getParametroVersaoCondicaoAmbientalProjeto.
     */
    public static final String PARAMETRO_CONSIDERAR_TODOS_USUARIOS = "parametro_considerar_todos_usuarios";

    public static final String PARAMETRO_USUARIO_LOGADO = "parametro_usuario_logado";

    public static final String PARAMETRO_TODOS_CLIENTES = "parametro_todos_clientes";

    public static final String PARAMETRO_VERSAO_CONDICAO_AMBIENTAL = "parametro_versao_condicao_ambiental";

    public static final String PARAMETRO_VERSAO_CATEGORIA_DESVIOS = "parametro_versao_categoria_desvios";

    public static String getVersaoCategoriaDesvios() {
        return PARAMETRO_VERSAO_CATEGORIA_DESVIOS + Funcoes.getStringUUID(Moblean.getClientePrincipal().getId());
    }

    public static final String PARAMETRO_VERSAO_AMBIENTE = "parametro_versao_ambiente";

    /**
     * With an environment id the key is scoped to that environment. With null it falls back to the
     * logged-in user's suffix, and to the bare "parametro_versao_ambiente" when nobody is logged
     * in. Per-environment and per-user keys share this one base and are told apart only by the id
     * that follows it.
     */
    public static String getVersaoSetor(UUID idAmbiente) {
        return PARAMETRO_VERSAO_AMBIENTE + (idAmbiente != null ? Funcoes.getStringUUID(idAmbiente) : getUsuarioLogadoSuffix());
    }

    /**
     * Scoped by the logged-in client, like getParametroCliente(String), so
     * Moblean.getClienteLogado() must return an object when this is called.
     */
    public static String getParametroVersaoTreinamentoCliente() {
        return "parametro_versao_treinamento" + Funcoes.getStringUUID(Moblean.getClienteLogado().getId());
    }

    public static final String PARAMETRO_ID_CONDICAO_AMBIENTAL_FATOR_RISCO = "parametro_id_condicao_ambiental_fator_risco";

    /**
     * Both builders take a GHE id string and append it as given. Although their names mention the
     * project, neither adds the project suffix, and the worker version is keyed by the GHE id as
     * well.
     */
    public static String getParametroVersaoGheProjeto(String idGhe) {
        return "parametro_versao_ghe" + idGhe;
    }

    public static String getParametroVersaoTrabalhadorProjeto(String idGhe) {
        return "parametro_versao_trabalhador" + idGhe;
    }

    /**
     * The IPS, action, EPC, EPI control, environmental condition, accident, visual inspection,
     * completed training and photo inspection version keys all use the project scope from
     * getProjetoSelecionadoSuffix, so each project keeps its own value.
     */
    public static String getParametroVersaoIpsProjeto() {
        return "parametro_versao_ips" + getProjetoSelecionadoSuffix();
    }

    public static String getParametroVersaoAcaoProjeto() {
        return "parametro_versao_acao" + getProjetoSelecionadoSuffix();
    }

    /**
     * Unlike its project-scoped neighbours, the monthly IPS goal version is scoped per user.
     */
    public static String getParametroVersaoIpsMetaMes() {
        return "parametro_versao_ips_meta_mes" + getUsuarioLogadoSuffix();
    }

    public static String getParametroVersaoEpcProjeto() {
        return "parametro_versao_epc" + getProjetoSelecionadoSuffix();
    }

    public static final String PARAMETRO_VERSAO_CONTROLE_EPI = "parametro_versao_controle_epi";

    public static String getVersaoControleEpiProjeto() {
        return PARAMETRO_VERSAO_CONTROLE_EPI + getProjetoSelecionadoSuffix();
    }

    public static String getParametroVersaoCondicaoAmbientalProjeto() {
        return PARAMETRO_VERSAO_CONDICAO_AMBIENTAL + getProjetoSelecionadoSuffix();
    }

    public static String getParametroVersaoAcidenteTrabalhoProjeto() {
        return "parametro_versao_acidente_trabalho" + getProjetoSelecionadoSuffix();
    }

    public static final String PARAMETRO_VERSAO_INSPECAO_VISUAL = "parametro_versao_inspecao_visual";

    public static String getParametroVersaoInspecaoVisualProjeto() {
        return PARAMETRO_VERSAO_INSPECAO_VISUAL + getProjetoSelecionadoSuffix();
    }

    public static String getParametroVersaoTreinamentoRealizadoProjeto() {
        return "parametro_versao_tr" + getProjetoSelecionadoSuffix();
    }

    public static String getParametroVersaoInspecaoFotografica() {
        return "parametro_versao_inspecao_fotografica" + getProjetoSelecionadoSuffix();
    }

    /**
     * Scoped by the photo inspection id passed in rather than by user or project, so the items of
     * each inspection get a version key of their own.
     */
    public static String getParametroVersaoInspecaoFotograficaItem(UUID idInspecaoFotografica) {
        return "parametro_versao_inspecao_fotografica_item" + Funcoes.getStringUUID(idInspecaoFotografica);
    }

    /**
     * The instructor and doctor version keys are per user and collapse to their base names before
     * login.
     */
    public static String getVersaoInstrutorUsuario() {
        return "parametro_versao_instrutor" + getUsuarioLogadoSuffix();
    }

    public static String getVersaoMedicoUsuario() {
        return "parametro_versao_medico" + getUsuarioLogadoSuffix();
    }

    public static final String PARAMETRO_ROTA_IPS = "parametro_rota_ips";

    public static final String PARAMETRO_ID_PROJETO = "parametro_id_projeto";

    /**
     * A per-user key whose base is camelCase, unlike most snake_case bases, so the exact spelling
     * matters when matching it.
     */
    public static String getParametroFragmentAtivoUsuario() {
        return "fragmentAtivo" + getUsuarioLogadoSuffix();
    }

    /**
     * When no user is logged in, this early return and the general path give the same bare
     * "qualidade_imagem", because getUsuarioLogadoSuffix is also empty then. After login each user
     * gets a separate image-quality key.
     */
    public static String getQualidadeImagem() {
        if (!Moblean.isUsuarioLogado()) {
            return "qualidade_imagem";
        }

        return "qualidade_imagem" + getUsuarioLogadoSuffix();
    }

    public static String getNotificarConfigurarGrupos() {
        return "notificar_configurar_grupos" + getUsuarioLogadoSuffix();
    }

    public static final String TRANSFERENCIA_AUTOMATICA = "transferencia_automatica";


    public static final String JSON_RESULTADO_PESQUISA = "jsonResultadoPesquisa";

    public static final String ID_PESQUISA = "idPesquisa";

    public static final String IDS_PESQUISA = "idsPesquisa";

    public static final String EXTRA_MULTIPLE_SELECTION = "extra_multiple_selection";

    public static final String PARAMETRO_CAS_REGISTROS_SELECIONADOS = "parametro_cas_registros_selecionados";

    public static final String PARAMETRO_IDS_REGISTROS_HABILITADOS = "parametro_ids_registros_habilitados";

    public static final String PARAMETRO_IDS_REGISTROS_SELECIONADOS = "parametro_ids_registros_selecionados";

    public static final String PROJETO_SELECIONADO = "projeto_selecionado";
    public static final String ID_PROVIDER = "id_provider";


    //REQUEST_CODE
    public static final int REQUEST_CODE_CAMERA = 100;
    /**
     * Codes are plain ints, and their position in the class carries no meaning. Choose any new
     * code against every block below, which spread across the 100s, 200s, 300s, 400s, 500s and
     * 600s.
     */
    public static final int REQUEST_CODE_VISUALIZAR = 101;
    public static final int REQUEST_CODE_PDF = 102;
    public static final int REQUEST_CODE_GALERIA_IMAGEM = 103;
    public static final int REQUEST_CODE_GALERIA_AUDIO = 104;
    public static final int REQUEST_CODE_AUDIO = 105;
    public static final int REQUEST_CODE_DESENHO_IMAGEM = 106;


    /**
     * The signature request codes occupy 401 to 406.
     */
    public static final int REQUEST_CODE_ASSINATURA_ELETRONICA = 401;
    public static final int REQUEST_CODE_ASSINATURA_BIOMETRIA = 402;
    public static final int REQUEST_CODE_ASSINATURA_ELETRONICA_ENCARREGADO = 403;
    public static final int REQUEST_CODE_ASSINATURA_CODIGO = 404;
    public static final int REQUEST_CODE_ASSINATURA_BIOMETRIA_FACIAL = 405;
    public static final int REQUEST_CODE_ASSINATURA_EMAIL = 406;

    public static final int REQUEST_CODE_PESQUISA_TRABALHADOR = 305;

    public static final int REQUEST_CODE_PESQUISA_ENCARREGADO = 319;

    //Pesquisa
    public static final int REQUEST_CODE_PESQUISA_CIDADE = 308;
    /**
     * The search codes here are not in numeric order; for example 309 is declared after 313. Read
     * the values, not their position, when picking a new one.
     */
    public static final int REQUEST_CODE_PESQUISA_PARTE_CORPO = 310;
    public static final int REQUEST_CODE_PESQUISA_NATUREZA_LESAO = 311;
    public static final int REQUEST_CODE_PESQUISA_MEDICO = 312;
    public static final int REQUEST_CODE_PESQUISA_ESTABELECIMENTO = 313;
    public static final int REQUEST_CODE_PESQUISA_AGENTE_CAUSADOR = 309;
    public static final int REQUEST_CODE_PESQUISA_TREINAMENTO_CODIGO = 314;
    public static final int REQUEST_CODE_PESQUISA_TREINAMENTO = 315;
    public static final int REQUEST_CODE_PESQUISA_TERCEIRO = 316;
    public static final int REQUEST_CODE_PESQUISA_OCUPACAO_PROJETO = 317;
    public static final int REQUEST_CODE_PESQUISA_OCUPACAO = 319;
    public static final int REQUEST_CODE_PESQUISA_MEDIDA_DISCIPLINAR = 320;
    public static final int REQUEST_CODE_PESQUISA_USUARIO = 323;
    public static final int REQUEST_CODE_PESQUISA_TRABALHADOR_ENVOLVIDO = 324;
    public static final int REQUEST_CODE_PESQUISA_TRABALHADOR_PARTICIPANTE = 325;
    public static final int REQUEST_CODE_PESQUISA_AMBIENTE = 318;
    public static final int REQUEST_CODE_PESQUISA_EMPREGADOR = 326;
    public static final int REQUEST_CODE_PESQUISA_USUARIO_QUEM = 327;
    public static final int REQUEST_CODE_PESQUISA_INSTRUTOR = 328;
    public static final int REQUEST_CODE_PESQUISA_GHE = 329;
    public static final int REQUEST_CODE_PESQUISA_FUNCAO = 330;

    /**
     * Named in English, but it sits in the same 3xx range as the other search codes.
     */
    public static final int REQUEST_CODE_SEARCH_RESPONSIBLE = 331;
    public static final int REQUEST_CODE_PESQUISA_FATOR_RISCO = 302;
    public static final int REQUEST_CODE_PESQUISA_EPI = 303;
    public static final int REQUEST_CODE_PESQUISA_EPC = 304;
    public static final int REQUEST_CODE_PESQUISA_ITEM_CHECKLIST = 306;
    public static final int REQUEST_CODE_PESQUISA_SITUACAO_GERADORA = 307;

    //cadastro
    public static final int REQUEST_CODE_CADASTRO_TRABALHADOR = 201;
    /**
     * The registration codes run from 201 to 217 and are declared out of order, with 207 before
     * 206 and 209 before 208.
     */
    public static final int REQUEST_CODE_CADASTRO_FATOR_RISCO = 202;
    public static final int REQUEST_CODE_CADASTRO_ATESTADO = 203;
    public static final int REQUEST_CODE_CADASTRO_ACAO = 204;
    public static final int REQUEST_CODE_CADASTRO_APONTAMENTO = 207;
    public static final int REQUEST_CODE_CADASTRO_TREINAMENTO_REALIZADO = 206;
    public static final int REQUEST_CODE_CADASTRO_TREINAMENTO = 205;
    public static final int REQUEST_CODE_CADASTRO_IPS = 209;
    public static final int REQUEST_CODE_CADASTRO_DESVIO = 208;
    public static final int REQUEST_CODE_CADASTRO_CONTROLE_EPI = 210;
    public static final int REQUEST_CODE_CADASTRO_CONDICAO_AMBIENTAL = 211;
    public static final int REQUEST_CODE_CADASTRO_ACIDENTE = 212;

    public static final int REQUEST_CODE_CADASTRO_OCUPACAO_PROJETO = 213;

    public static final int REQUEST_CODE_CADASTRO_BIOMETRIA = 214;

    public static final int REQUEST_CODE_CADASTRO_BIOMETRIA_FACIAL = 215;

    public static final int REQUEST_CODE_CADASTRO_GHE = 216;

    public static final int REQUEST_CODE_SERVICE_ORDER_REGISTRATION = 217;

    /**
     * Extra names mix "posicao" and "caminhoImagem" styles, so the exact value string is what two
     * sides must agree on.
     */
    public static final String EXTRA_POSICAO = "posicao";

    public static final String EXTRA_POSICAO_IMAGEM = "posicao_imagem";

    public static final String EXTRA_CAMINHO_IMAGEM = "caminhoImagem";

    public static final String ACTION_ASSINATURA = "action_assinatura";

    public static final String EXTRA_SIGNATURE_TYPE = "signature_type";

    /**
     * The value is "signature_source", which does not end in id as the constant's name does, so
     * the name and the stored text differ.
     */
    public static final String EXTRA_SOURCE_ID = "signature_source";

    public static final String EXTRA_SIGNER_ID = "signer_id";

    public static final String EXTRA_SIGNER_TYPE = "signer_type";

    /**
     * Holds the same text as Android's Intent.ACTION_VIEW, so it can be used wherever that
     * standard action string is expected.
     */
    public static final String ACTION_VIEW = "android.intent.action.VIEW";
    public static final String EXTRA_CAMINHO_AUDIO = "caminhoAudio";

    public static final String ACTION_NORMAS = "action_normas";
    public static final String ACTION_PESQUISA_MULTIPLA = "action_pesquisa_multipla";
    public static final String ACTION_START_CHECKLIST_CHOOSE_ENVIRONMENT = "action_start_checklist_choose_environment";
    public static final String ACTION_EDIT_CHECKLIST_TEMPLATE = "action_edit_checklist_template";
    public static final String ACTION_DDS = "action_dds";
    public static final String ACTION_CONTROLE_EPI = "action_controle_epi";

    public static final String LOCALIZACAO = "localizacao";

    /**
     * The identifier key values mix snake_case and camelCase (for example "id_epi" style beside
     * "idEpi"), so the exact string matters when reading a value put by another screen.
     */
    public static final String ID = "id";
    public static final String ID_USUARIO = "id_usuario";
    public static final String ID_FUNCIONARIO = "id_funcionario";
    public static final String ID_ENCARREGADO = "id_encarregado";
    public static final String ID_GHE = "id_ghe";
    public static final String ID_SETOR_GRUPO = "id_setor_grupo";
    public static final String ID_CHECKLIST_HISTORICO = "id_checklist_historico";
    public static final String ID_CONTROLE_EPI = "id_controle_epi";
    public static final String ID_EPI = "idEpi";
    public static final String ID_EPI_EMPREGADOR_OCUPACAO = "idEpiEmpregadorOcupacao";
    public static final String ID_BIOMETRIA = "id_biometria";
    public static final String ID_BIOMETRIA_FACIAL = "id_biometria_facial";
    public static final String ID_TREINAMENTO_REALIZADO_INSTRUTOR = "id_treinamento_realizado_instrutor";
    public static final String ID_TREINAMENTO_REALIZADO_TRABALHADOR_DATA = "id_treinamento_realizado_trabalhador_data";
    public static final String LISTAR_TREINAMENTO_POR_TRABALHADOR = "listar_treinamento_por_trabalhador";

    public static final String TIPO_INFORMACAO_ENDERECO = "tipo_informacao_endereco";

    public static final String TIPO_INFORMACAO_USUARIO_PROJETO = "tipo_informacao_usuario_projeto";

    public static final String TIPO_INFORMACAO_ENCARREGADO = "tipo_informacao_encarregado";

    public static final String TIPO_INFORMACAO_CHECKLIST_VALOR = "tipo_informacao_checklist_valor";
    public static final String TIPO_INFORMACAO_CHECKLIST_VALOR_ANEXO = "tipo_informacao_checklist_valor_anexo";
    public static final String TIPO_INFORMACAO_CHECKLIST_VALOR_IMAGEM = "tipo_informacao_checklist_valor_imagem";
    public static final String TIPO_INFORMACAO_CHECKLIST_VALOR_AUDIO = "tipo_informacao_checklist_valor_audio";

    public static final String TIPO_INFORMACAO_CHECKLIST_HISTORICO = "tipo_informacao_checklist_historico";
    public static final String TIPO_INFORMACAO_CHECKLIST_HISTORICO_ASSINATURA_ENCARREGADOS = "tipo_informacao_checklist_historico_assinatura_encarregados";
    public static final String TIPO_INFORMACAO_INSPECAO_FOTOGRAFICA = "tipo_informacao_inspecao_fotografica";
    public static final String TIPO_INFORMACAO_INSPECAO_FOTOGRAFICA_ASSINATURA_ENCARREGADOS = "tipo_informacao_inspecao_fotografica_assinatura_encarregados";
    public static final String TIPO_INFORMACAO_INSPECAO_FOTOGRAFICA_ITEM = "tipo_informacao_inspecao_fotografica_item";

    /**
     * The value is "utm_content", the standard UTM parameter name for content, while the
     * constant's name calls it a promotional code.
     */
    public static final String UTM_CONTENT_CODIGO_PROMOCIONAL = "utm_content";

    public static final String TIPO_INFORMACAO_OBRA = "tipo_informacao_obra";
    public static final String TIPO_INFORMACAO_SETOR = "tipo_informacao_setor";
    public static final String TIPO_INFORMACAO_SETOR_GRUPO = "tipo_informacao_setor_grupo";
    public static final String TIPO_INFORMACAO_OCUPACAO = "tipo_informacao_ocupacao";
    public static final String TIPO_INFORMACAO_CLIENTE = "tipo_informacao_cliente";
    public static final String TIPO_INFORMACAO_TIPO_PROJETO = "tipo_informacao_tipo_projeto";
    public static final String TIPO_INFORMACAO_PROJETO_NOVO = "tipo_informacao_projeto_novo";

    public static final String SOLICITAR_ATUALIZACAO = "solicitar_atualizacao";
    public static final String FILTRO = "filtro";
    public static final String TIPO_INFORMACAO_AVALIACAO_USUARIO = "tipo_informacao_avaliacao_usuario";

    public static final String PARAMETRO_ID_ACAO = "parametro_id_acao";

    public static final String PARAMETRO_ID_ACIDENTE_TRABALHO = "parametro_id_acidente_trabalho";
    public static final String PARAMETRO_ID_ACIDENTE_TRABALHO_ATESTADO = "parametro_id_acidente_trabalho_atestado";
    public static final String PARAMETRO_ID_CAUSA_RAIZ = "parametro_id_causa_raiz";
    public static final String PARAMETRO_ID_CHECKLIST_VALOR = "parametro_id_checklist_valor";
    public static final String PARAMETRO_ID_CONDICAO_AMBIENTAL = "parametro_id_condicao_ambiental";
    public static final String PARAMETRO_ID_INSPECAO_FOTOGRAFICA = "parametro_id_inspecao_fotografica";
    public static final String PARAMETRO_ID_INSPECAO_FOTOGRAFICA_ITEM = "parametro_id_inspecao_fotografica_item";
    public static final String PARAMETRO_ID_IPS = "parametro_id_ips";
    public static final String PARAMETRO_ID_IPS_APONTAMENTO = "parametro_id_ips_apontamento";
    public static final String PARAMETRO_ID_IPS_DESVIO = "parametro_id_ips_desvio";
    public static final String PARAMETRO_ID_OCUPACAO_PROJETO = "parametro_id_ocupacao_projeto";
    public static final String PARAMETRO_ID_ROTA = "parametro_id_rota";
    public static final String PARAMETRO_ID_ROTA_ITEM = "parametro_id_rota_item";
    public static final String PARAMETRO_ID_SETOR = "parametro_id_setor";


    public static final String ID_ASSINATURA = "id_assinatura";

    public static final String MANTER_LEITOR_BIOMETRICO_LIGADO = "manter_leitor_biometrico_ligado";

    public static final String SERVICE_ORDER_VERSION_PARAMETER = "service_order_version_parameter";
    public static final String SERVICE_ORDER_EMPLOYEE_VERSION_PARAMETER = "service_order_version_parameter";
    public static final String FILTRO_JSON_IDS_NORMAS = "filtro_json_ids_normas";
    public static final String ID_NORMA = "id_norma";

    /**
     * The employer version key is scoped by the principal client, while
     * getServiceOrderEmployeeVersionEstablishment below scopes its key by the selected project.
     */
    public static String getServiceOrderVersionEmployer() {
        return SERVICE_ORDER_VERSION_PARAMETER + Funcoes.getStringUUID(Moblean.getClientePrincipal().getId());
    }

    public static String getServiceOrderEmployeeVersionEstablishment() {
        return SERVICE_ORDER_EMPLOYEE_VERSION_PARAMETER + getProjetoSelecionadoSuffix();
    }

    /**
     * Despite the word user, this key is scoped per selected project through
     * getProjetoSelecionadoSuffix, not per logged-in user.
     */
    public static final String PARAMETER_USER_VERSION = "parameter_user_version";

    public static String getUserVersion() {
        return PARAMETER_USER_VERSION + getProjetoSelecionadoSuffix();
    }


    /**
     * The import request code, and the option names that go with it, carry no suffix.
     */
    public static final int REQUEST_CODE_IMPORTACAO = 600;
    public static final String IMPORTAR_PROJETO = "importar_projeto";
    public static final String IMPORTAR_ROTA_SEGURANCA = "importar_rota_seguranca";
    public static final String IMPORTAR_TIPO_PROJETO = "importar_tipo_projeto";
    public static final String IMPORTAR_OCUPACAO = "importar_ocupacao";
    public static final String LEITURA_BIOMETRIA = "leitura_biometria";
    public static final String ID_DISPOSITIVO = "idDispositivo";

    public static final String ID_CADASTRO = "idCadastro";

    /**
     * Each tutorial flag builder appends getUsuarioLogadoSuffix, so every user has a separate key
     * for each tutorial, and before login a single bare key is used for all of them.
     */
    public static String getApresentarTutorialTrabalhador() {
        return "apresentar_tutorial_trabalhador" + getUsuarioLogadoSuffix();
    }


    public static String getApresentarTutorialInicio() {
        return "apresentar_tutorial_inicio" + getUsuarioLogadoSuffix();
    }

    public static String getApresentarTutorialIndicacao() {
        return "apresentar_tutorial_indicacao" + getUsuarioLogadoSuffix();
    }

    public static String getApresentarTutorialTreinamento() {
        return "apresentar_tutorial_treinamento" + getUsuarioLogadoSuffix();
    }

    public static String getApresentarTutorialNormasPdf() {
        return "apresentar_tutorial_normas_pdf" + getUsuarioLogadoSuffix();
    }

    public static String getApresentarTutorialCat() {
        return "apresentar_tutorial_cat" + getUsuarioLogadoSuffix();
    }

    public static String getApresentarTutorialChecklist() {
        return "apresentar_tutorial_checklist" + getUsuarioLogadoSuffix();
    }

    public static String getApresentarTutorialInspecaoFotografica() {
        return "apresentar_tutorial_inspecao_fotografica" + getUsuarioLogadoSuffix();
    }

    public static String getApresentarTutorialPlanoAcao() {
        return "apresentar_tutorial_plano_acao" + getUsuarioLogadoSuffix();
    }

    public static String getApresentarTutorialControleEpi() {
        return "apresentar_tutorial_controle_epi" + getUsuarioLogadoSuffix();
    }

    public static String getApresentarTutorialCondicaoAmbiental() {
        return "apresentar_tutorial_condicao_ambiental" + getUsuarioLogadoSuffix();
    }

    public static String getApresentarTutorialIps() {
        return "apresentar_tutorial_ips" + getUsuarioLogadoSuffix();
    }

    public static String getApresentarTutorialInspecaoVisual() {
        return "apresentar_tutorial_inspecao_visual" + getUsuarioLogadoSuffix();
    }


    /**
     * The post-checklist choice is kept per selected project, and it collapses to
     * "escolha_apos_checklist" when no user is logged in or no project is selected.
     */
    public static String getEscolhaAposChecklist() {
        return ESCOLHA_APOS_CHECKLIST + getProjetoSelecionadoSuffix();
    }

    public static final String ESCOLHA_APOS_CHECKLIST = "escolha_apos_checklist";
    public static final String ESCOLHA_APOS_CHECKLIST_NAO_MOSTRAR = "NaoMostrar";
    public static final String ESCOLHA_APOS_CHECKLIST_ABRIR_CAMERA = "AbrirCamera";

    public static final String PERMITIR_COLETAR_INFORMACOES_USO = "permitirColetarInformacoesUso";

    public static final String DEDOS_BIOMETRIA = "dedos_biometria";

    /**
     * The IPS-only-user flag and the registration-completion flag below are per user.
     */
    public static String getIpsApenasUsuario() {
        return "parametro_ips_apenas_usuario" + getUsuarioLogadoSuffix();
    }

    public static String getSolicitarPreenchimentoComplementoCadastro() {
        return "solicitar_preenchimento_complemento_cadastro" + getUsuarioLogadoSuffix();
    }

    /**
     * Information-type names for report generation and safety routes; they are used as given, with
     * no scope suffix.
     */
    public static final String TIPO_INFORMACAO_GERAR_RELATORIO_INSPECAO_VISUAL = "tipo_informacao_gerar_relatorio_inspecao_visual";
    public static final String TIPO_INFORMACAO_GERAR_RELATORIO_INSPECAO_FOTOGRAFICA = "tipo_informacao_gerar_relatorio_inspecao_fotografica";
    public static final String TIPO_INFORMACAO_GERAR_RELATORIO_CHECKLIST = "tipo_informacao_gerar_relatorio_checklist";
    public static final String TIPO_INFORMACAO_ROTA_SEGURANCA = "tipo_informacao_rota_seguranca";
    public static final String TIPO_INFORMACAO_ROTA_SEGURANCA_ITEM = "tipo_informacao_rota_seguranca_item";
    public static final String TIPO_INFORMACAO_ROTA_SEGURANCA_ITEM_PDF = "tipo_informacao_rota_seguranca_item_pdf";
    public static final String TIPO_INFORMACAO_ROTA_SEGURANCA_ITEM_IMAGEM = "tipo_informacao_rota_seguranca_item_imagem";

    public static final String ID_SETOR = "id_setor";

    public static final String PARAMETRO_AVALIACAO_NOTA = "parametro_avaliacao_nota";
    public static final String PARAMETRO_AVALIACAO_COMENTARIO= "parametro_avaliacao_comentario";

    /**
     * The authentication request codes occupy 501 to 503, apart from the other request-code
     * ranges.
     */
    public static final int REQUEST_CODE_AUTENTICACAO_SSO = 501;
    public static final int REQUEST_CODE_AUTENTICACAO_GOOGLE = 502;
    public static final int REQUEST_CODE_AUTENTICACAO_EMAIL = 503;
}
