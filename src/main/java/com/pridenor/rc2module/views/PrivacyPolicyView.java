package com.pridenor.rc2module.views;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pridenor.rc2module.R;

/**
 * This class is used for privacy policy display
 */
public class PrivacyPolicyView extends TextView implements View.OnClickListener {

    /**
     * Constructor
     *
     * @param context Passed in from Inflater
     */
    public PrivacyPolicyView(Context context) {
        this(context, null);
    }

    /**
     * Constructor
     *
     * @param context Passed in from Inflater
     * @param attrs Passed in from Inflater
     */
    public PrivacyPolicyView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Constructor
     *
     * @param context Passed in from Inflater
     * @param attrs Passed in from Inflater
     * @param defStyleAttr Passed in from Inflater
     */
    public PrivacyPolicyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupDefault();
    }

    /**
     * This method is used to setup the default configuration
     */
    private void setupDefault() {
        // Called from the constructor, so any text given in XML is replaced by the privacy policy
        // string.
        setText(R.string.privacy_policy);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Opens the policy in a Custom Tab with default builder settings.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();

        // launchUrl needs an Activity. With any other context the click does nothing.
        if (getContext() instanceof Activity) {
            customTabsIntent.launchUrl((Activity) getContext(), Uri.parse("https://company.example/privacy-policy/"));
        }
    }
}
