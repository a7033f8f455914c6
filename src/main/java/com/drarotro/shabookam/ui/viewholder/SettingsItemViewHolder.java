/*
 * Binds one settings row of a RecyclerView to a SettingsEntry. The widget it shows (color swatch,
 * switch, icon or none) is picked by comparing the entry's layout string with four string
 * resources. The entry's absolutePosition is matched against the int constants below to choose the
 * swatch color from SharedPreferencesManager, the switch state from the Session application, or
 * the icon drawable. The constructor looks up every widget once, and bindToModel then reuses those
 * references on each bind. Row clicks, and some switch changes, go to an
 * OnSettingsEntryClickListener built from the activity and the same position.
 */
package com.drarotro.shabookam.ui.viewholder;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.storage.SharedPreferencesManager;
import com.drarotro.shabookam.ui.OnSettingsEntryClickListener;
import com.drarotro.shabookam.ui.SettingsEntry;

public class SettingsItemViewHolder extends RecyclerView.ViewHolder {



    /**
     * Holds the same view passed to the constructor, shadowing the inherited ViewHolder.itemView.
     */
    private View itemView;
    // General layout
    private TextView title;
    private TextView description;
    // Layout of type settings_color_layout
    private View color;
    // Layout of type settings_switch_layout
    private SwitchCompat switchButton;
    // Layout of type settings_icon_layout
    private ImageView icon;


    /*
     * These fields describe the items that should be loaded.
     */
    public static final int CHOOSE_COUNTRY = 0;
    public static final int MANAGE_LICENSE = 1;
    public static final int ADVERTISEMENTS = 2;
    public static final int PRIMARY_COLOR = 3;
    public static final int SECONDARY_COLOR = 4;
    public static final int READ_PRIVACY = 5;
    public static final int READ_TERMS_AND_CONDITIONS = 6;
    public static final int FOLLOW_ON_FACEBOOK = 7;
    public static final int FOLLOW_ON_TWITTER = 8;
    public static final int FOLLOW_ON_INSTAGRAM = 9;
    public static final int SHAKE = 10;
    /**
     * Positions not tested in bindToModel, such as MANAGE_LICENSE or REPORT_BUG, get no special
     * binding and only reach the row click listener.
     */
    public static final int REPORT_BUG = 11;



    public SettingsItemViewHolder(View itemView) {
        super(itemView);

        this.itemView = itemView;
        // findViewById returns null when the inflated row layout lacks an id, which is why
        // bindToModel null-checks the widgets it hides but not the one it shows for that layout.
        this.title = itemView.findViewById(R.id.title_edit_text);
        this.description = itemView.findViewById(R.id.description);
        this.color = itemView.findViewById(R.id.color);
        this.switchButton = itemView.findViewById(R.id.switchButton);
        this.icon = itemView.findViewById(R.id.icon);
    }

    /**
     * The context must be an Activity whose application is a Session, or the casts below throw
     * ClassCastException. A layout string matching none of the four resources changes only the
     * texts and the click listener, leaving widget visibility as an earlier bind set it.
     */
    public void bindToModel(Context context, SettingsEntry model) {

        SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance(context);
        Activity activity = (Activity) context;
        Session app = (Session) activity.getApplication();

        this.title.setText(model.title);
        this.description.setText(model.description);


        // A color-layout entry at a position other than PRIMARY_COLOR or SECONDARY_COLOR is shown
        // with whatever background the swatch already had.
        if (model.layout.equals(context.getString(R.string.settings_color_layout))) {
            //Set the color
            if (model.absolutePosition == PRIMARY_COLOR)
                this.color.setBackgroundColor(sharedPreferencesManager.getColorPrimary());
            else if (model.absolutePosition == SECONDARY_COLOR)
                this.color.setBackgroundColor(sharedPreferencesManager.getColorAccent());
            this.color.setVisibility(View.VISIBLE);
            if (this.switchButton != null)
                this.switchButton.setVisibility(View.GONE);
            if (this.icon != null)
                this.icon.setVisibility(View.GONE);
        } else if (model.layout.equals(context.getString(R.string.settings_switch_layout))) {
            // With a FREE license the switch is checked and reports changes. With PREMIUM or ADV
            // the row and switch are made unclickable and disabled. With none of these the switch
            // is left as it is.
            if (model.absolutePosition == ADVERTISEMENTS) {

                if (app.hasLicenseFREE()) {
                    this.switchButton.setChecked(true);
                    this.switchButton.setOnCheckedChangeListener(new OnSettingsEntryClickListener(activity, model.absolutePosition));

                } else if (app.hasLicensePREMIUM() || app.hasLicenseADV()) {
                    // Disable the switch
                    this.itemView.setEnabled(false);
                    this.switchButton.setEnabled(false);
                    this.itemView.setClickable(false);
                    this.switchButton.setClickable(false);
                }
            } else if (model.absolutePosition == SHAKE) {
                // The checked state is set before the new listener is attached below, so this
                // setChecked does not reach that new listener.
                if (app.shakeEnable())
                    this.switchButton.setChecked(true);
                else
                    this.switchButton.setChecked(false);
                this.switchButton.setOnCheckedChangeListener(new OnSettingsEntryClickListener(activity, model.absolutePosition));

            }
            // Shown for every switch-layout entry, including positions other than ADVERTISEMENTS
            // and SHAKE, whose switch gets no state or listener here.
            this.switchButton.setVisibility(View.VISIBLE);
            if (this.color != null)
                this.color.setVisibility(View.GONE);
            if (this.icon != null)
                this.icon.setVisibility(View.GONE);

        } else if (model.layout.equals(context.getString(R.string.settings_icon_layout))) {
            switch (model.absolutePosition){
                case CHOOSE_COUNTRY:
                    try {
                        // The stored flag is a drawable resource id. If it cannot be found, the
                        // exception is swallowed and the icon keeps its previous image.
                        this.icon.setImageResource(sharedPreferencesManager.getCurrentCountryFlag());
                    } catch (Resources.NotFoundException ignored) {
                    }
                    break;
                case FOLLOW_ON_FACEBOOK:
                    this.icon.setImageResource(R.drawable.facebook);
                    break;
                case FOLLOW_ON_TWITTER:
                    this.icon.setImageResource(R.drawable.twitter);
                    break;
                case FOLLOW_ON_INSTAGRAM:
                    this.icon.setImageResource(R.drawable.instagram);
                    break;
            }
            // Not null-checked: an icon-layout row must contain the icon view.
            this.icon.setVisibility(View.VISIBLE);
            if (this.color != null)
                this.color.setVisibility(View.GONE);
            if (this.switchButton != null)
                this.switchButton.setVisibility(View.GONE);

        } else if (model.layout.equals(context.getString(R.string.settings_plain_layout))) {
            if (this.color != null)
                this.color.setVisibility(View.GONE);
            if (this.switchButton != null)
                this.switchButton.setVisibility(View.GONE);
            if (this.icon != null)
                this.icon.setVisibility(View.GONE);
        }
        // Set for every layout. Switch rows for ADVERTISEMENTS (FREE license) and SHAKE also send
        // the switch's own changes to a listener with the same position.
        this.itemView.setOnClickListener(new OnSettingsEntryClickListener(activity, model.absolutePosition));
    }




}
