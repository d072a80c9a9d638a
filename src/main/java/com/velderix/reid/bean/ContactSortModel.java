package com.velderix.reid.bean;

/**
 * A contact in the letter-sorted list: its name and the letter it is filed under.
 */
public class ContactSortModel {
    private String name;
    /**
     * Nothing here derives this from name. A caller must set it, or it stays null.
     */
    private String sortLetters;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
