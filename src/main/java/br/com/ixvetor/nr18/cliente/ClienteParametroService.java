/*
 * Fetches a client parameter from the server and caches its value in the default
 * SharedPreferences. Each public loader picks a client id, calls
 * ClienteParametroAPI.localizarPorClienteECodigo asynchronously, and on a successful response that
 * carries a parameter definition hands the result to atualizaSharedPreferences. That method writes
 * the value under a key built from the code and from whether it belongs to the principal client.
 * Because calls are enqueued, the cached value changes only later, in the callback, and HTTP
 * errors or failures go to BaseAPI's handlers with the held Activity.
 */
package br.com.ixvetor.nr18.cliente;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Preferencias;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ClienteParametroService {

    /**
     * Passed to BaseAPI's error handlers when a call fails or returns an unsuccessful response.
     */
    private Activity activity;

    public ClienteParametroService(Activity activity) {
        this.activity = activity;
    }

    /**
     * Stores the value with the type the default parameter declares: "editor" and "inputText" as a
     * String, "inputNumber" and "inputDecimal" as a float from getValorFloat, "boolean" through
     * getValorBoolean. The key comes from Preferencias.getParametroClientePrincipal or
     * getParametroCliente for the code, so principal and own-client values are kept under separate
     * keys.
     */
    private void atualizaSharedPreferences(ClienteParametro clienteParametro, int codigo, boolean parametroClientePrincipal) {
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).edit();
            switch (clienteParametro.getParametroPadrao().getTipo()) {
                case "editor":
                case "inputText":
                    editor.putString(parametroClientePrincipal ? Preferencias.getParametroClientePrincipal(codigo) : Preferencias.getParametroCliente(codigo), clienteParametro.getValor()).apply();
                    break;
                case "inputNumber":
                case "inputDecimal":
                    editor.putFloat(parametroClientePrincipal ? Preferencias.getParametroClientePrincipal(codigo) : Preferencias.getParametroCliente(codigo), clienteParametro.getValorFloat()).apply();
                    break;
                case "boolean":
                    editor.putBoolean(parametroClientePrincipal ? Preferencias.getParametroClientePrincipal(codigo) : Preferencias.getParametroCliente(codigo), clienteParametro.getValorBoolean()).apply();
                    break;
                // Any other type becomes an exception so it is logged to Crashlytics and nothing
                // is written; a null type also ends in the catch, since switching on a null String
                // throws.
                default:
                    throw new Exception();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Método para carregar o parametro do cliente pelo cliente do projeto selecionado.
     */
    public void carregar(Integer codigo, boolean utilizarClientePrincipal) {
        // Without a client on the selected project nothing is fetched and no preference changes.
        if (Moblean.getProjetoSelecionado().getCliente() == null) return;

        ClienteParametroAPI clienteParametroAPI = BaseAPI.getClient().create(ClienteParametroAPI.class);

        Obra projetoSelecionado = Moblean.getProjetoSelecionado();
        // With utilizarClientePrincipal the lookup uses the client's principal id and the result
        // is stored under the principal key; otherwise it uses the project's client id and the
        // own-client key. The fields selector asks for parametroPadrao in full because its type
        // decides how the value is stored.
        Call<ClienteParametro> call = clienteParametroAPI.localizarPorClienteECodigo(
                utilizarClientePrincipal
                        ? projetoSelecionado.getCliente().getIdClientePrincipal()
                        : projetoSelecionado.getIdCliente(),
                codigo, "*,cliente{id},parametroPadrao{*}");

        call.enqueue(new Callback<ClienteParametro>() {
            @Override
            public void onResponse(Call<ClienteParametro> call, Response<ClienteParametro> response) {
                if (!response.isSuccessful()) {
                    BaseAPI.handleGenericResponse(activity, response);
                    return;
                }

                ClienteParametro clienteParametro = response.body();

                // An empty body, or one without its default parameter, leaves the cached
                // preference unchanged.
                if (clienteParametro != null && clienteParametro.getParametroPadrao() != null) {
                    atualizaSharedPreferences(clienteParametro, codigo, utilizarClientePrincipal);

                }
            }

            @Override
            public void onFailure(Call<ClienteParametro> call, Throwable t) {
                BaseAPI.handleOnFailure(activity, t);
            }
        });
    }

    public void carregarPorClienteOuPadrao(Integer codigo) {
        if (Moblean.getProjetoSelecionado().getCliente() == null) return;

        ClienteParametroAPI clienteParametroAPI = BaseAPI.getClient().create(ClienteParametroAPI.class);

        // Queries with the project client's own id and stores the result under the own-client key.
        Call<ClienteParametro> call = clienteParametroAPI.localizarPorClienteECodigo(
                Moblean.getProjetoSelecionado().getCliente().getId(),
                codigo, "*,cliente{id},parametroPadrao{*}");

        call.enqueue(new Callback<ClienteParametro>() {
            @Override
            public void onResponse(Call<ClienteParametro> call, Response<ClienteParametro> response) {
                if (!response.isSuccessful()) {
                    BaseAPI.handleGenericResponse(activity, response);
                    return;
                }

                ClienteParametro clienteParametro = response.body();

                if (clienteParametro != null && clienteParametro.getParametroPadrao() != null) {
                    atualizaSharedPreferences(clienteParametro, codigo, false);
                }
            }

            @Override
            public void onFailure(Call<ClienteParametro> call, Throwable t) {
                BaseAPI.handleOnFailure(activity, t);
            }
        });
    }

    /**
     * Método para carregar o parametro do cliente pelo cliente principal do usuario.
     */
    public void carregarUtilizandoClientePrincipalDoUsuario(Integer codigo) {
        // Depends only on the user's principal client being known, not on the selected project.
        if (Moblean.getClientePrincipal() == null) return;

        ClienteParametroAPI clienteParametroAPI = BaseAPI.getClient().create(ClienteParametroAPI.class);

        Call<ClienteParametro> call = clienteParametroAPI.localizarPorClienteECodigo(
                Moblean.getClientePrincipal().getId(), codigo, "*,cliente{id},parametroPadrao{*}");

        call.enqueue(new Callback<ClienteParametro>() {
            @Override
            public void onResponse(Call<ClienteParametro> call, Response<ClienteParametro> response) {
                if (!response.isSuccessful()) {
                    BaseAPI.handleGenericResponse(activity, response);
                    return;
                }

                ClienteParametro clienteParametro = response.body();

                if (clienteParametro != null && clienteParametro.getParametroPadrao() != null) {
                    // Stored under the principal key, the same one carregar uses when
                    // utilizarClientePrincipal is true.
                    atualizaSharedPreferences(clienteParametro, codigo, true);
                }
            }

            @Override
            public void onFailure(Call<ClienteParametro> call, Throwable t) {
                BaseAPI.handleOnFailure(activity, t);
            }
        });
    }

}
