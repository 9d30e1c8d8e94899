// Stand-in for the DiscreteScrollView library: a horizontal RecyclerView that scales its items.

package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public class ScaleTransformer {
    private float maxScale = 1f;
    private float minScale = 0.8f;
    private Pivot.X pivotX = Pivot.X.CENTER;
    private Pivot.Y pivotY = Pivot.Y.CENTER;

    // position 0 is the centre (max scale); -1 or 1 and beyond is half the width away (min scale)
    public void transformItem(View item, float position) {
        float fraction = Math.min(1f, Math.abs(position));
        float scale = maxScale - (maxScale - minScale) * fraction;
        item.setPivotX(pivotX.of(item));
        item.setPivotY(pivotY.of(item));
        item.setScaleX(scale);
        item.setScaleY(scale);
    }

    public static class Builder {
        private final ScaleTransformer transformer = new ScaleTransformer();

        public Builder setMaxScale(float scale) {
            transformer.maxScale = scale;
            return this;
        }

        public Builder setMinScale(float scale) {
            transformer.minScale = scale;
            return this;
        }

        public Builder setPivotX(Pivot.X pivot) {
            transformer.pivotX = pivot;
            return this;
        }

        public Builder setPivotY(Pivot.Y pivot) {
            transformer.pivotY = pivot;
            return this;
        }

        public ScaleTransformer build() {
            return transformer;
        }
    }
}
