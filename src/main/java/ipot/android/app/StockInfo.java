package ipot.android.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Vector;

/**
 *  Class Name -To store/ retrieve/ remove stock information  
 * 
 *************************************************************************************************************************************/
final class StockInfo {
	/**
	 * ARGB colours with full alpha, picked through a_sector_index. Only indices 0 and 2 to 10 are
	 * reachable from that table.
	 */
	private int[] a_index_colour={
		0xFFFFFFFF, // WHITE
		0xFF00FFFF, // CYAN
		0xFFCCFFCC, // LIGHT GREEN
		0xFFFFC8FF, // LIGHT PINK
		0xFFFF0000, // RED
		0xFFFF00FF, // MAGENTA
		0xFFFFFF00, // YELLOW
		0xFFFFFFFF, // WHITE
		0xFF00FF00, // GREEN
		0xFF4496FF, // BLUE
		0xFFF98C3B, // LIGHT ORANGE
		0xFFC8C8C8,
		0xFFC8C8C8, // -don't fill in
		0xFFC8C8C8, // -don't fill in
		0xFFC8C8C8, // -don't fill in
		0xFFC8C8C8, // - don't fill in
		0xFFFFFFC8  // YELLOW
	};
	
	/**
	 * The tens digit of a sector code picks the colour, and codes ending in 0 fall back to index
	 * 0. Example: sector 23 maps to a_sector_index[23]=3, which gives 0xFFFFC8FF. Codes outside
	 * 0-99 throw in GetStockColour.
	 */
	private int[] a_sector_index= { // index: sector code (0-99); value: index into a_index_colour
		0,  0,  0,  0,  0,  0,  0,  0,  0,  0,
		0,  2,  2,  2,  2,  2,  2,  2,  2,  2,
		0,  3,  3,  3,  3,  3,  3,  3,  3,  3,
		0,  4,  4,  4,  4,  4,  4,  4,  4,  4,
		0,  5,  5,  5,  5,  5,  5,  5,  5,  5,
		0,  6,  6,  6,  6,  6,  6,  6,  6,  6,
		0,  7,  7,  7,  7,  7,  7,  7,  7,  7,
		0,  8,  8,  8,  8,  8,  8,  8,  8,  8,
		0,  9,  9,  9,  9,  9,  9,  9,  9,  9,
		0, 10, 10, 10, 10, 10, 10, 10, 10, 10
	};
	
	// variables
	private Context a_context;
	/**
	 * There are three separate one-entry caches: code_0 for GetStockColour, code_1 for
	 * GetStockSector and code_2 for GetStockName. A lookup that misses is not cached.
	 */
	private String a_stock_code_0_cache;
	private String a_stock_code_1_cache;
	private String a_stock_code_2_cache;
	private int a_stock_colour_cache;
	private String a_stock_name_cache;
	private int a_stock_sector_cache;
	/**
	 * Rows are kept in insertion order. All lookups scan linearly, so with duplicate codes the
	 * first match wins.
	 */
	private Vector<StockData> a_stock_vector;

	// for statistics
	public int ADVANCER;
	public int DECLINER;
	public int UNCHANGE;
	public int UNTRADED;
	
	// sqlite database
	private SQLiteDatabase a_sqlite;
	private final String a_db="ipot.db";
	private final String a_table="stock_data";
	private final class StockColoumn {
		static final String code="code";
		static final String name="name";
		static final String prev="prev";
		static final String last="last";
		static final String sector="sector";
	}
	
	//private tools
	private final class StockData {
		String code;
		String name;
		int prev;
		int last;
		int chg;
		int sector;
		public StockData() {
			code=""; name=""; prev=0; last=0; chg=0; sector=0;
		}
	}

	/**
	 * StockInfo - Object for retrieve stock information (code, name, sector)
	 * @param Context _context
	 */
	public StockInfo(Context _context) {
		a_context=_context;
		a_stock_code_0_cache="";
		a_stock_code_1_cache="";
		a_stock_code_2_cache="";
		a_stock_colour_cache=-1;
		a_stock_name_cache="";
		a_stock_sector_cache=-1;
		
		// initialise stock vector
		a_stock_vector=new Vector<StockData>();
	}
	
	/**
	 * OpenDatabase
	 * @return true
	 * @return false
	 */	
	public boolean OpenDatabase() {
		boolean ret=false;
		String sql;
		
		// Any failure is swallowed and reported as false. Every caller then skips its database
		// work.
		try {
			a_sqlite=a_context.openOrCreateDatabase(a_db, Context.MODE_PRIVATE, null);
			// The seq column only keys each row, so the same code can be stored more than once.
			sql="CREATE TABLE IF NOT EXISTS "+a_table+" (seq integer primary key autoincrement, code varchar, name varchar, prev integer, last integer, sector integer);";
			a_sqlite.execSQL(sql);
			ret=true;
		} catch (Exception sqle) {
		}

		return ret;
	}

	/**
	 * CloseDatabase
	 * @return true
	 * @return false
	 */
	public boolean CloseDatabase() {
		boolean ret=false;

		try {
			if (a_sqlite!=null) {
				a_sqlite.close();
				a_sqlite=null;
			}
			
			ret=true;
		} catch (Exception sqle) {
		}

		return ret;
	}

	/**
	 * CheckCache
	 * @return true - if cache available
	 * @return false - if cache is not exist
	 */
	public boolean CheckCache() {
		boolean ret=false;
		String sql;
		Cursor cursor;
		int col;
		
		// This opens and closes the database itself. It returns true only when the table has at
		// least one row.
		if (OpenDatabase()) {
			try {
				sql="SELECT count(*) AS total FROM "+a_table;
				cursor=a_sqlite.rawQuery(sql, null);
				col=cursor.getColumnIndex("total");

				for (cursor.moveToFirst();;) {
					if (cursor!=null) {
						if (cursor.getInt(col)>0) {
							ret=true;
						}
					}

					break;
				}

				cursor.close(); // release 
			} catch (Exception sqle) {
				CloseDatabase();
				return ret;
			}

			CloseDatabase();
		}
		
		return ret;
	}

	/**
	 * ReloadCache - to reload from cache to memory
	 */	
	public void ReloadCache() {
		String sql;
		Cursor cursor=null;
		int colCode;
		int colName;
		int colPrev;
		int colLast;
		int colSector;

		// Memory is cleared only once the database has opened. If opening fails, the current
		// vector is kept.
		if (OpenDatabase()) {
			// clear data
			a_stock_vector.clear();
			a_stock_code_0_cache=""; a_stock_colour_cache=-1;
			a_stock_code_1_cache=""; a_stock_sector_cache=-1;
			a_stock_code_2_cache=""; a_stock_name_cache="";
	
			// loading
			try {
				sql="SELECT * FROM "+a_table;
				cursor=a_sqlite.rawQuery(sql, null);
				colCode=cursor.getColumnIndex(StockColoumn.code);
				colName=cursor.getColumnIndex(StockColoumn.name);
				colPrev=cursor.getColumnIndex(StockColoumn.prev);
				colLast=cursor.getColumnIndex(StockColoumn.last);
				colSector=cursor.getColumnIndex(StockColoumn.sector);

				for (cursor.moveToFirst();;) {
					if (cursor.getCount()>0) {
						// Rows go through AddData, so chg is recomputed as last-prev instead of
						// being read.
						AddData(cursor.getString(colCode), cursor.getString(colName), cursor.getInt(colPrev), cursor.getInt(colLast), cursor.getInt(colSector));
					}
					if (!cursor.moveToNext()) {
						break;
					}
				}

				cursor.close(); // release 
			} catch (Exception sqle) {
				if (cursor!=null) {
					cursor.close();
				}
				adGlobal.service_control.BroadcastLog("Reload cache error: "+sqle.getMessage());
			}

			CloseDatabase();
		}
	}
	
	/**
	 * StoreCache - store data into stock cache
	 */
	public void StoreCache() {
		String sql;
		StockData stock_data=new StockData();
		
		// Rows are appended and nothing is deleted first. Call ClearData before storing, or every
		// stock is duplicated. A failed insert is skipped and the remaining rows are still
		// written.
		if (OpenDatabase()) { // open database to insert last stock information
			for (int i=0; i<a_stock_vector.size(); i++) {
				stock_data=a_stock_vector.elementAt(i);
	
				// insert data
				try {
					sql="INSERT INTO "+a_table+" (code, name, prev, last, sector) VALUES (?, ?, ?, ?, ?);";
					a_sqlite.execSQL(sql, new Object[] {stock_data.code, stock_data.name, stock_data.prev, stock_data.last, stock_data.sector});
				} catch (Exception sqle) {
				}
			}

			CloseDatabase();
		}
	}
	
	/**
	 * AddData - store data into stock cache in memory
	 * @param - String code
	 * @param - String name
	 * @param - int prev price
	 * @param - int last price
	 * @param - int sector
	 */
	public void AddData(String _code, String _name, int _prev, int _last, int _sector) {
		StockData stock_data=new StockData();
		
		// initial
		stock_data.code=_code;
		stock_data.name=_name;
		stock_data.prev=_prev;
		stock_data.last=_last;
		// Example: prev 1000, last 1050 gives chg 50.
		stock_data.chg=_last-_prev;
		stock_data.sector=_sector;
		
		// add data
		a_stock_vector.addElement(stock_data);
	}
	
	/**
	 * UpdateData - update stock price data in memory cache
	 * @param String code
	 * @param int last
	 */
	public void UpdateData(String _code, int _last) {
		// Only the first exact, case-sensitive match is changed. The statistic counters are left
		// untouched.
		StockData stock_data=new StockData();
		
		for (int i=0; i<a_stock_vector.size(); i++) {
			stock_data=a_stock_vector.elementAt(i);
			
			if (stock_data.code.compareTo(_code)==0) {
				// initial
				stock_data.last=_last;
				stock_data.chg=_last-stock_data.prev;
				
				// update data
				a_stock_vector.setElementAt(stock_data, i);
					
				break;
			}
		}
	}
	
	/**
	 * ViewData - view stock data in memory cache
	 */
	public void ViewData() {
		StockData stock_data=new StockData();
		
		for (int i=0; i<a_stock_vector.size(); i++) {
			stock_data=a_stock_vector.elementAt(i);
			adGlobal.service_control.BroadcastLog("Code: "+stock_data.code+", name: "+stock_data.name+", prev: "+stock_data.prev+", last: "+stock_data.last+", chg: "+stock_data.chg+", sector: "+stock_data.sector);
		}
	}
	
	/**
	 * CheckData - check if the stock has been change (price), statistic information will update 
	 * @param String code
	 * @param int last
	 */
	public void CheckData(String _code, int _last) {
		// Moves one stock between counters by comparing its stored state with the new change. A
		// stored last of 0 counts as untraded. Example: prev 500, stored last 0, new last 490
		// gives UNTRADED-1 and DECLINER+1.
		StockData stock_data=new StockData();
		int chg;
		
		for (int i=0; i<a_stock_vector.size(); i++) {
			stock_data=a_stock_vector.elementAt(i);
			
			if (stock_data.code.compareTo(_code)==0) {
				// calculate
				chg=_last-stock_data.prev;
				
				// check for statistical information
				if (stock_data.last==0) {
					UNTRADED--;
					
					if (chg>0) {
						ADVANCER++;
					} else
					if (chg<0) {
						DECLINER++;
					} else {
						UNCHANGE++;
					}
				} else {
					// An unchanged direction leaves the counters as they are. Only a switch of
					// sign or zero moves a count.
					if (stock_data.chg>0) {
						if (chg<0) {
							DECLINER++;
							ADVANCER--;
						} else
						if (chg==0) {
							UNCHANGE++;
							ADVANCER--;
						}
					} else
					if (stock_data.chg<0) {
						if (chg>0) {
							ADVANCER++;
							DECLINER--;
						} else
						if (chg==0) {
							UNCHANGE++;
							DECLINER--;
						}
					} else {
						if (chg>0) {
							ADVANCER++;
							UNCHANGE--;
						} else
						if (chg<0) {
							DECLINER++;
							UNCHANGE--;
						}
					}
				}
				
				// store changes
				stock_data.last=_last;
				stock_data.chg=chg;
				
				// update data
				a_stock_vector.setElementAt(stock_data, i);
				
				break;
			}
		}
	}

	/**
	 * CalculateStockStatistic - calculated stock statistic information (advancer, decliner, unchange and untraded market information)
	 */
	public void CalculateStockStatistic() {
		// This recounts everything from scratch. It must run before CheckData so that the
		// incremental moves start from consistent totals.
		StockData stock_data=new StockData();
		
		// initial
		ADVANCER=0;
		DECLINER=0;
		UNCHANGE=0;
		UNTRADED=0;
		
		for (int i=0; i<a_stock_vector.size(); i++) {
			stock_data=a_stock_vector.elementAt(i);
			if (stock_data.last==0) { // untraded
				UNTRADED++;
			} else {
				if (stock_data.chg>0) {
					ADVANCER++;
				} else
				if (stock_data.chg<0) {
					DECLINER++;
				} else {
					UNCHANGE++;
				}
			}
		}
	}
	
	/**
	 * ClearData - clear stock data
	 */
	public void ClearData() {
		// clear data
		a_stock_vector.clear();
		a_stock_code_0_cache=""; a_stock_colour_cache=-1;
		a_stock_code_1_cache=""; a_stock_sector_cache=-1;
		a_stock_code_2_cache=""; a_stock_name_cache="";

		// The in-memory data is already gone even if the database fails to open.
		if (OpenDatabase()) {
			// clear all
			try {
				a_sqlite.execSQL("DELETE FROM "+a_table+";");
			} catch (Exception sqle) {
			}
			
			CloseDatabase();
			adGlobal.service_control.BroadcastLog("Clear cache ...");
		}
	}

	/**
	 * GetStockColour - retrieve stock colour tag
	 * @param String code
	 * @return stock colour
	 */
	public int GetStockColour(String _code) {
		int result=0;
		
		// The cached colour is matched case-insensitively.
		if (a_stock_code_0_cache.compareToIgnoreCase(_code)==0) {
			result=a_stock_colour_cache;
		} else
		{
			// An unknown code yields -1, which is returned unchanged and not cached.
			result=GetStockSector(_code); 

			if (result!=-1) {
				result=a_index_colour[a_sector_index[result]]; a_stock_code_0_cache=_code; a_stock_colour_cache=result;
			}
		}
		
		return result;
	}
	
	/**
	 * GetStockSector - retrieve stock sector code
	 * @param String code
	 * @return stock sector
	 */
	public int GetStockSector(String _code) {
		int result=-1;
		int i;
		String data;
		
		// Returns -1 when the code is not in the vector.
		if (a_stock_code_1_cache.compareToIgnoreCase(_code)!=0) {
			for (i=0; i<a_stock_vector.size(); i++) {
				data=a_stock_vector.elementAt(i).code;				
				if (data.compareToIgnoreCase(_code)==0) {
					result=a_stock_vector.elementAt(i).sector;
					a_stock_code_1_cache=_code;
					a_stock_sector_cache=result;
					break;
				}
			}
		} else {
			result=a_stock_sector_cache;
		}
		
		return result;
	}

	/**
	 * GetStockName - retrieve stock name
	 * @param String code 
	 * @return stock name
	 */
	public String GetStockName(String _code) {
		// Returns "-" when the code is not found.
		String result="-";
		int i;
		String data;

		if (a_stock_code_2_cache.compareToIgnoreCase(_code)!=0) {
			for (i=0; i<a_stock_vector.size(); i++) {
				data=a_stock_vector.elementAt(i).code;
				if (_code.compareTo(data)==0) {
					result=a_stock_vector.elementAt(i).name;
					a_stock_code_2_cache=_code; a_stock_name_cache=result;
					break;
				}
			}
		} else {
			result=a_stock_name_cache;
		}
		
		return result;
	}
	
	/**
	 * GetPriceColour - retrieve price colour
	 * @param String code
	 * @param int last
	 * @return price colour
	 */
	public int GetPriceColour(String _code, int _last) {
		// The colour compares against prev, not the stored last. An unknown code gives -1.
		int result=-1;
		int i;
		StockData stock_data=new StockData();
		
		for (i=0; i<a_stock_vector.size(); i++) {
			stock_data=a_stock_vector.elementAt(i);
			if (stock_data.code.compareTo(_code)==0) {
				if (_last>stock_data.prev) {
					result=0xFF39B54A; // green
				} else
				if (_last<stock_data.prev) {
					result=0xFFF00028; // red
				} else {
					result=0xFFF2B807; // yellow
				}

				break;
			}
		}
		
		return result;
	}
	
	/**
	 * TotalStockData - Total stock data in memory cache
	 * @return stock data total
	 */
	public int TotalStockData() {
		return a_stock_vector.size();
	}
	
	/**
	 * GetStockData - retrieve stock data
	 * @param int id
	 * @return stock data [0] - code, [1] - name
	 */
	public ArrayList<String> GetStockData(int _id) {
		ArrayList<String> result=null;
		StockData stock_data=new StockData();
		
		if (a_stock_vector.size()>0)
		{
			// An _id past the end, or an empty vector, gives null.
			if (_id<a_stock_vector.size()) {
				stock_data=a_stock_vector.elementAt(_id);
				result=new ArrayList<String>();
				result.add(0, stock_data.code);
				result.add(1, stock_data.name);
			}
		}
		
		return result;
	}

	/**
	 * retrieve stock statistic information (advancer, decliner, unchange and untraded market information)
	 * @return statistic information
	 */
	public ArrayList<String> GetStockStatistic() {
		// The positions are fixed: 0 advancers, 1 decliners, 2 unchanged, 3 untraded.
		ArrayList<String> result=new ArrayList<String>();
		result.add(0, String.valueOf(ADVANCER));
		result.add(1, String.valueOf(DECLINER));
		result.add(2, String.valueOf(UNCHANGE));
		result.add(3, String.valueOf(UNTRADED));
		
		return result;
	}
	
	
}
