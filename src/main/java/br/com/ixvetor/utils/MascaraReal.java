/*
 * TextWatcher that shows a field as currency in the default locale. Each edit reads the typed text
 * back as a number with removerMascara and replaces it with the formatted amount, so new digits
 * shift in from the right.
 */
package br.com.ixvetor.utils;

import android.text.Editable;
import android.text.TextWatcher;

import java.text.NumberFormat;
import java.util.Locale;

public class MascaraReal implements TextWatcher {
    private static final Locale locale = Locale.getDefault();
    private static final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(locale);
    private boolean updating;

    @Override
    public void afterTextChanged(Editable s) {
        if (!updating) {
            // replace re-enters afterTextChanged; the flag stops the nested call from formatting
            // again.
            updating = true;
            try {
                String formatted = currencyFormat.format(removerMascara(s.toString()));
                s.replace(0, s.length(), formatted);
            } catch (NumberFormatException nfe) {
                s.clear();
            }
            updating = false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Text carrying the locale's currency symbol or "$" is read as cents, so "R$ 1.234,56" gives
     * 123456 / 100 = 1234.56. Other text is parsed as a plain double, so "12.5" gives 12.5. null
     * or "" gives 0.
     */
    public static Double removerMascara(String texto) {
        if (texto != null && !texto.isEmpty()) {
            try {
                if (texto.contains(currencyFormat.getCurrency().getSymbol()) || texto.contains("$")) {
                    // Replace all non-digit characters.
                    String digits = texto.replaceAll("\\D", "");
                    if (digits.isEmpty()) {
                        return Double.valueOf(0);
                    }
                    // Parse as double, shifting the decimal point.
                    double number;
                    number = Double.parseDouble(digits) / 100d;
                    return number;
                } else {
                    return Double.parseDouble(texto.trim());
                }
            } catch (NumberFormatException nfe) {
                Crashlytics.logException(nfe);

                // Replace all non-digit characters.
                String digits = texto.replaceAll("\\D", "");
                if (digits.isEmpty()) {
                    return Double.valueOf(0);
                }
                // Parse as double, shifting the decimal point.
                double number;
                number = Double.parseDouble(digits) / 100d;
                return number;
            }
        } else {
            return 0.d;
        }
    }
}
