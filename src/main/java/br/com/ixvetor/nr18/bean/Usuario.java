/*
 * Models an application user as a class that is both an ORMLite row in the usuario table and a
 * Jackson JSON object, where only fields marked @DatabaseField are stored locally and the rest
 * exist in JSON and memory. A user points to a Cliente and to a leader Usuario, and owns a
 * collection of UsuarioPermissao rows whose back-references atualizarUsuarioPermissao fills in.
 * Permission checks search that collection by code and fall back to the logged-in user's
 * permissions when it is null. Equality and hashing rest only on the UUID id.
 */
package br.com.ixvetor.nr18.bean;

import android.app.Activity;
import android.util.Log;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;
import br.com.ixvetor.utils.receivers.Utm;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.google.firebase.auth.FirebaseUser;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "usuario")
public class Usuario implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Selector text in which braces give the sub-fields wanted for the nested cliente and lider
     * references.
     */
    public static final String FIELDS = "*,cliente{*,cliente{id,nome}},lider{id,nome}";

    /**
     * These names match the stored columns: idCliente is the explicit columnName of cliente, and
     * the others equal field names, which ORMLite uses as column names by default.
     */
    public static final String COLUNA_IDCLIENTE = "idCliente";
    public static final String COLUNA_ID = "id";
    public static final String COLUNA_LOGIN = "login";
    public static final String COLUMN_NAME = "nome";
    public static final String COLUNA_EXCLUIDO_EM = "excluidoEm";

    /**
     * Checks a password against five rules and returns one message per failed rule, joined by
     * newlines, or an empty string when every rule passes.
     */
    public static String verificarSenhaUsuario(String senha) {
        String[] mensagens = new String[]{
                "A senha deve ter no mínimo 8 caracteres",
                "Um número",
                "Uma letra maiúscula",
                "Uma letra minúscula",
                "Um caractere especial"};

        // Each pattern sits at the same index as its message, so the two arrays must stay aligned
        // and equal in length; the last one needs a character that is neither a word character nor
        // whitespace, so an underscore does not satisfy it.
        String[] regex = new String[]{
                ".{8,}",
                ".*\\d.*",
                ".*[A-Z].*",
                ".*[a-z].*",
                ".*[^\\w\\s].*"
        };

        String mensagemRetorno = "";
        for (int i = 0; i < regex.length; i++) {
            // matches() must cover the whole input, which is why each pattern is wrapped in ".*"
            // instead of searching for a fragment.
            Pattern p = Pattern.compile(regex[i]);
            Matcher m = p.matcher(senha);
            if (!m.matches()) {
                // A newline is added only before the second and later messages, so the result
                // never starts or ends with one.
                if (mensagemRetorno.length() > 0) {
                    mensagemRetorno = mensagemRetorno.concat("\n");
                }
                mensagemRetorno = mensagemRetorno.concat(mensagens[i]);
            }
        }
        // For "abc", only the lowercase rule passes, so the length, digit, uppercase and
        // special-character messages come back on four lines; "Senha123!" returns "".
        return mensagemRetorno;
    }

    @JsonIgnore
    public void atualizarUsuarioPermissao() {
        // The cast assumes the collection is a List; a null collection leaves everything
        // unchanged.
        List<UsuarioPermissao> usuarioPermissoes = (List<UsuarioPermissao>) getPermissoes();
        if (usuarioPermissoes == null)
            return;

        for (UsuarioPermissao usuarioPermissao : usuarioPermissoes) {
            // Pointing each permission back at this user fills its idUsuario foreign column, which
            // JSON input leaves empty because the back reference is not read from JSON.
            usuarioPermissao.setUsuario(this);
        }

        setPermissoes(usuarioPermissoes);
    }

    @DatabaseField
    private Integer metaIpsMensal;

    @DatabaseField
    private String codigoIndicacao;

    @DatabaseField
    private String cargo;

    /**
     * DATE_LONG stores the date as epoch milliseconds in a numeric column.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date excluidoEm;

    /**
     * Primary key assigned by the constructors through UuidGenerator rather than by the database;
     * the no-argument constructor leaves it null.
     */
    @DatabaseField(id = true)
    private UUID id;

    /**
     * New users start active unless a stored row or JSON input says otherwise.
     */
    @DatabaseField
    private boolean ativo = true;

    @DatabaseField
    private String login;

    private String utmSource;
    private String utmMedium;
    private String utmCampaign;


    private Boolean aceitouComunicacao;

    /**
     * foreignAutoRefresh makes ORMLite load the full Cliente row whenever a user is read, instead
     * of only its id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "idCliente")
    private Cliente cliente;

    /**
     * Self-reference to another user row, stored as idUsuarioLider and also loaded automatically
     * on read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "idUsuarioLider")
    private Usuario lider;

    /**
     * Separate from cliente and not kept in sync with it; setting one does not change the other.
     */
    private UUID idCliente;

    private String senhaCadastro;

    @DatabaseField
    private String nome;
    @DatabaseField
    private String celular;

    public String getSenhaCadastro() {
        return senhaCadastro;
    }

    public void setSenhaCadastro(String senhaCadastro) {
        this.senhaCadastro = senhaCadastro;
    }

    @DatabaseField
    private String email;

    @DatabaseField
    private String cpf;

    private String senha;

    private String providerId;

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date verificacaoContratoLicenca;

    public Date getVerificacaoContratoLicenca() {
        return verificacaoContratoLicenca;
    }

    public void setVerificacaoContratoLicenca(Date verificacaoContratoLicenca) {
        this.verificacaoContratoLicenca = verificacaoContratoLicenca;
    }

    @ForeignCollectionField
    @JsonManagedReference
    private Collection<UsuarioPermissao> permissoes;

    public Cliente getCliente() {
        return cliente;
    }

    public Boolean getAceitouComunicacao() {
        return aceitouComunicacao;
    }

    public UUID getIdCliente() {
        return idCliente;
    }

    public void setIdCliente(UUID idCliente) {
        this.idCliente = idCliente;
    }

    public void setAceitouComunicacao(Boolean aceitouComunicacao) {
        this.aceitouComunicacao = aceitouComunicacao;
    }

    public String getCpf() {
        return cpf;
    }

    /**
     * Delegates to the linked Cliente, so a user without a client has no principal client and gets
     * null.
     */
    @JsonIgnore
    public Cliente getClientePrincipal() {
        if (getCliente() != null) {
            return getCliente().getClientePrincipal();
        } else {
            return getCliente();
        }
    }

    @JsonIgnore
    public Boolean isClientePagante() {
        // Only Boolean.TRUE counts; a missing principal client or a null assinaturaAtiva both give
        // false.
        return getClientePrincipal() != null && getClientePrincipal().getAssinaturaAtiva() != null && getClientePrincipal().getAssinaturaAtiva();
    }

    @JsonIgnore
    public Boolean verificarPermissaoComAlerta(Activity activity, int codigoPermissao) {
        // Shows a message that includes the requested code whenever the silent check denies it,
        // then returns the same result.
        Boolean permissaoVerificada = verificarPermissaoSemAlerta(codigoPermissao);
        if (!permissaoVerificada) {
            Funcoes.mostrarMensagem(activity, String.format("Funcionalidade indisponível para o seu usuário [%s]", codigoPermissao));
        }
        return permissaoVerificada;
    }

    @JsonIgnore
    public Boolean verificarPermissaoSemAlerta(int codigoPermissao) {
        Boolean permissaoPermitida = Boolean.FALSE;

        // Codes of zero or below are denied at once without reading any permissions.
        if (codigoPermissao > 0) {
            if (permissoes == null) {
                // The logged-in user's permissions are stored into this object's field, so later
                // checks on this instance reuse them.
                permissoes = Moblean.getUsuarioLogado().getPermissoes();
            }

            if (permissoes == null) {
                return Boolean.FALSE;
            }

            // Entries with a null code are skipped; the first entry equal to the requested code
            // grants access.
            for (UsuarioPermissao permissao : permissoes) {
                if (permissao.getCodigo() != null && permissao.getCodigo().equals(Integer.valueOf(codigoPermissao))) {
                    return Boolean.TRUE;
                }
            }
        }
        // This log is reached only when access is denied, so it always records false.
        Log.i(Moblean.PACOTE_MOBLEAN, "verificarPermissaoComAlerta: " + codigoPermissao + " " + permissaoPermitida.toString());

        return permissaoPermitida;
    }

    /**
     * ORMLite and Jackson need a no-argument constructor to build instances before setting fields.
     */
    public Usuario() {
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public String getUtmSource() {
        return utmSource;
    }

    public void setUtmSource(String utmSource) {
        this.utmSource = utmSource;
    }

    public String getUtmMedium() {
        return utmMedium;
    }

    public void setUtmMedium(String utmMedium) {
        this.utmMedium = utmMedium;
    }

    public String getUtmCampaign() {
        return utmCampaign;
    }

    public void setUtmCampaign(String utmCampaign) {
        this.utmCampaign = utmCampaign;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    /**
     * Builds a new user and a new client from a Firebase account, each with a freshly generated
     * id.
     */
    public Usuario(FirebaseUser firebaseUser) {
        setId(UuidGenerator.getInstance().generate());
        setLogin(firebaseUser.getEmail());
        // Falls back to the email when the account has no display name; the client then copies
        // this resolved name.
        setNome(firebaseUser.getDisplayName() != null ? firebaseUser.getDisplayName() : firebaseUser.getEmail());
        // The password is a fixed literal, since sign-in happens through Firebase.
        setSenha("firebase");
        setCliente(new Cliente());
        getCliente().setId(UuidGenerator.getInstance().generate());
        getCliente().setNome(getNome());
        getCliente().setTelefone(firebaseUser.getPhoneNumber());
        getCliente().setEmail(firebaseUser.getEmail());
        setAceitouComunicacao(true);

        // UTM values are copied only if the app singleton holds them; otherwise the three fields
        // stay null.
        Utm utm = Moblean.getInstance().getUtm();
        if (utm != null) {
            setUtmSource(utm.getUtmSource());
            setUtmMedium(utm.getUtmMedium());
            setUtmCampaign(utm.getUtmCampaign());
        }
    }

    /**
     * Minimal user with a new id and an empty cpf; cliente, nome and permissions remain null.
     */
    public Usuario(String login) {
        this.login = login;
        this.cpf = "";
        this.id = UuidGenerator.getInstance().generate();
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getLogin() {
        return login;
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }

    @Override
    public String toString() {
        // Name and email on two lines; a missing value prints as "null".
        return String.format("%s\n%s", this.getNome(), this.getEmail());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        Usuario usuario = (Usuario) obj;

        // Two users are equal when their ids are equal, whatever their other fields.
        if (this.id != null)
            return this.id.equals(usuario.id);

        // Two users with null ids are treated as equal to each other.
        return usuario.id == null;
    }

    @Override
    public int hashCode() {
        // Null ids hash to 0, which agrees with equals treating null-id users as equal.
        return this.id != null ? this.id.hashCode() : 0;
    }

    @JsonIgnore
    public boolean isUsuarioTesteScript() {
        // A null login also counts as the test user.
        return this.getLogin() == null || this.getLogin().equals("android@company.example");
    }

    public String getCelular() {
        return celular;
    }

    public void setCelular(String celular) {
        this.celular = celular;
    }

    public String getCodigoIndicacao() {
        return codigoIndicacao;
    }

    public void setCodigoIndicacao(String codigoIndicacao) {
        this.codigoIndicacao = codigoIndicacao;
    }

    public Collection<UsuarioPermissao> getPermissoes() {
        return permissoes;
    }

    public void setPermissoes(Collection<UsuarioPermissao> permissoes) {
        this.permissoes = permissoes;
    }

    public Integer getMetaIpsMensal() {
        return metaIpsMensal;
    }

    public void setMetaIpsMensal(Integer metaIpsMensal) {
        this.metaIpsMensal = metaIpsMensal;
    }

    public boolean isAtivo() {
        return ativo;
    }

    public void setAtivo(boolean ativo) {
        this.ativo = ativo;
    }

    public Usuario getLider() {
        return lider;
    }

    public void setLider(Usuario lider) {
        this.lider = lider;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public String getCargo() {
        return cargo;
    }

    public void setCargo(String cargo) {
        this.cargo = cargo;
    }
}
