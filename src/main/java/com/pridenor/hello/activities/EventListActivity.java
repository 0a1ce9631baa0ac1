/*
 * Shows the event list as tabbed pages in a ViewPager, with a search overlay that filters events
 * as the user types and opens the chosen one through EventLoadActivity. The search view and the
 * app bar swap visibility. The search menu item shows the overlay. Back or a result tap hides it
 * and clears the query, which in turn empties the results through the text watcher. Back with no
 * overlay open logs the user out and returns to login. An optional update, if UpdateUtil reports
 * one, is offered in a dialog with request code 1, which positiveButtonPressed matches.
 */
package com.pridenor.hello.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.pridenor.hello.R;
import com.pridenor.hello.adapters.EventListAdapter;
import com.pridenor.hello.adapters.pageradapters.EventListPageAdapter;
import com.pridenor.hello.utils.HelloUtils;
import com.pridenor.rc2module.fragments.AlertDialogFragment;
import com.pridenor.rc2module.models.RC2Event;
import com.pridenor.rc2module.util.RetrofitUtils;
import com.pridenor.rc2module.util.UpdateUtil;
import com.pridenor.rc2module.views.PagerSlidingTabStrip;

import java.util.ArrayList;

public class EventListActivity extends HelloBaseActivity implements AdapterView.OnItemClickListener, AlertDialogFragment.AlertDialogInterface {
  /**
   * Search overlay; while it is VISIBLE, onBackPressed closes it instead of logging out.
   */
  private View mSearchView;
  private EditText mQueryView;
  private EventListAdapter mSearchResultsAdapter;
  /**
   * Made INVISIBLE, keeping its layout space, while the search overlay is shown.
   */
  private AppBarLayout mAppBarLayout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_event_list);

    mToolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(mToolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      // The status bar is tinted only when the support action bar was set up.
      setStatusBarColor();
    }

    mAppBarLayout = (AppBarLayout) findViewById(R.id.appbar);

    ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
    PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
    EventListPageAdapter eventListPageAdapter = new EventListPageAdapter(getSupportFragmentManager());
    viewPager.setAdapter(eventListPageAdapter);

    tabs.setViewPager(viewPager);

    mSearchView = findViewById(R.id.search_view);
    setupSearchView();

    // If there is an optional update available, show it.
    UpdateUtil instance = UpdateUtil.getInstance();
    if (instance != null && instance.hasOptionalUpdate()) {
      // Request code 1 is the code positiveButtonPressed checks before launching the update.
      AlertDialogFragment fragment = UpdateUtil.getOptionalUpdateAlertFragment(1);
      fragment.show(getSupportFragmentManager(), null);
    }
  }

  private void setupSearchView() {
    findViewById(R.id.search_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    mQueryView = (EditText) findViewById(R.id.search_query);
    // The watcher uses mSearchResultsAdapter, which is created further down in this same method
    // before any text can be typed.
    mQueryView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty text, including the null set when search closes, shows an empty list rather than
        // running a query.
        if (TextUtils.isEmpty(s)) {
          mSearchResultsAdapter.setDatasource(new ArrayList<RC2Event>());
          mSearchResultsAdapter.notifyDataSetChanged();
        } else {
          // Non-empty text queries events matching the typed string, with the first argument
          // passed as null.
          ArrayList<RC2Event> events = RC2Event.getEventsWithNotifications(null, s.toString());
          mSearchResultsAdapter.setDatasource(events, true);
          mSearchResultsAdapter.notifyDataSetChanged();
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    ListView searchResults = (ListView) findViewById(R.id.search_results);
    mSearchResultsAdapter = new EventListAdapter(this);
    searchResults.setAdapter(mSearchResultsAdapter);
    searchResults.setOnItemClickListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Resets this shared HelloUtils state every time the list screen resumes.
    HelloUtils.setLastEventLoaded(-1);
    HelloUtils.setAskedAboutSave(false);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.list_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        break;
      case R.id.action_search:
        // Opening search hides the app bar and moves focus to the query field.
        mSearchView.setVisibility(View.VISIBLE);
        mAppBarLayout.setVisibility(View.INVISIBLE);
        mQueryView.requestFocus();
        // The keyboard request is delayed 200 ms so it runs after the field has become visible and
        // focused.
        mQueryView.postDelayed(new Runnable() {
          @Override
          public void run() {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mQueryView, 0);
          }
        }, 200);
        break;
      case R.id.action_support:
        startActivity(new Intent(this, SupportActivity.class));
        break;
    }

    // Every item, including ids not matched above, is reported as handled.
    return true;
  }

  @Override
  public String getScreenName() {
    return "Event List";
  }

  @Override
  public void onBackPressed() {
    // With search open, back only closes it; setText(null) fires the watcher, which clears the
    // results.
    if (mSearchView.getVisibility() == View.VISIBLE) {
      mSearchView.setVisibility(View.GONE);
      mAppBarLayout.setVisibility(View.VISIBLE);
      mQueryView.setText(null);
    } else {
      // Prevent error when running in monkey test.
      if (!ActivityManager.isUserAMonkey()) {
        // Otherwise back logs out and starts LoginActivity, finishing this screen so it is not
        // left on the back stack.
        RetrofitUtils.userLoggedOut();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
      }
    }
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    // Event clicked.
    RC2Event event = (RC2Event) mSearchResultsAdapter.getItem(position);
    // The search list has no header rows, so position indexes the adapter directly.
    startActivity(EventLoadActivity.getStartIntent(this, event.getEventId()));

    // Search is closed after launching, so returning to this screen shows the tabs again.
    mSearchView.setVisibility(View.GONE);
    mAppBarLayout.setVisibility(View.VISIBLE);
    mQueryView.setText(null);
  }

  /**
   * Only request code 1, the optional update dialog from onCreate, is handled here; other codes go
   * to the base class.
   */
  @Override
  public void positiveButtonPressed(int requestCode, Bundle dialogExtras) {
    if (requestCode == 1) { // Update Available.
      UpdateUtil.getInstance().launchUpdate(this);
    } else { // Forward the click.
      super.positiveButtonPressed(requestCode, dialogExtras);
    }
  }

  /**
   * Any negative press clears the pending update, whatever the request code.
   */
  @Override
  public void negativeButtonPressed(int requestCode, Bundle dialogExtras) {
    // Remove the update and continue.
    UpdateUtil.cleanInstance();
  }
}
