/*
 * Draws the text layout once in stroke style, then lets the normal TextView draw fill the text on
 * top of it.
 */
package com.garsavik.foundation.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws a white outline around its text, under the text itself.
 */
public class StrokedTextView extends TextView {
    public StrokedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StrokedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StrokedTextView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        // With no layout yet there is nothing to outline, but the normal draw below still runs.
        if (layout != null) {
            TextPaint paint = getPaint();
            // The paint is shared with the normal draw, so its colour is saved here, and both
            // style and colour are put back before super.onDraw.
            int color = paint.getColor();
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is 3 dp: on a density-2 screen that is 6 px, half of which falls outside
            // the glyph edge.
            paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
            paint.setColor(Color.WHITE);
            canvas.save();
            // Moves the origin to where TextView places its text, so the outline lines up with the
            // fill.
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            layout.draw(canvas);
            canvas.restore();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
        }
        super.onDraw(canvas);
    }
}
