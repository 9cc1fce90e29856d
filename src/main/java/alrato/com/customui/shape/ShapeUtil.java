/*
 * Builds solid-colour GradientDrawable backgrounds with rounded corners, optionally with a border.
 * Both the corner radius and the stroke width are passed to GradientDrawable exactly as given,
 * with no unit conversion here.
 */
package alrato.com.customui.shape;

import android.graphics.drawable.GradientDrawable;

public class ShapeUtil {
    /**
     * 圆角矩形
     */
    public static GradientDrawable getBackgroundDrawable(int color, float dp) {
        //圆角矩形
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp);

        return shape;
    }


    /**
     * 圆角矩形 带边框
     */
    public static GradientDrawable getBackgroundDrawable(int color, float dp, int widthDp, int strokeColor) {
        //圆角矩形
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp);
        // The stroke is drawn along the rounded outline, so the border follows the same corner
        // radius set just above.
        shape.setStroke(widthDp, strokeColor);

        return shape;
    }

}
