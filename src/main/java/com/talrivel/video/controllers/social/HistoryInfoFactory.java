/*
 * Builds the default history list. Each SocialAppType constant gives one social-app HistoryInfo,
 * named by the constant's name() and given 0L, so the list has exactly as many entries as the enum
 * has constants.
 */
package com.talrivel.video.controllers.social;

import com.talrivel.video.data.models.social.SocialAppType;
import com.talrivel.video.db.entyties.HistoryInfo;

import java.util.ArrayList;
import java.util.List;

public class HistoryInfoFactory {

    /**
     * One never-used entry per social app, in the order of SocialAppType.
     */
    public static List<HistoryInfo> getDefaultSocialAppsList() {
        List<HistoryInfo> result = new ArrayList<>();
        for (SocialAppType type : SocialAppType.values()) {
            result.add(new HistoryInfo(type.name(), HistoryInfo.KIND_SOCIAL_APP, 0L));
        }
        return result;
    }
}
