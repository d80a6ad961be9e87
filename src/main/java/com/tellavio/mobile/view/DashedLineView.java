/*
 * Stroke width and dash lengths scale with screen density, and onDraw rebuilds one reused path on
 * every pass.
 */
package com.tellavio.mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal dashed line across the middle of the view.
 */
public class DashedLineView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();

	public DashedLineView(Context context) {
		this(context, null);
	}

	public DashedLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		paint.setColor(0xff999999);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(density);
		// Dashes are 4dp on and 3dp off; at density 2 that is an 8 px dash and a 6 px gap, with a
		// 2 px stroke.
		paint.setPathEffect(new DashPathEffect(new float[] { 4 * density, 3 * density }, 0));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Reset first, since the path is reused; otherwise every redraw would append another
		// segment.
		path.reset();
		path.moveTo(0, getHeight() / 2f);
		path.lineTo(getWidth(), getHeight() / 2f);
		canvas.drawPath(path, paint);
	}
}
