/*
 * Runs a Screen subclass of AndromoActivity through Robolectric's setup and checks when its hooks
 * fire and how Up navigation behaves. start stores the parent class names in the static
 * Screen.parents before building the activity, since the Up button is decided by the end of setup.
 * A null value falls back to the app's activity_000_classes array. The tests check three things:
 * the layout exists before onCreate continues, the toolbar swatch arrives only after onCreate has
 * finished, and the delayed ad load waits for the main looper's clock to move. Up is shown and
 * handled only when a listed parent class exists.
 */
package com.quavanor.rita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
    /** Overrides the hooks the way the audio screens do; the parent classes come from the test. */
    public static class Screen extends AndromoActivity {
        /**
         * It is static because Robolectric constructs the activity itself, so start cannot pass
         * the list in any other way.
         */
        static String[] parents;
        /**
         * One checker is shared by every Screen; reachability is always asked with the "material"
         * argument.
         */
        private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

        boolean created;
        boolean contentBeforeCreateReturned;
        boolean swatchAfterCreate;
        int swatchToolbarColor;
        int swatchTextColor;
        boolean delayedAdLoaded;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // True only if setContentView already ran inside super.onCreate, because the recycler
            // view comes from the audio_main layout.
            contentBeforeCreateReturned = findViewById(R.id.recycler) != null;
            setToolbarTitle(R.string.Audio486283_activity_title);
            created = true;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected boolean isParentReachable() {
            return parentChecker.isParentReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents != null ? parents : getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Test";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
            // This captures whether onCreate had returned when the swatch was delivered;
            // hooksRunAtTheirPlaces requires true.
            swatchAfterCreate = created;
            swatchToolbarColor = toolbarColor;
            swatchTextColor = textColor;
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            delayedAdLoaded = true;
        }
    }

    private Screen start(String[] parents) {
        Screen.parents = parents;
        // setup() drives the activity through create, start, resume and visible before returning
        // it.
        return Robolectric.buildActivity(Screen.class).setup().get();
    }

    private static boolean showsUp(Screen screen) {
        ActionBar actionBar = screen.getSupportActionBar();
        return (actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void hooksRunAtTheirPlaces() {
        Screen screen = start(null);

        assertTrue(screen.contentBeforeCreateReturned);
        assertEquals(screen.getString(R.string.Audio486283_activity_title),
                screen.getSupportActionBar().getTitle().toString());
        assertTrue(screen.swatchAfterCreate);
        assertEquals(ContextCompat.getColor(screen, R.color.primary), screen.swatchToolbarColor);
        // -1 is 0xFFFFFFFF, opaque white, which is the text colour expected from the swatch.
        assertEquals(-1, screen.swatchTextColor);

        assertFalse(screen.delayedAdLoaded);
        // This moves the paused main looper three seconds ahead so the ad load posted during setup
        // can run; until then the flag stays false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen.delayedAdLoaded);
    }

    @Test
    public void upGoesToAParentDeclaredInTheApp() {
        // The first name has no class, so the second, an app activity, must be the parent chosen.
        Screen screen = start(new String[] {"com.example.Missing", "com.quavanor.rita.Audio486283"});

        assertTrue(showsUp(screen));
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.quavanor.rita.Audio486283", up.getComponent().getClassName());
        // CLEAR_TOP brings back an existing parent instance instead of stacking a new one, and the
        // screen finishes itself.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noUpWithoutAReachableParent() {
        // This covers both the resource-array default and a list whose only class is absent;
        // neither may show Up, start an activity or finish.
        for (String[] parents : new String[][] {null, {"com.example.Missing"}}) {
            Screen screen = start(parents);

            assertFalse(showsUp(screen));
            assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            assertNull(shadowOf(screen).getNextStartedActivity());
            assertFalse(screen.isFinishing());
        }
    }
}
