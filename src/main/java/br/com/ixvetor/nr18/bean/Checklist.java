/*
 * Maps a checklist item to the ORMLite table "checklist", handled through ChecklistDao, and to
 * JSON through Jackson, which skips unknown properties and omits null values. Items link to a
 * Grupo and a Norma, which ORMLite loads whenever the item is read. Answer types flow in through
 * respostasWriter, the JSON input side, which copies them into the lazy respostas collection. JSON
 * output reads respostas directly.
 */
package br.com.ixvetor.nr18.bean;

import br.com.ixvetor.nr18.checklist.ChecklistDao;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.LazyForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(daoClass = ChecklistDao.class, tableName = "checklist")
public class Checklist implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String COLUNA_ID = "id";
	public static final String COLUNA_DESCRICAO = "descricao";
	public static final String COLUNA_ORDEM = "ordem";
	public static final String COLUNA_ID_GRUPO = "idGrupo";
	public static final String COLUNA_DESCRICAO_NORMALIZADA = "descricaoNormalizada";
	public static final String COLUNA_EXCLUIDO_EM = "excluidoEm";
	public static final String COLUNA_ID_NR = "idNr";
	public static final String COLUNA_ID_NR_ORDEM = "idNrOrdem";
	public static final String COLUNA_ID_NORMA = "idNorma";

	/**
	 * Comma-separated field list in which dotted names reach into the group and its norma, and
	 * "respostas{*}" selects every field of each answer.
	 */
	public static final String CAMPOS = "id," +
			"descricao," +
			"ordem," +
			"idNr," +
			"idNrOrdem," +
			"grupo.id," +
			"grupo.norma.id," +
			"versao," +
			"respostas{*}," +
			"excluidoEm";


	/**
	 * The primary key is not generated, so it must be set before the item is saved or its answers
	 * are attached.
	 */
	@DatabaseField(id = true)
	private UUID id;

	/**
	 * Both descriptions start as empty strings rather than null, which toString relies on for
	 * descricao.
	 */
	@DatabaseField
	private String descricao = "";

	@DatabaseField
	private String idNr;

	@DatabaseField
	private String idNrOrdem;

	@DatabaseField
	private String descricaoNormalizada = "";

	@DatabaseField
	private Integer ordem;

	@DatabaseField
	private Long versao;

	/**
	 * Stored as epoch milliseconds; a non-null value marks the item as deleted.
	 */
	@DatabaseField(columnName = COLUNA_EXCLUIDO_EM, dataType = DataType.DATE_LONG)
	private Date excluidoEm;

	/**
	 * Stored in the column idGrupo. foreignAutoRefresh makes ORMLite query the whole Grupo each
	 * time a Checklist is loaded.
	 */
	@DatabaseField(columnName = COLUNA_ID_GRUPO, foreign = true, foreignAutoRefresh = true)
	private br.com.ixvetor.nr18.checklist.Grupo grupo;

	@DatabaseField(columnName = COLUNA_ID_NORMA, foreign = true, foreignAutoRefresh = true)
	private Norma norma;

	/**
	 * JSON input only: Jackson sends the incoming "respostas" array to setRespostasWriter, and
	 * this field itself is never assigned.
	 */
	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY, value = "respostas")
	private List<ChecklistTipoResposta> respostasWriter;

	/**
	 * JSON output only. The managed side of the parent-child reference is written normally, while
	 * the children's back-reference is not written, which keeps the output from looping. The
	 * collection loads its rows lazily from the database.
	 */
	@JsonManagedReference
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	@ForeignCollectionField
	private LazyForeignCollection<ChecklistTipoResposta, UUID> respostas;

	private boolean selecionado = false;

	/**
	 * Does not keep the list in respostasWriter, so getRespostasWriter stays null. It attaches a
	 * fresh foreign collection to this object and copies the items into it. ORMLite writes these
	 * adds to the database, so the id must already be set when this runs. An SQL error is logged
	 * and rethrown.
	 */
	public void setRespostasWriter(List<ChecklistTipoResposta> respostaWriter) {
		try {
			final Dao<Checklist, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Checklist.class);
			dao.assignEmptyForeignCollection(this, "respostas");
			respostas.clear();
			respostas.addAll(respostaWriter);
		} catch (SQLException e) {
			Crashlytics.logException(e);
			throw new IllegalStateException(e);
		}
	}

	public String getDescricao() {
		return this.descricao;
	}

	public String getDescricaoNormalizada() {
		return this.descricaoNormalizada;
	}

	public Date getExcluidoEm() {
		return this.excluidoEm;
	}

	public br.com.ixvetor.nr18.checklist.Grupo getGrupo() {
		return this.grupo;
	}

	public UUID getId() {
		return this.id;
	}

	public String getIdNr() {
		return this.idNr;
	}

	public String getIdNrOrdem() {
		return this.idNrOrdem;
	}

	public Norma getNorma() {
		return this.norma;
	}

	public Integer getOrdem() {
		return this.ordem;
	}

	public LazyForeignCollection<ChecklistTipoResposta, UUID> getRespostas() {
		return respostas;
	}

	public List<ChecklistTipoResposta> getRespostasWriter() {
		return respostasWriter;
	}

	public Long getVersao() {
		return this.versao;
	}

	public boolean isSelecionado() {
		return selecionado;
	}

	public void setDescricao(final String descricao) {
		this.descricao = descricao;
	}

	public void setDescricaoNormalizada(final String descricaoNormalizada) {
		this.descricaoNormalizada = descricaoNormalizada;
	}

	public void setExcluidoEm(final Date excluidoEm) {
		this.excluidoEm = excluidoEm;
	}

	public void setGrupo(final br.com.ixvetor.nr18.checklist.Grupo grupo) {
		this.grupo = grupo;
	}

	public void setId(final UUID id) {
		this.id = id;
	}

	public void setIdNr(final String idNr) {
		this.idNr = idNr;
	}

	public void setIdNrOrdem(final String idNrOrdem) {
		this.idNrOrdem = idNrOrdem;
	}

	public void setNorma(final Norma norma) {
		this.norma = norma;
	}

	public void setOrdem(final Integer ordem) {
		this.ordem = ordem;
	}

	/**
	 * Marked read-only so Jackson does not call it for incoming JSON; only ORMLite or code sets
	 * the collection here.
	 */
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	public void setRespostas(final LazyForeignCollection<ChecklistTipoResposta, UUID> respostas) {
		this.respostas = respostas;
	}

	public void setSelecionado(boolean selecionado) {
		this.selecionado = selecionado;
	}

	public void setVersao(Long versao) {
		this.versao = versao;
	}

	/**
	 * Both idNr and descricao must be non-null, since concat is called on them directly; for
	 * example, "10" and "Guarda-corpo" give "10 - Guarda-corpo".
	 */
	@Override
	public String toString() {
		return getIdNr().concat(" - ").concat(getDescricao());
	}
}
