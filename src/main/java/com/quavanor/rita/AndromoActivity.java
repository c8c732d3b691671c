/*
 * Fixes the order every audio screen relies on. Inside onCreate the subclass's layout hook runs
 * first, then the toolbar is installed, then a main-looper callback is queued for two seconds
 * later. The subclass's own onCreate code runs after all of this, and onPostCreate later resolves
 * colorPrimary for the toolbar hook. Up presses prefer a resolvable parent class and otherwise
 * close a detail screen. onDestroy removes the queued callback so it cannot outlive the screen.
 */
package com.quavanor.rita;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the content through the setContentView() hook, puts up the
 * toolbar, hands the toolbar colours to onToolbarSwatchReady, schedules onDelayedAdLoad and
 * handles Up navigation from the parent check.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final String TAG = "AndromoActivity";

    private static final long AD_LOAD_DELAY_MS = 2000L;

    /**
     * Tied to the main looper, so onDelayedAdLoad runs on the UI thread and may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Sets the screen's layout; called from onCreate before the screen looks up its views.
     */
    protected abstract void setContentView();

    /**
     * Called once the toolbar's colours are known; -1 stands for "none" in either argument.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    /**
     * Called a while after onCreate; the base loads nothing itself.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the toolbar lookup, because findViewById returns null until a layout is set,
        // and the toolbar block would then be skipped.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The Up arrow appears in exactly the two cases onOptionsItemSelected acts on:
                    // a parent activity that resolves, or a detail screen.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
                }
            }
        }

        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    /**
     * The screen has built its views by now, so the swatch can be applied to them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int toolbarColor = -1;
        // colorPrimary is read only when the toolbar is enabled and present in the layout. An
        // opaque white theme colour (0xFFFFFFFF) equals -1, so it is passed on as no colour.
        if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
            toolbarColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
        }
        if (getHandleCustomWindowColor() && toolbarColor != -1) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        onToolbarSwatchReady(toolbarColor, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // No analytics service: the screen view is only logged.
        Log.d(TAG, "screen view: " + getActivityTypeForAnalytics() + " / " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        // The pending callback is removed before the superclass tears the screen down, so
        // onDelayedAdLoad cannot run on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The base adds no menu items of its own, so the inflater and the flag go unused.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The lookup runs only when isParentReachable already reports true, so a subclass
            // returning false goes straight to the detail check.
            String parent = isParentReachable() ? ParentChecker.findParent(this) : null;
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                // CLEAR_TOP brings an existing instance of the parent forward and closes the
                // screens above it, instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
            // With no resolvable parent, a detail screen just closes; any other screen falls
            // through to the default handling below.
            if (isDetailActivity()) {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether one of the screen's parent classes is an activity of this app.
     */
    public static class ParentChecker {
        /**
         * style names the Up style the screen asks for; the app has only one, so it is not read.
         */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * Returns the first name, in array order, that resolves to an activity in the calling
         * screen's own package. It returns null for a null array, an empty array or no match.
         */
        static String findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                Intent intent = new Intent().setClassName(activity, name);
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    return name;
                }
            }
            return null;
        }
    }
}
