/*
 * Hands a chosen domain over to the app's login screen. showLoginPage saves the username in
 * default preferences and the domain through DomainLoginUtils, starts the package's LOGIN action
 * with the fromlist flag and, for list picks, the domain list, then finishes itself.
 * getLoginIntent returns null, so logout starts nothing.
 */
package com.pridenor.rc2module.activities;

import android.content.Intent;
import android.content.SharedPreferences;

import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.models.login.Domain;
import com.pridenor.rc2module.util.DomainLoginUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDomainActivity extends BaseActivity {

    protected void showLoginPage(String username, Domain domain, boolean fromList, List<Domain> domains) {
        SharedPreferences.Editor editor = RC2Module.getSharedPreferences().edit();
        editor.putString("USERNAME", username);
        // commit writes synchronously, so the username is stored before login starts.
        editor.commit();

        DomainLoginUtils.storeDomain(domain);

        Intent loginIntent = new Intent();
        loginIntent.setAction(getPackageName() + ".LOGIN");
        loginIntent.putExtra("fromlist", fromList);

        if (fromList) {
            loginIntent.putExtra("domains", (ArrayList<Domain>)domains);
        }

        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(loginIntent);
        finish();
    }

    @Override public Intent getLoginIntent() {
        return null;
    }
}
