/*
 * Watches activity lifecycle callbacks to drive two things: a page_enter event when the app comes
 * to the foreground, and the session token held in SessionConfig. A count of started trackable
 * activities and the firstStart flag decide when page_enter fires. A stop task posted after the
 * session timeout re-arms firstStart, but only once the count has stayed at zero that long. Resume
 * and pause set isResumed and isPaused, and a pause task posted after the same timeout clears the
 * token, so the next resume issues a new one.
 */
package com.transsion.ga;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.transsion.athena.config.data.model.SessionConfig;
import com.transsion.athena.data.TrackData;

import athena.core.internal.util.AthenaUtils;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Main-looper handler for the delayed pause and stop tasks, so they change the flags on the
     * same thread the lifecycle callbacks arrive on.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private long trackId;
    /**
     * Number of trackable activities between onActivityStarted and onActivityStopped; reaching
     * zero schedules the stop task.
     */
    private int startedCount;
    private Runnable pauseTask;

    /**
     * Starts true, so the very first resume is not treated as a return from background and does
     * not replace the token.
     */
    private boolean isResumed = true;
    private boolean isPaused = true;

    private Runnable stopTask;
    /**
     * Cleared by any trackable start and set again only by stopTask, so page_enter fires once per
     * foreground stint.
     */
    private boolean firstStart = true;

    private boolean isTrackable (Activity activity) {
        if (activity != null) {
            if (AthenaAnalytics.isExcluded(activity.getClass())) return false;
            // A null window rejects the activity. The >0 checks keep MATCH_PARENT and
            // WRAP_CONTENT, which are negative, from passing as 1x1 sizes.
            Window w = activity.getWindow();
            if(w != null){
              // 1x1 windows are treated as invisible
              WindowManager.LayoutParams lp =  w.getAttributes();
              if (lp.width>0 && lp.width <= 1 && lp.height>0 && lp.height<=1) {
                  return false;
              }
            }else{
                return false;
            }
            return true;
        }
        return false;
    }
    /**
     * Set Data Track Id.
     *
     * @param trackId Data pipeline Id
     */
    void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (isTrackable(activity)) {

            try {
                final String className = activity.getClass().getSimpleName();

                startedCount = startedCount + 1;
                // Example: A starts (count 1, firstStart true) and page_enter is sent; B then
                // starts on top (count 2) and nothing is sent.
                if (startedCount <= 1) {
                    if (firstStart) {
                        TrackData data = new TrackData().add("purl", className);
                        AthenaAnalytics.getInstance(trackId).track("page_enter", data, trackId);
                    }
                }
                firstStart = false;

                // Coming back before the stop timeout cancels the re-arm, so a quick return does
                // not send page_enter again.
                if (stopTask != null) {
                    mainHandler.removeCallbacks(stopTask);
                    stopTask = null;
                }

            } catch (Exception e) {
                AthenaUtils.logger.e(Log.getStackTraceString(e));
            }
        }

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Session handling is gated only by the config, not by isTrackable, so excluded or 1x1
        // activities still keep the session alive.
        if (SessionConfig.isSessionEnabled()) {
            isPaused = false;
            boolean wasBackground = !isResumed;
            isResumed = true;

            if (pauseTask != null) {
                mainHandler.removeCallbacks(pauseTask);
            }

            // Only a resume after pauseTask has cleared the session gets a new token.
            if (wasBackground) {
                SessionConfig.setSessionToken(AthenaUtils.getTrackToken());
            }

        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (SessionConfig.isSessionEnabled()) {
            isPaused = true;

            if (pauseTask != null) {
                mainHandler.removeCallbacks(pauseTask);
            }

            // Runs after the session timeout and clears the token only if no resume came in
            // between, since a resume cancels this task and sets isPaused to false.
            mainHandler.postDelayed(pauseTask = new Runnable() {
                @Override
                public void run() {
                    if (isResumed && isPaused) {
                        isResumed = false;
                        SessionConfig.setSessionToken("");
                    }
                }
            }, SessionConfig.getSessionTimeout());
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (isTrackable(activity)) {
            startedCount = startedCount - 1;
            // Example: with A and B started (2), B stops (1), then A stops (0), and only then is
            // the re-arm scheduled.
            if (startedCount == 0) {
                if (stopTask != null) {
                    mainHandler.removeCallbacks(stopTask);
                }
                mainHandler.postDelayed(stopTask = new Runnable() {
                    @Override
                    public void run() {
                        firstStart = true;
                    }
                }, SessionConfig.getSessionTimeout());
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

}
