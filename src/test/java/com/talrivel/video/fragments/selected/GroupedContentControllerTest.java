/*
 * Checks that GroupedContentController sorts media into sections by day or by folder, newest
 * first. It also checks that the flat media list follows the section order. Files are built with
 * fixed May 2024 times and named after the last part of their path. Checks compare file names,
 * section by section.
 */
package com.talrivel.video.fragments.selected;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.talrivel.video.data.models.GroupsAndContents;
import com.talrivel.video.data.models.SelectedMediaFileItem;
import com.talrivel.video.db.entyties.MediaFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupedContentControllerTest {

    /**
     * Minute 30 of the given day and hour in May 2024, local time; milliseconds keep the current
     * clock's value, which does not affect which day a file falls on.
     */
    private static Date at(int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.MAY, day, hour, 30, 0);
        return calendar.getTime();
    }

    private static MediaFile file(int id, String path, Date date) {
        return new MediaFile(id, new File(path).getName(), path, 10, "video/mp4", date);
    }

    private static List<String> names(List<SelectedMediaFileItem> items) {
        List<String> names = new ArrayList<>();
        for (SelectedMediaFileItem item : items) {
            names.add(item.getMediaFile().getName());
        }
        return names;
    }

    @Test
    public void groupByDate_oneSectionPerDayNewestFirst_andTheGridFollowsTheSections() {
        GroupsAndContents groups = GroupedContentController.groupByDate(Arrays.asList(
                file(1, "file:///d/early.mp4", at(3, 0)),
                file(2, "file:///d/late.mp4", at(5, 23)),
                file(3, "file:///d/night.mp4", at(3, 23)),
                file(4, "file:///d/morning.mp4", at(5, 1))));

        // Files fall on May 3 and May 5, giving two sections.
        assertEquals(2, groups.getSections().size());
        // May 5 comes first; within it, 23:30 comes before 01:30.
        assertEquals(Arrays.asList("late.mp4", "morning.mp4"), names(groups.getSections().get(0).getItems()));
        assertEquals(Arrays.asList("night.mp4", "early.mp4"), names(groups.getSections().get(1).getItems()));
        // The flat list is the sections joined in order.
        assertEquals(Arrays.asList("late.mp4", "morning.mp4", "night.mp4", "early.mp4"), names(groups.getMediaFiles()));
    }

    @Test
    public void groupByPath_oneSectionPerFolder_namedAfterIt() {
        // a and c sit in /sd/Trips through file URIs; b is in a document URI whose encoded path
        // decodes to primary:DCIM/Camera/b.mp4.
        GroupsAndContents groups = GroupedContentController.groupByPath(Arrays.asList(
                file(1, Uri.fromFile(new File("/sd/Trips/a.mp4")).toString(), at(1, 1)),
                file(2, "content://com.android.externalstorage.documents/document/primary%3ADCIM%2FCamera%2Fb.mp4", at(2, 1)),
                file(3, Uri.fromFile(new File("/sd/Trips/c.mp4")).toString(), at(3, 1))));

        assertEquals(2, groups.getSections().size());
        // Trips holds c from day 3, newer than Camera's only file b from day 2, and lists c before
        // a.
        assertEquals("Trips", groups.getSections().get(0).getTitle());
        assertEquals(Arrays.asList("c.mp4", "a.mp4"), names(groups.getSections().get(0).getItems()));
        assertEquals("Camera", groups.getSections().get(1).getTitle());
    }
}
