/*
 * Support screen whose text links respond to taps, with a logout button that ends the user's
 * session and returns to the login screen.
 */
package com.pridenor.hello.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pridenor.hello.R;
import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.rc2module.util.RetrofitUtils;

public class SupportActivity extends HelloBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(mToolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setStatusBarColor();

		TextView supportText = (TextView) findViewById(R.id.support_text);
		// Without a link movement method, links in the support text would not respond to taps.
		supportText.setMovementMethod(LinkMovementMethod.getInstance());
		Button logoutButton = (Button) findViewById(R.id.logout);
		// The text color comes from the branding configuration under the key
		// BorderedButtonIconColor.
		logoutButton.setTextColor(BrandingManager.sharedManager().getColor("BorderedButtonIconColor"));
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Logged out before LoginActivity starts, so the login screen opens with no
				// logged-in user.
				RetrofitUtils.userLoggedOut();
                Intent intent = new Intent(SupportActivity.this, LoginActivity.class);
                // CLEAR_TOP removes the activities above an existing LoginActivity in the task
                // instead of stacking a new one on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
            }
		});
	}

	@Override
	public String getScreenName() {
		return "Support";
	}
}
