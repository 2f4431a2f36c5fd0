/*
 * Draws one dot per page of the attached ViewPager, with the dot for the current page darker, all
 * centred horizontally. It redraws whenever a page is selected. With fewer than two pages it draws
 * nothing.
 */
package com.dorlaria.chat.keyboard.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The dots under a paged panel: one per page, the current one dark. Hidden while the pager has one page or none.
 */
public class IndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float gap;
    private ViewPager viewPager;

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is 3 dp and the gap 8 dp, converted to pixels. For example, at density 2 they
        // become 6 px and 16 px.
        float density = context.getResources().getDisplayMetrics().density;
        radius = 3 * density;
        gap = 8 * density;
    }

    public void setViewPager(ViewPager pager) {
        this.viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        // Visibility is set from the page count at the moment the pager is attached.
        setVisibility(getCount() > 1 ? VISIBLE : INVISIBLE);
        invalidate();
    }

    private int getCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height asked for is one dot's diameter plus the vertical padding. The width follows
        // the measure spec.
        int height = (int) (radius * 2 + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        if (count <= 1) {
            return;
        }
        // This is the width of the whole row of dots. For example, with 3 pages, a radius of 6 and
        // a gap of 16, the row is 3·12 + 2·16 = 68. In a 200 px wide view the first centre is (200
        // − 68)/2 + 6 = 72, and the next centres are 100 and 128.
        float width = count * radius * 2 + (count - 1) * gap;
        float x = (getWidth() - width) / 2 + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == viewPager.getCurrentItem() ? 0xFF666666 : 0xFFCCCCCC);
            canvas.drawCircle(x, y, radius, paint);
            x += radius * 2 + gap;
        }
    }
}
