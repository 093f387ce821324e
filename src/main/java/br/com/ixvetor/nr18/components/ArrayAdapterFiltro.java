/*
 * Array adapter whose filter matches items by substring of their lowercased toString, passing text
 * through FuncoesString.removerAcentuacao, and which greys out disabled rows in the drop-down. The
 * full list stays in listaCompleta while listaAuxiliar holds the current filter result; getCount
 * and getItem read the latter, so each filter run changes what the adapter exposes. publishResults
 * signals invalidation when nothing matched and a change otherwise, which observers can use to
 * clear a selection.
 */
package br.com.ixvetor.nr18.components;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import br.com.ixvetor.utils.FuncoesString;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Adapter cujo filtro de pesquisa ignora a acentuação dos itens.
 */

public class ArrayAdapterFiltro<T> extends ArrayAdapter<T> {

    /**
     * Unfiltered source list; performFiltering reads it in both branches, so an earlier filter
     * never narrows a later one.
     */
    private List<?> listaCompleta;
    /**
     * Items currently exposed; starts as the same list object as listaCompleta and is replaced by
     * each published filter result.
     */
    private List<?> listaAuxiliar;
    private Filter filtro;
    private int resource;

    public ArrayAdapterFiltro(Context context, int resource, List<?> objects) {
        super(context, resource, (List<T>) objects);
        this.resource = resource;
        this.listaCompleta = objects;
        this.listaAuxiliar = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        convertView = super.getDropDownView(position, convertView, parent);

        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), resource, null);
        }

        // The row view is cast to TextView, so the layout resource must be a bare TextView.
        // Disabled rows are greyed, marked disabled and given an empty click listener.
        if (!isEnabled(position)) {
            TextView textView = (TextView) convertView;
            textView.setTextColor(Color.GRAY);
            convertView.setEnabled(false);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            TextView textView = (TextView) convertView;
            textView.setTextColor(Color.BLACK);
        }

        return convertView;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        if (filtro == null) {
            filtro = new ArrayFilterAcentuacao();
        }
        return filtro;
    }

    @Override
    public int getCount() {
        return listaAuxiliar.size();
    }

    @Override
    public T getItem(int position) {
        return (T) listaAuxiliar.get(position);
    }

    private class ArrayFilterAcentuacao extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {

            Filter.FilterResults filterResults = new Filter.FilterResults();
            String seq = prefix + "";
            seq = seq.toLowerCase();

            if (prefix != null && prefix.length() != 0) {
                List<Object> itensFiltrados = new ArrayList(listaCompleta.size());
                // Queries made only of digits and dots, such as "1.2", are compared against item
                // text without passing it through removerAcentuacao; other queries process both
                // sides.
                boolean contemPontosEOuNumeros = Pattern.matches("[0-9\\.]+", prefix);
                for (int i = 0; i < listaCompleta.size(); i++) {
                    String seqDisplay = listaCompleta.get(i).toString().toLowerCase();

                    if (!contemPontosEOuNumeros) {
                        seqDisplay = FuncoesString.removerAcentuacao(seqDisplay);
                    }
                    seq = FuncoesString.removerAcentuacao(seq);

                    if (seqDisplay.contains(seq)) {
                        itensFiltrados.add(listaCompleta.get(i));
                    }
                }
                filterResults.count = itensFiltrados.size();
                filterResults.values = itensFiltrados;
            } else {
                // An empty or null query yields a copy of the whole list, creating an empty source
                // first if it was null.
                if (listaCompleta == null) {
                    listaCompleta = new ArrayList<>();
                }
                ArrayList<?> list = new ArrayList<>(listaCompleta);
                filterResults.count = listaCompleta.size();
                filterResults.values = list;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence contraint, Filter.FilterResults filterResults) {
            if (filterResults.values != null) {
                listaAuxiliar = (ArrayList<?>) filterResults.values;
            } else {
                listaAuxiliar = new ArrayList<>();
            }
            // Zero results signal invalidation rather than a change, so selection observers can
            // drop a previous pick.
            if (filterResults.count == 0) {
                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();
            }
        }

    }
}
