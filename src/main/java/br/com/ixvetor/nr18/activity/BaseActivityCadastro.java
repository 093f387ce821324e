/*
 * Base for editing screens. It adds a save item to the menu, and a tap runs the subclass's salvar
 * while the item shows a saving label and is disabled.
 */
package br.com.ixvetor.nr18.activity;

import android.view.Menu;
import android.view.MenuItem;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;

import java.sql.SQLException;

public abstract class BaseActivityCadastro extends BaseActivity {
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cadastro, menu);

        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_salvar:
                item.setTitle(R.string.salvando);
                item.setEnabled(false);

                // The new thread only posts back to the UI thread, so salvar still runs on the
                // main thread. Any exception, not only SQLException, is logged and shown as a
                // failure message. The finally block restores the label and re-enables the item
                // either way.
                Thread thread = new Thread() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    salvar();
                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                    Funcoes.mostrarMensagem(BaseActivityCadastro.this, R.string.falha_cadastro);
                                } finally {
                                    item.setTitle(R.string.salvar);
                                    item.setEnabled(true);
                                }
                            }
                        });
                    }
                };
                thread.start();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Does the actual saving and is called on the UI thread.
     */
    protected abstract void salvar() throws SQLException;
}
