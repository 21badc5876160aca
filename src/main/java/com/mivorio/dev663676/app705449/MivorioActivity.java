/*
 * Supplies the shared behaviour of the app's screens, which subclass it and override its hooks.
 * onCreate asks the subclass for its layout and then sets up the app bar. onPostCreate runs after
 * the subclass has built its views: it reads the theme's colours, passes them to
 * onToolbarSwatchReady and posts the ad load to the main thread's handler. Up navigation prefers
 * the first declared class from getParentClassNamesArray and falls back to the manifest parent; a
 * detail screen with no parent simply finishes.
 */
package com.mivorio.dev663676.app705449;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate shows the screen's layout through the setContentView() hook
 * and sets up the app bar; once the screen is built, the bar's colours from the theme go to
 * onToolbarSwatchReady and the ad slot is filled through onDelayedAdLoad. Up is shown only where a
 * parent screen is reachable.
 */
public class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can reach a parent screen.
     */
    public static class ActivityChecker {

        /**
         * True when the screen is one of the app's screens and names a parent screen that the app
         * declares. The style is the look the screen is drawn in; the app has one look, so the
         * answer does not depend on it.
         */
        public boolean check(Activity activity, String style) {
            return activity instanceof MivorioActivity && ((MivorioActivity) activity).getParentIntent() != null;
        }
    }

    /**
     * Created with the activity on the main thread, so it posts to the main looper; onDestroy
     * clears what it posted.
     */
    private final Handler handler = new Handler();

    /**
     * Posted from onPostCreate, so the ad loads on a later pass of the main loop rather than
     * during creation; the isFinishing check skips it when the screen is closing but not yet
     * destroyed.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass hook must set the layout here, since the base itself sets none.
        setContentView();

        // Null when the theme has no action bar; then neither Up nor hiding applies.
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (isToolbarEnabled()) {
                // Up appears for detail screens, which close back to their opener, and for screens
                // whose subclass reports a reachable parent.
                bar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                bar.hide();
            }
        }
    }

    /**
     * Runs after the screen's onCreate, so the views the screen looks up for the colours exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int barColor = ThemeAttributes.getColorAttr(this, R.attr.colorPrimary);
        // A colour value of 0 from the theme is taken as no colour and mapped to -1, the same
        // "none" marker the text colour uses, so the hook sees one sentinel.
        if (barColor == 0) {
            barColor = -1;
        }
        // The status bar is tinted only when the subclass opts in, a colour exists and the API is
        // 21 or later, where setStatusBarColor is available.
        if (getHandleCustomWindowColor() && barColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(barColor);
        }
        onToolbarSwatchReady(barColor, getToolbarTextColor());
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        // Drops a still-pending ad load so it never runs on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * The colour of the text on the app bar, from the toolbar_theme attribute; -1 without one.
     */
    private int getToolbarTextColor() {
        int themeRes = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
        // 0 means the attribute did not resolve to a theme resource.
        if (themeRes == 0) {
            return -1;
        }
        return ThemeAttributes.getToolbarTextColor(ThemeAttributes.resolveTheme(this, themeRes));
    }

    /**
     * Hook: shows the screen's layout (setContentView(int)); called by onCreate.
     */
    protected void setContentView() {
    }

    /**
     * Hook: the app bar's colour and the colour drawn on it, as the theme gives them (-1 = none).
     */
    protected void onToolbarSwatchReady(int barColor, int textColor) {
    }

    /**
     * Hook: called once the screen is built, to fill the ad slot; this base shows no ad itself.
     */
    public void onDelayedAdLoad() {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True when the status bar takes the app bar's colour.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * True for a screen that shows one item; its Up goes back to the screen that opened it.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Class names of the screen's parent screens, the first one the app declares being Up's target.
     */
    public String[] getParentClassNamesArray() {
        // Empty by default, so getParentIntent finds nothing and Up uses the manifest parent.
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        // getTitle may be null; String.valueOf then gives the text "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    public void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu(Menu): the menu is shown. Every screen passes false for
     * tintIcons, and the icons keep their own colours.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // A detail screen without a declared parent class just finishes, returning to whichever
        // screen opened it; otherwise the support library builds Up from
        // getSupportParentActivityIntent.
        if (isDetailActivity() && getParentIntent() == null) {
            finish();
            return true;
        }
        return super.onSupportNavigateUp();
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        Intent parent = getParentIntent();
        // Falls back to the parent declared for this activity in the manifest when no listed class
        // resolves.
        return parent != null ? parent : super.getSupportParentActivityIntent();
    }

    /**
     * An intent for the first of getParentClassNamesArray() that the app declares, or null.
     */
    Intent getParentIntent() {
        String[] names = getParentClassNamesArray();
        // A subclass may return null, which is treated like an empty list.
        if (names != null) {
            for (String name : names) {
                Intent intent = new Intent().setClassName(this, name);
                // resolveActivity returns null for a class the package does not declare, so absent
                // screens are skipped and the first declared one wins; e.g. with names {A, B}
                // where only B is declared, B's intent is returned.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    return intent;
                }
            }
        }
        return null;
    }
}
