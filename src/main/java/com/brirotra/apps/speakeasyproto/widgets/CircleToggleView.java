/*
 * Draws one circle in the view's centre, filled when active and as an outline when not. setActive
 * switches between the two and requests a redraw. Both paints use the same colour, and the stroke
 * width comes from a dimension resource.
 */
package com.brirotra.apps.speakeasyproto.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.brirotra.apps.speakeasyproto.R;

public class CircleToggleView extends FrameLayout {

    private Paint fillPaint;
    private Paint strokePaint;
    private float strokeWidth;
    /**
     * Every constructor sets this to true, so the circle starts filled.
     */
    private boolean active;

    public CircleToggleView(Context context) {
        super(context);
        active = true;
        initPaints(null);
    }

    public CircleToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        active = true;
        initPaints(attrs);
    }

    public CircleToggleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        active = true;
        initPaints(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircleToggleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        active = true;
        initPaints(attrs);
    }

    private void initPaints(AttributeSet attrs){
        // Needed for a FrameLayout to call onDraw at all.
        setWillNotDraw(false);

        strokeWidth = getResources().getDimension(R.dimen.circle_dash_height);

        fillPaint = new Paint();
        fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.blue_default));
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.blue_default));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
    }

    public void setActive(boolean active){
        this.active = active;
        invalidate();
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The radius is half the width minus the stroke width, and the filled case uses the same
        // radius. For width 100 and stroke 4 that is 46; the outline, centred on that radius,
        // reaches 48 and stays inside the view.
        canvas.drawCircle(getWidth()/2, getHeight()/2, (getWidth()/2) - strokeWidth, active ?  fillPaint : strokePaint);
    }
}
