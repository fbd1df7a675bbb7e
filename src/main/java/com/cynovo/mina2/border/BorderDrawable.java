package com.cynovo.mina2.border;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws an optional inner background over its whole bounds, then a solid border on each side
 * with its own thickness in pixels (0 draws nothing) and colour.
 */
public class BorderDrawable extends Drawable {

	// Index 0 left, 1 top, 2 right, 3 bottom.
	private final int[] grosores = new int[4];
	private final int[] colores = new int[4];
	private final Paint paint = new Paint();
	private Drawable fondo;

	public void setLeftBorder(int grosor, int color) {
		setBorde(0, grosor, color);
	}

	public void setTopBorder(int grosor, int color) {
		setBorde(1, grosor, color);
	}

	public void setRightBorder(int grosor, int color) {
		setBorde(2, grosor, color);
	}

	public void setBottomBorder(int grosor, int color) {
		setBorde(3, grosor, color);
	}

	private void setBorde(int lado, int grosor, int color) {
		grosores[lado] = grosor;
		colores[lado] = color;
		invalidateSelf();
	}

	/**
	 * Null leaves only the borders.
	 */
	public void setBackground(Drawable fondo) {
		this.fondo = fondo;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect r = getBounds();
		if (fondo != null) {
			fondo.setBounds(r);
			fondo.draw(canvas);
		}
		dibujarBorde(canvas, 0, r.left, r.top, r.left + grosores[0], r.bottom);
		dibujarBorde(canvas, 1, r.left, r.top, r.right, r.top + grosores[1]);
		dibujarBorde(canvas, 2, r.right - grosores[2], r.top, r.right, r.bottom);
		dibujarBorde(canvas, 3, r.left, r.bottom - grosores[3], r.right, r.bottom);
	}

	private void dibujarBorde(Canvas canvas, int lado, int left, int top, int right, int bottom) {
		if (grosores[lado] > 0) {
			paint.setColor(colores[lado]);
			canvas.drawRect(left, top, right, bottom, paint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		if (fondo != null) {
			fondo.setAlpha(alpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
