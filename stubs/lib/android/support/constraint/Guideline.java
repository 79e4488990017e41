// Stand-in for the constraint layout library's Guideline: an invisible line at a percent of its ConstraintLayout.
package android.support.constraint;

import android.content.Context;
import android.view.View;

public class Guideline extends View {

    /**
     * Unlike the library's Guideline, which makes itself GONE, this one stays visible.
     */
    public Guideline(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}
