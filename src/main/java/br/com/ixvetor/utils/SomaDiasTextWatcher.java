/*
 * Keeps a date field equal to the adapter's last date plus the number of days typed in diasInput,
 * and recalculates it on every text change. calcular is public so it can also be run directly.
 * With no last date, it clears the field.
 */
package br.com.ixvetor.utils;

import android.text.Editable;
import android.text.TextWatcher;

import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.nr18.treinamento.TreinamentoRealizadoDataAdapter;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SomaDiasTextWatcher implements TextWatcher {

    private DatePickerEditText datePicker;
    private TextInputEditText diasInput;
    private TreinamentoRealizadoDataAdapter adapter;

    public SomaDiasTextWatcher(TreinamentoRealizadoDataAdapter adapter, DatePickerEditText datePicker, TextInputEditText diasInput) {
        this.adapter = adapter;
        this.datePicker = datePicker;
        this.diasInput = diasInput;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        calcular();
    }

    public void calcular() {
        if (adapter.getUltimaData() == null) {
            datePicker.setData(null);
            return;
        }

        if (diasInput.getText().toString().isEmpty()) {
            datePicker.setData(adapter.getUltimaData());
        } else {
            Calendar calendar = new GregorianCalendar();

            calendar.setTime(adapter.getUltimaData());
            int dias;
            try {
                dias = Integer.parseInt(diasInput.getText().toString());
            } catch (NumberFormatException e) {
                dias = 0;
            }
            // Negative and unparsable counts add nothing, and the calendar carries over into later
            // months. Example: day 28 of a 30-day month plus 5 gives day 3 of the next month,
            // while "-2" or "abc" leave the last date.
            calendar.add(Calendar.DAY_OF_MONTH, Math.max(0, dias));
            datePicker.setData(calendar.getTime());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
