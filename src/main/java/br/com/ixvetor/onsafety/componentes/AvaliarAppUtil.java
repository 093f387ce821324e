/*
 * Shows a rating prompt card after a delay and records the user's answer in default
 * SharedPreferences under "exibir_avaliacao". That key moves from empty to "apresentar" through
 * marcarApresentar, then to one of "avaliado_gostou", "avaliado_nao_gostou" or
 * "recusado_nao_gostou" through the card's buttons. verificarESolicitarAvaliacao starts a
 * process-wide timer on its first call. It adds the card to the given container only while the
 * state is "apresentar" and the delay stored in "exibir_avaliacao_tempo" (default 120000 ms) has
 * passed. Swiping the card away lengthens that delay and stops the card for the rest of the
 * process.
 */
package br.com.ixvetor.onsafety.componentes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.ajuda.FeedbackActivity;
import br.com.ixvetor.utils.MyFirebaseAnalytics;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class AvaliarAppUtil implements View.OnClickListener {

    private static AvaliarAppUtil instance;

    private View cardView;
    private Activity activity;
    private ViewGroup container;
    private Button likeButton, dislikeButton, countButton, noCountButton;
    private RelativeLayout cardLayout, dislikeLayout;
    /**
     * Static, so the countdown is shared and lasts for the whole process; 0 means it has not
     * started yet.
     */
    private static long firstSeenTime = 0;

    /**
     * Creates the single instance lazily on the first call.
     */
    public static AvaliarAppUtil getInstance() {

        if (AvaliarAppUtil.instance == null) {
            AvaliarAppUtil.instance = new AvaliarAppUtil();
        }

        return AvaliarAppUtil.instance;

    }

    public static void solicitarFeedback(final Activity activity) {
        final Intent intent = new Intent(activity, FeedbackActivity.class);
        activity.startActivity(intent);
    }

    /**
     * On API 21 and above the in-app review flow is used and its outcome ignored; older devices
     * open the store listing instead.
     */
    public static void abrirAvaliacao(final Activity activity) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            final ReviewManager reviewManager = ReviewManagerFactory.create(activity);
            Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(@NonNull Task<ReviewInfo> task) {
                    // A failed review request does nothing; there is no fallback to the store
                    // listing here.
                    if (task.isSuccessful()) {
                        // We can get the ReviewInfo object
                        ReviewInfo reviewInfo = task.getResult();
                        Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
                        flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // The UI flow has finished. Continue the flow even if an error happened.
                            }
                        });
                    }
                }
            });
        }
        else{
            abrirPlayStore(activity);
        }

    }

    public static void abrirPlayStore(final Activity activity) {

        final String packageName = Moblean.PACOTE_MOBLEAN;

        try {
            // Tries the market scheme first; when no app handles it, ActivityNotFoundException
            // leads to the web listing instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }

    }

    public void verificarESolicitarAvaliacao(final Activity activity, final ViewGroup container) {

        // Kept for showReviewCard and onClick, so they always refer to the activity and container
        // of the most recent call.
        this.activity = activity;
        this.container = container;

        // Starts before the state check, so the delay counts from the first call in the process
        // even if the prompt was not yet enabled.
        startCountdown();

        final Context context = Moblean.getContext();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        final String exibirAvaliacao = pref.getString("exibir_avaliacao", "");

        if(!"apresentar".equals(exibirAvaliacao)) {
            return;
        }

        // Example: first call at time T with the default 120000 gives no card for calls before T +
        // 2 minutes; the first call at or after that shows it.
        final long tempo = pref.getLong("exibir_avaliacao_tempo", 120000);

        final long now = System.currentTimeMillis();

        // The parent check keeps the card from being added twice to the same container.
        if ((now - firstSeenTime) < tempo || (cardView != null && cardView.getParent() == container)) {
            return;
        }

        showReviewCard();

    }

    public void marcarApresentar() {

        final Context context = Moblean.getContext();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final String exibirAvaliacao = pref.getString("exibir_avaliacao", "");

        // Only an empty state is promoted; once any answer is recorded, calling this again does
        // not re-enable the prompt.
        if(!exibirAvaliacao.isEmpty()) {
            return;
        }

        final SharedPreferences.Editor edit = pref.edit();
        edit.putString("exibir_avaliacao", "apresentar");
        edit.apply();

    }

    private void showReviewCard() {

        MyFirebaseAnalytics.logEventoFirebase("evt_avaliacao_mostrou");

        // Inflated without a parent; the layout params are supplied when it is added to the
        // container.
        cardView = LayoutInflater.from(activity).inflate(R.layout.item_avaliar, null);

        cardLayout = cardView.findViewById(R.id.rlAvaliar);

        likeButton = cardView.findViewById(R.id.btnSim);
        dislikeButton = cardView.findViewById(R.id.btnNao);

        dislikeLayout = cardView.findViewById(R.id.rlNaoGostou);

        countButton = cardView.findViewById(R.id.btnContar);
        noCountButton = cardView.findViewById(R.id.btnNaoContar);

        likeButton.setOnClickListener(this);
        dislikeButton.setOnClickListener(this);
        countButton.setOnClickListener(this);
        noCountButton.setOnClickListener(this);

        // The swipe behavior and bottom gravity take effect when the container is a
        // CoordinatorLayout.
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        SwipeDismissBehavior<View> behavior = new SwipeDismissBehavior();
        layoutParams.setBehavior(behavior);
        layoutParams.gravity = Gravity.BOTTOM;

        behavior.setListener(new SwipeDismissBehavior.OnDismissListener() {

            @Override
            public void onDismiss(View view) {
                postponeReview();
            }

            @Override
            public void onDragStateChanged(int i) {
            }
        });

        container.addView(cardView, layoutParams);

    }

    private void startCountdown() {
        if(firstSeenTime == 0) {
            firstSeenTime = System.currentTimeMillis();
        }
    }

    private void postponeReview() {

        // Long.MAX_VALUE makes now - firstSeenTime negative, which is always below tempo, so the
        // card stays hidden until the process restarts. startCountdown cannot reset it because it
        // only acts on 0.
        firstSeenTime = Long.MAX_VALUE;

        final Context context = Moblean.getContext();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        long tempo = pref.getLong("exibir_avaliacao_tempo", 120000);

        // Each dismissal adds two minutes and persists it: 120000, then 240000, then 360000, so
        // later processes wait longer.
        tempo += 120000;

        final SharedPreferences.Editor edit = pref.edit();
        edit.putLong("exibir_avaliacao_tempo", tempo);
        edit.apply();

    }

    @Override
    public void onClick(final View view) {

        switch (view.getId()) {

            case R.id.btnSim:
                MyFirebaseAnalytics.logEventoFirebase("evt_avaliacao_gostou");
                // A like opens the review flow, stores "avaliado_gostou" so the state check blocks
                // future cards, and removes the card.
                abrirAvaliacao(activity);
                recordRating(true);
                container.removeView(cardView);
                break;

            case R.id.btnNao:
                MyFirebaseAnalytics.logEventoFirebase("evt_avaliacao_nao_gostou");
                // A dislike keeps the card: it brings the dislike panel to zero horizontal offset
                // and slides the main panel left by twice its width. The next step comes from
                // btnContar or btnNaoContar.
                dislikeLayout.setTranslationX(0);
                cardLayout.animate().translationX(-2 * cardLayout.getWidth());
                break;

            case R.id.btnContar:
                // Opens the feedback screen and stores "avaliado_nao_gostou".
                solicitarFeedback(activity);
                recordRating(false);
                container.removeView(cardView);
                break;

            case R.id.btnNaoContar:
                // Reached only after a dislike; passing false stores "recusado_nao_gostou", which
                // also blocks future cards.
                recordRefusal(false);
                container.removeView(cardView);
                break;

        }

    }

    private void recordRating(boolean gostou) {
        final Context context = Moblean.getContext();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        final SharedPreferences.Editor edit = pref.edit();
        if(gostou) {
            // Any value other than "apresentar" stops verificarESolicitarAvaliacao from showing
            // the card again.
            edit.putString("exibir_avaliacao", "avaliado_gostou");
        }
        else {
            edit.putString("exibir_avaliacao", "avaliado_nao_gostou");
        }
        edit.apply();
    }

    private void recordRefusal(boolean gostou) {
        final Context context = Moblean.getContext();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        final SharedPreferences.Editor edit = pref.edit();
        if(gostou) {
            edit.putString("exibir_avaliacao", "recusado_gostou");
        }
        else {
            edit.putString("exibir_avaliacao", "recusado_nao_gostou");
        }
        edit.apply();
    }

}
