/*
 * Queries the broker content provider directly through the application's content resolver, the way
 * the search framework does, and checks the suggested codes, the null result for an unmatched
 * prefix, and the row that a suggestion's id reads back.
 */
package ipot.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Broker search: the suggestions the broker searchable asks adBrokerProvider for. */
@RunWith(RobolectricTestRunner.class)
public class BrokerSearchTest {

	private Cursor suggest(String typed) {
		Uri uri = Uri.parse("content://" + adBrokerProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, " ?", new String[] {typed}, null);
	}

	private List<String> codes(Cursor c) {
		List<String> l = new ArrayList<String>();
		int i = c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
		// do-while reads the row the cursor is already on before moving, so it expects the
		// provider's cursor to be on its first row.
		do l.add(c.getString(i)); while (c.moveToNext());
		c.close();
		return l;
	}

	@Test
	public void suggestsBrokersByCodeOrNamePrefix() {
		assertEquals(List.of("AK"), codes(suggest("AK")));
		// A lower-case name prefix also matches and returns the broker's code.
		assertEquals(List.of("ZP"), codes(suggest("kim")));
	}

	@Test
	public void unknownPrefixSuggestsNothing() {
		assertNull(suggest("QQ"));
	}

	@Test
	public void pickedSuggestionReadsBackItsCode() {
		Cursor c = suggest("AK");
		// The id is read from the cursor's current row without a move; appended to CONTENT_URI, it
		// gives back a row whose TEXT_2 is the broker's name.
		String id = c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
		c.close();
		Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.withAppendedPath(adBrokerProvider.CONTENT_URI, id), null, null, null, null);
		assertEquals("UBS SECURITIES INDONESIA", row.getString(row.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)));
		row.close();
	}
}
