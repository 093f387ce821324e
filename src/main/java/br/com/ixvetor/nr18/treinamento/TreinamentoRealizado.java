/*
 * Maps a completed training session both to a local ORMLite table and to JSON, on top of the base
 * Treinamento entity. Child rows (workers, instructors, photos, dates) live in lazy foreign
 * collections that are only written out to JSON. Incoming JSON lists for the same keys go to the
 * *Writer setters instead. Each of those setters looks up the stored copy by id. It rebuilds the
 * local child collection only when no stored copy exists or the stored copy is already exported,
 * so unexported local edits are not overwritten. The get*Ativ* methods hide soft-deleted children
 * by skipping any row whose excluidoEm is set.
 */
package br.com.ixvetor.nr18.treinamento;

import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.cidade.Cidade;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.jackson.LocalDateTimeDeserializer;
import br.com.ixvetor.utils.jackson.LocalDateTimeSerializer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.LazyForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Unknown JSON keys are ignored and null fields are left out of the output, so a partial payload
 * from the server still parses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "treinamento_realizado")
public class TreinamentoRealizado extends Treinamento {

	public static final String REMOVED = "removido";
	public static final String CREATED = "criado";
	public static final String CHANGED = "alterado";
	public static final String COLUNA_NOTIFICAR = "notificarEnvolvidos";
	public static final String COLUNA_DATA_INICIO = "dataInicio";
	/**
	 * Field selector sent as the fields query parameter: all own columns, only ids of referenced
	 * entities, and full child objects with their nested signatures.
	 */
	public static final String CAMPOS = "*,cliente{id},treinamentoCodigo{codigo},modelo{id},cidade{id},trabalhadores{*,trabalhador{id},trabalhadorDatas{*,assinatura{*,biometria{id}}}},instrutores{*,instrutor{id},assinatura{*,biometria{id}}},fotos{*},datas{*}";
	public static final String STATUS_CONCLUIDO = "concluido";
	public static final String STATUS_PROGRAMADO = "programado";
	public static final String STATUS_EM_ANDAMENTO = "em_andamento";

	/**
	 * Stored under the shared column name so queries can filter on it by COLUNA_NOTIFICAR.
	 */
	@DatabaseField(columnName = COLUNA_NOTIFICAR)
	private boolean notificarEnvolvidos = false;

	/**
	 * A new instance starts as concluido until a setter or JSON changes it.
	 */
	@DatabaseField
	private String situacao = STATUS_CONCLUIDO;

	/**
	 * Written to JSON only; the matching incoming key is handled by trabalhadoresWriter.
	 */
	@JsonManagedReference
	@JsonProperty(access = com.fasterxml.jackson.annotation.JsonProperty.Access.READ_ONLY)
	@ForeignCollectionField
	private LazyForeignCollection<TreinamentoRealizadoTrabalhador, UUID> trabalhadores;

	/**
	 * Receives the incoming "trabalhadores" array, which Jackson routes through
	 * setTrabalhadoresWriter.
	 */
	@JsonProperty(access = com.fasterxml.jackson.annotation.JsonProperty.Access.WRITE_ONLY, value = "trabalhadores")
	private List<TreinamentoRealizadoTrabalhador> trabalhadoresWriter;

	@JsonManagedReference
	@JsonProperty(access = com.fasterxml.jackson.annotation.JsonProperty.Access.READ_ONLY)
	@ForeignCollectionField
	private LazyForeignCollection<TreinamentoRealizadoInstrutor, UUID> instrutores;

	@JsonProperty(access = com.fasterxml.jackson.annotation.JsonProperty.Access.WRITE_ONLY, value = "instrutores")
	private List<TreinamentoRealizadoInstrutor> instrutoresWriter;

	@JsonManagedReference
	@JsonProperty(access = com.fasterxml.jackson.annotation.JsonProperty.Access.READ_ONLY)
	@ForeignCollectionField
	private LazyForeignCollection<TreinamentoRealizadoFoto, UUID> fotos;

	@JsonProperty(access = com.fasterxml.jackson.annotation.JsonProperty.Access.WRITE_ONLY, value = "fotos")
	private List<TreinamentoRealizadoFoto> fotosWriter;

	@JsonManagedReference
	@JsonProperty(access = com.fasterxml.jackson.annotation.JsonProperty.Access.READ_ONLY)
	@ForeignCollectionField
	private LazyForeignCollection<TreinamentoRealizadoData, UUID> datas;

	@JsonProperty(access = com.fasterxml.jackson.annotation.JsonProperty.Access.WRITE_ONLY, value = "datas")
	private List<TreinamentoRealizadoData> datasWriter;

	/**
	 * DATE_LONG stores the date as epoch milliseconds in a long column, and the custom
	 * (de)serializers handle the JSON form.
	 */
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	@JsonSerialize(using = LocalDateTimeSerializer.class)
	@DatabaseField(dataType = DataType.DATE_LONG)
	private Date dataInicio;

	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	@JsonSerialize(using = LocalDateTimeSerializer.class)
	@DatabaseField(dataType = DataType.DATE_LONG)
	private Date dataFim;

	/**
	 * foreignAutoRefresh loads the referenced template row whenever this row is read, not just its
	 * id.
	 */
	@DatabaseField(columnName = "idTreinamento", foreign = true, foreignAutoRefresh = true)
	private Treinamento modelo;

	@DatabaseField
	private Double duracaoHoras;

	@DatabaseField
	private String endereco;

	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	@JsonSerialize(using = LocalDateTimeSerializer.class)
	@DatabaseField(dataType = DataType.DATE_LONG)
	private Date dataVencimento;

	@DatabaseField
	private boolean exibirNoCracha;

	@DatabaseField(columnName = "idCidade", foreign = true, foreignAutoRefresh = true)
	private Cidade cidade;

	public TreinamentoRealizado() {

	}

	/**
	 * A child counts as active while its excluidoEm is null; a null collection yields an empty
	 * list, never null.
	 */
	public List<TreinamentoRealizadoData> getDatasAtivas(){
		List<TreinamentoRealizadoData> retorno = new ArrayList<>();
		if(datas != null){
			// Iterating a lazy collection queries the database, so each call returns a new
			// snapshot.
			for (TreinamentoRealizadoData data : datas){
				if(null == data.getExcluidoEm()){
					retorno.add(data);
				}
			}
		}
		return retorno;
	}

	public List<TreinamentoRealizadoFoto> getFotosAtivas(){
		List<TreinamentoRealizadoFoto> retorno = new ArrayList<>();
		if(fotos != null){
			for (TreinamentoRealizadoFoto foto : fotos){
				if(null == foto.getExcluidoEm()){
					retorno.add(foto);
				}
			}
		}
		return retorno;
	}

	public List<TreinamentoRealizadoInstrutor> getInstrutoresAtivos(){
		List<TreinamentoRealizadoInstrutor> retorno = new ArrayList<>();
		if(instrutores != null){
			for (TreinamentoRealizadoInstrutor instrutor : instrutores){
				if(null == instrutor.getExcluidoEm()){
					retorno.add(instrutor);
				}
			}
		}
		return retorno;
	}

	public List<TreinamentoRealizadoTrabalhador> getTrabalhadoresAtivos(){
		List<TreinamentoRealizadoTrabalhador> retorno = new ArrayList<>();
		if(trabalhadores != null){
			for (TreinamentoRealizadoTrabalhador trabalhador : trabalhadores){
				if(null == trabalhador.getExcluidoEm()){
					retorno.add(trabalhador);
				}
			}
		}
		return retorno;
	}

	/**
	 * Stores each instructor signature that has an id but no row yet. Signatures without an id, or
	 * already present, are skipped. A null list does nothing.
	 */
	public void inserirAssinaturasPendentes(List<TreinamentoRealizadoInstrutor> instrutores) throws SQLException {
		if(instrutores == null) {
			return;
		}

		Dao<Assinatura, UUID> assinaturaDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Assinatura.class);
		for (TreinamentoRealizadoInstrutor i : instrutores) {
			if(i.getAssinatura() != null && i.getAssinatura().getId() != null && !assinaturaDao.idExists(i.getAssinatura().getId())) {
				assinaturaDao.create(i.getAssinatura());
			}
		}
	}

	/**
	 * With no stored row or an exported one, the local dates are replaced by the incoming list;
	 * with a stored unexported row the call returns early and local data wins.
	 */
	public void setDatasWriter(List<TreinamentoRealizadoData> datasWriter) {
		try {
			Dao<TreinamentoRealizado, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), TreinamentoRealizado.class);
			TreinamentoRealizado treinamentoRealizado = dao.queryForId(getId());
			if(treinamentoRealizado != null && !treinamentoRealizado.isExportado()){
				return;
			}
			// Binds an empty ORMLite collection to the "datas" field so the following clear and
			// addAll act on the database rows linked to this id.
			dao.assignEmptyForeignCollection(this, "datas");
			// Foreign collections write through: clear deletes the linked rows and addAll creates
			// the given ones.
			this.datas.clear();
			this.datas.addAll(datasWriter);
		} catch (SQLException e) {
			// The error is logged and rethrown, so the caller sees the collection may be partly filled.
			Crashlytics.logException(e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Same exported-check and replace sequence as setDatasWriter, applied to photos.
	 */
	public void setFotosWriter(List<TreinamentoRealizadoFoto> fotosWriter) {
		try {
			Dao<TreinamentoRealizado, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), TreinamentoRealizado.class);
			TreinamentoRealizado treinamentoRealizado = dao.queryForId(getId());
			if(treinamentoRealizado != null && !treinamentoRealizado.isExportado()){
				return;
			}
			dao.assignEmptyForeignCollection(this, "fotos");
			this.fotos.clear();
			this.fotos.addAll(fotosWriter);
		} catch (SQLException e) {
			Crashlytics.logException(e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Same sequence as setDatasWriter for instructors. The signatures are inserted first, before
	 * the exported check, so they are stored even when the collection replacement is skipped.
	 */
	public void setInstrutoresWriter(List<TreinamentoRealizadoInstrutor> instrutoresWriter) {
		try {
			this.inserirAssinaturasPendentes(instrutoresWriter);
			Dao<TreinamentoRealizado, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), TreinamentoRealizado.class);
			TreinamentoRealizado treinamentoRealizado = dao.queryForId(getId());
			if(treinamentoRealizado != null && !treinamentoRealizado.isExportado()){
				return;
			}
			dao.assignEmptyForeignCollection(this, "instrutores");
			this.instrutores.clear();
			this.instrutores.addAll(instrutoresWriter);
		} catch (SQLException e) {
			Crashlytics.logException(e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Same exported-check and replace sequence as setDatasWriter, applied to workers.
	 */
	public void setTrabalhadoresWriter(List<TreinamentoRealizadoTrabalhador> trabalhadoresWriter) {
		try {
			Dao<TreinamentoRealizado, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), TreinamentoRealizado.class);
			TreinamentoRealizado treinamentoRealizado = dao.queryForId(getId());
			if(treinamentoRealizado != null && !treinamentoRealizado.isExportado()){
				return;
			}
			dao.assignEmptyForeignCollection(this, "trabalhadores");
			this.trabalhadores.clear();
			this.trabalhadores.addAll(trabalhadoresWriter);
		} catch (SQLException e) {
			Crashlytics.logException(e);
			throw new IllegalStateException(e);
		}
	}

	public Cidade getCidade() {
		return cidade;
	}

	public Date getDataFim() {
		return dataFim;
	}

	public Date getDataInicio() {
		return dataInicio;
	}

	public Date getDataVencimento() {
		return dataVencimento;
	}

	public LazyForeignCollection<TreinamentoRealizadoData, UUID> getDatas() {
		return datas;
	}

	public List<TreinamentoRealizadoData> getDatasWriter() {
		return datasWriter;
	}

	@Override
	public Double getDuracaoHoras() {
		return duracaoHoras;
	}

	public String getEndereco() {
		return endereco;
	}

	public LazyForeignCollection<TreinamentoRealizadoFoto, UUID> getFotos() {
		return fotos;
	}

	public List<TreinamentoRealizadoFoto> getFotosWriter() {
		return fotosWriter;
	}

	public LazyForeignCollection<TreinamentoRealizadoInstrutor, UUID> getInstrutores() {
		return instrutores;
	}

	public List<TreinamentoRealizadoInstrutor> getInstrutoresWriter() {
		return instrutoresWriter;
	}

	public Treinamento getModelo() {
		return modelo;
	}

	public String getSituacao() {
		return situacao;
	}

	public LazyForeignCollection<TreinamentoRealizadoTrabalhador, UUID> getTrabalhadores() {
		return trabalhadores;
	}

	public List<TreinamentoRealizadoTrabalhador> getTrabalhadoresWriter() {
		return trabalhadoresWriter;
	}

	@Override
	public boolean isExibirNoCracha() {
		return exibirNoCracha;
	}

	public boolean isNotificarEnvolvidos() {
		return notificarEnvolvidos;
	}

	public void setCidade(Cidade cidade) {
		this.cidade = cidade;
	}

	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	public void setDataFim(Date dataFim) {
		this.dataFim = dataFim;
	}

	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	public void setDataInicio(Date dataInicio) {
		this.dataInicio = dataInicio;
	}

	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	public void setDataVencimento(Date dataVencimento) {
		this.dataVencimento = dataVencimento;
	}

	/**
	 * Marked READ_ONLY so Jackson never fills the lazy collection from JSON; ORMLite sets it
	 * through this setter or the field.
	 */
	@JsonProperty(access = com.fasterxml.jackson.annotation.JsonProperty.Access.READ_ONLY)
	public void setDatas(LazyForeignCollection<TreinamentoRealizadoData, UUID> datas) {
		this.datas = datas;
	}

	@Override
	public void setDuracaoHoras(Double duracaoHoras) {
		this.duracaoHoras = duracaoHoras;
	}

	public void setEndereco(String endereco) {
		this.endereco = endereco;
	}

	@Override
	public void setExibirNoCracha(boolean exibirNoCracha) {
		this.exibirNoCracha = exibirNoCracha;
	}

	@JsonProperty(access = com.fasterxml.jackson.annotation.JsonProperty.Access.READ_ONLY)
	public void setFotos(LazyForeignCollection<TreinamentoRealizadoFoto, UUID> fotos) {
		this.fotos = fotos;
	}

	@JsonProperty(access = com.fasterxml.jackson.annotation.JsonProperty.Access.READ_ONLY)
	public void setInstrutores(LazyForeignCollection<TreinamentoRealizadoInstrutor, UUID> instrutores) {
		this.instrutores = instrutores;
	}

	public void setModelo(Treinamento modelo) {
		this.modelo = modelo;
	}

	public void setNotificarEnvolvidos(boolean notificarEnvolvidos) {
		this.notificarEnvolvidos = notificarEnvolvidos;
	}

	public void setSituacao(String situacao) {
		this.situacao = situacao;
	}

	@JsonProperty(access = com.fasterxml.jackson.annotation.JsonProperty.Access.READ_ONLY)
	public void setTrabalhadores(LazyForeignCollection<TreinamentoRealizadoTrabalhador, UUID> trabalhadores) {
		this.trabalhadores = trabalhadores;
	}

}
