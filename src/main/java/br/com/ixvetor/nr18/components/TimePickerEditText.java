/*
 * Shows a time as HH:mm that the user cannot type. A click or gaining focus opens a 24-hour picker
 * that starts on the time in the current text or in the shared calendar. Below Lollipop the picker
 * is a TimePicker inside an AlertDialog, otherwise a TimePickerDialog, and both paths end in
 * setHoraMinuto, which writes the time into the calendar and the text. The setHoras overloads
 * accept a string, a Date or fractional hours, replace the calendar and go through the same
 * method. getHora and getMinuto read back from that calendar.
 */
package br.com.ixvetor.nr18.components;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatEditText;

import br.com.ixvetor.utils.Crashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimePickerEditText extends AppCompatEditText {

    private static final SimpleDateFormat SDF_HORA_BR = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * Holds the last time shown; the setHoras overloads replace it with a fresh instance, while
     * the picker paths reuse it.
     */
    private Calendar calendar = Calendar.getInstance();

    private int hora, minuto;

    public TimePickerEditText(Context context) {
        super((context));
        iniciarEventos();
    }

    public TimePickerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        iniciarEventos();
    }

    public TimePickerEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        iniciarEventos();
    }

    private void exibirHora() {
        // Parsing HH:mm gives a Date whose hour and minute are the only fields read below. A text
        // that does not parse is logged and the previous calendar time is used.
        if (!getText().toString().equals("")) {
            try {
                calendar.setTime(SDF_HORA_BR.parse(getText().toString()));
            } catch (ParseException e) {
                Crashlytics.logException(e);
            }
        }
        hora = calendar.get(Calendar.HOUR_OF_DAY);
        minuto = calendar.get(Calendar.MINUTE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            final TimePicker tp = new TimePicker(getContext());

            tp.setIs24HourView(true);
            tp.setCurrentHour(hora);
            tp.setCurrentMinute(minuto);

            new AlertDialog.Builder(getContext())
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setHoraMinuto(tp.getCurrentHour(), tp.getCurrentMinute());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setView(tp)
                    .show();
        } else {
            TimePickerDialog dialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    setHoraMinuto(hourOfDay, minute);
                }
            }, hora, minuto, true);
            dialog.show();
        }
    }

    private void iniciarEventos() {
        setKeyListener(null);
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus()) {
                    exibirHora();
                }
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exibirHora();
            }
        });
    }

    private void setHoraMinuto(int hourOfDay, int minute) {
        // Year, month and day are set to zero. Only hour and minute matter, since the text is
        // formatted as HH:mm and getHora and getMinuto read just those fields.
        calendar.set(0, 0, 0, hourOfDay, minute);

        Date data = calendar.getTime();
        setText(SDF_HORA_BR.format(data));
    }

    public void setHoras(String horas) {
        if (horas == null || horas.isEmpty()) {
            setText("");
            return;
        }
        // Expects H:mm text such as 08:15, which gives hour 8 and minute 15. Text without a colon,
        // or with non-numeric parts, throws instead of clearing.
        String hora = horas.split(":")[0];
        String minuto = horas.split(":")[1];

        calendar = Calendar.getInstance();
        // Reading the fields back after setting them lets Calendar normalize out-of-range values;
        // minute 75, for example, becomes the next hour and 15.
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hora));
        calendar.set(Calendar.MINUTE, Integer.parseInt(minuto));

        setHoraMinuto(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    public void setHoras(Date horas) {
        if (horas == null) {
            setText("");
            return;
        }
        calendar = Calendar.getInstance();
        calendar.setTime(horas);

        setHoraMinuto(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    public void setHoras(Double horas) {
        // Zero is treated as no value, so midnight given as 0.0 clears the field.
        if (horas == null || horas.equals(0D)) {
            setText("");
            return;
        }
        // Rounding the hour can overshoot and make the minutes negative, which the calendar then
        // normalizes. 1.25 gives hour 1 and 15 minutes, shown as 01:15. 1.75 rounds to hour 2 with
        // -15 minutes, shown as 01:45.
        int horaInteira = (int) Math.round(horas);
        int minutos = (int) Math.round((horas - horaInteira) * 60);
        calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, horaInteira);
        calendar.set(Calendar.MINUTE, minutos);

        setHoraMinuto(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * Reads the shared calendar, so before any time is set or picked it returns the hour captured
     * when the view was created, or the one parsed when the dialog last opened.
     */
    public int getHora() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinuto() {
        return calendar.get(Calendar.MINUTE);
    }

}
