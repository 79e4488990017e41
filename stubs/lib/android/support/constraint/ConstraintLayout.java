// Stand-in for the constraint layout library's ConstraintLayout: guidelines at percents, child edges tied to a guideline, a sibling or the parent, and a dimension ratio.
package android.support.constraint;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class ConstraintLayout extends ViewGroup {

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public static final int PARENT_ID = 0;
        public static final int UNSET = -1;
        public static final int HORIZONTAL = 0;
        public static final int VERTICAL = 1;

        public int topToTop = UNSET;
        public int bottomToBottom = UNSET;
        public int leftToLeft = UNSET;
        public int rightToRight = UNSET;
        public float guidePercent = UNSET;
        public int orientation = UNSET;
        // "width/height" as a number, e.g. "1.3333334", or as "W:H".
        public String dimensionRatio;

        float ratio;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /** Resolves the ratio string; call after setting the fields. */
        public void validate() {
            // A "W,16:9" or "H,16:9" prefix, which the library's ConstraintLayout accepts to pick
            // the side that follows the ratio, is not handled in this stub: Float.parseFloat
            // throws on it.
            ratio = 0;
            if (dimensionRatio != null) {
                int colon = dimensionRatio.indexOf(':');
                ratio = colon < 0 ? Float.parseFloat(dimensionRatio)
                        : Float.parseFloat(dimensionRatio.substring(0, colon)) / Float.parseFloat(dimensionRatio.substring(colon + 1));
            }
        }
    }

    public ConstraintLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                Rect frame = frameOf(child, width, height);
                child.measure(MeasureSpec.makeMeasureSpec(frame.width(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(frame.height(), MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                Rect frame = frameOf(child, r - l, b - t);
                child.layout(frame.left, frame.top, frame.right, frame.bottom);
            }
        }
    }

    // The child's box inside a parent of the given size.
    private Rect frameOf(View child, int width, int height) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        if (child instanceof Guideline) {
            if (lp.orientation == LayoutParams.VERTICAL) {
                int x = Math.round(lp.guidePercent * width);
                return new Rect(x, 0, x, height);
            }
            int y = Math.round(lp.guidePercent * height);
            return new Rect(0, y, width, y);
        }
        int[] h = span(child, lp.width, anchor(lp.leftToLeft, width, height, 0), anchor(lp.rightToRight, width, height, 2), width, true);
        int[] v = span(child, lp.height, anchor(lp.topToTop, width, height, 1), anchor(lp.bottomToBottom, width, height, 3), height, false);
        // This stub applies the ratio only when both sides are 0. The library also applies it when
        // just one side is 0 and derives that side from the other; here such a child simply fills
        // its constraints.
        if (lp.ratio > 0 && lp.width == 0 && lp.height == 0) {
            // Largest box of that ratio inside the constraints, centred.
            int w = h[1] - h[0];
            int hh = v[1] - v[0];
            if (w > hh * lp.ratio) {
                int fit = Math.round(hh * lp.ratio);
                h[0] += (w - fit) / 2;
                h[1] = h[0] + fit;
            } else {
                int fit = Math.round(w / lp.ratio);
                v[0] += (hh - fit) / 2;
                v[1] = v[0] + fit;
            }
        }
        return new Rect(h[0], v[0], h[1], v[1]);
    }

    // Position of one edge (0 left, 1 top, 2 right, 3 bottom) of the parent or of the sibling with that id; null when unset.
    private Integer anchor(int id, int width, int height, int edge) {
        if (id == LayoutParams.UNSET) {
            return null;
        }
        Rect frame = new Rect(0, 0, width, height);
        if (id != LayoutParams.PARENT_ID) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i).getId() == id) {
                    frame = frameOf(getChildAt(i), width, height);
                }
            }
        }
        return edge == 0 ? frame.left : edge == 1 ? frame.top : edge == 2 ? frame.right : frame.bottom;
    }

    // Start and end on one axis: MATCH_PARENT fills the parent, 0 fills the constraints, any other size is centred between them.
    private int[] span(View child, int size, Integer start, Integer end, int parentSize, boolean horizontal) {
        if (size == LayoutParams.MATCH_PARENT) {
            return new int[] {0, parentSize};
        }
        // Margins from MarginLayoutParams are ignored here, unlike the library, which moves
        // constrained edges in by their margins.
        int from = start != null ? start : 0;
        int to = end != null ? end : parentSize;
        if (size == 0) {
            return new int[] {from, to};
        }
        if (size == LayoutParams.WRAP_CONTENT) {
            int spec = MeasureSpec.makeMeasureSpec(Math.max(0, to - from), MeasureSpec.AT_MOST);
            child.measure(spec, spec);
            size = horizontal ? child.getMeasuredWidth() : child.getMeasuredHeight();
        }
        int begin = start != null && end != null ? from + (to - from - size) / 2 : end != null ? to - size : from;
        return new int[] {begin, begin + size};
    }
}
