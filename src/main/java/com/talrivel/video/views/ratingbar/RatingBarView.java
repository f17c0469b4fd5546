/*
 * A rate-the-app banner that waits a configured delay, asks for a star rating, then switches to a
 * follow-up page that depends on the rating, and records whether and when to appear again. All
 * timing goes through one main-looper Handler. startShowTimer posts internalTryToShow, which shows
 * the view and starts the hide timer only when every gate passes; the hide timer, or any user
 * action, ends in internalHide. The show gates live in static fields shared by every instance.
 * updateFromPrefs loads them from the "ratingbar" preferences, and needNextStart, nextPageIsLike
 * and noNextStart write them back. onInitView reads jamRatingBar and the frames, so those fields
 * must be set before it is called.
 */
package com.talrivel.video.views.ratingbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.talrivel.video.R;
import com.talrivel.video.activities.feedback.FeedbackActivity_;
import com.talrivel.video.consts.FA;
import com.talrivel.video.data.loaders.RatingBarSettingsLoader;
import com.talrivel.video.managers.AnalyticsManager;
import com.talrivel.video.utils.ConnectUtils;
import com.utils.Log;
import com.utils.PreferencesUtils;
import com.utils.ViewUtils;
import com.utils.animations.AnimateUtils;
import com.utils.animations.CollapseAndHideAnimation;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.IEventHolder;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class RatingBarView extends RelativeLayout {
    /**
     * Debounce for the star bar: each user change cancels the pending ratingRunnable and reposts
     * it, so only a value left unchanged for 1000 ms reaches doUpdateRating.
     */
    private final static long DELAY_RATING = 1000;
    private final static String TAG = "RatingBarView";

    /**
     * Captured once when the class loads, so checkStartTime measures the start delay from that
     * moment, not from when this view was created.
     */
    private final static long RATING_START_TIME = System.currentTimeMillis();
    /**
     * These statics are shared by all instances and overwritten from preferences in
     * updateFromPrefs; a next start time of -1 means no reminder is scheduled, and
     * checkNextStartTime then passes.
     */
    private static boolean RATING_NEED_SHOW_AGAIN = true;
    private static long RATING_NEXT_START_TIME = -1;
    private static boolean RATING_NEXT_START_LIKE_PAGE = false;

    /**
     * Lets the host veto a show; a null callback counts as allowing it.
     */
    public interface IShowCallback {
        boolean allowShow();
    }

    protected AppCompatTextView btnNegative;
    protected AppCompatTextView btnPositive;
    protected View frame1;
    protected View frame2;
    protected AppCompatImageView imageSmile;
    protected JamRatingBar jamRatingBar;
    protected AppCompatTextView text21;
    protected AppCompatTextView text22;

    /**
     * The runnables are kept in fields because removeCallbacks needs the same instance that was
     * posted.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable showRunnable = null;
    private Runnable hideRunnable = null;
    private Runnable ratingRunnable = null;

    private IShowCallback showCallback;

    public enum Page {
        RATE,
        LIKE,
        SAD
    }

    private Page page;
    /**
     * Set by changePage and cleared by compareAndSet when a "show" analytics event is sent, so
     * each page change is reported at most once.
     */
    private final AtomicBoolean pageChanged = new AtomicBoolean(false);

    public RatingBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        onInit(context, attrs);
    }

    public RatingBarView(Context context) {
        this(context, null);
    }

    public RatingBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatingBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Loads the persisted choices before anything is scheduled, so a new instance respects earlier
     * dismissals.
     */
    protected void onInit(Context context, AttributeSet attrs) {
        setClipChildren(false);
        updateFromPrefs();
        onRatingBarConfigChanged.resume();
    }

    public void setShowCallback(IShowCallback showCallback) {
        this.showCallback = showCallback;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops config events from reaching a detached view and cancels pending timers so they
        // cannot act on it.
        EventsController.unregisterHolder(this);
        removeShowTimer();
        removeHideTimer();
        super.onDetachedFromWindow();
    }

    final private IEventHolder onRatingBarConfigChanged = EventsController.onReceiveEvent(this, RatingBarSettingsLoader.OnRatingBarConfigChanged.class, (event, ratingBarView) -> {
        // removeShowTimer returns true only while a show is pending, so the timer restarts with
        // the new delay only in that case and not while the banner is shown or dismissed.
        if (ratingBarView.removeShowTimer()) { // if need restart
            // start show timer with new config
            ratingBarView.startShowTimer();
        }
    });

    public void resume() {
        Log.d(TAG, "resume");

        startShowTimer();
    }

    protected void internalTryToShow() {
        // All gates must pass. The visibility check stops a re-show while the banner is already
        // up. When any gate fails, nothing is rescheduled, so the next attempt needs resume or a
        // config change.
        if (RatingBarSettingsLoader.getConfig().isEnabled()
                && RATING_NEED_SHOW_AGAIN
                && ConnectUtils.isConnected()
                && checkStartTime()
                && checkNextStartTime()
                && (showCallback == null || showCallback.allowShow())
                && !ViewUtils.isVisible(this)
        ) {
            Log.d(TAG, "showing...");

            internalShow();
            startHideTimer();
            return;
        }

        Log.d(TAG, "not showing now");
    }

    protected void internalShow() {
        // cancel show timer for prevent double-showing
        removeShowTimer();

        // After an earlier rating of 4 or 5, later shows skip straight to the LIKE page without
        // animation.
        if (RATING_NEXT_START_LIKE_PAGE) {
            changePage(Page.LIKE, false);
        }

        CollapseAndHideAnimation.start(this, true, 100, animation -> {
            // The show event is sent from the animation callback, so it reports the page actually
            // displayed.
            if (pageChanged.compareAndSet(true, false)) {
                AnalyticsManager.sendFa("Rate_app",
                        FA.Rates.ACTION.as(
                                page == Page.RATE ? "first_frame" : "second_frame",
                                "show"
                        ));
            }
        });
    }

    protected void internalHide() {
        // cancel show timer for prevent calling of showing after hide
        removeShowTimer();
        // and the hide timer, whose reminder would undo the user's choice
        removeHideTimer();

        CollapseAndHideAnimation.start(this, false, 100);
    }

    /**
     * Hides immediately without animation and leaves the next-start state as it was.
     */
    public void forceHide() {
        // cancel show timer for prevent calling of showing after hide
        removeShowTimer();
        removeHideTimer();

        ViewUtils.setVisible(this, false);
    }

    protected void startShowTimer() {
        Log.d(TAG, "start show timer");

        // The extra 10 ms clears checkStartTime's strict comparison: with a start delay of 5000,
        // the check runs at least 5010 ms after class load, and 5010 > 5000.
        handler.postDelayed(
                showRunnable = this::internalTryToShow,
                10 + RatingBarSettingsLoader.getConfig().getStartDelay()
        );
    }

    protected boolean removeShowTimer() {
        Log.d(TAG, "remove show timer");

        if (showRunnable != null) {
            handler.removeCallbacks(showRunnable);
            showRunnable = null;
            return true;
        }

        return false;
    }

    protected void startHideTimer() {
        Log.d(TAG, "start hide timer");

        // An unanswered banner is treated like a dismissal: a reminder is scheduled, then the view
        // hides.
        handler.postDelayed(
                hideRunnable = () -> {
                    needNextStart();
                    internalHide();
                },
                10 + RatingBarSettingsLoader.getConfig().getDuration()
        );
    }

    protected void removeHideTimer() {
        Log.d(TAG, "remove hide timer");

        if (hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
    }

    protected static boolean checkStartTime() {
        // Example: start delay 30000 and 20000 ms since class load gives 20000 > 30000, which is
        // false, so the banner is not shown yet.
        return System.currentTimeMillis() - RATING_START_TIME > RatingBarSettingsLoader.getConfig().getStartDelay();
    }

    protected static boolean checkNextStartTime() {
        return RATING_NEXT_START_TIME < 0 || System.currentTimeMillis() > RATING_NEXT_START_TIME;
    }

    protected void updateFromPrefs() {
        SharedPreferences preferences = PreferencesUtils.getSharedPreferences("ratingbar");

        // Current static values act as defaults, so a missing key keeps the in-memory value.
        RATING_NEXT_START_TIME = preferences.getLong("RATING_PREFS_NEXT_START_TIME", RATING_NEXT_START_TIME);
        RATING_NEED_SHOW_AGAIN = preferences.getBoolean("RATING_PREFS_NEED_SHOW_AGAIN", RATING_NEED_SHOW_AGAIN);
        RATING_NEXT_START_LIKE_PAGE = preferences.getBoolean("RATING_PREFS_NEXT_START_LIKE_PAGE", RATING_NEXT_START_LIKE_PAGE);
    }

    protected void onInitView() {
        // Skips listeners in the layout editor preview.
        if (isInEditMode()) return;

        // start rate page
        changePage(Page.RATE, false);

        jamRatingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            if (fromUser) {
                if (ratingRunnable != null) {
                    handler.removeCallbacks(ratingRunnable);
                }

                // The cast truncates, so 3.5 stars becomes 3 and leads to the SAD page.
                handler.postDelayed(ratingRunnable = () -> doUpdateRating((int) rating), DELAY_RATING);
            }
        });
    }

    protected void changePage(Page page, boolean isAnimate) {
        // Re-selecting the current page does nothing and raises no analytics flag.
        if (this.page != page) {
            pageChanged.set(true);

            Log.d(TAG, "change page to " + page.name());

            if (isAnimate) {
                // this.page still holds the old page here. From RATE, frame1 is replaced by frame2
                // and the texts are filled through the callback; between LIKE and SAD, frame2 is
                // already visible, so only its texts change.
                switch (this.page) {
                    case RATE:
                        AnimateUtils.replaceView(frame1, frame2, 100, this::updateTextAndIcon, null);
                        break;

                    case LIKE:
                    case SAD:
                        if (page != Page.RATE) {
                            updateTextAndIcon();
                        } else {
                            AnimateUtils.replaceView(frame2, frame1, 100);
                        }
                        break;
                }

                this.page = page;
            } else {
                // The page is assigned first because updateTextAndIcon reads this.page.
                this.page = page;

                ViewUtils.setVisible(frame1, this.page == Page.RATE);
                updateTextAndIcon();
                ViewUtils.setVisible(frame2, this.page != Page.RATE);
            }
        }
    }

    protected void updateTextAndIcon() {
        // LIKE and SAD share the same frame2 views and only swap their texts and icon; RATE leaves
        // them as they are.
        switch (this.page) {
            case RATE:
                break;

            case LIKE:
                ViewUtils.setText(text21, R.string.rating_bar_frame2_text1);
                ViewUtils.setText(text22, R.string.rating_bar_frame2_text2);
                ViewUtils.setText(btnPositive, R.string.rating_bar_frame2_button_positive);
                ViewUtils.setText(btnNegative, R.string.rating_bar_frame2_button_negative);
                ViewUtils.setImageResource(imageSmile, R.drawable.ic_smile_love);
                break;

            case SAD:
                ViewUtils.setText(text21, R.string.rating_bar_frame3_text1);
                ViewUtils.setText(text22, R.string.rating_bar_frame3_text2);
                ViewUtils.setText(btnPositive, R.string.rating_bar_frame3_button_positive);
                ViewUtils.setText(btnNegative, R.string.rating_bar_frame3_button_negative);
                ViewUtils.setImageResource(imageSmile, R.drawable.ic_smile_sad);
                break;
        }
    }

    protected void imageCancelClicked() {
        // Click handlers post their action to the UI thread through Executor rather than running
        // it inline.
        Executor.runInUIThreadAsync(this::doCancel);
    }

    protected void btnPositiveClicked() {
        switch (this.page) {
            case RATE:
                break;

            case LIKE:
                Executor.runInUIThreadAsync(this::doRateGP);
                break;

            case SAD:
                Executor.runInUIThreadAsync(this::doAdviceNow);
                break;
        }
    }

    protected void btnNegativeClicked() {
        switch (this.page) {
            case RATE:
                break;

            case LIKE:
                Executor.runInUIThreadAsync(this::doNotRate);
                break;

            case SAD:
                Executor.runInUIThreadAsync(this::doAdviceLater);
                break;
        }
    }

    // for Google Play
    protected void doRateGP() {
        Log.d(TAG, "start Google Play");

        AnalyticsManager.sendFa("Rate_app", FA.Rates.ACTION.as("second_frame", "rate"));

        // After the review request, the banner is suppressed for good via noNextStart.
        RatingManager.requestReview(ViewUtils.getParentActivity(this));

        noNextStart();
        internalHide();
    }

    // from second frame
    protected void doNotRate() {
        Log.d(TAG, "do not rate");

        AnalyticsManager.sendFa("Rate_app", FA.Rates.ACTION.as("second_frame", "later"));

        needNextStart();
        internalHide();
    }

    // from sad page -- navigate to feedback
    protected void doAdviceNow() {
        Log.d(TAG, "send advice");

        noNextStart();
        // The banner hides before the feedback screen starts.
        internalHide();

        FeedbackActivity_.intent(getContext()).start();
    }

    /**
     * Declining to send feedback still suppresses future shows, the same as sending it.
     */
    protected void doAdviceLater() {
        Log.d(TAG, "don't send advice now");

        noNextStart();
        internalHide();
    }

    // from first frame
    protected void doCancel() {
        Log.d(TAG, "cancel");

        AnalyticsManager.sendFa("Rate_app", FA.Rates.ACTION.as("first_frame", "later"));

        needNextStart();
        internalHide();
    }

    protected void doUpdateRating(int rating) {
        Log.d(TAG, "set rating as " + rating);

        AnalyticsManager.sendFa(
                "Rate_app",
                FA.Rates.ACTION.as("first_frame", "rate", String.valueOf(rating)),
                FA.Rates.RATING.as(rating)
        );

        // A rating of 4 or 5 is persisted as a LIKE start; 1 to 3 goes to SAD without persisting
        // anything.
        if (rating >= 4) {
            // go to like page, next start with like page
            nextPageIsLike();
            changePage(Page.LIKE, true);
        } else {
            // if 1-3 stars, go to sad page
            changePage(Page.SAD, true);
        }

        // Reports the new follow-up page as "second_frame" once its change is flagged.
        if (pageChanged.compareAndSet(true, false)) {
            AnalyticsManager.sendFa("Rate_app",
                    FA.Rates.ACTION.as(
                            page == Page.RATE ? "first_frame" : "second_frame",
                            "show"
                    ));
        }
    }

    protected void needNextStart() {
        // Example: a remind delay of 86400000 at time T gives a next start of T+86400000. The
        // statics change at once, while the preference write is posted and reads the statics when
        // it runs.
        RATING_NEXT_START_TIME = System.currentTimeMillis() + RatingBarSettingsLoader.getConfig().getRemindDelay();
        RATING_NEED_SHOW_AGAIN = true;

        Executor.runInUIThreadAsync(() -> PreferencesUtils.getSharedPreferences("ratingbar").edit()
                .putLong("RATING_PREFS_NEXT_START_TIME", RATING_NEXT_START_TIME)
                .putBoolean("RATING_PREFS_NEED_SHOW_AGAIN", RATING_NEED_SHOW_AGAIN)
                .apply());

        Log.d(TAG, "next start at " + (new Date(RATING_NEXT_START_TIME)).toString());
    }

    protected void nextPageIsLike() {
        // Nothing in this class sets this flag back to false, so once set, every later show opens
        // on LIKE.
        RATING_NEXT_START_LIKE_PAGE = true;

        Executor.runInUIThreadAsync(() -> PreferencesUtils.getSharedPreferences("ratingbar").edit()
                .putBoolean("RATING_PREFS_NEXT_START_LIKE_PAGE", RATING_NEXT_START_LIKE_PAGE)
                .apply());

        Log.d(TAG, "next start with Like page");
    }

    protected void noNextStart() {
        Log.d(TAG, "do not show again");

        // Only needNextStart sets this flag back to true; until then internalTryToShow refuses to
        // show, whatever the next start time says.
        RATING_NEED_SHOW_AGAIN = false;

        Executor.runInUIThreadAsync(() -> PreferencesUtils.getSharedPreferences("ratingbar").edit()
                .putBoolean("RATING_PREFS_NEED_SHOW_AGAIN", RATING_NEED_SHOW_AGAIN)
                .apply());
    }
}
