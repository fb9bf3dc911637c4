/*
 * Public fields with no methods, so callers read items and nextPageToken directly. T is fixed by
 * the type the caller deserializes into.
 */
package com.brirotra.apps.speakeasyproto.model;

import com.sinch.gson.annotations.SerializedName;

import java.util.List;

/**
 * A generic page model.
 *
 * <p>Holds one page of items and the token of the next page.
 */
public class Page<T> {
    @SerializedName("items") public List<T> items;
    @SerializedName("nextPageToken") public String nextPageToken;
}
