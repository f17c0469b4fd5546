package com.talrivel.video.controllers.suggestions;

import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.templates.SuggestionFlow;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.entyties.Suggestion;
import com.utils.ArrayUtils;

import java.util.List;

/**
 * Makes a Suggestion from the flow that found it, its media and its music.
 */
class SuggestionBuilder {
    private SuggestionFlow suggestionFlow;
    private List<MediaFile> mediaFiles;
    private AudioEffect audioEffect;

    SuggestionBuilder setSuggestionFlow(SuggestionFlow suggestionFlow) {
        this.suggestionFlow = suggestionFlow;
        return this;
    }

    SuggestionBuilder setMediaFiles(List<MediaFile> mediaFiles) {
        this.mediaFiles = mediaFiles;
        return this;
    }

    /**
     * Null for a suggestion without chosen music.
     */
    SuggestionBuilder setAudioEffect(AudioEffect audioEffect) {
        this.audioEffect = audioEffect;
        return this;
    }

    /**
     * Named after the flow, made now, with the first media file as its picture.
     */
    Suggestion build() {
        Suggestion suggestion = new Suggestion();
        suggestion.setFlowId(suggestionFlow.getId());
        suggestion.setName(suggestionFlow.getName());
        suggestion.setContents(mediaFiles);
        suggestion.setThumbnailUri(ArrayUtils.getFirstItem(mediaFiles).getUri());
        if (audioEffect != null && audioEffect.getAudioUri() != null) {
            suggestion.setAudioUri(audioEffect.getAudioUri());
        }
        return suggestion;
    }
}
