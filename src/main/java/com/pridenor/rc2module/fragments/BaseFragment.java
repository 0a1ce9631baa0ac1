/*
 * Base for fragments that react to connectivity: while resumed, it listens for the NetworkUtils
 * connection broadcasts and turns them into onConnectionChanged calls. It also strips auto-suggest
 * from the edit texts once the view exists. Subclasses that call registerForEvents are
 * unregistered from EventBus in onDestroy.
 */
package com.pridenor.rc2module.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.pridenor.rc2module.util.FieldUtils;
import com.pridenor.rc2module.util.NetworkUtils;

import de.greenrobot.event.EventBus;

/**
 * Base fragment with connection change callbacks & auto-suggest removal.
 * Override #onConnectionChanged to save some time.
 */
public class BaseFragment extends Fragment {
    private boolean mShouldRegister;

    private BroadcastReceiver mBroadcastReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only CONNECTION_GOOD maps to true; the filter admits just two actions, so the other
            // one, CONNECTION_LOST, gives false.
            onConnectionChanged(intent.getAction().equals(NetworkUtils.CONNECTION_GOOD));
        }
    };

    public void onConnectionChanged(boolean goodConnection) {
    }

    protected final void registerForEvents() {
        // This flag is what makes onDestroy unregister the fragment later.
        mShouldRegister = true;
        EventBus.getDefault().register(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root view must be a ViewGroup, or this cast throws.
        FieldUtils.removeAutoSuggestFromEditTexts((ViewGroup) view);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NetworkUtils.CONNECTION_GOOD);
        intentFilter.addAction(NetworkUtils.CONNECTION_LOST);
        // Registered here and removed in onPause, so onConnectionChanged fires only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReciever, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReciever);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mShouldRegister) {
            EventBus.getDefault().unregister(this);
        }
    }
}
