/*
 * Draws a round call button: a pie-shaped arc fills clockwise from the top as progress grows, and
 * a slightly smaller circle covers it so only a ring of the arc shows around the edge. The
 * circle's colour follows the current State set through setState. Its shadow switches to the
 * pressed colour between a touch down and the matching up or cancel. setProgress and updateArcPath
 * build a new Path from the view's current size, so they must run after layout for the arc to
 * appear; onDraw only paints the stored path.
 */
package com.brirotra.apps.speakeasyproto.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.brirotra.apps.speakeasyproto.R;

public class CircleCallView extends FrameLayout {

    private State state = State.NORMAL;

    /**
     * Fraction of the half-width removed from the circle's radius, which leaves that much of the
     * arc visible as a ring; ccvBorderWidthPercent overrides it.
     */
    private float insetRatio = 0.05f;
    private Paint normalPaint;
    private Paint progressPaint;
    private Paint activePaint;
    private Paint arcPaint;
    private int shadowColor;
    private int pressedShadowColor;
    private float shadowRadius;
    private Path arcPath;


    public enum State {
        NORMAL, PROGRESS, ACTIVE
    }

    public CircleCallView(Context context) {
        super(context);
        initView(null);
    }

    public CircleCallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public CircleCallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircleCallView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(attrs);
    }

    private void initView(AttributeSet attrs){
        // A FrameLayout skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
        // setShadowLayer on drawn shapes needs software rendering on older platform versions, so
        // the whole view is drawn without hardware acceleration.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        shadowColor = ContextCompat.getColor(getContext(), R.color.circle_shadow);
        pressedShadowColor = ContextCompat.getColor(getContext(), R.color.circle_shadow_pressed);

        shadowRadius = getResources().getDimension(R.dimen.circle_shadow_radius);
        arcPath = new Path();

        int mainColor = ContextCompat.getColor(getContext(), R.color.blue_default);
        int arcColor = ContextCompat.getColor(getContext(), R.color.orange_default);
        int progressColor = ContextCompat.getColor(getContext(), R.color.yellow);
        int activeColor = ContextCompat.getColor(getContext(), R.color.green_valid);

        if(attrs != null){
            // inflate view class from XML using custom attributes
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    new int[]{R.attr.ccvColor, R.attr.ccvBorderColor, R.attr.ccvBorderColorActive,
                            R.attr.ccvBorderColorProgress, R.attr.ccvBorderWidthPercent});
            // Indices follow the order of the attribute array above; each read falls back to the
            // resource colour loaded just before.
            mainColor = a.getColor(0, mainColor);
            arcColor = a.getColor(1, arcColor);
            activeColor = a.getColor(2, activeColor);
            progressColor = a.getColor(3, progressColor);
            insetRatio = a.getFloat(4, insetRatio);
            a.recycle();
        }

        normalPaint = new Paint();
        normalPaint.setColor(mainColor);
        normalPaint.setStyle(Paint.Style.FILL);

        arcPaint = new Paint();
        arcPaint.setColor(arcColor);
        arcPaint.setStyle(Paint.Style.FILL);

        progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.FILL);

        activePaint = new Paint();
        activePaint.setColor(activeColor);
        activePaint.setStyle(Paint.Style.FILL);

        // Starts with the unpressed shadow; the arc paint never gets one, so only the circle casts
        // a shadow.
        applyShadow(false);
    }

    private void applyShadow(boolean active){
        normalPaint.setShadowLayer(shadowRadius, 0, 0, active ? pressedShadowColor : shadowColor);
        progressPaint.setShadowLayer(shadowRadius, 0, 0, active ? pressedShadowColor : shadowColor);
        activePaint.setShadowLayer(shadowRadius, 0, 0, active ? pressedShadowColor : shadowColor);
    }

    public void setProgress(long value, long max){
        // Guards the division: a max of 0 or less gives no arc. For value 30 and max 120 the
        // progress is 0.25.
        float progress = max > 0 ? ((float) value)/max : 0;
        updateArcPath(progress);
        invalidate();
    }

    public void setState(State state){
        this.state = state;
        invalidate();
    }

    private Paint getPaint(){
        return state == State.PROGRESS ? progressPaint : state == State.ACTIVE ? activePaint : normalPaint;
    }

    public void updateArcPath(float progress) {
        arcPath = new Path();

        // For a partial sweep the path starts at the centre, so closing it fills a pie wedge
        // rather than the segment cut off by a chord; at 0 or at 1 and above, no centre point is
        // added.
        if (progress > 0 && progress < 1) {
            arcPath.moveTo(getWidth()/2, getHeight()/2);
        }
        // The sweep runs clockwise from -90 degrees, the top; 0.25 gives 90 degrees, ending at the
        // right side. Values above 1 give sweeps past a full turn.
        float range = 360f * progress;
        arcPath.arcTo(new RectF(0, 0, getWidth(), getHeight()), -90, range);
        arcPath.close();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The pressed shadow lasts until up or cancel, but those events only arrive if the super
        // call consumes the down, which View does when the view is clickable.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            applyShadow(true);
            invalidate();
        } else if ((MotionEvent.ACTION_UP == event.getAction()) || (MotionEvent.ACTION_CANCEL == event.getAction())) {
            applyShadow(false);
            invalidate();
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The arc is painted first so the circle covers all of it but the outer ring.
        canvas.drawPath(arcPath, arcPaint);
        // getWidth()/2 is integer division done before the float multiply; width 200 with ratio
        // 0.05 gives radius 95, leaving a 5-pixel ring. The radius depends on width only.
        canvas.drawCircle(getWidth()/2, getHeight()/2, (getWidth()/2) * (1 - insetRatio), getPaint());
    }
}
