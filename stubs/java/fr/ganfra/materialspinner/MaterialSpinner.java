/*
 * Stand-in for fr.ganfra:material-spinner (not served by the registry), written from the app's calls: a
 * Spinner whose position 0 is a hint row (the spinner's prompt) and whose adapter items start at position 1,
 * as the screens read them (getSelectedItemPosition() > 0, setSelection(index + 1)), with setError shown on
 * the selected row. As the library does with a hint, an OnItemSelectedListener gets the item's index in the
 * screen's own adapter (position - 1; -1 for the hint row), as the screens read it (position < 0: nothing).
 */
package fr.ganfra.materialspinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

public class MaterialSpinner extends AppCompatSpinner {

    private CharSequence error;

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter == null ? null : new HintAdapter(adapter));
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(listener == null ? null : new OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(parent, view, position - 1, id);
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }

    public void setError(CharSequence error) {
        this.error = error;
        View selecionado = getSelectedView();
        if (selecionado instanceof TextView) {
            ((TextView) selecionado).setError(error);
        }
    }

    public CharSequence getError() {
        return error;
    }

    private class HintAdapter extends BaseAdapter {

        private final SpinnerAdapter adapter;

        HintAdapter(SpinnerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? null : adapter.getItem(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position == 0 ? -1 : adapter.getItemId(position - 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return position == 0 ? hint(parent) : adapter.getView(position - 1, null, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return position == 0 ? hint(parent) : adapter.getDropDownView(position - 1, null, parent);
        }

        private View hint(ViewGroup parent) {
            TextView hint = new TextView(parent.getContext());
            hint.setPadding(16, 16, 16, 16);
            hint.setText(getPrompt());
            hint.setError(error);
            return hint;
        }
    }
}
