/*
 * Draws a grey dashed horizontal line across the vertical middle of the view, 3 pixels thick, with
 * 5-pixel dashes and 5-pixel gaps.
 */
package alrato.com.customui.line;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DashLineView extends View {
    private Paint mPaint;

    public DashLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.parseColor("#BDBDBD"));
        mPaint.setStrokeWidth(3);
        mPaint.setPathEffect(new DashPathEffect(new float[]{5f, 5f}, 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division happens before the float conversion: a height of 7 gives y = 3.
        float y = (this.getHeight())/2;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        canvas.drawLine(0, y, this.getWidth(), y, mPaint);
    }
}
