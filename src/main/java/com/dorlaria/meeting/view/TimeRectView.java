/*
 * Draws a fixed legend swatch: an 80-pixel square in softColor at the top-left, then a 40-pixel
 * square in degreeColor over that square's top-left quarter. Both sizes are raw pixels and do not
 * depend on the view's own size or padding.
 */
package com.dorlaria.meeting.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dorlaria.R;

public class TimeRectView extends View {

    private Paint paint ;
    private int softColor;
    private int degreeColor;

    public TimeRectView(Context context) {
        this(context,null);
    }

    public TimeRectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeRectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        // The colors are read only once here; changing the XML later has no effect on an existing
        // view, and the hex defaults apply when an attribute is absent.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.TimeRectStyle);
        softColor = mTypedArray.getColor(R.styleable.TimeRectStyle_softColor, Color.parseColor("#bae3b6"));
        degreeColor = mTypedArray.getColor(R.styleable.TimeRectStyle_degreeColor, Color.parseColor("#5bbe53"));
        mTypedArray.recycle();

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // The order matters: the larger square is drawn first, so the smaller one painted
        // afterwards covers its corner.
        paint.setColor(softColor);
        canvas.drawRect(0,0,80,80,paint);


        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(degreeColor);
        canvas.drawRect(0,0,40,40,paint);
    }
}
