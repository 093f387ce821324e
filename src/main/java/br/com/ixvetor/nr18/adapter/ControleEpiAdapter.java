/*
 * Shows a fragment's list of PPE delivery records (ControleEpi): worker, signature state,
 * scheduled delivery, CA number, quantity, reason, delivery date and a return forecast coloured by
 * urgency. Each view holder acts as click listener both for its row and for the buttons of the
 * action dialog that a row tap opens. The row's tag carries its position, which is copied to every
 * dialog button so the selected action knows which record it concerns. Every action checks the
 * PPE-control change permission and then opens CadastroControleEpiActivity for that record, with
 * an intent action naming the operation. It uses startActivityForResult so the fragment gets the
 * result back.
 */
package br.com.ixvetor.nr18.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.CadastroControleEpiActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.ControleEpi;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ControleEpiAdapter extends RecyclerView.Adapter<ControleEpiAdapter.ControleEpiViewHolder> {

    /**
     * Records shown, set from outside by setControlesEpi without copying; may be null until
     * getItemCount replaces it with an empty list.
     */
    private List<ControleEpi> controlesEpi;
    private Fragment fragment;
    /**
     * The last action dialog opened from any row; the button handlers dismiss it after launching
     * the activity.
     */
    private AlertDialog dialogAlterarEpi;

    public ControleEpiAdapter(Fragment fragment) {

        this.fragment = fragment;


    }

    @Override
    public int getItemCount() {
        if (controlesEpi == null) {
            controlesEpi = new ArrayList<>();
        }
        return controlesEpi.size();
    }


    @Override
    public void onBindViewHolder(ControleEpiViewHolder holder, int position) {
        ControleEpi controleEpi = controlesEpi.get(position);
        // The position is stored on the row for onClick, which casts it back to Integer.
        holder.llItem.setTag(position);

        if (!Strings.isNullOrEmpty(controleEpi.getTrabalhador().getMatricula())) {
            holder.tvMatricula.setVisibility(View.VISIBLE);
            holder.tvMatricula.setText(controleEpi.getTrabalhador().getMatricula());
        } else {
            holder.tvMatricula.setVisibility(View.GONE);
        }
        holder.tvNomeFuncionario.setText(controleEpi.getTrabalhador().getNome());
        // The signature is taken as done when its path is an http URL or a signature id is
        // present; otherwise the redo-signature warning shows.
        if (Strings.nullToEmpty(controleEpi.getCaminhoAssinatura()).startsWith("http") || controleEpi.getIdAssinatura() != null) {
            holder.tvRefazerAssinatura.setVisibility(View.GONE);
        } else {
            holder.tvRefazerAssinatura.setVisibility(View.VISIBLE);
        }


        // Only the exact status "pendente" shows the scheduled-delivery label; null or any other
        // status hides it.
        if(!"pendente".equals(controleEpi.getStatusEntrega())){
            holder.tvEntregaAgendada.setVisibility(View.GONE);
        } else{
            holder.tvEntregaAgendada.setVisibility(View.VISIBLE);
        }

        holder.tvCaEpi.setText(String.valueOf(controleEpi.getCa()));
        holder.tvNomeControleEpi.setText(controleEpi.getNomeEquipamento());
        holder.tvMotivo.setText(controleEpi.getMotivo());
        holder.tvQuantidade.setText(String.valueOf(controleEpi.getQuantidade()));
        holder.tvDataEntrega.setText(DatePickerEditText.SDF_DATA_BR.format(controleEpi.getDataEntrega()));

        // Colours and typefaces are first reset to normal because rows are recycled and may still
        // carry the red or yellow style of an earlier record.
        holder.tvDataDevolucao.setTextColor(ContextCompat.getColor(fragment.getActivity(), android.R.color.tertiary_text_light));
        holder.tvDataDevolucao.setTypeface(null, Typeface.NORMAL);
        holder.lblDataDevolucao.setTextColor(ContextCompat.getColor(fragment.getActivity(), android.R.color.tertiary_text_light));
        holder.lblDataDevolucao.setTypeface(null, Typeface.NORMAL);

        // With no forecast the return-date text is left unchanged from whatever the recycled row
        // last showed.
        if(controleEpi.getPrevisaoDevolucao() != null){
            holder.tvDataDevolucao.setText(DatePickerEditText.SDF_DATA_BR.format(controleEpi.getPrevisaoDevolucao()));
            Calendar data = new GregorianCalendar();
            data.setTime(controleEpi.getPrevisaoDevolucao());
            Calendar hoje = new GregorianCalendar();
            // The comparison includes the time of day, so a forecast dated today whose stored time
            // is before now is already shown as overdue in bold red.
            if(data.compareTo(hoje) < 0){
                holder.tvDataDevolucao.setTextColor(ContextCompat.getColor(fragment.getActivity(), R.color.vermelho));
                holder.tvDataDevolucao.setTypeface(null, Typeface.BOLD);
                holder.lblDataDevolucao.setTextColor(ContextCompat.getColor(fragment.getActivity(), R.color.vermelho));
                holder.lblDataDevolucao.setTypeface(null, Typeface.BOLD);
            } else if((data.get(Calendar.YEAR) == hoje.get(Calendar.YEAR)) && (data.get(Calendar.WEEK_OF_YEAR) == hoje.get(Calendar.WEEK_OF_YEAR))){
                holder.tvDataDevolucao.setTextColor(ContextCompat.getColor(fragment.getActivity(), R.color.amarelo_ixvetor_escuro));
                holder.lblDataDevolucao.setTextColor(ContextCompat.getColor(fragment.getActivity(), R.color.amarelo_ixvetor_escuro));
            }

        }


        // The not-synchronised icon shows for every record that is not yet exported.
        holder.ivNaoSincronizado.setVisibility(controleEpi.isExportado() ? View.GONE : View.VISIBLE);
    }

    @Override
    public ControleEpiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_controle_epi, parent, false);
        return new ControleEpiViewHolder(view);
    }

    public List<ControleEpi> getControlesEpi() {
        return controlesEpi;
    }

    public void setControlesEpi(List<ControleEpi> controlesEpi) {
        this.controlesEpi = controlesEpi;
    }

    /**
     * Holds a row's views and handles clicks on the row and on the dialog buttons it creates,
     * telling them apart by view id.
     */
    class ControleEpiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout llItem;
        TextView tvMatricula;
        TextView tvNomeFuncionario;
        TextView tvRefazerAssinatura;
        TextView tvEntregaAgendada;
        TextView tvCaEpi;
        TextView tvNomeControleEpi;
        TextView tvQuantidade;
        TextView tvMotivo;
        TextView tvDataEntrega;
        TextView lblDataDevolucao;
        TextView tvDataDevolucao;
        ImageView ivNaoSincronizado;

        public ControleEpiViewHolder(View itemView) {
            super(itemView);
            // The inflated root must be a LinearLayout with id llItem, since onClick matches that
            // id to tell a row tap from a button tap.
            llItem = (LinearLayout) itemView;
            llItem.setOnClickListener(this);
            tvMatricula = itemView.findViewById(R.id.tvMatricula);
            tvNomeFuncionario = itemView.findViewById(R.id.tvNomeFuncionario);
            tvRefazerAssinatura = itemView.findViewById(R.id.tvRefazerAssinatura);
            tvEntregaAgendada = itemView.findViewById(R.id.tvEntregaAgendada);
            tvCaEpi = itemView.findViewById(R.id.tvCaEpi);
            tvNomeControleEpi = itemView.findViewById(R.id.tvNomeEpi);
            tvQuantidade = itemView.findViewById(R.id.tvQuantidade);
            tvMotivo = itemView.findViewById(R.id.tvMotivo);
            tvDataEntrega = itemView.findViewById(R.id.tvDataEntrega);
            lblDataDevolucao = itemView.findViewById(R.id.lblDataDevolucao);
            tvDataDevolucao = itemView.findViewById(R.id.tvDataDevolucao);
            ivNaoSincronizado = itemView.findViewById(R.id.ivNaoSincronizado);

        }

        /**
         * Opens the edit screen for the record at posicao, adding action only when non-null so a
         * plain edit gets no intent action.
         */
        private void abrirControleEpiActivity(int posicao, String action){
            // A stale position, for instance after the list was replaced while the dialog was
            // open, shows a message instead of reading past the end.
            if(controlesEpi.size() <= posicao){
                Funcoes.mostrarMensagem(fragment.getActivity(),"Registro não encontrado. Tente novamente");
                return;
            }
            Intent i = new Intent(fragment.getActivity(), CadastroControleEpiActivity.class);
            i.putExtra("id_controle_epi", Funcoes.getStringUUID(controlesEpi.get(posicao).getId()));
            if(action != null){
                i.setAction(action);
            }
            // Started through the fragment, so the result with this request code is delivered to
            // the fragment rather than only to its activity.
            fragment.startActivityForResult(i, Preferencias.REQUEST_CODE_CADASTRO_CONTROLE_EPI);
        }

        @Override
        public void onClick(View view) {
            // Row and dialog buttons all carry the same position tag, so one read serves every
            // branch.
            int posicao = (Integer) view.getTag();
            if (view.getId() == R.id.llItem) {
                final ControleEpi epi = controlesEpi.get(posicao);
                // Abrir dialog para escolher a ação
                View viewDialog = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.dialog_alteracao_controle_epi, null);
                Button btnAlterar = viewDialog.findViewById(R.id.btnAlterar);
                Button btnTrocar = viewDialog.findViewById(R.id.btnTrocar);
                Button btnBaixa = viewDialog.findViewById(R.id.btnBaixa);
                Button btnCopiarEpi = viewDialog.findViewById(R.id.btnCopiarEpi);
                Button btnCopiarTrabalhador = viewDialog.findViewById(R.id.btnCopiarTrabalhador);
                // Verificar se pode trocar e dar baixa
                if (!"pendente".equals(epi.getStatusEntrega()) && epi.getAssinadoEm() != null) {
                    btnTrocar.setVisibility(View.VISIBLE);
                    btnBaixa.setVisibility(View.VISIBLE);
                } else{
                    btnTrocar.setVisibility(View.GONE);
                    btnBaixa.setVisibility(View.GONE);
                }

                // A new dialog is built on every row tap and replaces the previous reference in
                // the shared field.
                dialogAlterarEpi = new AlertDialog.Builder(fragment.getActivity())
                        .setTitle(R.string.o_que_deseja_fazer_com_este_registro)
                        .setView(viewDialog)
                        .create();
                // Each button gets the row's tag so the branch handling it can find the same
                // record.
                btnAlterar.setTag(view.getTag());
                btnTrocar.setTag(view.getTag());
                btnBaixa.setTag(view.getTag());
                btnCopiarEpi.setTag(view.getTag());
                btnCopiarTrabalhador.setTag(view.getTag());

                btnAlterar.setOnClickListener(this);
                btnTrocar.setOnClickListener(this);
                btnBaixa.setOnClickListener(this);
                btnCopiarEpi.setOnClickListener(this);
                btnCopiarTrabalhador.setOnClickListener(this);
                // The dialog is not shown while the activity is finishing, since its window may
                // already be going away.
                if (!fragment.getActivity().isFinishing())
                    dialogAlterarEpi.show();

            } else if(view.getId() == R.id.btnAlterar){

                // Verificar permissão
                if(!temPermissaoAlterar(fragment.getActivity())){
                    return;
                }

                abrirControleEpiActivity(posicao, null);
                if (dialogAlterarEpi != null) {
                    dialogAlterarEpi.dismiss();
                }

            } else if(view.getId() == R.id.btnTrocar){

                // Verificar permissão
                if(!temPermissaoAlterar(fragment.getActivity())){
                    return;
                }
                // The intent action tells CadastroControleEpiActivity which operation to start on
                // the record.
                abrirControleEpiActivity(posicao, "actionTrocarEpi");
                dialogAlterarEpi.dismiss();

            } else if(view.getId() == R.id.btnBaixa){

                // Verificar permissão
                if(!temPermissaoAlterar(fragment.getActivity())){
                    return;
                }
                abrirControleEpiActivity(posicao, "actionDarBaixaEpi");
                dialogAlterarEpi.dismiss();

            } else if(view.getId() == R.id.btnCopiarEpi){

                // Verificar permissão
                if(!temPermissaoAlterar(fragment.getActivity())){
                    return;
                }

                abrirControleEpiActivity(posicao, "actionCopiarEpi");
                dialogAlterarEpi.dismiss();

            } else if(view.getId() == R.id.btnCopiarTrabalhador){
                // Verificar permissão
                if(!temPermissaoAlterar(fragment.getActivity())){
                    return;
                }

                abrirControleEpiActivity(posicao, "actionCopiarTrabalhadorEpi");
                dialogAlterarEpi.dismiss();
            }
        }

        /**
         * Both checks the permission and shows its alert on denial, so callers only need to stop
         * when this returns false.
         */
        private boolean temPermissaoAlterar(Activity activity){
            // Verificar permissão
            return Moblean.getUsuarioLogado().verificarPermissaoComAlerta(activity, Permissao.CONTROLE_EPI_ALTERAR);
        }

    }
}
