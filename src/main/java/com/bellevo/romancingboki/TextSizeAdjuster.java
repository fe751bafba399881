/*
 * Picks a font size for a TextView by growing its current size one pixel at a time while the text
 * still fits, capped at MAX_TEXT_SIZE, then sets it in pixels plus an optional padding. Width and
 * height are measured with one shared static Paint using the font loaded through AssetManager, so
 * AssetManager must be set before the first measurement. Sizes only grow: text that already
 * overflows keeps its current size.
 */
package com.bellevo.romancingboki;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

public class TextSizeAdjuster {

    public static AssetManager AssetManager;
    private static final float MIN_TEXT_SIZE = 6.0f;
    private static Float MAX_TEXT_SIZE = 200.0f;
    private static float NUM_HEIGHT = 0;
    static Paint _paint = null;

    public static void setHeight(TextView textView){
        // Only the first nonzero measured height is kept; while the view reports 0, the next call
        // measures again.
        if(NUM_HEIGHT != 0.0) return;

        NUM_HEIGHT = textView.getMeasuredHeight();
    }

    // 文字列が幅と高さに収まる間テキストサイズを大きくし、paddingを加えて設定
    public static void adjusteTextSizeByWidth(TextView textView, int availableWidth, int availableHeight, String text){
        adjusteTextSizeByWidth(textView, availableWidth, availableHeight,text, 0);
    }
    public static void adjusteTextSizeByWidth(TextView textView, int availableWidth, int availableHeight, String text, int padding){

        float textSize = textView.getTextSize();

        if(MAX_TEXT_SIZE == null) MAX_TEXT_SIZE = textSize;

        // Example: starting at 20 px, if 34 fits and 35 does not, the loop stops at 34 and the
        // view gets 34 plus padding, so padding can push the size past the fit or the cap.
        while (availableWidth > TextSizeAdjuster.getTextWidth(textSize + 1, text)
                &&availableHeight > TextSizeAdjuster.getTextHeight(textSize + 1,text)){
            textSize++;
            if(textSize >= MAX_TEXT_SIZE){
                textSize = MAX_TEXT_SIZE;
                break;
            }
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + padding );

    }

    public static int getHeight(TextView textView){
        return (int)getTextHeight(textView.getTextSize(),textView.getText().toString());
    }

    public static int getWidth(TextView textView){
        return (int)getTextWidth(textView.getTextSize(),textView.getText().toString());
    }

    public static void adjusteTextSize(TextView view, String text, Context context){
        adjusteTextSize(view,text,0,context);
    }

    public static void adjusteTextSize(TextView view, String text, int padding, Context context){
        float textSize = view.getTextSize();

        if(MAX_TEXT_SIZE == null) MAX_TEXT_SIZE = textSize;

        // Only the view's measured width limits the size here; height is not checked.
        while (view.getMeasuredWidth() > getTextWidth(textSize + 1, text)){
            textSize++;
            if(textSize >= MAX_TEXT_SIZE){
                textSize = MAX_TEXT_SIZE;
                break;
            }
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize + padding ));

    }

    static void initPaint() {

        if(_paint == null){
            _paint = new Paint();
            _paint.setTypeface(Typeface.createFromAsset(TextSizeAdjuster.AssetManager, Const.FamiconFont));
        }
    }

    static float getTextWidth(float textSize,String text) {
        initPaint();
        _paint.setTextSize(textSize);
        return _paint.measureText(text);
    }

    static float getTextHeight(float textSize,String text) {

        // Empty or null text reports height 1 without measuring, so the height test in
        // adjusteTextSizeByWidth passes whenever availableHeight exceeds 1.
        if(text == null|| text.length() == 0) return 1;

        initPaint();
        _paint.setTextSize(textSize);

        Rect bounds = new Rect();

        // The bounds cover the drawn glyphs, so the height depends on which characters are in
        // text, not only on the size.
        _paint.getTextBounds(text, 0 , text.length(),bounds);

        return bounds.height();
    }

}
