/*
 * Holds the state shared by the project fragments of one activity: the Obra being built, plus the
 * progress bar and retry button taken from ProjetoEnderecoFragment's layout. The fields are plain
 * references with no change notification, and each fragment reads or replaces them directly.
 */
package br.com.ixvetor.nr18.projeto;

import android.widget.Button;
import android.widget.ProgressBar;

import androidx.lifecycle.ViewModel;

import br.com.ixvetor.nr18.bean.Obra;

public class ProjetoViewModel extends ViewModel {

    /**
     * Null until ProjetoNomeFragment creates the project or setProjeto is called elsewhere, so
     * readers check it before use.
     */
    private Obra projeto;

    private Button btnTentarNovamente;
    private ProgressBar progressBar;

    public Button getBtnTentarNovamente() {
        return btnTentarNovamente;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Retorna o bean de {@link Obra} que contém os dados que serão gravados no banco de dados.
     */
    public Obra getProjeto() {
        return projeto;
    }

    public void setBtnTentarNovamente(Button btnTentarNovamente) {
        this.btnTentarNovamente = btnTentarNovamente;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setProjeto(Obra projeto) {
        this.projeto = projeto;
    }

}
