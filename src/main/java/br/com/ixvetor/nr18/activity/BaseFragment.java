/*
 * Abstract fragment base whose subclasses must list by filter and reload the screen.
 */
package br.com.ixvetor.nr18.activity;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    public abstract void listar(String filtro);
    public abstract void recarregarTela(String filtro);
}
