package br.com.ixvetor.nr18.setor;

import br.com.ixvetor.nr18.bean.Setor;

/**
 * Screens listing sectors get told by SetorService.alterarSetor when a sector was saved.
 */
public interface SetorAdapterListener {

    /**
     * Called after every save, new or edited sector.
     */
    void atualizaAdapter();

    /**
     * Called only when the save inserted a new sector.
     */
    void onSetorSalvo(Setor setor);
}
