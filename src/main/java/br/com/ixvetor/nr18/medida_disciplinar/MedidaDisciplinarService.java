/*
 * Fetches disciplinary measures from the server and flattens the grouped response into one list of
 * measures. Each measure points back to its group and carries normalized copies of its name and
 * description, made by FuncoesString.removerAcentuacao, for searching. listar runs a blocking
 * Retrofit call, so it must run off the main thread. Offline, error and IOException paths all
 * return a new empty list, so callers never get null. The last successful result is also kept in a
 * static field shared by every instance.
 */
package br.com.ixvetor.nr18.medida_disciplinar;

import android.app.Activity;
import android.util.Log;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.FuncoesString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class MedidaDisciplinarService {

    private Activity activity;
    /**
     * Static, so it is shared across instances; a successful fetch replaces it with a new list
     * rather than appending to it.
     */
    private static List<MedidaDisciplinar> itens = new ArrayList<>();

    public MedidaDisciplinarService(Activity activity) {
        this.activity = activity;
    }

    public List<MedidaDisciplinar> listar() {

        if (Conectividade.isConnected()) {

            Log.i(Moblean.PACOTE_MOBLEAN, "MedidaDisciplinarService:listar");
            MedidaDisciplinarAPI api = BaseAPI.getClient().create(MedidaDisciplinarAPI.class);

            // Asks for groups with their nested medidas; only the nested measures become list
            // entries, and groups appear only through getGrupo.
            String fields = "id,nome,descricao,grauMedida,medidas{id,nome,descricao,grauMedida}";

            Call<PageableResponse<MedidaDisciplinar>> call = api.listar(fields, true, true, "nome");
            try {
                Response<PageableResponse<MedidaDisciplinar>> response = call.execute();
                if (response.isSuccessful()) {
                    itens = new ArrayList<>();
                    // Two groups holding 3 and 2 measures give a list of 5 entries, each with
                    // grupo set to the group it came from.
                    for (MedidaDisciplinar grupo : response.body().getContent()) {
                        for (MedidaDisciplinar medida : grupo.getMedidas()) {
                            medida.setGrupo(grupo);
                            medida.setNomeNormalizado(FuncoesString.removerAcentuacao(medida.getNome()));
                            medida.setDescricaoNormalizada(FuncoesString.removerAcentuacao(medida.getDescricao()));
                            itens.add(medida);
                        }
                    }
                    // Runs once per measure, so a group with several measures is cleared more than
                    // once. Afterwards no measure reaches a list of measures through its group.
                    for (MedidaDisciplinar medida : itens) {
                        medida.getGrupo().setMedidas(null);
                    }
                    return itens;
                } else {
                    // Non-success responses are handed to BaseAPI for handling, and the caller
                    // still gets an empty list.
                    BaseAPI.handleGenericResponse(activity, response);
                    return new ArrayList<>();
                }
            } catch (IOException e) {
                BaseAPI.handleOnFailure(activity, e);
            }
        }
        return new ArrayList<>();
    }
}
