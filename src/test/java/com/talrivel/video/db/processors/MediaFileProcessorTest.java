/*
 * Checks MediaFileProcessor's query builders against five stored files, each with a distinct
 * creation time. The files mix video and image types, and one of them is in a custom folder. Each
 * query result is reduced to its ids, in result order. That order is compared with the expected
 * newest-first order. The MediaFile table is emptied before each test.
 */
package com.talrivel.video.db.processors;

import static org.junit.Assert.assertEquals;

import com.talrivel.video.db.entyties.AddInfo;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.entyties.MetaData;
import com.utils.ArrayUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaFileProcessorTest {

    @Before
    public void setUp() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> r.where(MediaFile.class).findAll().deleteAllFromRealm());
        }
    }

    @Test
    public void queriesSelectByTypeDatesAndCustomFolderNewestFirst() {
        MediaFile inFolder = file(4, "image/jpeg", 4000);
        // The AddInfo with folder hash 77 makes file 4 the only one in a custom folder.
        inFolder.setAddInfo(new AddInfo(4).setCustomFolderHash(77));
        MediaFileProcessor.insertOrUpdate(Arrays.asList(
                file(1, "video/mp4", 1000), file(2, "video/mp4", 3000), file(3, "image/jpeg", 2000), inFolder,
                file(5, "video/mp4", 5000)));

        // Videos sorted by creation time, newest first: 5 (5000), 2 (3000), 1 (1000).
        assertEquals(Arrays.asList(5, 2, 1), ids(MediaFileProcessor.videos().get()));
        assertEquals(Arrays.asList(4, 3), ids(MediaFileProcessor.pictures().get()));
        // Both ends of the range count.
        assertEquals(Arrays.asList(4, 2, 3), ids(MediaFileProcessor.allMedia().ofDates(2000, 4000).get()));
        // Combining a type with a date range keeps only file 2.
        assertEquals(Arrays.asList(2), ids(MediaFileProcessor.videos().ofDates(2000, 4000).get()));
        assertEquals(Arrays.asList(4), ids(MediaFileProcessor.allMedia().fromCustomFolders().get()));
    }

    /**
     * Maps the result to ids in the order the query returned them.
     */
    private static List<Integer> ids(List<MediaFile> files) {
        return ArrayUtils.convert(files, MediaFile::getId);
    }

    private static MediaFile file(int id, String mimeType, long createdMs) {
        MediaFile file = new MediaFile(id, "file" + id, "file:///sdcard/DCIM/file" + id, 100, mimeType, new Date(createdMs));
        file.setMetaData(new MetaData());
        return file;
    }
}
