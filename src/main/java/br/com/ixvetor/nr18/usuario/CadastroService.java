/*
 * Registers a signed-in Firebase user with the backend through a blocking Retrofit call. Replies
 * that are not successful become an exception carrying the message built by BaseAPI.
 */
package br.com.ixvetor.nr18.usuario;

import android.app.Activity;

import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.interfaces.BaseCadastroAPI;

import com.google.firebase.auth.FirebaseUser;

import retrofit2.Call;
import retrofit2.Response;

public class CadastroService {

    public CadastroService() {
    }

    public Usuario cadastrarUsuario(Activity activity, FirebaseUser firebaseUser) throws Exception {

        // A missing Firebase user yields null instead of a request, so callers must check for
        // null.
        if (firebaseUser == null){
            return null;
        }

        CadastroAPI service = BaseCadastroAPI.getClient().create(CadastroAPI.class);
        Call<Usuario> request = service.cadastrarUsuario(new Usuario(firebaseUser));

        // execute() blocks the calling thread until the reply arrives.
        Response<Usuario> response = request.execute();
        if (!response.isSuccessful()) {
            String msg = BaseAPI.handleGenericResponse(activity, response);
            throw new Exception(msg);
        }

        return response.body();
    }
}
