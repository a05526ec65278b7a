package com.evlero.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/** Shows the game's frame bitmap, scaled to the view. */
public class GameView extends View
{
	final int width, height;
	final Bitmap frame;
	/** Milliseconds between two frames. */
	final int frameMillis;
	private final Rect target = new Rect();

	/** period: the frame period in hundredths of a second. */
	public GameView(Context context, int width, int height, Bitmap frame, int period) {
		super(context);
		this.width = width;
		this.height = height;
		this.frame = frame;
		this.frameMillis = period * 10;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		target.set(0, 0, getWidth(), getHeight());
		canvas.drawBitmap(frame, null, target, null);
	}
}
