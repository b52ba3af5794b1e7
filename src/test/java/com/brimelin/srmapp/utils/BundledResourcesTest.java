/*
 * Loads bundled assets through the app's utilities, running on a plain Application. The font test
 * asks FontUtils for each of the six typeface string resources, then expects setFontFromXml to
 * pick the demi face for customTextStyle 1. The firmware test expects version 1420 to be read from
 * the bundled image.
 */
package com.brimelin.srmapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.brimelin.srmapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The fonts that FontUtils names in its strings and the firmware image that BuildUtils reads are
 * bundled assets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BundledResourcesTest {

    @Test
    public void fontUtilsLoadsEveryTypefaceAndPicksTheStyleFromXml() {
        Context context = RuntimeEnvironment.getApplication();
        FontUtils fonts = new FontUtils(context, context.getAssets(), context.getResources());
        int[] names = {R.string.font_senn_book, R.string.font_senn_book_italic, R.string.font_senn_demi,
                R.string.font_senn_demi_italic, R.string.font_senn_bold, R.string.font_senn_bold_italic};
        for (int name : names) {
            // The font's name is the failure message, so a missing asset is named in the report.
            assertNotNull(context.getString(name), fonts.getFont(name));
        }

        // A one-element array, so that the lambda passed to setFontFromXml can store the typeface
        // it is given.
        Typeface[] picked = new Typeface[1];
        android.view.View view = new android.view.View(context);
        fonts.setFontFromXml(tf -> picked[0] = tf, view, context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.customTextStyle, "1").build(),
                0, FontUtils.Senn, null);
        assertEquals(fonts.getFont(R.string.font_senn_demi), picked[0]);
    }

    @Test
    public void firmwareImageCarriesItsBuildVersion() {
        // The static field persists across tests in the same JVM, so it is set to -1 before the
        // read that must return 1420.
        BuildUtils.FIRMWARE_BUILD_VERSION_IMG = -1;
        assertEquals(1420, BuildUtils.getBuildVersionInImg(RuntimeEnvironment.getApplication()));
    }
}
