/*
 * Local database entity for a checklist group that belongs to a Norma, also read from and written
 * to JSON, ignoring unknown properties and omitting null values. GrupoImportacaoWorker fills this
 * table from the server page by page, and GrupoDao and GrupoService query it. versao defaults to
 * the creation time in milliseconds, and the highest stored versao is what the importer sends to
 * the server. quantidadeItensSelecionados, alterado and idNorma carry no DatabaseField, so they
 * are not stored in the table.
 */
package br.com.ixvetor.nr18.checklist;

import br.com.ixvetor.nr18.bean.Norma;
import br.com.ixvetor.utils.FuncoesImagem;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "grupo", daoClass = GrupoDao.class)
public class Grupo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Column that holds the foreign key to Norma; GrupoService filters on it and the raw SQL in
     * GrupoDao joins on g.idNorma.
     */
    public static final String COLUNA_ID_NORMA = "idNorma";

    public static final String ID_NR_ORDEM = "idNrOrdem";

    public static final String ID_NR_ORDEM_ASC = ID_NR_ORDEM + " ASC";

    /**
     * Passed by the importer as the fields parameter of GrupoAPI.listar.
     */
    public static final String CAMPOS = "*,norma.id";

    /**
     * Chave primaria do grupo
     */
    @DatabaseField(id = true)
    private UUID id;

    /**
     * Defaults to an empty string rather than null.
     */
    @DatabaseField
    private String idNr = "";

    /**
     * Utilizado para ordenacao em query do banco.
     */
    @DatabaseField
    private String idNrOrdem;

    @DatabaseField
    private Integer ordem;

    @DatabaseField
    private String descricao;

    @DatabaseField
    private boolean temAutuado;

    @DatabaseField
    private boolean possuiMulta;

    @DatabaseField
    private String nomeImagem;

    /**
     * Norma a que este Grupo pertence
     */
    @Getter
    @Setter
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUNA_ID_NORMA)
    private Norma norma = new Norma();

    /**
     * Identifica a versão dos dados na base local. Utilizado para propagar alterações pelas bases.
     */
    @Getter
    @Setter
    @DatabaseField
    private Long versao = System.currentTimeMillis();

    /**
     * Not persisted, so a group loaded from the database starts at 0.
     */
    @Getter
    @Setter
    private int quantidadeItensSelecionados = 0;

    @Getter
    @Setter
    private boolean alterado = false;

    /**
     * Not a database field: the stored link to the norma lives in the norma field, so this is null
     * on a loaded row unless set in code.
     */
    private UUID idNorma;

    /**
     * Empty constructor used when ORMLite and Jackson build instances.
     */
    public Grupo() {
    }

    public Grupo(UUID id) {
        this.id = id;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public UUID getIdNorma() {
        return idNorma;
    }

    public void setIdNorma(UUID idNorma) {
        this.idNorma = idNorma;
    }

    public String getIdNr() {
        return idNr;
    }

    public void setIdNr(String idNr) {
        this.idNr = idNr;
    }

    public String getIdNrOrdem() {
        return idNrOrdem;
    }

    public void setIdNrOrdem(String idNrOrdem) {
        this.idNrOrdem = idNrOrdem;
    }

    public Integer getOrdem() {
        return ordem;
    }

    public void setOrdem(Integer ordem) {
        this.ordem = ordem;
    }

    public boolean isTemAutuado() {
        return temAutuado;
    }

    public void setTemAutuado(boolean temAutuado) {
        this.temAutuado = temAutuado;
    }

    public boolean isPossuiMulta() {
        return possuiMulta;
    }

    public void setPossuiMulta(boolean possuiMulta) {
        this.possuiMulta = possuiMulta;
    }

    public String getNomeImagem() {
        return nomeImagem;
    }

    public void setNomeImagem(String nomeImagem) {
        this.nomeImagem = nomeImagem;
    }

    /**
     * Returns the resource for nomeImagem when the lookup gives a nonzero id, otherwise the one
     * for "sem_imagem.png"; JsonIgnore keeps it out of the JSON.
     */
    @JsonIgnore
    public int getImagemDrawable() {
        int id = FuncoesImagem.getImagens(nomeImagem);
        return FuncoesImagem.getImagens(id != 0 ? nomeImagem : "sem_imagem.png");
    }
}
