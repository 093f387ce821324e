package br.com.ixvetor.nr18.interfaces;

import android.text.TextUtils;

import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Crashlytics;

import retrofit2.Response;

/**
 * Utilitário responsável por repassar resultados e erros da API para a camada de interface.
 */
public final class ApiResultDispatcher {

    /**
     * Repassa à interface o progresso, o resultado ou o erro conforme o status reportado.
     */
    public static void dispatchStatus(ApiInterface apiInterface, TipoOperacao tipoOperacao, StatusOperacao status,
                                      String msg) {
        // EXECUTANDO always reports a fixed 50; statuses not listed here produce no callback, and
        // a null status throws.
        switch (status) {
            case EXECUTANDO:
                apiInterface.onProgress(50, msg);
                break;
            case SUCESSO:
                apiInterface.onResult(msg);
                break;
            case OFFLINE:
            case FALHA:
                // OFFLINE and FALHA are reported alike, with the message wrapped in a
                // RuntimeException.
                apiInterface.onError(new RuntimeException(msg), null);
                break;
        }
    }

    /**
     * Decide como tratar o retorno (sucesso ou falha) da chamada HTTP.
     */
    public static void handleResponseOrError(ApiInterface apiInterface, Throwable throwable, Response response) {
        // A throwable takes precedence; the response is only examined when none was given.
        if (throwable != null) {
            BaseAPI.handleOnFailure(apiInterface.getActivity(), throwable);
        } else {
            BaseAPI.handleGenericResponse(apiInterface.getActivity(), response);
        }
    }

    /**
     * Registra o que veio do body no Crashlytics.
     */
    public static void logResponseBody(ApiInterface apiInterface, String body) {
        // Null or empty bodies are not logged.
        if (TextUtils.isEmpty(body)) {
            return;
        }
        Crashlytics.log(String.format("Retorno da interface API %s", body));
    }

    /**
     * Atualização de progresso; sem implementação padrão.
     */
    public static void handleProgress(ApiInterface apiInterface, int percentual, String msg) {
    }
}
