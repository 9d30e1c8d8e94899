/*
 * A VideoView that discards its own measured size and takes the measure values passed in by its
 * parent instead, so its size is not held to the video's aspect ratio.
 */
package com.dalnonor.gramster.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class FullScreenVideoView extends VideoView {

    public FullScreenVideoView(Context context) {
        super(context);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Overwrites the size VideoView just computed.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }
}
