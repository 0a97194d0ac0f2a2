package ipot.android.app;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Provides access to a database of words. Supports four kinds of queries:
 *
 * 1) Suggestion mode, for Uris ending in search_suggest_query (optionally
 *    followed by the query), with the word to query as the first selection
 *    argument.
 *
 * 2) Shortcut refresh mode, for Uris ending in
 *    search_suggest_shortcut/<shortcutId>, where the last path segment is
 *    the row id of the word.
 *
 * 3) Search mode, for the dictionary Uri, with the word to query as the
 *    first selection argument.
 *
 * 4) Single word mode, for dictionary/<rowId>.
 */
public class adDictionaryProvider extends ContentProvider
{
	/**
	 * Must stay declared above sURIMatcher and CONTENT_URI, because both read it during static
	 * initialisation.
	 */
	static public String AUTHORITY = "ipot.android.app.adDictionaryProvider";
    
	/**
	 * The "dictionary" path matches the SEARCH_WORDS pattern in buildUriMatcher.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dictionary");
	
    String TAG = "adDictionaryProvider";
    
    /* The MIME type of CONTENT_URI providing a directory of words. */
    public static final String WORDS_MIME_TYPE =
        ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.example.android.searchabledict";

    /* The MIME type of CONTENT_URI providing a single word. */
    public static final String DEFINITION_MIME_TYPE =
        ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.example.android.searchabledict";
    
    /**
     * Codes returned by sURIMatcher; they must be distinct and differ from UriMatcher.NO_MATCH.
     */
    private static final int SEARCH_WORDS = 0;
    private static final int GET_WORD = 1;
    private static final int SEARCH_SUGGEST = 2;
    private static final int REFRESH_SHORTCUT = 3;

    
    
    /**
     * Built once when the class loads, and shared by query and getType.
     */
    private static final UriMatcher sURIMatcher = buildUriMatcher();

    private adDictionaryDatabase mDictionary;

    /**
     * Builds up a UriMatcher for search suggestion and shortcut refresh
     * queries.
     */
    private static UriMatcher buildUriMatcher() {
    	// Unregistered paths yield NO_MATCH, which query and getType turn into
    	// IllegalArgumentException.
    	UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        // to get definitions...
        matcher.addURI(AUTHORITY, "dictionary", SEARCH_WORDS);
        // "#" matches only a numeric segment, so dictionary/abc falls through to NO_MATCH.
        matcher.addURI(AUTHORITY, "dictionary/#", GET_WORD);
        // to get suggestions...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // Query text in the path is accepted but not read; the word always comes from
        // selectionArgs[0].
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        // to refresh shortcuts...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
        // Any last segment is taken as the row id, numeric or not.
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT);
        return matcher;
    }

    @Override
    public boolean onCreate() {
        mDictionary = new adDictionaryDatabase(getContext());
        return true;
    }
    
    /**
     * Handles all the dictionary searches and suggestion queries from the Search Manager.
     * When requesting a specific word, the uri alone is required.
     * When searching all of the dictionary for matches, the selectionArgs argument must carry
     * the search query as the first element.
     * All other arguments are ignored.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Use the UriMatcher to see what kind of query we have and format the db query accordingly
    	Cursor c = null;
    	
    	switch (sURIMatcher.match(uri)) {
        case SEARCH_SUGGEST:
            // selectionArgs must be non-null and hold at least one element; only the first is
            // used.
            if (selectionArgs == null) {
              throw new IllegalArgumentException(
                  "selectionArgs must be provided for the Uri: " + uri);
            }
            // projection, selection and sortOrder are ignored in every branch.
            c = getSuggestions(selectionArgs[0]);
            break;
        case SEARCH_WORDS:
            if (selectionArgs == null) {
              throw new IllegalArgumentException(
                  "selectionArgs must be provided for the Uri: " + uri);
            }
            c = search(selectionArgs[0]);
            break;
        case GET_WORD:
            // The row id comes from the Uri alone; selectionArgs is not read.
            c = getWord(uri);
            break;
        case REFRESH_SHORTCUT:
        	c = refreshShortcut(uri);
        	break;
        default:
          throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    	
    	return c;
    }

    /**
     * Provides a list of suggestions to match the given query.
     * @param query The string to match with dictionary words
     * @return A cursor with suggestions
     */
    private Cursor getSuggestions(String query) {
        // Lower-cased with the default locale before matching.
        query = query.toLowerCase();
        // SUGGEST_COLUMN_INTENT_DATA_ID lets the search framework add the row id to the data Uri
        // of the intent for a chosen suggestion, which adDoneSummary.InitIntent queries back.
        String[] columns = new String[] {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                    };
        
        return mDictionary.getWordMatches(query, columns);
    }

    /* Returns a Cursor over all words that match the given query */
    private Cursor search(String query) {
        query = query.toLowerCase();
        // This column set has no intent data id, because these rows are not offered as
        // suggestions.
        String[] columns = new String[] {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
        };

        return mDictionary.getWordMatches(query, columns);
    }
    
    /* Returns a Cursor positioned at the word specified by rowId */
    private Cursor getWord(Uri uri) {
        String rowId = uri.getLastPathSegment();
        // There is no _ID column, so callers must read the columns by name.
        String[] columns = new String[] {
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2
        };

        return mDictionary.getWord(rowId, columns);
    }

    /**
     * Returns the suggestion data for the shortcut id given as the last
     * path segment of the Uri.
     */
    private Cursor refreshShortcut(Uri uri) {
        String rowId = uri.getLastPathSegment();
        // SUGGEST_COLUMN_SHORTCUT_ID is included so the refreshed row keeps its shortcut id.
        String[] columns = new String[] {
            BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                };
        
        return mDictionary.getWord(rowId, columns);
    }

    /**
     * This method is required in order to query the supported types.
     */
    @Override
    public String getType(Uri uri) {
        // Uses the same codes as query, so every Uri that query accepts has a type here.
        switch (sURIMatcher.match(uri)) {
        case SEARCH_WORDS:
            return WORDS_MIME_TYPE;
        case GET_WORD:
            return DEFINITION_MIME_TYPE;
        case SEARCH_SUGGEST:
            return SearchManager.SUGGEST_MIME_TYPE;
        case REFRESH_SHORTCUT:
            return SearchManager.SHORTCUT_MIME_TYPE;
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }
    /**
     * Other required implementations...
     */
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only; all writes throw.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection,
        String[] selectionArgs) {
      throw new UnsupportedOperationException();
    }
    
}
