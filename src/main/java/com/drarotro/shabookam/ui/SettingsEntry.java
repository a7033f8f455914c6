/*
 * Plain data for one settings row: its text, layout name and position.
 */
package com.drarotro.shabookam.ui;

public class SettingsEntry {

    public String title;
    public String description;
    public String layout;
    public int absolutePosition;

}
