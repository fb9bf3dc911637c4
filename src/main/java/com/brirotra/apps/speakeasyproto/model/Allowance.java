/*
 * Allowance data deserialized from JSON, with the creation time kept as a string and parsed
 * through App.DATE_FORMAT on every read. Ordering compares those parsed dates, and equality
 * compares ids only.
 */
package com.brirotra.apps.speakeasyproto.model;

import com.brirotra.apps.speakeasyproto.App;
import com.sinch.gson.annotations.SerializedName;

import java.text.ParseException;
import java.util.Date;

/**
 * An account allowance model.
 */
public class Allowance implements Comparable {
    @SerializedName("id") private String id;

    @SerializedName("durationTotal") private long durationTotal;
    @SerializedName("durationUsed") private long durationUsed;

    @SerializedName("created") private String created;

    /**
     * Comparable is raw here, so an argument that is not an Allowance throws ClassCastException at
     * the cast.
     */
    @Override
    public int compareTo(Object other) {
        return compareByCreated((Allowance) other);
    }

    public String getId() {
        return id;
    }

    public long getDurationTotal() {
        return durationTotal;
    }

    public long getDurationUsed() {
        return durationUsed;
    }

    public Date getCreated() {
        Date date;

        try {
            date = App.DATE_FORMAT.parse(created);

        } catch (ParseException e) {
            // An unparsable date becomes the current time, so such an allowance sorts as later
            // than any past creation date at the moment of comparison.
            date = new Date();
        }

        return date;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Allowance && id.equals(((Allowance) other).getId());
    }

    public int compareByCreated(Allowance compare) {
        return this.getCreated().compareTo(compare.getCreated());
    }
}
