/*
 * A self-drawing View that draws a topic card: a background bitmap stretched to the full size, the
 * title above a divider at two fifths of the height, and the topic text centred in the lower three
 * fifths. It can fold down to a small centred icon. setTopic stores the text, onMeasure fixes the
 * size and the icon's hit box, and onDraw decides mCollapse from mActualHeight. onTouchEvent drags
 * or taps mActualHeight open and shut. Unlike TopicLinearLayout, when collapsed, gestures outside
 * the icon go to View's default touch handling.
 */
package com.dorlaria.circle.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;

import org.json.JSONObject;

public class TopicView extends View {
    /**
     * Stretched over the whole card when expanded, and its height is used when the height spec is
     * unspecified.
     */
    private Bitmap mBackgroudBitmap;
    /**
     * Drawn when collapsed; its height is the collapse threshold and its size sets the hit box.
     */
    private Bitmap mBreviaryBitmap;

    private Paint mPaint;

    private Paint mTitlePaint;

    private String mTitle;
    /**
     * Both strings are measured and drawn only in the expanded branch of onDraw, and both come
     * from setTopic.
     */
    private String mText;

    private boolean mCollapse;
    private int mWholeHeight;
    private int mActualHeight;
    private float x;
    private float y;
    private int mWidth;

    public TopicView(Context context) {
        super(context);
        init();
    }

    public TopicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * A parse error or a missing "topic" key gives an empty string, which still passes through
     * changeAtNameStr.
     */
    public void setTopic(String title,String content){
        this.mTitle = title;
        Log.e("cxy",content);
        try {
            JSONObject jsonObject = new JSONObject(content);
            mText = jsonObject.getString("topic");
        }catch (Exception e){
            mText = "";
        }

        mText = VPClient.getInstance().getUserInfoManager().changeAtNameStr(mText);

        // Fills in size from the last measure only when none is stored yet; onMeasure overwrites
        // both on every pass.
        if(mWholeHeight == 0)
            mWholeHeight = getMeasuredHeight();
        if(mWidth == 0)
            mWidth = getMeasuredWidth();

        // A newly set topic is always shown expanded, whatever the previous state.
        mActualHeight = mWholeHeight;
        mCollapse = false;

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthModel = MeasureSpec.getMode(widthMeasureSpec);
        int heightModel = MeasureSpec.getMode(heightMeasureSpec);
        // The spec sizes are taken, except an unspecified height, which uses the background
        // bitmap height. Every measure pass also resets the card to fully expanded.
        mWholeHeight = heightModel == MeasureSpec.UNSPECIFIED
                ? mBackgroudBitmap.getHeight() : MeasureSpec.getSize(heightMeasureSpec);
        mWidth = MeasureSpec.getSize(widthMeasureSpec);

        mActualHeight = mWholeHeight;
        setMeasuredDimension(mWidth, mWholeHeight);

        // Example: width 400 and icon 60 wide put the box at x 170 to 230, from y 0 to the icon
        // height.
        locations[0] = (mWidth/2-mBreviaryBitmap.getWidth()/2);
        locations[1] = 0;
        locations[2] = (mWidth/2+mBreviaryBitmap.getWidth()/2);
        locations[3] = (mBreviaryBitmap.getHeight());
    }

    private void init(){
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0xff000000);
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(18);

        mTitlePaint = new Paint();
        mTitlePaint.setStyle(Paint.Style.STROKE);
        mTitlePaint.setAntiAlias(true);
        mTitlePaint.setTextSize(24);
        mTitlePaint.setColor(0xff000000);

        mBackgroudBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_topic_view);
        mBreviaryBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_group_topic);
    }

    /**
     * Icon hit box as left, top, right, bottom; isContain excludes the edges.
     */
    int[] locations = new int[4];
    private boolean isContain(float x,float y){
        return x>locations[0] && x<locations[2] && y>locations[1] && y<locations[3];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.e("cxy",""+mCollapse);
        final int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                x = event.getX();
                y = event.getY();
                // When collapsed, a press outside the icon goes to View's default handling, so
                // normal click behaviour applies there.
                if(mCollapse){
                    if(!isContain(x,y)){
                        return super.onTouchEvent(event);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //当前视图已收起则当前view只适合做捕获点击
                if(mCollapse){
                    return super.onTouchEvent(event);
                }
                // Drags start after 8 px of vertical travel, and the visible height then follows
                // the finger's y. A collapsed card stays at 0.
                if(Math.abs(event.getY() - y) > 8){
                    if(mActualHeight != 0){
                        mActualHeight = (int) event.getY();
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                float upX = event.getX();
                float upY = event.getY();
                // A tap moves less than 8 px on both axes. It expands a collapsed card only when
                // it lands on the icon; otherwise it calls performClick.
                if(Math.abs(upX - x) < 8 && Math.abs(upY - y) < 8){
                    if(mCollapse){
                        if(isContain(upX,upY)){
                            mActualHeight = mWholeHeight;
                            invalidate();
                        }else {
                            return true;
                        }
                    }else {
                        performClick();
                    }
                }else {
                    //状态为展开并且高度小于图标高度时收起，否则展开
                    if(!mCollapse && mActualHeight < mBreviaryBitmap.getHeight()){
                        // Example with an icon 60 tall: a release at 40 collapses to 0, while a
                        // release at 150 snaps fully open.
                        mActualHeight = 0;
                        invalidate();
                    }else {
                        if(mCollapse){
                            return super.onTouchEvent(event);
                        }else {
                            mActualHeight = mWholeHeight;
                            invalidate();
                        }
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example layout for mWholeHeight 200: the divider sits at y 80. With a title height of
        // 24, the title baseline is at (80+24)/2 = 52. With a text height of 21, the text baseline
        // is at 81 + (120-21)/2 = 130.
        if(mActualHeight > mBreviaryBitmap.getHeight()){
            Rect rect = new Rect(0,0,mWidth,mActualHeight);
            canvas.clipRect(rect);

            Matrix mMatrix = new Matrix();
            // The scale fills the full card, not just the clipped part. Example: a 100 by 50
            // bitmap on a 400 by 200 card scales by 4 on both axes.
            float scaleWidth = ((float)mWidth/(float) mBackgroudBitmap.getWidth());
            float scaleHeight = ((float)mWholeHeight/(float) mBackgroudBitmap.getHeight());
            mMatrix.postScale(scaleWidth, scaleHeight);
            canvas.drawBitmap(mBackgroudBitmap,mMatrix,mPaint);

            float textWidth = mTitlePaint.measureText(mTitle);
            Paint.FontMetrics fontMetrics = mTitlePaint.getFontMetrics();
            int textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
            canvas.drawText(mTitle,(mWidth-(int)textWidth)/2,  (2*mWholeHeight/5 + textHeight)/2,mTitlePaint);

            // The divider is inset 30 px from each side and ends 1 px lower than it starts.
            canvas.drawLine(30, 2*mWholeHeight/5,mWidth-30,2*mWholeHeight/5 + 1,mPaint);

            textWidth = mPaint.measureText(mText);
            fontMetrics = mPaint.getFontMetrics();
            textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
            canvas.drawText(mText,(mWidth-(int)textWidth)/2,  2*mWholeHeight/5 + 1 + (3*mWholeHeight/5 - textHeight)/2,mPaint);

            mCollapse = false;
        }else {
            // A partly dragged height at or below the icon height snaps to 0. Only the icon is
            // drawn, centred at the top at its natural size.
            mActualHeight = 0;

            canvas.translate(mWidth/2-mBreviaryBitmap.getWidth()/2,0);


            Matrix mMatrix = new Matrix();
            float scaleWidth = 1.f;
            float scaleHeight = 1.f;
            mMatrix.postScale(scaleWidth, scaleHeight);
            canvas.drawBitmap(mBreviaryBitmap,mMatrix,mPaint);

            mCollapse = true;
        }
    }
}
