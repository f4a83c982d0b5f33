package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities. onCreate lets the subclass set its content view and then sets up
 * the action bar, with an Up button on detail pages whose parent activity is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity's parent can be opened: true when one of the classes named by its
     * getParentClassNamesArray() is an activity of this app.
     */
    public static class ParentCheck {
        /**
         * The style name is accepted for the callers' sake; the check does not depend on it.
         */
        public boolean isParentReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            PackageManager packageManager = activity.getPackageManager();
            for (String name : names) {
                try {
                    packageManager.getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app; try the next name
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else if (isDetailActivity() && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Up starts the parent named in the manifest, brought forward if it is already in the task,
     * and closes this page.
     */
    @Override
    public boolean onSupportNavigateUp() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (upIntent == null) {
            return super.onSupportNavigateUp();
        }
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(upIntent);
        finish();
        return true;
    }

    /**
     * Sets the page's views; called from onCreate right after super.onCreate.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Completes onCreateOptionsMenu(Menu) after the page has inflated its items; show tells
     * whether the menu is displayed.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        super.onCreateOptionsMenu(menu);
        return show;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Called with the toolbar's background and text colors once they are known; -1 means none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }
}
