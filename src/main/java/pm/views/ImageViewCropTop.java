package pm.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Fills its frame with the image, scaled to cover both sides, and crops what is left over from
 * the bottom and the right, so the top of a cover (its masthead) stays in view.
 */
public class ImageViewCropTop extends ImageView {

    public ImageViewCropTop(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        if (getDrawable() != null && getDrawable().getIntrinsicWidth() > 0 && getDrawable().getIntrinsicHeight() > 0) {
            float scale = Math.max((float) (r - l) / getDrawable().getIntrinsicWidth(),
                    (float) (b - t) / getDrawable().getIntrinsicHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale, 0, 0);
            setImageMatrix(matrix);
        }
        return super.setFrame(l, t, r, b);
    }
}
