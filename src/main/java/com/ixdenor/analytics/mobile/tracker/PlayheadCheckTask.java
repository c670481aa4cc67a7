/*
 * Repeating poll for an AbstractPlayerTracker: each run calls updatePlayback and, while that
 * returns true, reposts itself on the tracker's handler 200 ms later. A cleared target, a stopped
 * tracker, a false result or any exception ends the loop through stopTracking. Exceptions are also
 * reported.
 */
package com.ixdenor.analytics.mobile.tracker;

import com.ixdenor.analytics.mobile.dfy.base.exception.ExceptionHandler;

class PlayheadCheckTask implements Runnable {
    final AbstractPlayerTracker player;

    PlayheadCheckTask(AbstractPlayerTracker player) {
        this.player = player;
    }

    @Override
    public void run() {
        try {
            if ((player.targetRef.get() != null) && !player.isStopped()) {
                final boolean keepChecking = player.updatePlayback();
                if (keepChecking) {
                    player.handler.postDelayed(this,200);
                 } else {
                    player.stopTracking();
                }
            } else {
                player.stopTracking();
            }
        } catch (Exception exception) {
            player.stopTracking();
            ExceptionHandler.report(exception);
        }
    }
}
