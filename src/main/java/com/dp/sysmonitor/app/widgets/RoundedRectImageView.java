/*
 * Image view that clips its drawing to a rectangle with 4 dp rounded corners. The clip path stays
 * empty until the first pre-draw pass, which sizes it to the view and then unregisters itself.
 * onDraw clips with the path built at that point.
 */
package com.dp.sysmonitor.app.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatImageView;

import com.dp.sysmonitor.app.util.service.AndroidUtils;

public class RoundedRectImageView extends AppCompatImageView implements ViewTreeObserver.OnPreDrawListener {

	private float cornerRadius;
	private Path clipPath;

	public RoundedRectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	private void setup(Context context) {
		// On API 17 and below, clipPath needs a software layer because hardware-accelerated
		// canvases there do not support it.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		cornerRadius = AndroidUtils.dpToPx(context, 4f);
		clipPath = new Path();
		getViewTreeObserver().addOnPreDrawListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
	}

	@Override
	public boolean onPreDraw() {
		// Unregistering first means the path is built only once, from the size at the first draw.
		getViewTreeObserver().removeOnPreDrawListener(this);
		RectF roundedRect = new RectF(0, 0, getWidth(), getHeight());
		// rewind clears the old contour before the rounded rect is added, so contours never pile
		// up.
		clipPath.rewind();
		clipPath.addRoundRect(roundedRect, cornerRadius, cornerRadius, Path.Direction.CW);
		return true;
	}
}
