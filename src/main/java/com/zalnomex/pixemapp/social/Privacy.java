/*
 * Immutable value for one audience option that a network offers: an identifier sent to the
 * service, a label shown to users, and a number giving its position.
 */
package com.zalnomex.pixemapp.social;

public class Privacy {

    final String identifier;
    final String displayName;
    final int number;


    public Privacy(String identifier, String displayName, int number) {
        this.identifier = identifier;
        this.displayName = displayName;
        this.number = number;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getDisplayName() {
        return displayName;
    }


    public int getNumber() {
        return number;
    }

}
