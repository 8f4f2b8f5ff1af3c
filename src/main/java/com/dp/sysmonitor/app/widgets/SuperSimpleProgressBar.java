/*
 * Draws a horizontal bar: a faint track across the padded area and, over it, a fill whose width is
 * the progress fraction. The fill's hue moves between a start hue and an end hue as progress
 * grows. onSizeChanged sets both rectangles from the padding. Only setProgress calls invalidate,
 * so the other setters take effect at the next draw.
 */
package com.dp.sysmonitor.app.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.NumberUtils;
import com.dp.sysmonitor.app.util.service.ThemeHelper;

public class SuperSimpleProgressBar extends View {

	private Paint paint;

	private RectF bounds;
	private RectF progressBounds;

	private boolean roundedCorners;
	private float radius;
	private int color;
	private float progress;

	private boolean reverseColorMode;
	private float[] hsvColor;
	private float startHue;
	private float endHue;

	public SuperSimpleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		bounds = new RectF(0, 0, 0, 0);
		progressBounds = new RectF(bounds);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		radius = AndroidUtils.dpToPx(context, 2f);
		// The track is white or black at alpha 36 of 255, chosen by the theme, so it shows faintly
		// on either background.
		if (ThemeHelper.isDarkThemeEnabled(context))
			color = Color.argb(36, 255, 255, 255);
		else
			color = Color.argb(36, 0, 0, 0);
		roundedCorners = false;
		reverseColorMode = false;
		progress = 0f;
		//noinspection SuspiciousNameCombination
		hsvColor = new float[] {90f, 0.75f, 0.75f};
		// With these defaults and normal mode, the fill starts at hue 122 for empty progress and
		// moves toward hue 0 as it fills.
		startHue = 0f;
		endHue = 122f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(color);
		if (roundedCorners)
			canvas.drawRoundRect(bounds, radius, radius, paint);
		else
			canvas.drawRect(bounds, paint);
		// Hue follows the square of progress, so it changes slowly at first: in normal mode with
		// default hues, progress 0.5 gives 122 - 0.25 * 122 = 91.5. Reverse mode climbs from
		// startHue instead.
		if (reverseColorMode) {
			if (progress == 0f)
				hsvColor[0] = startHue;
			else
				hsvColor[0] = startHue + (float) (Math.pow(progress, 2) * (endHue - startHue));
		} else {
			if (progress == 0f)
				hsvColor[0] = endHue;
			else
				hsvColor[0] = endHue - (float) (Math.pow(progress, 2) * (endHue - startHue));
		}
		paint.setColor(Color.HSVToColor(hsvColor));
		// Only the right edge moves; the other edges were copied from the track in onSizeChanged.
		// With bounds 10..210 and progress 0.5, right becomes 110.
		progressBounds.right = bounds.left + progress * (bounds.right - bounds.left);
		if (roundedCorners)
			canvas.drawRoundRect(progressBounds, radius, radius, paint);
		else
			canvas.drawRect(progressBounds, paint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int paddingStart = getPaddingLeft();
		int paddingEnd = getPaddingRight();
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		bounds.left = paddingStart;
		bounds.top = paddingTop;
		bounds.right = w - paddingEnd;
		bounds.bottom = h - paddingBottom;
		// The fill starts as the full track; its right edge is recomputed on every draw.
		progressBounds.set(bounds);
	}

	public void setEndColor(int endColor) {
		float[] hsv = new float[3];
		Color.colorToHSV(endColor, hsv);
		// Only the hue is kept, so the end color's saturation and brightness have no effect.
		endHue = hsv[0];
	}

	public void setProgress(float progress) {
		// Clamping to 0..1 keeps the fill inside the track and the hue between the two ends.
		this.progress = NumberUtils.clampFloat(progress, 0f, 1f);
		invalidate();
	}

	public void setRadius(float radius) {
		// The radius is given in dp and stored in pixels.
		this.radius = AndroidUtils.dpToPx(getContext(), radius);
	}

	public void setReverseColorMode(boolean reverseColorMode) {
		this.reverseColorMode = reverseColorMode;
	}

	public void setRoundedCorners(boolean roundedCorners) {
		this.roundedCorners = roundedCorners;
	}

	public void setStartColor(int startColor) {
		float[] hsv = new float[3];
		Color.colorToHSV(startColor, hsv);
		startHue = hsv[0];
	}
}
