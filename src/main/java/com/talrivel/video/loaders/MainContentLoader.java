/*
 * Gathers the data for the main screen: whether media files exist, the suggestions, and the saved
 * workspaces sorted newest first. It starts a media scan when a new scan is allowed and either no
 * media files or no suggestions exist. Three static event subscriptions, set up when the class is
 * first loaded, restart any registered loader for this URI whenever a workspace, a suggestion or
 * the media content changes.
 */
package com.talrivel.video.loaders;

import android.net.Uri;

import com.talrivel.video.db.entyties.Suggestion;
import com.talrivel.video.db.processors.MediaFileProcessor;
import com.talrivel.video.db.processors.SuggestionProcessor;
import com.talrivel.video.events.MediaContentChangedEvent;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceManager;
import com.talrivel.video.services.MediaScanService;
import com.utils.Log;
import com.utils.executor.EventHolder;
import com.utils.executor.EventsController;

import java.util.Collections;
import java.util.List;

public class MainContentLoader extends ContentLoader<Void, MainContentLoader.Result> {

    private static final String TAG = Log.getTag(MainContentLoader.class);

    public static final Uri LOADER_URI = ContentLoaderManager.getLoaderUri("main_content");

    /**
     * scanStarted is true only when this load called startScan.
     */
    public static class Result {

        private boolean scanStarted;
        private boolean hasMediaFiles;
        private List<Suggestion> suggestions;
        private List<WorkSpace> workSpaces;

        public boolean isScanStarted() {
            return scanStarted;
        }

        public boolean hasMediaFiles() {
            return hasMediaFiles;
        }

        public List<Suggestion> getSuggestions() {
            return suggestions;
        }

        public List<WorkSpace> getWorkSpaces() {
            return workSpaces;
        }

        @Override
        public String toString() {
            // A null list is shown as -1, to tell it apart from an empty one.
            return "scanStarted: " + scanStarted +
                    "; hasMediaFiles: " + hasMediaFiles +
                    "; suggestions: " + (suggestions == null ? -1 : suggestions.size()) +
                    "; workSpaces: " + (workSpaces == null ? -1 : workSpaces.size());
        }
    }

    private static void notifyContentChanged() {
        ContentLoaderManager.notifyContentChanged(LOADER_URI);
    }

    /**
     * Each of these three holders is created and resumed during class initialization, so no
     * subscription exists until this class is first used.
     */
    private static final EventHolder onWorkspaceChanged = EventsController
            .onReceiveEventAsync(WorkSpaceManager.WorkSpaceChangedEvent.class, event -> notifyContentChanged()).resume();

    private static final EventHolder onSuggestionChanged = EventsController
            .onReceiveEventAsync(SuggestionProcessor.SuggestionChangedEvent.class, event -> notifyContentChanged()).resume();

    private static final EventHolder onMediaContentChanged = EventsController
            .onReceiveEventAsync(MediaContentChangedEvent.class, event -> notifyContentChanged()).resume();

    @Override
    public Result doLoadInBackground() throws Throwable {
        Log.d(TAG, "Start loading...");
        Result result = new Result();

        boolean hasMediaFiles = MediaFileProcessor.hasMediaFiles();
        // hasMediaFiles is read before the scan starts, so the result reflects the state before
        // scanning.
        if (MediaScanService.allowNewScan() && (!hasMediaFiles || !SuggestionProcessor.hasSuggestions())) {
            Log.d(TAG, "Start scan");
            MediaScanService.startScan();
            result.scanStarted = true;
        }
        result.hasMediaFiles = hasMediaFiles;

        result.suggestions = SuggestionProcessor.getAll();
        result.workSpaces = WorkSpaceManager.getAll();

        // Negating the comparison sorts by creation time in descending order, newest workspace
        // first.
        Collections.sort(result.workSpaces, (o1, o2) -> -Long.compare(o1.getTimeCreated(), o2.getTimeCreated()));
        Log.d(TAG, "Load result: " + result.toString());
        return result;
    }


}
