/*
 * An ORMLite table (acao_participante) and Jackson model linking a user to an action. The local
 * row id and the Usuario are hidden from JSON, and the _id field is exposed as "id". get_id reads
 * the user's id, and set_id builds a Usuario holding only that id together with a fresh row id.
 */
package br.com.ixvetor.nr18.acao;

import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.utils.UuidGenerator;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "acao_participante")
public class AcaoParticipante implements Serializable {

    @JsonIgnore
    @DatabaseField(id = true)
    private UUID id;

    @JsonProperty("id")
    private UUID _id;

    /**
     * foreignAutoRefresh makes ORMLite load the full user when the participant row is read.
     */
    @JsonIgnore
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "idUsuario")
    private Usuario usuario;

    /**
     * Back side of the action's JSON reference; only the idAcao column is stored in the row.
     */
    @JsonBackReference
    @DatabaseField(foreign = true, columnName = "idAcao")
    private Acao acao;

    /**
     * Creates a new Usuario carrying only the given id and gives the participant a newly generated
     * row id, replacing any earlier user and id.
     */
    public void set_id(UUID id) {
        this.usuario = new Usuario();
        this.usuario.setId(id);
        this.id = UuidGenerator.getInstance().generate();
    }

    public AcaoParticipante() {
    }

    /**
     * Generates the row id here; the no-argument constructor leaves it null.
     */
    public AcaoParticipante(Acao acao, Usuario usuario) {
        this.id = UuidGenerator.getInstance().generate();
        this.acao = acao;
        this.usuario = usuario;
    }

    public Acao getAcao() {
        return acao;
    }

    public UUID getId() {
        return id;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    /**
     * Reads through usuario, so a user must be set; the _id field itself is not read.
     */
    public UUID get_id() {
        return usuario.getId();
    }

    public void setAcao(Acao acao) {
        this.acao = acao;
    }

    @JsonIgnore
    public void setId(UUID id) {
        this.id = id;
    }

    @JsonIgnore
    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }
}
