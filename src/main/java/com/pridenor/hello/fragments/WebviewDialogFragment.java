/*
 * Shows an HTML message in a WebView inside a non-cancelable alert dialog with a title and a Close
 * button. getInstance stores the title and message in the arguments, onCreate reads them, and
 * onCreateDialog builds the dialog from them.
 */
package com.pridenor.hello.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

import com.pridenor.hello.R;

public class WebviewDialogFragment extends DialogFragment {

	private String mTitle, mMessage;

	public static WebviewDialogFragment getInstance(String title, String message) {
		WebviewDialogFragment fragment = new WebviewDialogFragment();

		Bundle args = new Bundle();
		// The strings are stored as serializables, and getString in onCreate still returns them
		// because they are String values.
		args.putSerializable("title", title);
		args.putSerializable("message", message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			mTitle = getArguments().getString("title");
			mMessage = getArguments().getString("message");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		WebView webview = new WebView(getActivity());
		webview.getSettings().setJavaScriptEnabled(true);
		// Renders the message as HTML with JavaScript on and no base URL.
		webview.loadDataWithBaseURL(null, mMessage, "text/html", "utf-8", null);
		webview.setBackgroundColor(getResources().getColor(R.color.DefaultBackgroundColor));
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mTitle);
		builder.setView(webview);
		builder.setPositiveButton(R.string.btn_close, null);
		// Back presses and outside taps don't close the dialog. The Close button, whose null
		// listener just dismisses it, is the only way out.
		setCancelable(false);
		return builder.create();
	}
}
