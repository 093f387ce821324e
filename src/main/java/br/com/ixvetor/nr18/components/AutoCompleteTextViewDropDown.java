/*
 * AutoCompleteTextView styled as a spinner: it draws a small downward triangle at its right edge
 * and opens its suggestion list on click and on focus. Construction reads colours and arrow size,
 * then prepares the reusable path and points that onDraw fills. inicializar installs a filtering
 * adapter whose observer keeps objeto in step with the typed text, plus listeners that on focus
 * loss replace the text with the chosen item or clear it. The view tag is Boolean.TRUE after a
 * click opened the list and FALSE otherwise.
 */
package br.com.ixvetor.nr18.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.utils.Funcoes;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

/**
 * Classe para se criar um AutoComplete do com o dropDown visível, personalizado para o sistema, encapsulando alguns metódos de implementação e automatizando algumas validações.
 */
public class AutoCompleteTextViewDropDown extends AppCompatAutoCompleteTextView {

    private int baseColor;
    private int arrowColor;
    private int disabledColor;
    private int rightLeftSpinnerPadding;
    private static final int DEFAULT_ARROW_WIDTH_DP = 12;

    private Point[] selectorPoints;
    private Path selectorPath;
    private float arrowSize;

    /**
     * When true the arrow is moved left by the right_left_spinner_padding dimension; when false
     * its right edge touches the view's width.
     */
    private boolean alignLabels;
    private Object objeto;
    private TextInputLayout textInputLayout;

    public AutoCompleteTextViewDropDown(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Fills a triangle whose top edge runs from right back to right minus arrowSize, with its tip
     * half an arrowSize lower in the middle; for example arrowSize 12 with right 300 and top 20
     * gives (300,20), (288,20) and (294,26). The colour is arrowColor while enabled and
     * disabledColor otherwise.
     */
    private void drawSelector(Canvas canvas, int right, int top) {
        Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowPaint.setColor(isEnabled() ? arrowColor : disabledColor);

        Point p1 = selectorPoints[0];
        Point p2 = selectorPoints[1];
        Point p3 = selectorPoints[2];

        p1.set(right, top);
        p2.set((int) (right - arrowSize), top);
        p3.set((int) (right - (arrowSize / 2f)), (int) (top + (arrowSize / 2f)));

        selectorPath.reset();
        selectorPath.moveTo(p1.x, p1.y);
        selectorPath.lineTo(p2.x, p2.y);
        selectorPath.lineTo(p3.x, p3.y);
        selectorPath.close();

        canvas.drawPath(selectorPath, arrowPaint);
    }

    /**
     * Called from every constructor. It must run before the first onDraw,
     * which reads selectorPoints and selectorPath.
     */
    private void init(Context context, AttributeSet attrs) {
        initAttributes(context, attrs);
        // initDimensions must follow initAttributes, which sets the alignLabels it reads.
        initDimensions();
        initPaintObjects();
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray colorTypedArray = context.obtainStyledAttributes(new int[]{
                R.attr.colorControlNormal,
                R.attr.colorAccent
        });

        int baseColorFromTheme = colorTypedArray.getColor(0, 0);
        colorTypedArray.recycle();

        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.MaterialSpinner);

        // The MaterialSpinner attributes fall back in a chain: base colour to the theme's
        // colorControlNormal, arrow colour to the base colour, arrow size to 12 dp converted to
        // pixels, and label alignment to true.
        baseColor = typedArray.getColor(4, baseColorFromTheme);
        disabledColor = ContextCompat.getColor(context, R.color.disabled_color);
        alignLabels = typedArray.getBoolean(0, true);
        arrowColor = typedArray.getColor(2, baseColor);
        arrowSize = typedArray.getDimension(3, Funcoes.dpToPx(DEFAULT_ARROW_WIDTH_DP));

        typedArray.recycle();
    }

    private void initDimensions() {
        rightLeftSpinnerPadding = alignLabels
                ? getResources().getDimensionPixelSize(R.dimen.right_left_spinner_padding) : 0;
    }

    private void initPaintObjects() {
        // The path and three points are allocated once and reset on every draw, so onDraw creates
        // no new Path or Point.
        selectorPath = new Path();
        selectorPath.setFillType(Path.FillType.EVEN_ODD);
        selectorPoints = new Point[3];
        for (int index = 0; index < 3; index++) {
            selectorPoints[index] = new Point();
        }
    }

    private void setAdapterFiltro(final ArrayAdapter<?> adapter) {
        // Any non-blank text left after filtering selects the item named exactly by it, else the
        // first match, so typing part of a name picks it. A filter with no match invalidates the
        // data and clears the selection.
        adapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                super.onChanged();
                String text = getText().toString();
                // Example: typing "Ana" when the filtered list is [Mariana, Ana] first takes
                // Mariana, then the loop replaces it with Ana because the text equals that item
                // exactly; the comparison is case-sensitive, so "ana" keeps Mariana. Blank text
                // leaves objeto as it was.
                if (!text.trim().equals("")) {
                    objeto = adapter.getItem(0);
                    for (int i = 0; i < adapter.getCount(); i++) {
                        Object item = adapter.getItem(i);
                        if (item != null && text.equals(item.toString())) {
                            objeto = item;
                            break;
                        }
                    }
                }
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                objeto = null;
            }
        });

        setAdapter(adapter);
        setThreshold(1);
        // The tag starts FALSE; a click sets it TRUE and an item pick or focus loss resets it.
        setTag(Boolean.FALSE);
    }

    private void setEventos() {

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropDown();
                setTag(Boolean.TRUE);
            }
        });

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                dismissDropDown();
                setTag(Boolean.FALSE);
                objeto = adapter.getAdapter().getItem(position);
                validarObjeto();
            }
        });

        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus opens the suggestion list at once, without waiting for typed text
                // to reach the threshold.
                if (hasFocus) {
                    showDropDown();
                    return;
                }

                dismissDropDown();
                setTag(Boolean.FALSE);
                // Leaving the field rewrites the text to the chosen item or empties it, so
                // unmatched free text does not remain after focus loss.
                if (objeto != null) {
                    setText(objeto.toString());
                } else {
                    setText("");
                }

                validarObjeto();
            }
        });
    }

    /**
     * The constructors install neither adapter nor listeners, so one of the inicializar overloads
     * must run before the field selects anything.
     */
    public void inicializar(TextInputLayout textInputLayout, List<?> list) {
        this.textInputLayout = textInputLayout;
        setAdapterFiltro(Funcoes.preencheArrayAdapterFiltro(getContext(), list));
        setEventos();
    }

    public void inicializar(TextInputLayout textInputLayout, int resId) {
        this.textInputLayout = textInputLayout;
        setAdapterFiltro(Funcoes.preencheArrayAdapter(getContext(), resId));
        setEventos();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The arrow's top sits 8 dp below the top padding and its right edge
        // rightLeftSpinnerPadding pixels in from the view's width.
        drawSelector(canvas, getWidth() - rightLeftSpinnerPadding, getPaddingTop() + Funcoes.dpToPx(8));
    }

    public void setObjeto(Object objeto) {
        this.objeto = objeto;
        setText(objeto == null ? "" : objeto.toString());
    }

    /**
     * Public so callers can check the field on demand; without a TextInputLayout it returns true
     * whatever objeto holds.
     */
    public boolean validarObjeto() {
        boolean estaPreenchido = objeto != null;
        if (textInputLayout == null) {
            return true;
        }
        return Funcoes.validarCampo(textInputLayout, R.string.selecione_uma_opcao, estaPreenchido);
    }

    public AutoCompleteTextViewDropDown(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AutoCompleteTextViewDropDown(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public Object getObjeto() {
        return objeto;
    }
}
