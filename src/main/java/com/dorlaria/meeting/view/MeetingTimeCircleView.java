/*
 * Draws a ring whose first arc, in roundProgressColor, sweeps progress out of max from the 3
 * o'clock position, with the rest of the circle in roundColor, and writes either 0 or the max
 * value with a 分钟 label in the middle. Colors, sizes, max and style come from the RoundProgressBar
 * attributes at construction. setMax and setProgress keep progress between 0 and max, which lets
 * onDraw divide by max whenever progress is non-zero. One Paint is reused across draws, so each
 * drawing step sets the properties it relies on.
 */
package com.dorlaria.meeting.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.dorlaria.R;

public class MeetingTimeCircleView extends View{
    private int roundColor;                                             //圆环的颜色
    private int roundProgressColor;                                     //圆环progress的颜色
    private int textColor;                                                 //中间文字的颜色
    private float textSize;                                                 //中间文字的字体大小
    private float roundWidth;                                         //圆环的宽度
    private float roundBigBarWidth;                                 //大圆点的宽度
    private int max;                                                     //最大进度
    private int progress;                                             //当前进度
    private boolean textIsDisplayable;                         //是否显示中间的文字
    /**
     * When false, onDraw skips all text.
     */
    private boolean isWriteText = true;
    private Paint paint = new Paint();

    /**
     * These values are matched against the styleBar attribute, which defaults to 0 (STROKE); any
     * other value draws neither arc.
     */
    public static final int STROKE = 0;         //空心
    public static final int FILL = 1;            //实心
    private int style;                                     //样式

    public MeetingTimeCircleView(Context context) {
        this(context, null);
    }

    public MeetingTimeCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public MeetingTimeCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
        //获取自定义属性和默认值
        roundColor =  typedArray.getColor(R.styleable.RoundProgressBar_roundBarColor, Color.RED);
        roundProgressColor = typedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
        textColor = typedArray.getColor(R.styleable.RoundProgressBar_textBarColor, Color.BLACK);
        // Defaults given to getDimension are raw pixels: 15 px text and a 5 px ring.
        textSize = typedArray.getDimension(R.styleable.RoundProgressBar_textBarSize, 15);
        roundWidth = typedArray.getDimension(R.styleable.RoundProgressBar_roundBarWidth, 5);
        roundBigBarWidth = typedArray.getDimension(R.styleable.RoundProgressBar_roundRedBigBarWidth, 10);
        max = typedArray.getInteger(R.styleable.RoundProgressBar_maxBar, 100);
        textIsDisplayable = typedArray.getBoolean(R.styleable.RoundProgressBar_textBarIsDisplayable, true);
        style = typedArray.getInt(R.styleable.RoundProgressBar_styleBar, 0);
        // Returns the pooled TypedArray, so every attribute must be read before this call.
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        /**
         * 画进度圆弧
         */
        int centre = getWidth()/2; //获取圆心的x坐标
        // Subtracting half the stroke keeps the ring inside the view, e.g. width 200 and
        // roundWidth 10 give centre 100 and radius 95, so the stroke's outer edge reaches 100. The
        // y centre also uses half the width, so the ring fits only if the view is at least as tall
        // as it is wide.
        int radius = (int) (centre - roundWidth/2); //圆环的半径

        paint.setColor(roundProgressColor);
        //设置空心(默认是填充：paint.setStyle(Paint.Style.FILL);)
        paint.setStyle(Paint.Style.STROKE);
        //设置边框宽度
        paint.setStrokeWidth(roundWidth);
        //去除画笔锯齿
        paint.setAntiAlias(true);
        //获取矩形对象，方便画弧形
        RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius);
        switch (style) {
            case STROKE:{
                paint.setStyle(Paint.Style.STROKE);
                //设置进度无则已满画圆（避免当除数是零是会出现错误）
                if(progress == 0){
                    canvas.drawArc(oval, 0, 360, false, paint);
                }else {
                    // The sweep uses integer division, e.g. progress 30 of max 120 gives 360 * 30
                    // / 120 = 90 degrees.
                    canvas.drawArc(oval, 0, 360 * progress / max, false, paint);
                }
                break;
            }
            case FILL:{
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                //设置进度无则已满画圆（避免当除数是零是会出现错误）
                if(progress != 0){
                    // FILL draws pie wedges through the centre instead of an outline.
                    canvas.drawArc(oval, 0, 360 * progress / max, true, paint);
                }else {
                    canvas.drawArc(oval, 0, 360, true, paint);
                }
                break;
            }
        }
        /**
         * 画剩余部分的圆弧
         */
        paint.setColor(roundColor);
        //设置空心(默认是填充：paint.setStyle(Paint.Style.FILL);)
        paint.setStyle(Paint.Style.STROKE);
        //设置边框宽度
        paint.setStrokeWidth(roundWidth);
        //去除画笔锯齿
        paint.setAntiAlias(true);
        //获取矩形对象，方便画弧形
        RectF oval1 = new RectF(centre - radius, centre - radius, centre + radius, centre + radius);
        switch (style) {
            case STROKE:{
                paint.setStyle(Paint.Style.STROKE);
                //进度为零时不画（避免当除数是零是会出现错误）
                if(progress != 0){
                    // Starts where the progress arc ended and covers the rest, e.g. start 90 and
                    // sweep 270 for 30 of 120; at progress 0 this is skipped, leaving the full
                    // ring drawn above.
                    canvas.drawArc(oval1, 360*progress/max, 360*(max-progress)/max, false, paint);
                }
                break;
            }
            case FILL:{
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                //进度为零时不画（避免当除数是零是会出现错误）
                if(progress != 0){
                    canvas.drawArc(oval1, 360*progress/max, 360*(max-progress)/max, true, paint);
                }

                break;
            }
        }

        Log.e("log", centre+"");

        /**
         * 此处进行画总时间
         */
        paint.setStrokeWidth(0);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setFakeBoldText(true); //false 字体不加粗，true 字体加粗
        //进度除以最大值乘以100，这样就不管最大值为多大，percent一直是0到100之间的值
        int percent = (int)(((float)progress / (float)max) * 100);  //转换成float在进行强制转换避免精度丢失为0
        float textWidth = paint.measureText(percent == 0 ? "0" : this.max + "");   //测量字体宽度，我们需要根据字体的宽度设置在圆环中间
        if (isWriteText) {
            // This branch ignores textIsDisplayable and style, so any percent of 0 shows "0".
            if (percent == 0) {
                canvas.drawText("0", centre - textWidth / 2, centre + textSize / 2, paint);  //文字的位置是偏下，所以在画的时候画笔往下移动一个字体的高度textSize/2,才能是真正的居中
                // This changes the shared paint's size, and onDraw restores it from textSize
                // before the next number is drawn.
                paint.setTextSize(20);
                canvas.drawText("\n"+"\n"+ "分钟", centre - textWidth / 2+50, centre + textSize / 2 + 30, paint);
            }

            // Non-zero progress shows the max value rather than the progress, and only in STROKE
            // style.
            if (textIsDisplayable && percent != 0 && style == STROKE) {
                String max = this.max+"";
                canvas.drawText(max, centre - textWidth / 2, centre + textSize / 2, paint);  //文字的位置是偏下，所以在画的时候画笔往下移动一个字体的高度textSize/2,才能是真正的居中

                paint.setTextSize(20);
                canvas.drawText("\n"+"\n"+ "分钟", centre - textWidth / 2+50, centre + textSize / 2 + 30, paint);
            }
        }

    }

    public synchronized int getMax() {
        return max;
    }

    /**
     * Zero is accepted. Progress above the new max is clamped to it.
     */
    public synchronized void setMax(int max) {
        // Does not request a redraw. Lowering max also lowers progress, so progress stays at most
        // max, and a max of 0 forces progress to 0.
        if(max < 0){
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max;
        if(progress > max){
            progress = max;
        }
    }

    public synchronized int getProgress() {
        return progress;
    }

    public synchronized void setProgress(int progress) {
        if(progress < 0){
            throw new IllegalArgumentException("progress not less than 0");
        }
        // Values above max are stored as max, e.g. 150 with max 100 becomes 100, and a redraw is
        // then posted, so with its lock this can be called from a worker thread.
        if(progress > max){
            progress = max;
        }
        if(progress <= max){
            this.progress = progress;
            postInvalidate();
        }
    }

    public int getCricleColor() {
        return roundColor;
    }

    public void setCricleColor(int cricleColor) {
        // Like the other color and size setters below, except setRoundProgressColor, this stores
        // the value without requesting a redraw.
        this.roundColor = cricleColor;
    }

    public int getCricleProgressColor() {
        return roundProgressColor;
    }

    public void setCricleProgressColor(int cricleProgressColor) {
        // Sets the same field as setRoundProgressColor but does not redraw.
        this.roundProgressColor = cricleProgressColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getRoundWidth() {
        return roundWidth;
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }
    public void setWriteText(boolean isWriteText) {
        // Takes effect on the next draw; false hides both the number and the minute label.
        this.isWriteText = isWriteText;
    }

    /**
     * Invalidate a View.
     * setRoundProgressColor --> onDraw
     */
    public void setRoundProgressColor(int roundProgressColor) {
        this.roundProgressColor = roundProgressColor;
        //可在工作线程中调用，使用postInvalidate()而不是invalidate()
        this.postInvalidate();
    }

}
