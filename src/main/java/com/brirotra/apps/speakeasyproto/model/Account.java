/*
 * Account data filled in by JSON deserialization. Each field is private and named by its
 * SerializedName key, and only getters are exposed, so instances are read-only to app code.
 */
package com.brirotra.apps.speakeasyproto.model;

import com.sinch.gson.annotations.SerializedName;

/**
 * An account model.
 */
public class Account {
    @SerializedName("id") private String id;

    @SerializedName("email") private String email;

    @SerializedName("state") private AccountState state;

    @SerializedName("token") private String token;

    @SerializedName("activeCard") private Card activeCard;

    @SerializedName("activeDiscount") private Discount activeDiscount;

    /**
     * This is a primitive, so it reads false when no value was set.
     */
    @SerializedName("hasFreeCall") private boolean hasFreeCall;

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public AccountState getState() {
        return state;
    }

    public String getToken() {
        return token;
    }

    public Card getActiveCard() {
        return activeCard;
    }

    public Discount getActiveDiscount() {
        return activeDiscount;
    }

    public boolean getHasFreeCall() {
        return hasFreeCall;
    }

    /**
     * When the state field is deserialized, values are matched to these constants by name.
     */
    public enum AccountState {
        PENDING,
        ACTIVE
    }
}
