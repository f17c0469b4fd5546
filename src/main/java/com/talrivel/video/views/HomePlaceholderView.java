/*
 * A home-screen placeholder that shows either a slider of intro pages or one of three message
 * pages (permissions, no media, no suggestions). Each message page has its own hint, image and
 * optional action button. onInitHomePlaceholder expects viewPager, progressGradient and the other
 * child fields to be assigned already, because it wires the adapter and applies the page read from
 * XML by onInit. animatePages locks swiping and starts a timer that steps through the slider; at
 * the end it stops, and after a further 3 s it runs the action given to
 * doWhenPagesAnimationFinished. A separate show/hide pair delays showing by 500 ms and keeps the
 * view up for at least 500 ms once it has been shown.
 */
package com.talrivel.video.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.talrivel.video.R;
import com.talrivel.video.utils.AppTextUtils;
import com.talrivel.video.views.viewpager.DecelerateSpeedScroller;
import com.talrivel.video.views.viewpager.FixedSpeedScroller;
import com.talrivel.video.views.viewpager.LockViewPager;
import com.talrivel.video.views.viewpager.PageChangeListener;
import com.utils.Log;
import com.utils.ViewUtils;
import com.utils.animations.TranslateUtils;
import com.utils.executor.Executor;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class HomePlaceholderView extends FrameLayout {
    private static final String TAG = "HomePlaceholderView";

    public enum Page {
        PAGE_SLIDER,
        PAGE_PERMISSIONS,
        PAGE_NO_MEDIA,
        PAGE_NO_SUGGESTIONS;

        /**
         * Maps a stored ordinal back to a Page; any value outside 0..3, such as -1 or 7, falls
         * back to PAGE_SLIDER instead of throwing.
         */
        static Page fromInt(int i) {
            for (Page item: values()) {
                if (item.ordinal() == i) {
                    return item;
                }
            }
            return PAGE_SLIDER;
        }
    }

    protected View layoutSlider;
    protected View layoutPlaceholder;
    protected AppCompatTextView textHintWhite;
    protected CircleClickImageView image;
    protected LockViewPager viewPager;
    protected FabImageView btnAction;
    protected ProgressBar progressGradient;
    protected AppCompatImageView imageDots;
    private View.OnClickListener permissionClickListener;
    private View.OnClickListener cameraClickListener;
    private View.OnClickListener plusClickListener;
    /**
     * Time in ms at which the delayed show made the view visible; -1 means no show is being timed,
     * so hide() hides at once.
     */
    protected long mStartTime = -1;
    /**
     * The two posted flags stop the same delayed runnable from being posted twice while one is
     * pending.
     */
    protected boolean mPostedHide = false;
    protected boolean mPostedShow = false;
    /**
     * Set by hide() so that a delayed show which fires afterwards does nothing.
     */
    protected boolean mDismissed = false;
    protected Runnable mHideRunnable = null;

    /**
     * Runs on the view's handler once the minimum display time has passed; resetting mStartTime
     * means a later hide() does not wait again.
     */
    private final Runnable mDelayedHide = () -> {
        mPostedHide = false;
        mStartTime = -1;
        hideNow();
    };

    /**
     * Fires 500 ms after show() unless hide() set mDismissed in the meantime; the recorded start
     * time feeds the 500 ms minimum used by hide().
     */
    private final Runnable mDelayedShow = () -> {
            mPostedShow = false;
            if (!mDismissed) {
                showNow();
                mStartTime = System.currentTimeMillis();
            }
        };

    /**
     * A camera click recorded here is turned by onStop into needAnimatePages, which the next
     * onStart consumes to replay the slider.
     */
    private boolean cameraClicked = false;
    private boolean needAnimatePages = false;

    private Page page = Page.PAGE_SLIDER;
    private Runnable animationFinishedRunnable;
    private PageChangeListener dotsPageChangeListener;
    private Timer pageChangeTimer;
    /**
     * Guards animatePages so only one run is active; stopPageChangeTimer clears it again.
     */
    private AtomicBoolean inAnimation = new AtomicBoolean(false);
    private SliderAdapter sliderAdapter;

    public HomePlaceholderView(Context context) {
        this(context, null);
    }

    public HomePlaceholderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomePlaceholderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onInit(context, attrs);
    }

    public HomePlaceholderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        onInit(context, attrs);
    }

    protected void onInit(@NonNull Context context, @Nullable AttributeSet attrs) {
        if (attrs != null) {
            // Index 0 is the first attribute of the HomePlaceholderView styleable; the finally
            // block recycles the array even if reading it fails.
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HomePlaceholderView, 0, 0);

            try {
                page = Page.fromInt(typedArray.getInt(0, Page.PAGE_SLIDER.ordinal()));
            } finally {
                typedArray.recycle();
            }
        }
    }

    protected void onInitHomePlaceholder() {
        // The adapter is kept in a field because showDots and the timer read its page count.
        viewPager.setAdapter(sliderAdapter = new SliderAdapter(getContext()));
        // Wraps the pager's scroller with 1500 for the automatic page turns; restoreUserSlide
        // later replaces it with FixedSpeedScroller.
        DecelerateSpeedScroller.wrap(viewPager, 1500);

        progressGradient.setIndeterminateDrawable(new ScrollingRectDrawable(ViewUtils.getThemeColor(getContext(), R.attr.fabColor)));

        // Calls changePage directly, because setPage would skip the work when the field already
        // holds this value, as it does for the default PAGE_SLIDER.
        changePage(page);
    }

    public void setImageDots(AppCompatImageView imageDots) {
        this.imageDots = imageDots;
    }

    public void onStart() {
        if (needAnimatePages) {
            needAnimatePages = false;
            // The replay happens only while the view is visible; otherwise the pending flag is
            // simply dropped.
            if (ViewUtils.isVisible(this)) {
                animatePages();
            }
        }
    }

    public void onStop() {
        if (cameraClicked) {
            cameraClicked = false;
            needAnimatePages = true;
        }
    }

    /**
     * The listeners receive this view, not the button. PAGE_SLIDER and PAGE_NO_SUGGESTIONS do
     * nothing here.
     */
    protected void btnActionClicked() {
        switch (page) {
            case PAGE_PERMISSIONS:
                if (permissionClickListener != null) {
                    permissionClickListener.onClick(this);
                }
                break;
            case PAGE_NO_MEDIA:
                if (cameraClickListener != null) {
                    cameraClicked = true;
                    cameraClickListener.onClick(this);
                }
                break;
        }
    }

    protected void imageClicked() {
        if (plusClickListener != null) {
            plusClickListener.onClick(this);
        }
    }

    public void setPermissionClickListener(View.OnClickListener permissionClickListener) {
        this.permissionClickListener = permissionClickListener;
    }

    public void setCameraClickListener(View.OnClickListener cameraClickListener) {
        this.cameraClickListener = cameraClickListener;
    }

    public void setPlusClickListener(View.OnClickListener plusClickListener) {
        this.plusClickListener = plusClickListener;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        // Setting the current page again is a no-op, so the child views are not rebound.
        if (this.page != page) {
            this.page = page;
            changePage(page);
        }
    }

    public boolean animatePages() {
        // compareAndSet makes a second call during a run return false without restarting the
        // timer.
        if (inAnimation.compareAndSet(false, true)) {
            setPage(Page.PAGE_SLIDER);

            showDots(0);
            // Swiping stays locked after the run ends; only restoreUserSlide unlocks it.
            viewPager.setSwipeDirection(LockViewPager.SwipeDirection.NONE);
            startPageChangeTimer();
            showProgress(true, false);

            return true;
        }
        return false;
    }

    /**
     * Hides the progress bar instantly and cancels the timer, which also frees inAnimation for the
     * next animatePages call.
     */
    public void stopAnimatePages() {
        showProgress(false, false);
        stopPageChangeTimer();
    }

    public void restoreUserSlide() {
        viewPager.setSwipeDirection(LockViewPager.SwipeDirection.ALL);
        FixedSpeedScroller.wrap(viewPager);
    }

    /**
     * animate=true shows an indeterminate bar; animate=false with hide=false hides it at once and
     * stops the indeterminate mode; hide=true slides it down through TranslateUtils instead.
     */
    public void showProgress(boolean animate, boolean hide) {
        if (animate) {
            ViewUtils.setVisible(progressGradient, true);
            progressGradient.setIndeterminate(true);
        } else {
            if (!hide) {
                ViewUtils.setVisible(progressGradient, false);
                progressGradient.setIndeterminate(false);
            } else {
                TranslateUtils.hideTranslatedToBottom(progressGradient);
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Both INVISIBLE and GONE stop the animation, so hideNow also ends any running slider
        // timer.
        if (visibility != View.VISIBLE) {
            stopAnimatePages();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The timer is stopped before detaching so its ticks do not keep scrolling a pager that is
        // no longer on screen.
        stopAnimatePages();
        super.onDetachedFromWindow();
    }

    protected void changePage(Page page) {
        Log.d("Page", "Name: " + page.name());
        // The slider and placeholder layouts are mutually exclusive. PAGE_SLIDER only rewinds the
        // pager to item 0 and leaves the hint, image and button as they were.
        ViewUtils.setVisible(layoutSlider, page == Page.PAGE_SLIDER);
        ViewUtils.setVisible(layoutPlaceholder, page != Page.PAGE_SLIDER);

        switch (page) {
            case PAGE_PERMISSIONS:
                changeHint(R.string.placeholder_home_permissions_desc, true);
                changeImage(getPageImageResId(page), isClickEnabled(page));
                showActionButton(R.string.placeholder_home_permissions_action, true);
                break;
            case PAGE_NO_MEDIA:
                changeHint(R.string.placeholder_home_no_media_desc, true);
                changeImage(getPageImageResId(page), isClickEnabled(page));
                showActionButton(R.string.placeholder_home_no_media_action, true);
                break;
            case PAGE_SLIDER:
                viewPager.setCurrentItem(0);
                break;
            case PAGE_NO_SUGGESTIONS:
                // The "+" inside the hint is coloured with the theme accent, and this page hides
                // the action button.
                changeHint(R.string.placeholder_home_plus_desc, true, "+",
                        ViewUtils.getThemeColor(getContext(), R.attr.colorAccent));
                changeImage(getPageImageResId(page), isClickEnabled(page));
                showActionButton(0, false);
                break;
            default:
                throw new IllegalArgumentException("Unknown page: " + page.name());
        }
    }

    /**
     * Only PAGE_NO_SUGGESTIONS makes the circle image clickable, which routes to plusClickListener
     * through imageClicked.
     */
    protected boolean isClickEnabled(Page page) {
        switch (page) {
            case PAGE_PERMISSIONS:
            case PAGE_NO_MEDIA:
            case PAGE_SLIDER:
                return false;
            case PAGE_NO_SUGGESTIONS:
                return true;
            default:
                throw new IllegalArgumentException("Unknown page: " + page.name());
        }
    }

    /**
     * PAGE_SLIDER throws here; changePage never asks it for an image.
     */
    protected int getPageImageResId(Page page) {
        switch (page) {
            case PAGE_PERMISSIONS:
                return R.drawable.placeholder_home_loading_1;
            case PAGE_NO_MEDIA:
                return R.drawable.placeholder_home_no_media;
            case PAGE_NO_SUGGESTIONS:
                return R.drawable.placeholder_home_plus;
            default:
                throw new IllegalArgumentException("Unknown page: " + page.name());
        }
    }

    protected void changeImage(int imageResId, boolean clickEnabled) {
        // Posted asynchronously to the UI thread, so the image can change after the hint and
        // button updates that follow it in changePage.
        Executor.runInUIThreadAsync(() -> {
            image.setImageResource(imageResId);
            image.setEnableClickOnCircle(clickEnabled);
        });
    }

    protected void changeHint(int textResId, boolean textVisible) {
        changeHint(textResId, textVisible, null, 0);
    }

    protected void changeHint(int textResId, boolean textVisible, String argument, @ColorInt int argumentColor) {
        // Visibility is applied even in the layout editor; the text is resolved only outside edit
        // mode. textResId 0 clears the text, and a non-empty argument is coloured inside the
        // formatted string.
        ViewUtils.setVisible(textHintWhite, textVisible);
        if (!isInEditMode()) {
            CharSequence text = null;
            if (textResId != 0) {
                text = !TextUtils.isEmpty(argument)
                        ? AppTextUtils.makeArgumentColored(textResId, argument, argumentColor) : getContext().getString(textResId);
            }
            ViewUtils.setText(textHintWhite, text);
        }
    }

    protected void showActionButton(int stringResId, boolean show) {
        // When showing, the text is set before the button appears; when hiding, the button is
        // hidden first and the text set afterwards.
        if (show) {
            btnAction.setText(stringResId);
            btnAction.show(false);
        } else {
            btnAction.hide(false);
            btnAction.setText(stringResId);
        }
    }

    protected void showDots(int position) {
        // The dots are shown only when the adapter has more than one page. Positions 0 to 2 pick
        // one of three drawables; any other position leaves the current image unchanged.
        ViewUtils.setVisible(imageDots, sliderAdapter.getCount() > 1);

        switch (position) {
            case 0:
                Executor.runInUIThreadAsync(() ->
                        ViewUtils.setImageResource(imageDots, R.drawable.ic_dots_1));
                break;
            case 1:
                Executor.runInUIThreadAsync(() ->
                        ViewUtils.setImageResource(imageDots, R.drawable.ic_dots_2));
                break;
            case 2:
                Executor.runInUIThreadAsync(() ->
                        ViewUtils.setImageResource(imageDots, R.drawable.ic_dots_3));
                break;
            default:
        }
    }

    /**
     * Only stores the action, replacing any earlier one; it runs when the timer reaches the last
     * page. The wrapper first hides the progress bar and hooks up the dot listener, then posts the
     * action.
     */
    public void doWhenPagesAnimationFinished(Runnable action) {
        animationFinishedRunnable = () -> {
            Log.d(TAG, "doWhenPagesAnimationFinished - async");
            updateControlsOnPageAnimationFinished();
            Executor.runInUIThreadAsync(action);
        };
    }

    /**
     * The dot listener is added only once, so later calls only hide the progress bar. From then on
     * the dots follow every page change, including manual swipes.
     */
    private void updateControlsOnPageAnimationFinished() {
        showProgress(false, true);
        if (dotsPageChangeListener != null) {
            return;
        }
        dotsPageChangeListener = new PageChangeListener() {
            @Override
            public void onPageChangingFinished(int prevPage, int newPage) {
                showDots(newPage);
            }
        };
        viewPager.addOnPageChangeListener(dotsPageChangeListener);
    }

    // Scrolls the slider one page every 3 s (first after 1.5 s) until the last page is reached
    private void startPageChangeTimer() {
        Executor.runInUIThread(() -> {
            // Any earlier timer is cancelled first so two timers never tick at the same time. Each
            // tick is posted from the Timer thread back to the UI thread before it touches the
            // pager.
            clearPrevChangeTimer();

            pageChangeTimer = new Timer();
            pageChangeTimer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            Executor.runInUIThread(() -> {
                                int curPage = viewPager.getCurrentItem();
                                // Trace with 3 pages. The tick at item 0 shows dot 2 and scrolls
                                // to item 1. The tick at item 1 (count-2) stops the timer,
                                // schedules the finish in 3 s, shows dot 3 and scrolls to item 2.
                                // The else branch covers a run that starts already on the last
                                // page, for example with a single page.
                                if (curPage < sliderAdapter.getCount() - 1) {
                                    if (curPage == sliderAdapter.getCount() - 2) {
                                        Log.d(TAG, "pageChangeTimer - finished");
                                        stopPageChangeTimer();
                                        Executor.runInUIThreadAsync(() -> Executor.doIfExists(animationFinishedRunnable, Runnable::run), 3000);
                                    }
                                    Executor.runInUIThreadIfExistsAsync(() -> showDots(curPage + 1));
                                    viewPager.arrowScroll(View.FOCUS_RIGHT);
                                } else if (curPage == sliderAdapter.getCount() - 1) {
                                    Log.d(TAG, "pageChangeTimer - finished");
                                    stopPageChangeTimer();
                                    Executor.runInUIThreadAsync(() -> Executor.doIfExists(animationFinishedRunnable, Runnable::run), 3000);
                                }
                            });
                        }
                    }, 1500, 3000);
        });
    }

    /**
     * Cancels the timer and clears inAnimation so animatePages can start again.
     */
    private void stopPageChangeTimer() {
        clearPrevChangeTimer();
        inAnimation.set(false);
    }

    private void clearPrevChangeTimer() {
        Executor.runInUIThread(() -> {
            Executor.doIfExists(pageChangeTimer, Timer::cancel);
            pageChangeTimer = null;
        });
    }

    public void setHideRunnable(Runnable hideRunnable) {
        mHideRunnable = hideRunnable;
    }

    public boolean isAllowedToShow() {
        // False only after hide() has dismissed the view while it is not shown.
        return super.isShown() || !mDismissed;
    }

    protected void hideNow() {
        setVisibility(View.GONE);
        // The hide runnable fires once and is then dropped, so a later hide does not repeat it.
        if (mHideRunnable != null) {
            mHideRunnable.run();
            mHideRunnable = null;
        }
    }

    /**
     * Shows at once and cancels both pending runnables. mStartTime stays -1 here, so a later
     * hide() is immediate unless the call came from mDelayedShow, which sets the time afterwards.
     */
    public synchronized void showNow() {
        setVisibility(View.VISIBLE);
        mStartTime = -1;
        mDismissed = false;
        removeCallbacks(mDelayedHide);
        mPostedHide = false;
        if (mPostedShow) {
            removeCallbacks(mDelayedShow);
            mPostedShow = false;
        }
    }

    // Once shown, the view stays visible for at least 500 ms before hiding
    public synchronized void hide() {
        mDismissed = true;
        removeCallbacks(mDelayedShow);
        mPostedShow = false;
        // Example: shown at t=1000 and hidden at t=1200 gives diff 200, so the hide is posted for
        // 300 ms later. A second hide() before then does not re-post it.
        long diff = System.currentTimeMillis() - mStartTime;
        if (diff < 500 && mStartTime != -1) {
            if (!mPostedHide) {
                removeCallbacks(mDelayedHide);
                postDelayed(mDelayedHide, 500 - diff);
                mPostedHide = true;
            }
        } else {
            removeCallbacks(mDelayedHide);
            hideNow();
        }
    }

    /**
     * A hide() within the 500 ms window cancels the show, so a quick show/hide never appears.
     * Repeated show() calls neither re-post nor extend the wait.
     */
    public synchronized void show() {
        mStartTime = -1;
        mDismissed = false;
        removeCallbacks(mDelayedHide);
        mPostedHide = false;
        if (!mPostedShow) {
            postDelayed(mDelayedShow, 500);
            mPostedShow = true;
        }
    }
}
