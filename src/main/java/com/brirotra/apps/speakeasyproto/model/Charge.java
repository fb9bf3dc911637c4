/*
 * Charge data read from JSON: start and end times as longs and a price as a double, exposed
 * through getters only. The time units are not fixed by this class.
 */
package com.brirotra.apps.speakeasyproto.model;

import com.sinch.gson.annotations.SerializedName;

/**
 * A charge model.
 */
public class Charge {
    @SerializedName("startTime") private long startTime;
    @SerializedName("endTime") private long endTime;
    @SerializedName("chargePrice") private double chargePrice;

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public double getChargePrice() {
        return chargePrice;
    }
}
