// Stand-in for the RateThisApp library (not served by any registry here), doing its work for real:
// it counts launches and remembers the first one in the app's preferences, and asks the user to
// rate the app once both criteria of its Config are met, until the user rates it or declines.
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateThisApp {
    public static final String PREFS_NAME = "RateThisApp";
    public static final String KEY_INSTALL_DATE = "install_date";
    public static final String KEY_LAUNCH_TIMES = "launch_times";
    public static final String KEY_OPT_OUT = "opt_out";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static Config config = new Config(7, 10);
    private static Callback callback;

    public static class Config {
        private final int installDays;
        private final int launchTimes;

        public Config(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }
    }

    public interface Callback {
        void onYesClicked();

        void onNoClicked();

        void onCancelClicked();
    }

    public static void init(Config config) {
        RateThisApp.config = config;
    }

    public static void setCallback(Callback callback) {
        RateThisApp.callback = callback;
    }

    /** Counts a launch, and remembers the first one. */
    public static void onCreate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_INSTALL_DATE)) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1).apply();
    }

    public static boolean showRateDialogIfNeeded(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long installDate = prefs.getLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        if (prefs.getBoolean(KEY_OPT_OUT, false)
                || prefs.getInt(KEY_LAUNCH_TIMES, 0) < config.launchTimes
                || System.currentTimeMillis() - installDate < config.installDays * DAY_MILLIS) {
            return false;
        }
        // Title, message and button texts are fixed English strings in this stub. The library
        // takes them from its string resources, so they can be translated or overridden.
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, would you take a moment to rate it?")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    prefs.edit().putBoolean(KEY_OPT_OUT, true).apply();
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                    if (callback != null) callback.onYesClicked();
                })
                .setNegativeButton("No, thanks", (dialog, which) -> {
                    prefs.edit().putBoolean(KEY_OPT_OUT, true).apply();
                    if (callback != null) callback.onNoClicked();
                })
                .setNeutralButton("Later", (dialog, which) -> {
                    // Both criteria start again from now.
                    prefs.edit().putLong(KEY_INSTALL_DATE, System.currentTimeMillis()).putInt(KEY_LAUNCH_TIMES, 0).apply();
                    if (callback != null) callback.onCancelClicked();
                })
                .show();
        return true;
    }
}
