/*
 * Builds a settings row from an inflated layout with a label, a value text, an arrow, a blue
 * circle and two dividers, and configures it from XML attributes at construction. The value text
 * carries the row's enabled state and its colour: setEnabled picks dark or medium gray, while
 * setSelected picks blue or light gray, but only while the blue circle is visible. showBlueCircle
 * switches between these two colour schemes and re-applies the current state so the colour matches
 * at once.
 */
package com.brimelin.srmapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brimelin.srmapp.R;

public class TextViewSetting extends LinearLayout {

    private CustomTextView mTextViewLabel;
    private CustomTextView mTextViewValue;
    private ImageView mViewArrow;
    private View mViewBlueCircle;
    private View mDividerTop;
    private View mDividerBottom;

    public TextViewSetting(Context context) {
        super(context);
        initialize(null);
    }

    public TextViewSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public TextViewSetting(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(attrs);
    }

    private void initialize(AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // getLayoutResId is called from inside the constructor, so a subclass override runs before
        // the subclass's own fields are initialised and must not rely on them.
        View view = inflater.inflate(getLayoutResId(), this);

        //get children
        mTextViewLabel = view.findViewById(R.id.text_setting_label);
        mTextViewValue = view.findViewById(R.id.text_setting_value);
        mViewBlueCircle = view.findViewById(R.id.view_blue_circle);
        mViewArrow = view.findViewById(R.id.img_setting_arrow);
        mDividerTop = view.findViewById(R.id.view_setting_divider_top);
        mDividerBottom = view.findViewById(R.id.view_setting_divider_bottom);

        //get attrs, getValues, take care of null (covered in if) and no custom value.
        if (attrs != null) {
            TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.TextViewSetting, 0, 0);

            try {
                // Attributes are read by index and applied in this order, so when indexes 3 and 1
                // both hold a value the label ends up with the one from index 1. The boolean
                // defaults never apply, since each read is guarded by hasValue.
                if (ta.hasValue(3)) {
                    setLabel(ta.getString(3));
                }
                if (ta.hasValue(1)) {
                    setLabel(ta.getString(1));
                }
                if (ta.hasValue(2)) {
                    setHint(ta.getString(2));
                }
                if (ta.hasValue(0)) {
                    setEnabled(ta.getBoolean(0, true));
                }
                if (ta.hasValue(5)) {
                    showTopDivider(ta.getBoolean(5, true));
                }
                if (ta.hasValue(4)) {
                    showBottomDivider(ta.getBoolean(4, true));
                }
                if (ta.hasValue(7)) {
                    setText(ta.getString(7));
                }
                if (ta.hasValue(6)) {
                    showValue(ta.getBoolean(6, false));
                }
            } finally {
                // recycle sits in finally so the TypedArray is returned even if a setter throws.
                ta.recycle();
            }
        }

        setFocusable(false);
    }

    @Override
    public void clearFocus() {
        mTextViewLabel.clearFocus();
    }

    public CharSequence getLabel() {
        return mTextViewLabel.getText();
    }

    public void setLabel(CharSequence label) {
        mTextViewLabel.setText(label);
    }

    public void setLabel(int label) {
        mTextViewLabel.setText(label);
    }

    public CharSequence getText() {
        return mTextViewValue.getText();
    }

    public void setText(CharSequence text) {
        mTextViewValue.setText(text);
    }

    public void setText(int text) {
        mTextViewValue.setText(text);
    }

    public CharSequence getHint() {
        // The hint belongs to the label view, not the value view, in both getHint and setHint.
        return mTextViewLabel.getHint();
    }

    public void setHint(CharSequence text) {
        mTextViewLabel.setHint(text);
    }

    public void showValue(boolean show) {
        if (show)
            mTextViewValue.setVisibility(VISIBLE);
        else
            mTextViewValue.setVisibility(GONE);
    }

    public void showArrow(boolean show) {
        if (show)
            mViewArrow.setVisibility(VISIBLE);
        else
            mViewArrow.setVisibility(GONE);
    }

    public void showBlueCircle(boolean show) {
        if (show) {
            mViewBlueCircle.setVisibility(VISIBLE);
            mTextViewValue.setTextColor(getResources().getColor(R.color.srm_light_gray));
            // Text sizes are in sp, the unit TextView.setTextSize(float) uses. The 7 dp right
            // padding becomes pixels via density: at density 3.0 it is 21 px. Calling setSelected
            // with the current flag then recolours the value blue or light gray for the circle
            // style.
            mTextViewValue.setTextSize(14);
            int paddingDp = 7;
            int paddingPixel = (int)(paddingDp * getResources().getDisplayMetrics().density);
            mTextViewValue.setPadding(0, 0, paddingPixel, 0);
            setSelected(isSelected());
        } else {
            mViewBlueCircle.setVisibility(GONE);
            mTextViewValue.setTextSize(18);
            mTextViewValue.setPadding(0, 0, 0, 0);
            // Calling setEnabled with the value view's current flag restores the dark or medium
            // gray of the plain style, replacing the light gray set while the circle was shown.
            setEnabled(isEnabled());
        }
    }

    @Override
    public boolean isEnabled() {
        // Reports the value view's enabled flag, which is what setEnabled below changes; that
        // override leaves the row's own enabled flag untouched.
        return mTextViewValue.isEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        mTextViewValue.setEnabled(enabled);
        if (enabled)
            mTextViewValue.setTextColor(getResources().getColor(R.color.srm_dark_gray));
        else
            mTextViewValue.setTextColor(getResources().getColor(R.color.srm_medium_gray));
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // With the circle hidden the colour is left as setEnabled chose it; super still stores the
        // selected flag.
        if (mViewBlueCircle.getVisibility() == VISIBLE) {
            if (selected)
                mTextViewValue.setTextColor(getResources().getColor(R.color.srm_blue));
            else
                mTextViewValue.setTextColor(getResources().getColor(R.color.srm_light_gray));
        }
    }

    public void showTopDivider(boolean show) {
        if (show)
            mDividerTop.setVisibility(VISIBLE);
        else
            mDividerTop.setVisibility(GONE);
    }

    public void showBottomDivider(boolean show) {
        if (show)
            mDividerBottom.setVisibility(VISIBLE);
        else
            mDividerBottom.setVisibility(GONE);
    }

    /**
     * A subclass may return another layout, which must contain the same child ids that initialize
     * looks up.
     */
    protected int getLayoutResId() {
        return R.layout.layout_textview_setting;
    }
}
