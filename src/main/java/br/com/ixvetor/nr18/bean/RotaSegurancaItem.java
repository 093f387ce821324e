/*
 * Models one item of a RotaSeguranca as a row of table rota_seguranca_item mapped by ORMLite, also
 * exchanged as JSON through Jackson with unknown properties ignored and null fields omitted. Rows
 * arrive either through ORMLite, which fills the annotated fields and loads the linked Obra and
 * Setor, or through the Cursor constructor, which fills the plain id fields instead. Severity is
 * derived, not stored: getSeveridade multiplies the three severity factors, and the static
 * getIndiceSeveridade maps the product to an index into VALORES. The lists of actions, images,
 * PDFs, checklists and comments are not mapped columns, so callers must fill them.
 */
package br.com.ixvetor.nr18.bean;

import android.database.Cursor;

import br.com.ixvetor.nr18.acao.Acao;
import br.com.ixvetor.utils.Funcoes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@DatabaseTable(tableName="rota_seguranca_item")
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RotaSegurancaItem implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Each constant equals a field name, which ORMLite also uses as the column name by default, so
	 * these constants match the columns only while the fields keep these names.
	 */
	public static final String COLUNA_ABERTO = "aberto";
	public static final String COLUNA_DATA_HORA_APONTAMENTO = "dataHoraApontamento";
	public static final String COLUNA_DESCRICAO = "descricao";
	public static final String COLUNA_EXCLUIDO_EM = "excluidoEm";
	public static final String COLUNA_ID = "id";
	public static final String COLUNA_LOCAL = "local";
	public static final String COLUNA_TIPO = "tipo";
	public static final String COLUNA_TITULO = "titulo";
	/**
	 * Severity labels indexed by getIndiceSeveridade, from index 0 for no severity up to index 4.
	 */
	public static final String[] VALORES = new String[] { "INDEFINIDO", "BAIXO", "MÉDIO", "ALTO", "EXTREMO" };
	@JsonIgnore
	public static int getIndiceSeveridade(final int severidade) {
		if (severidade > 20) {
			return 4;
		} else if (severidade > 12) {
			return 3;
		} else if (severidade > 6) {
			return 2;
		} else if (severidade > 0) {
			return 1;
		} else {
			return 0;
		}
	}
	@DatabaseField
	private Boolean aberto;
	/**
	 * Not annotated, so ORMLite neither stores nor loads the actions; they exist only in memory
	 * and in JSON.
	 */
	private List<Acao> acoes = new ArrayList<Acao>();
	@DatabaseField(id=true)
	private UUID id;
	/**
	 * The plain idUsuario, idProjeto and idSetor fields are not mapped by ORMLite; only the Cursor
	 * constructor or the setters fill them.
	 */
	private UUID idUsuario;
	private UUID idProjeto;
	private UUID idSetor;
	@DatabaseField
	private String local;
	@DatabaseField
	private String titulo;
	@DatabaseField
	private String descricao;
	@DatabaseField(dataType=DataType.DATE_LONG)
	private Date dataHoraApontamento;
	@DatabaseField
	private String tipo;
	@DatabaseField
	private Integer severidadeImpacto;
	@DatabaseField
	private Integer severidadeProbabilidade;
	@DatabaseField
	private Integer severidadeControle;
	@DatabaseField(dataType=DataType.DATE_LONG)
	private Date excluidoEm;
	@DatabaseField
	private Long versao;
	@DatabaseField
	private Integer ocorrencia;
	/**
	 * Foreign mapping on column idProjeto. ORMLite stores the Obra's id there and, because
	 * foreignAutoRefresh is set, loads the full Obra on each query. This mapping does not update
	 * the plain idProjeto field, and the same holds for setor and idSetor.
	 */
	@DatabaseField(columnName="idProjeto",foreign=true,foreignAutoRefresh=true)
	private Obra projeto;
	@DatabaseField(columnName="idSetor",foreign=true,foreignAutoRefresh=true)
	private Setor setor;
	@DatabaseField
	private boolean exportado;
	@DatabaseField
	private UUID idItemHistorico;
	/**
	 * The child collections start empty and are not columns; callers load and attach them
	 * separately.
	 */
	private List<RotaSegurancaItemImagem> rotaItemImagens = new ArrayList<RotaSegurancaItemImagem>();
	private List<RotaSegurancaItemPdf> rotaItemPdfs = new ArrayList<RotaSegurancaItemPdf>();
	private List<RotaSegurancaItemChecklist> rotaItemChecklists = new ArrayList<RotaSegurancaItemChecklist>();
	private List<RotaSegurancaItemComentario> rotaItemComentarios = new ArrayList<RotaSegurancaItemComentario>();
	
	/**
	 * Starts a new item open and not exported, with empty child lists, so the list getters return
	 * non-null lists unless a setter stores null.
	 */
	public RotaSegurancaItem() {
		super();
		this.exportado = false;
		this.aberto = Boolean.TRUE;
		this.rotaItemImagens = new ArrayList<RotaSegurancaItemImagem>();
		this.rotaItemPdfs = new ArrayList<RotaSegurancaItemPdf>();
		this.rotaItemComentarios = new ArrayList<RotaSegurancaItemComentario>();
	}

	/**
	 * @param cursor
	 */
	public RotaSegurancaItem(Cursor cursor) {		
		// Field initializers run before this body, so the child lists start empty here too.
		// exportado and aberto receive defaults first and are then overwritten from their columns
		// below.
		this.exportado=false;
		this.aberto=Boolean.TRUE;
		this.id = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("id")));
		this.idUsuario = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("idUsuario")));
		this.idProjeto = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("idProjeto")));
		this.idSetor = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("idSetor")));
		this.titulo = cursor.getString(cursor.getColumnIndex("titulo"));
		this.descricao = cursor.getString(cursor.getColumnIndex("descricao"));
		this.local = cursor.getString(cursor.getColumnIndex("local"));
		// Read without a null check, so a NULL dataHoraApontamento column becomes a Date built
		// from whatever getLong returns for NULL, never a null field.
		this.dataHoraApontamento = new Date(cursor.getLong(cursor.getColumnIndex("dataHoraApontamento")));
		this.tipo = cursor.getString(cursor.getColumnIndex("tipo"));
		// The severity factors are boxed from getInt and are therefore never null after a cursor
		// load, so getSeveridade always multiplies them on this path.
		this.severidadeImpacto = cursor.getInt(cursor.getColumnIndex("severidadeImpacto"));
		this.severidadeProbabilidade = cursor.getInt(cursor.getColumnIndex("severidadeProbabilidade"));
		this.severidadeControle = cursor.getInt(cursor.getColumnIndex("severidadeControle"));
		// Unlike dataHoraApontamento, excluidoEm and idItemHistorico stay null when their column
		// is NULL, so callers can test them for null.
		if (!cursor.isNull(cursor.getColumnIndex("excluidoEm"))) {
			this.excluidoEm = new Date(cursor.getLong(cursor.getColumnIndex("excluidoEm")));
		}
		this.versao = cursor.getLong(cursor.getColumnIndex("versao"));
		this.exportado = cursor.getInt(cursor.getColumnIndex("exportado"))==1;
		this.ocorrencia = cursor.getInt(cursor.getColumnIndex("ocorrencia"));
		if (!cursor.isNull(cursor.getColumnIndex("idItemHistorico"))) {
			this.idItemHistorico = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("idItemHistorico")));
		}
		// The item is open only when the column holds exactly 1.
		this.aberto = cursor.getInt(cursor.getColumnIndex("aberto"))==1;
	}

	/**
	 * Hidden from JSON because the value is derived from the severity factors rather than stored.
	 */
	@JsonIgnore
	public int getIndiceSeveridade() {
		return RotaSegurancaItem.getIndiceSeveridade(this.getSeveridade());
	}

	@JsonIgnore
	public int getSeveridade() {
		// A single missing factor makes the whole severity 0, which getIndiceSeveridade maps to
		// index 0 ("INDEFINIDO"). Otherwise the factors are multiplied: impacto 3, probabilidade 2
		// and controle 4 give 24.
		if (this.severidadeImpacto == null || this.severidadeProbabilidade == null || this.severidadeControle == null) {
			return 0;
		}
		return this.severidadeImpacto * this.severidadeProbabilidade * this.severidadeControle;
	}

	public Boolean getAberto() {
		return aberto;
	}
	/**
	 * Returns the live list, so adding to it changes this item.
	 */
	public List<Acao> getAcoes() {
		return acoes;
	}
	public Date getDataHoraApontamento() {
		return dataHoraApontamento;
	}
	public String getDescricao() {
		return descricao;
	}
	public Date getExcluidoEm() {
		return excluidoEm;
	}
	public UUID getId() {
		return id;
	}
	public UUID getIdItemHistorico() {
		return idItemHistorico;
	}
	public UUID getIdProjeto() {
		return idProjeto;
	}
	public UUID getIdSetor() {
		return idSetor;
	}
	public UUID getIdUsuario() {
		return idUsuario;
	}
	public String getLocal() {
		return local;
	}
	public Integer getOcorrencia() {
		return ocorrencia;
	}
	/**
	 * Filled only by ORMLite's foreign refresh or by setProjeto; the Cursor constructor leaves it
	 * null.
	 */
	public Obra getProjeto() {
		return projeto;
	}
	public List<RotaSegurancaItemChecklist> getRotaItemChecklists() {
		return rotaItemChecklists;
	}
	
	public List<RotaSegurancaItemComentario> getRotaItemComentarios() {
		return rotaItemComentarios;
	}	

	public List<RotaSegurancaItemImagem> getRotaItemImagens() {
		return rotaItemImagens;
	}
	
	public List<RotaSegurancaItemPdf> getRotaItemPdfs() {
		return rotaItemPdfs;
	}
	
	public Setor getSetor() {
		return setor;
	}
	public Integer getSeveridadeControle() {
		return severidadeControle;
	}
	public Integer getSeveridadeImpacto() {
		return severidadeImpacto;
	}
	public Integer getSeveridadeProbabilidade() {
		return severidadeProbabilidade;
	}
	public String getTipo() {
		return tipo;
	}
	public String getTitulo() {
		return titulo;
	}
	public Long getVersao() {
		return versao;
	}

	public boolean isExportado() {
		return exportado;
	}

	public void setAberto(Boolean aberto) {
		this.aberto = aberto;
	}	

	public void setAcoes(List<Acao> acoes) {
		this.acoes = acoes;
	}

	public void setDataHoraApontamento(Date dataHoraApontamento) {
		this.dataHoraApontamento = dataHoraApontamento;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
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

	public void setIdItemHistorico(UUID idItemHistorico) {
		this.idItemHistorico = idItemHistorico;
	}

	public void setIdProjeto(UUID idProjeto) {
		this.idProjeto = idProjeto;
	}

	public void setIdSetor(UUID idSetor) {
		this.idSetor = idSetor;
	}

	public void setIdUsuario(UUID idUsuario) {
		this.idUsuario = idUsuario;
	}

	public void setLocal(String local) {
		this.local = local;
	}

	public void setOcorrencia(Integer ocorrencia) {
		this.ocorrencia = ocorrencia;
	}

	public void setProjeto(Obra projeto) {
		this.projeto = projeto;
	}

	public void setRotaItemChecklists(List<RotaSegurancaItemChecklist> rotaItemChecklists) {
		this.rotaItemChecklists = rotaItemChecklists;
	}

	public void setRotaItemComentarios(List<RotaSegurancaItemComentario> rotaItemComentarios) {
		this.rotaItemComentarios = rotaItemComentarios;
	}

	public void setRotaItemImagens(List<RotaSegurancaItemImagem> rotaItemImagens) {
		this.rotaItemImagens = rotaItemImagens;
	}

	public void setRotaItemPdfs(List<RotaSegurancaItemPdf> rotaItemPdfs) {
		this.rotaItemPdfs = rotaItemPdfs;
	}

	public void setSetor(Setor setor) {
		this.setor = setor;
	}

	public void setSeveridadeControle(Integer severidadeControle) {
		this.severidadeControle = severidadeControle;
	}

	public void setSeveridadeImpacto(Integer severidadeImpacto) {
		this.severidadeImpacto = severidadeImpacto;
	}

	public void setSeveridadeProbabilidade(Integer severidadeProbabilidade) {
		this.severidadeProbabilidade = severidadeProbabilidade;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public void setVersao(Long versao) {
		this.versao = versao;
	}
}
