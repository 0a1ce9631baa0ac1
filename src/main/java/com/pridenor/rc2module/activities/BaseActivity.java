/*
 * Shared base for the module's activities. It handles connectivity and logout broadcasts, EventBus
 * registration and runtime permission requests, and offers small UI helpers. While resumed it
 * listens for connection-good, connection-lost and logout actions, routing them to
 * onConnectionChanged or logout, and subclasses override the empty hook methods.
 * requestPermissions may first show a rationale dialog; its positive button re-enters
 * requestPermissions with the rationale skipped, and results arrive in onRequestPermissionsResult
 * under request code 28. A loading flag survives pause, so showLoadingLayout is called again on
 * resume.
 */
package com.pridenor.rc2module.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pridenor.rc2module.R;
import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.fragments.AlertDialogFragment;
import com.pridenor.rc2module.tasks.GenericTask;
import com.pridenor.rc2module.util.NetworkUtils;
import com.pridenor.rc2module.util.RetrofitUtils;

import de.greenrobot.event.EventBus;

public abstract class BaseActivity extends AppCompatActivity implements AlertDialogFragment.AlertDialogInterface {

    public static final Integer DISCONNECT_REQUEST_CODE = 30893;
    public static final Integer DISCONNECT_RESULT_CODE = 82190;

    /**
     * True once registerForEvents has run; it guards both unregister paths so activities that
     * never registered skip unregister.
     */
    private boolean mShouldRegister;
    private ProgressDialog mProgressDialog;
    /**
     * Only a flag; onResume calls showLoadingLayout again while it is set, so an override can
     * restore its loading view.
     */
    private boolean mShowingLoadingDialog;
    protected Toolbar mToolbar;
    private int statusBarColor = -1;

    /**
     * Captures the toolbar's first background before updateActionBarColor replaces it; later calls
     * keep that first value.
     */
    private Drawable toolbarBackground;

    @Override protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction(NetworkUtils.CONNECTION_GOOD);
        filter.addAction(NetworkUtils.CONNECTION_LOST);
        filter.addAction(GenericTask.LOGOUT_INTENT);
        // Registered here and unregistered in onPause, so these broadcasts are handled only while
        // the activity is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReciever, filter);
        // The current state is reported on every resume, because broadcasts sent while paused were
        // not received.
        onConnectionChanged(RC2Module.isConnectedToInternet());

        if (mShowingLoadingDialog) {
            showLoadingLayout();
        }
    }

    /**
     * Sets mShouldRegister so onPause or onDestroy unregisters later. Registering the same object
     * twice makes EventBus throw.
     */
    protected final void registerForEvents() {
        mShouldRegister = true;
        EventBus.getDefault().register(this);
    }

    public void updateActionBarColor(int color) {
        if(toolbarBackground == null){
            toolbarBackground = mToolbar.getBackground();
        }

        mToolbar.setBackground(new ColorDrawable(color));
    }

    @Override protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReciever);
        // Unregistering happens only when finishing, so events still arrive while the activity is
        // paused. A screen destroyed without finishing, as on rotation, unregisters in onDestroy.
        if (isFinishing()) {
            //Unregister from EventBus
            if (mShouldRegister) {
                EventBus.getDefault().unregister(this);
            }
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        // The isRegistered check skips unregistering when onPause already did it while finishing.
        if (mShouldRegister && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private BroadcastReceiver mBroadcastReciever = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Any action other than logout is taken as a connection change, counted as connected
            // only for CONNECTION_GOOD.
            if (intent.getAction().equals(GenericTask.LOGOUT_INTENT)) {
                logout();
            } else {
                onConnectionChanged(intent.getAction().equals(NetworkUtils.CONNECTION_GOOD));
            }
        }
    };

    /**
     * Intent started after logout to show the login screen, or null to start nothing
     */
    public abstract Intent getLoginIntent();
    public void logout() {
        // Runs even when getLoginIntent returns null.
        RetrofitUtils.userLoggedOut();
        Intent retIntent = getLoginIntent();
        if (retIntent != null) {
            // NEW_TASK with CLEAR_TASK starts login in a fresh task and removes the existing
            // activities, so back cannot return to them.
            retIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(retIntent);
        }
    }

    protected void requestPermissions(final String permission, final String[] allPermissions, final String rationale, final boolean skipRationale) {
        // Only the permission argument is checked, but allPermissions is what gets requested. With
        // skipRationale true the request goes straight to the system.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (!skipRationale && ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Show an explanation to the user asynchronously -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                Bundle args = new Bundle();
                // The bundle carries the request through the dialog so positiveButtonPressed can
                // rebuild the same call; these keys must match the reads there.
                args.putString("permissiondefault", permission);
                args.putStringArray("permissionall", allPermissions);
                args.putString("permissionrationale", rationale);
                // Identifier 17 is the value positiveButtonPressed checks.
                AlertDialogFragment.getInstance(17, null, rationale, getString(R.string.btn_ok), getString(R.string.btn_cancel), args).show(getSupportFragmentManager(), null);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, allPermissions, 28);
            }
        } else {
            // Permission has already been granted
            onPermissionGranted();
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only code 28, the code requestPermissions uses, is handled; other codes fall through
            // the switch.
            case 28: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only the first result decides, so a grant of the first permission counts as
                    // success whatever the rest say.
                    onPermissionGranted();
                } else {
                    // Denial is delivered 200 ms later through a Handler on the current thread,
                    // not from inside this callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override public void run() {
                            onPermissionDenied();
                        }
                    }, 200);
                }
                break;
            }
        }
    }

    public void onPermissionGranted() {
        //override
    }

    public void onPermissionDenied() {
        //override
    }

    @Override public void negativeButtonPressed(int dialogIdentifier, Bundle args) {

    }

    @Override public void positiveButtonPressed(int dialogIdentifier, Bundle args) {
        // Retrying with skipRationale true keeps the rationale dialog from appearing again.
        if (dialogIdentifier == 17) {
            requestPermissions(args.getString("permissiondefault"), args.getStringArray("permissionall"), args.getString("permissionrationale"), true);
        }
    }

    public void onConnectionChanged(boolean connected) {
        //override
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        View focusView = getCurrentFocus();
        // With no focused view there is no window token to hide against.
        if (focusView == null) {
            return;
        }
        imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
    }

    public void showProgressDialog(int resId) {
        showProgressDialog(getString(resId));
    }

    public void showProgressDialog(String message) {
        // One dialog is created lazily and reused; each call replaces its message and shows it
        // non-cancelable.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }

        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    public void showLoadingLayout() {
        mShowingLoadingDialog = true;
    }

    public void cancelLoadingLayout() {
        mShowingLoadingDialog = false;
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null) {
            // Dismisses only; the dialog object is kept for reuse.
            mProgressDialog.dismiss();
        }
    }

    /** Lets the sensor decide the orientation again */
    protected void unlockScreenOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    protected final void switchButtonColor(View button, int newColor) {
        // mutate gives this button its own drawable state, so the filter does not tint other views
        // sharing the background. SRC mode replaces the drawn pixels with the color.
        final Drawable buttonBackground = button.getBackground().mutate();
        buttonBackground.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, newColor), PorterDuff.Mode.SRC));

        button.setBackground(buttonBackground);
    }
}
