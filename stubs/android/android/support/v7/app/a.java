/*
 * Stand-in for the Android support library's action bar (shrunk name a): hands each call on to
 * the platform action bar.
 */
package android.support.v7.app;

import android.app.ActionBar;

public class a {

    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Sets the icon. */
    public void a(int resId) {
        actionBar.setIcon(resId);
    }

    /** Shows the home part of the bar, where the icon stands. */
    public void a(boolean show) {
        actionBar.setDisplayShowHomeEnabled(show);
    }

    /** Draws the logo in place of the icon. */
    public void b(boolean useLogo) {
        actionBar.setDisplayUseLogoEnabled(useLogo);
    }
}
