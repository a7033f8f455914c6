// Stand-in for the Google Places API (not served): the place-search intent and the reading of
// its result. The intent (action PICK_PLACE, with the mode and the filter's country and type as
// extras) is for a picker activity, which this stand-in does not provide: a picker answers
// RESULT_OK with the place's name and coordinates in the EXTRA_NAME, EXTRA_LAT and EXTRA_LNG extras.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlaceAutocomplete {
    public static final String PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_LAT = "lat";
    public static final String EXTRA_LNG = "lng";
    public static final int MODE_OVERLAY = 2;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER;

    public static Place getPlace(Context context, Intent data) {
        return new Place(data.getStringExtra(EXTRA_NAME),
                new LatLng(data.getDoubleExtra(EXTRA_LAT, 0), data.getDoubleExtra(EXTRA_LNG, 0)));
    }

    public static Status getStatus(Context context, Intent data) {
        return new Status(CommonStatusCodes.ERROR, "no place picked");
    }

    public static class IntentBuilder {
        private final Intent intent = new Intent(PICK_PLACE);

        public IntentBuilder(int mode) {
            intent.putExtra("mode", mode);
        }

        public IntentBuilder setFilter(AutocompleteFilter filter) {
            intent.putExtra("country", filter.country).putExtra("type", filter.typeFilter);
            return this;
        }

        public Intent build(Activity activity) {
            return intent;
        }
    }
}
