/*
 * Draws a filled disc with optional centred text and turns a press-and-hold into a timed progress
 * ring around it. ACTION_DOWN starts a CountDownTimer whose ticks write a 0–1 fraction into
 * progress and redraw. An early release goes through stop(), which clears the ring and reports
 * cancel; when the timer runs out it sets isEnd and reports end through the same method. The isEnd
 * flag and the timer field are the state shared by the touch handler, the timer callbacks and
 * reset(), and the ring's bounding rectangle is cached until the next size change.
 */
package com.zaltanix.ship.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zaltanix.ship.R;
import com.zaltanix.ship.util.AndroidUtil;

public class LongClickProgressBar extends View {
    private static final int DEFAULT_PROGRESS_WIDTH = 3;
    private static final int DEFAULT_DIVIDER_WIDTH = 3;
    private static final int DEFAULT_ANIMATE_TIME = 3;
    private static final String TAG = "LongClickProgressBar";

    // 进度环宽度
    private float progressWidth;
    // 分割线宽度
    private float dividerWidth;

    //动画持续时长
    private int animateTime;
    //进度环颜色
    private int color;
    //进度百分比
    private float progress;
    // 动画是否结束
    private boolean isEnd = false;
    // 中心文字
    private String text;
    // 文字颜色
    private int textColor;
    // 文字大小
    private float textSize;


    private static final int DEFAULT_TEXT_COLOR = Color.parseColor("#FFFFFF");
    public static final int DEFAULT_TEXT_SIZE = 14;
    private static final int DEFAULT_COLOR = Color.parseColor("#4090EC");

    /**
     * Non-null only from a press until stop(); the release branch of onTouchEvent uses this to
     * tell whether a hold is still timing.
     */
    private CountDownTimer timer;
    private OnLongClick listener = null;
    private RectF rect = null;
    private int minMove;
    private float x,y;

    /**
     * Callbacks for one hold: start() on the press, then cancel() on an early release or end()
     * when the full time has elapsed.
     */
    public interface OnLongClick {
        void start();

        void cancel();

        void end();
    }


    public LongClickProgressBar(Context context) {
        super(context);
        getAttribute(context, null);
    }

    public LongClickProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        getAttribute(context, attrs);
    }

    public LongClickProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getAttribute(context, attrs);
    }

    public LongClickProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        getAttribute(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The disc is sized from the shorter side and centred in the view. With a 100×80 view,
        // ring width 3 and divider 3, radius = 40 - 3 - 3 = 34 at (50, 40), which leaves a gap
        // between disc and ring.
        int finalWidth = getTotalWidth();
        int width = getWidth();
        int height = getHeight();
        float radius = finalWidth / 2 - progressWidth - dividerWidth;
        float center_width = width / 2;
        float center_height = height / 2;
        //绘制圆形背景
        canvas.drawCircle(center_width, center_height, radius, getCirclePaint());
        //绘制中心文字
        if (!TextUtils.isEmpty(text)) {
            Paint mPaint = getTextPaint();
            float textWidth = mPaint.measureText(text, 0, text.length());
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            int textHeight = (int) Math.ceil(fm.descent - fm.ascent);
            // Centred horizontally by the measured width. The baseline sits a quarter of the font
            // height below centre, for example 5 px for a 20 px font height, to approximate
            // vertical centring.
            canvas.drawText(text, center_width - textWidth / 2
                    , center_height + (float) textHeight / 4, getTextPaint());
        }
        //绘制进度环
        if (progress > 0) {
            // Starts at 12 o'clock (-90°) and sweeps clockwise, so progress 0.5 draws a half ring.
            // In the 100×80 example the rect spans 13..87 by 3..77, a circle of radius 37.
            canvas.drawArc(getRect(), -90, progress * 360, false, getRingPaint());
        }

    }

    /**
     * 获取控件外径大小
     *
     * @return 返回较小值
     */
    private int getTotalWidth() {
        final int width = getWidth();
        final int height = getHeight();
        return width > height ? height : width;
    }

    private Paint getCirclePaint() {
        Paint mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        return mPaint;
    }

    private Paint getRingPaint() {
        Paint mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setStrokeWidth(progressWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);  // 消除锯齿
        return mPaint;
    }

    private Paint getTextPaint() {
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(textSize);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(textColor);
        return mPaint;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Drops the cached ring bounds so getRect() recomputes them for the new size.
        rect = null;
    }

    /**
     * Built from the size at the first call after each resize and reused until the next one. It is inset by the ring
     * width on the shorter axis and centred on the longer one, so the arc stays a circle.
     */
    private RectF getRect() {
        if (null == rect) {
            int finalWidth = getTotalWidth();
            int width = getWidth();
            int height = getHeight();
            if (getWidth() > getHeight()) {
                rect = new RectF();
                rect.left = width / 2 - finalWidth / 2 + progressWidth;
                rect.top = progressWidth;
                rect.right = width / 2 + finalWidth / 2 - progressWidth;
                rect.bottom = height - progressWidth;
                return rect;
            } else {
                rect = new RectF();
                rect.left = progressWidth;
                rect.top = height / 2 - finalWidth / 2 + progressWidth;
                rect.right = width - progressWidth;
                rect.bottom = height / 2 + finalWidth / 2 - progressWidth;
                return rect;
            }
        } else {
            return rect;
        }
    }

    private void setProgress(float progress) {
        this.progress = progress;
        Log.i(TAG, "onTouchEvent-setProgress: progress" + progress);
        invalidate();
    }

    private void stop() {
        Log.i(TAG, "onTouchEvent-onStop");
        // An early release leaves isEnd false, so the ring is cleared and cancel() is reported.
        // After the timer finishes isEnd is true, so end() is reported and the flag is cleared,
        // letting the next press start again.
        if (!isEnd) {
            setProgress(0);
            if (null != listener) {
                listener.cancel();
            }
        } else {
            if (null != listener) {
                isEnd = false;
                listener.end();
            }
        }
        // Clearing the field is what marks the hold as over for onTouchEvent.
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    private void getAttribute(Context context, AttributeSet attrs) {
        // Attributes are read by position in the styleable array: 0 time, 1 colour, 2 divider, 3
        // ring width, 4 text, 5 text colour, 6 text size.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LongClickProgressBar);
        // 文字颜色
        textColor = typedArray.getColor(5, DEFAULT_TEXT_COLOR);
        // 文字大小
        textSize = typedArray.getDimension(6, DEFAULT_TEXT_SIZE);
        // 进度条颜色
        color = typedArray.getColor(1, DEFAULT_COLOR);

        // 进度条宽度
        progressWidth = typedArray.getDimension(3,
                DEFAULT_PROGRESS_WIDTH);

        //分割线宽度

        dividerWidth = typedArray.getDimension(2, DEFAULT_DIVIDER_WIDTH);

        // The attribute is in seconds and is stored as milliseconds, so the default 3 becomes
        // 3000.
        animateTime = typedArray.getInt(0,
                DEFAULT_ANIMATE_TIME) * 1000;

        text=typedArray.getString(4);
        typedArray.recycle();

        // Being clickable makes the inherited onTouchEvent consume ACTION_DOWN, so the matching
        // ACTION_UP or ACTION_CANCEL is delivered here.
        setClickable(true);


        minMove = AndroidUtil.dip2px(context, progressWidth);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Presses are ignored while isEnd is set, that is, between the timer finishing and
                // the flag being cleared in stop() or reset().
                if (!isEnd) {
                    x = event.getX();
                    y = event.getY();
                    timer = new CountDownTimer(animateTime, 20) {
                        @Override
                        public void onTick(long l) {
                            // onTick receives the milliseconds remaining and fires about every 20
                            // ms. With 3000 ms total and 1500 left, progress = 1500 / 3000 = 0.5.
                            setProgress((float) (animateTime - l) / animateTime);
                        }

                        @Override
                        public void onFinish() {
                            // isEnd must be set before stop() so that stop() takes its completion
                            // branch instead of clearing the ring.
                            isEnd = true;
                            stop();
                        }
                    };
                    timer.start();
                    if (null != listener) {
                        listener.start();
                    }
                }


                break;
            // Releasing after completion finds the timer already dropped, so nothing more is
            // reported and the ring stays filled.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (null != timer) {
                    stop();
                }

                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * With isEnd false this clears the ring and reports cancel() even when no hold is in progress.
     * Afterwards the flag is cleared so presses are accepted again.
     */
    public void reset() {
        stop();
        isEnd = false;
    }

    public void setLongClickListener(OnLongClick longClickListener) {
        this.listener = longClickListener;
    }
}
