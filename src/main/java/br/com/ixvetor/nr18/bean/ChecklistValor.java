/*
 * Holds one answered checklist item: the answer value, notes, ordering, and the ids linking it to
 * checklist, history, sector, group and obra. ORMLite stores it in checklist_valor, and Jackson
 * maps it to and from JSON. Attachments, images, audios and acoes live only in in-memory lists
 * that start empty and are filled by callers, while the cursor constructor fills just the scalar
 * columns. The abaVisivel and carregado fields are never persisted. Identity for equals and
 * hashCode rests on id alone.
 */
package br.com.ixvetor.nr18.bean;

import android.database.Cursor;

import br.com.ixvetor.nr18.acao.Acao;
import br.com.ixvetor.utils.Funcoes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@DatabaseTable(tableName = "checklist_valor")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChecklistValor implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String SIGLA_CONFORME = "OK";
    public static final String SIGLA_NAO_CONFORME = "NC";
    public static final String SIGLA_NAO_APLICAVEL = "NA";
    public static final String SIGLA_INSUFICIENTE = "IN";
    public static final String SIGLA_NAO_INSPECIONADO = "NI";

    /**
     * Column names for building ORMLite queries. CAMPO_CHECKLIST and CAMPO_ID_SETOR_GRUPO are also
     * the column names of the foreign fields declared below.
     */
    public static final String CAMPO_CHECKLIST = "idChecklist";
    public static final String CAMPO_ID_SETOR = "idSetor";
    public static final String CAMPO_ID_SETOR_GRUPO = "idSetorGrupo";
    public static final String CAMPO_GRUPO = "idGrupo";
    public static final String CAMPO_OBSERVACAO = "observacao";
    public static final String CAMPO_CHECKLIST_HISTORICO = "idChecklistHistorico";
    public static final String CAMPO_VALOR_STRING = "valorString";

    @DatabaseField(id = true)
    private UUID id;
    @DatabaseField
    private UUID idChecklist;
    @DatabaseField
    private UUID idChecklistHistorico;
    @DatabaseField
    private UUID idSetorGrupo;
    @DatabaseField
    private UUID idSetor;
    @DatabaseField
    private UUID idObra;
    @DatabaseField
    private String descricao;
    @DatabaseField
    private String detalhe;
    @DatabaseField
    private Integer valor;
    @DatabaseField
    private String observacao;
    @DatabaseField
    private String idNr;
    @DatabaseField
    private String idNrOrdem;
    @DatabaseField
    private boolean maisAutuado;
    @DatabaseField
    private Integer ordem;
    /**
     * foreignAutoRefresh loads the full Checklist when this row is read. The cursor constructor
     * does not set this field or setorGrupo, so both stay null on that path.
     */
    @DatabaseField(columnName = CAMPO_CHECKLIST, foreign = true, foreignAutoRefresh = true)
    private Checklist checklist;

    @DatabaseField(columnName = CAMPO_ID_SETOR_GRUPO, foreign = true, foreignAutoRefresh = true)
    private Grupo setorGrupo;

    /**
     * Not a database field, so ORMLite never saves or loads it. The empty list lets callers add
     * entries without a null check until a setter replaces it.
     */
    private List<ChecklistValorAnexo> anexos = new ArrayList<ChecklistValorAnexo>();

    // Tab currently shown for this item; 0 means none
    private int abaVisivel;
    /**
     * A flag kept only in memory; it is false after either constructor.
     */
    private boolean carregado;
    /**
     * New instances start at occurrence 1, and the cursor constructor overwrites this with the
     * stored column.
     */
    @DatabaseField
    private Integer ocorrencia = 1;

    @DatabaseField
    private String valorString;
    private List<ChecklistValorImagem> imagens = new ArrayList<ChecklistValorImagem>();

    private List<ChecklistValorAudio> audios = new ArrayList<ChecklistValorAudio>();
    private List<Acao> acoes = new ArrayList<Acao>();

    public ChecklistValor() {
        super();
    }

    // Selecting the tab that is already visible hides it
    @JsonIgnore
    public void setAbaVisivel(int abaVisivel) {
        // With tab 2 visible, selecting 2 sets 0 and selecting 3 sets 3. Passing 0 while 0 is
        // visible keeps 0.
        if (this.abaVisivel == abaVisivel)
            this.abaVisivel = 0;
        else
            this.abaVisivel = abaVisivel;
    }

    /**
     * Reads each scalar column by name through the setters. Android cursors return 0 from getInt
     * for a NULL column, so a stored null valor, ordem or ocorrencia arrives as 0 rather than
     * null.
     */
    public ChecklistValor(Cursor c) {
        super();
        this.setId(Funcoes.getValorUUID(c.getString(c.getColumnIndex("id"))));
        this.setIdChecklist(Funcoes.getValorUUID(c.getString(c.getColumnIndex("idChecklist"))));
        this.setIdChecklistHistorico(Funcoes.getValorUUID(c.getString(c.getColumnIndex("idChecklistHistorico"))));
        this.setIdSetorGrupo(Funcoes.getValorUUID(c.getString(c.getColumnIndex("idSetorGrupo"))));
        this.setIdSetor(Funcoes.getValorUUID(c.getString(c.getColumnIndex("idSetor"))));
        this.setIdObra(Funcoes.getValorUUID(c.getString(c.getColumnIndex("idObra"))));
        this.setDescricao(c.getString(c.getColumnIndex("descricao")));
        this.setDetalhe(c.getString(c.getColumnIndex("detalhe")));
        this.setValor(c.getInt(c.getColumnIndex("valor")));
        this.setObservacao(c.getString(c.getColumnIndex("observacao")));
        this.setIdNr(c.getString(c.getColumnIndex("idNr")));
        this.setIdNrOrdem(c.getString(c.getColumnIndex("idNrOrdem")));
        // The boolean is stored as an integer; only 1 reads as true, and any other value reads as
        // false.
        this.setMaisAutuado(c.getInt(c.getColumnIndex("maisAutuado")) == 1);
        this.setOrdem(c.getInt(c.getColumnIndex("ordem")));
        this.setOcorrencia(c.getInt(c.getColumnIndex("ocorrencia")));
        this.setValorString(c.getString(c.getColumnIndex("valorString")));

    }

    public int getAbaVisivel() {
        return abaVisivel;
    }

    public List<Acao> getAcoes() {
        return acoes;
    }

    public List<ChecklistValorAnexo> getAnexos() {
        return anexos;
    }

    public List<ChecklistValorAudio> getAudios() {
        return audios;
    }

    public Checklist getChecklist() {
        return checklist;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getDetalhe() {
        return detalhe;
    }

    public UUID getId() {
        return id;
    }

    public UUID getIdChecklist() {
        return idChecklist;
    }

    public UUID getIdChecklistHistorico() {
        return idChecklistHistorico;
    }

    public String getIdNr() {
        return idNr;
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

    public UUID getIdSetorGrupo() {
        return idSetorGrupo;
    }

    public List<ChecklistValorImagem> getImagens() {
        return imagens;
    }

    public String getObservacao() {
        return observacao;
    }

    public Integer getOcorrencia() {
        return ocorrencia;
    }

    public Integer getOrdem() {
        return ordem;
    }

    public Grupo getSetorGrupo() {
        return setorGrupo;
    }

    public Integer getValor() {
        return valor;
    }

    public String getValorString() {
        return valorString;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ChecklistValor other = (ChecklistValor) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    public boolean isCarregado() {
        return carregado;
    }

    public boolean isMaisAutuado() {
        return maisAutuado;
    }

    /**
     * Sets the tab directly and skips the toggle in setAbaVisivel, so setting the visible tab
     * again keeps it shown.
     */
    @JsonIgnore
    public void setAbaVisivelForcada(int abaVisivel) {
        this.abaVisivel = abaVisivel;
    }

    public void setAcoes(List<Acao> acoes) {
        this.acoes = acoes;
    }

    public void setAnexos(List<ChecklistValorAnexo> anexos) {
        this.anexos = anexos;
    }

    public void setAudios(List<ChecklistValorAudio> audios) {
        this.audios = audios;
    }

    public void setCarregado(boolean carregado) {
        this.carregado = carregado;
    }

    public void setChecklist(Checklist checklist) {
        this.checklist = checklist;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;

    }

    public void setDetalhe(String detalhe) {
        this.detalhe = detalhe;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setIdChecklist(UUID idChecklist) {
        this.idChecklist = idChecklist;
    }

    public void setIdChecklistHistorico(UUID idChecklistHistorico) {
        this.idChecklistHistorico = idChecklistHistorico;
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

    public void setIdSetorGrupo(UUID idSetorGrupo) {
        this.idSetorGrupo = idSetorGrupo;
    }

    public void setImagens(List<ChecklistValorImagem> imagens) {
        this.imagens = imagens;
    }


    public void setMaisAutuado(boolean maisAutuado) {
        this.maisAutuado = maisAutuado;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public void setOcorrencia(Integer ocorrencia) {
        this.ocorrencia = ocorrencia;
    }

    public void setOrdem(Integer ordem) {
        this.ordem = ordem;
    }

    public void setSetorGrupo(Grupo setorGrupo) {
        this.setorGrupo = setorGrupo;
    }

    public void setValor(Integer valor) {
        this.valor = valor;
    }

    public void setValorString(String valorString) {
        this.valorString = valorString;
    }

    @Override
    public String toString() {
        // Returns the obra id wrapped in single quotes, or an empty string when idObra is null.
        return this.getIdObra() != null ? "'" + Funcoes.getStringUUID(this.getIdObra()) + "'" : "";
    }
}
