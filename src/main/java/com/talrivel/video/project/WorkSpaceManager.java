/*
 * Stores workspaces as zipped JSON ".ws" files, one folder per workspace under the project root.
 * It broadcasts a WorkSpaceChangedEvent after background writes and removals. New workspaces start
 * hidden. A static transcode listener, on completion, sends the saved and info analytics and then
 * unhides and saves the current workspace. safeWrite writes a copy on a background thread, and
 * write serializes all file writes on one lock. getAll also sweeps out unreadable, empty or
 * deleted-flagged workspaces while listing them.
 */
package com.talrivel.video.project;

import android.net.Uri;
import android.text.TextUtils;

import com.talrivel.video.controllers.media.FileExtensionFinder;
import com.talrivel.video.controllers.suggestions.SuggestionFactory;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.effects.AudioEffectsManager;
import com.talrivel.video.data.models.effects.IEffect;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.entyties.Suggestion;
import com.talrivel.video.project.exeptions.ReadWorkSpaceException;
import com.talrivel.video.project.exeptions.WriteWorkSpaceException;
import com.talrivel.video.transcoder.TranscodeController;
import com.talrivel.video.utils.ConnectUtils;
import com.talrivel.video.utils.ProjectUtils;
import com.talrivel.video.utils.ThumbnailsCacheUtils;
import com.utils.ArrayUtils;
import com.utils.ConvertUtils;
import com.utils.FileUtils;
import com.utils.IOUtils;
import com.utils.Log;
import com.utils.StringUtils;
import com.utils.executor.EventHolder;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.IBroadcastEvent;

import io.reactivex.rxjava3.core.Observable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WorkSpaceManager  {

    /**
     * Broadcast through EventsController with the workspace that was just written or removed.
     */
    public static class WorkSpaceChangedEvent implements IBroadcastEvent {

        private final WorkSpace workSpace;

        WorkSpaceChangedEvent(WorkSpace workSpace) {
            this.workSpace = workSpace;
        }

        public WorkSpace getWorkSpace() {
            return workSpace;
        }
    }

    private static final String TAG = WorkSpaceManager.class.getName();
    private static final Object sWriteLock = new Object();

    public static void notifyChanged(WorkSpace workSpace) {
        EventsController.sendEvent(new WorkSpaceChangedEvent(workSpace));
    }

    public static boolean hasWorkSpaces(boolean isIgnoreMissingVideoItems) {
        // With the flag true, only workspaces that getAll keeps are counted, which parses every
        // file and may start cleanup. With it false, any ".ws" file counts, even an unreadable
        // one.
        return isIgnoreMissingVideoItems
                ? !getAll().isEmpty()
                : !getAllFiles().isEmpty();
    }

    public static WorkSpace createWorkSpace(final Collection<Uri> uris,  IEffect ... effects) {
        final WorkSpace workSpace = WorkSpaceFactory.createWorkSpace(uris, effects);
        // The workspace stays hidden until transcodeCompleted unhides it.
        workSpace.setHidden(true);
        return workSpace;
    }

    public static WorkSpace createCopiedWorkSpace(WorkSpace srcWorkSpace, String newName) {
        final WorkSpace workSpace = WorkSpaceFactory.createCopiedWorkSpace(srcWorkSpace, newName);
        workSpace.setHidden(true);
        return workSpace;
    }

    public static WorkSpace createWorkSpace(Suggestion suggestion) {
        AudioEffect audioEffect = SuggestionFactory.getAudioEffectBySuggestion(suggestion);
        // The fallback random audio effect gets true when there is no network connection.
        if(audioEffect == null){
            audioEffect = AudioEffectsManager.getRandomAudioEffect(!ConnectUtils.isConnected());
        }
        final WorkSpace workSpace = createWorkSpace(
                Observable.fromIterable(suggestion.getContents())
                .map(MediaFile::getUri)
                .toList()
                .blockingGet(),
                audioEffect
        );
        // These are set after the factory runs, so the suggestion's name replaces the default
        // title.
        workSpace.setCreatedType(WorkSpace.CreatedType.SUGGESTION);
        workSpace.setFlowId(suggestion.getFlowId());
        workSpace.setFlowName(suggestion.getName());
        workSpace.setName(suggestion.getName());
        return workSpace;
    }

    public static List<WorkSpace> getAll() {
        final List<WorkSpace> result = new ArrayList<>();
        final List<WorkSpace> toRemove = new ArrayList<>();

        final File root = ProjectUtils.getRootFolder();
        final FileExtensionFinder projectsFinded = new FileExtensionFinder(new String[]{"ws"});
        final List<File> files = projectsFinded.findFiles(root);

        for (File file : files) {
            try {
                WorkSpace project = WorkSpaceManager.read(file);
                // A workspace is kept if it is neither draft nor hidden, or if it has contents. So
                // a hidden workspace with contents is listed, and a hidden one with no contents is
                // queued for removal.
                if ((!project.isDraft() && !project.isHidden())
                        || !ArrayUtils.isEmpty(project.getContents())) {
                    if(project.isDeleted()) {
                        Log.w(TAG, "Need remove workspace being previously deleted: ", file.getParentFile());
                        toRemove.add(project);
                    }else{
                        result.add(project);
                    }
                } else {
                    Log.w(TAG, "Need remove empty workspace: ", file.getParentFile());
                    toRemove.add(project);
                }
            } catch (ReadWorkSpaceException e) {
                // An unreadable file has its whole parent folder deleted right away, on this
                // thread, unlike the queued removals.
                Log.w(TAG, "Delete bad workspace: ", file.getParentFile());
                FileUtils.deleteFolder(file.getParentFile());

            }
        }

        if(!toRemove.isEmpty()){
            // Queued removals run asynchronously, so their folders may still exist when the result
            // is returned.
            Executor.runInBackgroundAsync(() -> ArrayUtils.forEach(toRemove, WorkSpaceManager::removeInternal));
        }

        return result;
    }

    /**
     * Lists ".ws" files without reading them, so broken or empty workspaces are included.
     */
    public static List<File> getAllFiles(){
        final File root = ProjectUtils.getRootFolder();
        final FileExtensionFinder projectsFinded = new FileExtensionFinder(new String[]{"ws"});
        return projectsFinded.findFiles(root);
    }

    public static void safeWrite(WorkSpace srcWorkSpace) {
        // The snapshot is taken on the caller's thread, and the copy, not the source, is written
        // and announced.
        final WorkSpace copy = srcWorkSpace.copy();
        Executor.runInBackground(() -> {
            try {
                WorkSpaceManager.write(copy);
                notifyChanged(copy);
            } catch (WriteWorkSpaceException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        });
    }

    public static void rename(WorkSpace workSpace, final String newName) {
        // The name is compared after it is made valid, so a new name that reduces to the current
        // one changes nothing.
        String validName = FileUtils.getValidFileName(newName);
        if (!StringUtils.equals(validName, workSpace.getName())) {
            // getVideoFile is read before and after setName, so the rename moves the file from the
            // old path to the path computed after the name change.
            final File oldFile = workSpace.getVideoFile();
            workSpace.setName(validName);
            if(FileUtils.isFileExists(oldFile)){
                FileUtils.renameFile(oldFile, workSpace.getVideoFile());
            }
            WorkSpaceManager.safeWrite(workSpace);
        }
    }

    public static void removeAsyncAndNotify(final WorkSpace workSpace, final Runnable onRemoved) {
        Executor.runInBackground(() -> {
            // The order is to delete the folder, run the optional callback, then notify listeners,
            // all on the background thread.
            removeInternal(workSpace);
            Executor.doIfExists(onRemoved, Runnable::run);
            WorkSpaceManager.notifyChanged(workSpace);
        });
    }

    private static void removeInternal(WorkSpace workSpace) {
        // Nothing happens when the folder is already gone. Otherwise the in-memory workspace is
        // flagged deleted before its folder is removed.
        if (workSpace.getFolder().exists()) {
            Log.i(TAG, "Remove workspace: ", workSpace);
            workSpace.setDeleted(true);
            FileUtils.deleteFolder(workSpace.getFolder());
        }
    }



    public static void write(WorkSpace workSpace) throws WriteWorkSpaceException {
        // One lock for every write, so two saves cannot write the same file at once.
        synchronized (sWriteLock) {
            try {
                ProjectUtils.createAllAppFolderStructure();
                // If createFolder or createFile returns false, nothing is written and no exception
                // is thrown.
                if (FileUtils.createFolder(workSpace.getFolder())) {
                    File wsFile = workSpace.getWsFile();
                    if (FileUtils.createFile(wsFile)) {
                        final String jsonData = WorkSpaceManager.toJSON(workSpace);
                        IOUtils.zip(wsFile, jsonData);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                throw new WriteWorkSpaceException(e.getMessage(), e);
            }
        }

    }

    public static boolean isWorkspaceFile(File file) {
        final String ext = FileUtils.getExtension(file);
        return TextUtils.equals(ext, "ws");
    }

    /**
     * getAll passes the ".ws" file itself. A wrong extension, empty content or any throwable while
     * unzipping or parsing all end in ReadWorkSpaceException.
     */
    public static WorkSpace read(File folder) throws ReadWorkSpaceException {
        if(isWorkspaceFile(folder)) {
            try {
                String jsonData = IOUtils.unzip(folder);
                if (!TextUtils.isEmpty(jsonData)) {
                    return toWorkSpace(jsonData);
                }
            } catch (Throwable th) {
                Log.e(TAG, th.getMessage(), th);
            }
        }
        throw new ReadWorkSpaceException("Error read work space by path: " + folder);
    }

    public static void delete(WorkSpace workSpace) {
        // Unlike removeInternal, this runs on the caller's thread and sets no deleted flag.
        FileUtils.deleteFolder(workSpace.getFolder());
        notifyChanged(workSpace);
    }

    @SuppressWarnings("unused")
    private static boolean hasVideoFile(WorkSpace workSpace) {
        return FileUtils.isFileExists(workSpace.getVideoFile());
    }

    private static WorkSpace toWorkSpace(final String jsonData) {
        return ConvertUtils.getGson().fromJson(jsonData, WorkSpace.class);
    }

    private static String toJSON(WorkSpace WorkSpace) {
        return ConvertUtils.getGson().toJson(WorkSpace);
    }

    /**
     * Registered when the class loads. Only the COMPLETE stage acts: it sends the saved event,
     * then the workspace info, then finishes whatever workspace is current at that moment.
     */
    private static final EventHolder onTranscodeComplete = EventsController.onReceiveEventAsync(TranscodeController.TranscodeEvent.class, (event) -> {
        if(event.getStage() == TranscodeController.TranscodeStage.COMPLETE) {
            WorkSpaceEventManager.onFlowSaved();
            WorkSpaceEventManager.sendWorkspaceInfo();
            Executor.doIfExists(WorkSpaceController.getCurrentWorkSpace(), WorkSpaceManager::transcodeCompleted);
        }
    });

    private static void transcodeCompleted(WorkSpace workSpace) {
        Executor.runInBackground(() -> {
            // Locking on the listener holder makes concurrent completions unhide and save one at a
            // time.
            synchronized (onTranscodeComplete) {
                if (workSpace.isHidden()) {
                    workSpace.setHidden(false);
                }
                // Written (and so announced) even when the export made it visible already: the
                // film is finished now, which the film list shows.
                WorkSpaceManager.safeWrite(workSpace);
                // The preview thumbnail cache is cleared after the save is queued, not after it
                // finishes.
                ThumbnailsCacheUtils.cleanPreviewCache();
            }
        });
    }

}
