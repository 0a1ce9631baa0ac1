/*
 * Shows an event's Twitter feed in a WebView that is created in code and added to a container. Two
 * background tasks drive it. GetEventByIdTask, started on every onStart, fetches the event so its
 * hashtags can be read from HashTags. GetSocialMediaFeedTask produces a local file, and the
 * WebView loads that file when the task's completion event arrives. onCreate starts one feed
 * download before the hashtags are known. mHashtags is shared between the event handler and the
 * menu: the hashtag item stays hidden until hashtags load, and pressing it lists them or shows a
 * no-hashtags dialog.
 */
package com.pridenor.hello.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.pridenor.hello.R;
import com.pridenor.hello.fragments.HashtagDialogFragment;
import com.pridenor.hello.models.HashTags;
import com.pridenor.rc2module.fragments.AlertDialogFragment;
import com.pridenor.rc2module.tasks.GetEventByIdTask;
import com.pridenor.rc2module.tasks.GetSocialMediaFeedTask;

import java.util.ArrayList;

public class SocialMediaActivity extends HelloBaseActivity {

    private FrameLayout mContainer;
    private int mEventId;
    private WebView mWebView;
    /**
     * Null until the first successful GetEventByIdComplete; onCreateOptionsMenu and the hashtag
     * action both depend on this.
     */
    private ArrayList<String> mHashtags;
    private MenuItem mHashTagMenuItem;

    public static Intent getStartIntent(Context context, Integer eventId) {
        Intent intent = new Intent(context, SocialMediaActivity.class);
        intent.putExtra("event_id", eventId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerForEvents();
        setContentView(R.layout.activity_social_media);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mContainer = (FrameLayout) findViewById(R.id.container);
        mWebView = new WebView(this);
        setupWebView();
        mContainer.addView(mWebView);

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setStatusBarColor();

        setupWebView();

        // A missing event id becomes -1, and the feed and event tasks then receive that value.
        mEventId = getIntent().getIntExtra("event_id", -1);
        GetSocialMediaFeedTask.SocialMediaType type = GetSocialMediaFeedTask.SocialMediaType.TWITTER;
        new GetSocialMediaFeedTask(mEventId, type, true).execute();
    }

    private void setupWebView() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setUseWideViewPort(false);
        webSettings.setSupportMultipleWindows(true);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.social_media_menu, menu);
        // The first item of social_media_menu is treated as the hashtag action.
        mHashTagMenuItem = menu.getItem(0);
        // The menu can be built before the hashtags arrive; the item is hidden then and made
        // visible later by onEvent.
        if (mHashtags == null) {
            mHashTagMenuItem.setVisible(false);
        }
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_hashtag:
				DialogFragment fragment;
				// This item only becomes visible after mHashtags is set. An empty list shows an
				// alert instead of the hashtag picker.
				if (mHashtags.size() > 0) {
					fragment = HashtagDialogFragment.getInstance(mHashtags);
				}else {
					fragment = AlertDialogFragment.getInstance(
							-1,
							null,
							getString(R.string.no_hashtags),
							null,
							null
					);
				}
				getSupportFragmentManager().beginTransaction().add(fragment, null).commit();
				break;
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so the hashtags are fetched again each time the screen comes back
		// to the foreground.
		GetEventByIdTask hashtagsTask = new GetEventByIdTask(mEventId, false);
		hashtagsTask.setFromHello(true);
		hashtagsTask.execute();
	}

	@SuppressWarnings("unused")
	public void onEvent(GetEventByIdTask.GetEventByIdComplete event) {
		// Get the hashtags and start the feed download if there are any
		if (event.getStatus() == 1) {
			mHashtags = HashTags.getHashtags();
            if (mHashTagMenuItem != null) {
                mHashTagMenuItem.setVisible(true);
            }
            // When there are no hashtags, the WebView is hidden and no further feed download
            // starts.
            if (mHashtags.size() > 0) {
                mWebView.setVisibility(View.VISIBLE);
                new GetSocialMediaFeedTask(mEventId, GetSocialMediaFeedTask.SocialMediaType.TWITTER, true).execute();
            }else {
	            mWebView.setVisibility(View.GONE);
            }
		}
	}

    @SuppressWarnings("unused")
    public void onEvent(GetSocialMediaFeedTask.GetSocialMediaFeedTaskComplete event) {
        // Failed downloads and feeds of any other type are ignored.
        if (event.getStatus() == 1 && GetSocialMediaFeedTask.SocialMediaType.TWITTER.equals(event.getType())) {
            // The cache is cleared so the newly downloaded file is shown rather than an earlier
            // cached copy.
            mWebView.clearCache(true);
            // The task reports a local file path, so it is loaded as a file URL.
            mWebView.loadUrl("file:///" + event.getFilePath());
        }
    }

    @Override
    public String getScreenName() {
        return "Social Media";
    }
}
