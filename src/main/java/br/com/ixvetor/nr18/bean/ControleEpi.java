/*
 * Models one EPI delivery to a worker, stored in controle_epi through ControleEpiDao and exchanged
 * as JSON with nulls omitted and unknown properties ignored. Foreign fields link it to the worker,
 * the EPI, an employer EPI entry, the responsible user, a project occupation, a facial biometry
 * capture and a signed term. OrmLite refreshes five of them on load: worker, EPI, employer EPI,
 * biometry and term. A useful life in days ties the delivery date to the return forecast: one
 * method derives the forecast from the date and vidaUtil, the other recovers vidaUtil from the two
 * dates. Equality and hashing rest on id alone, and several @JsonIgnore fields without
 * @DatabaseField live only in memory.
 */
package br.com.ixvetor.nr18.bean;

import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.biometria_facial.BiometriaFacial;
import br.com.ixvetor.nr18.controle_epi.ControleEpiDao;
import br.com.ixvetor.nr18.epi.Epi;
import br.com.ixvetor.nr18.epi.EpiEmpregador;
import br.com.ixvetor.nr18.mte.OcupacaoProjeto;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "controle_epi", daoClass = ControleEpiDao.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ControleEpi implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Selects every own field through "*" and only the id of each of the seven related records.
	 */
	public static final String CAMPOS_ATUALIZACAO = "*,trabalhador.id,epi.id,epiEmpregador.id,usuarioResponsavel.id,ocupacaoProjeto.id,biometriaFacial.id,assinaturaTermo.id";

	public static final String COLUNA_EXCLUIDO_EM = "excluidoEm";

	public static final String COLUNA_STATUS_ENTREGA = "statusEntrega";

	public static final String COLUNA_DATA_ENTREGA = "dataEntrega";

	public static final String COLUNA_DATA_BAIXA = "dataBaixa";

	public static final String COLUNA_TIPO_DEVOLUCAO = "tipoDevolucao";

	public static final String COLUNA_EXPORTADO = "exportado";

	public static final String COLUNA_ID_EPI_EMPREGADOR = "idEpiEmpregador";

	public static final String COLUNA_ID_ASSINATURA = "idAssinatura";

	public static final String COLUNA_NOME_EQUIPAMENTO = "nomeEquipamento";

	public static final String COLUNA_CAMINHO_ASSINATURA = "caminhoAssinatura";

	public static final String COLUNA_CA = "ca";

	/**
	 * The two values defined here for statusEntrega.
	 */
	public static final String STATUS_ENTREGA_PENDENTE = "pendente";

	public static final String STATUS_ENTREGA_REALIZADA = "realizada";

	public static final String MOTIVO_ENTREGA_DANO = "Dano";

	public static final String MOTIVO_ENTREGA_PERDA = "Perda";

	public static final String SUBSTITUICAO = "Substituição";

	public static final String DEVOLUCAO_EPI = "devolucao";

	public static final String DESCARTE_EPI = "descarte";

	public static final String MANTER_EPI_SEM_ALTERACAO = "manter";

	@DatabaseField(id = true)
	private UUID id;

	/**
	 * Column names differ from field names on foreign fields (idFuncionario here), so raw queries
	 * must use the column names.
	 */
	@DatabaseField(columnName = "idFuncionario", foreign = true, foreignAutoRefresh = true)
	private Trabalhador trabalhador;

	@DatabaseField(columnName = "idEpi", foreign = true, foreignAutoRefresh = true)
	private Epi epi;

	@DatabaseField(dataType = DataType.DATE_LONG)
	private Date dataEntrega;

	@DatabaseField(dataType = DataType.DATE_LONG)
	private Date dataBaixa;

	@DatabaseField(columnName = "idUsuarioResponsavel", foreign = true)
	private Usuario usuarioResponsavel;

	/**
	 * Kept as free text, unlike the Date-typed dates of this record.
	 */
	@DatabaseField
	private String validade;

	@DatabaseField(columnName = "idAssinaturaTermo", foreign = true, foreignAutoRefresh = true)
	private Assinatura assinaturaTermo;

	@DatabaseField
	private Integer quantidade;

	/**
	 * Neither stored nor serialized; it exists only while the object is in memory.
	 */
	@JsonIgnore
	private Integer quantidadeSalva;

	@DatabaseField(dataType = DataType.DATE_LONG)
	private Date previsaoDevolucao;

	/**
	 * Not stored, so after loading it is null until set or rebuilt with calcularVidaUtil. While it
	 * is null or not positive, calcularPrevisaoDevolucao yields the delivery date itself.
	 */
	@JsonIgnore
	private Integer vidaUtil;

	@DatabaseField
	private String motivo;

	@DatabaseField
	private String statusEntrega;

	@DatabaseField
	private String tipoDevolucao;

	@DatabaseField
	private String leituraBiometria;

	/**
	 * This plain column is separate from the idBiometriaFacial column that backs biometriaFacial.
	 */
	@DatabaseField
	private UUID idBiometria;

	@DatabaseField(columnName = "idBiometriaFacial", foreign = true, foreignAutoRefresh = true)
	private BiometriaFacial biometriaFacial;

	@DatabaseField(dataType = DataType.DATE_LONG)
	private Date excluidoEm;

	@DatabaseField(columnName = "idOcupacaoProjeto", foreign = true)
	private OcupacaoProjeto ocupacaoProjeto;

	/**
	 * Defaults to the creation time in milliseconds.
	 */
	@DatabaseField
	private Long versao = System.currentTimeMillis();

	/**
	 * This plain column is separate from the idAssinaturaTermo column that backs assinaturaTermo.
	 */
	@DatabaseField
	private UUID idAssinatura;

	@DatabaseField(columnName = "idEpiEmpregador", foreign = true, foreignAutoRefresh = true)
	private EpiEmpregador epiEmpregador;

	@DatabaseField
	private String caminhoAssinatura;

	/**
	 * Stored as epoch milliseconds in a Long and defaults to the moment the object was built, not
	 * the moment of signing.
	 */
	@DatabaseField
	private Long assinadoEm = System.currentTimeMillis();

	@DatabaseField
	private String nomeEquipamento;

	@DatabaseField
	private Integer ca;

	/**
	 * Defaults to true for new instances.
	 */
	@DatabaseField
	private boolean exportado = true;

	/**
	 * These two flags are only in memory; they are never stored or serialized.
	 */
	@JsonIgnore
	private boolean isEntregaAgendada = false;

	@JsonIgnore
	private boolean isDeAgendadamentoParaEntrega = false;

	@JsonIgnore
	public void calcularPrevisaoDevolucao() {
		// Reads the instance fields, so dataEntrega and vidaUtil must be set before calling this.
		this.previsaoDevolucao = calcularPrevisaoDevolucao(this.dataEntrega, this.vidaUtil);
	}

	@JsonIgnore
	public void calcularVidaUtil() {
		// The inverse of calcularPrevisaoDevolucao, writing the day count back into vidaUtil.
		this.vidaUtil = calcularVidaUtil(this.getDataEntrega(), this.getPrevisaoDevolucao());
	}

	@Override
	@JsonIgnore
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ControleEpi other = (ControleEpi) obj;
		// Two instances that both lack an id compare equal and both hash to 0, so in a hash-based
		// set unsaved records collapse into one.
		if (id == null) {
			return other.id == null;
		} else
			return id.equals(other.id);
	}

	@JsonIgnore
	public Date calcularPrevisaoDevolucao(Date dataEntrega, Integer vidaUtil) {
		if (dataEntrega == null) {
			return null;
		}

		// Example: a delivery on day 1 with a useful life of 30 gives day 31, with Calendar
		// carrying over month ends. With no positive life, the very Date object received is
		// returned, so the forecast then shares that instance with dataEntrega.
		if (vidaUtil != null && vidaUtil > 0) {
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(dataEntrega);
			calendar.add(Calendar.DAY_OF_MONTH, Math.max(0, vidaUtil));
			dataEntrega = calendar.getTime();
		}

		return dataEntrega;
	}

	@JsonIgnore
	public Integer calcularVidaUtil(Date dataEntrega, Date previsaoDevolucao) {
		if (dataEntrega == null || previsaoDevolucao == null) {
			return 0;
		}

		// Math.abs makes the argument order irrelevant. The difference becomes whole hours, is
		// divided by 24 and is rounded. Example: 733 hours gives 30.54, which rounds to 31. A
		// 23-hour span across a clock change gives 0.96, which rounds to 1, so one-hour shifts do
		// not lose a day.
		long diff = Math.abs(previsaoDevolucao.getTime() - dataEntrega.getTime());
		return Math.round(TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS) / 24f);
	}

	public Long getAssinadoEm() {
		return this.assinadoEm;
	}

	public Assinatura getAssinaturaTermo() {
		return assinaturaTermo;
	}

	public BiometriaFacial getBiometriaFacial() {
		return biometriaFacial;
	}

	public Integer getCa() {
		return ca;
	}

	public String getCaminhoAssinatura() {
		return caminhoAssinatura;
	}

	public Date getDataBaixa() {
		return dataBaixa;
	}

	public Date getDataEntrega() {
		return dataEntrega;
	}

	public Epi getEpi() {
		return epi;
	}

	public EpiEmpregador getEpiEmpregador() {
		return epiEmpregador;
	}

	public Date getExcluidoEm() {
		return excluidoEm;
	}

	public UUID getId() {
		return id;
	}

	public UUID getIdAssinatura() {
		return idAssinatura;
	}

	public UUID getIdBiometria() {
		return idBiometria;
	}

	public String getLeituraBiometria() {
		return leituraBiometria;
	}

	public String getMotivo() {
		return motivo;
	}

	public String getNomeEquipamento() {
		return nomeEquipamento;
	}

	public OcupacaoProjeto getOcupacaoProjeto() {
		return ocupacaoProjeto;
	}

	public Date getPrevisaoDevolucao() {
		return previsaoDevolucao;
	}

	public Integer getQuantidade() {
		return quantidade;
	}

	public Integer getQuantidadeSalva() {
		return quantidadeSalva;
	}

	public String getStatusEntrega() {
		return statusEntrega;
	}

	public String getTipoDevolucao() {
		return tipoDevolucao;
	}

	public Trabalhador getTrabalhador() {
		return trabalhador;
	}

	public Usuario getUsuarioResponsavel() {
		return usuarioResponsavel;
	}

	public String getValidade() {
		return validade;
	}

	public Long getVersao() {
		return versao;
	}

	public Integer getVidaUtil() {
		return vidaUtil;
	}

	@Override
	@JsonIgnore
	public int hashCode() {
		// Uses the same id-only rule as equals, so equal instances hash alike.
		return id != null ? id.hashCode() : 0;
	}

	public boolean isDeAgendadamentoParaEntrega() {
		return isDeAgendadamentoParaEntrega;
	}

	public boolean isEntregaAgendada() {
		return isEntregaAgendada;
	}

	public boolean isExportado() {
		return exportado;
	}

	public void setAssinadoEm(Long assinadoEm) {
		this.assinadoEm = assinadoEm;
	}

	public void setAssinaturaTermo(Assinatura assinaturaTermo) {
		this.assinaturaTermo = assinaturaTermo;
	}

	public void setBiometriaFacial(BiometriaFacial biometriaFacial) {
		this.biometriaFacial = biometriaFacial;
	}

	public void setCa(Integer ca) {
		this.ca = ca;
	}

	public void setCaminhoAssinatura(String caminhoAssinatura) {
		this.caminhoAssinatura = caminhoAssinatura;
	}

	public void setDataBaixa(Date dataBaixa) {
		this.dataBaixa = dataBaixa;
	}

	public void setDataEntrega(Date dataEntrega) {
		this.dataEntrega = dataEntrega;
	}

	@JsonIgnore
	public void setDeAgendadamentoParaEntrega(boolean isDeAgendadamentoParaEntrega) {
		this.isDeAgendadamentoParaEntrega = isDeAgendadamentoParaEntrega;
	}

	@JsonIgnore
	public void setEntregaAgendada(boolean isEntregaAgendada) {
		this.isEntregaAgendada = isEntregaAgendada;
	}

	public void setEpi(Epi epi) {
		this.epi = epi;
	}

	public void setEpiEmpregador(EpiEmpregador epiEmpregador) {
		this.epiEmpregador = epiEmpregador;
	}

	public void setExcluidoEm(Date excluidoEm) {
		this.excluidoEm = excluidoEm;
	}

	public void setExportado(boolean exportado) {
		this.exportado = exportado;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public void setIdAssinatura(UUID idAssinatura) {
		this.idAssinatura = idAssinatura;
	}

	public void setIdBiometria(UUID idBiometria) {
		this.idBiometria = idBiometria;
	}

	public void setLeituraBiometria(String leituraBiometria) {
		this.leituraBiometria = leituraBiometria;
	}

	public void setMotivo(String motivo) {
		this.motivo = motivo;
	}

	public void setNomeEquipamento(String nomeEquipamento) {
		this.nomeEquipamento = nomeEquipamento;
	}

	public void setOcupacaoProjeto(OcupacaoProjeto ocupacaoProjeto) {
		this.ocupacaoProjeto = ocupacaoProjeto;
	}

	public void setPrevisaoDevolucao(Date previsaoDevolucao) {
		this.previsaoDevolucao = previsaoDevolucao;
	}

	public void setQuantidade(Integer quantidade) {
		this.quantidade = quantidade;
	}

	@JsonIgnore
	public void setQuantidadeSalva(Integer quantidadeSalva) {
		this.quantidadeSalva = quantidadeSalva;
	}

	public void setStatusEntrega(String statusEntrega) {
		this.statusEntrega = statusEntrega;
	}

	public void setTipoDevolucao(String tipoDevolucao) {
		this.tipoDevolucao = tipoDevolucao;
	}

	public void setTrabalhador(Trabalhador trabalhador) {
		this.trabalhador = trabalhador;
	}

	public void setUsuarioResponsavel(Usuario usuarioResponsavel) {
		this.usuarioResponsavel = usuarioResponsavel;
	}

	public void setValidade(String validade) {
		this.validade = validade;
	}

	public void setVersao(Long versao) {
		this.versao = versao;
	}

	@JsonIgnore
	public void setVidaUtil(Integer vidaUtil) {
		this.vidaUtil = vidaUtil;
	}

}
