/*
 * Join row in table norma_cliente that links one Norma to one Cliente, and is also a JSON bean
 * that skips unknown properties and omits nulls. Its string key is built from the two linked
 * objects, so both must be set before the key is computed.
 */
package br.com.ixvetor.nr18.norma;

import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.nr18.bean.Norma;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "norma_cliente")
public class NormaCliente implements Serializable {
     
    //========== Meta model ===========     
    public static final String COLUNA_ID_CLIENTE = "idCliente";
    
    @DatabaseField(columnName = "idCliente", foreign = true)
    private Cliente cliente;
    
    @DatabaseField(columnName = "idNorma", foreign = true)
    private Norma norma;
    
    // Chave composta: id da norma seguido do id do cliente
    @DatabaseField(id = true)
    private String id;
    
    public NormaCliente() {
    }    
    
    public NormaCliente(Norma norma, Cliente cliente) {
        this.norma = norma;
        this.cliente = cliente;
        // The key is fixed when the link is created, so two links for the same norma and client
        // share an id.
        this.id = getId();
    }

    public Cliente getCliente() {
        return cliente;
    }

    /**
     * Rebuilt from norma and cliente on every call rather than read from the id field, so setId
     * does not change what this returns.
     */
    public String getId() {
        return norma.getId().toString() + cliente.getId().toString();
    }
    
    public Norma getNorma() {
        return norma;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNorma(Norma norma) {
        this.norma = norma;
    } 
}
