/*
 * Tracks how long the app stays in the foreground and decides when to show a chain of rating
 * dialogs. onApplicationResume records the start time and caches the activity, its fragment
 * manager and the "spPopRatingManager" preferences. It then shows the first prompt once an armed
 * counter has passed its threshold. onApplicationPause adds the elapsed foreground time to each
 * counter whose flag is set. The three click listeners lead from the first prompt to either the
 * rating prompt or the feedback prompt, rewrite the flags and counters that the next resume reads,
 * and log the choice to analytics.
 */
package app.articles;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.obnomex.p4p.P4PActivity;

import de.torremex.diezeit.epaper.android.R;
import de.torremex.diezeit.epaper.android.ZeitApplication;
import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;
import de.torremex.diezeit.epaper.android.view.GenericAlertDialog;

/**
 * The single enum instance holds the activity and fragment manager between resume calls, so the
 * static-field-leak warning is suppressed. The activity reference is replaced on every resume.
 */
@SuppressLint({"StaticFieldLeak"})
public enum RatingPromptManager {
    INSTANCE;

    public static final String TAG = RatingPromptManager.class.getSimpleName();
    // Each threshold is in milliseconds: 10*60*1000 = 600000, ten minutes of foreground time. A
    // counter must exceed its threshold strictly, so a counter at exactly 600000 does not yet
    // trigger a prompt.
    private static int showThresholdMs = 10*60*1000;
    private static int remindThresholdMs = 10*60*1000;
    private static int skipThresholdMs = 10*60*1000;
    // Static so every path sees it. It is set true just before a dialog is shown and cleared by
    // any button click. While it is true, onApplicationResume shows nothing. The dialogs are not
    // cancelable, so within this class a click is the only thing that clears it.
    private static boolean dialogShowing = false;
    // Wall-clock time of the last onApplicationResume; onApplicationPause subtracts it to get the
    // length of the foreground session.
    private long lastResumeTime;
    private P4PActivity activity;
    private FragmentManager fragmentManager;
    // Both lifecycle methods cache this, and the listeners read it through getPreferences. It
    // stays null until one of those methods has run with a non-null activity, which is why each
    // listener checks it.
    private SharedPreferences preferences;

    // Any click clears spNeedToShow, so the first-run counter stops growing from then on. Positive
    // (-1) opens the rating prompt and logs "ja"; negative (-2) opens the feedback prompt and logs
    // "nein". Any other button returns after the flag is written, without logging.
    private final DialogInterface.OnClickListener firstDialogListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int buttonPressed) {
            String str;
            if (RatingPromptManager.this.getPreferences(RatingPromptManager.this.INSTANCE) != null) {
                SharedPreferences.Editor editor = RatingPromptManager.this.getPreferences(RatingPromptManager.this.INSTANCE).edit();
                editor.putBoolean("spNeedToShow", false);
                editor.commit();
            }
            // Cleared before the next dialog opens, because showRatingPrompt and
            // showFeedbackPrompt set it true again.
            RatingPromptManager.resetDialogFlag();
            if (buttonPressed != -2) {
                if (buttonPressed == -1) {
                    RatingPromptManager.this.INSTANCE.dismissDialog(dialog);
                    RatingPromptManager.this.INSTANCE.showRatingPrompt();
                    str = "ja";
                } else {
                    return;
                }
            } else {
                RatingPromptManager.this.INSTANCE.dismissDialog(dialog);
                RatingPromptManager.this.INSTANCE.showFeedbackPrompt();
                str = "nein";
            }
            // Analytics failures are swallowed so they cannot break the dialog flow.
            try {
                AnalyticsTracker.logClick("#rating", "overlay", "start", null, null, str);
            } catch (Exception e) {
            }
        }
    };

    // Both remind flags are cleared first; then at most one branch re-arms one of them with its
    // counter at zero. Positive (-1) opens the store listing and leaves both flags off.
    private final DialogInterface.OnClickListener reminderListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int buttonPressed) {
            String str;
            if (RatingPromptManager.this.getPreferences(RatingPromptManager.this.INSTANCE) != null) {
                SharedPreferences.Editor editor = RatingPromptManager.this.getPreferences(RatingPromptManager.this.INSTANCE).edit();
                editor.putBoolean("spNeedToRemind", false);
                editor.putBoolean("spNeedToRemindAfterSkip", false);
                editor.commit();
            }
            RatingPromptManager.resetDialogFlag();
            if (buttonPressed != -3) {
                if (buttonPressed != -2) {
                    if (buttonPressed == -1) {
                        RatingPromptManager.this.INSTANCE.dismissDialog(dialog);
                        RatingPromptManager.this.INSTANCE.openStoreListing();
                        str = "jetzt_bewerten";
                    } else {
                        return;
                    }
                } else {
                    // Negative (-2) re-arms the after-skip counter from zero and moves on to the
                    // feedback prompt.
                    if (RatingPromptManager.this.getPreferences(RatingPromptManager.this.INSTANCE) != null) {
                        SharedPreferences.Editor editor2 = RatingPromptManager.this.getPreferences(RatingPromptManager.this.INSTANCE).edit();
                        editor2.putBoolean("spNeedToRemindAfterSkip", true);
                        editor2.putLong("spTimeToRemindAfterSkip", 0);
                        editor2.commit();
                    }
                    RatingPromptManager.this.INSTANCE.dismissDialog(dialog);
                    RatingPromptManager.this.INSTANCE.showFeedbackPrompt();
                    str = "nein_danke";
                }
            } else {
                // Neutral (-3) re-arms spNeedToRemind with spTimeToRemind at 0, so the first
                // prompt returns only after more than remindThresholdMs of further foreground
                // time.
                if (RatingPromptManager.this.getPreferences(RatingPromptManager.this.INSTANCE) != null) {
                    SharedPreferences.Editor editor3 = RatingPromptManager.this.getPreferences(RatingPromptManager.this.INSTANCE).edit();
                    editor3.putBoolean("spNeedToRemind", true);
                    editor3.putLong("spTimeToRemind", 0);
                    editor3.commit();
                }
                RatingPromptManager.this.INSTANCE.dismissDialog(dialog);
                str = "spatter_erinnern";
            }
            try {
                AnalyticsTracker.logClick("#rating", "overlay", "store", null, null, str);
            } catch (Exception e) {
            }
        }
    };

    // Unlike the other listeners, this one writes no flag before branching. Positive (-1) launches
    // the feedback mail and logs "ja". Negative (-2) re-arms the after-skip counter at zero and
    // logs "nein".
    private final DialogInterface.OnClickListener feedbackListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int buttonPressed) {
            String str;
            RatingPromptManager.resetDialogFlag();
            if (buttonPressed != -2) {
                if (buttonPressed == -1) {
                    RatingPromptManager.this.INSTANCE.dismissDialog(dialog);
                    RatingPromptManager.this.INSTANCE.sendFeedbackMail();
                    str = "ja";
                } else {
                    return;
                }
            } else {
                if (RatingPromptManager.this.getPreferences(RatingPromptManager.this.INSTANCE) != null) {
                    SharedPreferences.Editor editor = RatingPromptManager.this.getPreferences(RatingPromptManager.this.INSTANCE).edit();
                    editor.putBoolean("spNeedToRemindAfterSkip", true);
                    editor.putLong("spTimeToRemindAfterSkip", 0);
                    editor.commit();
                }
                RatingPromptManager.this.INSTANCE.dismissDialog(dialog);
                str = "nein";
            }
            try {
                AnalyticsTracker.logClick("#rating", "overlay", "feedback", null, null, str);
            } catch (Exception e) {
            }
        }
    };

    private RatingPromptManager() {
    }

    // Ignores a null dialog so callers need not check for it.
    private void dismissDialog(DialogInterface dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    // Does nothing when no activity is cached from onApplicationResume; a failing mail launch is
    // only logged.
    private void sendFeedbackMail() {
        Log.d(TAG, "launchMailFeedback()");
        P4PActivity p4PActivity = activity;
        if (p4PActivity != null) {
            try {
                p4PActivity.sendFeedbackEmail(R.string.ratingFeedbackMailBodyTemplate);
            } catch (Exception ex) {
                Log.d(TAG, "launchMailFeedback(), ex " + ex);
            }
        }
    }

    @SuppressLint({"InlinedApi"})
    private void openStoreListing() {
        Log.d(TAG, "launchRateTheApp()");
        ZeitApplication.getInstance();
        try {
            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
            }
        } catch (Exception ex) {
            Log.d(TAG, "launchRateTheApp(), ex " + ex);
        }
    }

    // Each show method needs both the cached activity and the fragment manager. If either is
    // missing, nothing is shown and dialogShowing is left as it was.
    private void showFeedbackPrompt() {
        if (activity != null && fragmentManager != null) {
            Resources r = activity.getResources();
            GenericAlertDialog dialog = GenericAlertDialog.withClickListener(feedbackListener);
            dialog.setMessage(r.getString(R.string.ratingDialog3Title));
            dialog.setPositiveButtonText(r.getString(R.string.ratingDialogYes));
            dialog.setNegativeButtonText(r.getString(R.string.ratingDialogNO));
            dialog.disableCancelable();
            dialogShowing = true;
            dialog.show(fragmentManager, TAG);
        }
    }

    // Three buttons, answered by reminderListener: positive rates, neutral postpones, negative
    // declines.
    private void showRatingPrompt() {
        if (activity != null && fragmentManager != null) {
            Resources r = activity.getResources();
            GenericAlertDialog dialog = GenericAlertDialog.withClickListener(reminderListener);
            dialog.setTitle(r.getString(R.string.ratingDialog2Title));
            dialog.setMessage(r.getString(R.string.ratingDialog2Msg));
            dialog.setPositiveButtonText(r.getString(R.string.ratingDialogRateBtnLabel));
            dialog.setNeutralButtonText(r.getString(R.string.ratingDialogRemindBtnLabel));
            dialog.setNegativeButtonText(r.getString(R.string.ratingDialogNoBtnLabel));
            dialog.disableCancelable();
            dialogShowing = true;
            dialog.show(fragmentManager, TAG);
        }
    }

    // Converts minutes to milliseconds; for example "5" gives 5*60*1000 = 300000. A null or empty
    // string falls back to whatever showThresholdMs holds at call time, so calling
    // setShowThresholdTime first changes that fallback. Non-numeric text makes Integer.parseInt
    // throw NumberFormatException.
    public static void setRemindThresholdTime( String showTimeMin) {
        String msg = "setRemindThresholdTime(), showTime = " + showTimeMin + " [m]";
        Log.d(TAG, msg);
        remindThresholdMs = (showTimeMin == null || showTimeMin.isEmpty()) ? showThresholdMs : Integer.parseInt(showTimeMin) * 60 * 1000;
    }

    // Same minute-to-millisecond conversion, but it requires a numeric string, since there is no
    // fallback here.
    public static void setShowThresholdTime( String showTimeMin) {
        String msg = "setShowThresholdTime(), showTime = " + showTimeMin + " [m]";
        Log.d(TAG, msg);
        showThresholdMs = Integer.parseInt(showTimeMin) * 60 * 1000;
    }

    public static void setSkipThresholdTime( String showTimeMin) {
        String msg = "setSkipThresholdTime(), showTime = " + showTimeMin + " [m]";
        Log.d(TAG, msg);
        // Same rules as setRemindThresholdTime, including the showThresholdMs fallback.
        skipThresholdMs = (showTimeMin == null || showTimeMin.isEmpty()) ? showThresholdMs : Integer.parseInt(showTimeMin) * 60 * 1000;
    }

    // Ignores its argument and returns the preferences cached by the last lifecycle call.
    private SharedPreferences getPreferences(RatingPromptManager manager) {
        return preferences;
    }

    static void resetDialogFlag() {
        dialogShowing = false;
    }

    // Start of the dialog chain; firstDialogListener handles the answer.
    private void showFirstPrompt() {
        if (activity != null && fragmentManager != null) {
            Resources r = activity.getResources();
            GenericAlertDialog dialog = GenericAlertDialog.withClickListener(firstDialogListener);
            dialog.setMessage(r.getString(R.string.ratingDialog1Title));
            dialog.setPositiveButtonText(r.getString(R.string.ratingDialogYes));
            dialog.setNegativeButtonText(r.getString(R.string.ratingDialogNO));
            dialog.disableCancelable();
            dialogShowing = true;
            dialog.show(fragmentManager, TAG);
        }
    }

    // A null activity leaves every counter untouched. Otherwise dt is added to each counter whose
    // flag is on. spTimeFromStart grows while spNeedToShow is true, which is the default, so
    // counting starts on first run. The remind counters grow only after a listener has armed them.
    // For example, resuming at 1000 ms and pausing at 601000 ms adds 600000 to each active
    // counter.
    public void onApplicationPause(P4PActivity activityPar) {
        Log.d(TAG, "onApplicationPause()");
        if (activityPar == null) {
            return;
        }

        long pausedTime = System.currentTimeMillis();
        long dt = pausedTime - lastResumeTime;
        Log.d(TAG, "running time = " + dt);
        preferences = activityPar.getSharedPreferences("spPopRatingManager", Context.MODE_PRIVATE);
        if (preferences.getBoolean("spNeedToShow", true)) {
            long timeFromStart = preferences.getLong("spTimeFromStart", 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("spTimeFromStart", timeFromStart + dt);
            editor.commit();
        }

        if (preferences.getBoolean("spNeedToRemind", false)) {
            long timeToRemind = preferences.getLong("spTimeToRemind", 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("spTimeToRemind", timeToRemind + dt);
            editor.commit();
        }
        if (preferences.getBoolean("spNeedToRemindAfterSkip", false)) {
            long timeToRemindAfterSkip = preferences.getLong("spTimeToRemindAfterSkip", 0);
            SharedPreferences.Editor editor2 = preferences.edit();
            editor2.putLong("spTimeToRemindAfterSkip", timeToRemindAfterSkip + dt);
            editor2.commit();
        }
    }

    // The resume time and activity are stored before the null check. A null activity therefore
    // makes the show methods and sendFeedbackMail do nothing until a later resume.
    public void onApplicationResume(P4PActivity activityPar) {
        Log.d(TAG, "onApplicationResume()");
        lastResumeTime = System.currentTimeMillis();
        activity = activityPar;
        if (activityPar == null) {
            return;
        }
        fragmentManager = activity.getSupportFragmentManager();
        preferences = activity.getSharedPreferences("spPopRatingManager", Context.MODE_PRIVATE);
        boolean isFirstTime = preferences.getBoolean("spNeedToShow", true);
        long timeFromStart = preferences.getLong("spTimeFromStart", 0);
        // Three checks run in order: first-run counter, reminder counter, after-skip counter. Each
        // leads to showFirstPrompt when no dialog is showing, its flag is set and its counter is
        // strictly above its threshold; if none holds, no dialog appears. For example,
        // spNeedToShow true with spTimeFromStart 600001 against the default 600000 shows the
        // prompt on this resume.
        if (dialogShowing || !isFirstTime || timeFromStart <= showThresholdMs) {
            boolean isNeedToRemind = preferences.getBoolean("spNeedToRemind", false);
            long timeToRemind = preferences.getLong("spTimeToRemind", 0);
            if (dialogShowing || !isNeedToRemind || timeToRemind <= remindThresholdMs) {
                boolean isNeedToRemindAfterSkip = preferences.getBoolean("spNeedToRemindAfterSkip", false);
                long timeToRemindAfterSkip = preferences.getLong("spTimeToRemindAfterSkip", 0);
                if (dialogShowing || !isNeedToRemindAfterSkip || timeToRemindAfterSkip <= skipThresholdMs) {
                    return;
                }
                showFirstPrompt();
                return;
            }
            showFirstPrompt();
            return;
        }
        showFirstPrompt();
    }
}
