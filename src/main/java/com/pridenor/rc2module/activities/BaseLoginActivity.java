/*
 * Runs the login screen and its chain of background steps. onCreate first routes away when there
 * is a temporary session or no domain is chosen; otherwise a subclass binds the views through
 * setLayout and wires them in setupInterface. A login press validates the form and starts
 * UpdateCheckTask, whose result arrives through EventBus in onEvent(UpdateCheck), which starts
 * LoginTask. onEvent(LoginComplete) stores the tokens and starts GetMyProfileTask, and
 * onEvent(MyProfileComplete) opens the home screen. Dialog buttons come back through
 * positiveButtonPressed and negativeButtonPressed, keyed by the tag number each dialog was built
 * with.
 */
package com.pridenor.rc2module.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pridenor.rc2module.R;
import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.fragments.AlertDialogFragment;
import com.pridenor.rc2module.models.LoginResponse;
import com.pridenor.rc2module.models.login.Domain;
import com.pridenor.rc2module.network.RestApiAdapter;
import com.pridenor.rc2module.tasks.GenericTask;
import com.pridenor.rc2module.tasks.GetClientConfigurationsTask;
import com.pridenor.rc2module.tasks.GetMyProfileTask;
import com.pridenor.rc2module.tasks.LoginTask;
import com.pridenor.rc2module.tasks.RecpassLoginTask;
import com.pridenor.rc2module.tasks.UpdateCheckTask;
import com.pridenor.rc2module.util.ConditionManager;
import com.pridenor.rc2module.util.DomainLoginUtils;
import com.pridenor.rc2module.util.EncryptionUtils;
import com.pridenor.rc2module.util.RetrofitUtils;
import com.pridenor.rc2module.util.UpdateUtil;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseLoginActivity extends BaseActivity implements AlertDialogFragment.AlertDialogInterface {
    protected SharedPreferences preferences;
    private EditText emailEditText;
    private EditText passwordEditText;
    private View loginButton;
    private SwitchCompat rememberMeSwitch;
    private ProgressBar loginSpinner;
    private TextView deleteAllAppData;

    /**
     * Read only in onCreate, so setIgnoreDomainLogin takes effect only when it is called before
     * onCreate runs; when true, no routing happens and domainSet is not called either.
     */
    private boolean ignoreDomainLogin = false;

    public BaseLoginActivity() {
        preferences = RC2Module.getSharedPreferences();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it; the admin subclass gets the dark theme, every other login screen the light one.
        setTheme(this instanceof AdminLoginActivity ? R.style.Login_Dark : R.style.Login_Light);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes());
        // Routing order matters: a temporary session wins and goes to admin login, a missing
        // domain goes to domain login, and only with a domain set does this screen show that
        // domain's name and logo.
        if (!ignoreDomainLogin) {
            if (DomainLoginUtils.hasTempSession()) {
                startAdminLogin();
            } else if (!DomainLoginUtils.hasDomain()) {
                startDomainLogin();
            } else {
                domainSet();
            }
        }
    }

    /**
     * Starts two screens at once so that admin login sits on top of domain login; back from admin
     * login lands on domain login rather than on this screen, which finishes.
     */
    private void startAdminLogin() {
        Intent domainLogin = new Intent(this, DomainLoginActivity.class);
        domainLogin.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        Intent adminLogin = new Intent(this, getAdminLoginClass());
        adminLogin.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivities(new Intent[]{domainLogin, adminLogin});
        finish();
    }

    /**
     * Override point for subclasses that use their own admin login screen.
     */
    protected Class<? extends AdminLoginActivity> getAdminLoginClass() {
        return AdminLoginActivity.class;
    }

    private void startDomainLogin() {
        Intent domainRequired;
        // "fromlist" means we came from DomainListActivity. Its "domains" extra is handed back so
        // the user returns to the same list. Routing from onCreate runs before the fields are
        // bound, so the stored username stands in for the e-mail field there.
        if (getIntent().getBooleanExtra("fromlist", false)) {
            domainRequired = DomainListActivity.getStartIntent(this, emailEditText != null ? getUsername() : preferences.getString("USERNAME", ""), (List<Domain>) getIntent().getSerializableExtra("domains"));
        } else {
            domainRequired = new Intent(this, DomainLoginActivity.class);
        }
        domainRequired.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(domainRequired);
        finish();
    }

    private int getLayoutRes() {
        return R.layout.activity_default_login;
    }

    /**
     * Binds the standard view ids. A subclass calls this or setLayout in its own onCreate, before
     * setupInterface and onResume, because both of them use the bound fields.
     */
    protected void useDefaultLayout() {
        setLayout(R.id.text_email, R.id.text_password, R.id.button_login, R.id.switch_remember_me, R.id.spinner_login, R.id.text_delete_app_data, R.id.text_version);
    }

    protected void setLayout(int emailResId, int passwordResId, int loginButtonResId, int rememberResId, int spinnerResId, int deleteAppResId, int textVersion) {
        emailEditText = (EditText) findViewById(emailResId);
        passwordEditText = (EditText) findViewById(passwordResId);
        loginButton = findViewById(loginButtonResId);
        rememberMeSwitch = (SwitchCompat) findViewById(rememberResId);
        loginSpinner = (ProgressBar) findViewById(spinnerResId);
        deleteAllAppData = (TextView) findViewById(deleteAppResId);
        TextView version = (TextView) findViewById(textVersion);
        addVersionData(version);
    }

    public final void domainSet() {
        doDomainConfiguration(DomainLoginUtils.getDomain());
    }

    /**
     * Puts the domain's display name into the instruction text. The logo is loaded with Picasso
     * only when the domain has one, falling back to ic_logo if loading fails; with no logo the
     * layout's own image stays.
     */
    public void doDomainConfiguration(Domain domain) {
        TextView instructions = (TextView) findViewById(R.id.text_instruction);
        instructions.setText(getString(R.string.login_instruction_site, domain.getDisplayName()));

        ImageView logo = (ImageView) findViewById(R.id.image_logo);
        if (!TextUtils.isEmpty(domain.getLogo())) {
            Picasso.with(this)
                    .load(domain.getLogo())
                    .error(R.drawable.ic_logo)
                    .into(logo);
        }
    }

    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_default);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            // Blank title so only the up arrow shows in the toolbar.
            setTitle("");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setupInterface() {
        // Turning remember-me off removes the stored password and empties the field at once;
        // turning it on only records the flag.
        rememberMeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean("REMEMBER_ME", isChecked);
                if (!isChecked) {
                    edit.remove("PASSWORD");
                    passwordEditText.setText("");
                }
                edit.apply();
            }
        });

        // Both fields share one watcher, so any edit in either one re-evaluates whether the login
        // button may be enabled.
        TextWatcher listener = new TextWatcher() {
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

        emailEditText.addTextChangedListener(listener);
        passwordEditText.addTextChangedListener(listener);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginButtonPressed();
            }
        });
        // The button starts with the disabled color; the prefilled username below fires the
        // watcher, which then sets the real state.
        switchButtonColor(loginButton, R.color.login_disabled);


        emailEditText.setText(preferences.getString("USERNAME", ""));

        passwordEditText.setTypeface(Typeface.DEFAULT);
        passwordEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so one press of Enter or the D-pad center makes a
                // single login attempt rather than one for down and one for up; returning true
                // consumes the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                            keyCode == KeyEvent.KEYCODE_ENTER) {
                        onLoginButtonPressed();
                        return true;
                    }
                }
                return false;
            }
        });

        final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        final View activityRootView = findViewById(R.id.layout_login);
        // Returning false leaves the touch unconsumed, so the click listener below still runs
        // after the keyboard is hidden.
        activityRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                inputManager.hideSoftInputFromWindow(activityRootView.getWindowToken(), 0);
                return false;
            }
        });

        activityRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        // Only asks for confirmation; the actual wipe happens in positiveButtonPressed with tag 1.
        deleteAllAppData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDatabase();
            }
        });
    }

    /**
     * Enabled only when both fields hold at least one character; for example, a username with an
     * empty password keeps the button disabled and grey.
     */
    protected void toggleLoginButton() {
        if (TextUtils.isEmpty(getUsername()) || TextUtils.isEmpty(getPassword())) {
            loginButton.setEnabled(false);
            switchButtonColor(loginButton, R.color.login_disabled);
        } else {
            loginButton.setEnabled(true);
            switchButtonColor(loginButton, R.color.login_enabled);
        }
    }

    /**
     * Builds the version line from the package's versionName and versionCode, splitting the code's
     * first eight digits 4-2-2. With versionName 2.1 and versionCode 12345678, a staging build
     * reads "2.1 1234.56.78 Staging" and a production build ends with an empty third part. If the
     * package lookup fails, the defaults 0.0 and 0000.00.00 stay.
     */
    public static String getVersionString() {
        String versionName = "0.0";
        String formattedVersion = "0000.00.00";
        String environment = "";
        try {
            Context context = RC2Module.getContext();
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String versionCodeStr = Integer.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode).toString();
            environment =  RC2Module.IS_PRODUCTION ? "" : "Staging";
            formattedVersion = String.format("%s.%s.%s", versionCodeStr.substring(0, 4), versionCodeStr.substring(4, 6), versionCodeStr.substring(6, 8));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return String.format("%s %s %s", versionName, formattedVersion, environment);
    }

    /**
     * Prefixes the module's app name and a space to the version line; DomainListActivity uses it
     * too.
     */
    public static void addVersionData(TextView view) {
        String appName = RC2Module.appName+" ";
        view.setText(appName + getVersionString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("LoginActivity", "onResume() called with: ");
        // Registered here and unregistered in onPause, so task results reach the onEvent methods
        // only while this screen is in the foreground.
        EventBus.getDefault().register(this);

        // Each time the login screen resumes, the REST layer is marked logged out and its refresh
        // state and the delta cache are cleared.
        RetrofitUtils.userLoggedOut();
        RetrofitUtils.clearRefresh();

        if (RC2DatabaseHelper.getSharedDatabaseHelper() != null)
            RC2DatabaseHelper.getSharedDatabaseHelper().clearDeltaCache();

        // The password field is refilled with the stored, decrypted password only when remember-me
        // was on; otherwise it is emptied.
        Boolean rememberMe = preferences.getBoolean("REMEMBER_ME", false);
        rememberMeSwitch.setChecked(rememberMe);
        String password = rememberMe ? EncryptionUtils.decrypt(preferences.getString("PASSWORD", "")) : "";
        passwordEditText.setText(password);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("LoginActivity", "onPause() called with: ");
        EventBus.getDefault().unregister(this);
    }

    public abstract void onLoginButtonPressed();

    /**
     * First step of the login chain. Invalid input stops here with field errors, and no connection
     * shows the offline dialog. Otherwise the spinner shows and the update check runs on the
     * thread pool, with its result arriving in onEvent(UpdateCheck).
     */
    public void attemptLogin() {
        if (isValidLoginData()) {
            // Hide keyboards
            hideKeyboard();
            if (RC2Module.isConnectedToInternet()) {
                // Display the progress spinner
                showLoadingLayout();
                // check for soft update
                new UpdateCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                AlertDialogFragment offline = AlertDialogFragment.getOfflineInstance();
                getSupportFragmentManager().beginTransaction().add(offline, null).commit();
            }
        }
    }

    @Override
    public void showLoadingLayout() {
        super.showLoadingLayout();
        loginSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void cancelLoadingLayout() {
        super.cancelLoadingLayout();
        loginSpinner.setVisibility(View.GONE);
    }

    /**
     * Password is checked before e-mail, so when both are empty both fields get errors but focus
     * ends on the e-mail field, the last one assigned. Returns true only when neither field is
     * empty.
     */
    private boolean isValidLoginData() {
        // Reset errors.
        emailEditText.setError(null);
        passwordEditText.setError(null);

        // Store values at the time of the login attempt.
        String password = getPassword();
        String email = getUsername();

        View focusView = null;
        boolean cancel = false;

        // Check for a password.
        if (TextUtils.isEmpty(password)) {
            passwordEditText.setError(getString(R.string.prompt_password) + " " + getString(R.string.msg_field_required));
            focusView = passwordEditText;
            cancel = true;
        }

        // Check for an email address.
        if (TextUtils.isEmpty(email)) {
            emailEditText.setError(getString(R.string.prompt_email) + " " + getString(R.string.msg_field_required));
            focusView = emailEditText;
            cancel = true;
        }

        if (focusView != null) {
            focusView.requestFocus();
        }

        return !cancel;
    }

    /**
     * Tag 1 links this confirmation to the wipe branch of positiveButtonPressed.
     */
    protected void deleteDatabase() {
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.getInstance(
                1,
                getString(R.string.delete_all_app_data),
                getString(R.string.delete_all_app_data_message),
                getString(R.string.btn_yes),
                getString(R.string.btn_no)
        );
        getSupportFragmentManager().beginTransaction().add(alertDialogFragment, null).commit();
    }

    @Override
    public void positiveButtonPressed(int tagId, Bundle data) {
        // Tag 1 means the wipe was confirmed, then an info dialog with tag 3 follows, whose button
        // leads to domain login. Tag 2 means the mandatory update was accepted. Tag 4 means exit
        // was confirmed from onBackPressed, which leaves for domain login and wipes all data.
        // Other tags go to the base class.
        if (tagId == 1) {
            deleteData();
            AlertDialogFragment alertDeleteDataSuc = AlertDialogFragment.getInstance(
                    3,
                    getString(R.string.delete_all_app_data_complete),
                    getString(R.string.delete_all_app_data_complete_message),
                    null,
                    null
            );
            getSupportFragmentManager().beginTransaction().add(alertDeleteDataSuc, null).commit();
        } else if (tagId == 2) {
            finish();
            UpdateUtil.getInstance().launchUpdate(this);
        } else if (tagId == 3) {
            startDomainLogin();
        } else if (tagId == 4) {
            startDomainLogin();
            deleteData();
        } else {
            super.positiveButtonPressed(tagId, data);
        }
    }

    /**
     * Resets the shared database, clears every preference and empties the form. Then it deletes
     * the app's files and drops the REST session and the condition cache.
     */
    protected void deleteData() {
        RC2DatabaseHelper.getSharedDatabaseHelper().onReset(RC2DatabaseHelper.getSharedDatabase());
        SharedPreferences.Editor edit = preferences.edit();
        edit.clear();
        edit.apply();
        emailEditText.setText("");
        passwordEditText.setText("");
        rememberMeSwitch.setChecked(false);
        deleteFiles();
        RetrofitUtils.clearRefresh();
        RetrofitUtils.userLoggedOut();
        ConditionManager.clearConditionCache();
    }

    @Override
    public void negativeButtonPressed(int tagId, Bundle data) {
        // Closing the mandatory update dialog (tag 2) finishes the screen without logging in;
        // other tags do nothing here.
        if (tagId == 2) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // With no domain chosen, back behaves normally. With one, it asks first, and confirming
        // (tag 4) returns to domain login and wipes the data.
        if (!DomainLoginUtils.hasDomain()) {
            super.onBackPressed();
        } else {
            AlertDialogFragment fragment = AlertDialogFragment.getInstance(
                    4,
                    null,
                    getString(R.string.login_exit),
                    getString(R.string.btn_yes),
                    getString(R.string.btn_no)
            );
            fragment.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * The update JSON is keyed by this app's package name. When its mandatory_version sorts after
     * the current versionCode, UpdateUtil is prepared as a mandatory update and dialog tag 2 is
     * shown, with no login. Otherwise a newer latest_version only prepares an optional update and
     * login goes ahead. A missing key, bad JSON or no JSON also lead straight to login.
     */
    public void onEvent(UpdateCheckTask.UpdateCheck check) {
        if (check.getUpdateJson() != null) {
            try {
                String packageName = getPackageName();
                String currentVersionCode = String.valueOf(getApplicationContext().getPackageManager().getPackageInfo(packageName, 0).versionCode);

                JSONObject clientUpdateInformation = check.getUpdateJson().getJSONObject(packageName);
                boolean isPlay = clientUpdateInformation.getBoolean("is_play");
                String url = clientUpdateInformation.optString("url");

                // String compareTo is lexicographic, comparing character by character; for
                // example, "105" against current "104" gives 1, so the mandatory branch is taken.
                if (clientUpdateInformation.getString("mandatory_version").compareTo(currentVersionCode) >= 1) {
                    UpdateUtil.newInstance(true, false, isPlay, url);
                    AlertDialogFragment mandatoryUpdate = AlertDialogFragment.getInstance(
                            2,
                            getString(R.string.mandatory_update),
                            getString(R.string.mandatory_update_body, clientUpdateInformation.getString("name")),
                            getString(R.string.update),
                            getString(R.string.btn_close)
                    );
                    mandatoryUpdate.show(getSupportFragmentManager(), null);
                    return;
                } else {
                    if (clientUpdateInformation.getString("latest_version").compareTo(currentVersionCode) >= 1) {
                        UpdateUtil.newInstance(false, true, isPlay, url);
                    }
                }

                startLogin();
            } catch (JSONException | PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                startLogin();
            }

        } else {
            startLogin();
        }
    }

    private void startLogin() {
        // The form stays locked until onEvent(LoginComplete) or onEvent(MyProfileComplete) reports
        // a failure. On success it is never unlocked, because the screen finishes.
        setFieldsEditable(false);
        LoginTask loginTask = new LoginTask(getUsername(), getPassword(), RC2Module.IS_PRODUCTION);
        loginTask.execute();
    }

    protected void setFieldsEditable(boolean editable) {
        emailEditText.setEnabled(editable);
        passwordEditText.setEnabled(editable);
        rememberMeSwitch.setEnabled(editable);
        loginButton.setEnabled(editable);
    }

    /**
     * Status 1 is success. Any other status shows a dialog: 401 for invalid credentials, -1 for
     * offline, and other values for a generic error. After that, the form is unlocked and the
     * spinner hidden.
     */
    public void onEvent(LoginTask.LoginComplete event) {
        int status = event.getStatus();
        if (status == 1) {
            // The REST adapter instance is reset before loginSuccess starts the profile request.
            RestApiAdapter.resetInstance();
            loginSuccess(event.getResponse());

            // These two tasks run alongside the profile request and are not waited for here; only
            // the profile result in onEvent(MyProfileComplete) decides whether the screen moves
            // on.
            new RecpassLoginTask().execute();
            GetClientConfigurationsTask configurationsTask = new GetClientConfigurationsTask();
            configurationsTask.setReturnType(GenericTask.ReturnType.NONE);
            configurationsTask.execute();
            return;
        }

        AlertDialogFragment dialogFragment = null;
        if (status == 401) {
            dialogFragment = AlertDialogFragment.getInstance(
                    -1,
                    getString(R.string.title_invalid_credentials),
                    getString(R.string.msg_login_invalid_credentials),
                    null,
                    null
            );
        } else if (status == -1) {
            dialogFragment = AlertDialogFragment.getOfflineInstance();
        } else {
            dialogFragment = AlertDialogFragment.getGenericErrorInstance();
        }

        // The result arrives asynchronously, so the dialog is shown only if the activity has not
        // been destroyed in the meantime.
        if (dialogFragment != null && !isDestroyed()) {
            dialogFragment.show(getSupportFragmentManager(), null);
        }

        setFieldsEditable(true);
        unlockScreenOrientation();
        cancelLoadingLayout();
    }

    @SuppressLint("CommitPrefEdits")
    private void loginSuccess(LoginResponse response) {
        //Clear database when the client changed
        String oldClient = preferences.getString("old_client", null);
        // A client different from the last successful login wipes the database, all preferences
        // and the files before anything new is written, while a first login with no old_client
        // wipes nothing. Doing the wipe after the writes below would erase the new tokens.
        if (oldClient != null && !oldClient.equals(response.getClient())) {
            RC2DatabaseHelper.getSharedDatabaseHelper().onReset(RC2DatabaseHelper.getSharedDatabase());
            //Also clear preferences
            SharedPreferences.Editor edit = preferences.edit();
            edit.clear();
            edit.commit();
            // Delete any currently stored files
            deleteFiles();
        }

        // commit() writes synchronously, unlike the apply() calls elsewhere, and finishes before
        // the profile request starts. old_client records this client for the next comparison.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("client", response.getClient());
        editor.putString("old_client", response.getClient());
        editor.putString("access_token", response.getAccessToken());
        editor.putString("refresh_token", response.getRefreshToken());
        editor.putString("USERNAME", getUsername());
        editor.putBoolean("REMEMBER_ME", rememberMeSwitch.isChecked());
        editor.commit();

        if (rememberMeSwitch.isChecked()) {
            EncryptionUtils.encrypt(getPassword());
        }
        // Fetch the user's profile.
        GetMyProfileTask getMyProfileTask = new GetMyProfileTask();
        getMyProfileTask.setReturnType(GenericTask.ReturnType.NONE);
        getMyProfileTask.execute();
    }

    /**
     * On failure the REST layer is marked logged out and the form is unlocked so the user can try
     * again.
     */
    public void onEvent(GetMyProfileTask.MyProfileComplete event) {
        if (event.getStatus() == 1) {
            continueToHome();
        } else {
            RetrofitUtils.userLoggedOut();
            setFieldsEditable(true);
            unlockScreenOrientation();
            cancelLoadingLayout();
            Toast.makeText(this, getString(R.string.msg_generic_login_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the home screen through an implicit action named after the package: package
     * com.example.app starts action com.example.app.HOME, so some activity of the app has to
     * declare that action.
     */
    protected void continueToHome() {
        cancelLoadingLayout();
        unlockScreenOrientation();
        Intent intent = new Intent(getPackageName() + ".HOME");
        startActivity(intent);
        finish();
    }

    /**
     * Deletes each direct entry of the app's internal files directory.
     */
    protected void deleteFiles() {
        File dir = new File(this.getFilesDir().getPath());
        if (dir.isDirectory()) {
            String[] children = dir.list();

            for (String aChildren : children) {
                File file = new File(dir, aChildren);
                file.delete();
            }
        }
    }

    /**
     * Both getters return the field text untrimmed, so a username of only spaces counts as
     * non-empty.
     */
    protected String getUsername() {
        return emailEditText.getText().toString();
    }

    protected String getPassword() {
        return passwordEditText.getText().toString();
    }

    public void setIgnoreDomainLogin(boolean ignore) {
        ignoreDomainLogin = ignore;
    }

    protected View getLoginButton() {
        return loginButton;
    }

    @Override
    public Intent getLoginIntent() {
        return null;
    }
}
