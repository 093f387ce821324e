/*
 * Connects the remote biometric endpoints to the local ORMLite table. registrar sends the image
 * and, on success, stores the server's returned record locally and logs an analytics event;
 * validar only asks the server and stores nothing. localizar and salvar touch the local table
 * alone. The remote calls use Retrofit's execute(), which blocks the calling thread until the
 * response arrives.
 */
package br.com.ixvetor.nr18.biometria_facial;

import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.utils.MyFirebaseAnalytics;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.UUID;

import retrofit2.Response;

public class BiometriaFacialService {

    public BiometriaFacial localizar(UUID idTrabalhador) throws SQLException {
        Dao<BiometriaFacial,UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), BiometriaFacial.class);
        // Returns null when no row has this worker id.
        return dao.queryForId(idTrabalhador);
    }

    public BiometriaFacial registrar(Trabalhador trabalhador, String base64Facial) throws Exception {
        Response<BiometriaFacial> response = BaseAPI.getClient().create(BiometriaFacialAPI.class).registrar(trabalhador.getId(), base64Facial).execute();
        // On failure nothing is written locally; the exception carries the server's error body
        // text, or a fixed message when there is none.
        if (!response.isSuccessful()) {
            throw new Exception(response.errorBody() != null ? response.errorBody().string() : "Falha ao registrar face");
        }
        Dao<BiometriaFacial,UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), BiometriaFacial.class);
        // createOrUpdate inserts or replaces by id; only id, versao and excluidoEm are persisted,
        // so the returned image is not kept.
        dao.createOrUpdate(response.body());
        MyFirebaseAnalytics.logEventoFirebase("evt_biometria_facial_cadastrou");
        return response.body();
    }

    public void salvar(BiometriaFacial biometriaFacial) throws SQLException {
        Dao<BiometriaFacial,UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), BiometriaFacial.class);
        dao.createOrUpdate(biometriaFacial);
    }

    public boolean validar(Trabalhador trabalhador, String base64Facial) throws Exception {
        Response<Boolean> response = BaseAPI.getClient().create(BiometriaFacialAPI.class).validar(trabalhador.getId(), base64Facial).execute();
        if (!response.isSuccessful()) {
            throw new Exception(BaseAPI.getMensagemErro(response));
        }
        // A successful response with an empty body counts as no match.
        return response.body() != null? response.body(): false;
    }
}
