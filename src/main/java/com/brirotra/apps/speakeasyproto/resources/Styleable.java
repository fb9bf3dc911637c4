package com.brirotra.apps.speakeasyproto.resources;

import com.brirotra.apps.speakeasyproto.R;

/**
 * Attribute arrays of the app's own widgets.
 */
public class Styleable {
    // index 0: the font's path in the assets
    public static final int[] CustomFontTextView = {R.attr.customFontAsset};
}
