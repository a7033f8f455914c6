// Stand-in for mukesh's country picker (not served): a country, its ISO 3166 code (upper case),
// its name in the device's language, and the drawable shown for it (one globe icon for all:
// no flag images here).
package com.mukesh.countrypicker;

import java.util.Locale;

public class Country {
    final String code;
    final String name;

    Country(String code) {
        this.code = code;
        this.name = new Locale("", code).getDisplayCountry();
    }

    public String getCode() {
        return code;
    }

    public int getFlag() {
        return android.R.drawable.ic_dialog_map;
    }
}
