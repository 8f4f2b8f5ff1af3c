/*
 * Text view that can take a font by name from an XML attribute, loaded through TypefaceCache, and
 * can lay a solid color over its background drawable. Both constructors pass through
 * readAttributes. The tint methods act on whichever background is set when they are called and do
 * nothing when there is none.
 */
package com.dp.sysmonitor.app.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.util.service.TypefaceCache;

public class CustomTextView extends AppCompatTextView {

	public CustomTextView(Context context) {
		super(context);
		// No attribute set exists when built from code, so readAttributes skips all work and the
		// default typeface stays.
		readAttributes(context, null);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomTextView, 0, 0);
			try {
				String typefaceName = typedArray.getString(R.styleable.CustomTextView_typefaceName);
				if (typefaceName != null) {
					Typeface typeface = TypefaceCache.loadTypeface(context, typefaceName);
					setTypeface(typeface);
					// The subpixel flag is ORed into the existing flags so flags set elsewhere are
					// kept.
					setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
				}
			} finally {
				// Recycling in finally returns the TypedArray even if loading the typeface throws.
				typedArray.recycle();
			}
		}
	}

	public void setBackgroundTintColor(int color) {
		Drawable bgDrawable = getBackground();
		// SRC_OVER paints the color over the drawable, so an opaque color hides it entirely and a
		// translucent one lets it show through.
		if (bgDrawable != null)
			bgDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_OVER));
	}

	public void setBackgroundTintColorModified(int color) {
		Drawable bgDrawable = getBackground();
		if (bgDrawable != null) {
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			// Only the hue of the given color survives; saturation and value are fixed at 0.65 and
			// 0.71, so every input maps to the same muted tone of its hue, fully opaque.
			hsv[1] = 0.65f;
			hsv[2] = 0.71f;
			int modifiedColor = Color.HSVToColor(hsv);
			bgDrawable.setColorFilter(new PorterDuffColorFilter(modifiedColor, PorterDuff.Mode.SRC_OVER));
		}
	}
}
