/*
 * Edits the GHE and the observation of the environmental condition held by the hosting
 * CadastroCondicaoAmbientalActivity. Tapping the GHE field opens a search screen, and the id it
 * returns is loaded from the database and stored on the condition. Tapping the observation field
 * opens a text dialog. fillObject copies the observation back to the condition. validateGhe checks
 * that a GHE is chosen, and when none is, it moves the pager to its first page.
 */
package br.com.ixvetor.nr18.condicao_ambiental;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivity;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.ghe.Ghe;
import br.com.ixvetor.nr18.ghe.SearchableGheActivity;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.UUID;

public class CondicaoAmbientalGheFragment extends Fragment implements View.OnClickListener {

    private TextInputEditText tvGhe;
    private TextInputEditText txtObservation;
    private TextInputLayout tilGhe;

    private void loadFields() {
        if (getEnvironmentalCondition() == null) {
            return;
        }
        Ghe ghe = getEnvironmentalCondition().getGhe();
        if (ghe != null) {
            tvGhe.setText(ghe.getNome());
        }
        txtObservation.setText(getEnvironmentalCondition().getObservacao());
    }

    /**
     * The observation is written only when a GHE has been chosen; without one, the typed text is
     * not kept. A null editor text is stored as an empty string.
     */
    protected void fillObject() {
        if (getEnvironmentalCondition().getGhe() != null) {
            getEnvironmentalCondition().setObservacao(txtObservation.getText() != null ? txtObservation.getText().toString() : "");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Preferencias.REQUEST_CODE_PESQUISA_GHE && resultCode == Activity.RESULT_OK) {
            try {
                String id = data.getStringExtra("idPesquisa");
                // The search screen returns the id as a string in the idPesquisa extra, and it is
                // turned into a UUID before the lookup.
                Ghe ghe = DaoManager.<Dao<Ghe, UUID>, Ghe>createDao(BaseHelper.getInstance().getConnectionSource(), Ghe.class)
                        .queryForId(Funcoes.getValorUUID(id));
                tvGhe.setText(ghe.getNome());
                getEnvironmentalCondition().setGhe(ghe);
                // Runs the check again now that a GHE is set, so the field's validation state
                // matches the new choice.
                validateGhe();
            } catch (SQLException e) {
                Crashlytics.logException(e);
            }
        }
        // The parent is called for every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tvGhe) {
            startActivityForResult(new Intent(getContext(), SearchableGheActivity.class), Preferencias.REQUEST_CODE_PESQUISA_GHE);
        } else if (view.getId() == R.id.txtObservacao) {
            BaseActivity.mostrarDialog(getContext(), txtObservation);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_condicao_ambiental_ghe, container, false);
        tvGhe = view.findViewById(R.id.tvGhe);
        tvGhe.setOnClickListener(this);
        tilGhe = view.findViewById(R.id.tilGhe);
        txtObservation = view.findViewById(R.id.txtObservacao);
        txtObservation.setOnClickListener(this);

        loadFields();
        return view;
    }

    protected boolean validateGhe() {
        boolean isValid = getEnvironmentalCondition().getGhe() != null;

        // With no GHE, the condition pager jumps back to its first page.
        if (!isValid) {
            ((CadastroCondicaoAmbientalActivity) getActivity()).getVpCondicaoAmbiental().setCurrentItem(0);
        }
        return Funcoes.validarCampo(tilGhe, "Selecione um GHE", isValid);
    }

    private CondicaoAmbiental getEnvironmentalCondition() {
        return ((CadastroCondicaoAmbientalActivity) getActivity()).getCondicaoAmbiental();
    }
}
