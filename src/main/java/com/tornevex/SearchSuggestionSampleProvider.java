/*
 * Backs the recent-query suggestions that the search screen saves, storing query text only.
 */
package com.tornevex;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionSampleProvider extends SearchRecentSuggestionsProvider {
    final static String AUTHORITY ="com.tornevex.SearchSuggestionSampleProvider";
    final static int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionSampleProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
