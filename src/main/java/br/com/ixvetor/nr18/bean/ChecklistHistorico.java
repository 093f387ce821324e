/*
 * Holds one filled-in checklist for a work site: who filled it in, when, the signatures, the
 * addresses and the export flag. ORMLite maps the fields that carry @DatabaseField to
 * "checklist_historico". The sectors, values, executor signature bytes and the user and client ids
 * live only in memory and in JSON. Rows can also be built from a raw Cursor, which reads a fixed
 * set of columns by name. Jackson ignores unknown JSON properties and leaves nulls out.
 */
package br.com.ixvetor.nr18.bean;

import android.database.Cursor;

import br.com.ixvetor.utils.Funcoes;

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

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "checklist_historico")
public class ChecklistHistorico implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String COLUNA_ID = "id";
    public static final String COLUNA_ID_OBRA = "idObra";
    public static final String COLUNA_DATA_HORA_CRIACAO = "dataHoraCriacao";

    @DatabaseField(id = true)
    private UUID id;
    @DatabaseField
    private UUID idObra;

    @DatabaseField
    private UUID idEncarregado;

    @DatabaseField
    private String caminhoAssinaturaEncarregado;

    private List<Setor> setores;

    private byte[] arquivoAssinaturaExecutor;

    private List<ChecklistValor> checklistValor = new ArrayList<>();

    /**
     * Both timestamps are stored as epoch milliseconds.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date dataHoraCriacao;

    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date dataHoraPreenchimento;

    /**
     * Starts empty, but the Cursor constructor overwrites it with whatever the column holds, which
     * may be null.
     */
    @DatabaseField
    private String observacao = "";

    @DatabaseField
    private String caminhoAssinaturaExecutor;

    private UUID idUsuario;

    @DatabaseField
    private UUID idEnderecoInicio;

    @DatabaseField
    private UUID idEnderecoFinal;

    /**
     * Defaults to true, so a new record counts as already exported until code sets it to false.
     */
    @DatabaseField
    private boolean exportado = true;

    private UUID idUsuarioCriacao;

    private UUID idCliente;

    /**
     * The cursor must contain every column read here, and getColumnIndex looks each one up by
     * name. The other fields keep their defaults, so idEncarregado and
     * caminhoAssinaturaEncarregado stay null.
     */
    public ChecklistHistorico(Cursor dadosCursor) {
        this.id = Funcoes.getValorUUID(dadosCursor.getString(dadosCursor.getColumnIndex(COLUNA_ID)));
        this.idObra = Funcoes.getValorUUID(dadosCursor.getString(dadosCursor.getColumnIndex(COLUNA_ID_OBRA)));
        // A stored value of 0 is turned back into null. For example, 0 gives null, while
        // 1700000000000 gives that instant.
        this.dataHoraCriacao = new Date(dadosCursor.getLong(dadosCursor.getColumnIndex(COLUNA_DATA_HORA_CRIACAO)));
        if (this.dataHoraCriacao.getTime() == 0) {
            this.dataHoraCriacao = null;
        }
        this.dataHoraPreenchimento = new Date(dadosCursor.getLong(dadosCursor.getColumnIndex("dataHoraPreenchimento")));
        if (this.dataHoraPreenchimento.getTime() == 0) {
            this.dataHoraPreenchimento = null;
        }
        this.caminhoAssinaturaExecutor = dadosCursor.getString(dadosCursor.getColumnIndex("caminhoAssinaturaExecutor"));
        this.observacao = dadosCursor.getString(dadosCursor.getColumnIndex("observacao"));
        // Only the integer 1 counts as exported; 0 and any other value give false.
        this.exportado = (dadosCursor.getInt(dadosCursor.getColumnIndex("exportado")) == 1);
        this.idEnderecoInicio = Funcoes.getValorUUID(dadosCursor.getString(dadosCursor.getColumnIndex("idEnderecoInicio")));
        this.idEnderecoFinal = Funcoes.getValorUUID(dadosCursor.getString(dadosCursor.getColumnIndex("idEnderecoFinal")));
    }

    /**
     * Empty constructor used when the object is built field by field, for example by ORMLite or
     * Jackson.
     */
    public ChecklistHistorico() {
    }

    public byte[] getArquivoAssinaturaExecutor() {
        return arquivoAssinaturaExecutor;
    }

    public String getCaminhoAssinaturaEncarregado() {
        return caminhoAssinaturaEncarregado;
    }

    public String getCaminhoAssinaturaExecutor() {
        return caminhoAssinaturaExecutor;
    }

    public List<ChecklistValor> getChecklistValor() {
        return checklistValor;
    }

    public Date getDataHoraCriacao() {
        return dataHoraCriacao;
    }

    public Date getDataHoraPreenchimento() {
        return dataHoraPreenchimento;
    }

    public UUID getId() {
        return id;
    }

    public UUID getIdCliente() {
        return idCliente;
    }

    public UUID getIdEncarregado() {
        return idEncarregado;
    }

    public UUID getIdEnderecoFinal() {
        return idEnderecoFinal;
    }

    public UUID getIdEnderecoInicio() {
        return idEnderecoInicio;
    }

    public UUID getIdObra() {
        return idObra;
    }

    public UUID getIdUsuario() {
        return idUsuario;
    }

    public UUID getIdUsuarioCriacao() {
        return idUsuarioCriacao;
    }

    public String getObservacao() {
        return observacao;
    }

    public List<Setor> getSetores() {
        return setores;
    }

    public boolean isExportado() {
        return exportado;
    }

    public void setArquivoAssinaturaExecutor(byte[] arquivoAssinaturaExecutor) {
        this.arquivoAssinaturaExecutor = arquivoAssinaturaExecutor;
    }

    public void setCaminhoAssinaturaEncarregado(String caminhoAssinaturaEncarregado) {
        this.caminhoAssinaturaEncarregado = caminhoAssinaturaEncarregado;
    }

    public void setCaminhoAssinaturaExecutor(String caminhoAssinaturaExecutor) {
        this.caminhoAssinaturaExecutor = caminhoAssinaturaExecutor;
    }

    public void setChecklistValor(List<ChecklistValor> checklistValor) {
        this.checklistValor = checklistValor;
    }

    public void setDataHoraCriacao(Date dataHoraCriacao) {
        this.dataHoraCriacao = dataHoraCriacao;
    }

    public void setDataHoraPreenchimento(Date dataHoraPreenchimento) {
        this.dataHoraPreenchimento = dataHoraPreenchimento;
    }

    public void setExportado(boolean exportado) {
        this.exportado = exportado;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setIdCliente(UUID idCliente) {
        this.idCliente = idCliente;
    }

    public void setIdEncarregado(UUID idEncarregado) {
        this.idEncarregado = idEncarregado;
    }

    public void setIdEnderecoFinal(UUID idEnderecoFinal) {
        this.idEnderecoFinal = idEnderecoFinal;
    }

    public void setIdEnderecoInicio(UUID idEnderecoInicio) {
        this.idEnderecoInicio = idEnderecoInicio;
    }

    public void setIdObra(UUID idObra) {
        this.idObra = idObra;
    }

    public void setIdUsuario(UUID idUsuario) {
        this.idUsuario = idUsuario;
    }

    public void setIdUsuarioCriacao(UUID idUsuarioCriacao) {
        this.idUsuarioCriacao = idUsuarioCriacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public void setSetores(List<Setor> setores) {
        this.setores = setores;
    }

    /**
     * Gives the id wrapped in single quotes, as formatted by Funcoes.getStringUUID, or an empty
     * string when there is no id.
     */
    @Override
    public String toString() {
        return getId() != null ? "'" + Funcoes.getStringUUID(getId()) + "'" : "";
    }
}
