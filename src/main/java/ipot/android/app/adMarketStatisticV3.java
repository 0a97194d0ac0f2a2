/*
 * Shows a market statistics screen: an index panel, board summaries, buy and sell totals split by
 * investor type, counts of advancing and declining stocks, and a horizontal bar chart of sectors,
 * all fed by records from a bound service. onStart launches a JoinToService thread that waits for
 * the service and for login, then requests queries and commands and registers for live trades;
 * onStop removes them again. Records arrive through the a_message stub and are handed to
 * a_message_handler, and BroadcastMessage sorts them by header and query command character. Query
 * results seed running totals in adGlobal static fields, and live trades add to those totals only
 * after the end record of the matching query has set a_fdbs_flag or a_ms_flag. Sector rows collect
 * in a_slist and SectorView draws them once the sector chart query ends; a_join_gen, read and
 * changed under the activity's monitor, stops a join thread from an earlier start from registering
 * after a stop.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class adMarketStatisticV3 extends adBaseActivity {
	// start local use variable
	private final int COMPOSITE=10, SECTOR = 14;
	private TextView a_jci, a_prev, a_chg, a_high, a_low, a_chigh, a_clow, a_pchg, a_open;
	private TextView a_adv, a_dec, a_uchg, a_utrd;
	private TextView a_regval, a_regvol, a_regfreq;
	private TextView a_crossval, a_crossvol, a_crossfreq;
	private TextView a_negval, a_negvol, a_negfreq;
	private TextView a_cashval, a_cashvol, a_cashfreq;
	private TextView a_tval, a_tvol, a_tfreq;
	private TextView a_fbval, a_fbvol, a_fbfreq;
	private TextView a_fsval, a_fsvol, a_fsfreq;
	private TextView a_ftval, a_ftvol, a_ftfreq;
	private TextView a_fnval, a_fnvol, a_fnfreq;
	private ImageView a_udf;
	/**
	 * Scratch values for the latest buy/sell query record, parsed in ProcessFDBuySellQuery; the
	 * volumes are already divided by adGlobal.LOT.
	 */
	private long bfreq, bval, bvol, sfreq, sval, svol;
	/**
	 * Net (fn) and combined (ft) figures, recomputed from the adGlobal totals whenever a buy/sell
	 * query record or a live trade is processed.
	 */
	private long fnfreq, fnval, fnvol, ftfreq, ftval, ftvol;
	private long nfreq, nval, nvol;
	private long tfreq, tfreq1, tval, tval1, tvol, tvol1;
	/**
	 * TYPE field of the latest buy/sell query record; "F" fills the fb views and "D" the fs views,
	 * and any other value updates only the derived figures.
	 */
	String type;
	/**
	 * Column last chosen in the sort dialog. It starts at 1 because value is the order applied
	 * when the sector query ends, so picking Value first flips the direction rather than resetting
	 * it.
	 */
	private int a_lchoice = 1; // use in sorting
	private ProgressBar a_pbar;
	private SectorView a_sview;
	/**
	 * A tap on the chart opens the sort dialog, whose item index p is the comparator column (0
	 * sector, 1 value, 2 %chg, 3 FNVal). Picking a new column resets a_sort_mode to false; picking
	 * the same one again flips it. Example: from the start state, picking Value sets the flag to
	 * true (ascending), picking Value again sets it back to false (descending), and picking %Chg
	 * after that leaves it false.
	 */
	private View.OnClickListener a_click = new View.OnClickListener() {
		public void onClick(View v) {
			String[] s = { "Sector", "Value", "%Chg", "FNVal" };
			new AlertDialog.Builder(adMarketStatisticV3.this).setTitle("Sort By").setCancelable(true).setItems(s,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface di, int p) {
							if (a_lchoice != p) {
								a_sort_mode = false;
							} else {
								a_sort_mode = !a_sort_mode ? true : false;
							}
							a_lchoice = p;
							SortingSectorData(p);
						}
					}).show();
		}
	};

	private MessageHandler a_message_handler = new MessageHandler();
	private adMainService a_main_service; // main service
	/**
	 * Service callback stub, run on a binder thread, so it only hands the record on instead of
	 * touching views; the cast requires the delivered list to be an ArrayList.
	 */
	private adMessageService a_message = new adMessageService.Stub() {
		public void MessageCallback(List<String> msg) throws RemoteException {
			a_message_handler.PostMessage((ArrayList<String>)msg);
		}
	};
	/**
	 * Today's date as year-month-day, set in Init; it goes first in the sector query parameters.
	 */
	private String a_today = "";
	/**
	 * Ids returned by the service, with 0 meaning none held; onStop and CheckAllSector remove only
	 * non-zero ids and reset them to 0.
	 */
	private int a_jci_id = 0, a_sector_id = 0, a_ltrade_id = 0;

	private ArrayList<SectorData> a_slist = new ArrayList<SectorData>(); // sector data
	private long a_smax = 0; // maximal tval sector
	private boolean a_sflag = false; // sector running
	private boolean a_sort_mode = false; // toggles the sort direction

	/**
	 * All four comparators read a_sort_mode at compare time, so the flag must be set before the
	 * sort runs.
	 */
	private adComparator a_sct_comp = new adComparator(0);
	private adComparator a_tval_comp = new adComparator(1);
	private adComparator a_pchg_comp = new adComparator(2);
	private adComparator a_fnval_comp = new adComparator(3);
	
	/**
	 * Previous close, high and low of the COMPOSITE index; ProcessJCIMessage widens them so that
	 * high is at least prev and low at most prev.
	 */
	private float a_jci_prev = 0, a_jci_hi = 0, a_jci_low = 0;
	private int a_idx = 0;
	private long a_reg_val = 0;
	/**
	 * Number of sector index messages since the last onStart or ClearAll; CheckAllSector drops the
	 * sector command when it reaches ten.
	 */
	private int a_csect = 0;
	/**
	 * Set by the end record of the buy/sell query. Until then live trades leave the buy/sell
	 * totals alone, because the query records overwrite those totals and would discard anything
	 * added earlier.
	 */
	private boolean a_fdbs_flag = false;
	/**
	 * Set by the end record of the market summary query, for the same reason, before trades may
	 * add to the regular and negotiated board totals.
	 */
	private boolean a_ms_flag = false;
	private int a_join_gen = 0; // guarded by this; changes on every start and stop
	
	/**
	 * Sorts a_slist in place by column c and redraws the chart. A c outside 0 to 3 returns without
	 * sorting or redrawing; the dialog only offers 0 to 3.
	 */
	private void SortingSectorData(int c) {
		switch(c) {
		case 0: // sector
			Collections.sort(a_slist, a_sct_comp);
			break;
		case 1: // val
			Collections.sort(a_slist, a_tval_comp);
			break;
		case 2: // %chg
			Collections.sort(a_slist, a_pchg_comp);
			break;
		case 3: // FN value
			Collections.sort(a_slist, a_fnval_comp);
			break;
			default:
				return;
		}
		a_sview.invalidate();
	}

	/**
	 * The activity itself becomes the touch listener of the main layout, then Init builds the rest
	 * of the screen.
	 */
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.market_statistic_layout_v2);
		LinearLayout ll = (LinearLayout)findViewById(R.id.LL_MSL_MAIN);
		if(ll != null) ll.setOnTouchListener(this);
		Init();
	}

	/**
	 * Builds the chart view and adds it to the chart layout, starts the service if it is not
	 * running, finds every text view, records today's date, registers the window id and zeroes the
	 * texts. ClearAll must come after the lookups because it skips views that are still null.
	 */
	private void Init() {
		a_sview = new SectorView(this);
		a_sview.setOnClickListener(a_click);
		LinearLayout ll = (LinearLayout)findViewById(R.id.LL_MSL_CHART);
		if(ll != null) ll.addView(a_sview);
		// register to service
		if(!GetServiceStatus()) (new StartService(true)).start();
		a_jci = (TextView)findViewById(R.id.TV_MSL_JCI_VAL);
		a_udf = (ImageView)findViewById(R.id.IV_MSL_UP_DOWN_FLAT);
		a_chg = (TextView)findViewById(R.id.TV_MSL_JCI_CHG);
		a_prev = (TextView)findViewById(R.id.TV_MSL_JCI_PREV);
		a_high = (TextView)findViewById(R.id.TV_MSL_JCI_HIGH);
		a_chigh = (TextView)findViewById(R.id.TV_MSL_JCI_CHIGH);
		a_pchg = (TextView)findViewById(R.id.TV_MSL_JCI_PCHG);
		a_open = (TextView)findViewById(R.id.TV_MSL_JCI_OPEN);
		a_low = (TextView)findViewById(R.id.TV_MSL_JCI_LOW);
		a_clow = (TextView)findViewById(R.id.TV_MSL_JCI_CLOW);
		a_adv = (TextView)findViewById(R.id.TV_MSL_ADV);
		a_dec = (TextView)findViewById(R.id.TV_MSL_DEC);
		a_uchg = (TextView)findViewById(R.id.TV_MSL_UCHG);
		a_utrd = (TextView)findViewById(R.id.TV_MSL_UTRD);
		a_regval = (TextView)findViewById(R.id.TV_MSL_REG_VAL);
		a_regvol = (TextView)findViewById(R.id.TV_MSL_REG_VOL);
		a_regfreq = (TextView)findViewById(R.id.TV_MSL_REG_FREQ);
		a_crossval = (TextView)findViewById(R.id.TV_MSL_CROSS_VAL);
		a_crossvol = (TextView)findViewById(R.id.TV_MSL_CROSS_VOL);
		a_crossfreq = (TextView)findViewById(R.id.TV_MSL_CROSS_FREQ);
		a_negval = (TextView)findViewById(R.id.TV_MSL_NEG_VAL);
		a_negvol = (TextView)findViewById(R.id.TV_MSL_NEG_VOL);
		a_negfreq = (TextView)findViewById(R.id.TV_MSL_NEG_FREQ);
		a_cashval = (TextView)findViewById(R.id.TV_MSL_CASH_VAL);
		a_cashvol = (TextView)findViewById(R.id.TV_MSL_CASH_VOL);
		a_cashfreq = (TextView)findViewById(R.id.TV_MSL_CASH_FREQ);
		a_tval = (TextView)findViewById(R.id.TV_MSL_TOTAL_VAL);
		a_tvol = (TextView)findViewById(R.id.TV_MSL_TOTAL_VOL);
		a_tfreq = (TextView)findViewById(R.id.TV_MSL_TOTAL_FREQ);
		a_fbval = (TextView)findViewById(R.id.TV_MSL_FB_VAL);
		a_fbvol = (TextView)findViewById(R.id.TV_MSL_FB_VOL);
		a_fbfreq = (TextView)findViewById(R.id.TV_MSL_FB_FREQ);
		a_fsval = (TextView)findViewById(R.id.TV_MSL_FS_VAL);
		a_fsvol = (TextView)findViewById(R.id.TV_MSL_FS_VOL);
		a_fsfreq = (TextView)findViewById(R.id.TV_MSL_FS_FREQ);
		a_ftval = (TextView)findViewById(R.id.TV_MSL_FT_VAL);
		a_ftvol = (TextView)findViewById(R.id.TV_MSL_FT_VOL);
		a_ftfreq = (TextView)findViewById(R.id.TV_MSL_FT_FREQ);
		a_fnval = (TextView)findViewById(R.id.TV_MSL_FN_VAL);
		a_fnvol = (TextView)findViewById(R.id.TV_MSL_FN_VOL);
		a_fnfreq = (TextView)findViewById(R.id.TV_MSL_FN_FREQ);
		// Formats the device's current time in the default time zone; the result goes into the
		// sector query, so a screen left open past midnight keeps the date it was created with.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		long time = System.currentTimeMillis();
		a_today = sdf.format(time);
		// sector chart hidden until its data is complete
		a_sview.setVisibility(View.GONE);
		a_pbar = (ProgressBar)findViewById(R.id.PB_MSL_INDETERMINATE);
		InitMenuBar(R.id.VS_MSL_DEFAULT_MENU);
		// Uses the same id that GetWindowID returns; the two must stay equal.
		SaveAct(this, 35651618);
		ClearAll();
	}

    /**
     * The generation is raised under the lock before the thread is built, and JoinToService
     * captures it in its field initializer, which runs on this thread during construction. a_csect
     * is reset so that sector counting starts over for the new registration.
     */
    public void onStart() {
    	super.onStart();
    	// join to main service
    	synchronized (this) { ++a_join_gen; }
    	a_csect = 0;
    	JoinToService j = new JoinToService();
    	j.start();
    }

    /**
     * Raising the generation under the same lock the join thread holds while registering means one
     * of two things: either the thread finishes registering first and its ids are removed here, or
     * it sees a changed generation and registers nothing. Only ids that are held are removed, and
     * each is reset to 0. A RemoteException is swallowed.
     */
    public void onStop() {
    	synchronized (this) {
    	++a_join_gen;
    	try {
			if(a_main_service != null) {
				if(a_jci_id != 0) {
					a_main_service.RemoveCommand(a_jci_id);
					a_jci_id = 0;
				}
				if(a_sector_id != 0) {
					a_main_service.RemoveCommand(a_sector_id);
					a_sector_id = 0;
				}
				if(a_ltrade_id != 0) {
					a_main_service.UnRegisterLiveTradeMessage(a_ltrade_id);
					a_ltrade_id = 0;
				}
			}
		} catch (RemoteException e) {}
    	}
    	super.onStop();
    }
    
	@Override
	protected int GetWindowID() {
		return 35651618;
	}
	
	/**
	 * Puts "0" into every view that exists and resets the sector counter. It does not clear
	 * a_slist, a_smax or the adGlobal totals.
	 */
	private void ClearAll() {
		if(a_jci != null) a_jci.setText("0");
		if(a_chg != null) a_chg.setText("0");
		if(a_prev != null) a_prev.setText("0");
		if(a_high != null) a_high.setText("0");
		if(a_chigh != null) a_chigh.setText("0");
		if(a_pchg != null) a_pchg.setText("0");
		if(a_open != null) a_open.setText("0");
		if(a_low != null) a_low.setText("0");
		if(a_clow != null) a_clow.setText("0");
		if(a_adv != null) a_adv.setText("0");
		if(a_dec != null) a_dec.setText("0");
		if(a_uchg != null) a_uchg.setText("0");
		if(a_utrd != null) a_utrd.setText("0");
		if(a_tval != null) a_tval.setText("0");
		
		if(a_regval != null) a_regval.setText("0");
		if(a_regvol != null) a_regvol.setText("0");
		if(a_regfreq != null) a_regfreq.setText("0");
		
		if(a_crossval != null) a_crossval.setText("0");
		if(a_crossvol != null) a_crossvol.setText("0");
		if(a_crossfreq != null) a_crossfreq.setText("0");
		
		if(a_negval != null) a_negval.setText("0");
		if(a_negvol != null) a_negvol.setText("0");
		if(a_negfreq != null) a_negfreq.setText("0");
		
		if(a_cashval != null) a_cashval.setText("0");
		if(a_cashvol != null) a_cashvol.setText("0");
		if(a_cashfreq != null) a_cashfreq.setText("0");
		
		if(a_tval != null) a_tval.setText("0");
		if(a_tvol != null) a_tvol.setText("0");
		if(a_tfreq != null) a_tfreq.setText("0");
		
		if(a_fbval != null) a_fbval.setText("0");
		if(a_fbvol != null) a_fbvol.setText("0");
		if(a_fbfreq != null) a_fbfreq.setText("0");
		
		if(a_fsval != null) a_fsval.setText("0");
		if(a_fsvol != null) a_fsvol.setText("0");
		if(a_fsfreq != null) a_fsfreq.setText("0");
		
		if(a_ftval != null) a_ftval.setText("0");
		if(a_ftvol != null) a_ftvol.setText("0");
		if(a_ftfreq != null) a_ftfreq.setText("0");
		
		if(a_fnval != null) a_fnval.setText("0");
		if(a_fnvol != null) a_fnvol.setText("0");
		if(a_fnfreq != null) a_fnfreq.setText("0");
		
		a_csect = 0;
	}

	/**
	 * Dispatches on the first character of the header field: 'E' goes to index records, 'B' to
	 * live trades and 'G' to query results. Query results need more than four fields and are
	 * routed by the first character of their CMD field; other headers and commands are ignored.
	 * Each query handler treats a record longer than four fields but shorter than its full record
	 * LENGTH as that query's end marker.
	 */
	protected void BroadcastMessage(ArrayList<String> al) {
		if(al.size() >= 1) {
			char rth = al.get(adDefaultPacketRecord.RECORD_TYPE_HEADER).charAt(0);
			switch (rth) {
				case 'E': // JCI
					ProcessJCIMessage(al);
					break;
				case 'B': // live trade
					ProcessTradeMessage(al);
					break;
				case 'G': // query result
					if(al.size() > 4) {
						if(al.get(adQueryBody.CMD).charAt(0) == 'h') 
							ProcessFDBuySellQuery(al);
						else if(al.get(adQueryBody.CMD).charAt(0) == 'g') 
							ProcessMarketSummaryQuery(al);
						else if(al.get(adQueryBody.CMD).charAt(0) == 'i')
							ProcessStockLastPriceQuery(al);
						else if(al.get(adQueryBody.CMD).charAt(0) == '\u009e')
							ProcessSectorChartQuery(al);
					}
					break;
			}
		}
	}
	
	/**
	 * An end record sets a_sflag, sorts by value in the current a_sort_mode, hides the progress
	 * bar and shows the chart. A data record is merged into a_slist by sector code. If parsing
	 * fails, the values parsed before the failure are kept and the rest stay 0, and the row is
	 * still stored.
	 */
	private void ProcessSectorChartQuery(ArrayList<String> al) {
		int len = al.size(), prev = 0, close = 0;
		long tval = 0, fnval = 0;
		float pchg = 0f;
		String sect = "";
		if(len > 4 && len < adSectorChartRecord.LENGTH) {
			a_sflag = true;
			Collections.sort(a_slist, a_tval_comp);
			if(a_pbar != null) a_pbar.setVisibility(View.GONE);
			if(a_sview != null) {
				a_sview.setVisibility(View.VISIBLE);
				a_sview.invalidate();
			}
		} else {
			sect = al.get(adSectorChartRecord.CODE);
			try {
				tval = (long)Double.parseDouble(al.get(adSectorChartRecord.TVAL));
				long fbval = (long)Double.parseDouble(al.get(adSectorChartRecord.VALFB));
				long fsval = (long)Double.parseDouble(al.get(adSectorChartRecord.VALFS));
				// Foreign buy minus foreign sell: buy 1000 and sell 400 give 600.
				fnval = fbval - fsval;
				int chg = close - prev;
				pchg = chg == 0 ? 0f : ((float)chg / prev * 100f);
			} catch (Exception e) {}
			AddUpdateSectorData(sect, tval, fnval, pchg);
		}
	}
	
	/**
	 * Merges one sector row by case-insensitive code, so rows from this query and from index
	 * messages (AddPChgSectorData) land in the same entry. Only tval and fnval are written here;
	 * pchg comes from AddPChgSectorData. a_smax only grows, which keeps bar scales from shrinking
	 * between updates.
	 */
	private void AddUpdateSectorData(String sect,long tval,long fnval, float pchg) {
		int idx = FindSectorData(sect);
		if(idx == -1) {
			SectorData sd = new SectorData();
			sd.sect = sect;
			sd.tval = tval;
			sd.fnval = fnval;
			a_slist.add(sd);
		} else {
			a_slist.get(idx).sect = sect;
			a_slist.get(idx).tval = tval;
			a_slist.get(idx).fnval = fnval;
		}
		if(a_smax < tval) a_smax = tval;
	}
	
	/**
	 * Linear scan that returns the first row whose code matches ignoring case, or -1 if none
	 * matches.
	 */
	private int FindSectorData(String sect) {
		int sz = a_slist.size();
		for(int i = 0;i < sz; ++i) if(a_slist.get(i).sect.compareToIgnoreCase(sect) == 0) return i;
		return -1;
	}

	/**
	 * Stores the percentage change from an index message, creating a row with tval and fnval at 0
	 * when the sector has not arrived from the chart query yet.
	 */
	private void AddPChgSectorData(String sect, float pchg) {
		int idx = FindSectorData(sect);
		if(idx == -1) {
			SectorData sd = new SectorData();
			sd.sect = sect;
			sd.pchg = pchg;
			a_slist.add(sd);
		} else {
			a_slist.get(idx).sect = sect;
			a_slist.get(idx).pchg = pchg;
		}
	}
	
	/**
	 * An end record resets a_idx and sets a_fdbs_flag. A data record has no try block, so a field
	 * that fails to parse throws out of this method. Type "F" stores buy figures in the fb totals
	 * and sell figures in the fb..2 totals; type "D" stores sell figures in fs and buy figures in
	 * fs..2. Each adGlobal write sits inside the null check of its view, so a missing view also
	 * leaves its total unchanged.
	 */
	private void ProcessFDBuySellQuery(ArrayList<String> al) {
		int max = al.size();
		if(max > 4 && max < adFDBuySellRecord.LENGTH) { 
			a_idx = 0;
			a_fdbs_flag = true;
		} else {
			type = al.get(adFDBuySellRecord.TYPE);
			bval = (long)Double.parseDouble(al.get(adFDBuySellRecord.BUY_VAL));
			sval = (long)Double.parseDouble(al.get(adFDBuySellRecord.SELL_VAL));
			bvol = (long)Double.parseDouble(al.get(adFDBuySellRecord.BUY_VOL)) / adGlobal.LOT;
			svol = (long)Double.parseDouble(al.get(adFDBuySellRecord.SELL_VOL)) / adGlobal.LOT;
			bfreq = (long)Double.parseDouble(al.get(adFDBuySellRecord.BUY_FREQ));
			sfreq = (long)Double.parseDouble(al.get(adFDBuySellRecord.SELL_FREQ));
			if(type.compareToIgnoreCase("F") == 0) {
				if(a_fbval != null) {
					adGlobal.fbval = bval;
					adGlobal.fbval2 = sval;
					a_fbval.setText(adGlobal.format_text.DigitGrouping(String.valueOf(adGlobal.fbval), 1, false, true));
					a_fbval.setTextColor(-3958421);
				}
				if(a_fbvol != null) {
					adGlobal.fbvol = bvol;
					adGlobal.fbvol2 = svol;
					a_fbvol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(adGlobal.fbvol), 1, false, true));
					a_fbvol.setTextColor(-3958421);
				}
				if(a_fbfreq != null) {
					adGlobal.fbfreq = bfreq;
					adGlobal.fbfreq2 = sfreq;
					a_fbfreq.setText(adGlobal.format_text.DigitGrouping(String.valueOf(adGlobal.fbfreq), 1, false, true));
					a_fbfreq.setTextColor(-3958421);
				}
			} else if(type.compareToIgnoreCase("D") == 0) {
				if(a_fsval != null) {
					adGlobal.fsval = sval;
					adGlobal.fsval2 = bval;
					// The a_fs views show the fb..2 totals, here and in ProcessTradeMessage alike.
					a_fsval.setText(adGlobal.format_text.DigitGrouping(String.valueOf(adGlobal.fbval2), 1, false, true));
					a_fsval.setTextColor(-3958421);
				}
				if(a_fsvol != null) {
					adGlobal.fsvol = svol;
					adGlobal.fsvol2 = bvol;
					a_fsvol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(adGlobal.fbvol2), 1, false, true));
					a_fsvol.setTextColor(-3958421);
				}
				if(a_fsfreq != null) {
					adGlobal.fsfreq = sfreq;
					adGlobal.fsfreq2 = bfreq;
					a_fsfreq.setText(adGlobal.format_text.DigitGrouping(String.valueOf(adGlobal.fbfreq2), 1, false, true));
					a_fsfreq.setTextColor(-3958421);
				}
			}
			// Combined figure for the F side: buys plus sells, floored at 0. Example: fbval 600
			// and fbval2 400 give ftval 1000.
			long tmp = 0;
			tmp = adGlobal.fbval2 + adGlobal.fbval;
			ftval = tmp > 0 ? tmp : 0;
			
			tmp = adGlobal.fbvol2 + adGlobal.fbvol;
			ftvol = tmp > 0 ? tmp : 0;
			
			tmp = adGlobal.fbfreq2 + adGlobal.fbfreq;
			ftfreq = tmp > 0 ? tmp : 0;
			
			fnval = adGlobal.fsval - adGlobal.fsval2;
			fnvol = adGlobal.fsvol - adGlobal.fsvol2;
			fnfreq = adGlobal.fsfreq - adGlobal.fsfreq2;
			long tval, tvol, tfreq;
			float f;
			// tval is half the sum of all four totals, since each trade is counted once on its buy
			// side and once on its sell side. The share halves again because ftval also counts
			// both sides. Example: fbval 600, fbval2 400, fsval 1400, fsval2 1600 sum to 4000, so
			// tval is 2000, and f = 1000 / 2000 * 100 / 2 = 25%.
			if(a_ftval != null) {
				tmp = adGlobal.fbval + adGlobal.fbval2 + adGlobal.fsval + adGlobal.fsval2;
				tval = tmp > 0 ? (tmp / 2) : 0;
				f = 0f;
				f = ftval == 0 ? 0f : (((float)ftval / tval) * 100f) / 2;
				a_ftval.setText(adGlobal.format_text.DigitGrouping(String.valueOf(f), 1, false, true) + "%");
				a_ftval.setTextColor(-3958421);
			}
			if(a_ftvol != null) {
				tmp = adGlobal.fbvol + adGlobal.fbvol2 + adGlobal.fsvol + adGlobal.fsvol2;
				tvol = tmp > 0 ? (tmp / 2) : 0;
				f = 0f;
				f = ftvol == 0 ? 0f : (((float)ftvol / tvol) * 100f) / 2;
				a_ftvol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(f), 1, false, true) + "%");
				a_ftvol.setTextColor(-3958421);
			}
			if(a_ftfreq != null) {
				tmp = adGlobal.fbfreq + adGlobal.fsfreq + adGlobal.fbfreq2 + adGlobal.fsfreq2;
				tfreq = tmp > 0 ? (tmp / 2) : 0;
				f = 0f;
				f = ftfreq == 0 ? 0f : (((float)ftfreq / tfreq) * 100f) / 2;
				a_ftfreq.setText(adGlobal.format_text.DigitGrouping(String.valueOf(f), 1, false, true) + "%");
				a_ftfreq.setTextColor(-3958421);
			}
			if(a_fnval != null) {
				a_fnval.setText(adGlobal.format_text.DigitGrouping(String.valueOf(fnval), 1, false, true));
				a_fnval.setTextColor(-3958421);
			}
			if(a_fnvol != null) {
				a_fnvol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(fnvol), 1, false, true));
				a_fnvol.setTextColor(-3958421);
			}
			if(a_fnfreq != null) {
				a_fnfreq.setText(adGlobal.format_text.DigitGrouping(String.valueOf(fnfreq), 1, false, true));
				a_fnfreq.setTextColor(-3958421);
			}
		}
	}

	/**
	 * An end record sets a_ms_flag. For a data record, a parse failure keeps the fields read
	 * before it, leaves the rest at 0 and resets a_reg_val. "RG" and "NG" seed the adGlobal board
	 * totals that live trades add to later, and they do so whether or not the views exist. "TS"
	 * and "TN" are only displayed and never accumulated. Other types are ignored.
	 */
	private void ProcessMarketSummaryQuery(ArrayList<String> al) {
		int len = al.size();
		if(len > 4 && len < adMarketSummaryRecord.LENGTH) {
			a_ms_flag = true;
		} else {
			String type = al.get(adMarketSummaryRecord.TYPE).trim();
			long val = 0, vol = 0, freq = 0;
			try {
				val = (long)Double.parseDouble(al.get(adMarketSummaryRecord.VAL));
				vol = (long)Double.parseDouble(al.get(adMarketSummaryRecord.VOL)) / adGlobal.LOT;
				freq = (long)Double.parseDouble(al.get(adMarketSummaryRecord.FREQ));
			} catch (Exception e) {
				a_reg_val = 0;
			}
			if(type.compareToIgnoreCase("RG") == 0) {
				// The total row is not written here; a_tval, a_tvol and a_tfreq change only when a
				// live trade is processed.
				adGlobal.ms_rval = val; adGlobal.ms_rvol = vol; adGlobal.ms_rfreq = freq;
				if(a_regval != null) {
					a_reg_val = val;
					a_regval.setText(adGlobal.format_text.DigitGrouping(String.valueOf(val), 1, false, true));
					a_regval.setTextColor(-3958421);
				}
				if(a_regvol != null) {
					a_regvol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(vol), 1, false, true));
					a_regvol.setTextColor(-3958421);
				}
				if(a_regfreq != null) {
					a_regfreq.setText(adGlobal.format_text.DigitGrouping(String.valueOf(freq), 1, false, true));
					a_regfreq.setTextColor(-3958421);
				}
			} else if(type.compareToIgnoreCase("TS") == 0) {
				if(a_crossval != null) {
					a_crossval.setText(adGlobal.format_text.DigitGrouping(String.valueOf(val), 1, false, true));
					a_crossval.setTextColor(-3958421);
				}
				if(a_crossvol != null) {
					a_crossvol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(vol), 1, false, true));
					a_crossvol.setTextColor(-3958421);
				}
				if(a_crossfreq != null) {
					a_crossfreq.setText(adGlobal.format_text.DigitGrouping(String.valueOf(freq), 1, false, true));
					a_crossfreq.setTextColor(-3958421);
				}
			} else if(type.compareToIgnoreCase("NG") == 0) {
				adGlobal.ms_nval = val; adGlobal.ms_nvol = vol; adGlobal.ms_nfreq = freq;
				if(a_negval != null) {
					a_negval.setText(adGlobal.format_text.DigitGrouping(String.valueOf(val), 1, false, true));
					a_negval.setTextColor(-3958421);
				}
				if(a_negvol != null) {
					a_negvol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(vol), 1, false, true));
					a_negvol.setTextColor(-3958421);
				}
				if(a_negfreq != null) {
					a_negfreq.setText(adGlobal.format_text.DigitGrouping(String.valueOf(freq), 1, false, true));
					a_negfreq.setTextColor(-3958421);
				}
			} else if(type.compareToIgnoreCase("TN") == 0) {
				if(a_cashval != null) {
					a_cashval.setText(adGlobal.format_text.DigitGrouping(String.valueOf(val), 1, false, true));
					a_cashval.setTextColor(-3958421);
				}
				if(a_cashvol != null) {
					a_cashvol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(vol), 1, false, true));
					a_cashvol.setTextColor(-3958421);
				}
				if(a_cashfreq != null) {
					a_cashfreq.setText(adGlobal.format_text.DigitGrouping(String.valueOf(freq), 1, false, true));
					a_cashfreq.setTextColor(-3958421);
				}
			}
		}
	}
	
	/**
	 * An end record shows the stock statistics; each data record passes its code and last price to
	 * UpdateStockData. The price must parse as an integer, and any failure leaves it at 0 (and the
	 * code at "" if reading the code failed).
	 */
	private void ProcessStockLastPriceQuery(ArrayList<String> al) {
		int max = al.size(), last = 0;
		if(max > 4 && max < adStockLastPriceRecord.LENGTH) {
			DisplayStockStatistic();
		} else {
			String code = "";
			try {
				code = al.get(adStockLastPriceRecord.SEC);
				last = Integer.parseInt(al.get(adStockLastPriceRecord.PRICE));
			} catch (Exception e) { }
			UpdateStockData(code, last);
		}
	}
	
	/**
	 * Fills the four counters in order from the first four entries of GetStockStatistic; with
	 * fewer than four entries nothing changes.
	 */
	private void DisplayStockStatistic() {
		ArrayList<String> al = new ArrayList<String>();
		al = GetStockStatistic();
		if(al.size() >= 4){
			if(a_adv != null) {
				a_adv.setText(al.get(0));
				a_adv.setTextColor(-3958421);
			}
			if(a_dec != null) {
				a_dec.setText(al.get(1));
				a_dec.setTextColor(-3958421);
			}
			if(a_uchg != null) {
				a_uchg.setText(al.get(2));
				a_uchg.setTextColor(-3958421);
			}
			if(a_utrd != null) {
				a_utrd.setText(al.get(3));
				a_utrd.setTextColor(-3958421);
			}
		}
	}
	
	/**
	 * Accepts only full-length records whose header is 'E'. The code must match exactly, with case
	 * counted. COMPOSITE updates the index panel, the ten listed sector codes store their
	 * percentage change, and any other code is ignored.
	 */
	private void ProcessJCIMessage(ArrayList<String> al) {
		String s, code, val, open, prev, chg, pchg, high, low;
		float c = 0, pc = 0;
		int len = al.size();
		if(len >= adJCIIndexRecord.LENGTH && al.get(adJCIIndexRecord.RECORD_TYPE_HEADER).charAt(0) == 'E') {
			s = al.get(adJCIIndexRecord.STIME);
			code = al.get(adJCIIndexRecord.CODE);
			val = al.get(adJCIIndexRecord.LAST);
			open = al.get(adJCIIndexRecord.OPEN);
			prev = al.get(adJCIIndexRecord.PREV);
			chg = al.get(adJCIIndexRecord.CHG);
			pchg = al.get(adJCIIndexRecord.PCHG);
			high = al.get(adJCIIndexRecord.HIGH);
			low = al.get(adJCIIndexRecord.LOW);
			if(code.compareTo("COMPOSITE") == 0) {
				try {
					// Each value is parsed in turn, so a failure keeps the earlier value for this
					// field and every later one in the try block.
					a_jci_prev = Float.parseFloat(prev);
					a_jci_hi = Float.parseFloat(high);
					a_jci_low = Float.parseFloat(low);
				} catch (Exception e) { }
				// Widens the range to include the previous close. Example: prev 7000, high 6980
				// and low 6950 give a_jci_hi 7000, so chigh shows 0 and clow shows -50.
				if(a_jci_hi < a_jci_prev) a_jci_hi = a_jci_prev;
				if(a_jci_low > a_jci_prev) a_jci_low = a_jci_prev;
				
				if(a_jci != null) {
					a_jci.setText(adGlobal.format_text.DigitGrouping(val, 0, false, false));
					a_jci.setTextColor(-3958421);
				}
				c = 0;
				try {
					c = Float.parseFloat(chg);
				} catch (Exception e) { }
				// The arrow follows the sign of the change; a change that does not parse counts as
				// 0 and shows the flat image.
				if(c > 0) {
					if(a_udf != null) a_udf.setBackgroundResource(R.drawable.greenarrow);
				} else if(c < 0) {
					if(a_udf != null) a_udf.setBackgroundResource(R.drawable.redarrow);
				} else {
					if(a_udf != null) a_udf.setBackgroundResource(R.drawable.yellowflat);
				}
				if(a_chg != null) {
					a_chg.setText(adGlobal.format_text.DigitGrouping(chg, 0, true, false));
					a_chg.setTextColor(-3958421);
				}
				if(a_pchg != null) {
					a_pchg.setText(adGlobal.format_text.DigitGrouping(pchg, 2, true, false) + " %");
					a_pchg.setTextColor(-3958421);
				}
				if(a_prev != null) {
					a_prev.setText(adGlobal.format_text.DigitGrouping(prev, 0, false, false));
					a_prev.setTextColor(-3958421);
				}
				if(a_open != null) {
					a_open.setText(adGlobal.format_text.DigitGrouping(open, 0, false, false));
					a_open.setTextColor(-3958421);
				}
				if(a_high != null) {
					a_high.setText(adGlobal.format_text.DigitGrouping(high, 0, false, false));
					a_high.setTextColor(-3958421);
				}
				if(a_chigh != null) {
					s = String.valueOf(a_jci_hi - a_jci_prev);
					a_chigh.setText("(" + adGlobal.format_text.DigitGrouping(s, 0, true, false) + ")");
					a_chigh.setTextColor(-3958421);
				}
				if(a_low != null) {
					a_low.setText(adGlobal.format_text.DigitGrouping(low, 0, false, false));
					a_low.setTextColor(-3958421);
				}
				if(a_clow != null) {
					s = String.valueOf(a_jci_low - a_jci_prev);
					a_clow.setText("(" + adGlobal.format_text.DigitGrouping(s, 0, true, false) + ")");
					a_clow.setTextColor(-3958421);
				}
				
				
			} else if(code.compareTo("AGRI") == 0) {
				// Every sector branch does the same thing: parse the percentage (0 on failure),
				// store it, then count the message.
				pc = 0;
				try {
					pc = Float.parseFloat(pchg);
				} catch (Exception e) { }
				AddPChgSectorData(code, pc);
				CheckAllSector();
			} else if(code.compareTo("MINING") == 0) {
				pc = 0;
				try {
					pc = Float.parseFloat(pchg);
				} catch (Exception e) { }
				AddPChgSectorData(code, pc);
				CheckAllSector();
			} else if(code.compareTo("PROPERTY") == 0) {
				pc = 0;
				try {
					pc = Float.parseFloat(pchg);
				} catch (Exception e) { }
				AddPChgSectorData(code, pc);
				CheckAllSector();
			} else if(code.compareTo("INFRASTRUC") == 0) {
				pc = 0;
				try {
					pc = Float.parseFloat(pchg);
				} catch (Exception e) { }
				AddPChgSectorData(code, pc);
				CheckAllSector();
			} else if(code.compareTo("FINANCE") == 0) {
				pc = 0;
				try {
					pc = Float.parseFloat(pchg);
				} catch (Exception e) { }
				AddPChgSectorData(code, pc);
				CheckAllSector();
			} else if(code.compareTo("TRADE") == 0) {
				pc = 0;
				try {
					pc = Float.parseFloat(pchg);
				} catch (Exception e) { }
				AddPChgSectorData(code, pc);
				CheckAllSector();
			} else if(code.compareTo("MANUFACTUR") == 0) {
				pc = 0;
				try {
					pc = Float.parseFloat(pchg);
				} catch (Exception e) { }
				AddPChgSectorData(code, pc);
				CheckAllSector();
			} else if(code.compareTo("CONSUMER") == 0) {
				pc = 0;
				try {
					pc = Float.parseFloat(pchg);
				} catch (Exception e) { }
				AddPChgSectorData(code, pc);
				CheckAllSector();
			} else if(code.compareTo("BASIC-IND") == 0) {
				pc = 0;
				try {
					pc = Float.parseFloat(pchg);
				} catch (Exception e) { }
				AddPChgSectorData(code, pc);
				CheckAllSector();
			} else if(code.compareTo("MISC-IND") == 0) {
				pc = 0;
				try {
					pc = Float.parseFloat(pchg);
				} catch (Exception e) { }
				AddPChgSectorData(code, pc);
				CheckAllSector();
			}
		}
	}
	
	/**
	 * Counts every sector index message, not distinct sectors, so a repeated code also counts.
	 * From the tenth message on, the sector command is dropped and the chart redrawn. ClearAll
	 * and onStart reset a_csect.
	 */
	private void CheckAllSector() {
		++a_csect;
		// The threshold matches the ten sector codes requested in JoinToService and handled in
		// ProcessJCIMessage. It counts messages, though, so ten updates of a single sector also
		// reach it.
		if(a_csect >= 10) {
			// Uses the same lock as onStop and the join thread, so the sector id cannot be removed
			// twice or replaced while it is being removed.
			synchronized (this) {
			try {
				if(a_main_service != null) {
					if(a_sector_id != 0) {
						a_main_service.RemoveCommand(a_sector_id);
						a_sector_id = 0;
					}
				}
			} catch (RemoteException e) {}
			}
			a_sview.invalidate();
		}
	}
	
	/**
	 * Accepts only full-length records whose header is 'B'. The value is price times the raw
	 * volume, and volumes are divided by adGlobal.LOT when they are added. Example: price 1500 and
	 * volume 2000 add 3,000,000 to the value totals. If the price fails to parse, both value and
	 * volume stay 0; if the volume fails, value and volume are 0.
	 */
	private void ProcessTradeMessage(ArrayList<String> al) {
		long val, vol, price, tmp;
		if(al.size() >= adTradeRecord.LENGTH && al.get(adTradeRecord.RECORD_TYPE_HEADER).charAt(0) == 'B') {
			String bt, st;
			String nrd = al.get(adTradeRecord.BOARD);
			val = vol = 0;
			bt = al.get(adTradeRecord.BUY_TYPE);
			st = al.get(adTradeRecord.SELL_TYPE);
			try {
				price = Long.parseLong(al.get(adTradeRecord.PRICE));
				vol = Long.parseLong(al.get(adTradeRecord.VOL));
				val = price * vol;
			} catch (Exception e) {}
			// Trades add to the buy/sell totals only after the buy/sell query has finished seeding
			// them.
			if(a_fdbs_flag) {
				// update foreign and domestic status: the buyer's type adds to its side's buys, the
				// seller's type to its side's sells (fb.. foreign buys, fb..2 foreign sells, fs..
				// domestic sells, fs..2 domestic buys, as ProcessFDBuySellQuery stores them)
				if(bt.compareTo("D") == 0) {
					adGlobal.fsval2 += val;
					adGlobal.fsvol2 += (vol / adGlobal.LOT);
					adGlobal.fsfreq2 += 1;
					System.out.println("masuk trade");
				}
				if(st.compareTo("D") == 0) {
					adGlobal.fsval += val;
					adGlobal.fsvol += (vol / adGlobal.LOT);
					adGlobal.fsfreq += 1;
				}
				if(bt.compareTo("F") == 0) {
					adGlobal.fbval += val;
					adGlobal.fbvol += (vol / adGlobal.LOT);
					adGlobal.fbfreq += 1;
					a_fbval.setText(adGlobal.format_text.DigitGrouping(String.valueOf(adGlobal.fbval), 1, false, true));
					a_fbval.setTextColor(-3958421);
					
					a_fbvol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(adGlobal.fbvol), 1, false, true));
					a_fbvol.setTextColor(-3958421);
					
					a_fbfreq.setText(adGlobal.format_text.DigitGrouping(String.valueOf(adGlobal.fbfreq), 1, false, true));
					a_fbfreq.setTextColor(-3958421);

				}
				if(st.compareTo("F") == 0) {
					adGlobal.fbval2 += val;
					adGlobal.fbvol2 += (vol / adGlobal.LOT);
					adGlobal.fbfreq2 += 1;
					a_fsval.setText(adGlobal.format_text.DigitGrouping(String.valueOf(adGlobal.fbval2), 1, false, true));
					a_fsval.setTextColor(-3958421);
					
					a_fsvol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(adGlobal.fbvol2), 1, false, true));
					a_fsvol.setTextColor(-3958421);
					
					a_fsfreq.setText(adGlobal.format_text.DigitGrouping(String.valueOf(adGlobal.fbfreq2), 1, false, true));
					a_fsfreq.setTextColor(-3958421);
				}
				
				// Net figure for the F side: buys minus sells. Example: fbval 600 and fbval2 400
				// give 200.
				if(a_fnval != null) {
					fnval = adGlobal.fbval - adGlobal.fbval2;
					a_fnval.setText(adGlobal.format_text.DigitGrouping(String.valueOf(fnval), 1, false, true));
					a_fnval.setTextColor(-3958421);
					System.out.println("masuk nval");
				}
				
				if(a_fnvol != null) {
					fnvol = adGlobal.fbvol - adGlobal.fbvol2;
					a_fnvol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(fnvol), 1, false, true));
					a_fnvol.setTextColor(-3958421);
					System.out.println("masuk nvol");
				}
				
				if(a_fnfreq != null) {
					fnfreq = adGlobal.fbfreq - adGlobal.fbfreq2;
					a_fnfreq.setText(adGlobal.format_text.DigitGrouping(String.valueOf(fnfreq), 1, false, true));
					a_fnfreq.setTextColor(-3958421);
					System.out.println("masuk nfreq");
				}
				
				long tval,tvol,tfreq;
				float f;
				// Same share formula as in ProcessFDBuySellQuery, recomputed after this trade's
				// additions.
				if(a_ftval != null) {
					tmp = adGlobal.fbval + adGlobal.fbval2 + adGlobal.fsval + adGlobal.fsval2;
					tval = tmp > 0 ? (tmp / 2) : 0;
					tmp = adGlobal.fbval2 + adGlobal.fbval;
					ftval = tmp > 0 ? tmp : 0;
					f = 0f;
					f = ftval == 0 ? 0f : (((float)ftval / tval) * 100f) / 2;
					a_ftval.setText(adGlobal.format_text.DigitGrouping(String.valueOf(f), 1, false, true) + "%");
					a_ftval.setTextColor(-3958421);
				}
				
				if(a_ftvol != null) {
					tmp = adGlobal.fbvol + adGlobal.fbvol2 + adGlobal.fsvol + adGlobal.fsvol2;
					tvol = tmp > 0 ? (tmp / 2) : 0;
					tmp = adGlobal.fbvol2 + adGlobal.fbvol;
					ftvol = tmp > 0 ? tmp : 0;
					f = 0f;
					f = ftvol == 0 ? 0f : (((float)ftvol / tvol) * 100f) / 2;
					a_ftvol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(f), 1, false, true) + "%");
					a_ftvol.setTextColor(-3958421);
				}
				
				if(a_ftfreq != null) {
					tmp =  adGlobal.fbfreq + adGlobal.fsfreq + adGlobal.fbfreq2 + adGlobal.fsfreq2;
					tfreq = tmp > 0 ? (tmp / 2) : 0;
					tmp = adGlobal.fbfreq2 + adGlobal.fbfreq;
					ftfreq = tmp > 0 ? tmp : 0;
					f = 0f;
					f = ftfreq == 0 ? 0f : (((float)ftfreq / tfreq) * 100f) / 2;
					a_ftfreq.setText(adGlobal.format_text.DigitGrouping(String.valueOf(f), 1, false, true) + "%");
					a_ftfreq.setTextColor(-3958421);
				}
			}
			
			/**
			 * display market summary
			 */
			
			if(a_ms_flag) {
				// Only the regular and negotiated boards accumulate. A trade on any other board
				// still refreshes the total row, but with unchanged sums.
				if(nrd.compareToIgnoreCase("RG") == 0) {
					adGlobal.ms_rval += val;
					adGlobal.ms_rvol += (vol / adGlobal.LOT);
					adGlobal.ms_rfreq += 1;
					if(a_regval != null) a_regval.setText(adGlobal.format_text.DigitGrouping(String.valueOf(adGlobal.ms_rval), 1, false, true));
					if(a_regvol != null) a_regvol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(adGlobal.ms_rvol), 1, false, true));
					if(a_regfreq != null) a_regfreq.setText(adGlobal.format_text.DigitGrouping(String.valueOf(adGlobal.ms_rfreq), 1, false, true));
				}
				if(nrd.compareToIgnoreCase("NG") == 0) {
					adGlobal.ms_nval += val;
					adGlobal.ms_nvol += (vol / adGlobal.LOT);
					adGlobal.ms_nfreq += 1;
					if(a_negval != null) a_negval.setText(adGlobal.format_text.DigitGrouping(String.valueOf(adGlobal.ms_nval), 1, false, true));
					if(a_negvol != null) a_negvol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(adGlobal.ms_nvol), 1, false, true));
					if(a_negfreq != null) a_negfreq.setText(adGlobal.format_text.DigitGrouping(String.valueOf(adGlobal.ms_nfreq), 1, false, true));
				}
				
				// The total row is regular plus negotiated only; the TS and TN figures from the
				// summary query are not part of it.
				if(a_tval != null) {
					adGlobal.ms_tval = adGlobal.ms_rval + adGlobal.ms_nval;
					a_tval.setText(adGlobal.format_text.DigitGrouping(String.valueOf(adGlobal.ms_tval), 1, false, true));
					a_tval.setTextColor(-3958421);
				}
				if(a_tvol != null) {
					adGlobal.ms_tvol = adGlobal.ms_rvol + adGlobal.ms_nvol;
					a_tvol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(adGlobal.ms_tvol), 1, false, true));
					a_tvol.setTextColor(-3958421);
				}
				if(a_tfreq != null) {
					adGlobal.ms_tfreq = adGlobal.ms_rfreq + adGlobal.ms_nfreq;
					a_tfreq.setText(adGlobal.format_text.DigitGrouping(String.valueOf(adGlobal.ms_tfreq), 1, false, true));
					a_tfreq.setTextColor(-3958421);
				}
			}
		}
	}
	
	/**
	 * Raw Comparator over SectorData that casts both arguments. Its column is fixed at
	 * construction, and its direction comes from a_sort_mode at each call. For the sector column,
	 * false gives A to Z; for the numeric columns, false gives descending order. Equal keys return
	 * 0, and Collections.sort is stable, so ties keep their previous order.
	 */
	private class adComparator implements Comparator {
		private int col = 0;
		
		public adComparator(int c) {
			col = c;
		}

		public int compare(Object arg0, Object arg1) {
			SectorData sd0 = (SectorData) arg0;
			SectorData sd1 = (SectorData) arg1;
			int i = 0;
			switch(col) {
			case 0: // sector
				i = a_sort_mode ? sd1.sect.compareToIgnoreCase(sd0.sect) : sd0.sect.compareToIgnoreCase(sd1.sect);
				break;
			case 1: // val
				if(a_sort_mode) { // ascending
					if(sd0.tval > sd1.tval) i = 1;
					else if(sd0.tval < sd1.tval) i = -1;
					else i = 0;
				} else { // descending
					if(sd1.tval > sd0.tval) i = 1;
					else if(sd1.tval < sd0.tval) i = -1;
					else i = 0;
				} 
				break;
			case 2: // %chg
				if(a_sort_mode) { // ascending
					if(sd0.pchg > sd1.pchg) i = 1;
					else if(sd0.pchg < sd1.pchg) i = -1;
					else i = 0;
				} else { // descending
					if(sd1.pchg > sd0.pchg) i = 1;
					else if(sd1.pchg < sd0.pchg) i = -1;
					else i = 0;
				} 
				break;
			case 3: // FN Value
				if(a_sort_mode) { // ascending
					if(sd0.fnval > sd1.fnval) i = 1;
					else if(sd0.fnval < sd1.fnval) i = -1;
					else i = 0;
				} else { // descending
					if(sd1.fnval > sd0.fnval) i = 1;
					else if(sd1.fnval < sd0.fnval) i = -1;
					else i = 0;
				}
				break;
			}
			return i;
		}
	}
	
	/**
	 * One chart row per sector code. tval and fnval come from the sector chart query and pchg from
	 * index messages, and each stays at its default 0 until its source arrives.
	 */
	private class SectorData {
		String sect;
		long tval, fnval;
		float pchg;
	}

	/**
	 * Captures the generation when it is built, then polls the service about once a second for up
	 * to 121 seconds, asking StartService to start it again every 20 polls. Next it polls login
	 * every 2 seconds for up to 120 tries. It registers only if login succeeded and no start or
	 * stop has happened since it was built. The exit_flag of the application ends it at either
	 * wait.
	 */
	private class JoinToService extends Thread {
		private final int gen = a_join_gen;
		public void run() {
			int count = 0;
			while (!GetServiceStatus()) {
				if (((adMainApplication)getApplication()).exit_flag) return;
				if (count > 120) break;
				try {
					Thread.sleep(1000);
					++count;
					if (count % 20 == 0) (new StartService(true)).start();
				} catch (InterruptedException e) {}
			}
			// If the service still is not up after the wait, this may be null, and nothing is
			// requested.
			a_main_service = GetMainService();
			if (a_main_service != null) {
				try {
					boolean status;
					// waiting for login success
					count = 0;
					while (true) {
						status = a_main_service.GetUserLoginStatus();
						if (status) break;
						if (((adMainApplication)getApplication()).exit_flag) return;
						Thread.sleep(2000);
						if (++count >= 120) break;
					}
					if (status) {
						synchronized (adMarketStatisticV3.this) {
						if (gen != a_join_gen) return;
						// Drops a JCI command that is still held, so the screen never keeps two.
						if (a_jci_id != 0) a_main_service.RemoveCommand(a_jci_id);
						ArrayList<String> al = new ArrayList<String>();
						a_main_service.RequestQuery(a_message, 1, al);
						a_main_service.RequestQuery(a_message, 7, null);
						a_jci_id = a_main_service.RequestCommand(a_message, COMPOSITE, null);
						int idx = 0;
						// The list is reused: today's date first, then the same ten sector codes
						// that ProcessJCIMessage recognises.
						al.clear();
						al.add(idx++, a_today);
						al.add(idx++, "AGRI");
						al.add(idx++, "MINING");
						al.add(idx++, "PROPERTY");
						al.add(idx++, "INFRASTRUC");
						al.add(idx++, "FINANCE");
						al.add(idx++, "TRADE");
						al.add(idx++, "MANUFACTUR");
						al.add(idx++, "CONSUMER");
						al.add(idx++, "BASIC-IND");
						al.add(idx++, "MISC-IND");
						a_main_service.RequestQuery(a_message, 18, al);
						al.clear();
						al.add("*");
						a_ltrade_id = a_main_service.RegisterLiveTradeMessage(a_message, al);
						// The sector command is requested last; CheckAllSector removes it after
						// ten sector index messages.
						a_sector_id = a_main_service.RequestCommand(a_message, SECTOR, null);
						}
					}
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Draws a horizontal bar chart with row 0 at the bottom and each row stacked above the last.
	 * Its layout is sized for ten rows: BHEIGHT = (MHEIGHT - 10 * PADDING) / 10. Example: a view
	 * 316 pixels high gives HEIGHT 300, MHEIGHT 300 - 42 = 258 and BHEIGHT (258 - 50) / 10 = 20.8.
	 */
	private class SectorView extends View {
		private Paint a_paint = new Paint();
		/**
		 * Fixed margins and paddings in pixels; WIDTH, HEIGHT, MWIDTH, MHEIGHT and BHEIGHT are
		 * recomputed on every draw, so size changes are picked up.
		 */
		private float WIDTH = 0, HEIGHT = 0, LBORDER = 90, BBORDER = 20, TBORDER = 2, RBORDER = 2,
				MWIDTH = 0, MHEIGHT = 0, PADDING = 5, BHEIGHT = 0, TPADDING = 20, RPADDING = 20;
		
		public SectorView(Context c) {
			super(c);
		}
		
		protected void onDraw(Canvas c) {
			WIDTH = getWidth() - 6;
			HEIGHT = getHeight() - 16;
			MWIDTH = WIDTH - (LBORDER + RBORDER + RPADDING);
			MHEIGHT = HEIGHT - (TBORDER + BBORDER + TPADDING);
			BHEIGHT = (MHEIGHT - (PADDING * 10)) / 10;
			// Nothing is drawn until the sector query end record has set a_sflag.
			if(a_sflag) {
				DrawXAxis(c); // draw axis x
				DrawYAxis(c); // draw yaxis y
				DrawVal(c); // draw value
			}
		}
		
		/**
		 * Draws the vertical axis line at x = LBORDER, from just below the top border down to the
		 * baseline.
		 */
		private void DrawXAxis(Canvas c) {
			float x = 0, y0 = 0, y1 = 0;
			x = LBORDER;
			y0 = TBORDER + PADDING;
			y1 = HEIGHT - BBORDER;
			Paint p = a_paint;
			p.reset();
			p.setColor(Color.GRAY);
			p.setStrokeWidth(2.0f);
			c.drawLine(x, y0, x, y1, p);
		}
		
		/**
		 * Draws the horizontal baseline from LBORDER to the right edge, less RBORDER and PADDING.
		 */
		private void DrawYAxis(Canvas c) {
			float x0 = 0, x1 = 0, y = 0;
			x0 = LBORDER;
			x1 = WIDTH - (RBORDER + PADDING);
			y = HEIGHT - BBORDER;
			Paint p = a_paint;
			p.reset();
			p.setColor(Color.GRAY);
			p.setStrokeWidth(2.0f);
			c.drawLine(x0, y, x1, y, p);
		}
		
		/**
		 * For each row, draws the tval bar and then the fnval bar over the same rectangle, so the
		 * net bar covers the left part of the total bar. The net bar's length uses the absolute
		 * value and its sign picks the colour. Row placement example with HEIGHT 300 and BHEIGHT
		 * 20.8: row 0 spans 254.2 to 275 and row 1 spans 228.4 to 249.2.
		 */
		private void DrawVal(Canvas c) {
			Paint p = a_paint;
			float bottom, top, left;
			left = LBORDER + PADDING;
			for(int i = 0;i < a_slist.size(); ++i) {
				bottom = HEIGHT - (i * (BHEIGHT + PADDING)) - BBORDER - PADDING;
				top = bottom - BHEIGHT;
				long tval = a_slist.get(i).tval, fnval = 0;
				float right0 = ConvertDataToX(tval); // right0 = right for tval (bottom bar)
				p.reset();
				p.setColor(-1078498);
				p.setStrokeWidth(1.0f);
				c.drawRect(left, top, right0, bottom, p); // draw total val sector bar (bottom bar)
				p.reset();
				p.setStrokeWidth(1.0f);
				fnval = a_slist.get(i).fnval;
				if(fnval > 0) p.setColor(-12995254); // + (plus) = green | otherwise red
				else p.setColor(-1048536);
				float right1 = ConvertDataToX(Math.abs(fnval)); // right 1 = right for nval (top bar)
				c.drawRect(left, top, right1, bottom, p); // draw total fnval sector (top bar)
				float y = bottom - (BHEIGHT / 2);
				YAxisLegend(c, i, y); // draw yaxis legend
				ValBarLegend(c, tval, right0, y); // draw total val of sector
				FNValBarLegend(c, fnval, right1, y); // draw fnval bar legend
			}
			XAxisLegend(c); // draw xaxis legend
		}
		
		/**
		 * Labels the net bar just right of its end, with the signed value.
		 */
		private void FNValBarLegend(Canvas c, long fnval, float x, float y) {
			Paint p = a_paint;
			float l = 5;
			String s = adGlobal.format_text.DigitGrouping(String.valueOf(fnval), 1, false, true);
			p.reset();
			p.setTypeface(adGlobal.type_face);
			p.setTextSize(12);
			p.setColor(Color.BLACK);
			p.setTextAlign(Align.LEFT);
			c.drawText(s, x + l, y + 5, p);
		}
		
		/**
		 * Labels the total bar. Bars shorter than 4/7 of a_smax (integer division) get a grey
		 * label outside their end; longer bars get a black label inside, right-aligned. Example:
		 * with a_smax 7000 the limit is 4000, so 3000 is labelled outside and 5000 inside.
		 */
		private void ValBarLegend(Canvas c, long val, float x, float y) {
			Paint p = a_paint;
			float l = 5;
			long min = 4 * a_smax / 7;
			String s = adGlobal.format_text.DigitGrouping(String.valueOf(val), 1, false, true);
			p.reset();
			p.setTypeface(adGlobal.type_face);
			p.setTextSize(12);
			if(min > val) {
				p.setColor(Color.LTGRAY);
				p.setTextAlign(Align.LEFT);
				c.drawText(s, x + l, y + 5, p);
			} else {
				p.setColor(Color.BLACK);
				p.setTextAlign(Align.RIGHT);
				c.drawText(s, x - l, y + 5, p);
			}
		}
		
		/**
		 * Draws a tick on the axis, the row's percentage change right-aligned left of the axis,
		 * and the first four characters of the sector code at x = 5. A code shorter than four
		 * characters would make substring throw; AGRI, the shortest requested code, is exactly
		 * four.
		 */
		private void YAxisLegend(Canvas c, int i, float y) {
			Paint p = a_paint;
			float x = LBORDER, l = 5;
			p.reset();
			p.setColor(Color.GRAY);
			p.setStrokeWidth(1.0f);
			c.drawLine(x - l, y, x, y, p);
			p.reset();
			p.setColor(-3958421);
			String s = adGlobal.format_text.DigitGrouping(String.valueOf(a_slist.get(i).pchg), 2, true, false) + "%";
			p.setTypeface(adGlobal.type_face);
			p.setTextSize(12);
			p.setTextAlign(Align.RIGHT);
			c.drawText(s, x - (2 * l), y + 5, p);
			p.setTextAlign(Align.LEFT);
			s = a_slist.get(i).sect.substring(0, 4);
			c.drawText(s, 5, y + 5, p);
		}

		/**
		 * Labels five ticks at 0, a_smax/5, up to 4*a_smax/5. Example: a_smax 1000 gives ticks at
		 * 0, 200, 400, 600 and 800. It returns when a_smax is below 5, where the integer step
		 * would be 0.
		 */
		private void XAxisLegend(Canvas c) {
			Paint p = a_paint;
			long x1 = 0, incr = a_smax / 5;
			if(a_smax < 5) return;
			float x0 = 0, y0 = 0, y1 = 0;
			y0 = HEIGHT - BBORDER;
			y1 = y0 + 5;
			for(int i = 0;i < 5; ++i) {
				x0 = ConvertDataToX(x1); // xin current val > x0 out
				if(x1 < a_smax) {
					p.reset();
					p.setColor(Color.GRAY);
					p.setStrokeWidth(0.0f);
					c.drawLine(x0, y0, x0, y1, p);
					p.reset();
					p.setColor(-3958421);
					String val = adGlobal.format_text.DigitGrouping(String.valueOf(x1), 1, false, true);
					p.setTypeface(adGlobal.type_face);
					p.setTextSize(12);
					p.setTextAlign(Align.CENTER);
					c.drawText(val, x0, y1 + 15, p);
					x1 += incr;
				}
			}
		}
		
		/**
		 * Maps 0 to a_smax linearly onto LBORDER + PADDING through LBORDER + PADDING + MWIDTH.
		 * Example: with a_smax 1000 and MWIDTH 400, a value of 250 lands 100 pixels right of the
		 * start. When a_smax is 0 every value maps to the start, which avoids dividing by zero.
		 */
		private float ConvertDataToX(long x) {
			float left = LBORDER + PADDING;
			if(a_smax != 0) left += ((float)x / a_smax) * MWIDTH;
			return left;
		}
	}
}
