// Stand-in for mukesh's country picker (not served): told which country the user picked.
package com.mukesh.countrypicker.listeners;

import com.mukesh.countrypicker.Country;

public interface OnCountryPickerListener {
    void onSelectCountry(Country country);
}
