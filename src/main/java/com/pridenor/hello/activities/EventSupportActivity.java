/*
 * Shows an event's support text as HTML in a WebView, with the toolbar's up button going back. The
 * RC2Event arrives serialized under the "event" extra, as getStartIntent puts it; without it the
 * activity finishes at once.
 */
package com.pridenor.hello.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pridenor.hello.R;
import com.pridenor.rc2module.models.RC2Event;

public class EventSupportActivity extends HelloBaseActivity {

  public static Intent getStartIntent(Context context, RC2Event event) {
    Intent intent = new Intent(context, EventSupportActivity.class);
    intent.putExtra("event", event);
    return intent;
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_event_support);

    mToolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(mToolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    setStatusBarColor();

    RC2Event event = (RC2Event) getIntent().getSerializableExtra("event");
    // A missing event closes the screen before the web view is touched.
    if (event == null) {
      finish();
      return;
    }

    WebView supportWebView = (WebView) findViewById(R.id.event_support_web_view);
    String eventSupport = event.getEventSupport();
    if (!TextUtils.isEmpty(eventSupport)) {
      WebSettings webSettings = supportWebView.getSettings();
      webSettings.setJavaScriptEnabled(true);
      webSettings.setDefaultTextEncodingName("utf-8");
      // The support text is wrapped in an html element after a style block that sets a light grey
      // page background; the base URL and history URL are both null.
      String colored = "<style>body {background-color: #F7F6F6;} </style>";
      String data = "<html>" + colored + "\n" + eventSupport + "</html>";
      supportWebView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
    } else {
      // With no support text, the web view is hidden instead of showing a blank page.
      supportWebView.setVisibility(View.GONE);
    }

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
    }
    // Every menu item is reported as handled.
    return true;
  }

  @Override
  public String getScreenName() {
    return "Event Support";
  }
}
