// Stand-in for luizgrp's SectionedRecyclerViewAdapter (not served): the layouts of a section's
// header and item rows.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public class SectionParameters {
    int itemResourceId;
    int headerResourceId;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final SectionParameters parameters = new SectionParameters();

        public Builder itemResourceId(int itemResourceId) {
            parameters.itemResourceId = itemResourceId;
            return this;
        }

        public Builder headerResourceId(int headerResourceId) {
            parameters.headerResourceId = headerResourceId;
            return this;
        }

        public SectionParameters build() {
            // Hands back the builder's single instance, so later builder calls still change it,
            // while the library's build() returns a new object.
            return parameters;
        }
    }
}
