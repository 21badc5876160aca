/*
 * Screen builds an activity the way the playlist screens are built: the base class lays it out
 * through the setContentView hook, then the subclass sets the title and inflates the controls
 * stub. It records the colours passed to onToolbarSwatchReady, the controls found at that moment,
 * and how many delayed ad loads ran. One test runs the activity to resumed and checks the layout,
 * the colours, the missing Up button and the single ad load after the looper idles.
 */
package com.mivorio.dev663676.app705449;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    /** A screen built as the playlist screens are: its layout through the hook, controls from the stub. */
    public static class Screen extends MivorioActivity {
        /**
         * Set from the swatch callback's first argument; the test compares it with the theme's
         * colorPrimary.
         */
        int barColor;
        int textColor;
        /**
         * Captured inside the swatch callback, so a visible value shows the stub had already been
         * inflated by then.
         */
        LinearLayout controlsAtSwatch;
        int adLoads;

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio225679_activity_title);
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout and does not
            // take one from the stub.
            stub.setInflatedId(-1);
            stub.inflate();
        }

        @Override
        protected boolean isParentReachable() {
            return new MivorioActivity.ActivityChecker().check(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            // The candidate parent screens come from a string-array resource.
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected void onToolbarSwatchReady(int titleColor, int primaryColor) {
            barColor = titleColor;
            textColor = primaryColor;
            controlsAtSwatch = (LinearLayout) findViewById(R.id.music_controls);
        }

        @Override
        public void onDelayedAdLoad() {
            // Counts only after the base class has done its own loading.
            super.onDelayedAdLoad();
            adLoads++;
        }
    }

    @Test
    public void screenIsLaidOutThenColouredFromTheThemeAndShowsNoUp() {
        // setup() runs create, start, post-create and resume, so the swatch callback has already
        // fired.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        // The hook laid out the screen before its onCreate went on; the swatch came after the stub was inflated.
        assertTrue(screen.findViewById(R.id.recycler) instanceof DetachingRecyclerView);
        assertEquals(View.VISIBLE, screen.controlsAtSwatch.getVisibility());
        assertEquals(ThemeAttributes.getColorAttr(screen, R.attr.colorPrimary), screen.barColor);
        assertNotEquals(-1, screen.barColor);
        // The text colour comes from the toolbar theme (a light text on the dark bar), not the screen's dark text.
        assertNotEquals(ThemeAttributes.getColorAttr(screen, android.R.attr.textColorPrimary), screen.textColor);
        assertEquals(screen.getString(R.string.Audio225679_activity_title), String.valueOf(screen.getSupportActionBar().getTitle()));

        // No parent screen: no Up on the bar.
        assertFalse(screen.isParentReachable());
        // The DISPLAY_HOME_AS_UP bit is clear in the display options.
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // The ad load is posted to the main looper rather than run in setup, so it happens only
        // once the looper idles, and exactly once.
        ShadowLooper.idleMainLooper();
        assertEquals(1, screen.adLoads);
    }
}
