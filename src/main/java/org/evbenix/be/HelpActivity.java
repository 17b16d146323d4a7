/*
 * Shows the help screen as a vertical list built in code, with no layout resource, and lets the
 * action bar's up arrow close it.
 */
package org.evbenix.be;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

/**
 * The help screen: HelpAdapter's rows in a list.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new HelpAdapter(this));
        setContentView(list);
        // Assumes an AppCompat theme that provides an action bar; getSupportActionBar returns null
        // without one.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up just finishes this activity, returning to whichever screen started it rather than
            // to a declared parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
