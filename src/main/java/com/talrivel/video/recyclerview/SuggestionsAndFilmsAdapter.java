/*
 * Holds the suggestions and short films sections under fixed tags. It also keeps header and size
 * settings for the suggestions section, so a newly added one gets them too. Pixel sizes are read
 * once from dimension resources and pushed with the size flag. Change detection works by snapshot.
 * saveDataHashes records the section count and each section's data hash. checkUpdatesToNotify
 * compares the current state with that snapshot and calls notifyDataSetChanged on any difference
 * or missing entry. It then always takes a fresh snapshot.
 */
package com.talrivel.video.recyclerview;

import android.content.Context;

import com.talrivel.video.R;
import com.talrivel.video.views.sectioned.SectionedRecyclerViewAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

public class SuggestionsAndFilmsAdapter extends SectionedRecyclerViewAdapter {
	private static final String TAG_MAIN = "main";
	private static final String TAG_SUGGESTIONS = "suggestions";
	private static final String TAG_SHORT_FILMS = "shortFilms";
	/**
	 * Snapshot keyed by tag: TAG_MAIN holds the section count, and the other tags hold
	 * dataHashCode values.
	 */
	private final Map<String, Integer> sectionHashCodes = new LinkedHashMap<>(3);
	private boolean showSuggestionsHeader;
	private boolean suggestionsSizeLarge;
	private final int suggestionsWidthSmall;
	private final int suggestionsHeightSmall;
	private final int suggestionsWidthLarge;
	private final int suggestionsHeightLarge;

	public SuggestionsAndFilmsAdapter(Context context) {
		this.suggestionsWidthSmall = context.getResources().getDimensionPixelSize(R.dimen.suggestion_item_width);
		this.suggestionsHeightSmall = context.getResources().getDimensionPixelSize(R.dimen.suggestion_item_height);
		this.suggestionsWidthLarge = context.getResources().getDimensionPixelSize(R.dimen.suggestion_sole_item_width);
		this.suggestionsHeightLarge = context.getResources().getDimensionPixelSize(R.dimen.suggestion_sole_item_height);
	}

	/**
	 * Only the sections map is emptied; stored hashes remain, so the next check sees a different
	 * count unless the stored count was zero.
	 */
	public void clear() {
		getSectionsMap().clear();
	}

	public void addSuggestionsSection(SuggestionSection suggestionsSection) {
		addSection(TAG_SUGGESTIONS, suggestionsSection);
		// Reapplies the stored header and size settings so a replacement section matches the
		// adapter's current state.
		updateSuggestionsHeader(showSuggestionsHeader);
		updateSuggestionsSize(suggestionsSizeLarge);
	}

	public void addShortFilmsSection(ShortFilmSection shortFilmsSection) {
		addSection(TAG_SHORT_FILMS, shortFilmsSection);
	}

	public void showSuggestionsHeader(boolean value) {
		showSuggestionsHeader = value;
		updateSuggestionsHeader(value);
	}

	private void updateSuggestionsHeader(boolean show) {
		final SuggestionSection section = (SuggestionSection) getSection(TAG_SUGGESTIONS);
		if (section != null) {
			section.showHeader(show);
		}
	}
	
	public void changeSuggestionsSize(boolean isLarge) {
		suggestionsSizeLarge = isLarge;
		updateSuggestionsSize(isLarge);
	}

	/**
	 * Unlike changeSuggestionsSize, this does not store the flag, so a section added later gets
	 * suggestionsSizeLarge instead.
	 */
	public void updateSuggestionsSize(boolean isLarge) {
		final SuggestionSection suggestionsSection = (SuggestionSection) getSection(TAG_SUGGESTIONS);
		if (suggestionsSection != null) {
			if (isLarge) {
				suggestionsSection.setItemsSize(true, suggestionsWidthLarge, suggestionsHeightLarge);
			} else {
				suggestionsSection.setItemsSize(false, suggestionsWidthSmall, suggestionsHeightSmall);
			}
		}
	}

	public void saveDataHashes() {
		clearSavedHashes();
		sectionHashCodes.put(TAG_MAIN, getSectionsMap().size());
		
		if (getSectionsMap().get(TAG_SUGGESTIONS) != null) {
			final SuggestionSection suggestionsSection = (SuggestionSection)getSectionsMap().get(TAG_SUGGESTIONS);
			sectionHashCodes.put(TAG_SUGGESTIONS, suggestionsSection.dataHashCode());
		}
		if (getSectionsMap().get(TAG_SHORT_FILMS) != null) {
			final ShortFilmSection shortFilmsSection = (ShortFilmSection)getSectionsMap().get(TAG_SHORT_FILMS);
			sectionHashCodes.put(TAG_SHORT_FILMS, shortFilmsSection.dataHashCode());
		}
	}

	public void clearSavedHashes() {
		sectionHashCodes.clear();
	}

	public void checkUpdatesToNotify() {
		try {
			// A missing snapshot counts as changed, so the first check after clearSavedHashes
			// always notifies; mainHashCode is unboxed against the int size, so values are
			// compared.
			final Integer mainHashCode = sectionHashCodes.get(TAG_MAIN);
			boolean sectionsSizeChanged = mainHashCode == null
				|| mainHashCode != getSectionsMap().size();
			if (!sectionsSizeChanged) {
				boolean suggestionsSectionDataChanged = false;
				if (getSectionsMap().get(TAG_SUGGESTIONS) != null) {
					final Integer suggestionsSectionDataHash = sectionHashCodes.get(TAG_SUGGESTIONS);
					// The Integer is unboxed against the int from dataHashCode, so values are
					// compared, not references.
					suggestionsSectionDataChanged = suggestionsSectionDataHash == null
						|| ((SuggestionSection) getSectionsMap().get(TAG_SUGGESTIONS)).dataHashCode() != suggestionsSectionDataHash;
				}
				if (!suggestionsSectionDataChanged) {
					// With no short films section and no other change, this returns early, and the
					// finally block still refreshes the snapshot.
					if (getSectionsMap().get(TAG_SHORT_FILMS) == null) {
						return;
					}
					final Integer filmsSectionDataHash = sectionHashCodes.get(TAG_SHORT_FILMS);
					boolean filmsSectionDataChanged = filmsSectionDataHash == null
						|| ((ShortFilmSection) getSectionsMap().get(TAG_SHORT_FILMS)).dataHashCode() != filmsSectionDataHash;
					if (!filmsSectionDataChanged) {
						return;
					}
				}
			}
			// Any difference refreshes the whole list rather than a single section.
			notifyDataSetChanged();
		} finally {
			// Runs on every path, including early returns, so each check compares against the
			// state seen by the previous one.
			saveDataHashes();
		}
	}
}
