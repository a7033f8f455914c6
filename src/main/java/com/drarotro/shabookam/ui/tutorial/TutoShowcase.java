/*
 * Builds a full-window tutorial overlay through a fluent chain: from, then setContentView, on, a
 * shape choice and withBorder, ending with showOnce. The overlay is a FrameLayout whose
 * dispatchDraw paints the dimmed background with a hole around the target before it draws its
 * children. on must be called before the overlay is shown, since drawing reads the target's
 * position and size.
 */
package com.drarotro.shabookam.ui.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A tutorial overlay over the whole activity: the given layout on a dimmed screen, with a hole
 * (circle or rounded rectangle, optionally bordered) around one view. A tap closes it. showOnce
 * shows it only the first time for its key; the keys are kept in the "SHARED_TUTO" preferences.
 */
public class TutoShowcase {
    private Activity activity;
    private FrameLayout overlay;
    private View target;
    private boolean circle;
    private boolean border;

    private TutoShowcase(Activity activity) {
        this.activity = activity;
        overlay = new FrameLayout(activity) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                // Drawn before super.dispatchDraw so the dim layer sits under the inflated
                // tutorial layout rather than over it.
                drawHighlight(canvas);
                super.dispatchDraw(canvas);
            }
        };
        // The overlay fills the window, so any tap on it lands here and removes it from the decor
        // view.
        overlay.setOnClickListener(v -> ((ViewGroup) overlay.getParent()).removeView(overlay));
    }

    public static TutoShowcase from(Activity activity) {
        return new TutoShowcase(activity);
    }

    public TutoShowcase setContentView(int layoutId) {
        LayoutInflater.from(activity).inflate(layoutId, overlay, true);
        return this;
    }

    public TutoShowcase on(View view) {
        target = view;
        return this;
    }

    public TutoShowcase addCircle() {
        circle = true;
        return this;
    }

    /**
     * Also the default when neither shape method is called; the last shape call wins.
     */
    public TutoShowcase addRoundRect() {
        circle = false;
        return this;
    }

    public TutoShowcase withBorder() {
        border = true;
        return this;
    }

    public void showOnce(String key) {
        SharedPreferences prefs = activity.getSharedPreferences("SHARED_TUTO", Context.MODE_PRIVATE);
        if (!prefs.getBoolean(key, false)) {
            // The key is recorded before the overlay is added, so the tutorial counts as seen even
            // if the user leaves at once.
            prefs.edit().putBoolean(key, true).apply();
            ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private void drawHighlight(Canvas canvas) {
        float dp = activity.getResources().getDisplayMetrics().density;
        int[] origin = new int[2];
        int[] at = new int[2];
        overlay.getLocationInWindow(origin);
        target.getLocationInWindow(at);
        // Subtracting the overlay's window position gives the target's position in overlay
        // coordinates.
        RectF r = new RectF(at[0] - origin[0], at[1] - origin[1], 0, 0);
        r.right = r.left + target.getWidth();
        r.bottom = r.top + target.getHeight();
        // A negative inset grows the box by 8dp on each side: a 100 by 40 px target at density 2
        // becomes 132 by 72 px, and a circle hole then has radius 66 px.
        r.inset(-8 * dp, -8 * dp);
        Path hole = new Path();
        if (circle) {
            hole.addCircle(r.centerX(), r.centerY(), Math.max(r.width(), r.height()) / 2, Path.Direction.CW);
        } else {
            hole.addRoundRect(r, 8 * dp, 8 * dp, Path.Direction.CW);
        }
        Path dim = new Path(hole);
        // Inverse fill paints everything outside the hole, leaving the target clear.
        dim.setFillType(Path.FillType.INVERSE_WINDING);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xB0000000);
        canvas.drawPath(dim, paint);
        if (border) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3 * dp);
            paint.setColor(Color.WHITE);
            canvas.drawPath(hole, paint);
        }
    }
}
