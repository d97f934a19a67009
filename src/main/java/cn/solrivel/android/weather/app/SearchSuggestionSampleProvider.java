/*
 * Recent-suggestions provider that stores SearchPlace's queries, registered under AUTHORITY in
 * queries-only mode.
 */
package cn.solrivel.android.weather.app;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionSampleProvider extends
		SearchRecentSuggestionsProvider {
	final static String AUTHORITY = "com.example.android.apis.SearchSuggestionSampleProvider";
	final static int MODE = DATABASE_MODE_QUERIES;

	public SearchSuggestionSampleProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
