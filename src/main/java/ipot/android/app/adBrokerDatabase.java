/*
 * Keeps a full-text-searchable SQLite table of broker codes and names, and answers lookups by row
 * id or by prefix as cursors whose columns use the search-suggestion names. The nested helper
 * creates the table and fills it from the raw resource the first time the database is opened, and
 * drops and refills it when the version changes. Both lookups go through query, which uses the
 * shared projection map to turn suggestion column names into the FTS columns or rowid aliases.
 */
package ipot.android.app;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * FTS3 table of broker codes and names, the broker twin of adDictionaryDatabase. It is filled
 * once from the raw resource broker, one "code|name" line per broker.
 */
public class adBrokerDatabase 
{
	private static final String TAG = "adBrokerDatabase";
	
	/**
	 * Holds the broker code, which is the first field of each resource line.
	 */
	public static final String KEY_WORD = SearchManager.SUGGEST_COLUMN_TEXT_1;
	/**
	 * Holds the broker name, which is the second field of each resource line.
	 */
	public static final String KEY_DEFINITION = SearchManager.SUGGEST_COLUMN_TEXT_2;

	private static final String DATABASE_NAME = "broker";
	private static final String FTS_VIRTUAL_TABLE = "FTSbroker";
	/**
	 * Raising this makes onUpgrade drop the table and reload it from the resource, so no rows
	 * carry over.
	 */
	private static final int DATABASE_VERSION = 1;

	private final BrokerOpenHelper mDatabaseOpenHelper;
	
	/**
	 * Built once when the class loads and shared by every instance.
	 */
	private static final HashMap<String,String> mColumnMap = buildColumnMap();

	public adBrokerDatabase(Context context) 
	{
		mDatabaseOpenHelper = new BrokerOpenHelper(context);
	}

	private static HashMap<String,String> buildColumnMap() 
	{
		HashMap<String,String> map = new HashMap<String,String>();
		map.put(KEY_WORD, KEY_WORD);
		map.put(KEY_DEFINITION, KEY_DEFINITION);
		// An FTS3 table has no declared key, so the implicit rowid is aliased as _id, the column
		// that Android cursor adapters look for; the two suggestion ids use the same alias.
		map.put(BaseColumns._ID, "rowid AS " + BaseColumns._ID);
		map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS " +
				SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
		map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "rowid AS " +
				SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
		return map;
	}

	public Cursor getWord(String rowId, String[] columns) 
	{
		// The id is bound as a string argument, so a value that is not a number matches no row and
		// the result is null.
		return query("rowid = ?", new String[] {rowId}, columns);
	}

	/**
	 * Prefix match on the code or the name.
	 */
	public Cursor getWordMatches(String query, String[] columns) 
	{
		// The table name on the left of MATCH searches every column. The appended star makes it a
		// prefix match, so "BB" becomes "BB*" and hits any token in the code or the name that
		// starts with BB.
		return query(FTS_VIRTUAL_TABLE + " MATCH ?", new String[] {query+"*"}, columns);
	}

	/**
	 * Returns null when it has no rows; a non-null cursor is already on its first row.
	 */
	private Cursor query(String selection, String[] selectionArgs, String[] columns) 
	{
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(FTS_VIRTUAL_TABLE);
		builder.setProjectionMap(mColumnMap);

		// getReadableDatabase opens or creates the file; on the first call this runs onCreate and
		// the whole resource load before the query returns.
		Cursor cursor = builder.query(mDatabaseOpenHelper.getReadableDatabase(), 
				columns, selection, selectionArgs, null, null, null);

		if (cursor == null) 
			return null;
		else if (!cursor.moveToFirst()) 
		{
			// Closed here because the caller receives null and has no cursor to close.
			cursor.close();
			return null;
		}
		return cursor;
	}

	private static class BrokerOpenHelper extends SQLiteOpenHelper 
	{
		private final Context mHelperContext;

		BrokerOpenHelper(Context context) 		
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mHelperContext = context;
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			// The two columns take the suggestion constant names and have no types, as FTS3 tables
			// allow.
			db.execSQL("CREATE VIRTUAL TABLE " + FTS_VIRTUAL_TABLE + 
					" USING fts3 (" + KEY_WORD + ", " + KEY_DEFINITION + ");");
			loadBrokers(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			// Nothing is migrated: the old rows are dropped and onCreate reloads everything from
			// the resource.
			db.execSQL("DROP TABLE IF EXISTS " + FTS_VIRTUAL_TABLE);
			onCreate(db);
		}

		private void loadBrokers(SQLiteDatabase db)
		{
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						mHelperContext.getResources().openRawResource(R.raw.broker), "ISO-8859-1"));
				String line;
				while ((line = reader.readLine()) != null)
				{
					// The pipe is escaped because split takes a regex. "ABC|Some Name" gives two
					// fields, and any fields after the second are ignored. Trailing empty fields
					// are dropped, so "ABC|" gives one field and the line is skipped.
					String[] s = line.split("\\|");
					if (s.length < 2)
						continue;
					ContentValues values = new ContentValues();
					values.put(KEY_WORD, s[0].trim());
					values.put(KEY_DEFINITION, s[1].trim());
					db.insert(FTS_VIRTUAL_TABLE, null, values);
				}
				reader.close();
			} catch (IOException e) {
				// onCreate still completes after this, and the table keeps whatever rows were
				// inserted before the read failed.
				Log.w(TAG, "broker list not read", e);
			}
		}
	}
}
