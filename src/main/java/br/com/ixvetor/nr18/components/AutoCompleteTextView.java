/*
 * AutoCompleteTextView that keeps the item chosen from its suggestions in objeto, apart from the
 * typed text. inicializar must run before use: it installs the filtering adapter, a data observer
 * that sets or clears objeto as filtering changes the results, an item click that records the pick
 * and notifies an AutoCompleteLoad, and a focus listener that drops a stale pick and validates.
 * setObjeto and getObjeto let callers preload and read the selection.
 */
package br.com.ixvetor.nr18.components;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.interfaces.AutoCompleteLoad;
import br.com.ixvetor.utils.Funcoes;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

/**
 * Classe para se criar um AutoComplete personalizado para o sistema, encapsulando alguns metódos de implementação e automatizando algumas validações.
 */
public class AutoCompleteTextView extends AppCompatAutoCompleteTextView {

    private Object objeto;
    private TextInputLayout textInputLayout;

    public AutoCompleteTextView(Context context) {
        super(context);
    }

    /**
     * Without a TextInputLayout the field counts as valid; otherwise a null objeto shows the
     * selecione_uma_opcao error through Funcoes.validarCampo.
     */
    private boolean validarObjeto() {
        if (textInputLayout == null) {
            return true;
        }
        return Funcoes.validarCampo(textInputLayout, R.string.selecione_uma_opcao, objeto != null);
    }

    public void inicializar(@NonNull AutoCompleteLoad autoCompleteLoad, TextInputLayout textInputLayout, List<?> list) {
        final ArrayAdapter adapter = Funcoes.preencheArrayAdapterFiltro(getContext(), list);

        this.textInputLayout = textInputLayout;

        adapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                super.onChanged();
                String text = getText().toString();
                // After filtering, the text becomes a selection only when it equals the first
                // result's toString exactly, for example a full item name that the filter lists
                // first; partial text clears objeto.
                if (text.equals(adapter.getItem(0).toString())) {
                    objeto = adapter.getItem(0);
                } else {
                    objeto = null;
                }
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                objeto = null;
            }
        });

        setAdapter(adapter);
        // A threshold of 1 starts suggesting from the first typed character.
        setThreshold(1);

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                dismissDropDown();
                objeto = adapter.getAdapter().getItem(position);

                // The component is handed to the loader before carregarObjeto, so the loader holds
                // this field when that call runs.
                autoCompleteLoad.setComponente(AutoCompleteTextView.this);
                autoCompleteLoad.carregarObjeto();

            }
        });

        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    return;
                }

                dismissDropDown();

                // Edited text that no longer matches the chosen item discards the selection before
                // validating.
                if (objeto != null && !objeto.toString().equals(getText().toString())) {
                    objeto = null;
                }

                validarObjeto();
            }
        });
    }


    public void setObjeto(Object objeto) {
        this.objeto = objeto;
        setText(objeto == null ? "" : objeto.toString());
    }

    public AutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Object getObjeto() {
        return objeto;
    }
}
