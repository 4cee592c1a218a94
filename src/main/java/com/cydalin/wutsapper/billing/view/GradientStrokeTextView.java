/*
 * Draws its text twice on every frame: first as an outline in one solid colour, then filled with a
 * left-to-right three-colour gradient on top. Both passes reuse the view's own text Paint,
 * switching its style and shader before each call to the parent's onDraw, so the Paint is left in
 * FILL with the gradient shader afterwards.
 */
package com.cydalin.wutsapper.billing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

/**
 * 渐变外描边TextView
 */
public class GradientStrokeTextView extends androidx.appcompat.widget.AppCompatTextView {
    private float strokeWidth = 5; // 描边宽度
    private int strokeColor = Color.parseColor("#FFD83A"); // 描边颜色
    private int[] gradientColors = {Color.parseColor("#FF3A5E"), Color.parseColor("#FF2739"), Color.parseColor("#FF6736")}; // 渐变色数组

    public GradientStrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = this.getPaint();
        paint.setStyle(Paint.Style.STROKE); // 设置为空心
        paint.setStrokeWidth(strokeWidth); // 设置描边宽度

        // 描边渐变
        paint.setShader(new LinearGradient(0, 0, getWidth(), 0, strokeColor, strokeColor, Shader.TileMode.CLAMP));
        // The outline is drawn first so the fill drawn next covers the inner half of the stroke,
        // leaving only its outer part visible.
        super.onDraw(canvas); // 外描边

        paint.setStyle(Paint.Style.FILL); // 设置文字填充

        // 文字内容渐变
        paint.setShader(new LinearGradient(0, 0, getWidth(), 0, gradientColors, null, Shader.TileMode.CLAMP));
        // The gradient spans x from 0 to getWidth(), the whole view rather than the text bounds;
        // with a null positions array the three colours are evenly spaced.
        super.onDraw(canvas); // 填充文字部分
    }
}
