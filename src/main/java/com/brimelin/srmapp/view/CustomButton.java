/*
 * Button that applies the app's custom font. The code-only constructor sets the default book font,
 * while the XML constructors let FontUtils choose a font from the attributes, passing the current
 * typeface as a fallback.
 */
package com.brimelin.srmapp.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.utils.FontUtils;

public class CustomButton extends AppCompatButton implements FontUtils.FontSetter {

    public CustomButton(Context context) {
        // Passes a null attribute set, so no XML font attribute can apply here.
        super(context, null);
        setFont(FontUtils.getInstance().getFont(R.string.font_senn_book));
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            FontUtils.getInstance().setFontFromXml(this, this, context, attrs, 0, 0, getTypeface());
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode())
            FontUtils.getInstance().setFontFromXml(this, this, context, attrs, defStyleAttr, 0, getTypeface());
    }

    /**
     * Leaves the typeface unchanged in the layout editor preview.
     */
    @Override
    public void setFont(Typeface font) {
        if (!isInEditMode())
            setTypeface(font);
    }
}
