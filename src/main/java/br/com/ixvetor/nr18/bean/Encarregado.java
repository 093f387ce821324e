/*
 * Maps a database row and its JSON form for one record holding a name, a cpf, a role, an email and
 * a link to an Obra. ORMLite stores it in table "encarregado", and Jackson leaves null fields out
 * of its output and ignores unknown input fields. The class has only plain accessors and no logic.
 */
package br.com.ixvetor.nr18.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "encarregado")
public class Encarregado implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * Field selection string covering every own field plus only the id of the linked project.
	 */
	public static final String CAMPOS = "*,projeto.id";
    /**
     * Column names used in queries; they must match the columnName values below, so the project
     * link is queried through "idProjeto", not "projeto".
     */
    public static final String COLUNA_ID_PROJETO = "idProjeto";
    public static final String COLUNA_EXCLUIDO_EM = "excluidoEm";
    public static final String COLUNA_EXPORTADO = "exportado";
    public static final String COLUNA_VERSAO = "versao";

    @DatabaseField(id = true)
    private UUID id;
    /**
     * With foreign = true, ORMLite stores only the Obra's id in column idProjeto. There is no
     * foreignAutoRefresh, so a loaded Obra has just its id filled.
     */
    @DatabaseField(columnName = COLUNA_ID_PROJETO, foreign = true)
    private Obra projeto;
    @DatabaseField
    private String nome;
    @DatabaseField
    private String cpf;
    @DatabaseField
    private String funcao;
    @DatabaseField
    private String email;
    /**
     * New instances start as not exported; loading a row overwrites this value.
     */
    @DatabaseField
    private boolean exportado = false;
    /**
     * Defaults to the construction time in milliseconds. ORMLite replaces it with the stored value
     * when it reads the row.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();
    @DatabaseField
    private Date excluidoEm;

    public String getCpf() {
        return cpf;
    }

    public String getEmail() {
        return email;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public String getFuncao() {
        return funcao;
    }

    public UUID getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public Obra getProjeto() {
        return projeto;
    }

    public Long getVersao() {
        return versao;
    }

    public boolean isExportado() {
        return exportado;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setExportado(boolean exportado) {
        this.exportado = exportado;
    }

    public void setFuncao(String funcao) {
        this.funcao = funcao;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setProjeto(Obra projeto) {
        this.projeto = projeto;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }

}
