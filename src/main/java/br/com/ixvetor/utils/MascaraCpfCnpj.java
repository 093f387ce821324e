/*
 * Builds a TextWatcher that masks a text field as the user types. Each '#' in the mask takes the
 * next character of the text with separators removed, and other mask characters are inserted as
 * literals. The result is written back with the cursor at the end.
 */
package br.com.ixvetor.utils;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputEditText;

public class MascaraCpfCnpj {
    public static TextWatcher insert(final String ps, final TextInputEditText et) {
        return new TextWatcher() {
            // Set just before setText, so the onTextChanged call caused by that write only records
            // the new text in old instead of masking again.
            boolean isUpdating;
            String old = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final String str = removerMarcara(s.toString());

                if (isUpdating) {
                    old = str;
                    isUpdating = false;
                    return;
                }
                String mask = ps;
                int i = 0;

                String mascara = "";
                for (char m : mask.toCharArray()) {
                    // Literals are added only while typing grows the text or keeps its length. On
                    // deletion every mask position takes a typed character, so the field shows
                    // bare digits and backspace can remove a separator. Example: "###.###" with
                    // "123" gives "123.".
                    if (m != '#' && str.length() >= old.length() && count > 0) {
                        mascara += m;
                        continue;
                    }
                    try {
                        // Running out of input throws here and ends the mask; with
                        // "###.###.###-##" and "12345" the field shows "123.45".
                        mascara += str.charAt(i);
                    } catch (Exception e) {
                        break;
                    }
                    i++;
                }

                isUpdating = true;
                et.setText(mascara);
                et.setSelection(mascara.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    /**
     * Strips the separators . / ( ) -; a mask literal outside this set would be read back as input
     * on the next change.
     */
    public static String removerMarcara(String texto) {
        return texto.replaceAll("[./\\)\\(-]", "");
    }
}
