/*
 * Edits the seller contact part of an ad: email, name and phone. Switches decide whether each
 * value is also saved to the user's profile and whether the phone is shown. onCreateView restores
 * the four switches from shared preferences, takes the ad from the fragment arguments and fills
 * the fields from it. Each text change goes into the ad and, while the matching save switch is on
 * and a current user exists, into that user, which is sent through UserManager.updateUser every
 * time. Switch changes are written back to preferences, and turning a save switch on pushes that
 * field's current text to the user at once.
 */
package com.drarotro.shabookam.fragment.user;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.firebase.UserManager;
import com.drarotro.shabookam.model.SellingAd;
import com.drarotro.shabookam.model.User;
import com.drarotro.shabookam.storage.SharedPreferencesManager;
import com.drarotro.shabookam.user.AddOrEditAdActivity;
import com.google.android.material.textfield.TextInputEditText;

public class SetSellerInfoFragment extends BaseAdFragment implements CompoundButton.OnCheckedChangeListener {

    private final static String TAG = "SetSellerInfoFragment";
    private TextInputEditText emailField;
    private TextInputEditText nameField;
    private TextInputEditText phoneField;

    private Switch saveEmailField;
    private Switch saveNameField;
    private Switch savePhoneField;

    private SharedPreferencesManager sharedPreferencesManager;
    /**
     * Read from the Session when the view is created, and stays null when no activity is attached.
     */
    private User currentUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_03_seller_info,
                container, false);

        sharedPreferencesManager = SharedPreferencesManager.getInstance(getContext());

        activity = (AddOrEditAdActivity) getActivity();
        if (activity != null) {
            Session session = (Session) activity.getApplication();
            currentUser = session.getCurrentUser();
        }
        Bundle args = getArguments();
        if (args != null) {
            sellingAd = (SellingAd) args.getSerializable(AddOrEditAdActivity.Companion.getSELLING_AD_EXTRA());
        }

        emailField = rootView.findViewById(R.id.seller_email_field);
        nameField = rootView.findViewById(R.id.seller_name_field);
        phoneField = rootView.findViewById(R.id.seller_phone_number_field);

        saveEmailField = rootView.findViewById(R.id.seller_email_switch);
        saveNameField = rootView.findViewById(R.id.seller_name_switch);
        savePhoneField = rootView.findViewById(R.id.seller_phone_switch);
        // Kept only as a local, because onCheckedChanged gets its state from the callback
        // argument.
        Switch showPhoneField = rootView.findViewById(R.id.seller_phone_show_switch);

        // The switches are restored before any listener is attached at the lines below, so
        // restoring them neither writes preferences nor sends the user.
        saveEmailField.setChecked(sharedPreferencesManager.getBoolean("save_seller_email",
                false));
        saveNameField.setChecked(sharedPreferencesManager.getBoolean("save_seller_name",
                false));
        savePhoneField.setChecked(sharedPreferencesManager.getBoolean("save_seller_phone_number",
                false));
        showPhoneField.setChecked(sharedPreferencesManager.getBoolean("show_seller_phone_number",
                false));
        // The ad's show-phone flag always starts from the stored preference, not from any value
        // already in the ad.
        sellingAd.setShowPhone(showPhoneField.isChecked());

        emailField.addTextChangedListener(new MyWatcher(emailField));
        nameField.addTextChangedListener(new MyWatcher(nameField));
        phoneField.addTextChangedListener(new MyWatcher(phoneField));

        saveEmailField.setOnCheckedChangeListener(this);
        saveNameField.setOnCheckedChangeListener(this);
        savePhoneField.setOnCheckedChangeListener(this);
        showPhoneField.setOnCheckedChangeListener(this);

        if (sellingAd != null) {
            // set model field values
            initFields();
        }

        checkErrors();

        return rootView;
    }

    private void initFields() {
        // Setting the text runs the watchers attached above. So with a save switch on, loading the
        // ad also copies its values into the user and sends it.
        emailField.setText(sellingAd.getSellerEmail() == null ? "" : sellingAd.getSellerEmail());
        nameField.setText(sellingAd.getSellerName() == null ? "" : sellingAd.getSellerName());
        phoneField.setText(sellingAd.getSellerPhone() == null ? "" : sellingAd.getSellerPhone());
    }

    private class MyWatcher implements TextWatcher {

        private EditText widget;

        MyWatcher(EditText widget) {
            this.widget = widget;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        /**
         * Every edit, even a single character, makes its own updateUser call while the matching
         * save switch is on.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            if (widget.equals(emailField)) {
                sellingAd.setSellerEmail(editable.toString());
                if (saveEmailField.isChecked() && currentUser != null) {
                    currentUser.setEmail(editable.toString());
                    UserManager.updateUser(currentUser);
                }
            } else if (widget.equals(nameField)) {
                sellingAd.setSellerName(editable.toString());
                if (saveNameField.isChecked() && currentUser != null) {
                    currentUser.setDisplayName(editable.toString());
                    UserManager.updateUser(currentUser);
                }
            } else if (widget.equals(phoneField)) {
                sellingAd.setSellerPhone(editable.toString());
                if (savePhoneField.isChecked() && currentUser != null) {
                    currentUser.setPhoneNumber(editable.toString());
                    UserManager.updateUser(currentUser);
                }
            }
        }
    }

    /**
     * Each save switch stores its own preference key. Turning one on copies the field's text to
     * the user and sends it, while turning it off leaves the user as it is. The show-phone switch
     * only updates its preference and the ad.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.seller_email_switch:
                sharedPreferencesManager.setBoolean("save_seller_email", isChecked);

                if (isChecked && emailField.getText() != null) {
                    currentUser.setEmail(emailField.getText().toString());
                    UserManager.updateUser(currentUser);
                }
                break;
            case R.id.seller_name_switch:
                sharedPreferencesManager.setBoolean("save_seller_name", isChecked);
                if (isChecked && nameField.getText() != null) {
                    currentUser.setDisplayName(nameField.getText().toString());
                    UserManager.updateUser(currentUser);
                }
                break;
            case R.id.seller_phone_show_switch:
                sharedPreferencesManager.setBoolean("show_seller_phone_number", isChecked);
                sellingAd.setShowPhone(isChecked);
                break;
            case R.id.seller_phone_switch:
                sharedPreferencesManager.setBoolean("save_seller_phone_number", isChecked);
                if (isChecked && phoneField.getText() != null) {
                    currentUser.setPhoneNumber(phoneField.getText().toString());
                    UserManager.updateUser(currentUser);
                }
                break;
        }
    }
}
