package com.brirotra.apps.speakeasyproto.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.brirotra.apps.speakeasyproto.resources.Styleable;
import com.brirotra.apps.speakeasyproto.util.Utils;

/**
 * Custom font text view
 */
public class CustomFontTextView extends AppCompatTextView {

	private Typeface typeface;

	public CustomFontTextView(final Context context) {
		super(context);
		applyFont(null);
	}
	
	public CustomFontTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		applyFont(attrs);
	}

	public CustomFontTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		applyFont(attrs);
	}

	/**
	 * Only instances inflated from XML get a font. Views built in code keep the default typeface.
	 */
	private void applyFont(AttributeSet attrs) {
		if(attrs != null){
			// inflate view class from XML using custom attributes
			TypedArray a = getContext().obtainStyledAttributes(attrs, Styleable.CustomFontTextView);
			// Index 0 of Styleable.CustomFontTextView holds the font asset path.
			String fontName = a.getString(0);
			a.recycle();

			// load typeface if not loaded, and fontName is not empty
			if (null == typeface && Utils.isNotBlank(fontName)) {
				typeface = Typeface.createFromAsset(getContext().getAssets(), fontName);
			}

			// set typeface on text view
			setTypeface(typeface);
		}
	}
}
