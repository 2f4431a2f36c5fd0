/*
 * Draws a horizontal booking bar: a rounded white strip with a light inner fill, yellow segments
 * for each booking, and five time labels beneath it. Booking begin and end values are slot indices
 * out of 144 that are scaled onto the bar width. onMeasure sets the width and fixes the bar at 30
 * px inside a 60-px-tall view, which leaves a row below the bar for the labels. setBookViewList
 * swaps the data and schedules a redraw, and onDraw builds a fresh Paint that its helper methods
 * then share.
 */
package com.dorlaria.meeting.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.android.xiaoyu.bean.MeetingManaBean;

import java.util.ArrayList;
import java.util.List;

public class MeetingRoomBookView extends View {
	private float maxCount;

	private float currentCount;

	private int mHeight;

	private long progressIndex = 6 * 24L;

	private int mWidth;

	private Paint mPaint;
	private int preT = 6;
	private List<String> timeListIndex = new ArrayList<>();
	private long preIndex = 0;
	private List<MeetingManaBean> bookViewList = new ArrayList<>();

	public MeetingRoomBookView(Context context) {
		super(context);
		setMaxTimeIndex();
	}

	public MeetingRoomBookView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMaxTimeIndex();
	}

	public MeetingRoomBookView(Context context, AttributeSet attrs, int defStyle) {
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
		// The clamp uses the current maxCount, which starts at 0, so setMaxCount must be called
		// first or every positive value is stored as 0.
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
		RectF rect = new RectF(0, 0, mWidth, mHeight);
		canvas.drawRoundRect(rect, radius, radius, mPaint);
		mPaint.setColor(Color.parseColor("#f8f9fd"));
		// Inset by 2 px only on the right and bottom, so a thin white edge from the first
		// rectangle stays visible on those sides.
		RectF rect1 = new RectF(0, 0, mWidth - 2, mHeight - 2);
		canvas.drawRoundRect(rect1, radius, radius, mPaint);
		setBookIndex(canvas, radius);
		paintText(canvas);
	}

	private void setBookIndex(Canvas canvas, int radius) {
		if (bookViewList.size() > 0) {
			mPaint.setColor(Color.parseColor("#f6d125"));
			for (int i = 0; i < bookViewList.size(); i++) {
				MeetingManaBean bean = bookViewList.get(i);
				setHasBookTimeColor(canvas, radius, bean.begin, bean.end, mPaint);
			}
		}
	}

	private void setHasBookTimeColor(Canvas canvas, int radius, int forIndex, int forIndex1, Paint mPaint) {
		// Slots are scaled with truncating integer division, e.g. mWidth 721 and begin 48 give 720
		// * 48 / 144 = 240 px; the 3-px top and bottom inset keeps the segment inside the outline.
		RectF rect = new RectF((mWidth - 1) * forIndex / progressIndex, 3, (mWidth - 1) * forIndex1 / progressIndex, mHeight - 3);
		//一整个不需要设置圆角,如果跟前或跟后相连且在边角需要设置，否则不需要设置
		if (!(forIndex1 == progressIndex || forIndex == 0)) {
			canvas.drawRect(rect, mPaint);
		} else {
			canvas.drawRoundRect(rect, radius, radius, mPaint);
		}

	}

	private void setFreeTimeColor() {

	}

	private void paintText(Canvas canvas) {
		mPaint.setColor(Color.parseColor("#888888"));
		mPaint.setTextSize(20f);
		// Labels sit at 0, 1/3, 1/2, 5/6 and 11/12 of the width, e.g. x = 0, 240, 360, 600 and 660
		// for a 720-px view, all on baseline y = 60, the bottom of the measured height.
		canvas.drawText(timeListIndex.get(0), 0, mHeight * 2, mPaint);
		canvas.drawText(timeListIndex.get(1), preT * 8 * mWidth / progressIndex, mHeight * 2, mPaint);
		canvas.drawText(timeListIndex.get(2), preT * 12 * mWidth / progressIndex, mHeight * 2, mPaint);
		canvas.drawText(timeListIndex.get(3), preT * 20 * mWidth / progressIndex, mHeight * 2, mPaint);
		canvas.drawText(timeListIndex.get(4), preT * 22 * mWidth / progressIndex, mHeight * 2, mPaint);
	}

	private int dipToPx(int dip) {
		float density = getContext().getResources().getDisplayMetrics().density;
		// Rounds half away from zero, e.g. -3 dip at density 1.5 gives -4.5 - 0.5 = -5.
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
			// An UNSPECIFIED width becomes 0, which puts every segment and label at x = 0.
			mWidth = 0;
		}
		preIndex = mWidth / progressIndex;
		if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
			mHeight = dipToPx(20);
		} else {
			mHeight = heightSize;
		}
		// Whatever the spec chose, the bar height ends at 30 px, and the measured height doubles
		// it for the label row.
		mHeight =30;
		setMeasuredDimension(mWidth, mHeight * 2);
	}

	public void setBookViewList(List<MeetingManaBean> bookViewList) {
		// Stores the caller's list itself, so later changes to it appear on the next draw. It must
		// not be null, since drawing calls size() on it. postInvalidate lets this be called from a
		// worker thread.
		this.bookViewList = bookViewList;
		postInvalidate();
	}
}
