// Stand-in for markormesher's android_fab (not served): a round button with an icon. With a
// speed-dial adapter holding entries, a click opens a popup menu of the adapter's entries and
// passes the chosen position to its onMenuItemClick; otherwise a click goes to the click listener.
package uk.co.markormesher.android_fab;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;
import android.widget.PopupMenu;

public class FloatingActionButton extends ImageButton {
    private OnClickListener clickListener;
    private SpeedDialMenuAdapter speedDialMenuAdapter;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue accent = new TypedValue();
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, accent, true);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(accent.data);
        setBackground(circle);
        super.setOnClickListener(v -> {
            if (speedDialMenuAdapter != null && speedDialMenuAdapter.getCount() > 0) {
                showMenu();
            } else if (clickListener != null) {
                clickListener.onClick(v);
            }
        });
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    public void setButtonIconResource(int iconId) {
        setImageResource(iconId);
    }

    public SpeedDialMenuAdapter getSpeedDialMenuAdapter() {
        return speedDialMenuAdapter;
    }

    public void setSpeedDialMenuAdapter(SpeedDialMenuAdapter speedDialMenuAdapter) {
        this.speedDialMenuAdapter = speedDialMenuAdapter;
    }

    private void showMenu() {
        PopupMenu popup = new PopupMenu(getContext(), this);
        for (int i = 0; i < speedDialMenuAdapter.getCount(); i++) {
            SpeedDialMenuItem item = speedDialMenuAdapter.getMenuItem(getContext(), i);
            popup.getMenu().add(0, i, i, item.label).setIcon(item.icon);
        }
        popup.setOnMenuItemClickListener(item -> speedDialMenuAdapter.onMenuItemClick(item.getItemId()));
        popup.show();
    }
}
