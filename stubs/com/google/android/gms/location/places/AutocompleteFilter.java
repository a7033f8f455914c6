// Stand-in for the Google Places API (not served): what place search is limited to, a country
// and a place type.
package com.google.android.gms.location.places;

public class AutocompleteFilter {
    public static final int TYPE_FILTER_CITIES = 5;

    public String country;
    public int typeFilter;

    public static class Builder {
        private final AutocompleteFilter filter = new AutocompleteFilter();

        public Builder setCountry(String country) {
            filter.country = country;
            return this;
        }

        public Builder setTypeFilter(int typeFilter) {
            filter.typeFilter = typeFilter;
            return this;
        }

        public AutocompleteFilter build() {
            return filter;
        }
    }
}
