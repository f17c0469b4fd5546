/*
 * Runs the home screen, which switches between three layers: a placeholder with pages and a start
 * button, an animated logo layer, and a content layer listing suggestions and films. onInitMain
 * picks the first layer from the storage permission and a content-existence check, then starts
 * MainContentLoader. Each result reaches onContentUpdated on the UI thread, which rebuilds the
 * adapter's sections and hands off to updateList to choose the layer and the transition into it.
 * ACTION_VIEW intents and, on first launch, an install referrer are resolved on a background
 * thread into a workspace, which openWorkspace opens on the UI thread. onInitMain reads the view
 * fields at once, so they must be bound before it runs.
 */
package com.talrivel.video.activities.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Menu;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.talrivel.video.R;
import com.talrivel.video.activities.BaseActivity;
import com.talrivel.video.activities.previewsegment.created.CreateFilmActivity;
import com.talrivel.video.activities.previewvideo.result.VideoPreviewActivity;
import com.talrivel.video.activities.selected.SelectedFilesFragmentActivity;
import com.talrivel.video.activities.selected.SelectedFilesManager;
import com.talrivel.video.activities.settings.SettingsActivity;
import com.talrivel.video.consts.FA;
import com.talrivel.video.controllers.notifications.SuggestionNotification;
import com.talrivel.video.controllers.notifications.VideoReadyNotification;
import com.talrivel.video.controllers.suggestions.SuggestionFactory;
import com.talrivel.video.data.models.templates.SuggestionFlow;
import com.talrivel.video.data.suggestion.SuggestionController;
import com.talrivel.video.db.entyties.Suggestion;
import com.talrivel.video.db.processors.SuggestionProcessor;
import com.talrivel.video.factories.CreateProjectFactory;
import com.talrivel.video.factories.SuggestionConvertFactory;
import com.talrivel.video.loaders.ContentLoader;
import com.talrivel.video.loaders.ContentLoaderCallback;
import com.talrivel.video.loaders.ContentLoaderInfo;
import com.talrivel.video.loaders.ContentLoaderManager;
import com.talrivel.video.loaders.MainContentLoader;
import com.talrivel.video.loaders.SuggestionFlowsLoader;
import com.talrivel.video.managers.AnalyticsManager;
import com.talrivel.video.managers.ContentManager;
import com.talrivel.video.managers.UserTrackManager;
import com.talrivel.video.menus.BottomMenuFactory;
import com.talrivel.video.permissions.PermissionDispatcher;
import com.talrivel.video.photos.RepositoryProviders;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceController;
import com.talrivel.video.project.WorkSpaceManager;
import com.talrivel.video.project.exeptions.ReadWorkSpaceException;
import com.talrivel.video.recyclerview.ShortFilmSection;
import com.talrivel.video.recyclerview.SuggestionSection;
import com.talrivel.video.recyclerview.SuggestionsAndFilmsAdapter;
import com.talrivel.video.services.OnReferrerExists;
import com.talrivel.video.services.ReferrerController;
import com.talrivel.video.views.FabImageView;
import com.talrivel.video.views.HomePlaceholderView;
import com.talrivel.video.views.SuggestionView;
import com.talrivel.video.views.logo.AniLogoView;
import com.talrivel.video.views.ratingbar.RatingBarView;
import com.utils.ArrayUtils;
import com.utils.ConvertUtils;
import com.utils.Log;
import com.utils.PackageUtils;
import com.utils.StringUtils;
import com.utils.UriUtils;
import com.utils.ViewUtils;
import com.utils.animations.AnimateUtils;
import com.utils.animations.TranslateUtils;
import com.utils.executor.EventHolder;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class MainActivity extends BaseActivity {

    private static final String TAG = Log.getTag(MainActivity.class);

    /**
     * The view fields are never assigned in this class, yet onInitMain and every helper read them
     * directly, so they must be bound before onInitMain is called.
     */
    protected CoordinatorLayout rootLayout;

    protected ConstraintLayout contentLayout;

    protected HomePlaceholderView placeholderView;

    /**
     * Holds animatedOutline and animatedLogo; whether this layer is visible is what updateList and
     * showContentView check to pick a transition.
     */
    protected ConstraintLayout animatedLayout;

    protected AppCompatImageView animatedOutline;

    protected AniLogoView animatedLogo;

    protected Toolbar toolbar;

    protected AppCompatTextView mainHintGrey;

    protected AppCompatTextView mainHintWhite;

    protected FabImageView btnStart;

    protected AppCompatImageView imageDots;

    protected RatingBarView ratingBar;

    protected RecyclerView recyclerView;

    protected View progress;

    protected View suggestionOutline;

    protected FloatingActionButton fab;

    protected AppBarLayout appBar;

    /**
     * Set true once a content-existence check has been started, so checkPermissionsAndLoad does
     * not start a second one after onInitMain already did; nothing resets it.
     */
    protected boolean contentLoading = false;
    /**
     * Assigned in onInitMain and launched from fabClicked with a null input, since the contract
     * takes Void.
     */
    private ActivityResultLauncher<Void> selectedFilesLauncher;
    private SuggestionsAndFilmsAdapter adapter;

    /**
     * A cancelled picker, or one that returns no intent, yields null rather than an empty
     * collection, and the result callback in onInitMain ignores null.
     */
    private final ActivityResultContract<Void, Collection<Uri>> selectedFilesContract =
            new ActivityResultContract<Void, Collection<Uri>>(){

                @NonNull
                @Override
                public Intent createIntent(@NonNull Context context, Void input) {
                    return SelectedFilesFragmentActivity.intent(MainActivity.this, null, -1);
                }

                @Override
                public Collection<Uri> parseResult(int resultCode, @Nullable Intent intent) {
                    if(intent != null && resultCode == Activity.RESULT_OK){
                        return SelectedFilesManager.getParamSelectedFiles(intent);
                    }

                    return null;
                }
            };
    /**
     * Holds the listener registered by checkReferrer; while it is non-null, checkReferrer does not
     * register a second one.
     */
    private EventHolder onReferrerExists = null;
    /**
     * Builds a fresh MainContentLoader for each start; onError is empty, so a failed load leaves
     * the current layer on screen.
     */
    private final ContentLoaderCallback<Void, MainContentLoader.Result> mainContentCallback =
            new ContentLoaderCallback<Void, MainContentLoader.Result>() {
                @Override
                public ContentLoader<Void, MainContentLoader.Result> onCreateLoader(ContentLoaderInfo<Void, MainContentLoader.Result> info) {
                    return new MainContentLoader();
                }

                @Override
                public void onLoadFinished(ContentLoaderInfo<Void, MainContentLoader.Result> info,
                                           MainContentLoader.Result data) {
                    // The result is posted to the UI thread because onContentUpdated changes the
                    // adapter and views.
                    Executor.runInUIThreadAsync(() -> MainActivity.this.onContentUpdated(data));
                }

                @Override
                public void onError(ContentLoaderInfo<Void, MainContentLoader.Result> info, Throwable throwable) {

                }
            };

    /**
     * Order matters: the launcher is registered, the list is wired and the content layer and fab
     * are hidden before any check decides which layer to show.
     */
    protected void onInitMain() {
        setSupportActionBar(toolbar);

        // AndroidX allows registerForActivityResult only before the activity reaches STARTED, so
        // this must run during creation. The progress hide is posted to the UI thread so it works
        // whatever thread the factory calls back on.
        selectedFilesLauncher = registerForActivityResult(selectedFilesContract, r -> {
            if(r != null){
                ViewUtils.setVisible(progress, true);
                CreateProjectFactory.newInstance(r, v -> {
                    Executor.runInUIThread(() ->  ViewUtils.setVisible(progress, false));
                    handleCreateProject(v, null);
                });
            }
        });

        this.adapter = new SuggestionsAndFilmsAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        ViewUtils.setVisible(contentLayout, false);
        ViewUtils.setVisible(fab, false);

        // The rating bar may appear only while the content layer is visible and the suggestion
        // outline is not.
        ratingBar.setShowCallback(() ->
                ViewUtils.isVisible(MainActivity.this.contentLayout)
                        && !ViewUtils.isVisible(suggestionOutline)
        );

        placeholderView.setPlusClickListener(this::fabClicked);
        placeholderView.setPermissionClickListener(this::askPermissions);
        placeholderView.setCameraClickListener(this::launchCamera);
        placeholderView.setImageDots(imageDots);
        // The start button slides in only after the page animation ends, so it never overlaps it.
        placeholderView.doWhenPagesAnimationFinished(() -> {
            placeholderView.restoreUserSlide();
            TranslateUtils.showTranslatedFromBottom(btnStart);
        });

        // The first callback shows the content layer without animation. The second shows the
        // placeholder and wires the start button to slide into the logo animation, hiding the plus
        // fab and fading in the grey hint.
        if(PermissionDispatcher.getInstance().hasStoragePermissions()){
            contentLoading = true;
            ContentManager.checkContentExists(() -> showContentView(false, false)
                    , () -> {
                        ViewUtils.setVisible(placeholderView, true);
                        prepareStartClick(this::slidePlaceholderToAnimation, true, true);
                        placeholderView.animatePages();
                    });
        } else {
            showPlaceholder(HomePlaceholderView.Page.PAGE_PERMISSIONS, false);
        }

        // The intent of the first launch is handled here; later ones arrive through onNewIntent.
        checkOpenIntent(getIntent());
        // With permission granted, contentLoading is already true, so this call only starts the
        // loader.
        checkPermissionsAndLoad();

        checkReferrer();
        sendEvents();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While the content layer is hidden, the settings icon is made invisible and disabled
        // without animation.
        if(!ViewUtils.isVisible(contentLayout)){
            showSettingsMenu(false, false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();

        placeholderView.onStart();
    }

    @Override
    protected void onStop() {
        placeholderView.onStop();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.ratingBar.resume();
    }

    /**
     * Each ActiveUserEvent sends an "Active" analytics event carrying whether an auth token exists
     * and the number of stored workspaces.
     */
    private void sendEvents(){
        EventsController.register(EventsController.createEvent(this, UserTrackManager.ActiveUserEvent.class,
                (activeUserEvent, v) -> {
                    boolean hasGoogle = RepositoryProviders.getAccountRepository().hasAuthToken();
                    AnalyticsManager.sendFa("Active",
                            FA.Active.GOOGLE.as(hasGoogle),
                            FA.Active.ACTIVE.as(WorkSpaceManager.getAll().size()));
                }, true)
                .resume());

        UserTrackManager.getInstance().handlingActiveUser();
    }

    /**
     * The adapter is cleared and rebuilt on every result, with the suggestions section added
     * before the films section. For example, two suggestions and no workspaces give a single
     * suggestions section with no header, resized for the empty films case.
     */
    protected void onContentUpdated(MainContentLoader.Result data) {
        List<Suggestion> suggestions = data.getSuggestions();
        List<WorkSpace> workSpaces = data.getWorkSpaces();

        adapter.clear();

        if(!suggestions.isEmpty()){
            SuggestionSection section = new SuggestionSection(suggestions);
            section.setOnClickListener((v, s, pos) -> {
                ViewUtils.setVisible(progress, true);
                Suggestion suggestion = ((SuggestionSection)s).getSuggestion(pos);
                convertSuggestionToWorkSpace(((SuggestionView) v), suggestion);
                AnalyticsManager.sendFa("Suggestions",
                        FA.Suggestions.VIEWED_APPLICATION.as(suggestion.getName())
                );
            });
            // A click passes the filter when add is false or the position equals the previous one.
            // For example, with add true, prevPos 2 and pos 5 the filter returns false.
            section.setClickFilter((pos, prevPos, add) -> !add || (prevPos == pos));

            adapter.addSuggestionsSection(section);
        }

        if(!workSpaces.isEmpty()){
            ShortFilmSection section = new ShortFilmSection(workSpaces);
            section.setOnClickListener((view, sec, pos) -> {
                WorkSpace workSpace = ((ShortFilmSection) sec).getWorkspace(pos);
                openWorkspace(workSpace, view);
            });
            section.setOnLongClickListener((view, sec, pos) -> BottomMenuFactory.showWorkSpaceListMenu(this, ((ShortFilmSection) sec).getWorkspace(pos)));

            adapter.addShortFilmsSection(section);
        }

        boolean hasSuggestions = !suggestions.isEmpty();
        boolean hasWorkspaces = !workSpaces.isEmpty();
        // The header appears only when films follow. When there are no films, the suggestions
        // section is resized and a visible rating bar is force-hidden.
        adapter.showSuggestionsHeader(hasWorkspaces);
        adapter.changeSuggestionsSize(!hasWorkspaces);
        if(!hasWorkspaces && ViewUtils.isVisible(ratingBar)){
            ratingBar.forceHide();
        }

        adapter.checkUpdatesToNotify();
        Log.d(TAG, "onContentUpdated: scanStarted=" + data.isScanStarted()
                + "; hasMediaFiles=" + data.hasMediaFiles()
                + "; hasSuggestions=" + hasSuggestions);

        // While a scan has started with no media and no suggestions, the layer is left as it is
        // until a result passes this test. The switch then runs 10 ms later on the UI thread.
        if(!data.isScanStarted() || data.hasMediaFiles() || hasSuggestions){
            Executor.runInUIThreadAsync(() -> updateList(data.hasMediaFiles(), hasSuggestions, hasWorkspaces), 10);
        }
    }

    private void updateList(boolean hasMedia,  boolean hasSuggestions, boolean hasWorkspaces){
        Log.d(TAG, "updateList");

        // show is only read on the prepareStartClick branch, where both list flags are false. It
        // is therefore always false there, and the start tap hides the bottom controls without
        // animation.
        final boolean show = hasMedia && (hasWorkspaces || hasSuggestions);
        // If the content layer is not yet visible, this is its first appearance, so the switch to
        // it is animated.
        final boolean justLoaded = !ViewUtils.isVisible(MainActivity.this.contentLayout);

        // Checked in order: no media gives the no-media page, films give the content layer,
        // suggestions alone give the content layer with the suggestion outline, and anything else
        // gives the no-suggestions page.
        Runnable show_ = () -> {
            if (!hasMedia) {
                showPlaceholder(HomePlaceholderView.Page.PAGE_NO_MEDIA, false);
            } else
            if(hasWorkspaces){
                showContentView(false, justLoaded);
            } else
            if(hasSuggestions){
                showContentView(true, justLoaded);
            } else {
                showPlaceholder(HomePlaceholderView.Page.PAGE_NO_SUGGESTIONS, false);
            }
        };

        // With something to list, the content appears immediately. Otherwise it waits for the
        // start tap on the placeholder, or for the logo to finish its current lap, so the
        // animation isn't cut mid-way. The no-media page has no start button, so it moves on at
        // once.
        if(hasSuggestions || hasWorkspaces){
            show_.run();
        } else
        if(ViewUtils.isVisible(placeholderView) && placeholderView.getPage() != HomePlaceholderView.Page.PAGE_NO_MEDIA){
            prepareStartClick(show_, show, false);
        } else
        if(ViewUtils.isVisible(animatedLayout)){
            animatedLogo.stopOnLapFinished(show_::run);
        } else {
            show_.run();
        }
    }

    /**
     * Replaces any earlier start listener, so only the latest showNext runs. On tap, the settings
     * icon fades in, the bottom controls hide, and showNext is posted so it runs after this click
     * returns.
     */
    private void prepareStartClick(Runnable showNext, boolean hideFabPlus, boolean toUp){
        btnStart.setOnClickListener(v -> {
            showSettingsMenu(true, true);
            hideBottomControls(hideFabPlus);
            if(toUp){
                AnimateUtils.fade(mainHintGrey, true, 200, 500);
            }
            Executor.runInUIThreadAsync(showNext);
        });
    }

    /**
     * Only a grant leads to reloading; a denial leaves the current page.
     */
    protected void askPermissions(View view){
        PermissionDispatcher.getInstance().requestStoragePermissions(this, new PermissionDispatcher.SimpleCallback(){

            @Override
            public void onGranted() {
                MainActivity.this.checkPermissionsAndLoad();
            }
        });
    }

    /**
     * When permission has just been granted after onInitMain showed the permissions page,
     * contentLoading is still false, so the existence check starts here and restarts the page
     * animation. The loader is restarted on every call that has permission.
     */
    protected void checkPermissionsAndLoad(){
        if(PermissionDispatcher.getInstance().hasStoragePermissions()){
            if(!contentLoading){
                contentLoading = true;
                ContentManager.checkContentExists(() -> placeholderView.animatePages());
            }

            restartContentsLoader();
        } else {
            showPlaceholder(HomePlaceholderView.Page.PAGE_PERMISSIONS, false);
        }
    }

    /**
     * The toast appears only when the camera launch reports failure.
     */
    protected void launchCamera(View view){
        if(!PackageUtils.launchCamera(this)){
            ViewUtils.showToast(R.string.unable_camera_launch);
        }
    }

    /**
     * The picker opens only once storage permission is granted; no callback is given for denial.
     */
    protected void fabClicked(final View view) {
        PermissionDispatcher.getInstance().requestStoragePermissions(this, () -> selectedFilesLauncher.launch(null), null);
    }

    protected void menuSettings() {
        SettingsActivity.openSettingsActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkOpenIntent(intent);
    }

    /**
     * The int heights are subtracted and divided as ints, so the rise is truncated. For example,
     * an outline of 400 and a logo of 100 give 300/6 = 50, and an outline of 401 also gives 50.
     */
    private void showAnimatedLogo(){
        this.animatedLogo.play(200);
        float rise = (animatedOutline.getHeight() - animatedLogo.getHeight()) / 6;
        TranslateUtils.showTranslatedAndAlpha(animatedLogo, rise);
    }

    /**
     * The fab is shown only when animate is true; every call in this class passes false, so the
     * placeholder always appears with the fab hidden.
     */
    private void showPlaceholder(HomePlaceholderView.Page page, boolean animate){
        ViewUtils.setVisible(contentLayout, false);
        placeholderView.showNow();
        placeholderView.stopAnimatePages();
        placeholderView.setPage(page);

        if(animate){
            this.fab.show();
        } else {
            this.fab.hide();
        }
    }

    private void showContentView(boolean suggest, boolean animated){
        // The animated path shows the settings item and hides the start button and dots as the
        // start tap does, then slides from whichever layer is on screen: the logo animation or the
        // placeholder.
        if(animated){
            showSettingsMenu(true, true);
            hideBottomControls(true);
            if(ViewUtils.isVisible(animatedLayout)){
                slideAnimationToContent(suggest);
            } else {
                slidePlaceholderToContent(suggest);
            }
        } else {
            // The instant path shows the content layer, shows the suggestion outline and white
            // hint only for suggest, hides the placeholder and shows the fab.
            showSettingsMenu(true, false);
            ViewUtils.setVisible(contentLayout, true);
            ViewUtils.setVisible(suggestionOutline, suggest);
            mainHintWhite.setAlpha(suggest ? 1 : 0);
            placeholderView.hide();
            this.fab.show();
        }
    }

    /**
     * Slides the placeholder and fab out, slides the animated layer in across the root width, and
     * plays the logo when the slide completes.
     */
    private void slidePlaceholderToAnimation(){
        TranslateUtils.slideViews(placeholderView,
                this.animatedLayout,
                this.fab,
                rootLayout.getWidth(),
                null,
                this::showAnimatedLogo
        );
    }

    /**
     * With suggestions, the content layer is shown over the animated layer and only the list
     * slides in. The outline is hidden but keeps its space. The first runnable fades the logo out
     * and swaps the grey hint for the white one. The second hides the animated layer and restores
     * the logo and outline visibility and alpha, so the layer shows correctly if it appears again.
     */
    private void slideAnimationToContent(boolean suggest){
        if(suggest){
            ViewUtils.setVisible(contentLayout, true);
            ViewUtils.setVisible(suggestionOutline, true);
            ViewUtils.setVisibleNoGone(animatedOutline, false);
            TranslateUtils.slideViews(null,
                    this.recyclerView,
                    null,
                    rootLayout.getWidth(),
                    () -> {
                        // Same truncating int arithmetic as in showAnimatedLogo, so the logo
                        // leaves along the same distance it rose.
                        float hide = (animatedOutline.getHeight() - animatedLogo.getHeight()) / 6;
                        TranslateUtils.hideTranslatedAndAlpha(animatedLogo, hide);
                        AnimateUtils.replaceView(mainHintGrey, mainHintWhite, 1000);
                    },
                    () -> {
                        ViewUtils.setVisible(animatedLayout, false);
                        ViewUtils.setVisible(animatedLogo, true);
                        ViewUtils.setVisible(animatedOutline, true);
                        this.animatedLogo.setAlpha(1);
                    }
            );
        } else {
            // Without suggestions, the whole animated layer slides out as the content layer slides
            // in, and the grey hint fades out.
            TranslateUtils.slideViews(this.animatedLayout,
                    this.contentLayout,
                    null,
                    rootLayout.getWidth(),
                    () -> AnimateUtils.fade(mainHintGrey, false, 200, 0),
                    null
            );
        }
    }

    /**
     * The fab travels with the placeholder. With suggest, the suggestion outline gets its own
     * slide and the white hint fades in, so the outline and hint are shown only in that case.
     */
    private void slidePlaceholderToContent(boolean suggest){
        TranslateUtils.slideViews(placeholderView,
                this.contentLayout,
                this.fab,
                rootLayout.getWidth(),
                null,
                null
        );

        if(suggest){
            TranslateUtils.slideViews(null,
                    this.suggestionOutline,
                    null,
                    rootLayout.getWidth(),
                    null,
                    null
            );

            AnimateUtils.fade(mainHintWhite, true, 500, 500);
        }
    }

    /**
     * The enabled state and the icon alpha both follow show; for a Drawable, 255 is fully opaque
     * and 0 is invisible.
     */
    private void showSettingsMenu(boolean show, boolean animate){
        Executor.doIfExists(toolbar.getMenu().findItem(R.id.menu_settings), item -> {
            Drawable icon = item.getIcon();
            item.setEnabled(show);
            if(animate){
                AnimateUtils.fade(icon, show, 500);
            } else {
                icon.setAlpha(show ? 255 : 0);
            }
        });
    }

    /**
     * After the animated fade, both views are hidden and their alpha is reset to 1. Without the
     * reset, making them visible again would leave them transparent.
     */
    private void hideBottomControls(boolean animate){
        if(animate){
            AnimateUtils.fade(imageDots, false, 500, 0);
            AnimateUtils.fade(btnStart, false, 500, 10, () -> {
                ViewUtils.setVisible(btnStart, false);
                ViewUtils.setVisible(imageDots, false);

                btnStart.setAlpha(1);
                imageDots.setAlpha(1);
            });
        } else {
            ViewUtils.setVisible(imageDots, false);
            ViewUtils.setVisible(btnStart, false);
        }
    }

    private void openWorkspace(final WorkSpace workSpace, View view){
        openWorkspace(workSpace, view, false);
    }

    /**
     * Posted to the UI thread because callers include background threads. A request for the
     * workspace object that is already current is ignored, compared by reference. A draft opens
     * the editor with the shared-element view and the next flag; anything else opens the preview.
     */
    private void openWorkspace(final WorkSpace workSpace, View view, boolean next){
        Executor.runInUIThreadAsync(() -> {
            if (WorkSpaceController.getCurrentWorkSpace() != workSpace) {
                WorkSpaceController.setCurrentWorkSpace(workSpace);
                if (workSpace.isDraft()) {
                    CreateFilmActivity.start(this, next, view, R.string.main_list_transition);
                } else {
                    VideoPreviewActivity.start(this);
                }
            }
        });
    }

    /**
     * Starts MainContentLoader, or restarts it, with mainContentCallback, keyed by the loader's
     * URI.
     */
    private void restartContentsLoader(){
        ContentLoaderManager.startLoader(getSupportLoaderManager(), MainContentLoader.LOADER_URI, null, mainContentCallback);
    }

    /**
     * view is null on the intent and referrer paths, so the project handler must accept a null
     * view. The progress hide is posted to the UI thread for the same reason as in onInitMain.
     */
    private void convertSuggestionToWorkSpace(SuggestionView view, final Suggestion suggestion) {
        SuggestionConvertFactory.convert(suggestion, v -> {
            Executor.runInUIThread(() ->  ViewUtils.setVisible(progress, false));
            handleCreateProject(v, view);
        });
    }

    private void handleCreateProject(final WorkSpace workSpace, View view) {
        openWorkspace(workSpace, view);
    }

    private void removeVideoReadyNotification(){
        VideoReadyNotification.getInstance().hide();
    }

    /**
     * Only ACTION_VIEW intents are acted on. Launches from the recents list are skipped, since
     * they redeliver the old intent and would reopen the same item. URI resolution and file
     * reading run in the background.
     */
    private void checkOpenIntent(@Nullable Intent intent){
        if(intent == null){
            return;
        }

        if(StringUtils.equals(intent.getAction(), Intent.ACTION_VIEW) && !isLaunchedFromRecentApps(intent)){
            Executor.doIfExists(intent.getData(), uri -> Executor.runInBackground(() -> {
                if(UriUtils.isFile(uri)){
                    if(StringUtils.isNotEmpty(uri.getPath())){
                        File file = new File(uri.getPath());
                        if(WorkSpaceManager.isWorkspaceFile(file)){
                            // A file URI carrying param=progress keeps the video-ready
                            // notification and opens the workspace with next set. Any other value,
                            // or no param, removes the notification first.
                            boolean afterSuccess = "progress".equals(uri.getQueryParameter("param"));
                            if (!afterSuccess){
                                removeVideoReadyNotification();
                            }

                            try {
                                WorkSpace workSpace = WorkSpaceManager.read(file);
                                openWorkspace(workSpace, null, afterSuccess);
                            } catch (ReadWorkSpaceException ex){
                                // A workspace file that cannot be read is only logged, and nothing
                                // is opened.
                                Log.e(TAG, ex);
                            }
                        } else {
                            Log.w(TAG, "Try open unknown file: ", uri);
                        }
                    }
                } else
                if(SuggestionController.isSuggestionUri(uri)){
                    SuggestionNotification.getInstance().hide();
                    Executor.doIfExists(SuggestionController.findSuggestionByUri(uri), suggestion -> {
                        convertSuggestionToWorkSpace(null, suggestion);
                        AnalyticsManager.sendFa("Suggestions",
                                FA.Suggestions.VIEWED_NOTIFICATION.as(suggestion.getName()));
                    });
                } else {
                    Log.w(TAG, "Try open unknown uri: ", uri);
                }
            }));
        }
    }

    /**
     * FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY is set by Android when the task is relaunched from
     * recents.
     */
    private static boolean isLaunchedFromRecentApps(@NonNull Intent intent) {
        return (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    /**
     * Runs only on first launch, and only once per activity instance. The listener is registered
     * and resumed before the referrer is requested, so the reply cannot arrive before anything is
     * listening.
     */
    private void checkReferrer(){
        Executor.runInUIThreadAsync(this, activity -> {
            if(PackageUtils.isFirstLaunch() && onReferrerExists == null){
                EventsController.resumeEvents(
                        onReferrerExists = EventsController.onReceiveEventAsync(this,
                                OnReferrerExists.class,
                                (e, a) -> a.onReferrerExists(e.getInstallReferrer()))
                );

                ReferrerController.getInstance().requestReferrer();
            }
        });
    }

    /**
     * The referrer is a query string, so a "?" is prepended to let Uri parse its parameters. For
     * example, "flow_id=a&created=1000" becomes "?flow_id=a&created=1000". A null refInfo
     * concatenates to "?null", which has no flow_id and returns early.
     */
    @SuppressWarnings("ConstantConditions")
    private void onReferrerExists(@Nullable String refInfo){
        Log.i(TAG, "onReferrerExists: ", refInfo);

        try {
            Uri referrerUri = Uri.parse("?" + refInfo);
            if(!referrerUri.getQueryParameterNames().contains("flow_id")){
                return;
            }

            String flowId = referrerUri.getQueryParameter("flow_id");
            // created falls back to the current time when the parameter is absent, through the
            // default argument.
            long create = ConvertUtils.strToLong(referrerUri.getQueryParameter("created"), System.currentTimeMillis());

            if(StringUtils.isNotEmpty(flowId)){
                Executor.runInBackground(() -> {
                    // The first stored suggestion matching the flow id and date is used. If none
                    // exists, the loaded flows are scanned, and only the first flow with the same
                    // id is turned into a new suggestion.
                    if(!Executor.doIfExists(ArrayUtils.getFirstItem(SuggestionProcessor.findByFlow(flowId, new Date(create), null))
                            , suggestion -> convertSuggestionToWorkSpace(null, suggestion)))
                    {
                        Executor.doIfExists(SuggestionFlowsLoader.getInstance().getSuggestionFlows(), flows -> {
                                for (SuggestionFlow flow: flows){
                                    if(StringUtils.equals(flowId, flow.getId())){
                                        SuggestionFactory.tryCreateFromFlow(flow, suggestion ->
                                                convertSuggestionToWorkSpace(null, suggestion)
                                        );
                                        break;
                                    }
                                }
                        });
                    }
                });
            }
        } catch (Throwable t){
            Log.e(TAG, t);
        }
    }
}
