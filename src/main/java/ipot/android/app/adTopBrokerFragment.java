/*
 * Shows a ranked table of brokers with traded value, volume and frequency, and keeps those totals
 * growing from a live trade feed. On start, a worker thread waits for the activity's service and a
 * user login, clears the table, requests the broker query and registers for live trades on all
 * codes. Query records arrive through BroadcastMessage and each becomes both a prebuilt row view
 * and a numeric BrokerData entry. A short record then switches on live trade accumulation into
 * those entries. Choosing a column in the spinner or tapping a header sorts the entries and
 * rewrites the existing rows in that order.
 */
package ipot.android.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class adTopBrokerFragment extends adBaseFragment {
	private Spinner a_sorting;
	private adMainService a_main_service;
	/**
	 * Posted to the UI thread whenever rows are added or blanked, so the list redraws from the
	 * adapter's current rows.
	 */
	private Runnable a_update_adapter = new Runnable() {
		@Override
		public void run() {
			a_data_adapter.notifyDataSetChanged();
		}
	};
	
	private AdapterView.OnItemClickListener a_item_click = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
			// Tapping a row stores its trimmed broker code on the application, skipping rows whose
			// code text is empty.
			String s = a_data_adapter.GetBrokerCode(pos);
			if(s.compareToIgnoreCase("") != 0)
				((adMainApplication) getActivity().getApplication()).last_broker = s;
		}
	};
	
	private DataAdapter a_data_adapter = new DataAdapter();
	/**
	 * Live trade registration id from the service; 0 means none is held, which both onStop and the
	 * worker thread check under a_ltrade_lock.
	 */
	int a_ltrade_id = 0;
	/**
	 * Volatile because the worker thread reads it to decide whether to query and register after
	 * the fragment may have stopped.
	 */
	private volatile boolean a_started = false;
	private final Object a_ltrade_lock = new Object();
	
	private MessageHandler a_message_handler = new MessageHandler(Looper.getMainLooper());
	private adMessageService a_message = new adMessageService.Stub() {
		@Override
		public void MessageCallback(List<String> data) throws RemoteException {
			// Called on a binder thread; the list is handed to the main-looper handler rather than
			// processed here.
			a_message_handler.PostMessage((ArrayList<String>) data);
		}
	};

	private static final int ID_COMMAND_REQUEST_QUERY = 0x210001;
	private CommandHandler a_command_handler = new CommandHandler(Looper.getMainLooper());
	/**
	 * Set once a query record shorter than a full broker row arrives; live trades are ignored
	 * until then, and each start resets it to false.
	 */
	private boolean a_tbroker_flag = false;
	/**
	 * Running row number, incremented per query row and reset to 0 before each renumbering.
	 */
	private int a_number = 0;
	
	/**
	 * With false, codes sort ascending and the numeric columns descending; true reverses both.
	 */
	private boolean a_sort_mode = false;
	private ArrayList<BrokerData> a_bdata_list = new ArrayList<BrokerData>();
	private adComparator a_code_comp = new adComparator(0);
	private adComparator a_tval_comp = new adComparator(1);
	private adComparator a_tvol_comp = new adComparator(2);
	private adComparator a_tfreq_comp = new adComparator(3);
	/**
	 * Column currently sorted: 0 code, 1 value, 2 volume, 3 frequency, matching both spinner
	 * positions and header taps; it starts at value.
	 */
	private int a_last_col = 1;
	
	private AdapterView.OnItemSelectedListener a_item_selected = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
			// A newly chosen column always starts in the default direction; choosing the same
			// column again flips it.
			if(a_last_col != pos)
				a_sort_mode = false;
			else
				a_sort_mode = (a_sort_mode)? false : true;
			
			a_last_col = pos;
			SortingBrokerData(pos);
		}

		@Override
		public void onNothingSelected(AdapterView<?> av) {
			//do nothing
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater li, ViewGroup vg, Bundle b) {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.top_broker_layout, null);
		
		LinearLayout ll = (LinearLayout) v.findViewById(R.id.LL_TBL_MAIN);
		if(ll != null)
			ll.setOnTouchListener(this);
		
		InitMenuBar(v, R.id.VS_TBL_DEFAULT_MENU); //inherited class' method
		
		ArrayAdapter<CharSequence> aa =  ArrayAdapter.createFromResource(getActivity(), R.array.s_tb_sorting, android.R.layout.simple_spinner_item);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		
		a_sorting = (Spinner) v.findViewById(R.id.S_TBL_SORTING);
		if(a_sorting != null) {
			a_sorting.setAdapter(aa);
			a_sorting.setOnItemSelectedListener(a_item_selected);
		}
		// The spinner reports its first selection once laid out; a_last_col is cleared so that
		// report applies the default direction.
		int col = a_last_col;
		a_last_col = -1;
		a_sorting.setSelection(col);
		
		ListView lv = (ListView) v.findViewById(R.id.LV_TBL_DATA);
		if(lv != null) {
			lv.setAdapter(a_data_adapter);
			lv.setOnItemClickListener(a_item_click);
			lv.setOnTouchListener(this);
		}

		TextView tv = (TextView) v.findViewById(R.id.TV_TBL_HCODE);
		if(tv != null)
			tv.setOnClickListener(a_click);
		
		tv = (TextView) v.findViewById(R.id.TV_TBL_HTVAL);
		if(tv != null)
			tv.setOnClickListener(a_click);
		
		tv = (TextView) v.findViewById(R.id.TV_TBL_HTVOL);
		if(tv != null)
			tv.setOnClickListener(a_click);
		
		tv = (TextView) v.findViewById(R.id.TV_TBL_HTFREQ);
		if(tv != null)
			tv.setOnClickListener(a_click);
		
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// a_started is set before the worker starts, so the worker's later checks see the fragment
		// as running.
		a_started = true;
		new JoinToService().start();
		KeepFragment(this, GetFragmentID(), GetWindowID());
	}
	
	@Override
	public void onStop() {
		// Clearing a_started and unregistering under the same lock as registration means a worker
		// that has not yet registered will see a_started false and skip it.
		synchronized(a_ltrade_lock) {
			a_started = false;
			if(a_ltrade_id != 0) {
				try {
					if(a_main_service != null && a_main_service.GetUserLoginStatus())
						a_main_service.UnRegisterLiveTradeMessage(a_ltrade_id);
				}
				catch(Exception e) {
				}
				// The id is cleared even when the service is missing or not logged in, so the next
				// start registers afresh.
				a_ltrade_id = 0;
			}
		}
		
		RemoveFragment(GetFragmentID());
		super.onStop();
	}
	
	@Override
	protected int GetWindowID() {
		return 35651657;
	}

	@Override
	protected void BroadcastMessage(ArrayList<String> data) {
		// Empty lists are dropped before the header character is read.
		if(data.size() < 1)
			return;
		
		char rth = data.get(adLiveNewsRecord.RECORD_TYPE_HEADER).charAt(0);
		switch(rth) {
		case 'B':
			ProcessLiveTradeMessage(data);
			break;
			
		case 'G':
			if(data.size() > 4 && data.get(adQueryBody.CMD).charAt(0) == 'B')
				ProcessTopBrokerQuery(data);
			break;
		}
	}

	private View.OnClickListener a_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int col = a_last_col;
			
			switch(v.getId()) {
			case R.id.TV_TBL_HCODE:
				col = 0;
				break;
				
			case R.id.TV_TBL_HTVAL:
				col = 1;
				break;
				
			case R.id.TV_TBL_HTVOL:
				col = 2;
				break;
				
			case R.id.TV_TBL_HTFREQ:
				col = 3;
				break;
				
			default:
				return;
			}
			
			// A different column goes through the spinner, whose listener resets the direction and
			// sorts; the spinner does not report setting its current position again, so for the
			// same column the flip and sort are done here.
			if(a_last_col != col)
				a_sorting.setSelection(col);
			else {
				a_sort_mode = (a_sort_mode)? false : true;
				a_last_col = col;
				SortingBrokerData(col);
			}
		}
	};
	
	private class JoinToService extends Thread {
		@Override
		public void run() {
			adBaseActivity act = (adBaseActivity) getActivity();
			if(act == null)
				return;
			// The service is polled once a second and the wait ends after 121 sleeps, about two
			// minutes; the exit flag ends the thread at once, and the thread also returns if no
			// service reference is obtained.
			int count = 0;
			while(!act.GetServiceStatus()) {
				if( ((adMainApplication) act.getApplication()).exit_flag == true )
					return;
				if(count > 120)
					break;
				
				try {
					sleep(1000);
					count++;
				}
				catch(Exception e) { continue; }
			}
			
			a_main_service = act.GetMainService();
			if(a_main_service == null)
				return;
			
			try {
				boolean status = false;
				count = 0;
				// Login is polled every two seconds for at most 120 tries, about four minutes; if
				// it never succeeds, status stays false and nothing is requested.
				while(true) {
					status = a_main_service.GetUserLoginStatus();
					if(status == true)
						break;
					
					if( ((adMainApplication) act.getApplication()).exit_flag == true )
						return;
					
					sleep(2000);
					count++;
					if(count >= 120)
						break;
				}
				
				if(status == true && a_started) {
					// Rows, broker data and numbering are reset on the main looper, then the query is
					// posted to the same handler.
					a_data_adapter.RemoveAllRows();
					a_command_handler.post(new Runnable() {
						@Override
						public void run() {
							a_bdata_list.clear();
							a_tbroker_flag = false;
							a_number = 0;
						}
					});
					// The request message is queued on the same main looper after the clear and
					// reset runnables, so both run before the query is sent; the null list becomes
					// the query argument.
					a_command_handler.RequestQuery(null);
					
					ArrayList<String> code = new ArrayList<String>();
					// "*" asks for trades of every code.
					code.add("*");
					synchronized(a_ltrade_lock) {
						// Re-checking a_started and the id under the lock stops a registration
						// after onStop and a second registration when one is already held.
						if(a_started && a_ltrade_id == 0)
							a_ltrade_id = a_main_service.RegisterLiveTradeMessage(a_message, code);
					}
				}
			}
			catch(Exception e) {
			}
		}
	}
	
	//----------------------------------------------------------------------------
	private class DataList {
		private View v = LayoutInflater.from(getActivity()).inflate(R.layout.top_broker_list, null);
		
		private TextView number = (TextView) v.findViewById(R.id.TV_TBL_NUMBER);
		private TextView code = (TextView) v.findViewById(R.id.TV_TBL_CODE);
		
		private TextView tval = (TextView) v.findViewById(R.id.TV_TBL_TVAL);
		private TextView tvol = (TextView) v.findViewById(R.id.TV_TBL_TVOL);
		private TextView tfreq = (TextView) v.findViewById(R.id.TV_TBL_TFREQ);
		
		@SuppressWarnings("unused")
		private View GetStockView() {
			return v;
		}
	}
	
	private class DataAdapter extends BaseAdapter {
		private ArrayList<DataList> al = new ArrayList<DataList>();
		
		@Override
		public int getCount() {
			return al.size();
		}

		@Override
		public Object getItem(int pos) {
			// Items are not looked up through the adapter; DisplayTopBroker and GetBrokerCode
			// reach rows through al directly.
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View v, ViewGroup vg) {
			// Returns the row's own inflated view and ignores the recycled view argument, so each
			// row keeps its TextViews for later in-place rewrites.
			return al.get(pos).GetStockView();
		}
		
		private void AddInfo(DataList dl) {
			al.add(dl);
			// The row is appended on the calling thread and only the redraw is pushed to the UI
			// thread.
			getActivity().runOnUiThread(a_update_adapter);
		}
		
		private void RemoveAllRows() {
			// Posted to the command handler so the clear runs on the main looper ahead of anything
			// posted after it, such as the query request.
			a_command_handler.post(new Runnable() {
				@Override
				public void run() {
					al.clear();
					notifyDataSetChanged();
				}
			});
		}
		
		private void CleanAllRows() {
			// Rows are blanked to "-" rather than removed, so the count stays the same and rows
			// beyond the broker list stay blank after the redraw.
			for(int i=0; i<getCount(); i++) {
				al.get(i).number.setText("-");
				al.get(i).code.setText("-");
				al.get(i).tval.setText("-");
				al.get(i).tvol.setText("-");
				al.get(i).tfreq.setText("-");
			}
			getActivity().runOnUiThread(a_update_adapter);
		}
		
		private String GetBrokerCode(int i) {
			// Out-of-range positions give null; otherwise the code text without surrounding
			// spaces.
			if(i<0 || i>=getCount())
				return null;
			
			return al.get(i).code.getText().toString().trim();
		}
	}
	
	//-------------------------------------------------------------------------
	//The class 'Handler' has a potential memory leakage
	private class CommandHandler extends Handler {
		public CommandHandler(Looper l) {
			super(l);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Nothing is sent while the activity reports its service as not ready; otherwise the
			// service reference is refreshed before each command.
			if(((adBaseActivity) getActivity()).GetServiceStatus() == false)
				return;
			
			a_main_service = ((adBaseActivity) getActivity()).GetMainService();
			
			switch(msg.what) {
			case ID_COMMAND_REQUEST_QUERY:
				try {
					if(a_main_service != null && a_main_service.GetUserLoginStatus()) {
						ArrayList<String> al = (ArrayList<String>) msg.obj;
						// a_message is passed so the query's replies come back through its
						// callback.
						a_main_service.RequestQuery(a_message, 11, al);
					}
				}
				catch(Exception e) {
				}
				break;
				
			default:
				super.handleMessage(msg);
				break;
			}
		}
		
		public void RequestQuery(ArrayList<String> data) {
			// obtainMessage stores the list as msg.obj, which handleMessage casts back to a list.
			sendMessage( obtainMessage(ID_COMMAND_REQUEST_QUERY, data) );
		}
	}
	
	private void ProcessTopBrokerQuery(ArrayList<String> data) {
		int sz = data.size();
		// A record shorter than a full broker row adds nothing; it only switches on live trade
		// accumulation.
		if(sz < adTopBrokerRecord.LENGTH) {
			a_tbroker_flag = true;
			return;
		}
		
		String code = data.get(adTopBrokerRecord.CODE);
		String tval = data.get(adTopBrokerRecord.TVAL);
		String tvol = data.get(adTopBrokerRecord.TVOL);
		String tfreq = data.get(adTopBrokerRecord.TFREQ);
		
		DataList tmp = new DataList();
		
		// The first row shows "1.", the next "2.", and so on.
		String n = String.valueOf(++a_number) + ".";
		tmp.number.setText(n);
		tmp.number.setTextColor(-3958421);
		
		tmp.code.setText(code);
		// Stays -1 when the colour call throws.
		int fg = -1;
		try {
			fg = a_main_service.GetBrokerColour(code);
			if(fg == -1)
				fg = -1;
		}
		catch(Exception e) {
			// fail to obtain broker colour
		}
		tmp.code.setTextColor(fg);
		
		tmp.tval.setText(adGlobal.format_text.DigitGrouping(tval, 2, false, true));
		tmp.tval.setTextColor(-3958421);
		
		tmp.tvol.setText(adGlobal.format_text.DigitGrouping(tvol, 2, false, true));
		tmp.tvol.setTextColor(-3958421);
		
		tmp.tfreq.setText(adGlobal.format_text.DigitGrouping(tfreq, 0, false, false));
		tmp.tfreq.setTextColor(-3958421);

		a_data_adapter.AddInfo(tmp);
		// The numeric copy is what sorting and live updates work on; the row view keeps the
		// formatted text.
		InitBrokerData(code, tval, tvol, tfreq);
	}
	
	private void ProcessLiveTradeMessage(ArrayList<String> data) {
		if(a_tbroker_flag == false)
			return;
		
		int sz = data.size();
		if(sz < adTradeRecord.LENGTH)
			return;
		
		char rth = data.get(adTradeRecord.RECORD_TYPE_HEADER).charAt(0);
		if(rth != 'B')
			return;
		
		String bc = data.get(adTradeRecord.BUY_CODE);
		String sc = data.get(adTradeRecord.SELL_CODE);
		String price = data.get(adTradeRecord.PRICE);
		String vol = data.get(adTradeRecord.VOL);
		
		// Both sides of a trade are credited, so a broker on both sides of one trade gains twice.
		UpdateBrokerData(bc, price, vol);
		UpdateBrokerData(sc, price, vol);
	}
	
	private class BrokerData {
		String code;
		long tval, tvol, tfreq;
	}
	
	private void InitBrokerData(String code, String tval, String tvol, String tfreq) {
		long ltval = 0;
		long ltvol = 0;
		long ltfreq = 0;
		
		try {
			// Values pass through double and are cut to whole numbers, e.g. "1250.75" becomes
			// 1250; a parse failure leaves that field and the later ones at 0, so a bad tvol keeps
			// tval but zeroes tvol and tfreq.
			ltval = (long) Double.parseDouble(tval);
			ltvol = (long) Double.parseDouble(tvol);
			ltfreq = (long) Double.parseDouble(tfreq);
		}
		catch(Exception e) {
			//do nothing
		}
		
		BrokerData bd = new BrokerData();
		bd.code = code;
		bd.tval = ltval;
		bd.tvol = ltvol;
		bd.tfreq = ltfreq;
		
		a_bdata_list.add(bd);
	}
	
	private void UpdateBrokerData(String code, String price, String vol) {
		int id = FindBrokerData(code);
		// Trades by brokers absent from the query result are skipped.
		if(id == -1)
			return;
		
		long lprice = 0, lvol = 0;
		try {
			lprice = (long) Double.parseDouble(price);
			lvol = (long) Double.parseDouble(vol);
		}
		catch(Exception e) {
			//do nothing
		}
		
		// Example: price "1250" and volume "100" add 125000 to value, 100 to volume and 1 to
		// frequency; the table shows the new totals only when the next sort rewrites the rows.
		a_bdata_list.get(id).tval += (lprice * lvol);
		a_bdata_list.get(id).tvol += lvol;
		a_bdata_list.get(id).tfreq += 1;
	}
	
	/**
	 * Linear, case-insensitive search returning the first matching index, or -1.
	 */
	private int FindBrokerData(String code) {
		for(int i=0; i<a_bdata_list.size(); i++)
			if(code.compareToIgnoreCase(a_bdata_list.get(i).code) == 0)
				return i;
		return -1;
	}

	private void SortingBrokerData(int i) {
		// Positions outside 0 to 3 return without sorting or redrawing.
		switch(i) {
		case 0: //CODE
			Collections.sort(a_bdata_list, a_code_comp);
			break;
			
		case 1: //TVAL
			Collections.sort(a_bdata_list, a_tval_comp);
			break;
			
		case 2: //TVOL
			Collections.sort(a_bdata_list, a_tvol_comp);
			break;
			
		case 3: //TFREQ
			Collections.sort(a_bdata_list, a_tfreq_comp);
			break;
			
		default:
			return;
		}
		
		// Rows are blanked first, so any row without a matching entry shows "-" after the redraw.
		a_data_adapter.CleanAllRows();
		DisplayTopBroker();
	}
	
	private void DisplayTopBroker() {
		a_number = 0;
		
		// Rows and entries are paired by index; the loop stops at the shorter of the two.
		for(int i=0; i<a_data_adapter.getCount(); i++) {
			if(i >= a_bdata_list.size())
				break;
			
			TextView tv = a_data_adapter.al.get(i).number;
			String tmp = String.valueOf(++a_number) + ".";
			tv.setText(tmp);
			tv.setTextColor(-3958421);
			
			tv = a_data_adapter.al.get(i).code;
			tmp = a_bdata_list.get(i).code;
			tv.setText(tmp);
			// Broker colour comes from the service per code; -1 is used when the call throws.
			int fg = -1;
			try {
				fg = a_main_service.GetBrokerColour(tmp);
				if(fg == -1)
					fg = -1;
			}
			catch(Exception e) {
				// fail to obtain broker colour
			}
			tv.setTextColor(fg);
			
			tv = a_data_adapter.al.get(i).tval;
			tmp = String.valueOf(a_bdata_list.get(i).tval);
			tv.setText(adGlobal.format_text.DigitGrouping(tmp, 2, false, true));

			tv = a_data_adapter.al.get(i).tvol;
			tmp = String.valueOf(a_bdata_list.get(i).tvol);
			tv.setText(adGlobal.format_text.DigitGrouping(tmp, 2, false, true));
			tv.setTextColor(-3958421);
			
			tv = a_data_adapter.al.get(i).tfreq;
			tmp = String.valueOf(a_bdata_list.get(i).tfreq);
			tv.setText(adGlobal.format_text.DigitGrouping(tmp, 0, false, false));
			tv.setTextColor(-3958421);
		}
	}
	
	/**
	 * One instance per column; the direction is read from a_sort_mode at compare time, so the same
	 * comparator serves both directions.
	 */
	private class adComparator implements Comparator {
		private int col = 0;
		
		public adComparator(int c) {
			col = c;
		}
		
		@Override
		public int compare(Object o0, Object o1) {
			//compare function
			int n = 0;
			
			BrokerData d0 = (BrokerData) o0;
			BrokerData d1 = (BrokerData) o1;
			
			switch(col) {
			case 0://code string
				// With a_sort_mode false, codes compare ascending ignoring case; with true the
				// operands swap for descending.
				n = (a_sort_mode)? 
					d1.code.compareToIgnoreCase(d0.code)
					: d0.code.compareToIgnoreCase(d1.code);
				break;
				
			case 1://tval
				// Example with a_sort_mode false, d0.tval 500 and d1.tval 300: 300 <= 500 and 300
				// < 500 give -1, so 500 sorts first; with true the same pair gives 1 and 300 comes
				// first; equal values give 0.
				if(a_sort_mode) {
					if(d0.tval <= d1.tval)
						n = (d0.tval < d1.tval)? -1 : 0;
					else
						n = 1;
				}
				else {
					if(d1.tval <= d0.tval)
						n = (d1.tval < d0.tval)? -1 : 0;
					else
						n = 1;
				}
				break;
				
			case 2://tvol
				if(a_sort_mode) {
					if(d0.tvol <= d1.tvol)
						n = (d0.tvol < d1.tvol)? -1 : 0;
					else
						n = 1;
				}
				else {
					if(d1.tvol <= d0.tvol)
						n = (d1.tvol < d0.tvol)? -1 : 0;
					else
						n = 1;
				}
				break;
				
			case 3://tfreq
				if(a_sort_mode) {
					if(d0.tfreq <= d1.tfreq)
						n = (d0.tfreq < d1.tfreq)? -1 : 0;
					else
						n = 1;
				}
				else {
					if(d1.tfreq <= d0.tfreq)
						n = (d1.tfreq < d0.tfreq)? -1 : 0;
					else
						n = 1;
				}
				break;
			}
			
			return n;
		}
	}

}
