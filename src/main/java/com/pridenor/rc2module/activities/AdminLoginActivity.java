/*
 * Admin login screen where the user enters a site URL and client name along with username and
 * password. setupInterface shows the extra fields and rechecks the login button through
 * toggleLoginButton whenever either field changes. Pressing login checks connectivity, locks the
 * fields and starts a LoginTask against the non-production environment. Results come back through
 * onEvent: success stores a temporary session with site, client and environment, then defers to
 * the base class. A 401 from the non-production attempt retries once against production, and
 * anything else shows a failure dialog and restores the form.
 */
package com.pridenor.rc2module.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pridenor.rc2module.R;
import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.fragments.AlertDialogFragment;
import com.pridenor.rc2module.tasks.LoginTask;
import com.pridenor.rc2module.util.DomainLoginUtils;
import com.pridenor.rc2module.util.FieldUtils;

public class AdminLoginActivity extends BaseLoginActivity {

    private TextView clientNameView;
    private TextView instructionsView;
    private TextView siteUrlView;

    public static Intent getStartIntent(Context context) {
        return new Intent(context, AdminLoginActivity.class);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the flag is already set when the base class's onCreate
        // runs.
        setIgnoreDomainLogin(true);
        super.onCreate(savedInstanceState);

        useDefaultLayout();

        setupInterface();
    }

    @Override protected void onResume() {
        super.onResume();

        // Every return to this screen drops the temporary session and resets the loading state and
        // the labels.
        DomainLoginUtils.clearTempSession();
        cancelLoadingLayout();
        resetLayout();
    }

    protected void setupInterface() {
        super.setupInterface();

        findViewById(R.id.appbar).setVisibility(View.GONE);

        instructionsView = (TextView)findViewById(R.id.text_instruction);

        siteUrlView = (TextView)findViewById(R.id.text_site);
        siteUrlView.setVisibility(View.VISIBLE);
        // One watcher serves both the site and client fields; only onTextChanged acts, rechecking
        // whether login may be enabled.
        TextWatcher siteWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                toggleLoginButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        siteUrlView.addTextChangedListener(siteWatcher);

        clientNameView = (TextView)findViewById(R.id.text_domain);
        clientNameView.setVisibility(View.VISIBLE);
        clientNameView.addTextChangedListener(siteWatcher);

        TextView deleteAppDataText = (TextView)findViewById(R.id.text_delete_app_data);
        deleteAppDataText.setText(R.string.login_return);
        deleteAppDataText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Prefills the site and client from a temporary session when one exists.
        if (DomainLoginUtils.hasTempSession()) {
            siteUrlView.setText(DomainLoginUtils.getAdminBaseUrl());
            clientNameView.setText(DomainLoginUtils.getAdminClientName());
        }

        resetLayout();
    }

    @Override public void onBackPressed() {
        DomainLoginUtils.clearTempSession();
        finish();
    }

    private void resetLayout() {
        instructionsView.setText(R.string.login_instruction_generic);
        ((Button)getLoginButton()).setText(R.string.title_activity_login);
    }

    @Override protected void toggleLoginButton() {
        // Enabled only when site and client are non-empty, the username is non-empty and passes
        // FieldUtils.isValidEmail, and the password is non-empty. siteUrlView is null until
        // setupInterface runs, so earlier calls disable the button.
        if (siteUrlView != null && !TextUtils.isEmpty(siteUrlView.getText().toString()) && !TextUtils.isEmpty(clientNameView.getText().toString())
                && !TextUtils.isEmpty(getUsername()) && FieldUtils.isValidEmail(getUsername()) && !TextUtils.isEmpty(getPassword())) {
            getLoginButton().setEnabled(true);
            switchButtonColor(getLoginButton(), R.color.login_enabled);
        } else {
            getLoginButton().setEnabled(false);
            switchButtonColor(getLoginButton(), R.color.login_disabled);
        }
    }

    @Override public void onLoginButtonPressed() {
        // When offline, the offline dialog is shown and the fields stay editable.
        if (!RC2Module.isConnectedToInternet()) {
            AlertDialogFragment.getOfflineInstance().show(getSupportFragmentManager(), null);
        } else {
            instructionsView.setText(R.string.login_instruction_logging_in);
            setFieldsEditable(false);
            siteUrlView.setEnabled(false);
            ((Button)getLoginButton()).setText(R.string.login_logging_in);

            // The first attempt always targets non-production; production is tried only from
            // onEvent after a 401.
            attemptAdminLogin(false);
        }
    }

    private void attemptAdminLogin(boolean attemptProduction) {
        // The field text is read anew on each attempt, and the fields are locked, so the
        // production retry sends the same values.
        LoginTask loginTask = new LoginTask(siteUrlView.getText().toString(), clientNameView.getText().toString(), getUsername(), getPassword(), attemptProduction);
        loginTask.execute();
    }

    @Override protected void setFieldsEditable(boolean editable) {
        super.setFieldsEditable(editable);
        siteUrlView.setEnabled(editable);
        clientNameView.setEnabled(editable);
    }

    public void onEvent(LoginTask.LoginComplete event) {
        // Status 1 means success, and isProduction records which environment accepted the login. A
        // 401 with isProduction false triggers the production retry.
        if (event.getStatus() == 1) {
            DomainLoginUtils.createTempSession(siteUrlView.getText().toString(), clientNameView.getText().toString(), event.isProduction());
            super.onEvent(event);
        } else if (event.getStatus() == 401 && !event.isProduction()) {
            // retry with the other environment
            attemptAdminLogin(true);
        } else {
            // Any other status, including a 401 from the production retry, lands here and undoes
            // the locked state set in onLoginButtonPressed.
            AlertDialogFragment.getAdminLoginFailureInstance().show(getSupportFragmentManager(), null);
            setFieldsEditable(true);
            unlockScreenOrientation();
            cancelLoadingLayout();
            resetLayout();
        }
    }

    /**
     * Re-enables the site field after the base class's own reset.
     */
    public void cancelLoadingLayout() {
        super.cancelLoadingLayout();
        siteUrlView.setEnabled(true);
    }
}
