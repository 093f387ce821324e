/*
 * Shows a list of Cliente rows, each with a name and an email, in a RecyclerView and works as a
 * picker. Tapping a row hides the soft keyboard, returns that row's id to the calling screen under
 * the extra "idPesquisa" with RESULT_OK, and closes the activity. The list is supplied through
 * setClientes. The adapter itself is the click listener for every row, and a click finds its
 * Cliente through the row's position, which is stored as the row's tag during binding.
 */
package br.com.ixvetor.nr18.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivityListagem;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.utils.Funcoes;

import java.util.ArrayList;
import java.util.List;

public class EmpregadorAdapter extends RecyclerView.Adapter<EmpregadorAdapter.EmpregadorViewHolder> implements View.OnClickListener {

    private List<Cliente> clientes;
    private BaseActivityListagem activity;

    public EmpregadorAdapter(BaseActivityListagem activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // Creates an empty list on first call, so the RecyclerView sees zero items before
        // setClientes is called instead of failing on null.
        if (clientes == null) {
            clientes = new ArrayList<Cliente>();
        }
        return clientes.size();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llEmpregadorValor) {
            InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            Intent it = new Intent();
            // The tag is the Integer position set in onBindViewHolder, read back through its
            // string form. Tags are reset on every bind, so a recycled row always maps to its
            // current position.
            int position = Integer.parseInt(v.getTag().toString());
            it.putExtra("idPesquisa", Funcoes.getStringUUID(clientes.get(position).getId()));
            activity.setResult(Activity.RESULT_OK, it);
            activity.finish();
        }
    }

    @Override
    public void onBindViewHolder(EmpregadorViewHolder holder, int position) {
        Cliente cliente = clientes.get(position);
        holder.llEmpregadorValor.setTag(position);
        holder.llEmpregadorValor.setOnClickListener(this);
        holder.tvEmpregador.setText(cliente.getNome());
        holder.tvEmail.setText(cliente.getEmail());
    }

    @Override
    public EmpregadorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity).inflate(R.layout.item_empregador, parent, false);
        return new EmpregadorViewHolder(v);
    }

    class EmpregadorViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llEmpregadorValor;
        TextView tvEmpregador;
        TextView tvEmail;

        public EmpregadorViewHolder(View v) {
            super(v);
            // The inflated item_empregador root is itself the clickable row, so that layout's root
            // must be a LinearLayout or this cast fails.
            this.llEmpregadorValor = (LinearLayout) v;
            tvEmpregador = (TextView) v.findViewById(R.id.tvEmpregador);
            tvEmail = (TextView) v.findViewById(R.id.tvEmail);
        }
    }

    public List<Cliente> getClientes() {
        return clientes;
    }

    public void setClientes(List<Cliente> clientes) {
        this.clientes = clientes;
    }
}
