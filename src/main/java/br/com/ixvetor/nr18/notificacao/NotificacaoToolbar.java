package br.com.ixvetor.nr18.notificacao;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The drawer toggle of the main screen, with the unread-notification count drawn as a badge on its
 * menu icon.
 */
public class NotificacaoToolbar extends ActionBarDrawerToggle {

    private final BadgeDrawerArrowDrawable badgeDrawable;

    public NotificacaoToolbar(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        badgeDrawable = new BadgeDrawerArrowDrawable(toolbar.getContext());
        setDrawerArrowDrawable(badgeDrawable);
    }

    public void setBadgeEnabled(boolean enabled) {
        badgeDrawable.enabled = enabled;
        badgeDrawable.invalidateSelf();
    }

    public void setBadgeText(String text) {
        badgeDrawable.text = text;
        badgeDrawable.invalidateSelf();
    }

    private static class BadgeDrawerArrowDrawable extends DrawerArrowDrawable {

        private final Paint fundo = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint texto = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean enabled;
        private String text = "";

        BadgeDrawerArrowDrawable(Context context) {
            super(context);
            fundo.setColor(Color.RED);
            texto.setColor(Color.WHITE);
            texto.setTextAlign(Paint.Align.CENTER);
            texto.setFakeBoldText(true);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            if (!enabled) {
                return;
            }
            Rect bounds = getBounds();
            float raio = bounds.width() * 0.3f;
            float x = bounds.right - raio;
            float y = bounds.top + raio;
            canvas.drawCircle(x, y, raio, fundo);
            texto.setTextSize(raio * 1.3f);
            canvas.drawText(text, x, y + texto.getTextSize() / 3, texto);
        }
    }
}
