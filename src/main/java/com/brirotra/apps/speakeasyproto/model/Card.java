/*
 * Card details read from JSON: the brand and a last4 value, both kept as strings and exposed
 * through getters only.
 */
package com.brirotra.apps.speakeasyproto.model;

import com.sinch.gson.annotations.SerializedName;

/**
 * A credit card model.
 */
public class Card {
    @SerializedName("brand") private String brand;

    @SerializedName("last4") private String last4;

    public String getBrand() {
        return brand;
    }

    public String getLast4() {
        return last4;
    }
}
