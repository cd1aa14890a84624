/*
 * Draws a TextView as a rounded, solid-colour button with an optional drop shadow and a separate
 * pressed look. The constructor reads three styleable values into public fields. buildBackground
 * then turns normalColor, pressedColor and shadowColor into two layered drawables, chosen by a
 * state list, and the bold typeface is applied. A caller can change the public fields and call
 * buildBackground again to repaint.
 */
package com.bravetro.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bravetro.android.utils.FontManager;
import com.webroot.mobile.wifisecurity.R;

public class ColorButton extends TextView {
	public boolean shadowEnabled;
	public int normalColor, pressedColor, shadowColor;
	
	public ColorButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}
	
	public GradientDrawable createRoundedDrawable(final int color) {
		final int radius = getResources().getDimensionPixelSize(R.dimen.rounded_color_button);
		final GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		// Eight values give an x and y radius for each of the four corners, all the same pixel
		// size.
		drawable.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, radius, radius });
		drawable.setColor(color);
		return drawable;
	}
	
	public void readAttributes(final Context context, final AttributeSet attrs) {
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorButton);
		// Indexes 0 to 2 are positions in R.styleable.ColorButton.
		normalColor = a.getColor(0, getResources().getColor(R.color.green_button)); // Default
		pressedColor = a.getColor(1, getResources().getColor(R.color.green_button_pressed)); // Default
		shadowEnabled = a.getBoolean(2, true); // Default
		a.recycle();
		// shadowColor comes from a fixed colour resource, not an attribute, so it is the same for
		// every instance.
		shadowColor = getResources().getColor(R.color.green_button_shadow);
		
		// Must follow the reads above, because buildBackground uses all four fields.
		buildBackground();
		
		setTypeface(FontManager.openSansBold);
	}
	
	public void buildBackground() {
		final LayerDrawable normalDrawable;
		if (shadowEnabled) {
			final Drawable[] drawableList = {createRoundedDrawable(shadowColor), createRoundedDrawable(normalColor)};
			normalDrawable = new LayerDrawable(drawableList);
			// The shadow is shifted 4 px right and down, and the face is pulled in 4 px from the
			// right and bottom, so the shadow shows as a 4 px strip below and to the right.
			normalDrawable.setLayerInset(0, 4, 4, 0, 0);
			normalDrawable.setLayerInset(1, 0, 0, 4, 4);
		} else {
			final Drawable[] drawableList = {createRoundedDrawable(normalColor)};
			normalDrawable = new LayerDrawable(drawableList);
		}

		final LayerDrawable pressedDrawable;
		if (shadowEnabled) {
			final Drawable[] drawableList = {createRoundedDrawable(shadowColor), createRoundedDrawable(pressedColor)};
			pressedDrawable = new LayerDrawable(drawableList);
			pressedDrawable.setLayerInset(0, 4, 4, 0, 0);
			// The pressed face takes the same inset as the shadow and covers it, so the button
			// looks pushed into its shadow.
			pressedDrawable.setLayerInset(1, 4, 4, 0, 0);
		} else {
			final Drawable[] drawableList = {createRoundedDrawable(pressedColor)};
			pressedDrawable = new LayerDrawable(drawableList);
		}

		final StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
		// The empty state set matches every state, so it must come after the pressed entry, since
		// the state list picks the first match.
		states.addState(new int[] {}, normalDrawable);
		setBackgroundDrawable(states);
	}
}
