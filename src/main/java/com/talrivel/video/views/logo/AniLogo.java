/*
 * Declares the contract for an animated logo: immediate or delayed start, stopping now or at the
 * end of a lap, endless repeat, and lifecycle pause and resume.
 */
package com.talrivel.video.views.logo;

public interface AniLogo {

    boolean isStoppedViaLifecycle();

    void onStart();

    void onStop();

    void play(long startDelayMs);

    void play();

    void setRepeatInfinitely(boolean value);

    void stopOnLapFinished(AniLogo.ILapListener finishListener);

    void stop();

    interface ILapListener {
        void onLapFinish();
    }

    enum State {
        HIDDEN, SHOWING, SHOWN, HIDDING,
    }
}
