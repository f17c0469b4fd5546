/*
 * Turns a list of media files into a GroupsAndContents of sections, each holding
 * SelectedMediaFileItem wrappers. Both groupings first sort a copy of the files newest first. They
 * then walk the files once, keying a LinkedHashMap so that a section is created for the first file
 * that falls in it and later files are appended to it. The map's insertion order becomes the
 * section order, and toGroups copies the sections out in that order.
 */
package com.talrivel.video.fragments.selected;

import android.net.Uri;

import com.talrivel.video.data.models.GroupsAndContents;
import com.talrivel.video.data.models.SelectedMediaFileItem;
import com.talrivel.video.db.entyties.MediaFile;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits the files of a picker page into sections: one per calendar day, or one per folder.
 */
public class GroupedContentController {

    /**
     * Newest first, one section per local calendar day, titled with the date.
     */
    public static GroupsAndContents groupByDate(List<MediaFile> mediaFiles) {
        // The sort works on a copy, so the caller's list keeps its order.
        List<MediaFile> files = newestFirst(mediaFiles);
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // One Calendar is reused for every file; setTime overwrites its whole time each round, so
        // nothing carries over between files.
        Calendar calendar = Calendar.getInstance();
        Map<Long, GroupsAndContents.Section> sections = new LinkedHashMap<>();
        for (MediaFile file : files) {
            calendar.setTime(file.getCreationDate());
            // Zeroing the time fields in the default time zone gives the file's local midnight, so
            // files at 09:00 and 23:30 on the same day share one key.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long day = calendar.getTimeInMillis();
            GroupsAndContents.Section section = sections.get(day);
            if (section == null) {
                // The title is the midnight instant in the default locale's medium date style.
                section = new GroupsAndContents.Section(format.format(new Date(day)));
                sections.put(day, section);
            }
            // The files come newest first, so the items inside a section are newest first too.
            section.getItems().add(new SelectedMediaFileItem(file));
        }
        return toGroups(sections);
    }

    /**
     * One section per parent folder, titled with the folder's name, in the order the folders
     * first appear among the newest-first files.
     */
    public static GroupsAndContents groupByPath(List<MediaFile> mediaFiles) {
        List<MediaFile> files = newestFirst(mediaFiles);
        Map<String, GroupsAndContents.Section> sections = new LinkedHashMap<>();
        for (MediaFile file : files) {
            // Files from one folder share a section even if they were made on different days, and
            // a folder's place is set by its newest file.
            String folder = getFolder(file.getUri());
            GroupsAndContents.Section section = sections.get(folder);
            if (section == null) {
                // The key is the full folder but the title is only its last part, so two "Camera"
                // folders under different parents give two sections with the same title.
                section = new GroupsAndContents.Section(getFolderName(folder));
                sections.put(folder, section);
            }
            section.getItems().add(new SelectedMediaFileItem(file));
        }
        return toGroups(sections);
    }

    /**
     * Comparing second to first sorts descending, and Collections.sort is stable, so files with
     * equal dates keep their input order; every file needs a non-null creation date.
     */
    private static List<MediaFile> newestFirst(List<MediaFile> mediaFiles) {
        List<MediaFile> files = new ArrayList<>(mediaFiles);
        Collections.sort(files, (first, second) -> second.getCreationDate().compareTo(first.getCreationDate()));
        return files;
    }

    private static GroupsAndContents toGroups(Map<?, GroupsAndContents.Section> sections) {
        GroupsAndContents result = new GroupsAndContents();
        for (GroupsAndContents.Section section : sections.values()) {
            result.addSection(section);
        }
        return result;
    }

    /**
     * The file's path without its name. A document URI keeps its folder in the last segment,
     * e.g. "primary:DCIM/Camera/a.mp4" gives "primary:DCIM/Camera".
     */
    private static String getFolder(Uri uri) {
        // For a file URI the full path is used, e.g. "/storage/emulated/0/DCIM/a.mp4" gives
        // "/storage/emulated/0/DCIM".
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : uri.getLastPathSegment();
        if (path == null) {
            // With no path, the authority is the key, so all such files of one provider share a
            // section; String.valueOf turns a null authority into "null".
            return String.valueOf(uri.getAuthority());
        }
        int end = path.lastIndexOf('/');
        // end > 0 rules out both no slash (-1) and a lone leading slash (0), so "primary:a.mp4"
        // and "/a.mp4" fall back to the authority.
        return end > 0 ? path.substring(0, end) : String.valueOf(uri.getAuthority());
    }

    private static String getFolderName(String folder) {
        // The cut is after whichever comes later, '/' or ':': "primary:DCIM/Camera" gives
        // "Camera", "primary:DCIM" gives "DCIM", and with neither, -1 + 1 = 0 keeps the whole
        // string.
        int start = Math.max(folder.lastIndexOf('/'), folder.lastIndexOf(':'));
        return folder.substring(start + 1);
    }
}
