/*
 * Builds its whole UI in code: a ListView whose rows are the resolved titles, with a click handler
 * that starts the activity at the same index. SCREENS and TITLES are parallel arrays, so they must
 * keep the same length and order.
 */
package com.bramemex.gugurbungamp3offline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's four screens by title and opens the one tapped. The screens
 * return here with Up (it is their parent in R.array.activity_000_classes).
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final Class<?>[] SCREENS = {
            Audio585833.class, Audio585834.class, Html153729.class, Html153731.class};

    private static final int[] TITLES = {
            R.string.Audio585833_activity_title, R.string.Audio585834_activity_title,
            R.string.Html153729_activity_title, R.string.Html153731_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolves the string resources up front because ArrayAdapter is given plain strings.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes SCREENS directly because row i shows TITLES[i]. Example: tapping the
        // third row starts Html153729.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
