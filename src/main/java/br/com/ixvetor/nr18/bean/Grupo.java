/*
 * Links a checklist group (checklist.Grupo) to a Setor and an Obra, stored in table "setor_grupo"
 * by ORMLite and mapped to JSON by Jackson. A Grupo can come from ORMLite, from Jackson, or from a
 * raw query row through the String[] constructor. Only that constructor fills the id-only fields
 * and the per-status item counts, which are not columns. atualizarAposImportacao copies
 * descriptive fields from the checklist group and resolves the setor, obra and grupo references.
 * JSON input of "checklistsModelo" goes through set_checklistsModelo, which writes to the
 * database, while output reads the lazy foreign collection.
 */
package br.com.ixvetor.nr18.bean;

import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;

import com.fasterxml.jackson.annotation.JsonIgnore;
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
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "setor_grupo")
@Deprecated
public class Grupo implements Serializable{

	private static final long serialVersionUID = 1L;
	public static final String CAMPOS = "*," +
            "setor{id,projeto{id}}," +
            "grupo{id,descricao,nomeImagem,idNr,idNrOrdem,norma{id,descricao}}," +
            "checklistsModelo{id}";
    public static final String COLUNA_ID_NR_ORDEM = "idNrOrdem";

    public static final String COLUNA_EXCLUIDO_EM = "excluidoEm";
    public static final String COLUNA_EXPORTADO = "exportado";
    /**
     * Column of the obra foreign key; the raw-row constructor also reads it by this name into
     * idObra.
     */
    public static final String COLUNA_ID_PROJETO = "idObra";
    public static final String COLUNA_ID_SETOR = "idSetor";
    public static final String COLUNA_ID_GRUPO = "idGrupo";

    @DatabaseField(id = true)
    private UUID id;
    /**
     * foreignAutoRefresh makes ORMLite load the full Obra whenever a Grupo is read, which costs
     * one extra query per loaded row.
     */
    @DatabaseField(columnName = COLUNA_ID_PROJETO, foreign = true, foreignAutoRefresh = true)
    private Obra obra;
    /**
     * Not a database field: only the String[] constructor or setIdObra fills it, so objects loaded
     * by ORMLite leave it null and callers must use getObra() instead.
     */
    private UUID idObra;

    @DatabaseField(columnName = COLUNA_ID_SETOR, foreign = true, foreignAutoRefresh = true)
    private Setor setor;
    /**
     * Same as idObra: filled only by the raw-row constructor or the setter, never by ORMLite.
     */
    private UUID idSetor;
    @DatabaseField
    private String nome;
    @DatabaseField
    private String nomeImagem;
    @DatabaseField
    private String idNr;
    @DatabaseField
    private String idNrOrdem;
    @DatabaseField
    private String descricaoNorma;
    @DatabaseField(columnName = COLUNA_ID_GRUPO, foreign = true, foreignAutoRefresh = true)
    private br.com.ixvetor.nr18.checklist.Grupo grupo;
    /**
     * Filled only by the raw-row constructor or the setter; atualizarAposImportacao uses it to
     * build an id-only checklist group.
     */
    private UUID idGrupo;
    /**
     * Write-only JSON property named "checklistsModelo". Jackson sets it through
     * set_checklistsModelo, which persists the entries immediately.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY, value = "checklistsModelo")
    private List<ChecklistModelo> _checklistsModelo;
    /**
     * Read-only for JSON: it is serialized on output but never set from input. Being lazy, each
     * iteration queries the database.
     */
    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ForeignCollectionField
    private LazyForeignCollection<ChecklistModelo, UUID> checklistsModelo;

    @DatabaseField
    private boolean exportado;

    @DatabaseField
    private Long versao = System.currentTimeMillis();
    /**
     * DATE_LONG stores the date as epoch milliseconds, which is why the raw-row constructor parses
     * this column with Long.parseLong.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date excluidoEm;

    /**
     * Transient values: the raw-row constructor fills the five counters only when the query
     * returns the qtde* columns, and nothing shown here fills the item list except its setter.
     */
    private List<ChecklistValor> itensChecklist;
    private Integer itensOK;
    private Integer itensNI;
    private Integer itensNA;
    private Integer itensIN;
    private Integer itensNC;

    public Grupo() {
    }

    /**
     * Always marks the record as exported. Descriptive fields are copied only when the group is
     * non-null, and descricaoNorma only when it has a norma, so a group without a norma keeps the
     * old description. An existing setor is kept, and the parameter is used only when the field is
     * null. The obra comes from the setor's project; otherwise, if the parameter setor carries
     * idObra, an Obra is built holding only that id.
     */
    public void atualizarAposImportacao(br.com.ixvetor.nr18.checklist.Grupo grupo, Setor setor){
        setExportado(true);
        if(grupo != null){
            this.nome = grupo.getDescricao();
            this.nomeImagem = grupo.getNomeImagem();
            this.idNr = grupo.getIdNr();
            this.idNrOrdem = grupo.getIdNrOrdem();
            if(grupo.getNorma() != null){
                this.descricaoNorma = grupo.getNorma().getDescricao();
            }
        }
        if(this.setor == null && setor != null){
            this.setor = setor;
        }
        if(this.setor != null && this.setor.getProjeto() != null){
            this.obra = this.setor.getProjeto();
        }else if(setor != null && setor.getIdObra() != null){
            this.obra = new Obra(setor.getIdObra());
        }
        // A null field takes the given group. Otherwise, when idGrupo is set, an instance built
        // from idGrupo alone replaces the field, even if the field was already filled.
        if(this.grupo == null && grupo != null){
            this.grupo = grupo;
        }else if(this.getIdGrupo() != null){
            this.grupo = new br.com.ixvetor.nr18.checklist.Grupo(this.getIdGrupo());
        }
    }

    /**
     * Example: if the linked group's idNr is "" or null, the locally copied idNr is returned.
     */
    public String getIdNr(){
        if(grupo != null && grupo.getIdNr() != null && !grupo.getIdNr().isEmpty()){
            return grupo.getIdNr();
        }else{
            return this.idNr;
        }
    }

    /**
     * Reads a raw query row by column name. indexOf returns -1 for a missing column, and indexing
     * with -1 throws, so every named column must be present. The obra, setor and grupo objects
     * stay null, and only their ids are set.
     */
    public Grupo(String[] resultado, String[] colunas) {
        List<String> list = Arrays.asList(colunas);
        this.setId(Funcoes.getValorUUID(resultado[list.indexOf("id")]));
        this.setIdSetor(Funcoes.getValorUUID(resultado[list.indexOf(COLUNA_ID_SETOR)]));
        this.setIdObra(Funcoes.getValorUUID(resultado[list.indexOf(COLUNA_ID_PROJETO)]));
        this.setNome(resultado[list.indexOf("nome")]);
        this.setNomeImagem(resultado[list.indexOf("nomeImagem")]);
        this.setIdNr(resultado[list.indexOf("idNr")]);
        this.setIdNrOrdem(resultado[list.indexOf(COLUNA_ID_NR_ORDEM)]);
        this.setIdGrupo(Funcoes.getValorUUID(resultado[list.indexOf(COLUNA_ID_GRUPO)]));
        this.setDescricaoNorma(resultado[list.indexOf("descricaoNorma")]);
        // versao and exportado must be non-null numbers or parsing throws; any exportado value
        // above 0, such as 1, reads as true.
        this.setVersao(Long.parseLong(resultado[list.indexOf("versao")]));
        this.setExportado(Integer.parseInt(resultado[list.indexOf(COLUNA_EXPORTADO)]) > 0);
        if(resultado[list.indexOf(COLUNA_EXCLUIDO_EM)] != null){
            this.setExcluidoEm(new Date(Long.parseLong(resultado[list.indexOf(COLUNA_EXCLUIDO_EM)])));
        }else{
            this.setExcluidoEm(null);
        }
        // qtdeNA decides whether any counts are read. When it is non-null, the other four count
        // columns must also be non-null integers.
        if(resultado[list.indexOf("qtdeNA")] != null){
            this.setItensNI(Integer.parseInt(resultado[list.indexOf("qtdeNI")]));
            this.setItensNA(Integer.parseInt(resultado[list.indexOf("qtdeNA")]));
            this.setItensOK(Integer.parseInt(resultado[list.indexOf("qtdeOK")]));
            this.setItensIN(Integer.parseInt(resultado[list.indexOf("qtdeIN")]));
            this.setItensNC(Integer.parseInt(resultado[list.indexOf("qtdeNC")]));
        }
    }

    public LazyForeignCollection<ChecklistModelo, UUID> getChecklistsModelo() {
        return checklistsModelo;
    }

    public String getDescricaoNorma() {
        return descricaoNorma;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public br.com.ixvetor.nr18.checklist.Grupo getGrupo() {
        return grupo;
    }

    public UUID getId() {
        return id;
    }

    public UUID getIdGrupo() {
        return idGrupo;
    }

    public String getIdNrOrdem() {
        return idNrOrdem;
    }

    public UUID getIdObra() {
        return idObra;
    }

    public UUID getIdSetor() {
        return idSetor;
    }

    /**
     * Kept out of JSON because the name looks like a getter. The image is resolved by name, and 0
     * means no match, so "sem_imagem.png" is used instead. When the name does match, the lookup
     * runs a second time for the return value.
     */
    @JsonIgnore
    public int getImagemDrawable(){
        Integer imagem = FuncoesImagem.getImagens(nomeImagem);
        // se a imagem não foi encontrada, usar a imagem padrão
        if(imagem == 0){
            return FuncoesImagem.getImagens("sem_imagem.png");
        }
        return FuncoesImagem.getImagens(nomeImagem);
    }

    public List<ChecklistValor> getItensChecklist() {
        return itensChecklist;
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

    public String getNome() {
        return nome;
    }

    public String getNomeImagem() {
        return nomeImagem;
    }

    public Obra getObra() {
        return obra;
    }

    public Setor getSetor() {
        return setor;
    }

    public Long getVersao() {
        return versao;
    }

    public List<ChecklistModelo> get_checklistsModelo() {
        return _checklistsModelo;
    }

    public boolean isExportado() {
        return exportado;
    }

    /**
     * READ_ONLY keeps Jackson from setting the lazy collection from input; input goes to
     * set_checklistsModelo instead.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setChecklistsModelo(LazyForeignCollection<ChecklistModelo, UUID> checklistsModelo) {
        this.checklistsModelo = checklistsModelo;
    }

    /**
     * A null list is treated as empty. The ORMLite collection is replaced by an empty one keyed on
     * this Grupo's current id. On that collection, clear() deletes its existing ChecklistModelo
     * rows and add() inserts rows, so this setter writes to the database. Entries without a
     * checklist are dropped. A SQLException is logged and rethrown as an unchecked exception; the
     * collection may be left partly filled.
     */
    public void set_checklistsModelo(List<ChecklistModelo> checklistsModelo) {
        if(checklistsModelo == null){
            checklistsModelo = new ArrayList<>();
        }
        try {
            ConnectionSource connection = BaseHelper.getInstance().getConnectionSource();
            Dao<Grupo, UUID> grupoDao = DaoManager.createDao(connection, Grupo.class);
            grupoDao.assignEmptyForeignCollection(this, "checklistsModelo");
            this.checklistsModelo.clear();
            // adicionar apenas os que possuem checklist
            for (ChecklistModelo checklistModelo : checklistsModelo) {
                if (checklistModelo.getChecklist() != null) {
                    this.checklistsModelo.add(checklistModelo);
                }
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            throw new RuntimeException(e);
        }
    }

    public void setDescricaoNorma(String descricaoNorma) {
        this.descricaoNorma = descricaoNorma;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setExportado(boolean exportado) {
        this.exportado = exportado;
    }

    public void setGrupo(br.com.ixvetor.nr18.checklist.Grupo grupo) {
        this.grupo = grupo;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setIdGrupo(UUID idGrupo) {
        this.idGrupo = idGrupo;
    }

    public void setIdNr(String idNr) {
        this.idNr = idNr;
    }

    public void setIdNrOrdem(String idNrOrdem) {
        this.idNrOrdem = idNrOrdem;
    }

    public void setIdObra(UUID idObra) {
        this.idObra = idObra;
    }

    public void setIdSetor(UUID idSetor) {
        this.idSetor = idSetor;
    }

    public void setItensChecklist(List<ChecklistValor> itensChecklist) {
        this.itensChecklist = itensChecklist;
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

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setNomeImagem(String nomeImagem) {
        this.nomeImagem = nomeImagem;
    }

    public void setObra(Obra obra) {
        this.obra = obra;
    }

    public void setSetor(Setor setor) {
        this.setor = setor;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }

    @Override
    public String toString() {
        // Returns idObra wrapped in single quotes, or "" when idObra is null, which is always the
        // case for objects loaded by ORMLite.
        return this.getIdObra() != null ? "'" + Funcoes.getStringUUID(this.getIdObra()) + "'" : "";
    }
}
