package com.talrivel.video.data.models.templates;

import java.util.ArrayList;

/**
 * The suggestion flows of one configuration, a JSON array of SuggestionFlow.
 */
public class SuggestionFlows extends ArrayList<SuggestionFlow> {
}
