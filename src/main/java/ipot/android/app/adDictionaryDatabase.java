/*
 * Gives word and definition lookups over a SQLite FTS3 table, either by row id or by prefix match.
 * Results go through a projection map that exposes the rowid under the id columns that search
 * suggestions use. The table's content comes from the main service: each time the helper creates
 * or opens the database, a StartService thread starts and binds the service, waits for its data,
 * and replaces every row when the local row count differs from the service's total. The first
 * query opens the database and so starts this load, but it does not wait for the load to finish.
 */
package ipot.android.app;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.util.Log;

import ipot.android.service.adMainService;

import java.util.ArrayList;
import java.util.HashMap;

public class adDictionaryDatabase 
{
	private static final String TAG = "adDictionaryDatabase";
	
	public static final String KEY_WORD = SearchManager.SUGGEST_COLUMN_TEXT_1;
	public static final String KEY_DEFINITION = SearchManager.SUGGEST_COLUMN_TEXT_2;

	private static final String DATABASE_NAME = "dictionary";
	private static final String FTS_VIRTUAL_TABLE = "FTSdictionary";
	/**
	 * Raising this number makes onUpgrade drop the table and rebuild it on the next open.
	 */
	private static final int DATABASE_VERSION = 2;

	private final DictionaryOpenHelper mDatabaseOpenHelper;
	
	private static final HashMap<String,String> mColumnMap = buildColumnMap();

	public adDictionaryDatabase(Context context) 
	{
		mDatabaseOpenHelper = new DictionaryOpenHelper(context);
	}

	/**
	 * Word and definition map to themselves, and the three id columns are aliased to the FTS
	 * rowid; for example, asking for _id selects "rowid AS _id".
	 */
	private static HashMap<String,String> buildColumnMap() 
	{
		HashMap<String,String> map = new HashMap<String,String>();
		map.put(KEY_WORD, KEY_WORD);
		map.put(KEY_DEFINITION, KEY_DEFINITION);
		map.put(BaseColumns._ID, "rowid AS " +
				BaseColumns._ID);
		map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS " +
				SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
		map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "rowid AS " +
				SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
		return map;
	}

	public Cursor getWord(String rowId, String[] columns) 
	{
		String selection = "rowid = ?";
		String[] selectionArgs = new String[] {rowId};

		return query(selection, selectionArgs, columns);
	}

	/**
	 * Appending "*" turns the search into an FTS prefix match; for example "ban" becomes "ban*"
	 * and matches every word that starts with ban.
	 */
	public Cursor getWordMatches(String query, String[] columns) 
	{
		String selection = KEY_WORD + " MATCH ?";
		String[] selectionArgs = new String[] {query+"*"};

		return query(selection, selectionArgs, columns);
	}

	/**
	 * Returns null both when the query gives no cursor and when it finds no rows. A cursor that is
	 * returned is already on its first row, and the caller must close it.
	 */
	private Cursor query(String selection, String[] selectionArgs, String[] columns) 
	{
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(FTS_VIRTUAL_TABLE);
		builder.setProjectionMap(mColumnMap);

		// Opening the database can run onCreate or onOpen, which start the load in the background,
		// so early queries may see an empty table and get null.
		Cursor cursor = builder.query(mDatabaseOpenHelper.getReadableDatabase(), 
				columns, selection, selectionArgs, null, null, null);

		if (cursor == null) 
			return null;
		else if (!cursor.moveToFirst()) 
		{
			cursor.close();
			return null;
		}
		return cursor;
	}

	private static class DictionaryOpenHelper extends SQLiteOpenHelper 
	{
		private final Context mHelperContext;
		private SQLiteDatabase mDatabase;
		
		private adMainService a_main_service;
		private Intent a_service_intent;
		private adServiceConnection a_service_connection;
		private boolean a_bind;
		private final Object a_load_lock = new Object();

		DictionaryOpenHelper(Context context) 		
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			
			a_service_intent = new Intent();
			a_service_connection = new adServiceConnection(this, 0);			
			a_bind = false;
			
			mHelperContext = context;
		}
		
		/**
		 * Also reached from onUpgrade after the table is dropped, so an upgrade creates an empty
		 * table and then reloads it.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			mDatabase = db;
			mDatabase.execSQL(FTS_TABLE_CREATE);		
			
			(new StartService()).start();
		}

		/**
		 * On a first creation, both onCreate and onOpen start a loader thread; the lock runs them
		 * one after the other, and the second skips the load because a_bind is already true.
		 */
		@Override
		public void onOpen(SQLiteDatabase db)
		{
			mDatabase = db;
			(new StartService()).start();
		}

		/**
		 * Relies on mDatabase having been set by onCreate or onOpen; it returns the new rowid, or
		 * -1 if the insert fails.
		 */
		public long addWord(String word, String definition) 
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_WORD, word);
			initialValues.put(KEY_DEFINITION, definition);

			return mDatabase.insert(FTS_VIRTUAL_TABLE, null, initialValues);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + FTS_VIRTUAL_TABLE);
			onCreate(db);
		}

		private static final String FTS_TABLE_CREATE = "CREATE VIRTUAL TABLE " + FTS_VIRTUAL_TABLE + 
		" USING fts3 (" + KEY_WORD + ", " + KEY_DEFINITION + ");";
		
		private class StartService extends Thread
		{
			public void run()
			{
				// The whole load runs under a_load_lock. The service start is requested every
				// time, but binding and loading happen only while a_bind is still false, so once
				// binding has succeeded no later open reloads the table.
				synchronized(a_load_lock)
				{
				a_service_intent.setClassName("ipot.android.app", "ipot.android.app.adServiceControl");
				mHelperContext.startService(a_service_intent);					
				
				if(a_bind == false)
				{
					a_bind = mHelperContext.bindService(a_service_intent, a_service_connection, 0);
					if(a_bind)
					{
						try
						{
							sleep(1000);
						} catch (InterruptedException e) {}
						
						a_main_service = (adMainService)a_service_connection.GetService();
						try
						{
							if(a_main_service.GetServiceStatus() == false)
								a_main_service.Begin();
							
							sleep(1000);
							int datacount = 0;
							int totaldata = 0;

							while(true)
							{
								totaldata = a_main_service.GetTotalData();
								// GetTotalData is polled every 2 seconds until it is non-zero or
								// 120 polls (about 240 seconds) have passed, so totaldata can
								// still be 0 here.
								if((totaldata != 0) || (datacount >= 120))
									break;
												
								sleep(2000);								
								++datacount;
							}

							String query = "SELECT * FROM " + FTS_VIRTUAL_TABLE + ";";
							Cursor c = mDatabase.rawQuery(query, null);
							try
							{
							// Only row counts are compared, so a table with the same count but
							// different content is not reloaded.
							int tdata = c.getCount();
							
							// reload the local copy when its size differs from the service's
							if(tdata != totaldata)
							{
								mDatabase.execSQL("DELETE FROM " + FTS_VIRTUAL_TABLE + ";");
								
								ArrayList<String> al = new ArrayList<String>();

								// If totaldata is still 0, for example after the timeout, a table
								// holding 5 rows differs from it, so it is emptied and nothing is
								// added back.
								if(totaldata > 0)
								{									
									for(int i = 0; i < totaldata; ++i)
									{
										al.clear();
										al = (ArrayList<String>)a_main_service.GetStockData(i);
										// Only replies with exactly two elements, a key and a
										// definition, are stored; others are skipped. The table
										// can then hold fewer rows than totaldata, which makes the
										// counts differ again at the next load.
										if(al.size() == 2)
										{
											String key = al.get(0).toString().trim();
											String def = al.get(1).toString().trim();
											
											addWord(key, def);
										}
									}
								}
							}
							
							}
							finally
							{
								// The count cursor is closed whether the reload finishes or
								// throws.
								c.close();
							}
																
						} catch (Exception e) { Log.e(TAG, "Failed to load dictionary data", e); }
					}
				}	
				}
			}
		}
	}
}
