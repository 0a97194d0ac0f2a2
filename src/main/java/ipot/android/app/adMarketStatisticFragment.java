/*
 * Shows a market statistics screen: the composite index with its change from the previous close,
 * advance and decline counts, per-board totals, totals split by the 'D' and 'F' trade types, and a
 * horizontal bar chart of ten sectors. onStart launches a JoinToService thread that waits for the
 * service and the user login, then sends queries and subscriptions that all report back through
 * a_message. Incoming records are posted to a main-looper handler and handed to BroadcastMessage,
 * which dispatches on the header character and, for query replies, on the command character. Each
 * snapshot reply is a run of full rows closed by a shorter marker record; the marker either
 * renders what was gathered or turns on live updates from trade messages. onStop and the join
 * thread lock on the fragment, so command ids are never registered and removed at the same time.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class adMarketStatisticFragment extends adBaseFragment {

	private TextView a_jci, a_chg, a_prev, a_high, a_chigh, a_pchg, a_open, a_low, a_clow, a_adv, a_dec, a_uchg, a_utrd;
	private TextView a_regval, a_regvol, a_regfreq, a_crossval, a_crossvol, a_crossfreq, a_negval, a_negvol, a_negfreq;
	private TextView a_cashval, a_cashvol, a_cashfreq, a_tval, a_tvol, a_tfreq, a_fbval, a_fbvol, a_fbfreq;
	private TextView a_fsval, a_fsvol, a_fsfreq, a_ftval, a_ftvol, a_ftfreq, a_fnval, a_fnvol, a_fnfreq;
	private ImageView a_udf;
	private ProgressBar a_pbar;
	private SectorView a_sview;
	
	private String a_today = "";
	
	/**
	 * Ids of the service registrations held by this fragment; 0 means nothing is registered, which
	 * is why every removal checks for a non-zero id and then sets it back to 0.
	 */
	private int a_jci_id = 0, a_sector_id = 0, a_ltrade_id = 0;
	/**
	 * Command codes passed to RequestCommand for the index feed and the sector feed.
	 */
	private final int COMPOSITE = 10, SECTOR = 14; 
	
	private adMainService a_main_service;
	/**
	 * The worker thread compares this field with itself to find out that it was replaced or
	 * stopped; volatile so the worker sees onStop's null without holding the lock.
	 */
	private volatile JoinToService a_join = null;
	
	/**
	 * Bound to the main looper so view updates from incoming records happen on the UI thread.
	 */
	private adBaseFragment.MessageHandler a_message_handler = new adBaseFragment.MessageHandler(Looper.getMainLooper());
	
	private adMessageService a_message = new adMessageService.Stub() {

		@Override
		public void MessageCallback(List<String> records) throws RemoteException {
			// The callback may run off the UI thread, so records go to the handler instead of
			// touching views here.
			a_message_handler.PostMessage((ArrayList<String>)(records));
		
		}
	};
	
	/**
	 * One chart row. tval and fnval come from the sector chart query and pchg from index messages,
	 * so either path can create the row and the other path fills in the rest.
	 */
	private class SectorData {
		String sect;
		long tval;
		long fnval;
		float pchg;
	}
	
	/**
	 * Running buy and sell value, volume and frequency for one trade type; slot 0 gathers trades
	 * typed "D" and slot 1 trades typed "F".
	 */
	private class MValue {
		String type;
		long bval;
		long sval;
		long bvol;
		long svol;
		long bfreq;
		long sfreq;
	}
	
	/**
	 * a_smax is the largest tval seen and sets the chart's x scale; it only grows. a_sflag turns
	 * on drawing once the sector query's end marker arrives.
	 */
	private ArrayList<SectorData> a_slist = new ArrayList<SectorData>();
	private long a_smax = 0;
	private boolean a_sflag = false;

	/**
	 * col picks the field to compare. a_sort_mode is read at compare time: with false, names sort
	 * ascending and the numeric columns sort descending, and true reverses both. Example: tvals 5
	 * and 9 with false give compare(5, 9) = 1, so 9 comes first and is drawn as the bottom bar.
	 * Equal values return 0.
	 */
	private class adComparator implements Comparator {
		private int col = 0;
		
		public adComparator(int column) {
			col = column;
		}

		@Override
		public int compare(Object arg0, Object arg1) {
			SectorData sd0 = (SectorData)arg0;
			SectorData sd1 = (SectorData)arg1;
			int rc = 0;
			
			switch(col) {
			case 0:
				if(a_sort_mode == false)
					rc = sd0.sect.compareToIgnoreCase(sd1.sect);
				else
					rc = sd1.sect.compareToIgnoreCase(sd0.sect);
				break;
			case 1:
				if(a_sort_mode == true) {
					if(sd0.tval > sd1.tval)
						rc = 1;
					else if(sd0.tval < sd1.tval)
						rc = -1;
				}
				else {
					if(sd1.tval > sd0.tval)
						rc = 1;
					else if(sd1.tval < sd0.tval)
						rc = -1;
				}
				break;
			case 2:
				if(a_sort_mode == true) {
					if(sd0.pchg > sd1.pchg)
						rc = 1;
					else if(sd0.pchg < sd1.pchg)
						rc = -1;
				}
				else {
					if(sd1.pchg > sd0.pchg)
						rc = 1;
					else if(sd1.pchg < sd0.pchg)
						rc = -1;
				}
				break;
			case 3:
				if(a_sort_mode == true) {
					if(sd0.fnval > sd1.fnval)
						rc = 1;
					else if(sd0.fnval < sd1.fnval)
						rc = -1;
				}
				else {
					if(sd1.fnval > sd0.fnval)
						rc = 1;
					else if(sd1.fnval < sd0.fnval)
						rc = -1;
				}
				break;
			}

			return rc;
		}
	}

	/**
	 * Column numbers match the dialog's item order and the cases in SortingSectorData.
	 */
	private adComparator a_sct_comp = new adComparator(0);
	private adComparator a_tval_comp = new adComparator(1);
	private adComparator a_pchg_comp = new adComparator(2);
	private adComparator a_fnval_comp = new adComparator(3);
	private boolean a_sort_mode = false;
	
	private float a_jci_prev = 0, a_jci_hi = 0, a_jci_low = 0;
	
	/**
	 * Next a_mval slot for buy/sell snapshot rows; set back to 0 by the end marker.
	 */
	private int a_idx = 0;
	private MValue[] a_mval = new MValue[2];
	
	/**
	 * Regular-board value shown on screen: taken from the "RG" summary row, then increased by live
	 * regular-board trades once a_ms_flag is set.
	 */
	private long a_reg_val = 0;
	
	/**
	 * Number of sector index messages received; CheckAllSector drops the sector feed at 10.
	 */
	private int a_csect = 0;
	/**
	 * Each flag is set by a snapshot's end marker and lets live trades add to that snapshot's
	 * figures.
	 */
	private boolean a_fdbs_flag = false, a_ms_flag = false;
	
    /**
     * Waits for the service and the login, then registers every query and feed. Every wait loop
     * checks a_join and the application's exit flag, so a thread left over from an earlier start,
     * or one running at shutdown, returns without registering anything.
     */
    private class JoinToService extends Thread {
    	public void run() {
    		boolean status;
    		int count = 0;
    		adBaseActivity act = (adBaseActivity)(getActivity());
    		// The fragment may already be detached, in which case there is no activity to reach
    		// the service through.
    		if(act == null)
    			return;
    		
    		while(act.GetServiceStatus() == false) {
    			if((a_join != this) || ((adMainApplication)(act.getApplication())).exit_flag == true)
    				return;
    			
    			// Gives up after about 121 one-second polls, but still goes on to ask for the
    			// service, hence the null check below.
    			if(count > 120)
    				break;
    			
    			try {
    				sleep(1000);
    				count++;
    			} 
    			catch(InterruptedException e) { }
    		}

			a_main_service = act.GetMainService();
			
    		if(a_main_service != null) {
    			try {
	    			act.GetNewShareLot();

	    			count = 0;
	    			// Polls the login every two seconds; after 120 polls it returns without
	    			// registering.
	    			while(true) {
		    			status = a_main_service.GetUserLoginStatus();
		    			if(status == true)
		    				break;
		    			
		    			if((a_join != this) || ((adMainApplication)(act.getApplication())).exit_flag == true)
		    				return;
		    			
		    			sleep(2000);
		    			count++;
		    			if(count >= 120)
		    				return;
		    		}
	    			
		    		if(status == true) {
		    			// Locking on the fragment orders this block with onStop; a_join is checked
		    			// again because onStop may have run while this thread waited for the lock,
		    			// and registering after it would leave feeds nobody removes.
		    			synchronized(adMarketStatisticFragment.this) {
		    			if(a_join != this)
		    				return;
		    			// Drops an index registration still held from an earlier start before
		    			// making a new one.
		    			if(a_jci_id != 0)
		    				a_main_service.RemoveCommand(a_jci_id);

		    			ArrayList<String> al = new ArrayList<String>();
		    			// Replies to these queries come back through a_message and are told apart
		    			// in BroadcastMessage.
		    			a_main_service.RequestQuery(a_message, 1, al);
		    			a_main_service.RequestQuery(a_message, 7, null);
		    			a_jci_id = a_main_service.RequestCommand(a_message, COMPOSITE, null);

		    			// The list is reused: today's date first, then the ten sector codes that
		    			// ProcessJCIMessage recognises, which is also the count CheckAllSector
		    			// waits for.
		    			al.clear();
		    			int idx = 0;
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
		    			al.add(idx  , "MISC-IND");
		    			a_main_service.RequestQuery(a_message, 18, al);

		    			al.clear();
		    			al.add("*");
		    			// Subscribes with a single "*" entry; the returned id is what onStop
		    			// unregisters.
		    			a_ltrade_id = a_main_service.RegisterLiveTradeMessage(a_message, al);
		    			
		    			// Kept so CheckAllSector or onStop can remove the sector feed.
		    			a_sector_id = a_main_service.RequestCommand(a_message, SECTOR, null);
		    			}
		    		}
    			}
    			catch(Exception e) {}
    		}
    	}
    }
    
	/**
	 * Picking a different column sorts it in its default direction; picking the same column again
	 * flips a_sort_mode. Example: the first pick of "Value" after load matches a_lchoice 1, so the
	 * order flips to ascending values.
	 */
	private View.OnClickListener a_click = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			String s[] = { "Sector", "Value", "%Chg", "FNVal" };
			
			AlertDialog.Builder m_alert_dlg = new AlertDialog.Builder(adMarketStatisticFragment.this.getActivity());

			m_alert_dlg.setTitle("Sort By").setCancelable(true).
				setItems(s, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(a_lchoice != which)
							a_sort_mode = false;
						else
							a_sort_mode = (a_sort_mode == false) ? true : false;
							
						a_lchoice = which;
						SortingSectorData(which);
					}
				}).show();
		}
	};
	
	/**
	 * Starts at 1 because the chart is first sorted by total value when the sector query
	 * completes.
	 */
	private int a_lchoice = 1;
	
    /**
     * Sorts in place and redraws; an index outside 0 to 3 changes nothing and skips the redraw.
     */
    private void SortingSectorData(int which) {
    	switch(which) {
    	case 0:
    		Collections.sort(a_slist, a_sct_comp);
    		break;
    	case 1:
    		Collections.sort(a_slist, a_tval_comp);
    		break;
    	case 2:
    		Collections.sort(a_slist, a_pchg_comp);
    		break;
    	case 3:
    		Collections.sort(a_slist, a_fnval_comp);
    		break;
    	default: return;
    	}
		
		a_sview.invalidate();
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View fv = LayoutInflater.from(getActivity()).inflate(R.layout.market_statistic_layout_v2, null);
		
		LinearLayout mainLayout = (LinearLayout)fv.findViewById(R.id.LL_MSL_MAIN);
		if(mainLayout != null)
			mainLayout.setOnTouchListener(this);
		
		// Built in code and added to the chart container; it stays hidden behind the progress bar
		// until the sector query's end marker.
		a_sview = new SectorView(getActivity());
		
		a_sview.setOnClickListener(a_click);	
		
		LinearLayout rl = (LinearLayout)fv.findViewById(R.id.LL_MSL_CHART);
		if(rl != null)
			rl.addView(a_sview);
		
		a_jci = (TextView)fv.findViewById(R.id.TV_MSL_JCI_VAL);
		
		a_udf = (ImageView)fv.findViewById(R.id.IV_MSL_UP_DOWN_FLAT);
		a_chg = (TextView)fv.findViewById(R.id.TV_MSL_JCI_CHG);
		a_prev = (TextView)fv.findViewById(R.id.TV_MSL_JCI_PREV);
		a_high = (TextView)fv.findViewById(R.id.TV_MSL_JCI_HIGH);
		a_chigh = (TextView)fv.findViewById(R.id.TV_MSL_JCI_CHIGH);
		a_pchg = (TextView)fv.findViewById(R.id.TV_MSL_JCI_PCHG);
		a_open = (TextView)fv.findViewById(R.id.TV_MSL_JCI_OPEN);
		a_low = (TextView)fv.findViewById(R.id.TV_MSL_JCI_LOW);
		a_clow = (TextView)fv.findViewById(R.id.TV_MSL_JCI_CLOW);

		a_adv = (TextView)fv.findViewById(R.id.TV_MSL_ADV);
		a_dec = (TextView)fv.findViewById(R.id.TV_MSL_DEC);
		a_uchg = (TextView)fv.findViewById(R.id.TV_MSL_UCHG);
		a_utrd = (TextView)fv.findViewById(R.id.TV_MSL_UTRD);
		
		a_regval = (TextView)fv.findViewById(R.id.TV_MSL_REG_VAL);
		a_regvol = (TextView)fv.findViewById(R.id.TV_MSL_REG_VOL);
		a_regfreq = (TextView)fv.findViewById(R.id.TV_MSL_REG_FREQ);
		
		a_crossval = (TextView)fv.findViewById(R.id.TV_MSL_CROSS_VAL);
		a_crossvol = (TextView)fv.findViewById(R.id.TV_MSL_CROSS_VOL);
		a_crossfreq = (TextView)fv.findViewById(R.id.TV_MSL_CROSS_FREQ);
		
		a_negval = (TextView)fv.findViewById(R.id.TV_MSL_NEG_VAL);
		a_negvol = (TextView)fv.findViewById(R.id.TV_MSL_NEG_VOL);
		a_negfreq = (TextView)fv.findViewById(R.id.TV_MSL_NEG_FREQ);
		
		a_cashval = (TextView)fv.findViewById(R.id.TV_MSL_CASH_VAL);
		a_cashvol = (TextView)fv.findViewById(R.id.TV_MSL_CASH_VOL);
		a_cashfreq = (TextView)fv.findViewById(R.id.TV_MSL_CASH_FREQ);

		a_tval = (TextView)fv.findViewById(R.id.TV_MSL_TOTAL_VAL);
		a_tvol = (TextView)fv.findViewById(R.id.TV_MSL_TOTAL_VOL);
		a_tfreq = (TextView)fv.findViewById(R.id.TV_MSL_TOTAL_FREQ);
		
		a_fbval = (TextView)fv.findViewById(R.id.TV_MSL_FB_VAL);
		a_fbvol = (TextView)fv.findViewById(R.id.TV_MSL_FB_VOL);
		a_fbfreq = (TextView)fv.findViewById(R.id.TV_MSL_FB_FREQ);
		
		a_fsval = (TextView)fv.findViewById(R.id.TV_MSL_FS_VAL);
		a_fsvol = (TextView)fv.findViewById(R.id.TV_MSL_FS_VOL);
		a_fsfreq = (TextView)fv.findViewById(R.id.TV_MSL_FS_FREQ);
		
		a_ftval = (TextView)fv.findViewById(R.id.TV_MSL_FT_VAL);
		a_ftvol = (TextView)fv.findViewById(R.id.TV_MSL_FT_VOL);
		a_ftfreq = (TextView)fv.findViewById(R.id.TV_MSL_FT_FREQ);

		a_fnval = (TextView)fv.findViewById(R.id.TV_MSL_FN_VAL);
		a_fnvol = (TextView)fv.findViewById(R.id.TV_MSL_FN_VOL);
		a_fnfreq = (TextView)fv.findViewById(R.id.TV_MSL_FN_FREQ);
		
		// Both slots must exist before any buy/sell row or trade arrives; onStart replaces them
		// again.
		a_mval[0] = new MValue();
		a_mval[1] = new MValue();
		
	    // Uses the device's default time zone; the date string goes with the sector query.
	    SimpleDateFormat s_date = new SimpleDateFormat("yyyy-MM-dd");
	    long ms = System.currentTimeMillis();
	    a_today = s_date.format(ms);

	    a_sview.setVisibility(View.GONE);
	    a_pbar = (ProgressBar)fv.findViewById(R.id.PB_MSL_INDETERMINATE);
		
		InitMenuBar(fv, R.id.VS_MSL_DEFAULT_MENU);
		
		ClearAll();
		
		return fv;
	}

	@Override
	protected int GetWindowID() {

		// Fixed id handed to KeepFragment in onStart.
		return 35651654;
	}

	@Override
	public void onStart() {
    	super.onStart();
		// the snapshot is asked again on every start, so its sums start again from zero
		a_mval[0] = new MValue();
		a_mval[1] = new MValue();
		// Live trades are not added until the new buy/sell snapshot has finished.
		a_fdbs_flag = false;
		a_csect = 0;
    	// A new thread per start; a thread from an earlier start sees that a_join no longer points
    	// to it and quits.
    	a_join = new JoinToService();
    	a_join.start();
    	
		KeepFragment(this, GetFragmentID(), GetWindowID());
	}

	@Override
	public void onStop() {
		// Clearing a_join under the lock means a worker that gets the lock later finds it was
		// superseded and registers nothing. A RemoteException skips any removals still to come.
		synchronized(this) {
		a_join = null;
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
		} 
		catch (RemoteException e) { }
		}
		
		RemoveFragment(GetFragmentID());
		
		super.onStop();
	}

	/**
	 * Puts "0" in every statistic view and restarts the sector message count.
	 */
	private void ClearAll() {
		if(a_jci != null)
			a_jci.setText("0");

		if(a_chg != null)
			a_chg.setText("0");
		if(a_prev != null)
			a_prev.setText("0");
		if(a_high != null)
			a_high.setText("0");	
		if(a_chigh != null)
			a_chigh.setText("0");
		if(a_pchg != null)
			a_pchg.setText("0");
		if(a_open != null)
			a_open.setText("0");
		if(a_low != null)
			a_low.setText("0");
		if(a_clow != null)
			a_clow.setText("0");
		
		if(a_adv != null)
			a_adv.setText("0");
		if(a_dec != null)
			a_dec.setText("0");
		if(a_uchg != null)
			a_uchg.setText("0");
		if(a_utrd != null)
			a_utrd.setText("0");	
		if(a_tval != null)
			a_tval.setText("0");
		
		if(a_regval != null)
			a_regval.setText("0");
		if(a_regvol != null)
			a_regvol.setText("0");
		if(a_regfreq != null)
			a_regfreq.setText("0");
		
		if(a_crossval != null)
			a_crossval.setText("0");
		if(a_crossvol != null)
			a_crossvol.setText("0");
		if(a_crossfreq != null)
			a_crossfreq.setText("0");
		
		if(a_negval != null)
			a_negval.setText("0");
		if(a_negvol != null)
			a_negvol.setText("0");
		if(a_negfreq != null)
			a_negfreq.setText("0");
		
		if(a_cashval != null)
			a_cashval.setText("0");
		if(a_cashvol != null)
			a_cashvol.setText("0");
		if(a_cashfreq != null)
			a_cashfreq.setText("0");
		
		if(a_tval != null)
			a_tval.setText("0");
		if(a_tvol != null)
			a_tvol.setText("0");
		if(a_tfreq != null)
			a_tfreq.setText("0");
		
		if(a_fbval != null)
			a_fbval.setText("0");
		if(a_fbvol != null)
			a_fbvol.setText("0");
		if(a_fbfreq != null)
			a_fbfreq.setText("0");
		
		if(a_fsval != null)
			a_fsval.setText("0");
		if(a_fsvol != null)
			a_fsvol.setText("0");
		if(a_fsfreq != null)
			a_fsfreq.setText("0");
		
		if(a_ftval != null)
			a_ftval.setText("0");
		if(a_ftvol != null)
			a_ftvol.setText("0");
		if(a_ftfreq != null)
			a_ftfreq.setText("0");
		
		if(a_fnval != null)
			a_fnval.setText("0");
		if(a_fnvol != null)
			a_fnvol.setText("0");
		if(a_fnfreq != null)
			a_fnfreq.setText("0");
		
		a_csect = 0;
	}
	
	@Override
	protected void BroadcastMessage(ArrayList<String> records) {
		// Header 'E' is an index update, 'B' a trade and 'G' a query reply; replies need more than
		// four fields before the command character picks the handler.
		if(records.size() >= 1) {
			switch(records.get(adDefaultPacketRecord.RECORD_TYPE_HEADER).charAt(0)) {
			case 'E':
				ProcessJCIMessage(records);
				break;
				
			case 'B':
				ProcessTradeMessage(records);
				break;
				
			case 'G':
				if(records.size() > 4) {
					if(records.get(adQueryBody.CMD).charAt(0) == 'h')
						ProcessFDBuySellQuery(records);
					else if(records.get(adQueryBody.CMD).charAt(0) == 'g')
						ProcessMarketSummaryQuery(records);
					else if(records.get(adQueryBody.CMD).charAt(0) == 'i')
						ProcessStockLastPriceQuery(records);
					else if(records.get(adQueryBody.CMD).charAt(0) == '\u009e')
						ProcessSectorChartQuery(records);
				}
				break;
			}
		}
	}

	/**
	 * A full-length record is one sector row. A shorter one marks the end of the reply: it enables
	 * drawing, sorts by total value and swaps the progress bar for the chart.
	 */
	private void ProcessSectorChartQuery(ArrayList<String> records) {
		int len = records.size();

		if((len <= 4) || (len >= adSectorChartRecord.LENGTH)) {
			String str, sect; 
			float pchg = 0;
			long tval = 0, fnval = 0, fbval = 0, fsval = 0;
			int prev = 0, close = 0;

			sect = records.get(adSectorChartRecord.CODE);

			// A parse failure leaves the values after it at 0, and the row is still stored.
			try {
				str = records.get(adSectorChartRecord.TVAL);
				tval = (long)(Double.parseDouble(str));

				str = records.get(adSectorChartRecord.VALFB);
				fbval = (long)(Double.parseDouble(str));

				str = records.get(adSectorChartRecord.VALFS);
				fsval = (long)(Double.parseDouble(str));

				// Net foreign value for a sector is the buy/sell difference. For example, a
				// foreign buy of 300 and a foreign sell of 100 give 300 - 100 = 200.
				fnval = (fbval - fsval);

		        prev = 0;

		        int chg = close - prev;
		        
		        if (chg == 0)
		            pchg = 0;
		        else
					pchg = (float)(chg) / (float)prev*(float)100;
			}
			catch(Exception e) { }

			// Only the code, tval and fnval are stored here; a row's percent change is set by
			// AddPChgSectorData from index messages.
			AddUpdateSectorData(sect, tval, fnval, pchg);
		}
		else {
			a_sflag = true;
			
			// With a_sort_mode false, values 100, 300 and 200 become 300, 200, 100, so the largest
			// sector is drawn as the bottom bar.
			Collections.sort(a_slist, a_tval_comp);
			
			if(a_pbar != null)
				a_pbar.setVisibility(View.GONE);
			
			if(a_sview != null) {
				a_sview.setVisibility(View.VISIBLE);
				a_sview.invalidate();
			}
		}
		
	}
	
	/**
	 * Inserts or updates by code without touching pchg, so a new row shows 0% until its index
	 * message comes. a_smax is never lowered, so a sector whose value drops keeps the scale set by
	 * the old peak.
	 */
	private void AddUpdateSectorData(String sect, long tval, long fnval, float pchg) {
		int idx;
		
		idx = FindSectorData(sect);
		
		if(idx == -1) {
			SectorData sd = new SectorData();
			
			sd.sect = sect;
			sd.tval = tval;
			sd.fnval = fnval;
			
			a_slist.add(sd);
		}
		else {
			a_slist.get(idx).sect = sect;
			a_slist.get(idx).tval = tval;
			a_slist.get(idx).fnval = fnval;
		}
		
		if(a_smax < tval)
			a_smax = tval;
	}
	
	/**
	 * Linear, case-insensitive search; returns -1 when the code is absent.
	 */
	private int FindSectorData(String sect) {
		int sz = a_slist.size();
		
		for(int i = 0; i < sz; i++) {
			if(a_slist.get(i).sect.compareToIgnoreCase(sect) == 0)
				return i;
		}
		
		return -1;
	}
	
	/**
	 * A row created here has tval and fnval at 0, so its bars have zero length until the sector
	 * query fills them.
	 */
	private void AddPChgSectorData(String sect, float pchg) {
		int idx;
		
		idx = FindSectorData(sect);
		
		if(idx == -1) {
			SectorData sd = new SectorData();
			
			sd.sect = sect;
			sd.pchg = pchg;
			
			a_slist.add(sd);
		}
		else {
			a_slist.get(idx).sect = sect;
			a_slist.get(idx).pchg = pchg;
		}
	}
	
	/**
	 * Full rows are added into a_mval in arrival order, the first into slot 0 and the second into
	 * slot 1. A third row throws an index exception that the catch swallows, so it is dropped.
	 * Adding instead of assigning is why onStart makes fresh slots.
	 */
	private void ProcessFDBuySellQuery(ArrayList<String> records) {
		int max = records.size();
		
		// The end marker switches to live mode and shows the totals once from the snapshot alone.
		if((max > 4) && (max < adFDBuySellRecord.LENGTH)) {
			a_idx = 0;
			a_fdbs_flag = true;
			
			CalculateFDBuySell();

			return;
		}
			
		try {
			a_mval[a_idx].type = records.get(adFDBuySellRecord.TYPE);
			a_mval[a_idx].bval += (long)(Double.parseDouble(records.get(adFDBuySellRecord.BUY_VAL)));
			a_mval[a_idx].sval += (long)(Double.parseDouble(records.get(adFDBuySellRecord.SELL_VAL)));
			a_mval[a_idx].bvol += (long)(Double.parseDouble(records.get(adFDBuySellRecord.BUY_VOL)));
			a_mval[a_idx].svol += (long)(Double.parseDouble(records.get(adFDBuySellRecord.SELL_VOL)));
			a_mval[a_idx].bfreq += (long)(Double.parseDouble(records.get(adFDBuySellRecord.BUY_FREQ)));
			a_mval[a_idx].sfreq += (long)(Double.parseDouble(records.get(adFDBuySellRecord.SELL_FREQ)));
		}
		catch(Exception e) { }
		 
		a_idx++;
	}

	/**
	 * Every trade is counted once on its buy side and once on its sell side, so both-slot sums are
	 * halved to get market totals. Example: slot 0 buys 400 and sells 600, slot 1 buys 600 and
	 * sells 400; the sum 2000 gives tval 1000, slot 1 gives ftval 500 and 50%, and fnval is 600 -
	 * 400 = 200.
	 */
	private void CalculateFDBuySell() {
		long bval = 0, bvol = 0, bfreq = 0;
		long ftval = 0, ftvol = 0, ftfreq = 0;
		long fnval = 0, fnvol = 0, fnfreq = 0;
		long tval = 0, tvol = 0, tfreq = 0;
		long tmp = 0;
		
		bval += (a_mval[0].bval + a_mval[0].sval + a_mval[1].bval + a_mval[1].sval);
		if(bval > 0)
			tval += (bval / 2);
		
		bvol += (a_mval[0].bvol + a_mval[0].svol + a_mval[1].bvol + a_mval[1].svol);
		// Volumes are turned into lots before halving, and both divisions truncate; for example a
		// sum of 1001 halves to 500.
		tmp = (bvol / adGlobal.LOT);
		if(tmp > 0)
			tvol += (tmp / 2);
		
		bfreq += (a_mval[0].bfreq + a_mval[0].sfreq + a_mval[1].bfreq + a_mval[1].sfreq);
		if(bfreq > 0)
			tfreq += (bfreq / 2);
		
		tmp = (a_mval[1].bval + a_mval[1].sval);
		if(tmp > 0)
			ftval += (tmp / 2);
		
		tmp = (a_mval[1].bvol + a_mval[1].svol) / adGlobal.LOT;
		if(tmp > 0)
			ftvol += (tmp / 2);
		
		tmp = (a_mval[1].bfreq + a_mval[1].sfreq);
		if(tmp > 0)
			ftfreq += (tmp / 2);
		
		// Buy minus sell for slot 1 only; the volume difference truncates toward zero after
		// dividing by the lot size.
		fnval = (a_mval[1].bval - a_mval[1].sval);
		fnvol = (a_mval[1].bvol - a_mval[1].svol) / adGlobal.LOT;
		fnfreq = (a_mval[1].bfreq - a_mval[1].sfreq);
		
		if(a_tval != null) {
			a_tval.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tval), 1, false, true));
			a_tval.setTextColor(-3958421);
		}
		
		if(a_tvol != null) {
			a_tvol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tvol), 1, false, true));
			a_tvol.setTextColor(-3958421);
		}
		
		if(a_tfreq != null) {
			a_tfreq.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tfreq), 1, false, true));
			a_tfreq.setTextColor(-3958421);
		}
		
		if(a_fbval != null) {
			tmp = a_mval[1].bval;
			a_fbval.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tmp), 1, false, true));
			a_fbval.setTextColor(-3958421);
		}
		
		if(a_fbvol != null) {
			tmp = (a_mval[1].bvol / adGlobal.LOT);
			a_fbvol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tmp), 1, false, true));
			a_fbvol.setTextColor(-3958421);
		}
		
		if(a_fbfreq != null) {
			tmp = a_mval[1].bfreq;
			a_fbfreq.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tmp), 1, false, true));
			a_fbfreq.setTextColor(-3958421);
		}
		
		if(a_fsval != null) {
			tmp = a_mval[1].sval;
			a_fsval.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tmp), 1, false, true));
			a_fsval.setTextColor(-3958421);
		}
		
		if(a_fsvol != null) {
			tmp = (a_mval[1].svol / adGlobal.LOT);
			a_fsvol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tmp), 1, false, true));
			a_fsvol.setTextColor(-3958421);
		}
		
		if(a_fsfreq != null) {
			tmp = a_mval[1].sfreq;
			a_fsfreq.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tmp), 1, false, true));
			a_fsfreq.setTextColor(-3958421);
		}
		
		if(a_ftval != null) {
			float pct = 0;
			// ftval is part of the sum that gives tval, so while the values are not negative a
			// non-zero ftval means tval is non-zero too; the same holds for volume and frequency.
			if(ftval != 0)
				pct = ((float)(ftval) / (float)(tval)) * 100;

			a_ftval.setText(adGlobal.format_text.DigitGrouping(String.valueOf(pct), 1, false, true) + "%");
			a_ftval.setTextColor(-3958421);
		}
		
		if(a_ftvol != null) {
			float pct = 0;
			if(ftvol != 0)
				pct = ((float)(ftvol) / (float)(tvol)) * 100;

			a_ftvol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(pct), 1, false, true) + "%");
			a_ftvol.setTextColor(-3958421);
		}
		
		if(a_ftfreq != null) {
			float pct = 0;
			if(ftfreq != 0)
				pct = ((float)(ftfreq) / (float)(tfreq)) * 100;

			a_ftfreq.setText(adGlobal.format_text.DigitGrouping(String.valueOf(pct), 1, false, true) + "%");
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
	
	/**
	 * Rows are matched case-insensitively on their trimmed type: "RG", "TS", "NG" and "TN" each
	 * fill their own row of views, and any other type is ignored. The end marker only sets
	 * a_ms_flag so that live regular-board trades start adding to a_reg_val.
	 */
	private void ProcessMarketSummaryQuery(ArrayList<String> records) {
		int len = records.size();

		if((len > 4) && (len < adMarketSummaryRecord.LENGTH)) {
			a_ms_flag = true;
			return;
		}
		
		String type = records.get(adMarketSummaryRecord.TYPE).trim();
		long val = 0, vol = 0, freq = 0;
		
		try {
			val = (long)(Double.parseDouble(records.get(adMarketSummaryRecord.VAL)));
			vol = (long)(Double.parseDouble(records.get(adMarketSummaryRecord.VOL))) / adGlobal.LOT;
			freq = (long)(Double.parseDouble(records.get(adMarketSummaryRecord.FREQ)));
		}
		catch(Exception e) {
			a_reg_val = 0;
		}
		
		if(type.compareToIgnoreCase("RG") == 0) {
			if(a_regval != null){
				// The base for live additions is only taken when the regular-value view exists.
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
		}
		else if(type.compareToIgnoreCase("TS") == 0) {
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
		}
		else if(type.compareToIgnoreCase("NG") == 0) {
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
		}
		else if(type.compareToIgnoreCase("TN") == 0) {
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
	
	/**
	 * Each row passes its code and price to the activity; a failed parse still passes them on, as
	 * "" and 0 or with the code alone. The end marker shows the counts the activity collected.
	 */
	private void ProcessStockLastPriceQuery(ArrayList<String> records) {
		int max = records.size();
		
		if((max > 4) && (max < adStockLastPriceRecord.LENGTH)) {
			DisplayStockStatistic();

			return;
		}
		
		String code = "";
		int last = 0;
		
		try {
			code = records.get(adStockLastPriceRecord.SEC);
			last = Integer.parseInt(records.get(adStockLastPriceRecord.PRICE));
		}
		catch(Exception e) { }
		
		((adBaseActivity)getActivity()).UpdateStockData(code, last);
	}
	
	/**
	 * Needs at least four entries, in the order advances, declines, unchanged, untraded; with
	 * fewer, the views stay as they were.
	 */
	private void DisplayStockStatistic() {
		ArrayList<String> records = new ArrayList<String>();
		
		records = ((adBaseActivity)getActivity()).GetStockStatistic();
		
		/* Display Stock Statistic */
		if(records.size() >= 4) {
	        if (a_adv != null) {
	            a_adv.setText(records.get(0));
				a_adv.setTextColor(-3958421);
	        }
	        
	        if (a_dec != null) {
	            a_dec.setText(records.get(1));
				a_dec.setTextColor(-3958421);
	        }
	        
	        if (a_uchg != null) {
	            a_uchg.setText(records.get(2));
				a_uchg.setTextColor(-3958421);
	        }

	        if (a_utrd != null) {
	            a_utrd.setText(records.get(3));
				a_utrd.setTextColor(-3958421);
	        }
		}
	}
	
	/**
	 * Only full-length 'E' records are used. "COMPOSITE" fills the index panel, the ten sector
	 * codes only update a chart row's percent change, and codes are matched case-sensitively here.
	 */
	private void ProcessJCIMessage(ArrayList<String> records) {
		int len = records.size();
		String code, val, high, low, prev, open, chg, pchg;
		
		if((len < adJCIIndexRecord.LENGTH) || (records.get(adJCIIndexRecord.RECORD_TYPE_HEADER).charAt(0) != 'E'))
			return;

		code = records.get(adJCIIndexRecord.CODE);
		val = records.get(adJCIIndexRecord.LAST);
		open = records.get(adJCIIndexRecord.OPEN);
		prev = records.get(adJCIIndexRecord.PREV);
		chg = records.get(adJCIIndexRecord.CHG);
		pchg = records.get(adJCIIndexRecord.PCHG);
		high = records.get(adJCIIndexRecord.HIGH);
		low = records.get(adJCIIndexRecord.LOW);
		
		if (code.compareTo("COMPOSITE") == 0) {
			try {
				// If a parse fails, the fields after it keep their values from the previous
				// message.
				a_jci_prev = Float.parseFloat(prev);
				a_jci_hi = Float.parseFloat(high);
				a_jci_low = Float.parseFloat(low);
			} catch (Exception e) { }
			
			// Clamping keeps the high at or above the previous close and the low at or below it.
			// Example: prev 7000 and high 6950 make the high 7000, so the high change shows 0
			// rather than -50.
			if(a_jci_hi < a_jci_prev)
				a_jci_hi = a_jci_prev;
			
			if(a_jci_low > a_jci_prev)
				a_jci_low = a_jci_prev;
			
			if (a_jci != null) {
                a_jci.setText(adGlobal.format_text.DigitGrouping(val, 0, false, false));
				a_jci.setTextColor(-3958421);
			}
			
            float c = 0;
            
            try {
            	c = Float.parseFloat(chg);
            }
            catch(Exception e) { }
            
            // The arrow follows the sign of the change; an unparsable change counts as 0 and shows
            // the flat icon.
            if (c > 0) {
                if (a_udf != null)
                	a_udf.setBackgroundResource(R.drawable.greenarrow);
            }
            else if (c < 0) {
                if (a_udf != null)
                	a_udf.setBackgroundResource(R.drawable.redarrow);
            }
            else {
                if (a_udf != null)
                	a_udf.setBackgroundResource(R.drawable.yellowflat);
            }

            if (a_chg != null) {
                a_chg.setText(adGlobal.format_text.DigitGrouping(chg, 0, true, false));
				a_chg.setTextColor(-3958421);
            }

            if (a_pchg != null) {
                a_pchg.setText(adGlobal.format_text.DigitGrouping(pchg, 2, true, false) + " %");
				a_pchg.setTextColor(-3958421);
            }
            
            if (a_prev != null) {
                a_prev.setText(adGlobal.format_text.DigitGrouping(prev, 0, false, false));
				a_prev.setTextColor(-3958421);
            }

            if (a_open != null) {
                a_open.setText(adGlobal.format_text.DigitGrouping(open, 0, false, false));
				a_open.setTextColor(-3958421);
            }

            if (a_high != null) {
                a_high.setText(adGlobal.format_text.DigitGrouping(high, 0, false, false));
				a_high.setTextColor(-3958421);
            }

            if (a_chigh != null) {
                String chg_high = String.valueOf(a_jci_hi - a_jci_prev);
                a_chigh.setText("(" + adGlobal.format_text.DigitGrouping(chg_high, 0, true, false) + ")");
				a_chigh.setTextColor(-3958421);
            }

            if (a_low != null) {
            	a_low.setText(adGlobal.format_text.DigitGrouping(low, 0, false, false));
				a_low.setTextColor(-3958421);
            }
        	
        	if (a_clow != null) {
	            String chg_low = String.valueOf(a_jci_low - a_jci_prev);
	            a_clow.setText("(" + adGlobal.format_text.DigitGrouping(chg_low, 0, true, false) + ")");
				a_clow.setTextColor(-3958421);
            }
		}
		else if (code.compareTo("AGRI") == 0) {
			float pc = 0;
			
            try {
            	// An unparsable percent is stored as 0 and still counts toward the ten sector
            	// messages.
            	pc = Float.parseFloat(pchg);
            }
            catch(Exception e) { }
            
            AddPChgSectorData(code, pc);
            CheckAllSector();
        }
        else if (code.compareTo("MINING") == 0) {
        	float pc = 0;
        	
            try {
            	pc = Float.parseFloat(pchg);
            }
            catch(Exception e) { }

            AddPChgSectorData(code, pc);
            CheckAllSector();
        }
        else if (code.compareTo("PROPERTY") == 0) {
        	float pc = 0;
        	
            try {
            	pc = Float.parseFloat(pchg);
            }
            catch(Exception e) { }

            AddPChgSectorData(code, pc);
            CheckAllSector();
        }
        else if (code.compareTo("INFRASTRUC") == 0) {
        	float pc = 0;
        	
            try {
            	pc = Float.parseFloat(pchg);
            }
            catch(Exception e) { }

            AddPChgSectorData(code, pc);
            CheckAllSector();
        }
        else if (code.compareTo("FINANCE") == 0) {
        	float pc = 0;
        	
            try {
            	pc = Float.parseFloat(pchg);
            }
            catch(Exception e) { }

            AddPChgSectorData(code, pc);
            CheckAllSector();
        }
        else if (code.compareTo("TRADE") == 0) {
        	float pc = 0;
        	
            try {
            	pc = Float.parseFloat(pchg);
            }
            catch(Exception e) { }

            AddPChgSectorData(code, pc);
            CheckAllSector();
        }
        else if (code.compareTo("MANUFACTUR") == 0) {
        	float pc = 0;
        	
            try {
            	pc = Float.parseFloat(pchg);
            }
            catch(Exception e) { }

            AddPChgSectorData(code, pc);
            CheckAllSector();
        }
        else if (code.compareTo("CONSUMER") == 0) {
        	float pc = 0;
        	
            try {
            	pc = Float.parseFloat(pchg);
            }
            catch(Exception e) { }

            AddPChgSectorData(code, pc);
            CheckAllSector();
        }
        else if (code.compareTo("BASIC-IND") == 0) {
        	float pc = 0;
        	
            try {
            	pc = Float.parseFloat(pchg);
            }
            catch(Exception e) { }

            AddPChgSectorData(code, pc);
            CheckAllSector();
        }
        else if (code.compareTo("MISC-IND") == 0) {
        	float pc = 0;
        	
            try {
            	pc = Float.parseFloat(pchg);
            }
            catch(Exception e) { }

            AddPChgSectorData(code, pc);
            CheckAllSector();
        }
	}
	
	/**
	 * Counts messages, not distinct codes, so repeats of one sector also count. At ten it removes
	 * the sector feed so the chart stops taking updates, and each message from then on redraws the
	 * chart.
	 */
	private void CheckAllSector() {
		a_csect++;
		
		if(a_csect >= 10) {
			try {
				if((a_main_service != null) && (a_sector_id != 0)) {
					a_main_service.RemoveCommand(a_sector_id);
					a_sector_id = 0;
				}
			}
			catch(RemoteException e) { }
			
			a_sview.invalidate();
		}
	}
	
	/**
	 * A trade can feed both slots: buyer type "D" with seller type "F" adds to slot 0's buy side
	 * and slot 1's sell side. Example: price 500 and volume 100 give val 50000. A failed parse
	 * leaves val and vol at 0 but still adds to the frequencies.
	 */
	private void ProcessTradeMessage(ArrayList<String> records) {
		if((records.size() < adTradeRecord.LENGTH) || (records.get(adTradeRecord.RECORD_TYPE_HEADER).charAt(0) != 'B'))
			return;
		
		String bt = records.get(adTradeRecord.BUY_TYPE);
		String st = records.get(adTradeRecord.SELL_TYPE);
		String nrd = records.get(adTradeRecord.BOARD);
		long price = 0, vol = 0, val = 0;
		
		try {
			price = Long.parseLong(records.get(adTradeRecord.PRICE));
			vol = Long.parseLong(records.get(adTradeRecord.VOL));
			val = price * vol;
		}
		catch(Exception e) { }
		
		// Skipped until the buy/sell snapshot has finished, so the snapshot and live trades are
		// not mixed before a_mval is filled.
		if(a_fdbs_flag) {

			if((bt.compareTo("D") == 0)) {
				a_mval[0].bval += val;
				a_mval[0].bvol += vol;
				a_mval[0].bfreq++;
			}
			
			if((st.compareTo("D") == 0)){
				a_mval[0].sval += val;
				a_mval[0].svol += vol;
				a_mval[0].sfreq++;
			}
			
			if(bt.compareTo("F") == 0) {
				a_mval[1].bval += val;
				a_mval[1].bvol += vol;
				a_mval[1].bfreq++;
			}
			
			if(st.compareTo("F") == 0) {
				a_mval[1].sval += val;
				a_mval[1].svol += vol;
				a_mval[1].sfreq++;
			}
			
			CalculateFDBuySell();
		}
		
		// Only regular-board trades change the running regular value, and only once the summary
		// snapshot has finished.
		if(a_ms_flag && (nrd.compareToIgnoreCase("RG") == 0)) {
			a_reg_val += val;

			if(a_regval != null)
				a_regval.setText(adGlobal.format_text.DigitGrouping(String.valueOf(a_reg_val), 0, false, true));
		}
	}
	
	/**
	 * Draws one row per sector: a bar for total value with the net value bar drawn over it from
	 * the same left edge, its length set by the absolute value and its colour by the sign. Nothing
	 * is drawn until a_sflag is set, and one Paint is reset before each use.
	 */
	private class SectorView extends View {
		private Paint a_paint = new Paint();
		
		private float WIDTH = 0, HEIGHT = 0, LBORDER = 90, BBORDER = 20, TBORDER = 2, RBORDER = 2;
		private float MWIDTH = 0, MHEIGHT = 0, PADDING = 5, BHEIGHT = 0, TPADDING = 20, RPADDING = 20;

		public SectorView(Context ctx) {
			super(ctx);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The layout is recomputed on every draw. The row height fits ten bars and ten gaps;
			// for example a height of 316 gives HEIGHT 300, MHEIGHT 300 - 42 = 258 and BHEIGHT
			// (258 - 50) / 10 = 20.8.
			WIDTH = getWidth() - 6;
			HEIGHT = getHeight() - 16;
			MWIDTH = WIDTH - (LBORDER + RBORDER + RPADDING);
			MHEIGHT = HEIGHT - (TBORDER + BBORDER + TPADDING);
			BHEIGHT = (MHEIGHT - (PADDING * 10)) / 10;
			
			if(a_sflag == true) {
				DrawXAxis(canvas);
				DrawYAxis(canvas);
				DrawVal(canvas);
			}
		}
		
		/**
		 * Draws the vertical axis line at x = LBORDER, from just below the top down to the
		 * baseline.
		 */
		private void DrawXAxis(Canvas canvas) {
			float x, y0, y1;
			
			x = LBORDER;
			y0 = TBORDER + PADDING;
			y1 = HEIGHT - BBORDER;
			
			Paint p = a_paint;
			p.reset();
			p.setColor(Color.GRAY);
			p.setStrokeWidth(2);
			
			canvas.drawLine(x, y0, x, y1, p);
		}
		
		/**
		 * Draws the horizontal baseline from the vertical axis to near the right edge.
		 */
		private void DrawYAxis(Canvas canvas) {
			float x0, x1, y;
			
			x0 = LBORDER;
			x1 = WIDTH - (RBORDER + PADDING);
			y = HEIGHT - BBORDER;
			
			Paint p = a_paint;
			p.reset();
			p.setColor(Color.GRAY);
			p.setStrokeWidth(2);
			
			canvas.drawLine(x0, y, x1, y, p);
		}

		private void DrawVal(Canvas canvas) {
			float bottom, top, right0, right1, left, y;
			Paint p = a_paint;
			long tval, fnval;
			
			bottom = 0;
			left = LBORDER + PADDING;
			
			for(int i = 0; i < a_slist.size(); i++) {
				// Row 0 is at the bottom. With HEIGHT 300 and BHEIGHT 20.8, row 0 runs from 254.2
				// down to 275 and row 1 ends at 249.2.
				bottom = HEIGHT - (i * (BHEIGHT + PADDING)) - BBORDER - PADDING;
				top = bottom - BHEIGHT;
				
				tval = a_slist.get(i).tval;
				right0 = ConvertDataToX(tval);
				
				p.reset();
				p.setColor(-1078498);
				p.setStrokeWidth(1);
				
				canvas.drawRect(left, top, right0, bottom, p);
				
				p.reset();
				p.setStrokeWidth(1);
				
				fnval = a_slist.get(i).fnval;
				
				// Positive net values get one colour; zero and negative values share the other.
				if(fnval > 0)
					p.setColor(-12995254);
				else
					p.setColor(-1048536);
				
				right1 = ConvertDataToX(Math.abs(fnval));
				
				canvas.drawRect(left, top, right1, bottom, p);
				
				y = bottom - (BHEIGHT / 2);
				
				YAxisLegend(canvas, i, y);
				ValBarLegend(canvas, tval, right0, y);
				FNValBarLegend(canvas, fnval, right1, y);
			}
			
			XAxisLegend(canvas);
		}
		
		private void FNValBarLegend(Canvas canvas, long fnval, float x, float y) {
			Paint p = a_paint;
			String s;
			float l = 5;

	        s = adGlobal.format_text.DigitGrouping(String.valueOf(fnval), 1, false, true);

	        p.reset();
	        p.setTypeface(adGlobal.type_face);
	        p.setTextSize(9.0f);
	        p.setColor(Color.BLACK);
	        p.setTextAlign(Paint.Align.LEFT);
	        canvas.drawText(s, x + l, y + 5, p);
		}
		
		private void ValBarLegend(Canvas canvas, long val, float x, float y) {
			Paint p = a_paint;
			String s;
			float l = 5;
			// Bars shorter than 4/7 of a_smax get their label outside in light grey; longer ones
			// get a black label inside, right-aligned 5 px before the bar's end. Example: a_smax
			// 700 gives a cut-off of 400, so 300 is labelled outside and 400 or 500 inside.
			long val2 = 4 * a_smax / 7;
			
	        s = adGlobal.format_text.DigitGrouping(String.valueOf(val), 1, false, true);

	        p.reset();
	        p.setTypeface(adGlobal.type_face);
	        p.setTextSize(9.0f);
	        
	        if(val2 > val) {
		        p.setColor(Color.LTGRAY);
		        p.setTextAlign(Paint.Align.LEFT);
		        canvas.drawText(s, x + l, y + 5, p);
	        }
	        else {
		        p.setColor(Color.BLACK);
		        p.setTextAlign(Paint.Align.RIGHT);
		        canvas.drawText(s, x - l, y + 5, p);
	        }
		}
		
		/**
		 * Draws a tick left of the axis, the percent change right-aligned 10 px left of the axis,
		 * and the first four characters of the sector code at the left edge, so codes need at
		 * least four characters.
		 */
		private void YAxisLegend(Canvas canvas, int i, float y) {
			Paint p = a_paint;
			float x = LBORDER;
			String s;
			float l = 5;

			// Draw Tick
			p.reset();
			p.setColor(Color.GRAY);
			p.setStrokeWidth(1);
			
			canvas.drawLine(x - l, y, x, y, p);
			
			// Draw Text
			p.reset();
			p.setColor(-3958421);

	        s = adGlobal.format_text.DigitGrouping(String.valueOf(a_slist.get(i).pchg), 2, true, false) + "%";
	        p.setTypeface(adGlobal.type_face);
	        p.setTextSize(9.0f);
	        p.setTextAlign(Paint.Align.RIGHT);
	        canvas.drawText(s, x - (2 * l), y + 5, p);
	        
	        p.setTextAlign(Paint.Align.LEFT);
	        s = a_slist.get(i).sect.substring(0, 4);
	        canvas.drawText(s, 5, y + 5, p);
		}
		
		/**
		 * Places five ticks at multiples of a_smax / 5, starting at 0; for example a_smax 1000
		 * gives 0, 200, 400, 600 and 800, with 1000 unmarked. Below 5 the step would be 0, so no
		 * ticks are drawn.
		 */
		private void XAxisLegend(Canvas canvas) {
			Paint p = a_paint;
			float y0, y1, x0;
			long x1 = 0;
			float l = 5;
			long incr = a_smax / 5;
			
			if(a_smax < 5)
				return;
			
			y0 = HEIGHT - BBORDER;
			y1 = y0 + l;
			
			for(int i = 0; i < 5; i++) {
				x0 = ConvertDataToX(x1);
				
				if(x1 < a_smax) {
					p.reset();
					p.setColor(Color.GRAY);
					p.setStrokeWidth(0);
					canvas.drawLine(x0, y0, x0, y1, p);

					p.reset();
			        p.setColor(-3958421);

			        String val = adGlobal.format_text.DigitGrouping(String.valueOf(x1), 1, false, true);
			        p.setTypeface(adGlobal.type_face);
			        p.setTextSize(9.0f);
			        p.setTextAlign(Paint.Align.CENTER);
			        canvas.drawText(val, x0, y1 + 15, p);
			        
			        x1 += incr;
				}
			}
		}

		/**
		 * Maps a value linearly from the bar start to the plot width. With WIDTH 400, MWIDTH is
		 * 400 - 112 = 288, so half of a_smax lands at 95 + 144 = 239. When a_smax is 0, every
		 * value maps to the bar start.
		 */
		private float ConvertDataToX(long x) {
			float pos = LBORDER + PADDING;
			
			if(a_smax != 0)
				pos += ((float)x / (float)a_smax * MWIDTH);
			
			return pos;
		}
	}
}
