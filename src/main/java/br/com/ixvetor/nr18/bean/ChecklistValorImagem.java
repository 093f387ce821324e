/*
 * Holds one image attached to a checklist value. OrmLite maps it to the checklist_valor_imagem
 * table, and Jackson serializes it with null fields left out. Instances come either from OrmLite
 * through the no-argument constructor or by hand from an Android Cursor. The image bytes have no
 * column mapping, so they exist only in memory or in serialized form, next to the stored file
 * path.
 */
package br.com.ixvetor.nr18.bean;

import android.database.Cursor;

import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "checklist_valor_imagem")
public class ChecklistValorImagem implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String COLUNA_ID_CHECKLIST_VALOR = "idChecklistValor";

	private Long versao = System.currentTimeMillis();

	@DatabaseField(id = true)
	private UUID id;

	/**
	 * This field and the checklistValor foreign field both resolve to the idChecklistValor column
	 * name; the Cursor constructor fills only this UUID form.
	 */
	@DatabaseField
	private UUID idChecklistValor;

	@DatabaseField(columnName = COLUNA_ID_CHECKLIST_VALOR, foreign = true)
	private ChecklistValor checklistValor;

	@DatabaseField
	private String caminho;
	
	private byte[] imagem;
	
	public ChecklistValorImagem(Cursor cursor) {
		// Columns are looked up by name, so the query behind the cursor must select id,
		// idChecklistValor, caminho and versao.
		this.id = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("id")));
		this.idChecklistValor = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex(COLUNA_ID_CHECKLIST_VALOR)));
		this.caminho = cursor.getString(cursor.getColumnIndex("caminho"));
		this.versao = cursor.getLong(cursor.getColumnIndex("versao"));
	}

	public ChecklistValorImagem(){
		
	}

	public String getCaminho() {
		return caminho;
	}

	/**
	 * Derived from caminho through FuncoesImagem rather than stored, so it follows any change to
	 * the path.
	 */
	public String getDataArquivo() {
		return FuncoesImagem.getStringDataNomeArquivo(caminho);
	}

	public UUID getId() {
		return id;
	}

	public UUID getIdChecklistValor() {
		return idChecklistValor;
	}

	public byte[] getImagem() {
		return imagem;
	}

	public Long getVersao() {
		return versao;
	}

	public void setCaminho(String caminho) {
		this.caminho = caminho;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public void setIdChecklistValor(UUID idChecklistValor) {
		this.idChecklistValor = idChecklistValor;
	}

	public void setImagem(byte[] imagem) {
		this.imagem = imagem;
	}

	public void setVersao(Long versao) {
		this.versao = versao;
	}

	@Override
	public String toString() {
		// Renders the parent id wrapped in single quotes, or an empty string when there is no
		// parent id.
		return getIdChecklistValor() != null ? "'" + Funcoes.getStringUUID(getIdChecklistValor()) + "'" : "";
	}

}
