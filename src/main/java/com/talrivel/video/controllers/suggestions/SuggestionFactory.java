/*
 * Builds a Suggestion from a SuggestionFlow by picking media files and a random audio effect for
 * it. Control passes through chained callbacks. tryCreateFromFlow checks that the flow is active.
 * getMediaFilesByFlow queries videos for the flow's date range and falls back to all media. Each
 * candidate list goes through a location filter and then a group-by time-range filter, and the
 * first non-empty result becomes the suggestion. A stage that finds nothing may return without
 * calling onward, so the caller's runnable runs only when content was found.
 */
package com.talrivel.video.controllers.suggestions;

import com.talrivel.video.controllers.location.GeoLocation;
import com.talrivel.video.controllers.location.GeolocationController;
import com.talrivel.video.controllers.location.GeolocationHelper;
import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.effects.AudioEffectsManager;
import com.talrivel.video.data.models.templates.AudioTemplate;
import com.talrivel.video.data.models.templates.BaseTemplates;
import com.talrivel.video.data.models.templates.SuggestionFlow;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.entyties.Suggestion;
import com.talrivel.video.db.processors.MediaFileProcessor;
import com.utils.ArrayUtils;
import com.utils.ConvertUtils;
import com.utils.DateRange;
import com.utils.DateUtils;
import com.utils.EventDate;
import com.utils.LocationInfo;
import com.utils.LocationType;
import com.utils.Log;
import com.utils.RangeInfo;
import com.utils.StringUtils;
import com.utils.executor.Executor;
import com.utils.runnable.ObjRunnable;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Holds no state apart from the log tag. tryCreateFromFlow and getAudioEffectBySuggestion are the
 * two public entry points.
 */
public class SuggestionFactory {

    private static final String TAG = Log.getTag(SuggestionFactory.class);

    /**
     * Returns the longest run of consecutive in-range files whose summed gaps pass rangeInfo's
     * duration check and whose end dates pass its date check. Returns null when the input is
     * empty, when no file is in range, or when no run is found.
     */
    private static List<MediaFile> findGroupByRange(SuggestionFlow suggestionFlow, List<MediaFile> mediaFiles, RangeInfo rangeInfo, DateRange eventDateRange) {

        if (ArrayUtils.isEmpty(mediaFiles)) {
            return null;
        }

        // The range comes from rangeInfo applied to the flow's already resolved date range, so it
        // can narrow that range.
        DateRange rangeTmp = rangeInfo.getDateRange(eventDateRange);
        List<Long> fileToFileTimeTmp = new ArrayList<>(mediaFiles.size());
        List<MediaFile> mediaFilesTmp = new ArrayList<>(mediaFiles.size());
        Date prevTime = null;

        // Input order is kept. Gaps are recorded between neighbours that are both in range, so n
        // matching files give n-1 gaps.
        for (MediaFile fileTmp : mediaFiles) {
            Date timeTmp = fileTmp.getCreationDate();

            if (rangeTmp.inRange(timeTmp)) {
                mediaFilesTmp.add(fileTmp);

                if (prevTime != null) {
                    fileToFileTimeTmp.add(DateUtils.getDateDiff(timeTmp, prevTime));
                }

                prevTime = timeTmp;
            }
        }

        if (ArrayUtils.isEmpty(mediaFilesTmp)) {
            Log.i(TAG, "findGroupByRange (no files in range): ", rangeTmp, "; Flow: ", suggestionFlow.getId());
            return null;
        }

        int sequenceSize = 0;
        int startSequenceIndex = 0;

        int resultFromIndex = 0;
        int resultSequenceSize = 0;

        long sequenceDuration = 0;

        // Sliding window over the gaps. The window grows by one gap each step, and it shrinks from
        // the left only when the duration check passes but the date check fails.
        for (Long durationTmp : fileToFileTimeTmp) {
            sequenceSize++;
            sequenceDuration += durationTmp;

            if (rangeInfo.checkByDuration(sequenceDuration)) {
                Date toDateTmp = mediaFilesTmp.get(startSequenceIndex).getCreationDate();
                // A window of sequenceSize gaps spans sequenceSize+1 files, so its last file sits
                // at startSequenceIndex + sequenceSize. That file's date is passed first and the
                // start file's date second.
                Date fromDateTmp = mediaFilesTmp.get(startSequenceIndex + sequenceSize).getCreationDate();

                if (rangeInfo.checkByDates(fromDateTmp, toDateTmp)) {
                    // Strictly greater, so among equally long runs the earliest one wins.
                    if (sequenceSize > resultSequenceSize) {
                        resultSequenceSize = sequenceSize;
                        resultFromIndex = startSequenceIndex;
                    }
                } else {
                    // Dropping the leftmost gap moves the window start to the next file while
                    // keeping sequenceDuration equal to the sum of the gaps still inside.
                    sequenceDuration -= fileToFileTimeTmp.get(startSequenceIndex);
                    startSequenceIndex++;
                    sequenceSize--;
                }
            }
        }

        Log.i(TAG, "findGroupByRange: ", rangeTmp, "; Flow: ", suggestionFlow.getId(), "; Found: ", resultSequenceSize);

        // Converts gaps back to files. For example, resultFromIndex 1 with resultSequenceSize 2
        // returns the files at indexes 1, 2 and 3. The copy detaches the result from
        // mediaFilesTmp.
        if (resultSequenceSize > 0) {
            return new ArrayList<>(mediaFilesTmp.subList(resultFromIndex, resultFromIndex + resultSequenceSize + 1));
        }

        // Also reached when only one file is in range: there are no gaps, so no run can form.
        return null;
    }

    /**
     * Resolves the flow's date range for the event, tries videos only and then videos plus photos.
     * It hands the first non-empty list to runnable. If both are empty, or the range is unknown,
     * runnable is never called.
     */
    private static void getMediaFilesByFlow(SuggestionFlow suggestionFlow, EventDate eventDate, ObjRunnable<List<MediaFile>> runnable) {
        DateRange rangeTmp = suggestionFlow.getDateRange(eventDate);

        if (rangeTmp != null) {
            tryGetVideoFiles(suggestionFlow, rangeTmp, eventDate, contentTmp -> {
                if (!ArrayUtils.isEmpty(contentTmp)) {
                    runnable.run(contentTmp);
                    return;
                }

                // Runs only after the video attempt reports an empty or null list through its
                // callback.
                tryGetVideoAndPhotoFiles(suggestionFlow, rangeTmp, eventDate, contentTmp2 -> {
                    if (!ArrayUtils.isEmpty(contentTmp2)) {
                        runnable.run(contentTmp2);
                        return;
                    }

                    Log.i(TAG, "Not found content fo flow: ", suggestionFlow);

                });
            });
        } else {
            Log.w(TAG, "Unknown date range for flow: ", suggestionFlow);
        }

    }

    /**
     * Loads videos created between the range bounds, given in milliseconds. It filters them by
     * location and then by group-by ranges, and reports null rather than an empty list. If the
     * location step skips the flow, result is not called, so the photo fallback does not run
     * either.
     */
    private static void tryGetVideoFiles(SuggestionFlow suggestionFlow, DateRange rangeTmp, EventDate eventDate, Executor.OnResult<List<MediaFile>> result) {
        List<MediaFile> videoFiles = MediaFileProcessor.videos()
                .ofDates(rangeTmp.getDateFrom().getTime(), rangeTmp.getDateTo().getTime())
                .get();

        getMediaFilesByLocationInfo(suggestionFlow, videoFiles, contentByLocation -> {
            getMediaFilesByRangeInfo(suggestionFlow, contentByLocation, rangeTmp, eventDate, contentByFlow -> {
                Log.i(TAG, "tryGetVideoFiles: ", suggestionFlow, "; Range: ", rangeTmp,
                        "; Files by range: ", ArrayUtils.size(videoFiles),
                        "; Files by flow: ", ArrayUtils.size(contentByFlow)
                );

                if (!ArrayUtils.isEmpty(contentByFlow)) {
                    result.run(contentByFlow);
                } else {
                    result.run(null);
                }
            });

        });

    }

    /**
     * Same pipeline as tryGetVideoFiles but over all media types. It is used as the second
     * attempt.
     */
    private static void tryGetVideoAndPhotoFiles(SuggestionFlow suggestionFlow, DateRange rangeTmp, EventDate eventDate, Executor.OnResult<List<MediaFile>> result) {
        List<MediaFile> mediaFilesTmp = MediaFileProcessor.allMedia()
                .ofDates(rangeTmp.getDateFrom().getTime(), rangeTmp.getDateTo().getTime())
                .get();

        getMediaFilesByLocationInfo(suggestionFlow, mediaFilesTmp, contentByLocation -> {
            getMediaFilesByRangeInfo(suggestionFlow, contentByLocation, rangeTmp, eventDate, contentByFlow -> {
                Log.i(TAG, "tryGetVideoAndPhotoFiles: ", suggestionFlow, "; Range: ", rangeTmp,
                        "; Files by range: ", ArrayUtils.size(mediaFilesTmp),
                        "; Files by flow: ", ArrayUtils.size(contentByFlow)
                );

                if (!ArrayUtils.isEmpty(contentByFlow)) {
                    result.run(contentByFlow);
                } else {
                    result.run(null);
                }
            });
        });
    }

    /**
     * Without location infos, all files pass through unchanged. Otherwise it needs a base
     * location, more than one known location, a last location matching the base, and files
     * carrying geolocation. If any of these is missing it returns without calling runnable.
     */
    private static void getMediaFilesByLocationInfo(SuggestionFlow suggestionFlow, List<MediaFile> mediaFiles, ObjRunnable<List<MediaFile>> runnable) {
        final List<LocationInfo> locationInfos = suggestionFlow.getLocationInfos();

        if (ArrayUtils.isEmpty(locationInfos)) {
            runnable.run(mediaFiles);
            return;
        }

        final GeoLocation baseLocationTmp = GeolocationController.getBaseLocation();

        if (baseLocationTmp == null) {
            Log.w(TAG, "Skip flow with location: Unknown base location");
            return;
        }

        if (ArrayUtils.size(GeolocationController.getLocations()) <= 1) {
            Log.i(TAG, "Skip flow with location: no other locations");
            return;
        }

        final GeoLocation lastLocationTmp = GeolocationController.getLastLocation();

        if (lastLocationTmp == null || !lastLocationTmp.sameAs(baseLocationTmp)) {
            Log.i(TAG, "Skip flow with location: last location != base location. Last location: ", lastLocationTmp,
                    "; Base location: ", baseLocationTmp);
            return;
        }

        // Only files with geolocation metadata can be grouped by place.
        ArrayList<MediaFile> mediaFilesWithGeolocationTmp = ArrayUtils.filteredArray(mediaFiles, mediaFile -> mediaFile.getMetaData().hasGeoLocation());

        if (ArrayUtils.isEmpty(mediaFilesWithGeolocationTmp)) {
            Log.w(TAG, "Skip flow with location: no files with location");
            return;
        }

        // Location infos are tried in order until one yields a best location. That info's inner
        // loop then consumes every remaining info from the same iterator, so the outer loop ends
        // after it.
        Iterator<LocationInfo> iterator = locationInfos.iterator();
        while (iterator.hasNext()) {
            LocationInfo locationInfoTmp = iterator.next();
            // Keeps files within the info's distance from home, groups them by the location value
            // for its type, and picks the group that getMaxLocation selects.
            List<MediaFile> suitableFiles = GeolocationHelper.filterByHomeDistance(mediaFilesWithGeolocationTmp, locationInfoTmp, baseLocationTmp);
            Map<String, List<MediaFile>> locationsWithMedia = GeolocationHelper.getLocationMap(suitableFiles, locationInfoTmp, baseLocationTmp);
            GeoLocation bestLocation = GeolocationHelper.getMaxLocation(locationsWithMedia, locationInfoTmp);

            if (bestLocation != null) {
                LocationType locationType = locationInfoTmp.getLocationType();
                // Starting result: the files grouped under the best location's value for this
                // info's type.
                List<MediaFile> mediaFilesTmp = locationsWithMedia.get(bestLocation.get(locationType));

                Log.i(TAG, "Main location: ", bestLocation,
                        "; Location type: ", locationType);

                // The remaining location infos share the same iterator and are checked against the main location
                while (iterator.hasNext()) {
                    LocationType nextLocationType = iterator.next().getLocationType();
                    // Reads the best location's value for the next type, for example a broader
                    // region containing it. Files are then matched on that value.
                    String bestLocationValueTmp = bestLocation.get(nextLocationType);

                    if (!StringUtils.isNotEmpty(bestLocationValueTmp)) {
                        continue;
                    }

                    Log.i(TAG, "Check next location: ", bestLocationValueTmp,
                            "; Next location type: ", nextLocationType);

                    List<MediaFile> mediaFilesByNextLocationTypeTmp = ArrayUtils.filteredArray(suitableFiles,
                            mediaFile -> StringUtils.equals(mediaFile.getMetaData().getGeolocation(nextLocationType), bestLocationValueTmp));

                    if (ArrayUtils.isEmpty(mediaFilesByNextLocationTypeTmp)) {
                        continue;
                    }

                    int nextSizeTmp = ArrayUtils.size(mediaFilesByNextLocationTypeTmp);
                    int prevSizeTmp = ArrayUtils.size(mediaFilesTmp);

                    Log.i(TAG, "Next content size: ", nextSizeTmp,
                            "; Max content size: ", prevSizeTmp);

                    // A wider match replaces the current result only if it is at least as large
                    // and grows by the first info's factor, not the next one's. For example, with
                    // 10 current files and 13 matching files, getPercent receives 3 and 10.
                    if (nextSizeTmp >= prevSizeTmp) {
                        int percentTmp = ConvertUtils.getPercent(nextSizeTmp - prevSizeTmp, prevSizeTmp);

                        Log.i(TAG, "Next content size grow percent: ", percentTmp);

                        if (percentTmp >= locationInfoTmp.getGrowLocationTypeFactor()) {
                            Log.i(TAG, "Use location as result: ", bestLocationValueTmp);
                            mediaFilesTmp = mediaFilesByNextLocationTypeTmp;
                        }
                    }
                }

                // When the result is empty, runnable is not called and the method ends, because
                // the iterator is exhausted.
                if (!ArrayUtils.isEmpty(mediaFilesTmp)) {
                    runnable.run(mediaFilesTmp);
                    return;
                }
            }
        }
    }

    /**
     * Always calls result exactly once. It passes all files when the flow has no groupBy,
     * otherwise the first group that survives the event and duration checks, else null.
     */
    private static void getMediaFilesByRangeInfo(SuggestionFlow suggestionFlow, List<MediaFile> mediaFiles, DateRange rangeTmp, EventDate eventDate, Executor.OnResult<List<MediaFile>> result) {
        final long minDurationMs = suggestionFlow.getMinDurationMs();

        // This check runs before grouping, because a subset cannot reach a duration the whole list
        // cannot.
        if (checkByMinDuration(mediaFiles, minDurationMs)) {
            List<RangeInfo> groupBy = suggestionFlow.getGroupBy();

            if (ArrayUtils.isEmpty(groupBy)) {
                Log.d(TAG, "Skip check groupBy: ", suggestionFlow);
                result.run(mediaFiles);
                return;
            }

            // RangeInfos are tried in declared order, and the first acceptable group wins.
            for (RangeInfo rangeInfoTmp : groupBy) {
                List<MediaFile> contentTmp = findGroupByRange(suggestionFlow, mediaFiles, rangeInfoTmp, rangeTmp);

                if (!ArrayUtils.isEmpty(contentTmp)) {

                    DateRange eventDateRange = rangeInfoTmp.getDateRange(eventDate);
                    // Applies only when the event date itself lies in the rangeInfo's event
                    // window. Then a group touching that window is skipped in favour of the next
                    // rangeInfo.
                    if (eventDateRange.inRange(eventDate) && !checkByEventDateRange(eventDateRange, contentTmp)) {
                        continue;
                    }

                    if (checkByMinDuration(contentTmp, minDurationMs)) {
                        result.run(contentTmp);
                        return;
                    } else {
                        Log.d(TAG, "Skip in getMediaFilesByFlow (checkByMinDuration): ", suggestionFlow);
                    }
                }
            }
        } else {
            Log.d(TAG, "Skip in getMediaFilesByFlow (checkByMinDuration): ", suggestionFlow);
        }

        result.run(null);
    }

    /**
     * Returns false when the group's first or last file was created inside the window. Only the
     * two end files are checked.
     */
    private static boolean checkByEventDateRange(DateRange eventDateRange, List<MediaFile> mediaFiles) {
        Date fromTime = ArrayUtils.getFirstItem(mediaFiles).getCreationDate();
        Date toTime = ArrayUtils.getLastItem(mediaFiles).getCreationDate();

        if (eventDateRange.inRange(fromTime) || eventDateRange.inRange(toTime)) {
            Log.d(TAG, "Skip in checkByEventDateRange (conflict with eventDate range): ", eventDateRange,
                    "; Content range: [", fromTime, " - ", toTime, "]");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sums playable time until it reaches minDurationMs. Videos add their metadata duration,
     * images add 2000 ms, and other types add nothing. With a 5000 ms minimum, three images reach
     * 2000, 4000 and then 6000, returning true. An empty list returns false even for a zero
     * minimum.
     */
    private static boolean checkByMinDuration(List<MediaFile> mediaFiles, long minDurationMs) {
        int resultDuration = 0;

        for (MediaFile fileTmp : mediaFiles) {

            switch (MediaInfo.getMediaType(fileTmp.getMimeType())) {
                case VIDEO:
                    resultDuration += fileTmp.getMetaData().getDurationMs();
                    break;
                case IMAGE:
                    // Each image counts as two seconds
                    resultDuration += 2000L;
                    break;
            }

            // Returns as soon as the total is reached, so later files are not read.
            if (resultDuration >= minDurationMs) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks up the effect for the suggestion's stored audio URI through Executor.getIfExists.
     */
    public static AudioEffect getAudioEffectBySuggestion(Suggestion suggestion) {
        return Executor.getIfExists(suggestion.getAudioUri(), AudioEffectsManager::findAudioEffect);
    }

    /**
     * Picks one of the flow's templates at random on each call, so repeated calls for one flow can
     * give different audio. Returns null when there are no templates.
     */
    private static AudioEffect getAudioEffectByFlow(SuggestionFlow suggestionFlow) {
        BaseTemplates<AudioTemplate> templates = suggestionFlow.getTemplates();

        if(ArrayUtils.isEmpty(templates)){
            return null;
        }

        int rnd = new Random().nextInt(templates.size());
        AudioTemplate audioTemplate = templates.get(rnd);

        return AudioEffectsManager.findAudioEffect(audioTemplate.getAudio());
    }

    /**
     * Passes a suggestion to runnable only when the flow is active and content was found. It may
     * call back later or never.
     */
    public static void tryCreateFromFlow(SuggestionFlow suggestionFlow, ObjRunnable<Suggestion> runnable) {
        // One EventDate is shared by the activity check and every date range computed below, so
        // all of them are evaluated against the same moment.
        EventDate eventDate = new EventDate();

        if (!suggestionFlow.isActive(eventDate)) {
            Log.d(TAG, "Skip suggestion with flow (not active): ", suggestionFlow,
                    "; Next event: ", suggestionFlow.getNextEventTime(eventDate));
            return;
        }

        getMediaFilesByFlow(suggestionFlow, eventDate, contentTmp -> {
            AudioEffect audioEffectTmp = getAudioEffectByFlow(suggestionFlow);

            // A missing audio effect does not stop creation. The suggestion is built with a null
            // audio effect.
            if(audioEffectTmp == null) {
                Log.i(TAG, "Audio template for suggestion not found: ", suggestionFlow);
            }

            Log.i(TAG, "Create suggestion with flow: ", suggestionFlow);

            runnable.run(new SuggestionBuilder()
                    .setSuggestionFlow(suggestionFlow)
                    .setMediaFiles(contentTmp)
                    .setAudioEffect(audioEffectTmp)
                    .build());
        });
    }
}
