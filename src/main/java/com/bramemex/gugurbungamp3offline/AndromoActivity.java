/*
 * Gives every screen the same start: onCreate calls the screen's setContentView hook and sets Up
 * from isParentReachable, and onPostCreate later calls onToolbarSwatchReady and then
 * onDelayedAdLoad, which screens override. Up navigation goes to the first name in
 * getParentClassNamesArray that loads as an activity other than the screen's own class, and the
 * task above that parent is cleared.
 */
package com.bramemex.gugurbungamp3offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate inflates the screen's layout through the setContentView()
 * hook, the action bar shows Up when a parent screen is reachable, and the toolbar colours and the
 * delayed ad load are handed to the screen once its own onCreate has finished.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent (the first class in its parent list that exists as an
     * activity) can be reached. Each screen keeps one in a static field.
     */
    public static class ParentChecker {

        /**
         * The style argument names the navigation style; only one style exists in this app, so it
         * does not change the answer.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // The lookup runs again on each call and loads the named classes by reflection.
            return activity.findParentClass() != null;
        }
    }

    /**
     * Inflates the screen's layout. Called by onCreate right after super.onCreate, so the screen can
     * look up its views as soon as its own super.onCreate returns.
     */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    /** Fully qualified class names of the candidate parent screens, first match wins. */
    public abstract String[] getParentClassNamesArray();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when the theme gives the screen no action bar, and then no
        // Up arrow is set.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs after the screen's onCreate (and onStart), so the hooks below find the views the screen
     * inflated there. -1 for both colours means no swatch and no recommended colour: the screen
     * takes its colours from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    /** Called once the toolbar colours are known. The screens override it to tint their views. */
    protected void onToolbarSwatchReady(int swatch, int recommendedColor) {
    }

    /** Called after onCreate to (re)load the screen's ad. The screens override it and call super. */
    public void onDelayedAdLoad() {
    }

    /**
     * The screens call this after inflating their own menu. This app adds no common items, so the
     * flag changes nothing; true lets the menu show.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // This is an overload of the framework's onCreateOptionsMenu(Menu), so Android never calls
        // it on its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up returns to the parent screen, reusing it when it is still in the task.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent upIntent = new Intent(this, findParentClass());
            // If the parent is already in the task, CLEAR_TOP finishes the screens above it and
            // SINGLE_TOP hands it this intent through onNewIntent instead of recreating it. If it
            // is not in the task, a new one starts.
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(upIntent);
            // This screen is finished as well, so it does not stay behind the parent when there
            // was none in the task to clear down to.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first class in getParentClassNamesArray() that is an activity, or null if none is. */
    Class<?> findParentClass() {
        // Names are tried in array order. For {"x.Missing", "y.Main"}, the first fails with
        // ClassNotFoundException, and y.Main is returned if it is an activity.
        for (String name : getParentClassNamesArray()) {
            try {
                Class<?> parentClass = Class.forName(name);
                // A loaded class that is not an activity, or that is this screen's own class, is
                // passed over, so a screen is never its own parent.
                if (Activity.class.isAssignableFrom(parentClass) && parentClass != getClass()) {
                    return parentClass;
                }
            } catch (ClassNotFoundException e) {
                // not in this app; try the next name
            }
        }
        return null;
    }
}
