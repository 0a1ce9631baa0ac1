/*
 * Collects an email address, lets it be submitted only once it passes the email check, then
 * fetches a client token and that address's domain list through background tasks whose results
 * come back as EventBus events. The activity is registered on the bus only between onResume and
 * onPause, so results that arrive while it is paused are not delivered here. A null or empty
 * domain list shows an error and resets the form, a single domain opens its login page directly,
 * and several domains open DomainListActivity. Separately, eight taps on the logo raise a dialog
 * with id 1, which positiveButtonPressed turns into the admin login.
 */
package com.pridenor.rc2module.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridenor.rc2module.R;
import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.fragments.AlertDialogFragment;
import com.pridenor.rc2module.models.login.Domain;
import com.pridenor.rc2module.tasks.login.GetClientTokenTask;
import com.pridenor.rc2module.tasks.login.GetDomainsTask;
import com.pridenor.rc2module.util.DomainLoginUtils;
import com.pridenor.rc2module.util.FieldUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

public class DomainLoginActivity extends BaseDomainActivity {

    private TextView instructionView;
    private TextView emailTextView;
    private Button loginButton;
    private ProgressBar progressBar;
    private int tapCount;

    /**
     * The email is stored under the "email" extra, which onCreate reads back to prefill the field.
     */
    public static Intent getStartIntent(Context from, String email){
        Intent intent = new Intent(from, DomainLoginActivity.class);
        intent.putExtra("email", email);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the theme is already in effect when the layout is inflated.
        setTheme(R.style.Login_Light);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_domain_login);

        instructionView = (TextView) findViewById(R.id.text_instruction);
        emailTextView = (TextView) findViewById(R.id.text_email);

        emailTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so the button's enabled state always follows the current
                // text.
                toggleButtonStatus();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        loginButton = (Button) findViewById(R.id.button_login);
        // Starts disabled because the field starts empty; later changes go through
        // toggleButtonStatus.
        loginButton.setEnabled(false);
        switchButtonColor(loginButton, R.color.login_disabled);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lookupSites();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        BaseLoginActivity.addVersionData((TextView) findViewById(R.id.text_version));

        // Tapping the logo 8 times offers to open the admin portal
        findViewById(R.id.image_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCount++;

                // The counter goes back to zero once the dialog is shown, so another eight taps
                // offer it again; onResume also zeroes it.
                if(tapCount == 8){
                    tapCount = 0;

                    // Id 1 is the value positiveButtonPressed checks to launch the admin activity.
                    AlertDialogFragment confirmStartAdmin = AlertDialogFragment.getInstance(1, null,
                            getString(R.string.login_admin_portal), getString(R.string.btn_yes), getString(R.string.btn_no));
                    confirmStartAdmin.setCancelable(false);
                    confirmStartAdmin.show(getSupportFragmentManager(), null);
                }
            }
        });

        // Runs on every creation, before the prefilled email is set, so saved credentials from an
        // earlier session never survive into this screen.
        clearOldSessionData();

        if(getIntent() != null && getIntent().hasExtra("email")) {
            // Setting the text fires the TextWatcher, so a valid prefilled email enables the
            // button straight away.
            emailTextView.setText(getIntent().getStringExtra("email"));
        }
    }

    @Override
    public Intent getLoginIntent() {
        return null;
    }

    /**
     * The button is enabled only when the text is non-empty and FieldUtils.isValidEmail accepts
     * it; the colour is switched together with the enabled state.
     */
    private void toggleButtonStatus(){
        if(TextUtils.isEmpty(emailTextView.getText().toString()) ||
                !FieldUtils.isValidEmail(emailTextView.getText().toString())){
            switchButtonColor(loginButton, R.color.login_disabled);
            loginButton.setEnabled(false);
        } else {
            switchButtonColor(loginButton, R.color.login_enabled);
            loginButton.setEnabled(true);
        }
    }

    private void clearOldSessionData(){
        DomainLoginUtils.clearDomain();
        SharedPreferences.Editor prefs = RC2Module.getSharedPreferences().edit();
		prefs.remove("USERNAME");
		prefs.remove("PASSWORD");
		prefs.remove("REMEMBER_ME");
		// commit writes synchronously, so the removals are on disk before the method returns.
		prefs.commit();
    }

    protected void onResume() {
        super.onResume();

        // Paired with the unregister in onPause so events are only handled while the screen is in
        // front.
        EventBus.getDefault().register(this);
        tapCount = 0;

        // A lookup left in progress when the screen was paused would otherwise leave the field and
        // button locked.
        resetScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Locks the field and button while the lookup runs so the email cannot change or be submitted
     * twice; the token request is the first of two steps.
     */
    private void lookupSites(){
        hideKeyboard();
        progressBar.setVisibility(View.VISIBLE);
        emailTextView.setEnabled(false);
        loginButton.setEnabled(false);
        loginButton.setText(R.string.login_submitting);
        instructionView.setText(R.string.login_instruction_looking);

        new GetClientTokenTask().execute();
    }

    public void onEvent(GetClientTokenTask.ClientTokenCallback callback){
        String token = callback.getAccessToken();
        // TextUtils.isEmpty treats null and "" alike, so a missing token and an empty token both
        // end in the error dialog.
        if(TextUtils.isEmpty(token)){
            showError();
        } else {
            downloadSites(token);
        }
    }

    private void showError(){
        // Dialog id -1 is not matched in positiveButtonPressed, so it falls through to the base
        // handler.
        AlertDialogFragment fragment = AlertDialogFragment.getInstance(-1, null, getString(R.string.login_email_error), null, null);
        fragment.show(getSupportFragmentManager(), null);
        resetScreen();
    }

    private void resetScreen(){
        progressBar.setVisibility(View.GONE);
        emailTextView.setEnabled(true);
        // Calls toggleButtonStatus rather than enabling the button outright, so invalid text keeps
        // it disabled.
        toggleButtonStatus();
        loginButton.setText(R.string.btn_submit);
        instructionView.setText(R.string.login_instruction);
    }

    private void downloadSites(String token){
        // Reads the field now; it has been disabled since lookupSites, so this is the email that
        // was submitted.
        GetDomainsTask task = new GetDomainsTask(token, emailTextView.getText().toString());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onEvent(GetDomainsTask.GetDomainsCallback callback){
        List<Domain> domains = callback.getDomainList();
        // null marks a failed request; an empty list is caught separately in showDomainList, and
        // both cases show the same error.
        if(domains == null){
            showError();
        } else {
            showDomainList(domains);
        }
    }

    private void showDomainList(List<Domain> domains){
        String email = emailTextView.getText().toString();

        if(domains.size() == 0){
            showError();
        } else if(domains.size() == 1){
            showLoginPage(email, domains.get(0), false, null);
        } else {
            // finish removes this screen from the back stack once the list screen opens.
            startActivity(DomainListActivity.getStartIntent(this, email, domains));
            finish();
        }
    }

    @Override
    public void positiveButtonPressed(int dialogId, Bundle params){
        // Only the logo-tap dialog uses id 1; all other ids are handled by the base class.
        if(dialogId == 1){
            startAdminActivity();
        }
        else{
            super.positiveButtonPressed(dialogId, params);
        }
    }

    private void startAdminActivity(){
        // Tries an implicit action named after the app's package first and falls back to
        // AdminLoginActivity when no activity resolves it.
        Intent intent = new Intent(getPackageName() + ".ADMIN_LOGIN");
		if (intent.resolveActivity(getPackageManager()) == null) {
			intent = AdminLoginActivity.getStartIntent(this);
		}
        startActivity(intent);
		overridePendingTransition(0, R.anim.fade_out);
    }
}
