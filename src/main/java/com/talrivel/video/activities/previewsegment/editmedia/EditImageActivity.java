/*
 * Edits the layout type, rotation and zoom of one image segment and returns the result to the
 * caller. A caller starts it through one of the two `start` overloads. The transition drawable is
 * parked in ObjectsHolder, and only its key travels in the intent. `onInitEditImageActivity` sets
 * up the toolbar, `onInitViews` resolves the segment and fills the options list, and
 * `makeTransition` then runs `initList`, either right away or after the shared-element transition
 * and the bitmap load both finish. Every edit mutates `imageEffectWrapper`. Back compares that
 * wrapper with the segment's stored effect to decide whether to ask for confirmation, and saving
 * returns the segment position and the computed transform.
 */
package com.talrivel.video.activities.previewsegment.editmedia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.transition.Transition;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityOptionsCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talrivel.video.R;
import com.talrivel.video.activities.WorkSpaceActivity;
import com.talrivel.video.activities.previewvideo.BaseVideoPreviewActivity;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.core.SpecialSegmentsInfo;
import com.talrivel.video.data.models.effects.ImageEffectWrapper;
import com.talrivel.video.data.models.effects.ImageTransformEffect;
import com.talrivel.video.project.WorkSpaceController;
import com.talrivel.video.utils.GlideUtils;
import com.talrivel.video.utils.ObjectsHolder;
import com.talrivel.video.views.AngleEditView;
import com.talrivel.video.views.AniScaleImageView;
import com.talrivel.video.views.FabImageView;
import com.talrivel.video.views.PlayerBgView;
import com.talrivel.video.views.ToolbarTitle;
import com.talrivel.video.views.controller.ImageTransformTouchController;
import com.talrivel.video.views.optionslist.OptionsListView;
import com.talrivel.video.views.optionslist.ParamType;
import com.talrivel.video.views.optionslist.ParamsFactory;
import com.utils.ArrayUtils;
import com.utils.IdUtils;
import com.utils.ViewUtils;
import com.utils.animations.AnimateUtils;
import com.utils.animations.TransitionAdapter;
import com.utils.executor.Executor;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class EditImageActivity extends WorkSpaceActivity implements OptionsListView.IOptionsCallback, ImageTransformTouchController.TransformationListener {
    /**
     * Stays -1 unless the intent supplies it; counts segments after the leading special ones.
     */
    protected int segmentPos = -1;
    /**
     * Fallback aspect ratio for the player when no workspace is available.
     */
    protected float frameRatio = 1.f;


    /**
     * ObjectsHolder key of the transition drawable; 0 when nothing was stored.
     */
    protected long key;
    protected ToolbarTitle toolbar;
    protected View layoutPlayer;
    protected AniScaleImageView thumbnail;
    protected AniScaleImageView thumbnailBg;
    protected AngleEditView angleEditView;
    protected FabImageView btnAction;

    /**
     * Working copy of the transform; replaced from the segment's effect in `makeTransition` and
     * compared against it in `isLayoutModified`.
     */
    protected ImageEffectWrapper imageEffectWrapper = new ImageEffectWrapper();
    protected MediaSegment mediaSegment;
    protected OptionsListView optionsListView;
    protected TransitionAdapter transitionAdapter;
    protected Drawable transitionDrawable;

    /**
     * Set only after the shared-element transition completes; stays null on the no-transition
     * path.
     */
    protected ImageTransformTouchController imageTransformTouchController;
    /**
     * Start matrix from the transition, used to normalize re-applied effects and as the target of
     * the closing animation.
     */
    protected Matrix transitionMatrix;

    /**
     * Starts without a shared element, so `key` stays 0 and `makeTransition` takes its plain
     * branch.
     */
    public static void start(Activity activity, int segmentPos, float frameRatio) {
        EditImageActivity_.intent(activity)
                .segmentPos(segmentPos)
                .frameRatio(frameRatio)
                .startForResult(IdUtils.REQUEST_CODE_EDIT_IMAGE_SEGMENT);
    }

    /**
     * The argument order differs from the other overload: frameRatio comes before segmentPos here.
     */
    public static void start(Activity activity, View view, float frameRatio, int segmentPos) {
        String transitionName = activity.getString(R.string.edit_segment_transition);
        view.setTransitionName(transitionName);
        ActivityOptionsCompat optionsCompat =
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, transitionName);
        // A Drawable cannot go into an intent, so it is stored in ObjectsHolder and only the
        // returned key is passed along.
        Drawable drawable = BaseVideoPreviewActivity.getRoundedImageDrawableForTransition(view);
        long key = drawable != null ? ObjectsHolder.put(drawable) : 0;
        EditImageActivity_.intent(activity)
                .key(key)
                .segmentPos(segmentPos)
                .frameRatio(frameRatio)
                .withOptions(optionsCompat.toBundle())
                .startForResult(IdUtils.REQUEST_CODE_EDIT_IMAGE_SEGMENT);
    }

    /**
     * Runs once the views are bound. Its order matters: the toolbar first, then the views and
     * segment, and `initList` last, because `initList` needs the wrapper that `makeTransition`
     * sets.
     */
    protected void onInitEditImageActivity() {
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(view -> onBackPressed());
            Executor.doIfExists(getSupportActionBar(), actionBar -> {
                actionBar.setDisplayShowTitleEnabled(true);
                updateActionBarTitle(actionBar);
            });
        }
        onInitViews();
        makeTransition(this::initList);
    }

    protected void updateActionBarTitle(ActionBar actionBar) {
        actionBar.setTitle(R.string.edit_image_title);
    }

    protected void onInitViews() {
        AnimateUtils.speedUpTransition(this);
        // Any exit other than `saveChangesAndClose` therefore reports a cancel.
        setResult(RESULT_CANCELED);
        // An AtomicInteger so the lambda can shift the index.
        AtomicInteger atomicInteger = new AtomicInteger(segmentPos);

        // segmentPos does not count the leading special segments, so shift it past them
        mediaSegment = Executor.getIfExists(WorkSpaceController.getCurrentWorkSpace(),
                workSpace -> Executor.getIfExists(workSpace.getMediaPlayInfo(),
                        mediaPlayInfo -> {
                            List<MediaSegment> items = mediaPlayInfo.getVideoSegments();
                            // Example: with segmentPos 2 and one leading special segment, this
                            // reads index 3. It yields null if the index is out of range or the
                            // workspace or play info is missing.
                            return ArrayUtils.getItemByIdx(items, atomicInteger.addAndGet(SpecialSegmentsInfo.wrap(items).getStartingSegmentsCount()), null);
                        }));

        optionsListView = ViewUtils.findViewByClass(this, OptionsListView.class);
        optionsListView.setOptionsCallback(this);
        // The options shown are chosen for this segment, which may be null here.
        optionsListView.showData(ParamsFactory.getParamsForSegment(mediaSegment));
    }

    protected void initList() {
        optionsListView.updateParamValue(ParamType.LAYOUT, imageEffectWrapper.getLayoutType());
        // Passing false twice only syncs the overlay bounds, with no re-centering and no reset.
        applyImageUpdates(false, false);
        angleEditView.setAngle((int) imageEffectWrapper.getRotationAngleUserInDegrees());
        // The update is applied only when the setter hands back a value.
        angleEditView.setAngleChangeListener(rotationAngle -> Executor.doIfExists(
                imageEffectWrapper.setRotationAngleUserInDegrees(rotationAngle),
                effect -> applyImageUpdates(true, false)));
    }

    protected void makeTransition(Runnable onFinish) {
        Transition transition = getWindow().getSharedElementEnterTransition();
        // The drawable is removed from the holder whichever branch runs, so it is not kept after
        // this screen opens.
        transitionDrawable = (Drawable) ObjectsHolder.getAndRemove(key);

        // The animated path needs all three: a transition, the parked drawable and a resolved
        // segment.
        if (transition != null && transitionDrawable != null && mediaSegment != null) {
            // The player area is given the workspace aspect ratio before the transition plays.
            Executor.doIfExists(layoutPlayer, layout -> PlayerBgView.setDimensionType(layout, String.valueOf(getInitialPlayerAspectRatio())));

            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setAdjustViewBounds(true);
            imageEffectWrapper = new ImageEffectWrapper(mediaSegment.getImageTransformEffect());

            // Flags that the bitmap has arrived; the transition-end handler waits on it.
            AtomicBoolean atomicBoolean = new AtomicBoolean(false);
            GlideUtils.loadImage(mediaSegment.getMediaInfo().getUri(),
                    DiskCacheStrategy.NONE, bitmap -> {
                        thumbnail.setImageBitmap(bitmap);
                        thumbnailBg.setImageBitmap(bitmap);
                        ViewUtils.setVisible(thumbnail, true);
                        atomicBoolean.set(true);
                        ViewUtils.fade(thumbnailBg).limitAlpha(0.1f).run(true);
                    });
            transition.addListener(transitionAdapter = new TransitionAdapter() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    // Removed so the handler fires only once.
                    transition.removeListener(transitionAdapter);
                    Executor.waitForAndDoInUI(atomicBoolean, () -> {
                        // The touch controller is built only after both the transition has ended
                        // and the bitmap is loaded. Its finish callback stores the matrix and
                        // controller, then runs `initList`.
                        ImageTransformTouchController.with(thumbnail, imageEffectWrapper)
                                .setTransformationListener(EditImageActivity.this)
                                .onFinish((matrix, controller) -> {
                                    transitionMatrix = matrix;
                                    imageTransformTouchController = controller;
                                    onFinish.run();
                                })
                                .applyEffect();
                    }, 50L);
                }
            });
        } else {
            // Without a transition the thumbnail is hidden, and `imageTransformTouchController`
            // and `transitionMatrix` stay null.
            ViewUtils.setVisible(thumbnail, false);
            if (mediaSegment != null) {
                imageEffectWrapper = new ImageEffectWrapper(mediaSegment.getImageTransformEffect());
            }
            onFinish.run();
        }
    }

    @Override
    public void onZoom() {
        // A zoom switches the layout to CUSTOM; the list and image are refreshed only when the
        // setter reports a change.
        if (imageEffectWrapper.setLayoutType(ImageTransformEffect.LayoutType.CUSTOM)) {
            optionsListView.updateParamValue(ParamType.LAYOUT, imageEffectWrapper.getLayoutType());
            applyImageUpdates();
        }
    }

    @Override
    public void onMatrixUpdated(Matrix matrix) {
        // Passes a copy so the mirrored views get their own Matrix instance.
        ImageMirrorController.updateAsSource(thumbnail, thumbnailBg, new Matrix(matrix));
    }

    protected void applyImageUpdates() {
        applyImageUpdates(true, true);
    }

    /**
     * `isUpdateTransitionCenter` re-applies the effect through the controller;
     * `isUpdateTransitionSize` allows a reset.
     */
    protected void applyImageUpdates(boolean isUpdateTransitionCenter, boolean isUpdateTransitionSize) {
        // Defaults to true when the controller is null, so no reset can happen before the
        // transition finishes.
        boolean isBoundsUpdated = Executor.getIfExists(imageTransformTouchController, imageEffectWrapper,
                (controller, wrapper) -> controller.setOverlayBounds(wrapper.getLayoutType(), thumbnail.getViewSize()), true);
        // Resets only when a size update was asked for, the layout is not CUSTOM, the overlay
        // bounds did not change and the wrapper differs from its layout default. The angle view is
        // then resynced.
        if (isUpdateTransitionSize && imageEffectWrapper.getLayoutType() != ImageTransformEffect.LayoutType.CUSTOM && !isBoundsUpdated && !imageEffectWrapper.isDefaultForLayout()) {
            imageEffectWrapper.reset();
            angleEditView.setAngle((int) imageEffectWrapper.getRotationAngleUserInDegrees());
        }
        if (isUpdateTransitionCenter) {
            ImageTransformTouchController.with(thumbnail, imageEffectWrapper)
                    .normalizeTo(transitionMatrix)
                    .withExistController(imageTransformTouchController)
                    .applyEffect(true);
        }
    }

    /**
     * The workspace's format aspect ratio; `frameRatio` when there is no workspace.
     */
    protected float getInitialPlayerAspectRatio() {
        return Executor.getIfExists(getWorkSpace(),
                workSpace -> workSpace.getVideoFormatEffect().getAspectRatio().getAspectRatio(),
                frameRatio);
    }

    @Override
    public void onParamClicked(ParamType paramType) {
        // Does nothing without a segment. After any case the image is refreshed with both
        // centering and reset allowed.
        Executor.doIfExists(mediaSegment, imageTransitionEffect -> {
            switch (paramType) {
                case LAYOUT:
                    optionsListView.updateParamValue(ParamType.LAYOUT, imageEffectWrapper.nextLayoutType());
                    break;
                case ROTATION:
                    optionsListView.updateParamValue(ParamType.ROTATION,
                            imageEffectWrapper.nextRotation().getFullRotationAngleInDegrees());
                    break;
                case RESET:
                    // The wrapper is replaced by a new one built from the current wrapper, and the
                    // layout and angle views are resynced to it.
                    optionsListView.updateParamValue(ParamType.RESET, imageEffectWrapper = new ImageEffectWrapper(imageEffectWrapper));
                    optionsListView.updateParamValue(ParamType.LAYOUT, imageEffectWrapper.getLayoutType());
                    angleEditView.setAngle((int) imageEffectWrapper.getRotationAngleUserInDegrees());
                    break;
            }
            applyImageUpdates();
        });
    }

    @Override
    public void onBackPressed() {
        if (isLayoutModified()) {
            showImageParamsConfirmDialog();
        } else {
            closeWithTransition();
        }
    }

    /**
     * With no segment the wrapper is compared against null.
     */
    protected boolean isLayoutModified() {
        return !imageEffectWrapper.equals(Executor.getIfExists(mediaSegment, MediaSegment::getImageTransformEffect));
    }

    protected void showImageParamsConfirmDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.dialog_confirm_exit_editor_title)
                .content(R.string.dialog_confirm_exit_editor_video_text)
                .positiveText(R.string.dialog_confirm_exit_editor_positive)
                .negativeText(R.string.dialog_confirm_exit_editor_negative)
                .positiveColor(ViewUtils.getThemeColor(this, R.attr.dialogButtonColor))
                .negativeColor(ViewUtils.getThemeColor(this, R.attr.dialogButtonColor))
                .onPositive((dialog, which) -> saveChangesAndClose())
                .onNegative((dialog, which) -> closeWithTransition())
                .autoDismiss(true)
                .cancelable(true)
                .show();
    }

    protected void btnActionClicked() {
        saveChangesAndClose();
    }

    protected void saveChangesAndClose() {
        // Disabled so a second tap cannot save twice while the close animation runs.
        ViewUtils.setEnabled(btnAction, false);
        setResult(RESULT_OK, new Intent()
                .putExtra("EXTRA_RESULT", segmentPos)
                .putExtra("EXTRA_IMAGE_TRANSFORM", imageEffectWrapper.getImageChangingEffect(
                        thumbnail.getViewSize(),
                        thumbnail.getImageSize(),
                        thumbnail.getImageMatrix())));
        closeWithTransition();
    }

    protected void closeWithTransition() {
        // Animates back to the start matrix over 100 ms before closing. `super.onBackPressed`
        // skips the confirm dialog in this class's override.
        if (transitionMatrix != null) {
            AnimateUtils.animateMatrix(thumbnail, transitionMatrix, 100L, null, matrix -> super.onBackPressed());
        } else {
            super.onBackPressed();
        }
    }
}
