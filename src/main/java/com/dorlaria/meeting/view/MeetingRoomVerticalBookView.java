/*
 * Draws a vertical day column: a narrow rounded track, yellow segments for booked slot ranges, and
 * for each booking its time, user name and phone number printed at the segment's top edge. Begin
 * and end values are slot indices out of 144, scaled onto the view height. Each draw records where
 * the phone number was printed into the booking object, and onTouchEvent matches a touch against
 * those positions to notify the OnPhoneClickLister, so hit testing works only after a draw.
 * onMeasure fixes mWidth at 30 px and uses it as the unit for every column, making the view 600 px
 * wide.
 */
package com.dorlaria.meeting.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.android.xiaoyu.bean.MeetingManaBean;

import java.util.ArrayList;
import java.util.List;

public class MeetingRoomVerticalBookView extends View {
	private float maxCount;

	private float currentCount;

	private int mHeight;

	private long progressIndex = 6 * 24L;

	private int mWidth;

	private Paint mPaint;
	private int preT = 6;
	private List<String> timeListIndex = new ArrayList<>();
	private long preIndex = 0;
	private boolean isVertical = false;
	private List<MeetingManaBean> bookViewList = new ArrayList<>();
	private OnPhoneClickLister mOnPhoneClickLister;

	public MeetingRoomVerticalBookView(Context context) {
		super(context);
		setMaxTimeIndex();
	}

	public MeetingRoomVerticalBookView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMaxTimeIndex();
	}

	public MeetingRoomVerticalBookView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setMaxTimeIndex();
	}

	private void setMaxTimeIndex() {
		timeListIndex.add("8:00");
		timeListIndex.add("12:00");
		timeListIndex.add("14:00");
		timeListIndex.add("18:00");
		timeListIndex.add("20:00");
	}

	public void setMaxCount(float maxCount) {
		this.maxCount = maxCount;
	}

	public double getMaxCount() {
		return maxCount;
	}

	public void setCurrentCount(float currentCount) {
		this.currentCount = currentCount > maxCount ? maxCount : currentCount;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.WHITE);
		int radius = mHeight;
		// Labels are drawn first because they set the 20f text size that the booking text later
		// inherits from the shared paint.
		if (isVertical) {
			paintTextVertical(canvas);
		} else {
			paintText(canvas);
		}
		// The track spans x 90 to 120, column units three to four; the second rectangle covers the
		// same area, so only its light color shows.
		RectF rect = new RectF(mWidth * 3, 0, mWidth * 4, mHeight);
		canvas.drawRoundRect(rect, radius, radius, mPaint);
		mPaint.setColor(Color.parseColor("#f8f9fd"));
		RectF rect1 = new RectF(mWidth * 3, 0, mWidth * 4, mHeight);
		canvas.drawRoundRect(rect1, radius, radius, mPaint);
		setBookIndex(canvas, radius);
	}

	private void setBookIndex(Canvas canvas, int radius) {
		if (bookViewList.size() > 0) {
			for (int i = 0; i < bookViewList.size(); i++) {
				// Reset on each pass because the text calls below leave the paint black or blue.
				mPaint.setColor(Color.parseColor("#f6d125"));
				MeetingManaBean bean = bookViewList.get(i);
				setHasBookTimeColor(canvas, radius, bean.begin, bean.end, mPaint);
				mPaint.setColor(Color.parseColor("#888888"));
				// Text rows align with the booking start, y = (mHeight - 1) * begin / 144, e.g.
				// 720 for mHeight 1441 and begin 72; the time starts at x 130, the name at 240 and
				// the phone at 340.
				canvas.drawText(bean.time, mWidth * 4 + 10, (mHeight - 1) * bean.begin / progressIndex,
						mPaint);
				mPaint.setColor(Color.BLACK);
				canvas.drawText(bean.userName, mWidth * 8, (mHeight - 1) * bean.begin / progressIndex, mPaint);
				mPaint.setColor(Color.parseColor("#43a2fc"));
				canvas.drawText(bean.userTel, mWidth * 11 + 10, (mHeight - 1) * bean.begin / progressIndex,
						mPaint);
				// Saved so dealWithClick can compare later touches with where the phone number was
				// drawn.
				bean.x = mWidth * 11 + 10;
				bean.y = (mHeight - 1) * bean.begin / progressIndex;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		if (action == MotionEvent.ACTION_DOWN) {
			Log.e("kecai", mWidth * 11 + 10 + "========x-------" + x);
			// Only touches right of the phone column start (x > 340) are tested, and the event
			// still goes on to the default handling.
			if (x > mWidth * 11 + 10) {
				dealWithClick(x, y);
			}
		}
		return super.onTouchEvent(event);
	}

	private void dealWithClick(int x, int y) {
		if (bookViewList.size() == 0) {
			return;
		}
		for (int i = 0; i < bookViewList.size(); i++) {
			MeetingManaBean meetingManaBean = bookViewList.get(i);
			Log.e("kecai", meetingManaBean.y + "--------y-------" + y);
			// A booking matches when its stored y is within 10 px of the touch; every match fires
			// the listener, so rows close together can report more than one booking.
			if (Math.abs(meetingManaBean.y - y) < 10) {
				if (mOnPhoneClickLister != null) {
					mOnPhoneClickLister.onPhoneClick(meetingManaBean);
				}
			}
		}
	}

	public void setmOnPhoneClickLister(OnPhoneClickLister mOnPhoneClickLister) {
		this.mOnPhoneClickLister = mOnPhoneClickLister;
	}

	private String writeDetailText(MeetingManaBean meetingManaBean) {
		// Joins the time, user name and phone with three spaces between each.
		String detailText = meetingManaBean.time + "   " + meetingManaBean.userName + "   " + meetingManaBean.userTel;

		return detailText;
	}

	private void setHasBookTimeColor(Canvas canvas, int radius, int forIndex, int forIndex1, Paint mPaint) {
		if (isVertical) {
			setVerticalHasBookTimeColor(canvas, radius, forIndex, forIndex1, mPaint);
		} else {
			setNormalHasBookTimeColor(canvas, radius, forIndex, forIndex1, mPaint);
		}

	}

	private void setNormalHasBookTimeColor(Canvas canvas, int radius, int forIndex, int forIndex1, Paint mPaint) {
		// Slots are scaled across mWidth - 3, which is 27 px with the fixed width.
		RectF rect = new RectF((mWidth - 3) * forIndex / progressIndex, 3, (mWidth - 3) * forIndex1 / progressIndex, mHeight - 3);
		//一整个不需要设置圆角,如果跟前或跟后相连且在边角需要设置，否则不需要设置
		if (!(forIndex1 == progressIndex || forIndex == 0)) {
			canvas.drawRect(rect, mPaint);
		} else {
			canvas.drawRoundRect(rect, radius, radius, mPaint);
		}

	}

	private void setVerticalHasBookTimeColor(Canvas canvas, int radius, int forIndex, int forIndex1, Paint mPaint) {
		// The segment spans x 92 to 117, inside the track by 2 and 3 px, and runs from begin to
		// end scaled over mHeight - 1.
		RectF rect = new RectF(mWidth * 3 + 2, (mHeight - 1) * forIndex / progressIndex, mWidth * 4 - 3,
				(mHeight - 1) * forIndex1 / progressIndex);
		//一整个不需要设置圆角,如果跟前或跟后相连且在边角需要设置，否则不需要设置
		if (!(forIndex1 == progressIndex || forIndex == 0)) {
			canvas.drawRect(rect, mPaint);
		} else {
			canvas.drawRoundRect(rect, radius, radius, mPaint);
		}

	}

	private void setFreeTimeColor() {

	}

	private void paintTextVertical(Canvas canvas) {
		mPaint.setColor(Color.parseColor("#888888"));
		mPaint.setTextSize(20f);
		// Labels sit at 1/24, 1/3, 1/2, 5/6 and 11/12 of mHeight, e.g. y = 60, 480, 720, 1200 and
		// 1320 for 1440 px.
		canvas.drawText(timeListIndex.get(0), 0, preT * 1 * mHeight / progressIndex, mPaint);
		canvas.drawText(timeListIndex.get(1), 0, preT * 8 * mHeight / progressIndex, mPaint);
		canvas.drawText(timeListIndex.get(2), 0, preT * 12 * mHeight / progressIndex, mPaint);
		canvas.drawText(timeListIndex.get(3), 0, preT * 20 * mHeight / progressIndex, mPaint);
		canvas.drawText(timeListIndex.get(4), 0, preT * 22 * mHeight / progressIndex, mPaint);
	}

	private void paintText(Canvas canvas) {
		mPaint.setColor(Color.parseColor("#888888"));
		mPaint.setTextSize(20f);
		canvas.drawText(timeListIndex.get(0), 0, mHeight * 2, mPaint);
		canvas.drawText(timeListIndex.get(1), preT * 8 * mWidth / progressIndex, mHeight * 2, mPaint);
		canvas.drawText(timeListIndex.get(2), preT * 12 * mWidth / progressIndex, mHeight * 2, mPaint);
		canvas.drawText(timeListIndex.get(3), preT * 20 * mWidth / progressIndex, mHeight * 2, mPaint);
		canvas.drawText(timeListIndex.get(4), preT * 22 * mWidth / progressIndex, mHeight * 2, mPaint);
	}

	private int dipToPx(int dip) {
		float density = getContext().getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f * (dip >= 0 ? 1 : -1));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
			mWidth = widthSize;
		} else {
			mWidth = 0;
		}

		if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
			// AT_MOST and UNSPECIFIED heights fall back to 20 dp, while EXACTLY uses the given
			// size.
			mHeight = dipToPx(20);
		} else {
			mHeight = heightSize;
		}
		preIndex = mHeight / progressIndex;
		// The width from the spec is replaced by a fixed 30-px unit; the measured size is 20 units
		// wide and twice mHeight tall.
		mWidth = 30;
		setMeasuredDimension(mWidth * 20, mHeight * 2);
	}

	public boolean isVertical() {
		return isVertical;
	}

	public void setVertical(boolean vertical) {
		// Does not request a redraw, so the new mode shows on the next draw.
		isVertical = vertical;
	}

	public void setBookViewList(List<MeetingManaBean> bookViewList) {
		// Stores the caller's list itself, which must not be null, since drawing calls size() on
		// it.
		this.bookViewList = bookViewList;
		postInvalidate();
	}


	/**
	 * Receives the booking whose phone row was touched.
	 */
	public interface OnPhoneClickLister {
		public void onPhoneClick(MeetingManaBean meetingManaBean);
	}
}
