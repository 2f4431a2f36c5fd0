/*
 * A LinearLayout card whose inflated title-and-content child can be folded away behind a small
 * topic icon drawn at the top centre. onMeasure adds up the children's heights into mWholeHeight
 * and places the icon's hit box in locations. onDraw draws the icon, decides mCollapse from
 * mActualHeight, and clips the area below to the top mActualHeight pixels. onTouchEvent changes
 * mActualHeight by dragging or tapping and then calls invalidate, so the next onDraw updates the
 * collapsed state. Because onInterceptTouchEvent always returns true, the children never get
 * touches and this layout handles every gesture.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.chat.keyboard.util.EmojiUtil;
import com.dorlaria.utils.StringUtils;

import org.json.JSONObject;

public class TopicLinearLayout extends LinearLayout {

    private Bitmap mBackgroudBitmap;
    private Bitmap mBreviaryBitmap;
    private TextView tvContent;
    private TextView tvTitle;

    private Paint mPaint;

    /**
     * Written only in onDraw, so touch handling always sees the state of the last drawn frame.
     */
    private boolean mCollapse;
    private int mWholeHeight;
    /**
     * Visible height in pixels from the top: mWholeHeight when fully open, 0 when collapsed, and
     * the finger's y while dragging.
     */
    private int mActualHeight;
    /**
     * Position of the last ACTION_DOWN; ACTION_MOVE and ACTION_UP compare against it to tell a tap
     * from a drag.
     */
    private float x;
    private float y;
    private int mWidth;

    public TopicLinearLayout(Context context) {
        super(context);
        init();
    }

    public TopicLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopicLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Reads the "topic" string from the content JSON and converts it with changeAtNameStr and
     * EmojiUtil. A parse error or a missing key clears the content text instead of throwing.
     */
    public void setTopic(String title, String content){
        //初始化展开
        mActualHeight = mWholeHeight;
        tvTitle.setText(title);
        try {
            JSONObject jsonObject = new JSONObject(content);
            String str = jsonObject.getString("topic");
            String sb = VPClient.getInstance().getUserInfoManager().changeAtNameStr(str);
            // If the converted text is empty, tvContent is cleared.
            if (!StringUtils.isNullOrEmpty(sb) && tvContent != null) {
                CharSequence emojiText = EmojiUtil.getEmojiText(sb.toString(), tvContent.getPaint());
                tvContent.setText(emojiText);
            } else if (tvContent != null) {
                tvContent.setText("");
            }
        } catch (Exception e) {
            tvContent.setText("");
        }
        // Redraws so onDraw recomputes mCollapse from the reset height.
        invalidate();
    }

    /**
     * Icon hit box as left, top, right, bottom in this view's coordinates, filled on every measure
     * pass.
     */
    int[] locations = new int[4];

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs on every pass, so the height and hit box follow the current content. A fully
        // expanded card stays fully expanded at the new height.
        {
            int previousWholeHeight = mWholeHeight;
            mWholeHeight = 0;
            View view = getChildAt(0);
            // Each child is measured with this layout's own specs, and the heights are added as if
            // the children are stacked. Only child 0 sets mWidth.
            view.measure(widthMeasureSpec,heightMeasureSpec);
            mWidth = view.getMeasuredWidth();
            mWholeHeight += view.getMeasuredHeight();
            //获取子view后然后测量
            for (int i = 1; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(widthMeasureSpec,heightMeasureSpec);
                mWholeHeight += child.getMeasuredHeight();
            }

            // On the first pass both values are 0, so the card starts expanded. Example: open at
            // 300 and remeasured to 340 gives 340, while a collapsed 0 stays 0.
            if (mActualHeight == previousWholeHeight) {
                mActualHeight = mWholeHeight;
            }

            // Example: width 400 and icon 60 wide give a box from x 170 to 230 and from y 0 to the
            // icon height, using integer division.
            locations[0] = (mWidth/2-mBreviaryBitmap.getWidth()/2);
            locations[1] = 0;
            locations[2] = (mWidth/2+mBreviaryBitmap.getWidth()/2);
            locations[3] = (mBreviaryBitmap.getHeight());
        }
    }


    private void init(){
        // Inflated without a root and then added as child 0; onMeasure takes the card width from
        // this child.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_topic, null, false);
        tvContent = (TextView) view.findViewById(R.id.tvContent);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);

        addView(view);

        //让 ViewGroup 也调用 onDraw
        setWillNotDraw(false);

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0xff000000);
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(18);

        // Decoded once here; onMeasure and onDraw read its size on every pass.
        mBreviaryBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_group_topic);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.translate(mWidth/2-mBreviaryBitmap.getWidth()/2,0);
        {
            Matrix mMatrix = new Matrix();
            float scaleWidth = 1.f;
            float scaleHeight = 1.f;
            mMatrix.postScale(scaleWidth, scaleHeight);
            canvas.drawBitmap(mBreviaryBitmap,mMatrix,mPaint);
        }

        canvas.translate(mBreviaryBitmap.getWidth()/2-mWidth/2,0);

        // Example with an icon 60 tall: a visible height of 45 snaps to 0 and counts as collapsed,
        // while 61 counts as expanded.
        if(mActualHeight > mBreviaryBitmap.getHeight()){
            mCollapse = false;
        }else {
            mActualHeight = 0;
            mCollapse = true;
        }

        Log.e("cxy","mCollapse " + mCollapse);
        // The icon was drawn before this clip, so it stays visible even when mActualHeight is 0.
        canvas.clipRect(new Rect(0,0,mWidth,mActualHeight));
        super.onDraw(canvas);
    }

    /**
     * Bounds are strict, so a point exactly on an edge of the box is outside it.
     */
    private boolean isContain(float x,float y){
        return x>locations[0] && x<locations[2] && y>locations[1] && y<locations[3];
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Takes every event from the children so the fold gestures always reach onTouchEvent.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                x = event.getX();
                y = event.getY();
                // When collapsed, a press outside the icon is consumed and has no effect.
                if(mCollapse){
                    if(!isContain(x,y)){
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //当前视图已收起则当前view只适合做捕获点击
                if(mCollapse){
                    return true;
                }
                // Moves of 8 px or less from the press point are ignored. Example: a press at y
                // 100 dragged to 150 makes the visible height 150. A collapsed card at 0 cannot be
                // dragged open.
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
                // A tap means both axes moved less than 8 px. A tap on the icon expands a
                // collapsed card; a tap on an expanded card calls performClick.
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
                        // Example with an icon 60 tall: a drag released at 40 collapses to 0,
                        // while one released at 120 snaps fully open.
                        mActualHeight = 0;
                        invalidate();
                    }else {
                        if(mCollapse){
                            return true;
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
        // Consuming every action keeps the rest of the gesture coming to this view.
        return true;
    }

}
