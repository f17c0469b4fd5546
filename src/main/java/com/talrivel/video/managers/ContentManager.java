/*
 * Checks off the UI thread whether any media files or suggestions are stored, then posts
 * onContentExists or onContentMissing to the UI thread; the one-argument overload passes null for
 * onContentExists.
 */
package com.talrivel.video.managers;

import com.talrivel.video.db.processors.MediaFileProcessor;
import com.talrivel.video.db.processors.SuggestionProcessor;
import com.utils.executor.Executor;

public class ContentManager {


	public static void checkContentExists(Runnable onContentMissing) {
		checkContentExists(null, onContentMissing);
	}

	public static void checkContentExists(Runnable onContentExists, Runnable onContentMissing) {
		Executor.runInBackgroundAsync(() -> {
			boolean contentExists = MediaFileProcessor.hasMediaFiles() || SuggestionProcessor.hasSuggestions();
			if (contentExists) Executor.runInUIThreadIfExistsAsync(onContentExists);
			else Executor.runInUIThreadAsync(onContentMissing);
		});
	}
}
