package com.dranelix.LaguSeventeenOffline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The frame of every screen: it sets the content, the action bar and its title, and hands the
 * theme's colours to the screen once its content is complete.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's content view.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtil.init(this);
        setContentView();
        // Null when the theme has no action bar; then neither the up arrow nor hiding applies.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Posted to the decor view, so onDelayedAdLoad runs on a later turn of the main thread,
        // after onCreate has returned.
        getWindow().getDecorView().post(new Runnable() {
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Runs after the screen's own onCreate, when its content is complete.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Stays -1 when the theme names no toolbar theme, which resolves as 0.
        int textColor = -1;
        int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            textColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, toolbarTheme));
        }
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), textColor);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called with the theme's primary colour and the action bar's text colour; -1 where unknown.
     */
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
    }

    /**
     * Called once the first layout pass is queued, for content that may load later.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a screen's menu creation; an empty menu is shown only when keepEmptyMenu is set.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepEmptyMenu) {
        // False keeps the menu from showing: when the base call declines, or when every item is
        // hidden and keepEmptyMenu is false.
        return super.onCreateOptionsMenu(menu) && (keepEmptyMenu || menu.hasVisibleItems());
    }

    public String[] getParentClassNamesArray() {
        // No parents by default, so isReachable answers false for a screen that lists none.
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Up navigation is offered only toward the parent that the manifest names, when it is one of
     * the app's screens and not the screen itself. The style name does not change the answer.
     */
    static class ParentReachability {
        boolean isReachable(Activity activity, String style) {
            String parent = NavUtils.getParentActivityName(activity);
            // No manifest parent, a screen outside this frame, or a parent naming the screen
            // itself each rules up navigation out.
            if (parent == null || !(activity instanceof AndromoActivity) || parent.equals(activity.getClass().getName())) {
                return false;
            }
            // Names are matched in full: a package p and a listed name Main require the manifest
            // parent p.Main.
            String prefix = activity.getPackageName() + ".";
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (parent.equals(prefix + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
