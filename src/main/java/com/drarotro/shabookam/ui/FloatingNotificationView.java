/*
 * Shows a small banner near the top end of a parent view group, slides it into view, and can widen
 * a hidden extra area that folds back by itself. make inflates the layout, adds it to the parent
 * and fills in the text; show then plays the slide-down and, by default, starts the expansion at
 * the same time. The click handler, expand and collapse share the isAnimating and isExpanded
 * flags, so a tap only expands a banner that is idle and folded. After each expansion ends, a
 * delayed task folds the extra area again TIMEOUT milliseconds later.
 */
package com.drarotro.shabookam.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.utils.UIUtils;

public class FloatingNotificationView
{
    /**
     * Milliseconds between the end of an expansion and the automatic collapse.
     */
    private static final int TIMEOUT = 3000;
    /**
     * Suggested values in milliseconds for duration, which sets the length of the expand and
     * collapse animations.
     */
    public static final int SLOW = 2000;
    public static final int MEDIUM = 1000;
    public static final int FAST = 500;

    private boolean isExpanded = false;
    private boolean isVisible;
    private boolean isAnimating = false;

    private Context context;
    private View baseView;
    private TextView flnotText;
    private View flnotAdditional;
    private Button flnotAction;

    private String text;
    private int duration;
    private String action;
    /**
     * Used both as a dp margin, converted to pixels for the right margin, and, multiplied by 20,
     * as a raw amount taken off the screen width in expand.
     */
    private static int HORIZONTAL_MARGIN_DP = 10;

    private FloatingNotificationView(Context context)
    {

        this.context = context;
        int horizontalMarginPx = (int) UIUtils.convertDpToPixel(HORIZONTAL_MARGIN_DP,context);

        baseView = LayoutInflater.from(context).inflate(R.layout.floating_notification_layout,null).findViewById(R.id.flnot_layout);
        flnotAction = baseView.findViewById(R.id.flnot_action);
        flnotText = baseView.findViewById(R.id.flnot_text);
        flnotAdditional = baseView.findViewById(R.id.flnot_additional);

        // Pins the banner to the top end of the parent, 60 dp below the top edge and 10 dp from
        // the right edge, using CoordinatorLayout's params type.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.END;
        params.topMargin = (int) UIUtils.convertDpToPixel(60.0f,context);
        params.rightMargin = horizontalMarginPx;
        baseView.setLayoutParams(params);
        baseView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Taps during an animation, or while the banner is already expanded, are ignored.
                if(!isAnimating && !isExpanded)
                    expand();
            }
        });
    }

    public static FloatingNotificationView make(ViewGroup parent, String message, int duration)
    {
        // The view is attached to the parent and isVisible is set here, before show plays any
        // animation.
        FloatingNotificationView instance = new FloatingNotificationView(parent.getContext());
        instance.text = message;
        instance.duration = duration;
        instance.flnotText.setText(message);
        parent.addView(instance.baseView);
        instance.isVisible = true;
        return instance;
    }

    public String getAction()
    {
        return action;
    }

    /**
     * Returns this so calls can chain, as in make(...).setAction(...).show().
     */
    public FloatingNotificationView setAction(String action, View.OnClickListener listener)
    {
        this.action = action;
        this.flnotAction.setText(action);
        this.flnotAction.setOnClickListener(listener);
        this.flnotAction.setVisibility(View.VISIBLE);
        return this;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
        flnotText.setText(text);
    }

    public int getDuration()
    {
        return duration;
    }

    /**
     * Takes effect on the next expand or collapse, since both read the field when they start.
     */
    public void setDuration(int duration)
    {
        this.duration = duration;
    }

    public FloatingNotificationView show()
    {
        return show(true);
    }

    public FloatingNotificationView show(boolean showAdditional)
    {
        // The expansion starts right away, without waiting for the 100 ms slide-down to finish.
        slideDown();
        if(showAdditional)
            expand();
        return this;
    }

    private void expand()
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // If no window service is returned, nothing happens and the flags stay unchanged.
        if(wm != null)
        {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // For example, a display 1080 pixels wide gives 1080 - 200 = 880, which is passed as
            // the last argument to UIUtils.expand.
            int width = size.x - 20*HORIZONTAL_MARGIN_DP;

            Log.v("INFOCAT_INSTABOOK","Size: " + width);

            // Set before the animation starts, so a tap during it cannot start a second expansion.
            isAnimating = true;
            UIUtils.expand(flnotAdditional, this.duration,new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    isAnimating = false;
                    isExpanded = true;
                    flnotAdditional.clearAnimation();
                    // collapse again automatically after the timeout
                    Handler handler = new Handler();
                    // The Handler is bound to the thread running this callback, and collapse is
                    // then called without checking the current flags.
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            collapse();
                        }
                    }, TIMEOUT);

                }
            }, width);

        }
    }

    private void collapse()
    {
        isAnimating = true;
        // Ends with the extra area set to GONE, so it takes no space until the next expand.
        UIUtils.collapse(flnotAdditional,duration, new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                isAnimating = false;
                isExpanded = false;
                flnotAdditional.clearAnimation();
                flnotAdditional.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Switches between expand and collapse, and does nothing while an animation is running.
     */
    private void toggleExpand()
    {
        if(!isAnimating)
        {
            if (isExpanded) collapse();
            else
            {
                expand();
            }
        }
    }

    public void slideUp()
    {
        Log.v("INFOCAT_INSTABOOK","Called slideUp");
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_up);
        anim.setDuration(100);
        // fillAfter keeps the slid-up position after the animation; when it ends, the view becomes
        // GONE but stays attached to the parent.
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                baseView.setVisibility(View.GONE);
                isVisible = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        baseView.startAnimation(anim);
    }

    private void slideDown()
    {
        Log.v("INFOCAT_INSTABOOK","Called slideDown");
        // Made visible before the animation starts so the slide-down can be seen; this also undoes
        // the GONE left by slideUp.
        baseView.setVisibility(View.VISIBLE);
        isVisible = true;
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_down);
        anim.setDuration(100);
        anim.setFillAfter(true);
        baseView.startAnimation(anim);
    }

    public boolean isVisible()
    {
        return isVisible;
    }
}
