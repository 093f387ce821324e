/*
 * Feeds a RecyclerView from a list of strings, inflating item_biometria for each row. Entries
 * enter through adicionarBiometria and leave when a row's txtRemover view is clicked. The adapter
 * is itself that view's click listener: each row's position is stored as a view tag at bind time,
 * so onClick knows which index to drop. getBiometrias exposes the live list.
 */
package br.com.ixvetor.nr18.biometria;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class BiometriaAdapter extends RecyclerView.Adapter<BiometriaAdapter.BiometriaViewHolder> implements View.OnClickListener {

    private List<String> biometrias = new ArrayList<>();
    private Activity activity;
    class BiometriaViewHolder extends RecyclerView.ViewHolder {

        LinearLayout llItem;
        TextView txtRemover;
        ImageView ivFoto;

        public BiometriaViewHolder(View view) {
            super(view);
            llItem = (LinearLayout) view;
            txtRemover = view.findViewById(R.id.txtRemover);
            ivFoto = view.findViewById(R.id.ivFoto);
        }
    }

    public BiometriaAdapter(Activity activity) {
        this.activity = activity;
    }

    public void adicionarBiometria(String biometria) {
        // Null and empty strings are skipped. No change notification is sent here.
        if (!Strings.isNullOrEmpty(biometria)) {
            biometrias.add(biometria);
        }
    }

    @Override
    public int getItemCount() {
        // Recreates the list if it is null, so the count is zero rather than a
        // NullPointerException.
        if (biometrias == null) {
            biometrias = new ArrayList<>();
        }
        return biometrias.size();
    }

    @Override
    public void onClick(View view) {
        int idView = view.getId();
        if (idView == R.id.txtRemover) {
            // The tag holds the position that onBindViewHolder stored for this row.
            int posicao = (Integer) view.getTag();
            // posicao is an int, so this removes by index rather than by value. With four items
            // and posicao 1, item 1 goes, and the range update covers positions 1 and 2.
            biometrias.remove(posicao);
            notifyItemRemoved(posicao);
            // The rows below move up, so they are rebound to store their new positions.
            notifyItemRangeChanged(posicao, biometrias.size() - posicao);
        }
    }

    @Override
    public void onBindViewHolder(BiometriaViewHolder holder, int position) {
        // Tags must be refreshed on every bind, because recycled holders move between positions.
        holder.llItem.setTag(position);
        holder.txtRemover.setTag(position);
        holder.txtRemover.setOnClickListener(this);
    }

    @Override
    public BiometriaViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Passing false attaches the view later through the RecyclerView while still using the
        // parent's layout parameters.
        View itemView = LayoutInflater.from(activity).inflate(R.layout.item_biometria, viewGroup, false);
        return new BiometriaViewHolder(itemView);
    }

    public List<String> getBiometrias() {
        return biometrias;
    }
}
