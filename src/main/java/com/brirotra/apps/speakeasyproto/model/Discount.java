/*
 * Discount data read from JSON: a code, an optional factor amount, and an expiry date string that
 * is parsed with App.DATE_FORMAT on each call.
 */
package com.brirotra.apps.speakeasyproto.model;

import com.brirotra.apps.speakeasyproto.App;
import com.sinch.gson.annotations.SerializedName;

import java.text.ParseException;
import java.util.Date;

/**
 * A date-expiring discount model.
 */
public class Discount {
    @SerializedName("code") private String code;

    /**
     * The field is boxed, so it is null when no value was set.
     */
    @SerializedName("factorAmount") private Double factorAmount;

    @SerializedName("expiryDate") private String expiryDate;

    public String getCode() {
        return code;
    }

    public Double getFactorAmount() {
        return factorAmount;
    }

    public Date getExpiryDate() {
        Date date = null;

        try {
            date = App.DATE_FORMAT.parse(expiryDate);

        } catch (ParseException e) {
        }

        // The result is null when parsing failed, so callers must check it before comparing dates.
        return date;
    }
}
