/*
 * Shows a date in dd/MM/yyyy that the user cannot type. A click, or gaining focus, opens a
 * DatePickerDialog that starts on the date in the current text, or on the last date held in the
 * shared calendar, and will not go below minDate. A confirmed pick goes through setAnoMesDia,
 * which writes the formatted date back and then calls the optional external listener. Below
 * Lollipop the dialog's own buttons are replaced and the positive button reads the picker
 * directly; on newer versions the date-set callback does the work. getDataBR reparses the text
 * instead of reading the calendar, and adds the current time of day.
 */
package br.com.ixvetor.nr18.components;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;

import androidx.appcompat.widget.AppCompatEditText;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.utils.Crashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * DatePicker
 * - Exibi e altera a data selecionada
 * - Limitar a data inferior
 */
public class DatePickerEditText extends AppCompatEditText {
    /**
     * Formato de data
     */
    public static final SimpleDateFormat SDF_DATA_BR = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    public static final SimpleDateFormat SDF_DATA_HORA_BR = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
    public static final long MENOR_DATA_LIMITE = -2208977612000L;
    /**
     * Objeto para receber a data selecionada
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Lower bound in epoch milliseconds, applied to the picker each time it opens. It starts at
     * MENOR_DATA_LIMITE until setMinDate replaces it.
     */
    private long minDate = DatePickerEditText.MENOR_DATA_LIMITE;
    /**
     * Optional; called after the text is updated, with a null view and a zero-based month.
     */
    private DatePickerDialog.OnDateSetListener onDateSetListener;

    public DatePickerEditText(Context context) {
        super((context));
        iniciarEventos();
    }

    public DatePickerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        iniciarEventos();
    }

    public DatePickerEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        iniciarEventos();
    }

    /**
     * Exibir calendário
     */
    private void exibirData() {
        // A text that does not parse is only logged. The calendar keeps its previous value, so the
        // dialog opens on the last good date or on the time the view was created.
        if (!getText().toString().equals("")) {
            try {
                calendar.setTime(DatePickerEditText.SDF_DATA_BR.parse(getText().toString()));
            } catch (ParseException e) {
                Crashlytics.logException(e);
            }
        }
        // Calendar.MONTH is zero-based, the same convention DatePickerDialog expects, so no offset
        // is needed.
        final int ano = calendar.get(Calendar.YEAR);
        final int mes = calendar.get(Calendar.MONTH);
        final int dia = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                // Only acts from Lollipop on; on older versions the pick is taken from the
                // positive button set below instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    setAnoMesDia(year, monthOfYear, dayOfMonth);
            }
        }, ano, mes, dia);
        dialog.getDatePicker().setMinDate(minDate);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancelar),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only closes the dialog and leaves the text unchanged.
                            return;
                        }
                    });
            dialog.setButton(DatePickerDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            if (which != DialogInterface.BUTTON_POSITIVE) {
                                return;
                            }
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                // The dialog argument is the DatePickerDialog itself, so its
                                // picker holds the values the user settled on.
                                DatePickerDialog datepicker = (DatePickerDialog) dialog;
                                int year = datepicker.getDatePicker().getYear();
                                int month = datepicker.getDatePicker().getMonth();
                                int day = datepicker.getDatePicker().getDayOfMonth();

                                setAnoMesDia(year, month, day);
                            }
                        }
                    });
        }

        dialog.show();
        // Hides the soft keyboard for this field's window once the dialog is up.
        InputMethodManager inputManager = (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    /**
     * Inicializar eventos
     */
    private void iniciarEventos() {
        // Without a key listener the keyboard cannot edit the text, so only the dialog or setData
        // change it.
        setKeyListener(null);
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Opening on focus covers arriving from another field; the click listener covers
                // taps on the field.
                if (hasFocus()) {
                    exibirData();
                }
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exibirData();
            }
        });
    }

    private void setAnoMesDia(int year, int month, int dayOfMonth) {
        // Sets only year, month and day, so the calendar keeps whatever time it already held. The
        // month is zero-based, as the picker gives it.
        calendar.set(year, month, dayOfMonth);
        Date data = calendar.getTime();
        setText(DatePickerEditText.SDF_DATA_BR.format(data));
        if (onDateSetListener != null) {
            onDateSetListener.onDateSet(null, year, month, dayOfMonth);
        }
    }

    /**
     * Recuperar data no formato DD/MM/YYYY
     */
    public Date getDataBR() {
        if ("".equals(getText().toString())) {
            return null;
        }
        try {
            // A data digitada recebe a hora, o minuto e o segundo atuais
            Calendar temporario = new GregorianCalendar();
            // The result is the date in the text with the current hour, minute and second; a call
            // at 14:30:12 returns that day at 14:30:12, and milliseconds stay at the parsed zero.
            // This also overwrites the shared calendar that the dialog reads next.
            calendar.setTime(SDF_DATA_BR.parse(getText().toString()));
            calendar.set(Calendar.HOUR_OF_DAY, temporario.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, temporario.get(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, temporario.get(Calendar.SECOND));
            return calendar.getTime();
        } catch (ParseException e) {
            // A text that does not match dd/MM/yyyy yields null, the same as an empty field.
            return null;
        }
    }

    public void setData(Date data) {
        // Null clears the field; neither branch calls the date listener.
        if (data == null) {
            setText("");
        } else {
            setText(SDF_DATA_BR.format(data));
        }
    }

    public void setMinDate(long minDate) {
        // Takes effect the next time the dialog opens, since the value is read only when the
        // dialog is built.
        this.minDate = minDate;
    }

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener onDateSetListener) {
        this.onDateSetListener = onDateSetListener;
    }
}
