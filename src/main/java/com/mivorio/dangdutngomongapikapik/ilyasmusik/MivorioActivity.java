package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens. onCreate lets the subclass set its content view through
 * {@link #setContentView()}, then installs the Toolbar {@code R.id.toolbar} of that view as the
 * action bar. The toolbar colours are handed to {@link #onToolbarSwatchReady(int, int)} from
 * onPostCreate, i.e. only after the subclass's onCreate has finished building its views.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Delay before the ad slot is filled again when the screen comes back. */
    private static final long AD_RELOAD_DELAY_MS = 1000L;

    /**
     * Created along with the activity, so it posts to the looper of the thread that built it.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    private Toolbar toolbar;

    /**
     * Tells whether a parent screen named by an activity's {@link #getParentClassNamesArray()}
     * is declared in this app, so that Up can go there.
     */
    public static class ParentChecker {

        /**
         * @param context the screen whose parents are looked up
         * @param group   the parent-screen group the caller belongs to; the app declares a single
         *                group, so every declared parent belongs to it
         */
        public boolean isReachable(Context context, String group) {
            // The group is not consulted: the answer depends only on whether a declared parent is
            // found.
            return findParent(context) != null;
        }

        ComponentName findParent(Context context) {
            if (!(context instanceof MivorioActivity)) {
                return null;
            }
            String[] names = ((MivorioActivity) context).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            PackageManager packageManager = context.getPackageManager();
            for (String name : names) {
                if ((name == null) || name.isEmpty()) {
                    continue;
                }
                // A name starting with "." is relative to the package. With package a.b, ".Main"
                // becomes "a.b.Main"; any other name is taken as a full class name.
                String className = name.startsWith(".") ? context.getPackageName() + name : name;
                // Parents are looked up only among this app's own components.
                ComponentName component = new ComponentName(context.getPackageName(), className);
                try {
                    // An undeclared class throws NameNotFoundException. The first declared name in
                    // the array wins, and later names are not checked.
                    ActivityInfo info = packageManager.getActivityInfo(component, 0);
                    if (info != null) {
                        return component;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared in this build: try the next name.
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before findViewById, which searches the view the subclass sets here.
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without this toolbar keeps the window's default bar, and onPostCreate then
        // skips the colours too.
        if (toolbar == null) {
            return;
        }
        if (!isToolbarEnabled()) {
            // The hidden toolbar is not VISIBLE, so onPostCreate skips onToolbarSwatchReady for
            // it.
            toolbar.setVisibility(View.GONE);
            return;
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Up is shown in the same two cases that onSupportNavigateUp handles itself: a detail
            // screen, or a declared parent.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if ((toolbar == null) || (toolbar.getVisibility() != View.VISIBLE)) {
            return;
        }
        // -1 stands for "no colour". It stays -1 when the background is not a plain ColorDrawable.
        int background = -1;
        Drawable drawable = toolbar.getBackground();
        if (drawable instanceof ColorDrawable) {
            background = ((ColorDrawable) drawable).getColor();
        }
        int text = ThemeUtils.getColorAttribute(toolbar.getContext(), android.R.attr.textColorPrimary);
        // A text colour of 0 from the theme lookup is treated as missing.
        if (text == 0) {
            text = -1;
        }
        // Window.setStatusBarColor exists from API 21 on. Older devices keep their default status
        // bar.
        if (getHandleCustomWindowColor() && (background != -1) && (Build.VERSION.SDK_INT >= 21)) {
            float[] hsv = new float[3];
            Color.colorToHSV(background, hsv);
            // Only the brightness is scaled, so hue and saturation are unchanged. A value of 1.0
            // becomes 0.8, giving a slightly darker bar.
            hsv[2] *= 0.8f;
            getWindow().setStatusBarColor(Color.HSVToColor(hsv));
        }
        onToolbarSwatchReady(background, text);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Removing first leaves a single pending load, even when the screen restarts again within
        // the delay.
        handler.removeCallbacks(delayedAdLoad);
        handler.postDelayed(delayedAdLoad, AD_RELOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        // A load still waiting here would otherwise run against a destroyed activity.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        ComponentName parent = new ParentChecker().findParent(this);
        if (parent != null) {
            Intent intent = new Intent().setComponent(parent);
            // If the parent is already in the task, it is brought forward and the screens above it
            // are closed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Finishing keeps this screen from staying behind the parent it just opened.
            finish();
            return true;
        }
        if (isDetailActivity()) {
            finish();
            return true;
        }
        // With no parent and no detail screen, the default Up handling applies.
        return super.onSupportNavigateUp();
    }

    /**
     * Ends the options-menu set-up of a subclass that inflated its items with {@code inflater}.
     *
     * @param keepIconColours false tints every item icon with the toolbar's text colour, so icons
     *                        drawn black stay readable on the toolbar
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColours) {
        if (!keepIconColours && (toolbar != null)) {
            int colour = ThemeUtils.getColorAttribute(toolbar.getContext(), android.R.attr.textColorPrimary);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                Drawable icon = item.getIcon();
                // With a colour of 0 from the lookup, the icons keep their own colours.
                if ((icon != null) && (colour != 0)) {
                    // mutate lets the tint apply to this item's icon without changing other users
                    // of the same drawable.
                    icon = icon.mutate();
                    icon.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
                    item.setIcon(icon);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /** Shows the string {@code stringResId} as the toolbar title (and the activity title). */
    public void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
        // Without an installed action bar, for example when the toolbar is disabled, the toolbar
        // is titled directly.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringResId);
        } else if (toolbar != null) {
            toolbar.setTitle(stringResId);
        }
    }

    /** Fills the screen's ad slot; runs a moment after the screen comes back (onRestart). */
    public void onDelayedAdLoad() {
        // Drops a post that is still waiting, so a direct call is not followed by a second delayed
        // load.
        handler.removeCallbacks(delayedAdLoad);
    }

    /** Sets the content view; called by onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        CharSequence title = getTitle();
        // An activity without a title is reported by its simple class name.
        return title == null ? getClass().getSimpleName() : title.toString();
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** True lets this class colour the status bar from the toolbar colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names of the screens Up may lead to (".Name" is relative to the package). */
    public String[] getParentClassNamesArray() {
        // With no parents, Up is shown only for a detail screen.
        return new String[0];
    }

    /** A detail screen shows Up even without a parent; Up then closes it. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // The analytics type is passed as the group, and isReachable does not use it.
        return new ParentChecker().isReachable(this, getActivityTypeForAnalytics());
    }

    /** False hides the layout's toolbar and keeps the window without an action bar. */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called once per creation, after the subclass's onCreate, with the toolbar's background and
     * text colours; -1 means "no colour".
     */
    protected void onToolbarSwatchReady(int bgcolor, int textcolor) {
        // Only the title colour is applied. The toolbar background is left as it is.
        if ((toolbar != null) && (textcolor != -1)) {
            toolbar.setTitleTextColor(textcolor);
        }
    }
}
