/*
 * Gives a text view the app's font in the same way as the other Custom views. The context-only
 * constructor uses the fixed book font. The XML constructors let FontUtils resolve a font from
 * attributes and style, with the current typeface as the starting value.
 */
package com.brimelin.srmapp.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.utils.FontUtils;

/**
 * Special {@link android.widget.TextView} used to control the text font.
 */
public class CustomTextView extends AppCompatTextView implements FontUtils.FontSetter {

	public CustomTextView(Context context) {
		super(context, null);
		setFont(FontUtils.getInstance().getFont(R.string.font_senn_book));
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// FontUtils is not used while the layout editor renders a preview.
		if (!isInEditMode())
			FontUtils.getInstance().setFontFromXml(this, this, context, attrs, 0, 0, getTypeface());
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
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
