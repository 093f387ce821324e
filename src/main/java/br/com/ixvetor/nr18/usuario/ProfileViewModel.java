package br.com.ixvetor.nr18.usuario;

import androidx.lifecycle.ViewModel;

import br.com.ixvetor.nr18.bean.Usuario;

/**
 * The user being completed, shared by ProfileActivity and its steps.
 */
public class ProfileViewModel extends ViewModel {

    private Usuario usuario;

    public Usuario getUsuario() {
        return usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }
}
