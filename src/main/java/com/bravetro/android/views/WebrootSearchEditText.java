/*
 * Search field that, after its first layout, pads both sides equally so the hint text plus the
 * search icon sit centred. The hint can be blanked or restored from a string resource.
 */
package com.bravetro.android.views;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatEditText;

import com.bravetro.android.utils.FontManager;
import com.webroot.mobile.wifisecurity.R;

public class WebrootSearchEditText extends AppCompatEditText {
	private int hintPadding;

	public WebrootSearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyHintPadding();
	}

	private float getSearchIconWidth() {
		return getResources().getDrawable(R.drawable.gray_magnify).getIntrinsicWidth();
	}

	public float measureHintWidth() {
		int textSize = getResources().getDimensionPixelSize(R.dimen.search_text_size);

		Paint textPaint = new Paint();
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(FontManager.titilliumRegular);

		// The hint must be non-null when this runs. An empty hint measures 0, so only the icon is
		// centred.
		return textPaint.measureText(getHint().toString());
	}

	public void applyHintPadding() {
		ViewTreeObserver observer = getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

				// A 600 px view with a 200 px hint and a 40 px icon gives (600 - 240) / 2 = 180 on
				// each side.
				hintPadding = (getWidth() - (int) (measureHintWidth() + getSearchIconWidth())) / 2;
				setPadding(hintPadding, 0, hintPadding, 0);
			}
		});
	}

	public void setHintHidden(boolean hide) {
		if (hide) {
			setHint("");
		} else {
			setHint(getResources().getString(R.string.search_for_location));
		}
	}
}
