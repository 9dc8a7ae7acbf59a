/*
 * Draws a verification code as an image: each character is placed one text size apart with a
 * random left shift, over a background color, and six random lines are drawn on top. Colors, text
 * size and padding come from XML attributes, with fixed defaults. setCode stores the string and
 * requests a redraw, and nothing is painted while the code is empty.
 */
package com.zaltanix.ship.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.zaltanix.ship.R;

import java.util.Random;

public class ImageCodeView extends View {

    private static final int DEFAULT_LINE_COUNT = 6;
    private static final int DEFAULT_TEXT_SIZE = 14;
    private static final int DEFAULT_LINE_COLOR = Color.parseColor("#385D72");
    private static final int DEFAULT_TEXT_COLOR = Color.parseColor("#385D72");
    private static final int DEFAULT_BACKGROUND = Color.parseColor("#F8FEED");

    /**
     * 验证码
     */
    private String code = "";
    /**
     * 字符左侧随机偏移范围
     */
    private float rangePadding;
    /**
     * 文字内边距
     */
    private float textPadding;
    /**
     * 验证码线条颜色
     */
    private int lineColor;
    /**
     * 验证码文字大小
     */
    private float textSize;
    /**
     * 验证码文字颜色
     */
    private int textColor;
    /**
     * 验证码背景
     */
    private int background;
    /**
     * 随机类
     */
    private Random random;


    public ImageCodeView(Context context) {
        super(context);
        getAttribute(context, null);
    }

    public ImageCodeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        getAttribute(context, attrs);
    }

    public ImageCodeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getAttribute(context, attrs);
    }

    public ImageCodeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        getAttribute(context, attrs);
    }

    private void getAttribute(Context context, AttributeSet attrs) {
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ImageCodeView);

        textColor = attributes.getColor(R.styleable.ImageCodeView_textColor, DEFAULT_TEXT_COLOR);

        // getDimension returns the default unchanged, so 14 is used as pixels without unit
        // conversion.
        textSize = attributes.getDimension(R.styleable.ImageCodeView_textSize, DEFAULT_TEXT_SIZE);

        lineColor = attributes.getColor(R.styleable.ImageCodeView_lineColor, DEFAULT_LINE_COLOR);

        background = attributes.getColor(R.styleable.ImageCodeView_background, DEFAULT_BACKGROUND);

        textPadding = attributes.getDimension(R.styleable.ImageCodeView_textPadding, 0);

        attributes.recycle();

        random = new Random();
        //字符左侧随机偏移范围
        rangePadding = textSize / 3;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An empty or null code draws nothing at all, not even the background.
        if (TextUtils.isEmpty(code)) return;
        //设置验证码背景
        canvas.drawColor(background);
        final Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        for (int index = 0; index < code.length(); index++) {
            // The font's top metric is negative, so subtracting it puts the tallest glyph's top at
            // textPadding; a top of -11 with a padding of 4 gives a baseline of 15.
            int offsetY = randomPaddingTop() - (int) paint.getFontMetrics().top;
            // The left edge is textPadding plus index times textSize plus a random shift, so
            // characters advance by one text size each.
            int left = randomPaddingLeft(index);
            canvas.drawText(code.charAt(index) + "", left, offsetY, paint);
        }

        //绘制线条
        for (int i = 0; i < DEFAULT_LINE_COUNT; i++) {
            // Lines are drawn after the text because drawLine switches the shared paint to the
            // line color and stroke width.
            drawLine(canvas,paint);
        }
    }

    public void setCode(String code) {
        this.code = code;
        invalidate();
    }


    /**
     * 划线
     */
    private void drawLine(Canvas canvas, Paint paint) {
        // Random.nextInt needs positive bounds, so the view must have a non-zero width and height
        // when it draws.
        int width = getWidth();
        int height = getHeight();
        Random random = new Random();
        int startX = random.nextInt(width);
        int startY = random.nextInt(height);
        int stopX = random.nextInt(width);
        int stopY = random.nextInt(height);
        // The stroke scales with the text: 42 pixels gives 1.4.
        paint.setStrokeWidth(textSize / 30);
        paint.setColor(lineColor);
        canvas.drawLine(startX, startY, stopX, stopY, paint);
    }

    /**
     * 获取顶部padding
     */
    private int randomPaddingTop() {
        // The vertical offset is the fixed text padding, truncated to whole pixels, with no random
        // part.
        return (int) textPadding;
    }

    /**
     * 获取第index个字符的左侧位置（含随机偏移）
     */
    private int randomPaddingLeft(int index) {
        int left = (int) (textPadding + index * textSize + random.nextInt((int) this.rangePadding));
        return left;
    }

}
