/*
 * Keeps the app's list of suggestion flows, loaded as JSON under one key from remote config, a
 * test source or the bundled defaults, and hands the list to the alarm service. Construction
 * schedules a remote load after 500 ms and, 3000 ms after that, loads the defaults if the list is
 * still empty. Each parsed list is added to the shared list under its lock. The flows are then
 * logged, the alarm service's suggestion events are rebuilt from the whole list, and an
 * OnSuggestionFlowsLoaded event is sent. Readers get a copy rather than the shared list.
 */
package com.talrivel.video.loaders;

import com.talrivel.video.data.loaders.BaseTemplateLoader;
import com.talrivel.video.data.loaders.DefaultTemplateLoader;
import com.talrivel.video.data.loaders.FirebaseRemoteConfigLoader;
import com.talrivel.video.data.loaders.IConfigLoader;
import com.talrivel.video.data.loaders.TestTemplateLoader;
import com.talrivel.video.data.models.templates.SuggestionFlow;
import com.talrivel.video.data.models.templates.SuggestionFlows;
import com.talrivel.video.services.SuggestionsAlarmService;
import com.utils.ArrayUtils;
import com.utils.ConvertUtils;
import com.utils.EventDate;
import com.utils.Log;
import com.utils.PackageUtils;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.IBroadcastEvent;
import com.utils.executor.SuspendValue;

public class SuggestionFlowsLoader extends BaseTemplateLoader {

	private static final String SUGGESTION_FLOWS = "SUGGESTION_FLOWS";

	private final SuggestionFlows suggestionFlows = new SuggestionFlows();

	private static SuspendValue<SuggestionFlowsLoader> mInstance = new SuspendValue<>(SuggestionFlowsLoader::new);
	public static SuggestionFlowsLoader getInstance() {
		return mInstance.get();
	}


	private SuggestionFlowsLoader() {
		PackageUtils.isDebugVersion();
		// Cloud flows first; fall back to the bundled defaults if nothing arrived
		Executor.runInBackgroundAsync(() -> {
			loadCloudFlows();
			Executor.runInBackgroundAsync(() -> {
				if (getSuggestionFlows().isEmpty()) {
					Log.w(TAG, "Cloud settings not found. Load default settings.");
					loadDefaultFlows();
				}
			}, 3000);
		}, 500);
	}

	public void loadDefaultFlows() {
		loadSettings(DefaultTemplateLoader.getInstance(), SUGGESTION_FLOWS);
	}

	public void loadTestFlows() {
		loadSettings(TestTemplateLoader.getInstance(), SUGGESTION_FLOWS);
	}

	public void loadCloudFlows() {
		loadSettings(FirebaseRemoteConfigLoader.getInstance(), SUGGESTION_FLOWS);
	}

	/**
	 * Copies under the lock so callers can iterate without holding it while loaders add flows.
	 */
	public SuggestionFlows getSuggestionFlows() {
		SuggestionFlows flows = new SuggestionFlows();
		synchronized (suggestionFlows) {
			flows.addAll(suggestionFlows);
		}
		return flows;
	}


	@Override
	protected void parseSettings(IConfigLoader loader, String json) {
		// JSON that Gson parses to null leaves the list, the alarms and the listeners untouched.
		SuggestionFlows flows = ConvertUtils.getGson().fromJson(json, SuggestionFlows.class);
		if (flows != null) {
			setSuggestionFlows(loader, flows);
		}
	}

	private void setSuggestionFlows(IConfigLoader loader, SuggestionFlows flows) {
		Log.i(TAG, "SuggestionFlows loaded: ", Log.getTag(loader));
		synchronized (suggestionFlows) {
			// Adds to the current flows rather than replacing them, so a later load from another
			// source extends the list.
			suggestionFlows.addAll(flows);
			checkSuggestionFlows();
			setSuggestionEvents();
			EventsController.sendEvent(new OnSuggestionFlowsLoaded());
		}
	}

	private void setSuggestionEvents() {
		synchronized (suggestionFlows) {
			// Clears the events first so the alarm service reflects only the current list; an
			// empty list leaves no events.
			SuggestionsAlarmService.clearSuggestionEvents();
			if (!ArrayUtils.isEmpty(suggestionFlows))
				SuggestionsAlarmService.addSuggestionEvents(suggestionFlows);}
	}

	private void checkSuggestionFlows() {
			EventDate eventDate = new EventDate();
			synchronized (suggestionFlows) {
			for (SuggestionFlow flow : suggestionFlows) {
				Log.i(   TAG,
				        "Flow: ", flow,
				        "; Active: ", flow.isActive(eventDate),
				        "; Next event: ", flow.getNextEventTime(eventDate)
				);
			}
		}
	}

	public static class OnSuggestionFlowsLoaded implements IBroadcastEvent {
	}
}
