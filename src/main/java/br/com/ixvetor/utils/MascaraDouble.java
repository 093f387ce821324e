/*
 * TextWatcher for fixed-decimal number fields. On each edit it keeps only the digits, shifts the
 * decimal point left by the configured places, and rewrites the field in the default locale's
 * number format.
 */
package br.com.ixvetor.utils;

import android.text.Editable;
import android.text.TextWatcher;

import java.text.NumberFormat;
import java.util.Locale;

public class MascaraDouble implements TextWatcher {
    private final int decimalPlaces;
    private final Locale locale = Locale.getDefault();
    private final NumberFormat numberFormat = NumberFormat.getInstance(locale);
    private boolean formatting;

    /**
     * Equal minimum and maximum fraction digits always show the full decimal count; integer digits
     * beyond inteiros are dropped from the front by NumberFormat.
     */
    public MascaraDouble(int inteiros, int decimais) {
        decimalPlaces = decimais;
        numberFormat.setMaximumIntegerDigits(inteiros);
        numberFormat.setMaximumFractionDigits(decimalPlaces);
        numberFormat.setMinimumFractionDigits(decimalPlaces);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!formatting) {
            // replace re-enters this method; the flag makes those nested calls return at once.
            formatting = true;
            try {
                Double valor = removerMascara(s.toString());
                // Zero, including text with no digits, empties the field instead of showing 0,00.
                if (valor == 0) {
                    s.replace(0, s.length(), "");
                } else {
                    String formatted = numberFormat.format(valor);
                    s.replace(0, s.length(), formatted);
                }
            } catch (NumberFormatException nfe) {
                s.clear();
            }
            formatting = false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public String format(Double texto) {
        if (texto == null) {
            return null;
        }
        return numberFormat.format(texto);
    }

    public Double removerMascara(String texto) {
        // Replace all non-digit characters.
        String digits = texto.replaceAll("\\D", "");
        if (digits.isEmpty()) {
            return Double.valueOf(0);
        }
        // Parse as double, shifting the decimal point.
        double number;
        // With 2 places, "1234" gives 12.34. Typing a 5 after "12,34" gives 123.45 in a pt-BR
        // locale.
        number = Double.parseDouble(digits) / Math.pow(10, decimalPlaces);
        return number;
    }
}
