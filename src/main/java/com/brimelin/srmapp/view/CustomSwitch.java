/*
 * A SwitchCompat that applies the app's custom font. The context-only constructor applies the book
 * font directly. The XML constructors let FontUtils pick a font from the attributes and style, and
 * FontUtils can call back through setFont.
 */
package com.brimelin.srmapp.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.utils.FontUtils;

public class CustomSwitch extends SwitchCompat implements FontUtils.FontSetter {

	public CustomSwitch(Context context) {
		super(context, null);
		setFont(FontUtils.getInstance().getFont(R.string.font_senn_book));
	}

	public CustomSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The font lookup is skipped in the layout editor preview, where isInEditMode is true.
		if (!isInEditMode())
			FontUtils.getInstance().setFontFromXml(this, this, context, attrs, 0, 0, getTypeface());
	}

	public CustomSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode())
			FontUtils.getInstance().setFontFromXml(this, this, context, attrs, defStyle, 0, getTypeface());
	}

	@Override
	public void setFont(Typeface tf) {
		if (!isInEditMode())
			setTypeface(tf);
	}

}
