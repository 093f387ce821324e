/*
 * Keeps a severity label in step with three seek bars. Whenever any bar moves, its own caption is
 * set from the matching five-entry array. The product of all three progress values is then banded
 * into one of five severity texts and colors. The type passed to the constructor chooses risk or
 * priority wording for that label. One instance can serve all three bars, which it tells apart by
 * view id.
 */
package br.com.ixvetor.nr18.components;

import android.content.Context;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import br.com.ixvetor.nr18.R;

public class MeuSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    /**
     * Accepted values for the constructor's tipo argument; any other string makes the constructor
     * throw.
     */
    public static final String TIPO_RISCO = "risco";
    public static final String TIPO_PRIORIDADE = "prioridade";
    private final AppCompatSeekBar sbImpacto, sbProbabilidade, sbControle;
    private final TextView
            txtImpacto, txtProbabilidade, txtControle,
            txtSeveridade;
    /**
     * Captions are indexed by progress, so each bar's progress must stay between 0 and 4; index 0
     * is the not-defined caption.
     */
    private final String[] VALORES_PROBABILIDADE, VALORES_IMPACTO, VALORES_CONTROLE;
    /**
     * CORES holds resolved color values and SEVERIDADE holds string resource ids; both are indexed
     * by the severity band from 0 to 4.
     */
    private final int[] CORES, SEVERIDADE;

    public MeuSeekBarChangeListener(
            Context ctx, TextView txtSeveridade,
            AppCompatSeekBar sbImpacto,
            AppCompatSeekBar sbProbabilidade,
            AppCompatSeekBar sbControle,
            TextView txtImpacto,
            TextView txtProbabilidade,
            TextView txtControle,
            String tipo
    ) {
        this.txtSeveridade = txtSeveridade;

        this.sbImpacto = sbImpacto;
        this.sbProbabilidade = sbProbabilidade;
        this.sbControle = sbControle;

        this.txtImpacto = txtImpacto;
        this.txtProbabilidade = txtProbabilidade;
        this.txtControle = txtControle;

        VALORES_PROBABILIDADE = new String[]{
                ctx.getString(R.string.nao_definido),
                ctx.getString(R.string.raro),
                ctx.getString(R.string.improvavel),
                ctx.getString(R.string.muito_provavel),
                ctx.getString(R.string.quase_certo)
        };
        VALORES_IMPACTO = new String[]{
                ctx.getString(R.string.nao_definido),
                ctx.getString(R.string.irrelevante),
                ctx.getString(R.string.baixo),
                ctx.getString(R.string.moderado),
                ctx.getString(R.string.extremo)
        };
        VALORES_CONTROLE = new String[]{
                ctx.getString(R.string.nao_definido),
                ctx.getString(R.string.incentivado),
                ctx.getString(R.string.conhecido),
                ctx.getString(R.string.nao_divulgado),
                ctx.getString(R.string.inexistente)
        };
        CORES = new int[]{
                ContextCompat.getColor(ctx, R.color.cinza_onsafety_claro),
                ContextCompat.getColor(ctx, R.color.verde_onsafety_escuro),
                ContextCompat.getColor(ctx, R.color.amarelo_ixvetor_escuro),
                ContextCompat.getColor(ctx, R.color.laranja),
                ContextCompat.getColor(ctx, R.color.vermelho)
        };

        switch (tipo) {
            case TIPO_RISCO:
                SEVERIDADE = new int[]{
                        R.string.risco_indefinido,
                        R.string.risco_baixo,
                        R.string.risco_medio,
                        R.string.risco_alto,
                        R.string.risco_extremo
                };
                break;
            case TIPO_PRIORIDADE:
                SEVERIDADE = new int[]{
                        R.string.prioridade_indefinida,
                        R.string.prioridade_baixa,
                        R.string.prioridade_media,
                        R.string.prioridade_alta,
                        R.string.prioridade_extrema
                };
                break;
            default:
                throw new RuntimeException("Tipo inválido");
        }
    }

    private void preencherTotalSeveridade() {
        // Any bar at 0 makes the product 0 and the band undefined. With progress limited to 4, the
        // product reaches at most 64.
        int total = sbImpacto.getProgress()
                * sbProbabilidade.getProgress()
                * sbControle.getProgress()
                ;

        // Bands: above 20 is extreme, 13 to 20 high, 7 to 12 medium, 1 to 6 low. For example
        // 3*2*4=24 gives band 4, 2*2*2=8 gives band 2 and 1*2*3=6 gives band 1.
        if (total > 20) {
            txtSeveridade.setText(SEVERIDADE[4]);
            txtSeveridade.setBackgroundColor(CORES[4]);
        } else if (total > 12) {
            txtSeveridade.setText(SEVERIDADE[3]);
            txtSeveridade.setBackgroundColor(CORES[3]);
        } else if (total > 6) {
            txtSeveridade.setText(SEVERIDADE[2]);
            txtSeveridade.setBackgroundColor(CORES[2]);
        } else if (total > 0) {
            txtSeveridade.setText(SEVERIDADE[1]);
            txtSeveridade.setBackgroundColor(CORES[1]);
        } else {
            txtSeveridade.setText(SEVERIDADE[0]);
            txtSeveridade.setBackgroundColor(CORES[0]);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progresso, boolean doUsuario) {
        // A bar whose id matches none of the three cases updates no caption but still triggers the
        // severity recount.
        switch (seekBar.getId()) {
            case R.id.sbProbabilidade:
                txtProbabilidade.setText(VALORES_PROBABILIDADE[progresso]);
                break;
            case R.id.sbImpacto:
                txtImpacto.setText(VALORES_IMPACTO[progresso]);
                break;
            case R.id.sbControle:
                txtControle.setText(VALORES_CONTROLE[progresso]);
                break;
        }
        // Runs on every change, including programmatic setProgress calls, so setting the bars on
        // load also fills the severity label.
        preencherTotalSeveridade();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
