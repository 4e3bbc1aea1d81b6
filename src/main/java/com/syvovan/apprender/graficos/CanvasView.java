package com.syvovan.apprender.graficos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Drawing surface for a signature: the finger's strokes are drawn in black over a transparent
 * canvas, so a background set with setBackground (a previously saved signature) shows beneath them.
 * Lifting the finger raises upTouch on the listener.
 */
public class CanvasView extends View {
    private final Path path = new Path();
    private final Paint paint = new Paint();
    private final CanvasTouchListener listener;

    public CanvasView(Context context, CanvasTouchListener listener) {
        super(context);
        this.listener = listener;
        // Fills the parent it is added to, so the whole area takes strokes.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                listener.upTouch();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * Removes every stroke. The background is left to the caller.
     */
    public void clearCanvas() {
        path.reset();
        invalidate();
    }
}
