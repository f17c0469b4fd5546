/*
 * Sends analytics events about the current workspace, picking the event family from its created
 * type (USER or SUGGESTION). Two id sets make the preview and full-preview events fire once per
 * workspace id, until resetOpenPreviewFlow clears them, as a cancelled save does.
 * sendWorkspaceInfo works on a background thread. It reports the file count, the share of videos
 * and the target duration, and it reports a rendered video whose length differs from the target by
 * more than a second.
 */
package com.talrivel.video.project;

import com.talrivel.video.consts.FA;
import com.talrivel.video.controllers.media.MediaContentUtils;
import com.talrivel.video.controllers.media.metadata.MetaDataReaderManager;
import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.effects.EffectType;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.managers.AnalyticsManager;
import com.talrivel.video.utils.ProgressUtils;
import com.utils.ArrayUtils;
import com.utils.FileUtils;
import com.utils.executor.Executor;

import io.reactivex.rxjava3.core.Observable;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WorkSpaceEventManager {

    /**
     * Ids whose "preview" event has already been sent. The synchronized wrapper lets add and
     * remove be called from different threads.
     */
    private static final Set<String> openPreviewIds = Collections.synchronizedSet(new HashSet<>());
    /**
     * Ids whose "previewed" event has already been sent. It is cleared together with
     * openPreviewIds.
     */
    private static final Set<String> previewedIds = Collections.synchronizedSet(new HashSet<>());

    /**
     * Only USER and SUGGESTION map to an event family, so any other created type sends nothing.
     * Both families carry the action name under FA.Flow.ACTION.
     */
    private static void sendFlowEvent(final String actionName){
        Executor.doIfExists(WorkSpaceController.getCurrentWorkSpace(), workSpace -> {
            switch (workSpace.getCreatedType()){
                case USER:
                    AnalyticsManager.sendFa("User_Flow", FA.Flow.ACTION.as(actionName));
                    break;
                case SUGGESTION:
                    AnalyticsManager.sendFa("Suggestion_Flow", FA.Flow.ACTION.as(actionName));
                    break;
            }
        });
    }

    public static void onFlowOpenPreview(){
        Executor.doIfExists(WorkSpaceController.getCurrentWorkSpace(), ws -> {
            // add returns true only the first time for an id, so opening the preview of the same
            // workspace twice sends a single "preview" event.
            if(openPreviewIds.add(ws.getId())){
                sendFlowEvent("preview");
            }
        });
    }

    public static void resetOpenPreviewFlow() {
        Executor.doIfExists(WorkSpaceController.getCurrentWorkSpace(), ws -> {
            openPreviewIds.remove(ws.getId());
            previewedIds.remove(ws.getId());
        });
    }

    public static void onFlowFullPreviewed() {
        Executor.doIfExists(WorkSpaceController.getCurrentWorkSpace(), ws -> {
            if(previewedIds.add(ws.getId())){
                sendFlowEvent("previewed");
            }
        });
    }

    public static void onFlowSave() {
        sendFlowEvent("save");
    }

    public static void onFlowSaveCanceled() {
        // The ids are cleared before the cancel event, so the next preview and full preview of
        // this workspace are reported again.
        resetOpenPreviewFlow();
        sendFlowEvent("save_canceled");
    }

    public static void onFlowSaved() {
        sendFlowEvent("saved");
    }

    public static void onFlowShare() {
        sendFlowEvent("share");
    }

    public static void onFlowShared() {
        sendFlowEvent("shared");
    }

    public static void sendSelectedStyle() {
        Executor.doIfExists(WorkSpaceController.getCurrentWorkSpace(), ws -> {
            Executor.doIfExists((AudioEffect) ws.getEffect(EffectType.AUDIO), audio -> {
                String eventName = null;
                switch (ws.getCreatedType()){
                    case USER:
                        eventName = "Styles_User";
                        break;
                    case SUGGESTION:
                        eventName = "Styles_Suggestions";
                        break;
                }
                // A created type other than USER or SUGGESTION leaves eventName null, and no style
                // event is sent.
                if(eventName == null){
                    return;
                }
                AnalyticsManager.sendFa(eventName, FA.Styles.TEMPLATE.as(audio.getGroupId(), audio.getName()));
            });
        });
    }

    public static void sendWorkspaceInfo() {
        // The blocking media lookup and the metadata read below run inside runInBackground, not in
        // the caller's code.
        Executor.doIfExists(WorkSpaceController.getCurrentWorkSpace(), ws -> Executor.runInBackground(() -> {
            // Each content entry is mapped to its MediaFile, and blockingGet waits until the whole
            // list is built.
            List<MediaFile> mediaFiles = Observable.fromIterable(ws.getContents())
                    .map(MediaContentUtils::getMediaFile)
                    .toList()
                    .blockingGet();

            String eventName = null;
            switch (ws.getCreatedType()){
                case USER:
                    eventName = "Parameters_User";
                    break;
                case SUGGESTION:
                    eventName = "Parameters_Suggestions";
                    break;
            }
            if(eventName == null){
                return;
            }

            List<MediaFile> videos = ArrayUtils.filteredArray(mediaFiles, it -> it.getMediaType() == MediaInfo.MediaType.VIDEO);
            // The video count over the total file count, turned by ProgressUtils into the integer
            // sent as VIDEO_VS_TOTAL.
            int progressValue = ProgressUtils.getProgress(ProgressUtils.getFloatProgress(videos.size(), mediaFiles.size()));
            final long targetDurationMs = ws.getTargetDurationMs();

            AnalyticsManager.sendFa(eventName,
                    FA.Parameters.FILES_COUNT.as(mediaFiles.size()),
                    FA.Parameters.VIDEO_VS_TOTAL.as(progressValue),
                    FA.Parameters.DURATION.as(targetDurationMs)
            );

            // A suggestion workspace also reports its flow name as saved, after the parameters
            // event.
            if(ws.getCreatedType() == WorkSpace.CreatedType.SUGGESTION){
                AnalyticsManager.sendFa("Suggestions", FA.Suggestions.SAVED.as(ws.getFlowName()));
            }

            // Report when the rendered video's duration differs from the target by more than a second
            Executor.doSafe(() -> Executor.doIfExists(ws.getVideoFile(), outVideo -> {
                if(FileUtils.isFileExists(outVideo)){
                    // diff is positive when the rendered video is shorter than the target. With a
                    // 30000 ms target, a 28500 ms file gives 1500 and is reported, while a 29500
                    // ms file gives 500 and is not.
                    final long diff = targetDurationMs - MetaDataReaderManager.read(outVideo).getDurationMs();
                    if(Math.abs(diff) > 1_000){
                        AnalyticsManager.sendFa("Errors", FA.Errors.DURATION_DIFFERENCE.as(diff));
                    }
                }
            }));
        }));
    }

    public static void onSuggestionShared() {
        Executor.doIfExists(WorkSpaceController.getCurrentWorkSpace(), ws -> {
            // Only suggestion workspaces report a share, keyed by their flow name.
            if(ws.getCreatedType() == WorkSpace.CreatedType.SUGGESTION){
                AnalyticsManager.sendFa("Suggestions", FA.Suggestions.SHARED.as(ws.getFlowName()));
            }
        });
    }
}
