// Stand-in for mukesh's country picker (not served): a bottom sheet listing the platform's
// countries (Locale.getISOCountries) by name, and the country of the SIM card.
package com.mukesh.countrypicker;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mukesh.countrypicker.listeners.OnCountryPickerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Built only through Builder, which here takes just a context and a listener, while the library's
 * builder also offers sorting and search options.
 */
public class CountryPicker {
    private final Context context;
    private final OnCountryPickerListener listener;

    private CountryPicker(Builder builder) {
        context = builder.context;
        listener = builder.listener;
    }

    /** The SIM card's country, or null without a SIM. */
    public Country getCountryFromSIM() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = telephony.getSimCountryIso();
        // Any non-empty SIM code becomes a Country here, whereas the library returns null for a
        // code missing from its country list.
        return iso == null || iso.isEmpty() ? null : new Country(iso.toUpperCase(Locale.ROOT));
    }

    public void showBottomSheet(AppCompatActivity activity) {
        List<Country> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new Country(code));
        }
        Collections.sort(countries, (a, b) -> a.name.compareToIgnoreCase(b.name));
        List<String> names = new ArrayList<>();
        for (Country country : countries) {
            names.add(country.name);
        }
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            listener.onSelectCountry(countries.get(position));
        });
        dialog.setContentView(list);
        dialog.show();
    }

    public static class Builder {
        private Context context;
        private OnCountryPickerListener listener;

        public Builder with(Context context) {
            this.context = context;
            return this;
        }

        public Builder listener(OnCountryPickerListener listener) {
            this.listener = listener;
            return this;
        }

        public CountryPicker build() {
            return new CountryPicker(this);
        }
    }
}
