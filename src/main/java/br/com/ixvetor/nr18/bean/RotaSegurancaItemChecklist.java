package br.com.ixvetor.nr18.bean;

import android.database.Cursor;

import br.com.ixvetor.utils.Funcoes;

import java.io.Serializable;
import java.util.UUID;

/**
 * Link between one route item (idRotaSegurancaItem) and one checklist (idChecklist).
 */
public class RotaSegurancaItemChecklist implements Serializable {
	
	private static final long serialVersionUID = 1L;	
	private UUID id;
	private UUID idRotaSegurancaItem;
	private UUID idChecklist;
	
	/**
	 * All three ids are parsed from text columns through Funcoes.getValorUUID. The no-argument
	 * constructor leaves all three null.
	 */
	public RotaSegurancaItemChecklist(Cursor cursor){
		super();
		this.id = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("id")));
		this.idRotaSegurancaItem = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("idRotaSegurancaItem")));
		this.idChecklist = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("idChecklist")));
	}

	public RotaSegurancaItemChecklist() {
		super();
	}

	/**
	 * @return the id
	 */
	public UUID getId() {
		return id;
	}

	/**
	 * @return the idChecklist
	 */
	public UUID getIdChecklist() {
		return idChecklist;
	}

	/**
	 * @return the idRotaSegurancaItem
	 */
	public UUID getIdRotaSegurancaItem() {
		return idRotaSegurancaItem;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(UUID id) {
		this.id = id;
	}

	/**
	 * @param idChecklist the idChecklist to set
	 */
	public void setIdChecklist(UUID idChecklist) {
		this.idChecklist = idChecklist;
	}


	/**
	 * @param idRotaSegurancaItem the idRotaSegurancaItem to set
	 */
	public void setIdRotaSegurancaItem(UUID idRotaSegurancaItem) {
		this.idRotaSegurancaItem = idRotaSegurancaItem;
	}
	
	
}
