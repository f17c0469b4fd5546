package com.talrivel.video.data.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Files of a picker page split into titled sections (a day or a folder). getMediaFiles lists the
 * items of all sections in section order, which is the order of the grid.
 */
public class GroupsAndContents {

    private final List<Section> sections = new ArrayList<>();
    private final List<SelectedMediaFileItem> mediaFiles = new ArrayList<>();

    public void addSection(Section section) {
        sections.add(section);
        mediaFiles.addAll(section.getItems());
    }

    public List<Section> getSections() {
        return sections;
    }

    public List<SelectedMediaFileItem> getMediaFiles() {
        return mediaFiles;
    }

    /**
     * A titled run of files.
     */
    public static class Section {
        private final String title;
        private final List<SelectedMediaFileItem> items = new ArrayList<>();

        public Section(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public List<SelectedMediaFileItem> getItems() {
            return items;
        }
    }
}
