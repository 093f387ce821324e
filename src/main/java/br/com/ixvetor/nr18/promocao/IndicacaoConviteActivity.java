/*
 * Invitation screen that shows the user's own referral code and shares a Play Store link carrying
 * it. The constructor builds one ACTION_SEND text intent, and every share path reuses it. Each
 * social button first targets that intent at one app package and launches it directly when an
 * installed app can handle it. Otherwise it falls back to the system chooser. The overflow menu
 * always uses the chooser, and the activate button opens IndicacaoActivity so the user can redeem
 * someone else's code.
 */
package br.com.ixvetor.nr18.promocao;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.utils.MyFirebaseAnalytics;

public class IndicacaoConviteActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Fills the second %s of the share link as the utm_campaign value.
     */
    public static final String UTM_CAMPAIGN_INDICACAO = "indicacao";

    /**
     * A single mutable intent shared by all share paths; its target package is rewritten on each
     * click, so every path must set or clear it before launching.
     */
    private Intent shareIntent;

    /**
     * Runs at instantiation, before onCreate, so the logged-in user's referral code must already
     * be available at that point.
     */
    public IndicacaoConviteActivity() {
        // In String.format each %% becomes a literal %, giving %3D and %26, the URL encodings of =
        // and &, so the whole UTM string travels inside the single referrer parameter. With code
        // ABC the tail becomes utm_content%3DABC%26utm_campaign%3Dindicacao.
        String textoParaCompartilhar = "Já conhece o OnSafety? App para automatizar a inspeção de SST e gerar relatórios fantásticos, com apenas alguns cliques!\n\nhttps://play.google.com/store/apps/details?id=br.com.ixvetor.nr18&referrer=utm_source%%3Donsafety%%26utm_medium%%3Dorganic%%26utm_content%%3D%s%%26utm_campaign%%3D%s";

        textoParaCompartilhar = String.format(textoParaCompartilhar, Moblean.getUsuarioLogado().getCodigoIndicacao(), UTM_CAMPAIGN_INDICACAO);
        shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Indicação OnSafety");
        shareIntent.putExtra(Intent.EXTRA_TEXT, textoParaCompartilhar);
    }

    private void compartilharGenerico() {
        // Clears any package left by an earlier button click; otherwise the chooser would be
        // limited to that one app.
        shareIntent.setPackage(null);
        startActivity(Intent.createChooser(shareIntent, "Escolha o aplicativo"));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAtivarCodigo) {
            startActivity(new Intent(this, IndicacaoActivity.class));
        } else if (v.getId() == R.id.tvShareWhatsapp) {
            MyFirebaseAnalytics.logEventoFirebase("evt_indicacao_compartilhou", "rede_social", "whatsapp");
            shareIntent.setPackage("com.whatsapp");
            // resolveActivity returns null when no installed app in that package handles the
            // intent, which triggers the chooser fallback instead of an ActivityNotFoundException.
            if (shareIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(shareIntent);
            } else {
                compartilharGenerico();
            }
        } else if (v.getId() == R.id.tvShareFacebook) {
            MyFirebaseAnalytics.logEventoFirebase("evt_indicacao_compartilhou", "rede_social", "facebook");
            shareIntent.setPackage("com.facebook.katana");
            if (shareIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(shareIntent);
            } else {
                compartilharGenerico();
            }
        } else if (v.getId() == R.id.tvShareEmail) {
            MyFirebaseAnalytics.logEventoFirebase("evt_indicacao_compartilhou", "rede_social", "email");
            shareIntent.setPackage("com.google.android.gm");
            if (shareIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(shareIntent);
            } else {
                compartilharGenerico();
            }
        } else if (v.getId() == R.id.tvShareTwitter) {
            MyFirebaseAnalytics.logEventoFirebase("evt_indicacao_compartilhou", "rede_social", "twitter");
            shareIntent.setPackage("com.twitter.android");
            if (shareIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(shareIntent);
            } else {
                compartilharGenerico();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.activity_indicacao_convite;
        super.onCreate(savedInstanceState);

        TextView txtSeuCodigo = findViewById(R.id.txtSeuCodigo);
        // Shows the same referral code that the constructor placed in the share link.
        txtSeuCodigo.setText(Moblean.getUsuarioLogado().getCodigoIndicacao());

        Button btnAtivarCodigo = findViewById(R.id.btnAtivarCodigo);
        btnAtivarCodigo.setOnClickListener(this);

        TextView tvShareWhatsapp = findViewById(R.id.tvShareWhatsapp);
        tvShareWhatsapp.setOnClickListener(this);

        TextView tvShareFacebook = findViewById(R.id.tvShareFacebook);
        tvShareFacebook.setOnClickListener(this);

        TextView tvShareEmail = findViewById(R.id.tvShareEmail);
        tvShareEmail.setOnClickListener(this);

        TextView tvShareTwitter = findViewById(R.id.tvShareTwitter);
        tvShareTwitter.setOnClickListener(this);

        setTitle("Convidar amigos");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        MyFirebaseAnalytics.logEventoFirebase("evt_indicacao_abriu");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_indicacao_convite, menu);
        super.onCreateOptionsMenu(menu);
        // Returning true makes the inflated menu, with its share item, visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The generic menu share logs "geral" as the network and always opens the chooser.
        if (id == R.id.menu_compartilhar) {
            MyFirebaseAnalytics.logEventoFirebase("evt_indicacao_compartilhou", "rede_social", "geral");
            compartilharGenerico();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
