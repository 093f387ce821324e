/*
 * TextWatcher and static helpers for hours:minutes fields. Typed digits are rewritten as H…H:MM,
 * format(Double) turns decimal hours into "HH:MM", and parse turns either form back into decimal
 * hours.
 */
package br.com.ixvetor.utils;

import android.text.Editable;
import android.text.TextWatcher;

import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.Locale;

public class MascaraHoraMinuto implements TextWatcher {
    private static final Locale locale = Locale.getDefault();
    private static final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(locale);
    private boolean updating;

    /**
     * Decimal hours to "HH:MM": 1.5 gives "01:30". Minutes that round up to 60 carry into the
     * hour, so 1.999 gives "02:00".
     */
    public static String format(Double horas) {
        int hora = (int) Math.floor(horas);
        int minuto = (int) Math.round((horas - Math.floor(horas)) * 60);
        if (minuto == 60) {
            hora++;
            minuto = 0;
        }

        return String.format("%02d:%02d", hora, minuto);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!updating) {
            updating = true;
            String formatted = format(s.toString());
            s.replace(0, s.length(), formatted);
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
     * Decimal hours from "H:MM", e.g. "1:30" gives 1.5, or from plain minutes, where "90" gives
     * 1.5. null or "" gives 0.
     */
    public static Double parse(String texto) {
        if (texto != null && !texto.isEmpty()) {
            try {
                if (texto.contains(":")) {
                    String[] horario = texto.split(":");

                    int hora = Integer.parseInt(horario[0]);
                    int minuto = Integer.parseInt(horario[1]);

                    // Overflowing minutes carry into hours: "0:90" gives hour 1, minute 30, so
                    // 1.5.
                    if (minuto >= 60) {
                        hora += Math.floor(minuto / 60.d);
                        minuto = minuto % 60;
                    }

                    return hora + (minuto / 60d);
                } else {
                    int minuto = Integer.parseInt(texto);
                    return minuto / 60d;
                }
            } catch (NumberFormatException nfe) {
                Crashlytics.logException(nfe);

                // Replace all non-digit characters.
                String digits = texto.replaceAll("\\D", "");
                if (digits.isEmpty()) {
                    return Double.valueOf(0);
                }

                // Unparsable text such as "1h30" falls back to its digits over 100, here 1.3.
                return Double.parseDouble(digits) / 100;
            }
        } else {
            return 0.d;
        }
    }

    /**
     * Left-pads the digits to at least four and puts a colon before the last two, so "930" becomes
     * "09:30" and "12345" becomes "123:45".
     */
    public String format(String texto) {
        String valor = texto;
        if (texto != null && !texto.isEmpty()) {
            // Replace all non-digit characters.
            String digits = valor.replaceAll("\\D", "");

            if (digits.isEmpty()) {
                return "";
            }

            // monta no formato HHMM
            String result = String.format(Locale.US, "%04d", new BigInteger(digits));

            result = result.substring(0, result.length() - 2) + ":" + result.substring(result.length() - 2);

            return result;
        } else {
            return "";
        }
    }
}
