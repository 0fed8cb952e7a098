/*
 * Holds one row of a limits table: an inclusive age range and a sex, tied to a set of limits. It
 * also picks the first row that fits a given age and sex.
 */
package com.taltalia.everyday.body;

import java.util.ArrayList;

public class StandardEntry {
    int minAge;
    int maxAge;
    boolean male;
    StandardValues values;

    public StandardEntry(int minAge, int maxAge, boolean male, StandardValues values) {
        this.minAge = minAge;
        this.maxAge = maxAge;
        this.male = male;
        this.values = values;
    }

    /**
     * Returns the first match in list order; a null list or no match gives null.
     */
    public static StandardEntry find(ArrayList<StandardEntry> list, int age, boolean male) {
        if (list != null) {
            for (StandardEntry entry : list) {
                if (entry.matches(age, male)) {
                    return entry;
                }
            }
        }

        return null;
    }

    public StandardValues getValues() {
        return values;
    }

    public boolean matches(int age, boolean male) {
        return male == this.male && age >= this.minAge && age <= this.maxAge;
    }
}
