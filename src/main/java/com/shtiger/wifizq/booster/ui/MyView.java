/*
 * A speed gauge. setProgress stores a speed in kb/s and asks for a redraw. onDraw then fills a
 * grey bar across the top third of the view, covers part of it in blue in proportion to the speed,
 * and writes the value at the bottom.
 */
package com.shtiger.wifizq.booster.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 测速仪表：按速度 (kb/s) 画出进度条和数值，满格为 10 M/s
 */
public class MyView extends View {

	public static final int MAX_PROGRESS = 10 * 1024;

	public int progress;

	public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(48);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float barHeight = getHeight() / 3f;
		paint.setColor(Color.LTGRAY);
		canvas.drawRect(0, 0, getWidth(), barHeight, paint);
		paint.setColor(Color.rgb(0x15, 0x65, 0xC0));
		// Speeds above MAX_PROGRESS (10240) fill the whole bar. For example, 5120 kb/s fills half
		// the width.
		canvas.drawRect(0, 0, getWidth() * (float) Math.min(progress, MAX_PROGRESS) / MAX_PROGRESS, barHeight, paint);
		paint.setColor(Color.BLACK);
		// Raising the baseline by the descent keeps letters with tails inside the view.
		canvas.drawText(progress + "kb/s", 0, getHeight() - paint.descent(), paint);
	}
}
