/*
 * Builds new workspaces, each in its own folder under the project root. The folder name joins
 * NAME_PREFIX and the creation time in milliseconds, and the same timestamp is stored as the
 * creation time. A new workspace starts with a video effect built from the URIs, then gets any
 * extra effects and the URIs as contents. A copy takes the source workspace into a fresh folder
 * under a new name.
 */
package com.talrivel.video.project;

import android.net.Uri;

import com.talrivel.video.core.R;
import com.talrivel.video.data.models.effects.EffectsUtils;
import com.talrivel.video.data.models.effects.IEffect;
import com.talrivel.video.utils.ProjectUtils;
import com.utils.ResourceUtils;

import java.io.File;
import java.util.Collection;

class WorkSpaceFactory {

    public static final String NAME_PREFIX = "ShortFilm";

    public static WorkSpace createWorkSpace(final Collection<Uri> uris, IEffect ... effects){
        final long timeCreated = System.currentTimeMillis();
        // For example, a time of 1234 gives the folder "ShortFilm_1234" under the root.
        File folder = new File(ProjectUtils.getRootFolder(), NAME_PREFIX + "_" + timeCreated);
        WorkSpace workSpace = new WorkSpace(folder, ResourceUtils.getString(R.string.default_new_jam_title));
        workSpace.setTimeCreated(timeCreated);
        // The video effect is added before the caller's effects.
        workSpace.addEffect(EffectsUtils.createVideoEffect(uris));
        workSpace.addEffects(effects);
        workSpace.setContents(uris);
        return workSpace;
    }

    public static WorkSpace createCopiedWorkSpace(WorkSpace srcWorkSpace, String newName) {
        final long timeCreated = System.currentTimeMillis();
        File folder = new File(ProjectUtils.getRootFolder(), NAME_PREFIX + "_" + timeCreated);
        // The copy gets its own creation time below rather than the source's.
        WorkSpace workSpace = srcWorkSpace.copyTo(folder, newName);
        workSpace.setTimeCreated(timeCreated);
        return workSpace;
    }
}
