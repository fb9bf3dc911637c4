/*
 * Draws a filled circle with a border of a separate colour in the view's centre. The fill colour,
 * border colour and border width come from XML attributes when given and from resources otherwise.
 * initPaints builds the paints once, and every draw reuses them.
 */
package com.brirotra.apps.speakeasyproto.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.brirotra.apps.speakeasyproto.R;

public class CircleView extends FrameLayout {

    private Paint fillPaint;
    private Paint strokePaint;
    /**
     * Whole pixels, taken from either the dimension resource or cvBorderWidth.
     */
    private int strokeWidth;

    public CircleView(Context context) {
        super(context);
        initPaints(null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(attrs);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints(attrs);
    }

    private void initPaints(AttributeSet attrs){
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        int colorFill = ContextCompat.getColor(getContext(), R.color.blue_default);
        int colorStroke = ContextCompat.getColor(getContext(), R.color.grey_default_light);

        strokeWidth = getResources().getDimensionPixelSize(R.dimen.circle_dash_height);

        // Indices match the order of the attribute array; any missing attribute keeps the resource
        // default read above.
        if(attrs != null){
            // inflate view class from XML using custom attributes
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    new int[]{R.attr.cvColor, R.attr.cvBorderColor, R.attr.cvBorderWidth});
            colorFill = a.getColor(0, colorFill);
            colorStroke = a.getColor(1, colorStroke);
            strokeWidth = a.getDimensionPixelSize(2, strokeWidth);
            a.recycle();
        }

        fillPaint = new Paint();
        fillPaint.setColor(colorFill);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setColor(colorStroke);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Fill and border share one radius, half the width minus the border width; the border is
        // drawn second so it sits over the fill's edge. Width 120 with border 6 gives radius 54,
        // with the border spanning 51 to 57 pixels from the centre.
        canvas.drawCircle(getWidth()/2, getHeight()/2, (getWidth()/2) - strokeWidth, fillPaint);
        canvas.drawCircle(getWidth()/2, getHeight()/2, (getWidth()/2) - strokeWidth, strokePaint);
    }
}
