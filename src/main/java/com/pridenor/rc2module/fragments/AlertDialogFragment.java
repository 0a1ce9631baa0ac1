/*
 * Builds alert dialogs from values stored in the fragment's arguments, so the title, message,
 * button labels and an optional caller bundle come back when the framework recreates the fragment.
 * onCreate copies the arguments into fields, and onCreateDialog builds the dialog from them.
 * Button clicks report the dialog id and bundle to an AlertDialogInterface that onAttach finds on
 * the parent fragment or else on the activity. Preset factories cover the offline, generic error
 * and admin login failure messages.
 */
package com.pridenor.rc2module.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.pridenor.rc2module.R;
import com.pridenor.rc2module.RC2Module;

import de.greenrobot.event.EventBus;

/**
 * Generic dialog fragment with an alert dialog. Set up your listener, interface, bundle, and title just like you'd expect.
 */
public class AlertDialogFragment extends DialogFragment {
    protected boolean mShouldRegister;
    private int mDialogId;
    private String mTitle;
    private CharSequence mMessage;
    private String mPositiveButton;
    private String mNegativeButton;
    private AlertDialogInterface mListener;
    private Bundle mBundle;

    /**
     * The id is handed back unchanged in both callbacks, so one listener can tell its dialogs
     * apart; null button labels are allowed and handled when the dialog is built.
     */
    public static AlertDialogFragment getInstance(int dialogId, String title, CharSequence message, @Nullable String positiveButton, @Nullable String negativeButton) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog_id", dialogId);
        args.putString("title", title);
        args.putCharSequence("message", message);
        args.putString("positive_button", positiveButton);
        args.putString("negative_button", negativeButton);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The extra bundle is stored inside the arguments and passed to the listener as it is,
     * whichever button is pressed.
     */
    public static AlertDialogFragment getInstance(int dialogId, String title, CharSequence message, @Nullable String positiveButton, @Nullable String negativeButton, Bundle bundle) {
        AlertDialogFragment dialog = getInstance(dialogId, title, message, positiveButton, negativeButton);
        Bundle args = dialog.getArguments();
        args.putBundle("bundle", bundle);
        dialog.setArguments(args);
        return dialog;
    }

    public static AlertDialogFragment getOfflineInstance() {
        return AlertDialogFragment.getInstance(
                99999,
                RC2Module.getContext().getString(R.string.title_no_connection),
                RC2Module.getContext().getString(R.string.msg_no_connection),
                null,
                null
        );
    }

    /**
     * Passes its text as the message with no title, so the dialog shows only that message and an
     * OK button.
     */
    public static AlertDialogFragment getGenericErrorInstance() {
        return AlertDialogFragment.getInstance(
                88888,
                null,
                RC2Module.getContext().getString(R.string.title_generic_error),
                null,
                null
        );
    }

    /**
     * The "theme" flag makes onCreateDialog use the LoginDarkDialog style instead of LightDialog.
     */
    public static AlertDialogFragment getAdminLoginFailureInstance() {
        AlertDialogFragment dialogFragment = AlertDialogFragment.getInstance(
                -1,
                null,
                RC2Module.getContext().getString(R.string.login_admin_failure),
                null,
                null
        );
        Bundle args = dialogFragment.getArguments();
        args.putBoolean("theme", true);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDialogId = getArguments().getInt("dialog_id");
            mTitle = getArguments().getString("title");
            mMessage = getArguments().getCharSequence("message");
            mPositiveButton = getArguments().getString("positive_button");
            mNegativeButton = getArguments().getString("negative_button");
            if(getArguments().containsKey("bundle")) {
                mBundle = getArguments().getBundle("bundle");
            }
        }

        // EventBus registration happens only when a subclass has set mShouldRegister before this
        // point, and it is undone in onDestroyView.
        if(mShouldRegister) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mShouldRegister) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder;
        // Expects the arguments to be set, as every factory here does.
        if (getArguments().getBoolean("theme", false)) {
            builder = new AlertDialog.Builder(requireContext(), R.style.LoginDarkDialog);
        } else {
            builder = new AlertDialog.Builder(requireContext(), R.style.LightDialog);
        }
        // A null or empty title or message is left off the dialog entirely.
        if(!TextUtils.isEmpty(mTitle)) {
            builder.setTitle(mTitle);
        }
        if(!TextUtils.isEmpty(mMessage)) {
            builder.setMessage(mMessage);
        }
        // The positive button always appears, labelled OK when no text was given, while the
        // negative one appears only when it has a label. Clicks with no listener attached just
        // dismiss the dialog.
        if(TextUtils.isEmpty(mPositiveButton)) {
            mPositiveButton = getString(R.string.btn_ok);
        }
        builder.setPositiveButton(mPositiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(mListener != null) {
                    mListener.positiveButtonPressed(mDialogId, mBundle);
                }
            }
        });
        if(!TextUtils.isEmpty(mNegativeButton)) {
            builder.setNegativeButton(mNegativeButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(mListener != null) {
                        mListener.negativeButtonPressed(mDialogId, mBundle);
                    }
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A parent fragment that implements the interface takes precedence over the activity; if
        // neither implements it, clicks reach no one.
        if(getParentFragment() instanceof AlertDialogInterface) {
            mListener = (AlertDialogInterface)getParentFragment();
        } else if(activity instanceof AlertDialogInterface) {
            mListener = (AlertDialogInterface)activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a detached fragment never calls back into an activity or fragment it no
        // longer belongs to.
        mListener = null;
    }

    public interface AlertDialogInterface {
        void positiveButtonPressed(int dialogId, Bundle bundle);
        void negativeButtonPressed(int dialogId, Bundle bundle);
    }

}
