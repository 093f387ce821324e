/*
 * Models a client account stored in the cliente table and exchanged as JSON, where a client may
 * point at a parent client through the cliente foreign field. Principal resolution falls back to
 * this object when no parent is set, and the folder path and the trial-expiry check both build on
 * that principal. Trial tracking adds diasTeste days to dataCadastro: one method counts the
 * calendar days left until that moment, the other compares it with today's midnight. The Cursor
 * constructor fills stored columns by name for raw queries and normalizes missing values.
 */
package br.com.ixvetor.nr18.bean;

import android.database.Cursor;

import br.com.ixvetor.utils.Funcoes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "cliente")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Cliente implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String COLUMN_NAME = "nome";

	public static final String COLUNA_EXCLUIDO_EM = "excluidoEm";

	public static final String COLUNA_ID_CLIENTE = "idCliente";

	@DatabaseField(id = true)
	private UUID id;

	/**
	 * Not mapped by OrmLite. The Cursor constructor fills it from the same idCliente column that
	 * backs the cliente foreign field, so raw-loaded objects carry the parent id here while
	 * cliente stays null.
	 */
	private UUID idCliente;

	@DatabaseField(columnName = COLUNA_ID_CLIENTE, foreign = true)
	private Cliente cliente;

	@DatabaseField
	private String nome;

	@DatabaseField
	private String email;

	private String senha;

	@DatabaseField(dataType = DataType.DATE_LONG)
	private Date dataCadastro;

	// Número de dias do período de teste
	@DatabaseField
	private Integer diasTeste;

	@DatabaseField
	private String areaAtuacao;

	@DatabaseField
	private Boolean assinaturaAtiva;

	@DatabaseField
	private String telefone;

	@DatabaseField
	private String numeroColaborador;

	@DatabaseField(dataType = DataType.DATE_LONG)
	private Date excluidoEm;

	/**
	 * Defaults to true for newly built instances.
	 */
	@DatabaseField
	private boolean exported = true;

	public Cliente() {
	}

	/**
	 * Resolves only one level: it returns the direct parent, not the parent's own parent.
	 */
	@JsonIgnore
	public Cliente getClientePrincipal() {
		if (getCliente() != null) {
			return getCliente();
		}

		return this;
	}

	/**
	 * Checks the idCliente field, not the cliente reference, so its result depends on which of the
	 * two the loading path filled.
	 */
	public UUID getIdClientePrincipal() {
		if (getIdCliente() != null) {
			return getIdCliente();
		}

		return getId();
	}

	@JsonIgnore
	public long getRemainingTestDays() {
		// The trial ends at dataCadastro plus diasTeste days. Starting from today's midnight, one
		// day is added until that end is reached, so any part of the last day counts. Example:
		// registered on day 10 at 14:00 with 7 days, the trial ends on day 17 at 14:00. On day 15
		// the loop steps to 16, 17 and 18, so it returns 3.
		Calendar calendario = Calendar.getInstance();

		Date dataCadastro = getDataCadastro();
		if (dataCadastro == null) {
			return 0;
		}

		calendario.setTime(getDataCadastro());
		// When diasTeste is null, the trial ends at the registration moment itself.
		if (diasTeste != null) {
			calendario.add(Calendar.DAY_OF_MONTH, diasTeste);
		}

		Calendar hoje = Calendar.getInstance();
		// Truncating to midnight makes the count independent of the current time of day.
		hoje.set(Calendar.MILLISECOND, 0);
		hoje.set(Calendar.SECOND, 0);
		hoje.set(Calendar.MINUTE, 0);
		hoje.set(Calendar.HOUR_OF_DAY, 0);

		long ndias = 0;
		// Returns 0 when the end is already past; the loop runs once per remaining day.
		while (hoje.before(calendario)) {
			hoje.add(Calendar.DATE, 1);
			ndias++;
		}
		return ndias;
	}

	@JsonIgnore
	public Boolean isDiasTesteExpirado() {
		// Only the cliente reference is checked, so a dependent client loaded through the Cursor
		// constructor (cliente null) passes this guard.
		if (cliente != null) {
			throw new RuntimeException("Cliente não principal");
		}

		// An active subscription never counts as expired, whatever the dates say.
		if (Boolean.TRUE.equals(assinaturaAtiva)) {
			return false;
		}

		if (dataCadastro == null) {
			return false;
		}

		Calendar calendario = Calendar.getInstance();
		calendario.setTime(dataCadastro);
		if (diasTeste != null) {
			calendario.add(Calendar.DAY_OF_MONTH, diasTeste);
		}

		Calendar hoje = Calendar.getInstance();
		hoje.set(Calendar.MILLISECOND, 0);
		hoje.set(Calendar.SECOND, 0);
		hoje.set(Calendar.MINUTE, 0);
		hoje.set(Calendar.HOUR_OF_DAY, 0);

		// Expired only when the end is strictly before today's midnight. With an end on day 17 at
		// 14:00, the result is false on day 17 and true from day 18.
		return calendario.before(hoje);
	}

	public Cliente(Cursor cursor) {
		this.id = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("id")));
		this.idCliente = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("idCliente")));
		this.nome = cursor.getString(cursor.getColumnIndex("nome"));
		this.email = cursor.getString(cursor.getColumnIndex("email"));
		// A stored 0 is replaced by the current time, so raw-loaded clients always have a
		// registration date and their trial counts from load time.
		this.dataCadastro = new Date(cursor.getLong(cursor.getColumnIndex("dataCadastro")));
		if (this.dataCadastro.getTime() == 0) {
			this.dataCadastro = new Date();
		}
		// Read with getInt, so on this path diasTeste is never null, unlike the OrmLite path.
		this.diasTeste = cursor.getInt(cursor.getColumnIndex("diasTeste"));
		this.areaAtuacao = cursor.getString(cursor.getColumnIndex("areaAtuacao"));
		// Only a stored value of exactly 1 counts as an active subscription.
		this.assinaturaAtiva = cursor.getInt(cursor.getColumnIndex("assinaturaAtiva")) == 1;
		this.telefone = cursor.getString(cursor.getColumnIndex("telefone"));
		this.numeroColaborador = cursor.getString(cursor.getColumnIndex("numeroColaborador"));
		// The null check keeps excluidoEm null for live clients instead of turning an absent value
		// into a Date.
		if (!cursor.isNull(cursor.getColumnIndex(COLUNA_EXCLUIDO_EM))) {
			this.excluidoEm = new Date(cursor.getLong(cursor.getColumnIndex(COLUNA_EXCLUIDO_EM)));
		}
	}

	public String getAreaAtuacao() {
		return areaAtuacao;
	}

	public Boolean getAssinaturaAtiva() {
		return assinaturaAtiva;
	}

	@JsonIgnore
	public String getCaminhoPasta() {
		// Yields "clientes/cliente_" followed by the principal id text, so clients whose idCliente
		// is set share their principal's folder.
		return String.format("clientes/cliente_%s", Funcoes.getStringUUID(getIdClientePrincipal()));
	}

	public Cliente getCliente() {
		return cliente;
	}

	public Date getDataCadastro() {
		return dataCadastro;
	}

	public Integer getDiasTeste() {
		return diasTeste;
	}

	public String getEmail() {
		return email;
	}

	public Date getExcluidoEm() {
		return excluidoEm;
	}

	public UUID getId() {
		return id;
	}

	public UUID getIdCliente() {
		return idCliente;
	}

	public String getNome() {
		return nome;
	}

	public String getNumeroColaborador() {
		return numeroColaborador;
	}

	public String getSenha() {
		return senha;
	}

	public String getTelefone() {
		return telefone;
	}

	@JsonIgnore
	public boolean isClientePrincipal() {
		// Decided by the cliente reference, matching the guard in isDiasTesteExpirado.
		return cliente == null;
	}

	public boolean isExported() {
		return exported;
	}

	public void setAreaAtuacao(String areaAtuacao) {
		this.areaAtuacao = areaAtuacao;
	}

	public void setAssinaturaAtiva(Boolean assinaturaAtiva) {
		this.assinaturaAtiva = assinaturaAtiva;
	}

	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}

	public void setDataCadastro(Date dataCadastro) {
		this.dataCadastro = dataCadastro;
	}

	public void setDiasTeste(Integer diasTeste) {
		this.diasTeste = diasTeste;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setExcluidoEm(Date excluidoEm) {
		this.excluidoEm = excluidoEm;
	}

	public void setExported(boolean exported) {
		this.exported = exported;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public void setIdCliente(UUID idCliente) {
		this.idCliente = idCliente;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public void setNumeroColaborador(String numeroColaborador) {
		this.numeroColaborador = numeroColaborador;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

	public void setTelefone(String telefone) {
		this.telefone = telefone;
	}

	@Override
	public String toString() {
		return getNome() != null ? getNome() : "";
	}

}
