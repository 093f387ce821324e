/*
 * Switches a phone field between two masks as the user types: one masking watcher is built per
 * pattern up front, and the returned wrapper forwards each text change to whichever one fits the
 * current unmasked length.
 */
package br.com.ixvetor.utils;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputEditText;

public class MascaraTelefone {

    /**
     * Phone with area code: (##)####-#### up to ten digits, (##)#####-#### for an eleven-digit
     * mobile number. The masking itself is MascaraCpfCnpj's.
     */
    public static TextWatcher insert(final TextInputEditText et) {
        final TextWatcher fixo = MascaraCpfCnpj.insert("(##)####-####", et);
        final TextWatcher celular = MascaraCpfCnpj.insert("(##)#####-####", et);
        return new TextWatcher() {
            // Only onTextChanged is forwarded; the two wrapped watchers never get
            // beforeTextChanged or afterTextChanged calls from this wrapper.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: 11 characters left after removerMarcara is more than 10 and goes to the
                // mobile mask, while 10 or fewer go to the landline one, so the mask changes when
                // the count crosses 10.
                boolean ehCelular = MascaraCpfCnpj.removerMarcara(s.toString()).length() > 10;
                (ehCelular ? celular : fixo).onTextChanged(s, start, before, count);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }
}
