/*
 * Stores one obra row with its name, contact and registration data, address parts, an export flag
 * and two required-signature flags, mapped by both ORMLite and Jackson. Rows arrive two ways.
 * ORMLite fills the foreign cliente and cidade objects from the idCliente and idCidade columns,
 * while the Cursor constructor fills the plain idCliente and idCidade UUIDs and leaves those
 * objects null, so callers must use the getter that matches how the instance was loaded. Helpers
 * look up the latest ChecklistHistorico for this id, build a folder path from the id and format a
 * readable address.
 */
package br.com.ixvetor.nr18.bean;

import android.app.Activity;
import android.database.Cursor;
import android.widget.Toast;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.checklist.ChecklistHistoricoService;
import br.com.ixvetor.nr18.cidade.Cidade;
import br.com.ixvetor.utils.Funcoes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName="obra")
public class Obra implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public static final String COLUNA_ID="id";
		
	@DatabaseField(id=true)
	private UUID id;
	
	@DatabaseField
	private String nome;
	
	/**
	 * As a foreign field, only the client's id is written to the idCliente column; when ORMLite
	 * loads the row, the Cliente it creates carries just that id unless it is refreshed.
	 */
	@DatabaseField(columnName="idCliente", foreign = true)
	private Cliente cliente;
	/**
	 * Not a database field, so ORMLite never fills it; only the Cursor constructor and
	 * setIdCliente set it, and it can differ from getCliente.
	 */
	private UUID idCliente;
	
	@DatabaseField
	private UUID idTipoObra;
	
	@DatabaseField
	private String fone;
	
	@DatabaseField 
	private String cnpj;
	
	@DatabaseField
	private String numeroInscricao;
	
	@DatabaseField
	private Integer tipoInscricao;
	
	@DatabaseField
	private String cep ;
	
	/**
	 * The empty-string defaults keep getEnderecoCompleto from printing null for a freshly built
	 * instance; the Cursor constructor replaces them with whatever the columns hold.
	 */
	@DatabaseField
	private String endereco = "";
	
	@DatabaseField
	private String numero = "";
	
	@DatabaseField
	private String bairro = "";
	
	@DatabaseField(columnName="idCidade", foreign=true)
	private Cidade cidade;
	/**
	 * Same split as idCliente: the Cursor constructor or the setter fills it, never ORMLite, which
	 * fills cidade instead.
	 */
	private UUID idCidade;
	
	@DatabaseField
	private boolean exportado = false;
	
	@DatabaseField
	private String complemento;
	
	@DatabaseField
	private boolean assinaturaExecutorObrigatoria = false;

	@DatabaseField
	private boolean assinaturaEncarregadoObrigatoria = false;
	
	/**
	 * Held only in memory, with no DatabaseField, and projetoImportado does not store into it; its
	 * getter still puts it into JSON when it is set.
	 */
	private ChecklistHistorico checklistHistorico;

	public Obra() {}

	public Obra(UUID idProjeto) {
		this.id = idProjeto;
	}

	/**
	 * The cursor must sit on a row and expose every column named below. An integer flag counts as
	 * true only when it is exactly 1, so 0, 2 or any other value gives false.
	 */
	public Obra(Cursor curProjeto) {
		this.id = Funcoes.getValorUUID(curProjeto.getString(curProjeto.getColumnIndex("id")));
		this.nome = curProjeto.getString(curProjeto.getColumnIndex("nome"));
		this.idCliente = Funcoes.getValorUUID(curProjeto.getString(curProjeto.getColumnIndex("idCliente")));
		this.idTipoObra = Funcoes.getValorUUID(curProjeto.getString(curProjeto.getColumnIndex("idTipoObra")));
		this.fone = curProjeto.getString(curProjeto.getColumnIndex("fone"));
		this.cnpj = curProjeto.getString(curProjeto.getColumnIndex("cnpj"));
		this.numeroInscricao = curProjeto.getString(curProjeto.getColumnIndex("numeroInscricao"));
		this.tipoInscricao = curProjeto.getInt(curProjeto.getColumnIndex("tipoInscricao"));
		this.bairro = curProjeto.getString(curProjeto.getColumnIndex("bairro"));
		this.numero = curProjeto.getString(curProjeto.getColumnIndex("numero"));
		this.cep = curProjeto.getString(curProjeto.getColumnIndex("cep"));
		this.endereco = curProjeto.getString(curProjeto.getColumnIndex("endereco"));
		this.idCidade = Funcoes.getValorUUID((curProjeto.getString(curProjeto.getColumnIndex("idCidade"))));
		this.exportado = curProjeto.getInt(curProjeto.getColumnIndex("exportado")) == 1;
		this.complemento = curProjeto.getString(curProjeto.getColumnIndex("complemento"));
		this.assinaturaExecutorObrigatoria = curProjeto.getInt(curProjeto.getColumnIndex("assinaturaExecutorObrigatoria")) == 1;
		this.assinaturaEncarregadoObrigatoria = curProjeto.getInt(curProjeto.getColumnIndex("assinaturaEncarregadoObrigatoria")) == 1;
	}

	@JsonIgnore
	public ChecklistHistorico projetoImportado(Activity activity) {
		ChecklistHistorico checklistHistorico = new ChecklistHistoricoService().localizarUltimoHistorico(getId());
		if (checklistHistorico == null) {
			Toast.makeText(activity, "Necessário importar os dados do estabelecimento!", Toast.LENGTH_LONG).show();
			return null;
		}
		return checklistHistorico;
	}

	public String getBairro() {
		return this.bairro;
	}

	@JsonIgnore
	public String getCaminhoPasta() {
		// Builds "/projeto_" followed by the text Funcoes derives from the id; JsonIgnore keeps
		// this derived value out of JSON.
		return String.format("/projeto_%s", Funcoes.getStringUUIDMostSignificantBytes(this.getId()));
	}
	
	public String getCep() {
		return this.cep;
	}

	public ChecklistHistorico getChecklistHistorico() {
		return checklistHistorico;
	}

	public Cidade getCidade() {
		return this.cidade;
	}
	
	public Cliente getCliente() {
		return cliente;
	}
	
	public String getCnpj() {
		return this.cnpj;
	}
	
	public String getComplemento() {
		return this.complemento;
	}

	public String getEndereco() {
		return this.endereco;
	}

	@JsonIgnore
	public String getEnderecoCompleto() {
		// A null or empty street returns the localized not-registered text, read through the
		// context that Moblean holds. Otherwise it joins street, comma, number, space and
		// district, so "Rua A", "10" and "Centro" give "Rua A, 10 Centro".
		if(this.endereco==null||this.endereco.equals(""))
			return Moblean.getContext().getResources().getString( R.string.endereco_nao_cadastrado);
		else
			return this.endereco + ", " + this.numero + " " + this.bairro;
	}
	
	public String getFone() {
		return this.fone;
	}
	
	public UUID getId() {
		return id;
	}

	public UUID getIdCidade() {
		return this.idCidade;
	}
	
	public UUID getIdCliente() {
		return this.idCliente;
	}

	public UUID getIdTipoObra() {
		return idTipoObra;
	}
	
	public String getNome() {
		return nome;
	}
	
	public String getNumero() {
		return this.numero;
	}

	public String getNumeroInscricao() {
		return this.numeroInscricao;
	}

	public Integer getTipoInscricao() {
		return this.tipoInscricao;
	}

	public boolean isAssinaturaEncarregadoObrigatoria() {
		return this.assinaturaEncarregadoObrigatoria;
	}

	public boolean isAssinaturaExecutorObrigatoria() {
		return this.assinaturaExecutorObrigatoria;
	}

	public boolean isExportado() {
		return this.exportado;
	}

	public void setAssinaturaEncarregadoObrigatoria(boolean assinaturaEncarregadoObrigatoria) {
		this.assinaturaEncarregadoObrigatoria = assinaturaEncarregadoObrigatoria;
	}

	public void setAssinaturaExecutorObrigatoria(boolean assinaturaExecutorObrigatoria) {
		this.assinaturaExecutorObrigatoria = assinaturaExecutorObrigatoria;
	}

	public void setBairro(String bairro) {
		this.bairro = bairro;
	}

	public void setCep(String cep) {
		this.cep = cep;
	}

	public void setChecklistHistorico(ChecklistHistorico checklistHistorico) {
		this.checklistHistorico = checklistHistorico;
	}

	public void setCidade(Cidade cidade) {
		this.cidade = cidade;
	}
	
	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}
	
	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}
	
	public void setComplemento(String complemento) {
		this.complemento = complemento;
	}

	public void setEndereco(String endereco) {
		this.endereco = endereco;
	}

	public void setExportado(boolean exportado) {
		this.exportado = exportado;
	}

	public void setFone(String fone) {
		this.fone = fone;
	}
	
	public void setId(UUID id) {
		this.id = id;
	}
	
	public void setIdCidade(UUID idCidade) {
		this.idCidade = idCidade;
	}
	
	public void setIdCliente(UUID idCliente) {
		this.idCliente = idCliente;
	}
	
	public void setIdTipoObra(UUID idTipoObra) {
		this.idTipoObra = idTipoObra;
	}
		
	public void setNome(String nome) {
		this.nome = nome;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}
	
	public void setNumeroInscricao(String numeroInscricao) {
		this.numeroInscricao = numeroInscricao;
	}
	
	public void setTipoInscricao(Integer tipoInscricao) {
		this.tipoInscricao = tipoInscricao;
	}
	
	/**
	 * Returns the name alone, which is null until it is set.
	 */
	@Override
	public String toString() {
		return getNome();
	}
}
