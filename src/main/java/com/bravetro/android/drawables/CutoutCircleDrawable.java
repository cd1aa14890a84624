/*
 * Draws a white shape with a 100×100 intrinsic size, then erases a circle from it with a CLEAR
 * transfer mode, so the middle becomes transparent and a white frame with a round hole is left.
 */
package com.bravetro.android.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

public class CutoutCircleDrawable extends ShapeDrawable {

	public CutoutCircleDrawable(Shape shape) {
		super(shape);
		setIntrinsicHeight(100);
		setIntrinsicWidth(100);
		getPaint().setColor(Color.parseColor("#ffffff"));
	}

	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
		super.onDraw(shape, canvas, paint);
		// Clear a circle out of the drawn shape
		Paint circle = new Paint();
		circle.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		circle.setColor(255);
		// With center (50, 50) and radius 43 inside the 100-unit intrinsic size, the shape keeps a
		// 7-unit white edge at its closest points; CLEAR sets those pixels to transparent instead
		// of painting over them.
		canvas.drawCircle(50, 50, 43, circle);
	}

}
