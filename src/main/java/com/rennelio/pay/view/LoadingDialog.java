/*
 * A modal progress dialog built in code: a horizontal row holding a spinner and a message. One
 * instance can be reused, because showText replaces the message and shows the dialog only if it is
 * hidden.
 */
package com.rennelio.pay.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Loading dialog with a text: showText shows it with the text, dismissIfShowing dismisses it.
 */
public class LoadingDialog extends Dialog {
	private TextView textView;

	public LoadingDialog(Activity activity) {
		super(activity);
		// This must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Because the dialog is not cancelable, the back key and outside touches leave it open
		// until dismissIfShowing is called.
		setCancelable(false);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// Converts 16 dp to pixels: at a density of 2.0 this gives 32 px.
		int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(activity));
		textView = new TextView(activity);
		textView.setPadding(padding, 0, 0, 0);
		layout.addView(textView);
		setContentView(layout);
	}

	public void showText(String text) {
		textView.setText(text);
		if (!isShowing()) {
			show();
		}
	}

	public void dismissIfShowing() {
		if (isShowing()) {
			dismiss();
		}
	}
}
