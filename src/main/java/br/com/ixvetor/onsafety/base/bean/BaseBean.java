/*
 * Base entity that carries a UUID identity, set directly or read from the "id" column of an
 * Android cursor, and is deserialized from JSON with unknown properties ignored.
 */
package br.com.ixvetor.onsafety.base.bean;

import android.database.Cursor;

import br.com.ixvetor.utils.Funcoes;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseBean implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(id = true)
    private UUID id;

    public BaseBean() {

    }

    public BaseBean(UUID id) {
        this.id = id;
    }

    /**
     * The cursor must already sit on a row and contain an "id" column; its text is turned into a
     * UUID by Funcoes.getValorUUID.
     */
    public BaseBean(Cursor cursor) {
        id = Funcoes.getValorUUID(cursor.getString(cursor
                .getColumnIndex("id")));
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }
}
