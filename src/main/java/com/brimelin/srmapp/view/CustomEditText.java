/*
 * An EditText that applies the app's custom font and tells a listener when the Back key is
 * released while the view has input focus. The context-only constructor sets the book font
 * directly. The XML constructors pass their attributes and the current typeface to FontUtils,
 * which can call back into setFont.
 */
package com.brimelin.srmapp.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.utils.FontUtils;

public class CustomEditText extends AppCompatEditText implements FontUtils.FontSetter {

	private OnKeyboardClose mListener;

	public CustomEditText(Context context) {
		super(context);
		setFont(FontUtils.getInstance().getFont(R.string.font_senn_book));
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// isInEditMode is true in the layout editor preview, so font loading is skipped there.
		if (!isInEditMode())
			FontUtils.getInstance().setFontFromXml(this, this, context, attrs, 0, 0, getTypeface());
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode())
			FontUtils.getInstance().setFontFromXml(this, this, context, attrs, defStyle, 0, getTypeface());
	}

	@Override
	public void setFont(Typeface tf) {
		// This guard also covers the context-only constructor, which calls setFont without
		// checking.
		if (!isInEditMode())
			setTypeface(tf);
	}

	public void setOnKeyboardCloseListener(OnKeyboardClose listener) {
		mListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {

		// Only the ACTION_UP half of the Back press is matched, so one press notifies the listener
		// once rather than twice.
		if (event.getAction() == KeyEvent.ACTION_UP &&
				keyCode == KeyEvent.KEYCODE_BACK) {
			if (mListener != null)
				mListener.onKeyboardClose();
		}

		// The event is always passed on and never consumed here, so Back still closes the keyboard
		// as usual after the listener runs.
		return super.onKeyPreIme(keyCode, event);
	}

	public interface OnKeyboardClose {
		void onKeyboardClose();
	}
}
