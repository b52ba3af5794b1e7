/*
 * Process-wide font registry. create builds a single instance that loads six typefaces of font
 * type Senn from assets, keyed by the string resource ID that holds each asset path. Views call
 * setFontFromXml with their XML attributes to choose a font type and text style, and receive the
 * Typeface through the FontSetter callback. getInstance returns null until create has run, and
 * later create calls are ignored.
 */
package com.brimelin.srmapp.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.brimelin.srmapp.R;

public class FontUtils {
    private static final String TAG = "FontUtils";

    public static final int Senn = 0;

    private static FontUtils mInstance;
    private AssetManager mAssets;
    private Resources mRes;
    private Context mContext;

    private SparseArray<CustomFontStyle> mFonts;

    /**
     * Only the first call has any effect; its context, asset manager and resources are held by the
     * static instance from then on.
     */
    public static void create(Context context, AssetManager assetManager, Resources res) {
        if (mInstance == null) {
            mInstance = new FontUtils(context, assetManager, res);
        }
    }

    public FontUtils(Context context, AssetManager assetManager, Resources res) {
        mContext = context;
        mAssets = assetManager;
        mRes = res;

        mFonts = new SparseArray<>();

        addFont(new CustomFontStyle(Senn, R.string.font_senn_book, CustomTextStyle.BOOK));
        addFont(new CustomFontStyle(Senn, R.string.font_senn_book_italic, CustomTextStyle.BOOK_ITALIC));
        addFont(new CustomFontStyle(Senn, R.string.font_senn_demi, CustomTextStyle.DEMI));
        addFont(new CustomFontStyle(Senn, R.string.font_senn_demi_italic, CustomTextStyle.DEMI_ITALIC));
        addFont(new CustomFontStyle(Senn, R.string.font_senn_bold, CustomTextStyle.BOLD));
        addFont(new CustomFontStyle(Senn, R.string.font_senn_bold_italic, CustomTextStyle.BOLD_ITALIC));
    }

    /**
     * The map key is the string resource ID, not the style constant, so getFont must be given that
     * resource ID.
     */
    private void addFont(CustomFontStyle font) {
        font.mTypeface = Typeface.createFromAsset(mAssets, mRes.getString(font.mResId));
        mFonts.put(font.mResId, font);
    }

    public static FontUtils getInstance() {
        return mInstance;
    }

    /**
     * Unknown IDs log an error and return null. setFontFromXml passes -1 when nothing matched, so
     * its setter then receives null.
     */
    public Typeface getFont(int resId) {
        CustomFontStyle font = mFonts.get(resId);
        if (font == null) {
            LogUtils.e(TAG, "Font could not be found; did you forget to add the font?");
            return null;
        }

        return font.mTypeface;
    }

    public void setFontFromXml(FontSetter fontSetter, View viewToMeasure, Context context, AttributeSet attrs,
                               int defStyle, int defFontType, Typeface defTypeface) {
        if (viewToMeasure.isInEditMode()) {
            /* Return early in edit mode, fonts are loaded from the assets */
            return;
        }

        // Each attribute is read at index 0 as a string and parsed as an integer; non-numeric text
        // throws NumberFormatException.
        TypedArray aFontType = context.obtainStyledAttributes(attrs, R.styleable.CustomTextFont, defStyle, 0);
        String sFontType = aFontType.getString(0);

        TypedArray aTextStyle = context.obtainStyledAttributes(attrs, R.styleable.CustomTextStyle, defStyle, 0);
        String sTextStyle = aTextStyle.getString(0);

        int iFontType = defFontType, iTextStyle = CustomTextStyle.BOOK;

        if (!(sFontType == null || sFontType.isEmpty())) {
            iFontType = Integer.parseInt(sFontType);
        }

        if (!(sTextStyle == null || sTextStyle.isEmpty())) {
            iTextStyle = Integer.parseInt(sTextStyle);
        } else if (defTypeface != null) {
            // Typeface styles NORMAL 0, BOLD 1, ITALIC 2 and BOLD_ITALIC 3 line up by value with
            // BOOK, DEMI, BOOK_ITALIC and DEMI_ITALIC, so a bold default selects DEMI.
            iTextStyle = defTypeface.getStyle();
        }

        /* Find a font */

        CustomFontStyle selectedFontStyle = null;
        int fontStyleId = -1;

        /* Loop through all the fonts in the set */
        for (int i = 0; i < mFonts.size(); i++) {
            /* Check if the current font is of the set that was requested */
            CustomFontStyle font = mFonts.valueAt(i);
            // SparseArray iterates in ascending key order, i.e. by resource ID, not in the order
            // fonts were added. If no style matches, the fallback is the last font of the
            // requested type in that order.
            if (font.mFontType == iFontType) {
                /* Set the selected font to the last one that was equal to the given type; so we always have something to pick from */
                selectedFontStyle = font;

                /* Then check if the current font is the one we need */
                if (font.mTextStyle == iTextStyle) {
                    /* It is, select this one */
                    selectedFontStyle = font;
                    break;
                }
            }
        }

        if (selectedFontStyle != null) {
            fontStyleId = selectedFontStyle.mResId;
        }

        // Recycled before the callback; only the parsed integers are needed after this.
        aFontType.recycle();
        aTextStyle.recycle();

        fontSetter.setFont(getFont(fontStyleId));
    }

    public interface FontSetter {
        void setFont(Typeface font);
    }

    /**
     * These are the integer values the CustomTextStyle XML attribute must hold to select a style.
     */
    public class CustomTextStyle {
        public static final int BOOK = 0;
        public static final int DEMI = 1;
        public static final int BOOK_ITALIC = 2;
        public static final int DEMI_ITALIC = 3;
        public static final int BOLD = 4;
        public static final int BOLD_ITALIC = 5;
    }

    /**
     * Inner (non-static) class, so each instance is tied to the FontUtils that created it.
     * mTypeface is filled in by addFont.
     */
    private class CustomFontStyle {
        public int mFontType;
        public int mResId;
        public int mTextStyle;
        public Typeface mTypeface;

        public CustomFontStyle(int fontType, int resId, int textStyle) {
            mFontType = fontType;
            mResId = resId;
            mTextStyle = textStyle;
        }
    }
}
