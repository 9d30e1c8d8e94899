// Stand-in for the DiscreteScrollView library: a horizontal RecyclerView that scales its items.

package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public class Pivot {
    public enum X {
        CENTER;

        public float of(View view) {
            return view.getWidth() / 2f;
        }
    }

    public enum Y {
        CENTER;

        public float of(View view) {
            return view.getHeight() / 2f;
        }
    }
}
