/*
 * Shows a done-summary table for one stock code, one row per price with buy, sell and total
 * volumes. Tapping the code or name header opens the system search. InitIntent reads the result
 * and sets the code, which clears the rows and posts a query through CommandHandler to the main
 * service. The service replies through the adMessageService stub, which hands each reply to
 * a_message_handler, and BroadcastMessage turns each record into a row in DataAdapter. onStart
 * starts a JoinToService thread that waits for the service and the login, then restores the code
 * saved for this window. onStop saves the current code.
 */
package ipot.android.app;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class adDoneSummaryFragment extends adBaseFragment {
	/**
	 * Value of Message.what that CommandHandler.handleMessage recognises as a query request.
	 */
	private final static int ID_COMMAND_REQUEST_QUERY = 0x210001;
	
	private TextView a_code = null, a_name = null;
	
	private adMainService a_main_service = null;
	/**
	 * This is volatile because JoinToService compares itself with it from its own thread. A thread
	 * returns once onStop clears it or a later onStart replaces it.
	 */
	private volatile JoinToService a_join = null;
	/**
	 * The refresh is posted with runOnUiThread because AddInfo and RemoveAllRows can be called off
	 * the UI thread, for example by GenerateQueryCommand from JoinToService.
	 */
	private Runnable a_update_adapter = new Runnable() {
		public void run() {
			a_data_adapter.notifyDataSetChanged();
		}
	};
	
	private DataAdapter a_data_adapter = new DataAdapter();
		
	/**
	 * If the header shows nothing or the placeholder "CODE", the search starts empty and sends an
	 * empty CODE, so InitIntent treats the pick as a new stock. Otherwise the search is prefilled
	 * with the current code and sends it, so InitIntent treats the pick as an edit. FID lets
	 * InitIntent ignore results meant for other fragments.
	 */
	private View.OnClickListener a_click = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.TV_DSL_CODE:
				case R.id.TV_DSL_NAME:
					if (a_code != null) {
						String s = a_code.getText().toString().trim();
						String sz = "";
						
						if (s.compareToIgnoreCase(sz) == 0 ||
								s.compareToIgnoreCase("CODE") == 0) {
							Bundle app = new Bundle();
							
							app.putString("CODE", sz);
							app.putInt("FID", GetFragmentID());
							
							getActivity().startSearch(null, false, app, false);
						}
						else {
							Bundle app = new Bundle();
							
							app.putString("CODE", s);
							app.putInt("FID", GetFragmentID());
							
							getActivity().startSearch(s, false, app, false);
						}
					}
					break;
			}
		}
	};
		
	private MessageHandler a_message_handler = new MessageHandler(Looper.getMainLooper());
	/**
	 * The service calls this on a binder thread, so the list is passed to the handler bound to the
	 * main looper instead of being used here.
	 */
	private adMessageService a_message = new adMessageService.Stub() {
		public void MessageCallback(List<String> list) throws RemoteException {
			a_message_handler.PostMessage((ArrayList<String>)list);
		}
	};

	private CommandHandler a_command_handler = new CommandHandler(Looper.getMainLooper());
	/**
	 * Fallback used by OpenSavedStock when no saved code is found: it reuses the application-wide
	 * last_stock.
	 */
	private Runnable a_handle_global_stock = new Runnable() {
		public void run() {
			adMainApplication app = (adMainApplication)getActivity().getApplication();
			
			HandleNewStock(app.last_stock);
		}
	};
	/**
	 * OpenSavedStock changes views, so JoinToService runs it on the UI thread through this
	 * runnable.
	 */
	private Runnable a_handle_file_stock = new Runnable() {
		public void run() {
			OpenSavedStock();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.done_summary_layout, null);
		LinearLayout ll = null;
		ListView lv = null;
		
		InitMenuBar(v, R.id.VS_DSL_DEFAULT_MENU);
		
		ll = (LinearLayout)v.findViewById(R.id.LL_DSL_MAIN);
		if (ll != null) ll.setOnTouchListener(this);
		
		lv = (ListView)v.findViewById(R.id.LV_DSL_DATA);
		if (lv != null) {
			lv.setAdapter(a_data_adapter);
			lv.setOnTouchListener(this);
		}
		
		a_code = (TextView)v.findViewById(R.id.TV_DSL_CODE);
		if (a_code != null) a_code.setOnClickListener(a_click);
		
		a_name = (TextView)v.findViewById(R.id.TV_DSL_NAME);
		if (a_name != null) a_name.setOnClickListener(a_click);
		
  		return v;
  	}

	/**
	 * Only the first cursor row is used, and its SUGGEST_COLUMN_TEXT_1 gives the chosen code. The
	 * pick is acted on only when the APP_DATA bundle carries this fragment's FID. An empty CODE
	 * means a new stock, and any other CODE is the code being replaced.
	 */
	@Override
	public void InitIntent(Intent intent) {
		Uri uri = intent.getData();
		
		if (uri != null) {
			Cursor c = getActivity().managedQuery(uri, null, null, null, null); 
			
			if (c != null) {
				c.moveToFirst();
			
				// getColumnIndexOrThrow throws if the suggestion cursor lacks this column.
				int j = c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
				Bundle b = intent.getBundleExtra(SearchManager.APP_DATA);
				String s = c.getString(j);
				
				if (b != null) {
					int fid = b.getInt("FID");
					String code = b.getString("CODE");
					
					if (fid == GetFragmentID()) {
						if (code.compareToIgnoreCase("") == 0)
							HandleNewStock(s);
						else HandleEditStock(code, s);
					}
				}
			}
		}
	}
	
	/**
	 * Sets the code text with its colour and the stock name. It records the code as the
	 * application's last_stock so a_handle_global_stock can reuse it, then requests fresh data.
	 */
	private void HandleNewStock(String s) {
		if (a_code != null) {
			a_code.setText(s);
			a_code.setTextColor(((adBaseActivity)getActivity()).GetStockColour(s));
			((adMainApplication)getActivity().getApplication()).last_stock = s;
			
			if (a_name != null)
				a_name.setText(((adBaseActivity)getActivity()).GetStockName(s));
		}
		
		GenerateQueryCommand();
	}
	
	private void HandleEditStock(String code, String s) {
		// Re-picking the same code, ignoring case, changes nothing and sends no query; for
		// example, replacing "bbca" with "BBCA" returns here.
		if (code.compareToIgnoreCase(s) == 0) return;
		
		if (a_code != null) {
			a_code.setText(s);
			a_code.setTextColor(((adBaseActivity)getActivity()).GetStockColour(s));
			((adMainApplication)getActivity().getApplication()).last_stock = s;
			
			if (a_name != null)
				a_name.setText(((adBaseActivity)getActivity()).GetStockName(s));
		}
		
		GenerateQueryCommand();
	}
	
	/**
	 * The preference file name joins the fragment ID, window ID and workspace as decimal text. For
	 * example, fragment 7, window 35651652 and workspace 0 give "7356516520", the same name
	 * OpenSavedStock reads.
	 */
	private void SaveExistingStock() {
		int id = GetWindowID();
		
		if (id == -1) return;
	
		adMainApplication app = (adMainApplication)getActivity().getApplication();
		int ws = app.default_workspace;
		String name = "" + GetFragmentID() + id + ws;

		SharedPreferences sp = getActivity().getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		
		// The file is cleared and committed first, so an empty or placeholder code leaves no old
		// entry behind.
		spe.clear(); spe.commit();
		
		String s = a_code.getText().toString().trim();
		
		if (s.compareToIgnoreCase("") != 0
				&& s.compareToIgnoreCase("CODE") != 0) {
			spe.putString("0", s);
			spe.commit();
		}
	}
	
	/**
	 * Reads the file written by SaveExistingStock and looks up keys "0", "1" and so on up to the
	 * entry count. Each non-empty value is applied through HandleNewStock. If none applies, the
	 * global last_stock is used instead.
	 */
	private void OpenSavedStock() {
		int id = GetWindowID();
		
		if (id == -1) return;
		
		adMainApplication app = (adMainApplication)getActivity().getApplication();
		int ws = app.default_workspace;
		String name = "" + GetFragmentID() + id + ws;
		SharedPreferences sp = getActivity().getSharedPreferences(name, Context.MODE_PRIVATE);
		
		if (sp != null) {
			boolean status = false;
			@SuppressWarnings("unchecked")
			HashMap<String, String> m = (HashMap<String, String>)sp.getAll();
			
			if (m == null) return;
			
			for (int i = 0; i < m.size(); i++) {
				String s = m.get(String.valueOf(i)).trim();
				
				if (s != null && s.compareToIgnoreCase("") != 0) {
					HandleNewStock(s);
					
					status = true;
				}
			}
			if (status != true) getActivity().runOnUiThread(a_handle_global_stock);
		}
	}
	
	@Override
	protected int GetWindowID() {
		// Fixed window ID, used in the preference file name and passed to KeepFragment.
		return 35651652;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The true flag makes the thread restore the saved stock after login rather than only
		// re-querying.
		a_join = new JoinToService(true);
		a_join.start();
		
		KeepFragment(this, GetFragmentID(), GetWindowID());
	}

	@Override
	public void onStop() {
		// Clearing a_join first makes a running JoinToService return at its next check, before the
		// code is saved.
		a_join = null;
		RemoveFragment(GetFragmentID());
		
		SaveExistingStock();
		
		super.onStop();
	}

	/**
	 * A non-empty code is wrapped in a one-element list and sent to the command handler. The table
	 * is then emptied so that rows from the new reply replace the old ones.
	 */
	private void GenerateQueryCommand() {
		ArrayList<String> al = new ArrayList<String>();
		String s = "";
				
		s = a_code.getText().toString().trim();
		
		if (s != null && s.compareToIgnoreCase("") != 0) {
			al.add(s);
			a_command_handler.RequestQuery(al);
			a_data_adapter.RemoveAllRows();
		}
	}
	
	@Override
	protected void BroadcastMessage(ArrayList<String> al) {
		// Lists shorter than adDoneSummaryRecord.LENGTH are ignored, so every field index read
		// below exists.
		int sz = al.size();
		
		if (sz < adDoneSummaryRecord.LENGTH) return;
		
		String code = "";
		String price = al.get(adDoneSummaryRecord.PRICE);
		String bvol = al.get(adDoneSummaryRecord.BVOL);
		String svol = al.get(adDoneSummaryRecord.SVOL);
		int iprice = 0;
		long lbvol = 0, lsvol = 0, tvol = 0;
		
		if (a_code != null) code = a_code.getText().toString();
		
		// If parsing fails, the value that failed and all later values stay 0, and the row is
		// still added. For example, "1250", "300" and "200" give price 1250 and a total of 500.
		// The price text is formatted from the raw string, not from iprice.
		try {
			iprice = (int)Float.parseFloat(price);
			lbvol = (long)Double.parseDouble(bvol);
			lsvol = (long)Double.parseDouble(svol);
			tvol = lbvol + lsvol;
		}
		catch (Exception e) {}

		DataList dl = new DataList();
		dl.price.setText(adGlobal.format_text.DigitGrouping(price, 0, false, false));
		// Price colour is applied only when a code is shown and the service has been obtained. A
		// result of -1 keeps the layout's default colour.
		if (code.compareToIgnoreCase("") != 0 && a_main_service != null) {
			int clr = ((adBaseActivity)getActivity()).GetPriceColour(code, iprice);
			if (clr != -1) dl.price.setTextColor(clr);
		}
		dl.bvol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(lbvol), 0, false, false));
		dl.bvol.setTextColor(0xFFC3996B);
		dl.svol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(lsvol), 0, false, false));
		dl.svol.setTextColor(0xFFC3996B);
		dl.tvol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tvol), 0, false, false));
		dl.tvol.setTextColor(0xFFC3996B);
		a_data_adapter.AddInfo(dl);
	}
	
	/**
	 * Polls GetServiceStatus once a second. After the count passes 120 it stops waiting and still
	 * tries to get the service. It then polls the login status every two seconds, up to 120 times.
	 * Each loop returns early on exit_flag or once this thread is no longer a_join. After login, a
	 * true flag restores the saved stock on the UI thread, and a false flag sends a query for the
	 * current code.
	 */
	private class JoinToService extends Thread {
		private boolean flag = false;
		
		public JoinToService(boolean f) {
			flag = f;
		}
		
		public void run() {
			int count = 0;
			adBaseActivity act = (adBaseActivity)getActivity();
			
			while (act != null && !act.GetServiceStatus()) {
				adMainApplication app = (adMainApplication)act.getApplication();
				
				if (app.exit_flag || a_join != this) return;
				
				if (count > 120) break;
				
				try {
					sleep(1000);
					count++;
				}
				catch (Exception e) {}
				act = (adBaseActivity)getActivity();
			}

			if (act == null || a_join != this) return;
			a_main_service = act.GetMainService();
			
			if (a_main_service != null) {
				count = 0;
				
				try {
					boolean status = false;
					
					do {
						adMainApplication app = (adMainApplication)getActivity().getApplication();
						status = a_main_service.GetUserLoginStatus();
						
						if (status) break;
						else {
							if (app.exit_flag || a_join != this) return;
							else sleep(2000);
							
							count++;
						}
					}
					while (count < 120);
				
					if (status && a_join == this) {
						if (flag) {					
							getActivity().runOnUiThread(a_handle_file_stock);
							
							return;
						}
						
						GenerateQueryCommand();
					}
				}
				catch (Exception e) { act.SendLogMessage("Load stock ... [FAILED] " + e); }
			}
		}
	}
	
	/**
	 * Runs on the main looper and does nothing while the service status is false. It re-reads the
	 * main service each time, and a query is sent with a_message as the reply callback only when
	 * the user is logged in.
	 */
	private class CommandHandler extends Handler {
		public CommandHandler(Looper l) {
			super(l);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (((adBaseActivity)getActivity()).GetServiceStatus()) {
				a_main_service = ((adBaseActivity)getActivity()).GetMainService();
			
				switch (msg.what) {
					case ID_COMMAND_REQUEST_QUERY:
						try {
							if (a_main_service != null && a_main_service.GetUserLoginStatus()) {
								ArrayList<String> al = (ArrayList<String>)msg.obj;
								
								a_main_service.RequestQuery(a_message, 14, al);
							}
						}
						catch (Exception e) { ((adBaseActivity)getActivity()).SendLogMessage("Request query ... [FAILED] " + e); }
						break;
					default: super.handleMessage(msg); break;
				}
			}
		}
		
		/**
		 * The code list travels as Message.obj and is cast back to ArrayList in handleMessage.
		 */
		public void RequestQuery(ArrayList<String> al) {
			sendMessage(obtainMessage(ID_COMMAND_REQUEST_QUERY, al));
		}
	}
	
	/**
	 * Each row keeps its own inflated view, so getView ignores the recycled view and returns the
	 * stored one. getItem and getItemId carry no data.
	 */
	private class DataAdapter extends BaseAdapter {
		private ArrayList<DataList> al = new ArrayList<DataList>();
		
		@Override
		public int getCount() {
			return al.size();
		}
	
		@Override
		public Object getItem(int pos) {
			return null;
		}
	
		@Override
		public long getItemId(int pos) {
			return 0;
		}
	
		@Override
		public View getView(int pos, View v, ViewGroup g) {
			return al.get(pos).GetStockView();
		}
		
		private void AddInfo(DataList dl) {
			al.add(dl);
			getActivity().runOnUiThread(a_update_adapter);
		}
		
		private void RemoveAllRows() {
			al.clear();
			getActivity().runOnUiThread(a_update_adapter);
		}
	}
	
	/**
	 * Inflates one row layout when created. BroadcastMessage fills its text views before passing
	 * it to AddInfo.
	 */
	private class DataList {
		private View v = LayoutInflater.from(getActivity()).inflate(R.layout.done_summary_list, null);
		private TextView price = (TextView)v.findViewById(R.id.TV_DSL_PRICE);
		private TextView bvol = (TextView)v.findViewById(R.id.TV_DSL_BLOT);
		private TextView svol = (TextView)v.findViewById(R.id.TV_DSL_SLOT);
		private TextView tvol = (TextView)v.findViewById(R.id.TV_DSL_TLOT);
		
		DataList() {}
		
		private View GetStockView() {
			return v;
		}
	}
}
