/*
 * Stand-in for Android's search dialog, which Robolectric lacks (its SearchManager finds no
 * searchable and shows nothing). A test takes it with @Config(shadows = SearchDialog.class): it
 * keeps the search a screen starts, asks the screen's searchable (its android.app.searchable
 * meta-data) for suggestions as the dialog does while the user types, and builds the intent the
 * dialog hands on for a picked suggestion: the searchable's suggestion action, its suggestion data
 * with the row's intent data id appended, the screen's app data, the screen as component. The test
 * starts that intent, as the dialog would.
 */
package stub.host;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

@Implements(SearchManager.class)
public class SearchDialog extends ShadowSearchManager {

	/** The screen that opened the dialog last, the text it put in and its app data. */
	public static volatile ComponentName screen;
	public static volatile String query;
	private static volatile Bundle appData;

	@Implementation
	protected void startSearch(String initialQuery, boolean selectInitialQuery, ComponentName launchActivity,
			Bundle appSearchData, boolean globalSearch) {
		query = initialQuery;
		appData = appSearchData;
		screen = launchActivity;
	}

	/** The suggestions for the typed text, as the dialog asks the searchable's provider; null for none. */
	public static Cursor suggest(String typed) {
		Map<String, String> s = searchable();
		Uri uri = new Uri.Builder().scheme("content").authority(s.get("searchSuggestAuthority"))
				.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).build();
		return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, s.get("searchSuggestSelection"),
				new String[] {typed}, null);
	}

	/** The intent the dialog starts when the user picks the suggestion the cursor is on. */
	public static Intent pick(Cursor c) {
		Map<String, String> s = searchable();
		String id = c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
		return new Intent(s.get("searchSuggestIntentAction"))
				.setData(Uri.parse(s.get("searchSuggestIntentData") + "/" + Uri.encode(id)))
				.putExtra(SearchManager.APP_DATA, appData).setComponent(screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/** The attributes of the open screen's searchable, by name. */
	private static Map<String, String> searchable() {
		Map<String, String> m = new HashMap<>();
		try {
			PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
			int xml = pm.getActivityInfo(screen, PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable");
			XmlResourceParser p = RuntimeEnvironment.getApplication().getResources().getXml(xml);
			while (p.next() != XmlResourceParser.START_TAG) {
			}
			for (int k = 0; k < p.getAttributeCount(); k++) m.put(p.getAttributeName(k), p.getAttributeValue(k));
		} catch (Exception e) {
			throw new IllegalStateException("no searchable for " + screen, e);
		}
		return m;
	}
}
