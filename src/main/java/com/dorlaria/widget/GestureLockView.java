package com.dorlaria.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of points to draw a gesture on. Points are numbered 0..8 row by row; a gesture is the sequence of
 * points the finger touched, each at most once (e.g. "0125"). When the finger is lifted the listener gets it.
 */
public class GestureLockView extends View {

    public interface OnGestureListener {
        void onGestureFinish(String gesture);
    }

    private final List<Integer> points = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnGestureListener listener;
    private boolean error = false;
    private float fingerX = -1, fingerY = -1;

    public GestureLockView(Context context) {
        super(context);
    }

    public GestureLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnGestureListener(OnGestureListener listener) {
        this.listener = listener;
    }

    /** Shows the drawn gesture in red (a refused one) or in blue. */
    public void setError(boolean error) {
        this.error = error;
        invalidate();
    }

    /** Removes the drawn gesture. */
    public void clear() {
        points.clear();
        error = false;
        fingerX = fingerY = -1;
        invalidate();
    }

    private float cellSize() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    /** Centre of point {@code index} (0..8) in the view's coordinates: x, y. */
    public float[] pointCenter(int index) {
        float cell = cellSize();
        float left = (getWidth() - cell * 3) / 2f;
        float top = (getHeight() - cell * 3) / 2f;
        return new float[]{left + (index % 3) * cell + cell / 2f, top + (index / 3) * cell + cell / 2f};
    }

    /** The point within reach of (x, y), or -1. */
    private int pointAt(float x, float y) {
        float radius = cellSize() * 0.35f;
        for (int i = 0; i < 9; i++) {
            float[] c = pointCenter(i);
            float dx = x - c[0], dy = y - c[1];
            if (dx * dx + dy * dy <= radius * radius) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clear();
                // fall through: the first point may be under the finger already
            case MotionEvent.ACTION_MOVE:
                int p = pointAt(event.getX(), event.getY());
                if (p >= 0 && !points.contains(p)) {
                    points.add(p);
                }
                fingerX = event.getX();
                fingerY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                fingerX = fingerY = -1;
                invalidate();
                if (!points.isEmpty() && listener != null) {
                    StringBuilder gesture = new StringBuilder();
                    for (int i : points) {
                        gesture.append(i);
                    }
                    listener.onGestureFinish(gesture.toString());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clear();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = cellSize();
        int color = error ? Color.parseColor("#E53935") : Color.parseColor("#1E88E5");
        paint.setStrokeWidth(cell * 0.04f);
        for (int i = 0; i < 9; i++) {
            float[] c = pointCenter(i);
            boolean on = points.contains(i);
            paint.setStyle(on ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(on ? color : Color.GRAY);
            canvas.drawCircle(c[0], c[1], cell * (on ? 0.15f : 0.3f), paint);
        }
        paint.setColor(color);
        for (int i = 1; i < points.size(); i++) {
            float[] a = pointCenter(points.get(i - 1));
            float[] b = pointCenter(points.get(i));
            canvas.drawLine(a[0], a[1], b[0], b[1], paint);
        }
        if (!points.isEmpty() && fingerX >= 0) {
            float[] last = pointCenter(points.get(points.size() - 1));
            canvas.drawLine(last[0], last[1], fingerX, fingerY, paint);
        }
    }
}
