/*
 * Shows a list of hashtag strings in a dialog with only a close button. getInstance stores the
 * list in the arguments, onCreate reads it back, and onCreateDialog builds one text row per
 * hashtag inside a scrolling vertical layout.
 */
package com.pridenor.hello.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pridenor.hello.R;

import java.util.ArrayList;

public class HashtagDialogFragment extends DialogFragment {

  private ArrayList<String> mHashtags;

  public static HashtagDialogFragment getInstance(ArrayList<String> hashtags) {
    HashtagDialogFragment fragment = new HashtagDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putSerializable("hashtags", hashtags);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      mHashtags = (ArrayList<String>) getArguments().getSerializable("hashtags");
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The rows sit in a ScrollView so a long list stays reachable inside the dialog.
    ScrollView scrollView = new ScrollView(getActivity());

    LinearLayout layout = new LinearLayout(getActivity());
    layout.setOrientation(LinearLayout.VERTICAL);
    scrollView.addView(layout);

    LayoutInflater inflater = LayoutInflater.from(getActivity());
    for (String name : mHashtags) {
      // Each row reuses the platform spinner dropdown item layout. Inflating with the parent but
      // without attaching gives the row proper layout params, and addView attaches it.
      View view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, layout, false);

      ((TextView) view.findViewById(android.R.id.text1)).setText(name);
      layout.addView(view);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.hashtags_header);
    builder.setView(scrollView);
    builder.setPositiveButton(R.string.btn_close, null);
    // With cancel turned off, back presses and outside touches don't dismiss the dialog; the close
    // button, which has no listener, does.
    builder.setCancelable(false);
    return builder.create();
  }
}
