/*
 * Stores one permission code granted to a user as a row in usuario_permissao, tied to the owning
 * Usuario through the idUsuario foreign column. A user's permission checks compare against codigo,
 * and the owner's atualizarUsuarioPermissao sets the usuario link after JSON input. toString
 * yields the owner's id in single quotes rather than the code.
 */
package br.com.ixvetor.nr18.bean;

import br.com.ixvetor.utils.Funcoes;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "usuario_permissao")
public class UsuarioPermissao implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String COLUNA_IDUSUARIO = "idUsuario";
    public static final String COLUNA_CODIGO_PERMISSAO = "codigoPermissao";

    @DatabaseField(columnName = UsuarioPermissao.COLUNA_CODIGO_PERMISSAO)
    private Integer codigo;

    /**
     * Back half of the managed pair with Usuario.permissoes: Jackson leaves this out of JSON
     * output, and ORMLite stores only the user's id here because foreignAutoRefresh is not set.
     */
    @JsonBackReference
    @DatabaseField(columnName = UsuarioPermissao.COLUNA_IDUSUARIO, foreign = true)
    private Usuario usuario;

    public Integer getCodigo() {
        return codigo;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    public void setCodigo(Integer id) {
        this.codigo = id;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    @Override
    public String toString() {
        // Yields an empty string when the owner has no id yet.
        if (getUsuario().getId() != null)
            return "'" + Funcoes.getStringUUID(getUsuario().getId()) + "'";
        else
            return "";
    }

}
