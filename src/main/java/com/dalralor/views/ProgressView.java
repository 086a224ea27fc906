/*
 * Builds its children in code, not from a layout: a default ProgressBar followed by a TextView in
 * one horizontal row. setText takes a string resource id.
 */
package com.dalralor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinning progress indicator with a message beside it.
 */
public class ProgressView extends LinearLayout {
	private final TextView mTextView;

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		addView(new ProgressBar(context));
		mTextView = new TextView(context);
		addView(mTextView);
	}

	public void setText(int resId) {
		mTextView.setText(resId);
	}
}
