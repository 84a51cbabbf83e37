/*
 * Holds one user's name, admin flag, picture Uri, and bond string with its index; the three
 * remaining flags start false.
 */
package com.nordaren.intlock.domain;

import android.net.Uri;

public class User {
    public String name;
    public boolean admin;
    public Uri pictureUri;
    public String bond;
    public int bondIndx;
    public boolean isEditing = false;
    public boolean isImageSelected = false;
    public boolean isDisabled = false;

    public User() {
    }

    /**
     * Leaves the three trailing flags at false.
     */
    public User(String name, boolean admin, Uri pictureUri, int bondIndx, String bond) {
        this.name = name;
        this.admin = admin;
        this.pictureUri = pictureUri;
        this.bondIndx = bondIndx;
        this.bond = bond;
    }
}
