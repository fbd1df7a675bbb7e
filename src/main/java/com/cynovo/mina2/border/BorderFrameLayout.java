/*
 * Keeps a BorderDrawable as the view background of a FrameLayout, with per-side border thickness
 * and color read from optional XML attributes. The setBackgroundDrawable override sends any other
 * drawable into the border drawable as its inner background. This covers both a background applied
 * during the superclass constructor and later calls from code.
 */
package com.cynovo.mina2.border;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.cynovo.mina2.R;

public class BorderFrameLayout extends FrameLayout {

	public BorderFrameLayout(Context context) {
		// Passes no attributes, so none of the four set*Border calls below is made.
		this(context, null);
	}

	public BorderFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The superclass constructor may already have run the overridden setBackgroundDrawable,
		// which creates the drawable; this check keeps that instance.
		if (borderDrawable == null) {
			borderDrawable = new BorderDrawable();
		}

		if (attrs != null) {
			TypedArray attributes = getResources().obtainAttributes(attrs, R.styleable.BorderFrameLayout);
			// A side without attributes gets thickness 0 and black; the cast truncates, so 2.75 px
			// becomes 2.
			int thickness = (int) attributes.getDimension(R.styleable.BorderFrameLayout_borderLeftThickness, 0);
			int color = attributes.getColor(R.styleable.BorderFrameLayout_borderLeftColor, Color.BLACK);
			borderDrawable.setLeftBorder(thickness, color);

			thickness = (int) attributes.getDimension(R.styleable.BorderFrameLayout_borderTopThickness, 0);
			color = attributes.getColor(R.styleable.BorderFrameLayout_borderTopColor, Color.BLACK);
			borderDrawable.setTopBorder(thickness, color);

			thickness = (int) attributes.getDimension(R.styleable.BorderFrameLayout_borderRightThickness, 0);
			color = attributes.getColor(R.styleable.BorderFrameLayout_borderRightColor, Color.BLACK);
			borderDrawable.setRightBorder(thickness, color);

			thickness = (int) attributes.getDimension(R.styleable.BorderFrameLayout_borderBottomThickness, 0);
			color = attributes.getColor(R.styleable.BorderFrameLayout_borderBottomColor, Color.BLACK);
			borderDrawable.setBottomBorder(thickness, color);
		}

		if (getBackground() != null) {
			borderDrawable.setBackground(borderDrawable);
		}
		// Takes the override's first branch, installing the border drawable itself as the view
		// background.
		setBackgroundDrawable(borderDrawable);
	}

	/**
	 * Has no initializer, so a value assigned during the superclass constructor survives after it
	 * returns.
	 */
	private BorderDrawable borderDrawable;

	@SuppressWarnings("deprecation")
	@Override
	public void setBackgroundDrawable(Drawable background) {
		// Only the border drawable becomes the view background; any other
		// drawable is handed to it as its inner background
		if (background == borderDrawable) {
			super.setBackgroundDrawable(background);
		} else {
			// Needed because this override can run inside the superclass constructor, before the
			// constructor body creates the drawable.
			if (borderDrawable == null) {
				borderDrawable = new BorderDrawable();
			}
			borderDrawable.setBackground(background);
		}
	}

}
