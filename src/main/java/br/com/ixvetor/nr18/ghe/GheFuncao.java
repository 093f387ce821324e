/*
 * ORMLite row of table ghe_funcao that links a GHE to a role (OcupacaoProjeto), also read from
 * JSON by Jackson. Rows built through the two-argument constructor or through set_id get a fresh
 * UUID as their own key, separate from the role's id. Unknown JSON properties are ignored, and
 * null fields are left out when writing.
 */
package br.com.ixvetor.nr18.ghe;

import br.com.ixvetor.nr18.mte.OcupacaoProjeto;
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
@DatabaseTable(tableName = "ghe_funcao")
public class GheFuncao implements Serializable{

    @DatabaseField(id = true)
    @JsonIgnore
    private UUID id;

    @DatabaseField(columnName = "gheId", foreign = true)
    @JsonBackReference
    private Ghe ghe;

    /**
     * foreignAutoRefresh makes ORMLite load the full role row when this link is read, while the
     * ghe column stores only the GHE's id.
     */
    @DatabaseField(columnName = "idFuncao", foreign = true, foreignAutoRefresh = true)
    @JsonBackReference(value = "gheFuncao")
    private OcupacaoProjeto funcao;

    public GheFuncao() {
    }

    public GheFuncao(Ghe ghe, OcupacaoProjeto funcao) {
        this.id = UuidGenerator.getInstance().generate();
        this.ghe = ghe;
        this.funcao = funcao;
    }

    public OcupacaoProjeto getFuncao() {
        return funcao;
    }

    public Ghe getGhe() {
        return ghe;
    }

    public UUID getId() {
        return id;
    }

    // The JSON "id" is the role's id; the link itself gets a new local id
    @JsonProperty("id")
    public void set_id(UUID idFuncao) {
        this.funcao = new OcupacaoProjeto();
        this.funcao.setId(idFuncao);
        this.id = UuidGenerator.getInstance().generate();
    }

    /**
     * Reads the role's id, so funcao must be set first; a null funcao throws NullPointerException.
     */
    public UUID get_id() {
        return this.funcao.getId();
    }

    public void setFuncao(OcupacaoProjeto funcao) {
        this.funcao = funcao;
    }

    public void setGhe(Ghe ghe) {
        this.ghe = ghe;
    }

    @JsonIgnore
    public void setId(UUID id) {
        this.id = id;
    }

}
