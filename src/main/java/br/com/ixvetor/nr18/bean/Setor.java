/*
 * Maps a sector row of the setor table through ORMLite and Jackson annotations, and can also be
 * built from a raw string row plus its column names. Persisted fields carry settings such as
 * order, IPS target and three required-input flags. idObra is read-only, and the same idObra
 * column backs the foreign projeto. Non-persisted fields hold per-query item counts by status and
 * a short list of recent photo-inspection image paths. After an import, atualizarAposImportacao
 * marks the record exported, resolves projeto and derives ativo from excluidoEm.
 */
package br.com.ixvetor.nr18.bean;

import br.com.ixvetor.onsafety.base.bean.BaseVersaoBean;
import br.com.ixvetor.utils.Funcoes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Classes que representa o bean de Setor.
 */

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "setor")
public class Setor extends BaseVersaoBean {

	private static final long serialVersionUID = 1L;
	/**
	 * Column selection string: every column of the row plus the id of the linked projeto.
	 */
	public static final String CAMPOS = "*,projeto.id";
	
	public static final String COLUNA_ID = "id";
	public static final String COLUNA_ORDEM = "ordem";
	public static final String COLUNA_NOME = "nome";
	public static final String COLUNA_ID_OBRA = "idObra";
	public static final String COLUNA_ATIVO = "ativo";
	public static final String COLUNA_EXCLUIDO_EM = "excluidoEm";
	public static final String COLUNA_META_IPS = "metaIps";
    public static final String COLUNA_CHECKLIST_OBRIGATORIO = "checklistObrigatorio";
	public static final String COLUNA_IMAGEM_OBRIGATORIA_CONFORMIDADE = "imagemObrigatoriaConformidade";
	public static final String COLUNA_OBSERVACAO_OBRIGATORIA_NAO_APLICAVEL = "observacaoObrigatoriaNaoAplicavel";
	@DatabaseField
	private String codigo;
	@DatabaseField
	private String nome;
	/**
	 * readOnly keeps ORMLite from writing this column through idObra, so writes of idObra go
	 * through the foreign projeto field below, which maps to the same column.
	 */
	@DatabaseField(readOnly = true)
	private UUID idObra;
	@DatabaseField
	private String descricao;
	@DatabaseField
	private Integer ordem;
	@DatabaseField
	private Double metaIps;
	@DatabaseField
	private Boolean checklistObrigatorio;
	@DatabaseField
	private Boolean imagemObrigatoriaConformidade;
	@DatabaseField
	private Boolean observacaoObrigatoriaNaoAplicavel;

	/**
	 * Foreign reference stored in the idObra column; it can be null until atualizarAposImportacao
	 * fills it from a source sector or from idObra.
	 */
	@DatabaseField(foreign = true, columnName = "idObra")
	private Obra projeto;
	@DatabaseField
	private Date excluidoEm;
	/**
	 * Item counts by status, not persisted; the raw-row constructor fills them only when the
	 * qtdeNA column is non-null, otherwise they stay null.
	 */
	private Integer itensNI;
	private Integer itensNA;
	private Integer itensOK;
	private Integer itensIN;
	private Integer itensNC;

	private UUID idUltimoInspecaoFotograficaItem;
	private Integer quantidadeItensInspecaoFotografica = 0;
	private Date dataUltimaImagemInspecaoFotografica;
	/**
	 * Starts empty and never null unless replaced through the setter;
	 * addCaminhosUltimasImagensInspecaoFotografica inserts at the front and stops at four entries.
	 */
	private List<String> caminhosUltimasImagensInspecaoFotografica = new ArrayList<String>();
	
	public Setor() {
	}

	@JsonIgnore
	public void addCaminhosUltimasImagensInspecaoFotografica(String caminho) {
		// Once four paths are held, new ones are ignored rather than pushing out older ones; e.g.
		// adding a, b, c, d, e leaves [d, c, b, a].
		if (this.caminhosUltimasImagensInspecaoFotografica.size() >= 4) {
			return;
		}
		this.caminhosUltimasImagensInspecaoFotografica.add(0, caminho);
	}

	/**
	 * Marks the record as exported. projeto is filled only when unset: first from the source
	 * sector, otherwise from idObra alone. ativo always follows excluidoEm, so a deletion date
	 * deactivates and null reactivates.
	 */
	public void atualizarAposImportacao(Setor setorOrigem) {
		setExportado(true);
		if (projeto == null) {
			if (setorOrigem != null && setorOrigem.getProjeto() != null) {
				projeto = setorOrigem.getProjeto();
			}else if (this.idObra != null) {
				projeto = new Obra(idObra);
			}
		}
		setAtivo(this.excluidoEm == null);
	}

	@JsonIgnore
	public String getNomeCodigo(){
		// Without a code only nome is shown, e.g. a null or empty codigo gives "Bloco". codigo
		// "A1" with nome "Bloco" gives "A1 - Bloco".
		if(this.codigo==null||this.codigo.isEmpty()){
			return nome;
		}else {
			return String.format("%s - %s" , this.getCodigo(),this.getNome());
		}


	}

    /**
     * Each value is found at the position of its column name in columns, so both arrays must share
     * the same order. Every named column must be present, because indexOf returns -1 and indexing
     * with it throws ArrayIndexOutOfBoundsException. ativo, versao, exportado and ordem must be
     * numeric strings, or parsing throws NumberFormatException.
     */
    public Setor(String[] rawData, String[] columns) {

        List<String> columnsAsList = Arrays.asList(columns);

        setId(Funcoes.getValorUUID(rawData[columnsAsList.indexOf(Setor.COLUNA_ID)]));
        // Any positive number counts as true; "0" or a negative value gives false.
        setAtivo(Integer.parseInt(rawData[columnsAsList.indexOf(Setor.COLUNA_ATIVO)]) > 0);
        setVersao(Long.parseLong(rawData[columnsAsList.indexOf("versao")]));
        setExportado(Integer.parseInt(rawData[columnsAsList.indexOf("exportado")]) > 0);
        codigo = rawData[columnsAsList.indexOf("codigo")];
        nome = rawData[columnsAsList.indexOf(Setor.COLUNA_NOME)];
        idObra = Funcoes.getValorUUID(rawData[columnsAsList.indexOf(Setor.COLUNA_ID_OBRA)]);
        descricao = rawData[columnsAsList.indexOf("descricao")];
        ordem = Integer.parseInt(rawData[columnsAsList.indexOf(Setor.COLUNA_ORDEM)]);
        // metaIps stays null when the raw value is null; a non-numeric string still throws.
        if (rawData[columnsAsList.indexOf(Setor.COLUNA_META_IPS)] != null) {
            metaIps = Double.parseDouble(rawData[columnsAsList.indexOf(Setor.COLUNA_META_IPS)]);
        }

		// checklistObrigatorio, fotografia, observacao
		String rawChecklistObrigatorio = rawData[columnsAsList.indexOf(Setor.COLUNA_CHECKLIST_OBRIGATORIO)];
		// The flag may arrive as a number such as "1" or as text such as "true". A failed integer
		// parse, including a null value, falls back to Boolean.parseBoolean, which gives false for
		// null or for any text other than true in any letter case.
		try {
			checklistObrigatorio = Integer.parseInt(rawChecklistObrigatorio) > 0;
		} catch (Exception e) {
			checklistObrigatorio = Boolean.parseBoolean(rawChecklistObrigatorio);
		}

		String rawImagemObrigatoria = rawData[columnsAsList.indexOf(Setor.COLUNA_IMAGEM_OBRIGATORIA_CONFORMIDADE)];
		// Same number-or-text parsing as checklistObrigatorio, e.g. "2" gives true and "TRUE"
		// gives true.
		try {
			imagemObrigatoriaConformidade = Integer.parseInt(rawImagemObrigatoria) > 0;
		} catch (Exception e) {
			imagemObrigatoriaConformidade = Boolean.parseBoolean(rawImagemObrigatoria);
		}

        String rawObservacaoObrigatoria = rawData[columnsAsList.indexOf(Setor.COLUNA_OBSERVACAO_OBRIGATORIA_NAO_APLICAVEL)];
        // Same number-or-text parsing as checklistObrigatorio.
        try {
            observacaoObrigatoriaNaoAplicavel = Integer.parseInt(rawObservacaoObrigatoria) > 0;
        } catch (Exception e) {
            observacaoObrigatoriaNaoAplicavel = Boolean.parseBoolean(rawObservacaoObrigatoria);
        }

        // qtdeNA alone decides whether counts are read. When it is non-null, the other four qtde
        // columns must also be present and numeric, or the constructor throws.
        if (rawData[columnsAsList.indexOf("qtdeNA")] != null) {
            this.setItensNI(Integer.parseInt(rawData[columnsAsList.indexOf("qtdeNI")]));
            this.setItensNA(Integer.parseInt(rawData[columnsAsList.indexOf("qtdeNA")]));
            this.setItensOK(Integer.parseInt(rawData[columnsAsList.indexOf("qtdeOK")]));
            this.setItensIN(Integer.parseInt(rawData[columnsAsList.indexOf("qtdeIN")]));
            this.setItensNC(Integer.parseInt(rawData[columnsAsList.indexOf("qtdeNC")]));

        }

    }

	public List<String> getCaminhosUltimasImagensInspecaoFotografica() {
		return caminhosUltimasImagensInspecaoFotografica;
	}

    public Boolean getChecklistObrigatorio() {
        return checklistObrigatorio;
    }

    public String getCodigo() {
		return codigo;
	}

	public Date getDataUltimaImagemInspecaoFotografica() {
		return dataUltimaImagemInspecaoFotografica;
	}

	public String getDescricao() {
		return descricao;
	}

	public Date getExcluidoEm() {
		return excluidoEm;
	}

	public UUID getIdObra() {
		return idObra;
	}

	public UUID getIdUltimoInspecaoFotograficaItem() {
		return idUltimoInspecaoFotograficaItem;
	}
    public Boolean getImagemObrigatoriaConformidade() {
        return imagemObrigatoriaConformidade;
    }

	public Integer getItensIN() {
		return itensIN;
	}

	public Integer getItensNA() {
		return itensNA;
	}

	public Integer getItensNC() {
		return itensNC;
	}

	public Integer getItensNI() {
		return itensNI;
	}

	public Integer getItensOK() {
		return itensOK;
	}

	public Double getMetaIps() {
		return metaIps;
	}

	public String getNome() {
		return nome;
	}

    public Boolean getObservacaoObrigatoriaNaoAplicavel() {
        return observacaoObrigatoriaNaoAplicavel;
    }

    public Integer getOrdem() {
		return ordem;
	}

	public Obra getProjeto() {
		return projeto;
	}

	public Integer getQuantidadeItensInspecaoFotografica() {
		return quantidadeItensInspecaoFotografica;
	}

	public void setCaminhosUltimasImagensInspecaoFotografica(
			List<String> caminhosUltimasImagemInspecaoFotografica) {
		// Replaces the list reference outright. A list that already holds four or more paths makes
		// later add calls do nothing, and null makes them throw.
		this.caminhosUltimasImagensInspecaoFotografica = caminhosUltimasImagemInspecaoFotografica;
	}


	public void setChecklistObrigatorio(Boolean checklistObrigatorio) {
		this.checklistObrigatorio = checklistObrigatorio;
	}


	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}
	public void setDataUltimaImagemInspecaoFotografica(
			Date dataUltimaImagemInspecaoFotografica) {
		this.dataUltimaImagemInspecaoFotografica = dataUltimaImagemInspecaoFotografica;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public void setExcluidoEm(Date excluidoEm) {
		this.excluidoEm = excluidoEm;
	}

	public void setIdObra(UUID idObra) {
		this.idObra = idObra;
	}

	public void setIdUltimoInspecaoFotograficaItem(
			UUID idUltimoInspecaoFotograficaItem) {
		this.idUltimoInspecaoFotograficaItem = idUltimoInspecaoFotograficaItem;
	}

	public void setImagemObrigatoriaConformidade(Boolean imagemObrigatoriaConformidade) {
		this.imagemObrigatoriaConformidade = imagemObrigatoriaConformidade;
	}

	public void setItensIN(Integer itensIN) {
		this.itensIN = itensIN;
	}
	public void setItensNA(Integer itensNA) {
		this.itensNA = itensNA;
	}
	public void setItensNC(Integer itensNC) {
		this.itensNC = itensNC;
	}
	public void setItensNI(Integer itensNI) {
		this.itensNI = itensNI;
	}
	public void setItensOK(Integer itensOK) {
		this.itensOK = itensOK;
	}
	public void setMetaIps(Double metaIps) {
		this.metaIps = metaIps;
	}
	public void setNome(String nome) {
		this.nome = nome;
	}

	public void setObservacaoObrigatoriaNaoAplicavel(Boolean observacaoObrigatoriaNaoAplicavel) {
		this.observacaoObrigatoriaNaoAplicavel = observacaoObrigatoriaNaoAplicavel;
	}

	public void setOrdem(Integer ordem) {
		this.ordem = ordem;
	}
	public void setProjeto(Obra projeto) {
		this.projeto = projeto;
	}
	public void setQuantidadeItensInspecaoFotografica(
			Integer quantidadeItensInspecaoFotografica) {
		this.quantidadeItensInspecaoFotografica = quantidadeItensInspecaoFotografica;
	}

	/**
	 * Shows nome only, which may be null for a sector built empty.
	 */
	@Override
	public String toString() {
		return this.getNome();
	}

}
