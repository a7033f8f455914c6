/*
 * Edits the general part of a selling ad: city, price per copy, edition, notes, number of copies,
 * ad type and book status. onCreateView takes the ad from the fragment arguments, binds the views,
 * fills the spinners and fields from the ad and then runs checkErrors. Text watchers and spinner
 * callbacks write each change straight back into that same SellingAd. The fragment also observes
 * the ad, and any notification rebuilds the copies list. The city comes from the Places
 * autocomplete overlay, which is opened on focus or click and returns through onActivityResult.
 * When the save switch is on, the chosen city and its coordinates are also copied to the current
 * user and sent through UserManager.
 */
package com.drarotro.shabookam.fragment.user;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.firebase.UserManager;
import com.drarotro.shabookam.model.SellingAd;
import com.drarotro.shabookam.model.User;
import com.drarotro.shabookam.storage.SharedPreferencesManager;
import com.drarotro.shabookam.user.AddOrEditAdActivity;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputEditText;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SetGeneralInfoFragment extends BaseAdFragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, Observer, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "SetGeneralInfoFragment";

    // request codes
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1001;

    // views
    private TextInputEditText pricePerCopyField;
    private TextInputEditText editionField;
    private TextInputEditText notesField;
    private TextInputEditText cityField;
    private View pricePerCopyLayout;
    private Spinner copiesSpinner;
    private Switch saveCityField;
    private Spinner adTypeSpinner;

    // adapters
    private SpinnerAdapter copiesAdapter;
    private Spinner bookStatusSpinner;

    private SharedPreferencesManager sharedPreferencesManager;

    /**
     * Always writes two decimals, so 5 shows as 5.00. The separator follows the default locale,
     * which is why the price watcher also accepts a comma.
     */
    private static final DecimalFormat DECIMAL_FORMATTER = new DecimalFormat("0.00");
    /**
     * Holds the statuses the status spinner currently shows, in spinner order. It maps the ad's
     * status text to a spinner position through indexOf.
     */
    private ArrayList<String> statusList;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_02_general_info,
                container, false);

        sharedPreferencesManager = SharedPreferencesManager.getInstance(getContext());

        // The cast throws ClassCastException if any other activity hosts the fragment. The session
        // is only read from the application when an activity is attached.
        activity = (AddOrEditAdActivity) getActivity();
        if (activity != null) {
            session = (Session) activity.getApplication();
        }

        Bundle args = getArguments();
        if (args != null) {
            // This ad is the object that every field and spinner below reads from and writes to.
            sellingAd = (SellingAd) args.getSerializable(AddOrEditAdActivity.Companion.getSELLING_AD_EXTRA());
        }

        cityField = rootView.findViewById(R.id.city_field);
        // Focus opens the picker on the first tap. The click listener below covers later taps,
        // when the field already has focus and no focus change happens.
        cityField.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                showGeolocationActivity();
            }
        });
        cityField.setOnClickListener(this);

        pricePerCopyLayout = rootView.findViewById(R.id.price_per_copy_layout);
        pricePerCopyField = rootView.findViewById(R.id.price_per_copy_field);

        copiesSpinner = rootView.findViewById(R.id.copies_spinner);
        adTypeSpinner = rootView.findViewById(R.id.ad_type_spinner);

        bookStatusSpinner = rootView.findViewById(R.id.book_status_spinner);
        editionField = rootView.findViewById(R.id.edition_field);
        notesField = rootView.findViewById(R.id.notes_field);
        saveCityField = rootView.findViewById(R.id.city_save_switch);
        // The stored state is restored before the listener is attached, so restoring it neither
        // writes the preference nor updates the user.
        saveCityField.setChecked(sharedPreferencesManager.getBoolean("save_seller_city",
                false));
        saveCityField.setOnCheckedChangeListener(this);


        pricePerCopyField.addTextChangedListener(new MyWatcher(pricePerCopyField));
        editionField.addTextChangedListener(new MyWatcher(editionField));
        notesField.addTextChangedListener(new MyWatcher(notesField));

        // An ad without a book offers only one copy. Otherwise the list runs from 1 to the ad's
        // maximum number of copies.
        if (sellingAd.getBook() == null) {
            initCopiesAdapter(1);
        } else {
            initCopiesAdapter(sellingAd.getMaxCopies());
        }

        // The position in this spinner is the ad's type id: initFields selects position
        // getAdTypeId(), and onItemSelected stores the selected position back as the id.
        TypedArray adTypes = getResources().obtainTypedArray(R.array.ad_type_array);

        List<String> adTypesList = new ArrayList<>();
        for (int i = 0; i < adTypes.length(); i++) {
            adTypesList.add(adTypes.getString(i));
        }
        adTypes.recycle();

        SpinnerAdapter adTypeAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, adTypesList);
        adTypeSpinner.setAdapter(adTypeAdapter);
        adTypeSpinner.setSelection(0);

        initStatusSpinner();

        if (sellingAd != null) {
            // set model field values
            initFields();
        }

        checkErrors();

        return rootView;
    }

    /**
     * Rebuilds the status list from resources on every call and drops the first entry unless the
     * ad's type id is 1. It then selects the ad's current status. A status that is not in the list
     * gives indexOf -1 and falls back to position 0, for example the dropped first entry after the
     * type changes away from 1.
     */
    private void initStatusSpinner() {
        TypedArray statusArray = getResources().obtainTypedArray(R.array.book_status_array);

        statusList = new ArrayList<>();
        for (int i = 0; i < statusArray.length(); i++) {
            statusList.add(statusArray.getString(i));
        }
        statusArray.recycle();

        if (sellingAd.getAdTypeId() != 1) {
            // remove the first status
            statusList.remove(0);
        }

        ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, statusList);
        bookStatusSpinner.setAdapter(statusAdapter);

        int selection = 0;

        if (!TextUtils.isEmpty(sellingAd.getBookStatus())) {
            selection = statusList.indexOf(sellingAd.getBookStatus());
        }
        if (selection < 0) {
            selection = 0;
        }
        bookStatusSpinner.setSelection(selection);
    }

    /**
     * Registers the fragment as an observer of the ad and copies each ad value into its view. Each
     * spinner's selection listener is attached only after its position has been set.
     */
    private void initFields() {
        sellingAd.addObserver(this);

        // A price of zero or less leaves the field blank, so 7.5 shows as 7.50 and 0 shows as
        // empty. Setting the text runs the watchers attached earlier, which parse 7.50 back and
        // write 7.5 into the ad again.
        String price = sellingAd.getPricePerCopy() <= 0 ? "" : DECIMAL_FORMATTER.format(sellingAd.getPricePerCopy());
        pricePerCopyField.setText(price);
        notesField.setText(sellingAd.getNotes() == null ? "" : sellingAd.getNotes());
        cityField.setText(sellingAd.getCity() == null ? "" : sellingAd.getCity());
        editionField.setText(sellingAd.getEdition() == null ? "" : sellingAd.getEdition());

        copiesSpinner.setAdapter(copiesAdapter);
        copiesSpinner.setOnItemSelectedListener(this);
        // Copies count from 1 while spinner positions count from 0. So 3 copies selects position
        // 2, and a count of 0 or less selects the first item.
        copiesSpinner.setSelection(sellingAd.getCopies() <= 0 ? 0 : sellingAd.getCopies() - 1);

        int bookStatus = 0;
        if (sellingAd.getBookStatus() == null) {
            bookStatus = 0;
        } else {
            bookStatus = statusList.indexOf(sellingAd.getBookStatus());
        }
        bookStatusSpinner.setSelection(bookStatus< 0 ? 0 : bookStatus);
        bookStatusSpinner.setOnItemSelectedListener(this);

        // The type id is used directly as a position, so id 2 selects the third ad type.
        adTypeSpinner.setSelection(sellingAd.getAdTypeId());
        adTypeSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Sends each text change to the ad setter that matches the field this watcher was built for,
     * found by comparing the widget with the fragment's fields.
     */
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

        @Override
        public void afterTextChanged(Editable editable) {
            if (widget.equals(editionField)) {
                sellingAd.setEdition(editable.toString());
            } else if (widget.equals(notesField)) {
                sellingAd.setNotes(editable.toString());
            } else if (widget.equals(pricePerCopyField)) {
                // Empty text means a price of 0. Text that does not parse, such as ".", leaves the
                // previous price unchanged. A decimal comma, as the formatter writes it in comma
                // locales, reads as a point.
                if (TextUtils.isEmpty(editable.toString())) {
                    sellingAd.setPricePerCopy(0);
                } else {
                    try {
                        double price = Double.parseDouble(editable.toString().replace(',', '.'));
                        sellingAd.setPricePerCopy(price);
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }
    }

    /**
     * Handles only the place-picker result. A cancelled pick changes nothing, and an error result
     * is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(activity, data);
                Log.i(TAG, "Place: " + place.getName());
                // cityField has no text watcher, so the ad's city has to be set explicitly next.
                cityField.setText(place.getName());
                sellingAd.setCity(place.getName().toString());
                LatLng location = place.getLatLng();
                sellingAd.setLat(location.latitude);
                sellingAd.setLng(location.longitude);

                // The switch's current state decides whether this pick also goes to the user
                // profile. The user's city, lat and lng are taken from the ad just updated.
                if (saveCityField.isChecked()) {
                    User currentUser = session.getCurrentUser();
                    currentUser.setCity(sellingAd.getCity());
                    currentUser.setLat(sellingAd.getLat());
                    currentUser.setLng(sellingAd.getLng());
                    UserManager.updateUser(currentUser);
                }

            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(activity, data);
                Log.i(TAG, status.getStatusMessage());

            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.city_field:
                showGeolocationActivity();
                break;
        }
    }

    /**
     * Opens the Places autocomplete overlay, limited to cities with the country code IT. Any
     * exception while building or starting the intent is caught and ignored, in which case no
     * picker opens.
     */
    private void showGeolocationActivity() {
        try {
            AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                    .setCountry("IT")
                    .setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES)
                    .build();

            Intent intent = new PlaceAutocomplete.IntentBuilder
                    (PlaceAutocomplete.MODE_OVERLAY)
                    .setFilter(typeFilter)
                    .build(activity);

            // Prefills the search with the current city text. Otherwise any earlier query extra is
            // removed so the search starts empty.
            if (cityField.getText() != null && !TextUtils.isEmpty(cityField.getText().toString())) {
                intent.putExtra("initial_query", cityField.getText().toString());
            } else {
                intent.removeExtra("initial_query");
            }

            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);

        } catch (Exception e) {
        }
    }

    /**
     * Writes the selected value into the ad, choosing the target by spinner id. Callbacks that
     * come with a null view are ignored.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (view != null) {
            switch (adapterView.getId()) {
                case R.id.ad_type_spinner:
                    // Type id 2 hides the price field, and id 1 clears any price error. Every type
                    // change rebuilds the status list, because the first status is only offered
                    // for id 1.
                    sellingAd.setAdTypeId(adTypeSpinner.getSelectedItemPosition());
                    if (sellingAd.getAdTypeId() == 2) {
                        pricePerCopyLayout.setVisibility(View.GONE);
                    } else {
                        pricePerCopyLayout.setVisibility(View.VISIBLE);
                    }
                    if (sellingAd.getAdTypeId() == 1) {
                        pricePerCopyField.setError(null);
                    }
                    initStatusSpinner();
                    break;
                case R.id.book_status_spinner:
                    sellingAd.setBookStatus(bookStatusSpinner.getSelectedItem().toString());
                    break;
                case R.id.copies_spinner:
                    // The copies items are the numbers 1 to max, so the item text parses back to
                    // the copy count. For example, the third item gives 3.
                    sellingAd.setCopies(Integer.parseInt(copiesSpinner.getSelectedItem().toString()));
                    break;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void update(Observable observable, Object o) {
        // Reacts only to changes of this fragment's ad. The copies list is rebuilt for the ad's
        // book, re-bound and reset to the first item, one copy.
        if (observable.equals(sellingAd)) {
            // Clearing the adapter is required, because initCopiesAdapter keeps any adapter that
            // already exists.
            copiesAdapter = null;
            initCopiesAdapter(sellingAd.getMaxCopies());
            copiesSpinner.setAdapter(copiesAdapter);
            copiesSpinner.setOnItemSelectedListener(this);
            copiesSpinner.setSelection(0);
        }
    }

    /**
     * Builds the list only when no adapter exists yet; update clears it to rebuild. Example: max 3 gives [1, 2, 3], and max 0 gives an empty list.
     */
    private void initCopiesAdapter(int max) {
        if (copiesAdapter == null) {
            Integer[] array;
            // A negative max throws NegativeArraySizeException here.
            array = new Integer[max];
            for (int i = 0; i < array.length; i++) {
                array[i] = i + 1;
            }
            copiesAdapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_dropdown_item, array);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.city_save_switch:
                // The preference always follows the switch. Turning it on also sends the current
                // city text and the ad's coordinates to the user profile, while turning it off
                // changes only the preference.
                sharedPreferencesManager.setBoolean("save_seller_city", isChecked);

                // update user on server
                if (isChecked) {
                    User currentUser = session.getCurrentUser();
                    // With no current user nothing is sent. With no city text the user is still
                    // sent, unchanged by this switch.
                    if (currentUser != null) {
                        Editable city = cityField.getText();
                        if (city != null) {
                            currentUser.setCity(city.toString());
                            currentUser.setLat(sellingAd.getLat());
                            currentUser.setLng(sellingAd.getLng());
                        }
                        UserManager.updateUser(currentUser);
                    }
                }
                break;
        }
    }
}
