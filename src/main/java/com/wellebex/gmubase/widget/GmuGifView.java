package com.wellebex.gmubase.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import java.io.InputStream;

/**
 * Plays a GIF (the page's loading animation), looping and scaled to the view.
 */
public class GmuGifView extends View {

    private Movie mMovie;
    private long mMovieStart;

    public GmuGifView(Context context) {
        super(context);
        // Movie draws only in software
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Plays the GIF of the stream; the returned params have the GIF's size (WRAP_CONTENT when it
     * cannot be read).
     */
    public FrameLayout.LayoutParams setImage(InputStream inputStream) {
        mMovie = Movie.decodeStream(inputStream);
        mMovieStart = 0;
        invalidate();
        if (mMovie == null) {
            return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        return new FrameLayout.LayoutParams(mMovie.width(), mMovie.height());
    }

    /**
     * Plays the GIF of a raw or drawable resource.
     */
    public void setMovieMovieResourceId(int resId) {
        mMovie = Movie.decodeStream(getResources().openRawResource(resId));
        mMovieStart = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        int duration = mMovie.duration() > 0 ? mMovie.duration() : 1000;
        mMovie.setTime((int) ((now - mMovieStart) % duration));
        float scaleX = getWidth() / (float) mMovie.width();
        float scaleY = getHeight() / (float) mMovie.height();
        float scale = Math.min(scaleX, scaleY);
        canvas.save();
        canvas.scale(scale, scale);
        mMovie.draw(canvas, (getWidth() / scale - mMovie.width()) / 2f, (getHeight() / scale - mMovie.height()) / 2f);
        canvas.restore();
        invalidate();
    }
}
