/*
 * Holds three flags, one each for the chart, book search and favourites ads, read and replaced
 * through plain getters and setters with no checks.
 */
package com.drarotro.shabookam.utils;

public class AdMobUtility {

    /**
     * Each flag is a boxed Boolean, so it may be null as well as true or false, and unboxing a
     * null one into boolean throws NullPointerException.
     */
    private Boolean advChartLoaded;
    private Boolean advSearchBookLoaded;
    private Boolean advFavouriteLoaded;

    public AdMobUtility(Boolean advChartLoaded, Boolean advSearchBookLoaded, Boolean advFavouriteLoaded) {
        this.advChartLoaded = advChartLoaded;
        this.advSearchBookLoaded = advSearchBookLoaded;
        this.advFavouriteLoaded = advFavouriteLoaded;
    }

    public Boolean getAdvChartLoaded() {
        return advChartLoaded;
    }

    public void setAdvChartLoaded(Boolean advChartLoaded) {
        this.advChartLoaded = advChartLoaded;
    }


    public Boolean getAdvSearchBookLoaded() {
        return advSearchBookLoaded;
    }

    public void setAdvSearchBookLoaded(Boolean advSearchBookLoaded) {
        this.advSearchBookLoaded = advSearchBookLoaded;
    }


    public Boolean getAdvFavouriteLoaded() {
        return advFavouriteLoaded;
    }

    public void setAdvFavouriteLoaded(Boolean advFavouriteLoaded) {
        this.advFavouriteLoaded = advFavouriteLoaded;
    }
}
