/*
 * Value key that pairs a primary and an accent color, used for the theme lookup in ThemeSwitcher.
 */
package com.drarotro.shabookam.ui;

public class Tema {

    private int primaryColor;
    private int accentColor;

    Tema(int primaryColor, int accentColor) {
        this.primaryColor = primaryColor;
        this.accentColor = accentColor;
    }

    @Override
    public boolean equals(Object o) {
        // Equality on both colors lets a newly built Tema find an existing map entry.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Tema tema = (Tema) o;

        if (primaryColor != tema.primaryColor) return false;
        return accentColor == tema.accentColor;

    }

    @Override
    public int hashCode() {
        // Example: primary 1 and accent 2 give 31 * 1 + 2 = 33.
        int result = primaryColor;
        result = 31 * result + accentColor;
        return result;
    }

}
