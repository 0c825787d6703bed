package com.zalmenix.swipeme.utils;

/**
 * A row of the preferred-nationality list and whether it is ticked.
 */
public class PreferedNationalityData {
    private String nationality;
    /**
     * checked starts false, so a new row is unticked until setChecked(true).
     */
    private boolean checked;

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
