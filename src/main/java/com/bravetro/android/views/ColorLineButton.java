/*
 * Extends the colour button so that, once laid out, its height becomes a fifth of its width. The
 * label is padded to sit centred in the left four fifths, and a background with a vertical divider
 * and a close icon fills the right part. readAttributes runs inside the parent constructor: it
 * reads centerContent first and registers a one-shot layout listener. The constructor then
 * measures the label width that the listener uses later. With centerContent false the parent's
 * plain background is rebuilt instead.
 */
package com.bravetro.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.bravetro.android.utils.DisplayUtils;
import com.bravetro.android.utils.FontManager;
import com.webroot.mobile.wifisecurity.R;

public class ColorLineButton extends ColorButton {
	/**
	 * Both fields are assigned during the parent constructor through the overridden
	 * readAttributes. Neither may get an initializer, which would run afterwards and reset the
	 * value.
	 */
	private boolean centerContent;
	private float textWidth;

	public ColorLineButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		measureTextWidth();
	}

	private Drawable getCloseDrawable() {
		return getContext().getResources().getDrawable(R.drawable.close_white);
	}

	private Drawable getVertLineDrawable() {
		return getContext().getResources().getDrawable(R.drawable.vert_line);
	}

	private void measureTextWidth() {
		final int textSize = getResources().getDimensionPixelSize(R.dimen.button_text_size);

		final Paint textPaint = new Paint();
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(FontManager.titilliumBold);
		// Measured with a fresh Paint at the button_text_size dimension rather than the view's own
		// paint; the result is in pixels.
		textWidth = textPaint.measureText(getText().toString());
	}

	@Override
	public void readAttributes(final Context context, final AttributeSet attrs) {
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorLineButton);
		centerContent = a.getBoolean(0, true); // Default
		a.recycle();
		// centerContent must be set before this call, which ends by calling buildBackground.
		super.readAttributes(context, attrs);
		ViewTreeObserver observer = getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removes itself first, so the resize below, which triggers another layout, does
				// not run the listener again.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

				ViewGroup.LayoutParams params = getLayoutParams();

				params.height = getWidth() / 5;
				setLayoutParams(params);

				if (centerContent) {
					// Set padding
					int padding = (int) ((getWidth() - (getWidth() / 5) - textWidth) / 2);
					setPadding(padding, 0, 0, 0);
				}

				buildLineBackground();
			}
		});
	}

	public void buildLineBackground() {
		int buttonHeight = getResources().getDimensionPixelSize(R.dimen.button_height);
		int padding = getResources().getDimensionPixelSize(R.dimen.svpn_side_padding_btn_connect);

		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
		int margins = lp.leftMargin + lp.rightMargin;

		// Width comes from the screen width less side padding and margins, not from the view's
		// measured width. The context must be an Activity and the layout params must be margin
		// params, or the casts fail.
		int width = DisplayUtils.getScreenWidth((Activity) getContext()) - padding * 2 - margins;

		if (centerContent) {
			final LayerDrawable normalDrawable;
			if (shadowEnabled) {
				final Drawable[] drawableList = {
						createRoundedDrawable(shadowColor),
						createRoundedDrawable(normalColor),
						getVertLineDrawable(),
						getCloseDrawable() };
				normalDrawable = new LayerDrawable(drawableList);
				normalDrawable.setLayerInset(0, 4, 4, 0, 0);
				normalDrawable.setLayerInset(1, 0, 0, 4, 4);
				// The divider starts three fifths of the way across the computed width.
				normalDrawable.setLayerInset(2, width * 3 / 5, 0, 0, 4);
				// For a width of 1000 the icon slot is 200 px, vMargin is 60 and hMargin is 860.
				// The icon is inset 860 from the left, 60 from the top and 64 from the right and
				// bottom.
				int hMargin = width * 4 / 5 + (int) ((width / 5) * 0.3f);
				int vMargin = (int) ((width / 5) * 0.3f);

				normalDrawable.setLayerInset(3, hMargin, vMargin, vMargin + 4, vMargin + 4);
			} else {
				final Drawable[] drawableList = { createRoundedDrawable(normalColor) };
				normalDrawable = new LayerDrawable(drawableList);
			}

			final LayerDrawable pressedDrawable;
			if (shadowEnabled) {
				final Drawable[] drawableList = {
						createRoundedDrawable(shadowColor),
						createRoundedDrawable(pressedColor),
						getVertLineDrawable(),
						getCloseDrawable() };
				pressedDrawable = new LayerDrawable(drawableList);
				pressedDrawable.setLayerInset(0, 4, 4, 0, 0);
				pressedDrawable.setLayerInset(1, 4, 4, 0, 0);
				// When pressed, the divider and icon move 4 px right and down, following the face
				// as it drops onto the shadow.
				pressedDrawable.setLayerInset(2, 4 + width * 3 / 5, 4, 0, 0);
				int hMargin = width * 4 / 5 + (int) ((width / 5) * 0.3f);
				int vMargin = (int) ((width / 5) * 0.3f);

				pressedDrawable.setLayerInset(3, hMargin + 4, vMargin + 4, vMargin, vMargin);
			} else {
				final Drawable[] drawableList = { createRoundedDrawable(pressedColor) };
				pressedDrawable = new LayerDrawable(drawableList);
			}

			final StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
			states.addState(new int[] {}, normalDrawable);
			// setBackgroundDrawable can replace the padding with the drawable's own. The left
			// padding set for centring is saved here and restored after.
			int left = getPaddingLeft();
			setBackgroundDrawable(states);
			setPadding(left, 0, 0, 0);
		} else {
			super.buildBackground();
		}
	}
}
