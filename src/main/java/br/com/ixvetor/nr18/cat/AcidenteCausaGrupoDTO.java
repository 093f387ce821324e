/*
 * Bundles the causes of one checklist group and counts them once, in the constructor. A cause with
 * valor above 0 (Sim) counts as OK; null, -1 (unanswered) and 0 (Não) all count as NA. setCausas
 * does not recount, so the counts describe the list given to the constructor.
 */
package br.com.ixvetor.nr18.cat;

import br.com.ixvetor.nr18.checklist.Grupo;

import java.util.List;

public class AcidenteCausaGrupoDTO {

    private Grupo grupo;
    private List<AcidenteCausa> causas;
    private int itensOK;
    private int itensNA;

    public AcidenteCausaGrupoDTO() {
    }

    public AcidenteCausaGrupoDTO(Grupo grupo, List<AcidenteCausa> listaCausas) {
        this.grupo = grupo;
        this.causas = listaCausas;

        // For example, values 1, 0, -1 and null give itensOK 1 and itensNA 3.
        for (AcidenteCausa c : listaCausas) {
            if (c.getValor() != null && c.getValor() > 0) {
                itensOK++;
            } else {
                itensNA++;
            }

        }
    }

    public List<AcidenteCausa> getCausas() {
        return causas;
    }

    public Grupo getGrupo() {
        return grupo;
    }

    public int getItensNA() {
        return itensNA;
    }

    public int getItensOK() {
        return itensOK;
    }

    public void setCausas(List<AcidenteCausa> causas) {
        this.causas = causas;
    }

    public void setGrupo(Grupo grupo) {
        this.grupo = grupo;
    }

    public void setItensNA(int itensNA) {
        this.itensNA = itensNA;
    }

    public void setItensOK(int itensOK) {
        this.itensOK = itensOK;
    }

    /**
     * True when at least one cause is answered Sim.
     */
    public boolean valido(){
        return itensOK > 0;
    }
}
