package ipot.android.app;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Read-only provider that serves broker lookups to the search framework and to direct queries.
 */
public class adBrokerProvider extends ContentProvider
{
	public static final String DEFINITION_MIME_TYPE =
	        "vnd.android.cursor.item/vnd.example.android.searchabledict";
	
	// Mime type for a listing of words.
	public static final String WORDS_MIME_TYPE =
	        "vnd.android.cursor.dir/vnd.example.android.searchabledict";

	
	public static String AUTHORITY = "ipot.android.app.adBrokerProvider";
	/**
	 * Declared after AUTHORITY, so static initialisation has already set it; the same holds for
	 * sURIMatcher.
	 */
	public final static Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/broker");
	
	// UriMatcher stuff
	private static final int SEARCH_WORDS = 0;
	private static final int GET_WORD = 1;
	private static final int SEARCH_SUGGEST = 2;
	private static final int REFRESH_SHORTCUT = 3;
	private static final UriMatcher sURIMatcher = buildUriMatcher();
	
	private adBrokerDatabase mDictionary;
	
	  /**
     * Builds up a UriMatcher for search suggestion and shortcut refresh queries.
     */
    private static UriMatcher buildUriMatcher() 
    {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        // to get definitions...
        matcher.addURI(AUTHORITY, "broker", SEARCH_WORDS);
        // "#" matches only a numeric last segment, which getWord then uses as the row id.
        matcher.addURI(AUTHORITY, "broker/#", GET_WORD);
        // to get suggestions...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);

        // to refresh shortcuts...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT);
        return matcher;
    }
    
    String TAG = "adBrokerProvider";
    @Override
    public boolean onCreate() 
    {
        mDictionary = new adBrokerDatabase(getContext());
	
        return true;
    }
    
    
	@Override  
	public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) 
	{
	
	Cursor cursor;
		switch (sURIMatcher.match(uri)) 
		{
		case SEARCH_WORDS:
			// Only selectionArgs[0] is used as the search text.
			if (selectionArgs == null)
			{
				throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
			}
			cursor = search(selectionArgs[0]);
			break;
		case GET_WORD:
			cursor = getWord(uri);
			break;
		case SEARCH_SUGGEST:
			if (selectionArgs == null) 
			{
				throw new IllegalArgumentException(
						"selectionArgs must be provided for the Uri: " + uri);
			}
			cursor = getSuggestions(selectionArgs[0]);
			break;
		case REFRESH_SHORTCUT:
			cursor = refreshShortcut(uri);
			break;
		default:
			throw new IllegalArgumentException("Unknown Uri: " + uri);
		}		
		return cursor;
	}

	  /**
     * Handles requests for suggestions from a given search.
     * @param query the query.
     * @return a Cursor with suggestions.
     */
	private Cursor getSuggestions(String query) 
	{
	    query = query.toLowerCase();
	    // The framework reads suggestions by these column names. INTENT_DATA_ID lets a chosen
	    // suggestion carry its row id.
	    String[] columns = new String[] 
	    {
	            BaseColumns._ID,
	            SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
	            SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };
	
		return mDictionary.getWordMatches(query, columns);
	}

    /**
     * Returns the brokers matching the given search.
     * @param query the query.
     * @return a Cursor with search results.
     */
	private Cursor search(String query) 
	{
		// Lower-cased the same way as suggestions, so both paths match alike.
		query = query.toLowerCase();
		String[] columns = new String[] 
		{
		    BaseColumns._ID,
		    SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2, };
		return mDictionary.getWordMatches(query, columns);
	}
	
    /**
     * Returns the row matching the id passed as the last path segment
     * in the Uri.
     * @param uri the Uri identifying the row id.
     * @return a Cursor with the row.
     */
	private Cursor getWord(Uri uri) 
	{
		String rowId = uri.getLastPathSegment();
		String[] columns = new String[] {
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2, };
		return mDictionary.getWord(rowId, columns);
	}
	/**
     * Returns the shortcut row for the id appended as the last path segment.
     * @param uri the Uri identifying the row id.
     * @return a Cursor with the shortcut.
     */
    private Cursor refreshShortcut(Uri uri) {
        String rowId = uri.getLastPathSegment();
        // SHORTCUT_ID is included here only, because this is the path that refreshes shortcuts.
        String[] columns = new String[] {
        		BaseColumns._ID, 
        		SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, 
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };
        return mDictionary.getWord(rowId, columns);
	}
	
	/**
     * This method is required in order to query the supported types.
     */
	@Override
	public String getType(Uri uri)
	{
	    // Must stay aligned with the match codes in query; unknown URIs throw here as well.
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
	@Override 
	public Uri insert(Uri uri, ContentValues values)
	{
	// The data is read-only through this provider; insert, delete and update always throw.
	throw new UnsupportedOperationException();
	}
	
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
	throw new UnsupportedOperationException();
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
	String[] selectionArgs)
	{
	throw new UnsupportedOperationException();
	}
	
	
}
