/*
 * Maps stored suggestions to and from URIs with the "suggestion" scheme, keyed by the suggestion's
 * creation time in milliseconds. It also tracks whether startup flows should run, which is the
 * case when SuggestionProcessor reports no stored suggestions. findSuggestionByUri reverses
 * getSuggestionUri by looking that time up again through SuggestionProcessor.findByDate.
 */
package com.talrivel.video.data.suggestion;

import android.net.Uri;
import android.text.TextUtils;

import com.talrivel.video.db.entyties.Suggestion;
import com.talrivel.video.db.processors.SuggestionProcessor;
import com.utils.ArrayUtils;
import com.utils.Log;
import com.utils.executor.Executor;
import com.utils.executor.SuspendValue;

import java.util.List;

public class SuggestionController {

    private static final String TAG = Log.getTag(SuggestionController.class);

    private static final String SUGGESTION_SCHEME = "suggestion";
    private static final String PARAM_CREATED = "created";
    /**
     * The supplier gives true when no suggestion is stored yet.
     */
    private static final SuspendValue<Boolean> checkStartupFlows = new SuspendValue<>(() -> !SuggestionProcessor.hasSuggestions());

    static {
        // Runs when the class loads: it asks for the flag on a background task and logs the
        // result.
        updateStartupFlowsState();
    }

    public static boolean checkStartupFlows() {
        return checkStartupFlows.get();
    }

    public static void updateStartupFlowsState() {
        Executor.runInBackground(() -> Log.i(TAG, "checkStartupFlows: ", checkStartupFlows()));
    }

    public static Uri getSuggestionUri(Suggestion suggestion) {
        return new Uri.Builder()
                .scheme(SUGGESTION_SCHEME)
                .appendQueryParameter(PARAM_CREATED, String.valueOf(suggestion.getCreated().getTime()))
                .build();
    }

    public static boolean isSuggestionUri(Uri uri) {
        return TextUtils.equals(uri.getScheme(), SUGGESTION_SCHEME);
    }

    public static Suggestion findSuggestionByUri(Uri uri) {
        if (isSuggestionUri(uri)) {
            try {
                // A missing or non-numeric created parameter makes parseLong throw, and the catch
                // below logs it so the method returns null. When several suggestions share the
                // same time, the first one in the returned list wins.
                List<Suggestion> suggestions = SuggestionProcessor.findByDate(Long.parseLong(uri.getQueryParameter(PARAM_CREATED)));
                if (!ArrayUtils.isEmpty(suggestions)) {
                    return suggestions.get(0);
                }
            } catch (Throwable e) {
                Log.e(TAG, e);
            }
        }
        return null;
    }
}
