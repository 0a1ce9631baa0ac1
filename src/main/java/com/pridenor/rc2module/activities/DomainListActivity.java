/*
 * Shows the domains passed in the start intent as a list sorted by display name, ignoring case.
 * Submit stays disabled until the adapter reports a selection through domainSelected. Submit then
 * hands the e-mail, the chosen domain and the full list to showLoginPage. Back and the up arrow
 * return to domain login with the same e-mail.
 */
package com.pridenor.rc2module.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pridenor.rc2module.R;
import com.pridenor.rc2module.adapters.DomainAdapter;
import com.pridenor.rc2module.models.login.Domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DomainListActivity extends BaseDomainActivity implements DomainAdapter.DomainAdapterInterface {
    private DomainAdapter domainAdapter;
    private Button submitButton;
    private String email;


    /**
     * The domains are copied into an ArrayList because putExtra needs a Serializable type and the
     * List interface is not one.
     */
    public static Intent getStartIntent(Context context, String email, List<Domain> domains) {
        Intent intent = new Intent(context, DomainListActivity.class);
        intent.putExtra("email", email);

        ArrayList<Domain> domainList = new ArrayList<>(domains);
        intent.putExtra("domains", domainList);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_domain_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_default);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            setTitle("");
        }

        email = getIntent().getStringExtra("email");
        final List<Domain> domains = (List<Domain>) getIntent().getSerializableExtra("domains");

        // Case-insensitive order: "beta", "Alpha" and "gamma" show as Alpha, beta, gamma. The same
        // sorted list goes to the adapter and to showLoginPage.
        Collections.sort(domains, new Comparator<Domain>() {
            @Override public int compare(Domain p1, Domain p2) {
                return p1.getDisplayName().compareToIgnoreCase(p2.getDisplayName());
            }
        });

        RecyclerView list = (RecyclerView) findViewById(android.R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        domainAdapter = new DomainAdapter(this, domains);
        list.setAdapter(domainAdapter);

        submitButton = (Button) findViewById(R.id.button_submit);
        // Disabled until the adapter calls domainSelected.
        submitButton.setEnabled(false);
        switchButtonColor(submitButton, R.color.login_disabled);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoginPage(email, domainAdapter.getSelected(), true, domains);
            }
        });

        TextView version = (TextView) findViewById(R.id.text_version);
        BaseLoginActivity.addVersionData(version);
    }

    @Override
    public void onBackPressed() {
        startActivity(DomainLoginActivity.getStartIntent(this, email));
        finish();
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

    @Override
    public void domainSelected() {
        submitButton.setEnabled(true);
        switchButtonColor(submitButton, R.color.login_enabled);
    }
}
