package com.cynovo.mina2.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Chat bubble: a LinearLayout holding the message text, which it creates itself, so the layout
 * declares it with no children.
 */
public class MessageActionLayout extends LinearLayout {

	public TextView messageTextView;

	public MessageActionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		messageTextView = new TextView(context);
		addView(messageTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
}
