/*
 * Cross-fades pager pages in place: a page between -1 and 1 is shifted back against its slide and
 * faded by its distance from the centre.
 */
package com.brimelin.srmapp.main;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class FadePageTransformer implements ViewPager.PageTransformer
{
	@Override
	public void transformPage(@NonNull View page, float position)
	{
		if (position <= -1.0F || position >= 1.0F)
		{
			page.setTranslationX(page.getWidth() * position);
			page.setAlpha(0.0F);
		}
		else if (position == 0.0F)
		{
			page.setTranslationX(page.getWidth() * position);
			page.setAlpha(1.0F);
		}
		else
		{
			// Shifting by width times -position cancels the pager's own horizontal slide, so the
			// page stays put; at position 0.25, alpha is 0.75.
			page.setTranslationX(page.getWidth() * -position);
			page.setAlpha(1.0F - Math.abs(position));
		}
	}
}
