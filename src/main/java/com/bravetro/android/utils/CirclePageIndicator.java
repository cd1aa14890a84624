/*
 * setViewPager binds a pager and listens for page changes, onMeasure sizes the view to one dot per
 * adapter page plus padding, and onDraw centres the row of dots in the padded area. currentPage is
 * the state that the listener writes and onDraw reads. The page count is read from the adapter at
 * every measure and draw, so a change in the count moves the dots at the next draw, but the width
 * follows only after a new layout.
 */
package com.bravetro.android.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.webroot.mobile.wifisecurity.R;

/**
 * A row of dots under a pager, one per page; the current page's dot is filled, the others are
 * rings.
 */
public class CirclePageIndicator extends View {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private float spaceBetweenCircles;
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // The radius is 4 dp in pixels, for example 12 px at density 3, and the default gap equals
        // the radius.
        radius = 4 * density;
        spaceBetweenCircles = radius;
        fillPaint.setStyle(Paint.Style.FILL);
        int color = context.getResources().getColor(R.color.page_indicator);
        fillPaint.setColor(color);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The ring's stroke is 1 dp wide and half of it lies outside the radius on each side,
        // which is why onMeasure adds the full stroke width.
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(color);
    }

    public float getRadius() {
        return radius;
    }

    /** The gap between two neighbouring dots' edges, in pixels. */
    public void setSpaceBetweenCircles(float space) {
        spaceBetweenCircles = space;
        requestLayout();
        invalidate();
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // The pager's current page is read at once, so the right dot is filled before any page
        // change arrives.
        currentPage = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only the pager this indicator is bound to now moves the dot.
                if (viewPager == pager) {
                    currentPage = position;
                    invalidate();
                }
            }
        });
        // The new pager may have a different page count, and so a different width, which needs a
        // new layout.
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        // No pager or no adapter counts as zero pages: the row has zero width and onDraw draws
        // nothing.
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    private float getRowWidth(int count) {
        // Each dot is 2r wide, with count-1 gaps between them: 3 dots with r 12 and gap 12 take
        // 3*24 + 2*12 = 96 px.
        return count == 0 ? 0 : count * 2 * radius + (count - 1) * spaceBetweenCircles;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted size is the row plus padding plus the stroke width, rounded up. resolveSize
        // then takes the parent's EXACTLY size or caps the wanted size at an AT_MOST limit.
        int width = (int) Math.ceil(getRowWidth(getPageCount()) + getPaddingLeft() + getPaddingRight() + strokePaint.getStrokeWidth());
        int height = (int) Math.ceil(2 * radius + getPaddingTop() + getPaddingBottom() + strokePaint.getStrokeWidth());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // The centre of the first dot is the left padding plus half the spare width plus one
        // radius. With 150 px of content and a 96 px row that is paddingLeft + 27 + 12.
        float left = getPaddingLeft() + (contentWidth - getRowWidth(count)) / 2 + radius;
        // Centred vertically in the padded height, whatever height the parent gave.
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // Each next centre is one diameter plus one gap further on: offsets 0, 36 and 72 from
            // left for r 12 and gap 12.
            float cx = left + i * (2 * radius + spaceBetweenCircles);
            // A currentPage outside 0..count-1 leaves every dot a ring.
            canvas.drawCircle(cx, cy, radius, i == currentPage ? fillPaint : strokePaint);
        }
    }
}
