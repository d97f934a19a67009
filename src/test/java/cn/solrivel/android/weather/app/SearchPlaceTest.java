/*
 * Robolectric tests for SearchPlace, which takes a search intent, looks the query up over the
 * network in the background and lists the matches. It broadcasts the tapped match to Setting. The
 * tests cover one match, no match, no network, recreation mid-search, and the recent-suggestions
 * provider that keeps each query.
 */
package cn.solrivel.android.weather.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3 and 4: the place search and its recent suggestions. */
@RunWith(RobolectricTestRunner.class)
public class SearchPlaceTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** The query as the search dialog delivers it. */
	private Intent searchFor(String query) {
		return new Intent(Intent.ACTION_SEARCH).setClass(app, SearchPlace.class).putExtra(SearchManager.QUERY, query);
	}

	private SearchPlace search(String query) {
		SearchPlace screen = Robolectric.buildActivity(SearchPlace.class, searchFor(query)).setup().get();
		AppDriver.settle();
		return screen;
	}

	@Test
	public void listsTheMatchesAndATapSetsThePlaceInSetting() {
		// Setting must exist first, since it receives the chosen place by broadcast and shows it
		// on btnPlace.
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		// pek matches exactly one place, Beijing, shown with the info line China--Beijing.
		SearchPlace screen = search("pek");
		ListView list = (ListView) screen.findViewById(R.id.searchResultListView);
		assertEquals(1, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("Beijing", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("China--Beijing", ((TextView) row.findViewById(R.id.info)).getText().toString());

		// Tapping the row sends the place to Setting and finishes SearchPlace.
		row.performClick();
		AppDriver.settle();
		assertTrue(screen.isFinishing());
		assertEquals("Beijing", AppDriver.text(setting, R.id.btnPlace));
	}

	@Test
	public void turnedDuringASearchTheOldDialogClosesAndTheNewScreenLists() {
		ActivityController<SearchPlace> controller = Robolectric.buildActivity(SearchPlace.class, searchFor("pek")).setup();
		// The dialog shown while the search runs; after recreate it must be dismissed, and the new
		// screen must still get the result.
		Dialog first = ShadowDialog.getLatestDialog();
		controller.recreate();
		assertFalse(first.isShowing());
		AppDriver.settle();
		ListView list = (ListView) controller.get().findViewById(R.id.searchResultListView);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void noMatchShowsAToastAndCloses() {
		SearchPlace screen = search("Atlantis");
		// An empty result toasts location_empty_value and closes instead of showing an empty list.
		assertEquals(app.getString(R.string.location_empty_value), AppDriver.lastToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void noNetworkShowsAToastAndCloses() {
		// Offline, the lookup fails, so the screen toasts alert_load_error and closes.
		AppDriver.offline();
		SearchPlace screen = search("Paris");
		assertEquals(app.getString(R.string.alert_load_error), AppDriver.lastToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theQueryIsServedAsARecentSuggestion() {
		// Offline, the lookup fails, yet the query is still recorded as a recent suggestion.
		AppDriver.offline();
		search("Cairo");
		Uri uri = Uri.parse("content://" + SearchSuggestionSampleProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		// The suggestions provider matches on the first selection argument, so the partial Cai
		// finds the saved Cairo in SUGGEST_COLUMN_TEXT_1.
		Cursor cursor = app.getContentResolver().query(uri, null, " ? ", new String[] { "Cai" }, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("Cairo", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
	}
}
