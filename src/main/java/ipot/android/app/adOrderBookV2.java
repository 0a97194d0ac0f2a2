/*
 * Shows a live order book for one stock code: a header of day figures (last, previous, change,
 * open, high, low, volume, value, average, total bid and offer volume) and a ten-row ladder of bid
 * and offer prices. A background JoinToService thread waits for the main service and a login, then
 * picks a code from the intent, the application's last_stock or the saved preference, and
 * CommandHandler registers that code with the service, passing the a_message callback. Messages
 * handed to BroadcastMessage are routed by sub-command to InitData, OrderData or TradeData. These
 * update the header, merge price levels into the sorted list a_bodv through AddOrUpdateData, and
 * redraw the ladder with DisplayData. Tapping the code or name opens the search dialog, whose
 * result comes back through onNewIntent, and onStop saves the current code and unregisters it.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class adOrderBookV2 extends adBaseActivity {
	private adMainService a_main_service;
	/**
	 * Holds the ten ladder rows built in onCreate; ClearAll and DisplayData index rows 0 to 9
	 * directly, so the row count must stay at ten.
	 */
	private DataAdapter a_data_adapter = new DataAdapter();
	/**
	 * Posted with runOnUiThread so the list view is refreshed on the UI thread, whichever thread
	 * AddStockInfo or DisplayData was called from.
	 */
	private Runnable a_update_adapter = new Runnable() {
		public void run() {
			a_data_adapter.notifyDataSetChanged();
		}
	};

	private TextView a_tv_last;
	private TextView a_tv_prev;
	private TextView a_tv_chg;
	private TextView a_tv_pchg;
	private TextView a_tv_open;
	private TextView a_tv_high;
	private TextView a_tv_low;
	private TextView a_tv_vol;
	private TextView a_tv_val;
	private TextView a_tv_avg;
	private TextView a_tv_tbid;
	private TextView a_tv_toffer;

	private View.OnClickListener a_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String _s = "";
			switch(v.getId()) {
			case R.id.TV_OBL_CODE:
			case R.id.TV_OBL_NAME:
				if (a_stock != null) {
					_s =  a_stock.getText().toString().trim();
					// An empty code or the placeholder text "CODE" opens search with no initial
					// query; otherwise the current code is the initial query.
					if (_s.compareToIgnoreCase("") == 0 || _s.compareToIgnoreCase("CODE") == 0) {
						// The "CODE" entry rides back in the search intent's app data; InitIntent
						// uses it to tell a first pick (empty) from a change of stock (old code).
						Bundle _b = new Bundle();
						_b.putString("CODE", "");
						startSearch(null, false, _b, false);
					}
					else {
						Bundle _b = new Bundle();
						_b.putString("CODE", _s);
						startSearch(_s, false, _b, false);
					}
				}
				break;

			case R.id.IB_OBL_NEWS:
				// Reuses the news activity instance the application keeps, if any, re-running its
				// search with the code as title and content; otherwise a new news intent carries
				// the same values as extras.
				adNews _n = ((adMainApplication)getApplication()).news;
				_s = a_stock.getText().toString().trim();
				if (_n != null) {
					_n.ExecuteSearch("", "", _s, _s, "");
					startActivity(_n.getIntent());
				}
				else {
					Intent _i = new Intent(adOrderBookV2.this, adNews.class);
					_i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					_i.putExtra("SDATE", "");
					_i.putExtra("EDATE", "");
					_i.putExtra("TITLE", _s);
					_i.putExtra("CONTENT", _s);
					_i.putExtra("KEYWORD", "");
					startActivity(_i);
				}
				break;

			default: break;
			}
		}
	};

	/**
	 * Only the two price cells of a ladder row react; the press is consumed (true) so no normal
	 * click follows, and any other view reports false.
	 */
	private View.OnLongClickListener a_long_click = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			boolean _ret = false;

			switch(v.getId()) {
			case R.id.TV_OBL_BPRICE:
			case R.id.TV_OBL_OPRICE:
				String _p = ((TextView)v).getText().toString().trim();
				String _s = "";
				String _n = "";
				if (a_stock != null) {
					_s = a_stock.getText().toString().trim();
				}
				if (a_name != null) {
					_n = a_name.getText().toString().trim();
				}	
				// Code and name fall back to empty strings when their header views are missing.
				RequestBuySell(_s, _n, _p);
				_ret = true;
				break;

			default: _ret = false; break;
			}

			return _ret;
		}
	};

	private TextView a_stock = null;
	private TextView a_name = null;
	private MessageHandler a_message_handler = new MessageHandler();
	/**
	 * Service callback: the list is passed straight to a_message_handler rather than handled here,
	 * so no view is touched from inside the callback.
	 */
	private adMessageService a_message = new adMessageService.Stub() {
		@Override
		public void MessageCallback(List<String> messages) throws RemoteException {
			a_message_handler.PostMessage((ArrayList<String>)messages);
		}
	};
	/**
	 * Id returned by RegisterOrderBookMessage; only one is kept, and the unregister command uses
	 * it rather than the code it is given.
	 */
	private int a_ID = 0;
	private static final int ID_COMMAND_REGISTER_CODE = 0x210001;
	private static final int ID_COMMAND_UNREGISTER_CODE = 0x210002;
	private CommandHandler a_command_handler = new CommandHandler();
	/**
	 * Filled by JoinToService from the intent's "CODE" extra and read later by a_handle_new_stock
	 * on the UI thread.
	 */
	private String a_stock_code = "";
	private Runnable a_handle_new_stock = new Runnable() {
		@Override
		public void run() {
			HandleNewStock(a_stock_code);
		}
	};

	/**
	 * Loads whatever code the application last recorded in last_stock, which HandleNewStock and
	 * HandleEditStock keep up to date.
	 */
	private Runnable a_handle_global_stock = new Runnable() {
		@Override
		public void  run() {
			HandleNewStock(((adMainApplication)getApplication()).last_stock);
		}
	};

	private Runnable a_handle_file_stock = new Runnable() {
		@Override
		public void run() {
			OpenSavedStock();
		}
	};

	/**
	 * Lets other screens switch this book to the application's last_stock; the work is posted to
	 * the UI thread because it sets views.
	 */
	public void RunNewStock() {
		runOnUiThread(a_handle_global_stock);
	}

	/**
	 * One ladder row: bid volume, bid price, offer price and offer volume cells, created once and
	 * reused for every update.
	 */
	private class DataList {
		private View v;
		private TextView bvol;
		private TextView bprice;
		private TextView oprice;
		private TextView ovol;

		private DataList() {
			// Inflated without a parent; the adapter hands this same view back on every getView
			// call.
			v = LayoutInflater.from(adOrderBookV2.this).inflate(R.layout.order_book_list_v2, null);
			bvol = (TextView)v.findViewById(R.id.TV_OBL_BVOL);
			bprice = (TextView)v.findViewById(R.id.TV_OBL_BPRICE);
			bprice.setOnLongClickListener(a_long_click);
			oprice = (TextView)v.findViewById(R.id.TV_OBL_OPRICE);
			oprice.setOnLongClickListener(a_long_click);
			ovol = (TextView)v.findViewById(R.id.TV_OBL_OVOL);
		}

		private View GetView() {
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
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View v, ViewGroup vg) {
			return al.get(pos).GetView();
		}

		/**
		 * Appends a row and schedules a list refresh; called only from onCreate.
		 */
		private void AddStockInfo(DataList dl) {
			al.add(dl);
			runOnUiThread(a_update_adapter);
		}
	}

	/**
	 * Queues register and unregister requests so they run one at a time, in the order sent, on the
	 * looper of the thread that built the activity's fields.
	 */
	private class CommandHandler extends Handler {
		@Override
		public void handleMessage(Message k) {
			// With the service or login not ready the command is dropped after a log message; it
			// is not retried.
			if (!GetServiceStatus()) SendLogMessage("Service not ready ...!");
			else {
				a_main_service = GetMainService();
				switch(k.what) {
				case ID_COMMAND_REGISTER_CODE:
					try {
						if (a_main_service != null) {
							// A successful register overwrites a_ID, so the previous registration
							// can no longer be removed by id.
							if (!a_main_service.GetUserLoginStatus()) SendLogMessage("Service not ready ...!");
							else a_ID = a_main_service.RegisterOrderBookMessage(a_message, k.obj.toString());
						}
						else SendLogMessage("Service not running ...!");
					} catch(RemoteException e) {}
					break;

				case ID_COMMAND_UNREGISTER_CODE:
					try {
						if (a_main_service != null) {
							// k.obj is not read here; the stored a_ID decides what is removed,
							// which is why an unregister has to be queued before the next
							// register.
							if (!a_main_service.GetUserLoginStatus()) SendLogMessage("Service not ready ...!");
							else a_main_service.UnRegisterOrderBookMessage(a_ID);
						}
						else SendLogMessage("Service not running ...");
					} catch(RemoteException e) {}
					break;

				default: super.handleMessage(k);  break;
				}
			}
		}

		/**
		 * Both helpers only enqueue the request; the service call happens later in handleMessage.
		 */
		public void RegisterStock(String code) {
			sendMessage(obtainMessage(ID_COMMAND_REGISTER_CODE, code));
		}

		public void UnRegisterStock(String code) {
			sendMessage(obtainMessage(ID_COMMAND_UNREGISTER_CODE, code));
		}
	}

	/**
	 * Offers Buy or Sell for a code, name and price taken from a long-pressed ladder cell.
	 */
	private void RequestBuySell(String code, String name, String price) {
		if (GetServiceStatus()) {
			try {
				adMainService _m = GetMainService();
				// When the service is up and any of login, init data, feature flag 0 or PIN status
				// is false, no dialog is shown; if the service is not up or a check throws, the
				// dialog still appears.
				if (_m != null) {
					if (!_m.GetUserLoginStatus() || !_m.GetInitDataReady() || !_m.GetFeatureFlag(0)
						|| !_m.GetUserPinStatus()) return;
				}
			}
			catch(Exception e) {}
		}

		// The order of these labels gives the index p checked below: 0 is Buy, 1 is Sell.
		final String[] _m = {"Buy", "Sell"};
		final String co = code;
		final String na = name;
		final String pr = price;
		AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle("Launch").setCancelable(true).setItems(_m, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int p) {
				switch(p) {
				case 0:	    // -- Buy
					// An existing buy screen kept by the application is refilled with SetParameter
					// and brought forward with its own intent; otherwise a fresh intent carries
					// the values, with quantity "0".
					adOrderBuyV2 ob = ((adMainApplication)getApplication()).obuy;
					if (ob != null) {
						ob.SetParameter(co, na, pr);
						startActivity(ob.getIntent());
					}
					else {
						Intent _i = new Intent(adOrderBookV2.this, adOrderBuyV2.class);
						_i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						_i.putExtra("CODE", co);
						_i.putExtra("NAME", na);
						_i.putExtra("PRICE", pr);
						_i.putExtra("QTY", "0");
						startActivity(_i);
					}
					break;

				case 1:     // -- Sell
					// Same pattern as Buy, using the application's sell screen instance.
					adOrderSellV2 os = ((adMainApplication)getApplication()).osell;
					if (os != null) {
						os.SetParameter(co, na, pr);
						startActivity(os.getIntent());
					}
					else {
						Intent _i = new Intent(adOrderBookV2.this, adOrderSellV2.class);
						_i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						_i.putExtra("CODE", co);
						_i.putExtra("NAME", na);
						_i.putExtra("PRICE", pr);
						_i.putExtra("QTY", "0");
						startActivity(_i);
					}
					break;

				default: break;
				}
			}
		});

		b.show();
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		// Order matters: the ladder rows are added before Init, and all views are looked up before
		// JoinToService, started in onStart, can post updates.
		setContentView(R.layout.order_book_layout_v2);
		LinearLayout _l = (LinearLayout)findViewById(R.id.LL_OBL_MAIN);
		// Touch handling on the main layout and the list goes to the activity itself, as
		// adBaseActivity provides.
		if (_l != null) _l.setOnTouchListener(this);
		InitMenuBar(R.id.VS_OBL_DEFAULT_MENU);
		ListView _v = (ListView)findViewById(R.id.LV_OBL_LIST);
		if (_v != null) {
			_v.setAdapter(a_data_adapter);
			_v.setOnTouchListener(this);
		}

		a_stock = (TextView)findViewById(R.id.TV_OBL_CODE);
		if (a_stock != null) a_stock.setOnClickListener(a_click);
		a_name = (TextView)findViewById(R.id.TV_OBL_NAME);
		if (a_name != null) a_name.setOnClickListener(a_click);
		ImageButton _b = (ImageButton)findViewById(R.id.IB_OBL_NEWS);
		if (_b != null) _b.setOnClickListener(a_click);

		// Fixed ladder depth of ten rows; DisplayData fills up to ten bid and ten offer levels.
		for(int i = 0; i < 10; i++) {
			a_data_adapter.AddStockInfo(new DataList());
		}

		// Init finds the header views, starts the service if needed and records this instance in
		// the application.
		Init();
	}

	@Override
	protected void onNewIntent(Intent i) {
		// setIntent makes later getIntent calls, such as the one in JoinToService, see the search
		// result instead of the launch intent.
		setIntent(i);
		InitIntent(i);
	}

	private void InitIntent(Intent i) {
		// Only intents with a data URI, as sent by a picked search suggestion, are handled; the
		// suggestion's first text column is the chosen code.
		Uri _u = i.getData();
		if (_u != null) {
			Cursor _c = managedQuery(_u, null, null, null, null);
			if (_c != null) {
				_c.moveToFirst();
				// getColumnIndexOrThrow throws if the suggestion cursor has no
				// SUGGEST_COLUMN_TEXT_1 column.
				int _s = _c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
				Bundle _b = i.getBundleExtra(SearchManager.APP_DATA);
				String _ts = _c.getString(_s);
				if (_b != null) {
					String _sl = _b.getString("CODE");
					// An empty "CODE" in the app data means no stock was shown, so the pick is
					// registered as new; otherwise the old code is swapped for the new one.
					if (_sl.compareToIgnoreCase("") == 0) HandleNewStock(_ts);
					else HandleEditStock(_sl, _ts);
				}
			}
		}
	}

	/**
	 * Shows and colours the code, queues its registration and records it as the application's
	 * last_stock; an already registered code is not unregistered here.
	 */
	private void HandleNewStock(String ts) {
		if (a_stock != null) {
			a_stock.setText(ts);
			a_stock.setTextColor(GetStockColour(ts));
			a_command_handler.RegisterStock(ts);
			((adMainApplication)getApplication()).last_stock = ts;
			if (a_name != null) a_name.setText(GetStockName(ts));
		}
	}

	private void HandleEditStock(String sl, String ts) {
		// Nothing happens when the picked code equals the shown one, ignoring case, so the same
		// stock is never unregistered and re-registered.
		if (sl.compareToIgnoreCase(ts) != 0 && a_stock != null) {
			a_stock.setText(ts);
			a_stock.setTextColor(GetStockColour(ts));
			// Unregister is queued before register so it still sees the old a_ID; reversing the
			// two would remove the new registration instead.
			a_command_handler.UnRegisterStock(sl);
			a_command_handler.RegisterStock(ts);
			((adMainApplication)getApplication()).last_stock = ts;
			if (a_name != null) a_name.setText(GetStockName(ts));
		}
	}

	private void SaveExistingStock() {
		// The preference file name is the same number GetWindowID returns.
		SharedPreferences _sf = getSharedPreferences(String.valueOf(0x2200003), 0);
		SharedPreferences.Editor _e = _sf.edit();
		// The file is emptied first, so only one code, under key "0", is ever stored.
		_e.clear();
		_e.commit();

		String _s = a_stock.getText().toString().trim();
		// The placeholder text "CODE" and an empty code are not saved.
		if (_s.compareToIgnoreCase("") != 0 && _s.compareToIgnoreCase("CODE") != 0) {
			_e.putString("0", _s);
			_e.commit();
		}
	}

	/**
	 * Reads keys "0", "1", … up to the number of stored entries and shows each non-empty one; with
	 * the single key written by SaveExistingStock that is one call to HandleNewStock.
	 */
	private void OpenSavedStock() {
		SharedPreferences _s = getSharedPreferences(String.valueOf(0x2200003), 0);
		if (_s != null) {
			HashMap<String, String> _m = (HashMap<String, String>)(_s.getAll());
			if (_m != null) {
				for(int i = 0; i < _m.size(); i++) {
					String _is = _m.get(String.valueOf(i)).trim();
					if (_is != null && _is.compareToIgnoreCase("") != 0) {
						HandleNewStock(_is);
					}
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		(new JoinToService(true)).start();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The code is saved before it is unregistered; clearing obook stops the application
		// handing out this instance while it is stopped.
		SaveExistingStock();
		String _s = a_stock.getText().toString().trim();
		if (_s != null && _s.compareToIgnoreCase("") != 0) a_command_handler.UnRegisterStock(_s);
		((adMainApplication)(getApplication())).obook = null;
	}

	@Override
	protected int GetWindowID() {
		// The same constant is used as the preference file name and in the SaveAct call in Init.
		return 0x2200003;
	}

	/**
	 * Background thread that waits for the service and a login before any stock is registered, so
	 * onStart does not block the UI thread.
	 */
	private class JoinToService extends Thread {
		private boolean flag = false;

		public JoinToService(boolean f) {
			flag = f;
		}

		@Override
		public void run() {
			int i = 0;
			// Polls once a second; the check i > 120 comes before the sleep, so it gives up after
			// 121 sleeps, roughly two minutes, or at once when the application's exit_flag is set.
			while (!GetServiceStatus()) {
				if (((adMainApplication)getApplication()).exit_flag) return;
				if (i > 120) break;

				try {
					Thread.sleep(1000);
					++i;
				}
				catch(Exception e) {}
			}

			// The wait can end with the service still absent; a null service is reported as a
			// failure and nothing is registered.
			a_main_service = GetMainService();
			if (a_main_service != null) {
				i = 0;
				try {
					boolean _r = false;
					// Polls the login every two seconds, logging "Waiting" only on the first pass,
					// and stops after 120 tries, about four minutes.
					while(true) {
						_r = a_main_service.GetUserLoginStatus();
						if (_r) break;

						if (((adMainApplication)getApplication()).exit_flag) return;
						if (i == 0) SendLogMessage("Waiting for service ...");
						Thread.sleep(2000);
						i++;
						if (i >= 120) {
							SendLogMessage("Waiting for service too long ..." + "(" + i + " times)");
							break;
						}
					}

					if (_r) {
						if (flag) {
							Intent _i = getIntent();
							a_stock_code = _i.getStringExtra("CODE");
							String _s = ((adMainApplication)getApplication()).last_stock;
							// Order of choice: a non-empty "CODE" extra from the intent, then the
							// application's last_stock, then the code saved in the preference
							// file.
							if (a_stock_code != null && a_stock_code.compareToIgnoreCase("") != 0) 
								runOnUiThread(a_handle_new_stock);
							else {
								if (_s != null && _s.compareTo("") != 0) runOnUiThread(a_handle_global_stock);
								else runOnUiThread(a_handle_file_stock);
							}
						}
						else {
							// With flag false the code already on screen is simply registered
							// again.
							String _s = a_stock.getText().toString().trim();
							if (_s != null && _s.compareToIgnoreCase("") != 0) a_command_handler.RegisterStock(_s);
						}
					}
				}
				catch(Exception e) {}
			}
			else SendLogMessage("Get service ... [FAILED]");
		}
	}

	protected void Init() {
		// StartService starts the service on its own thread when it is not running yet.
		if (!GetServiceStatus()) (new StartService(true)).start();
		a_tv_last = (TextView)findViewById(R.id.TV_OBL_LAST);
		a_tv_prev = (TextView)findViewById(R.id.TV_OBL_PREVIOUS);
		a_tv_chg = (TextView)findViewById(R.id.TV_OBL_CHG);
		a_tv_pchg = (TextView)findViewById(R.id.TV_OBL_PCHG);
		a_tv_open = (TextView)findViewById(R.id.TV_OBL_OPEN);
		a_tv_high = (TextView)findViewById(R.id.TV_OBL_HIGH);
		a_tv_low = (TextView)findViewById(R.id.TV_OBL_LOW);
		a_tv_vol = (TextView)findViewById(R.id.TV_OBL_VOL);
		a_tv_val = (TextView)findViewById(R.id.TV_OBL_VAL);
		a_tv_avg = (TextView)findViewById(R.id.TV_OBL_AVG);
		a_tv_tbid = (TextView)findViewById(R.id.TV_OBL_TBVOL);
		a_tv_toffer = (TextView)findViewById(R.id.TV_OBL_TOVOL);
		SaveAct(this, 0x2200003);
		((adMainApplication)getApplication()).obook = this;
	}

	@Override
	protected void BroadcastMessage(ArrayList<String> message) {
		switch(message.get(adStockSummaryRecord.SUB_CMD).toString().charAt(0)) {
		case 'I':
			InitData(message);
			break;

		case 'B':
			OrderData(message, BID_CMD);
			break;

		case 'S':
			OrderData(message, OFFER_CMD);
			break;

		case 'T':
			TradeData(message);
			break;

		default: break;
		}
	}

	private void ClearAll() {
		// Headline figures reset to "0", the price levels dropped and all ten ladder rows to blank
		// on black before a new snapshot.
		if (a_tv_last != null) a_tv_last.setText("0");
		if (a_tv_prev != null) a_tv_prev.setText("0");
		if (a_tv_chg != null) a_tv_chg.setText("0");
		if (a_tv_pchg != null) a_tv_pchg.setText("0");
		if (a_tv_open != null) a_tv_open.setText("0");
		if (a_tv_high != null) a_tv_high.setText("0");
		if (a_tv_low != null) a_tv_low.setText("0");
		if (a_tv_vol != null) a_tv_vol.setText("0");
		if (a_tv_val != null) a_tv_val.setText("0");
		if (a_tv_avg != null) a_tv_avg.setText("0");
		if (a_tv_tbid != null) a_tv_tbid.setText("0");
		if (a_tv_toffer != null) a_tv_toffer.setText("0");
		a_bodv.clear();

		for(int i = 0; i < 10; i++) {
			TextView _tv = a_data_adapter.al.get(i).bvol;
			if (_tv != null) {
				_tv.setText("");
				_tv.setBackgroundColor(0xFF000000);
			}
			_tv = a_data_adapter.al.get(i).bprice;
			if (_tv != null) {
				_tv.setText("");
				_tv.setBackgroundColor(0xFF000000);
			}
			_tv = a_data_adapter.al.get(i).oprice;
			if (_tv != null) {
				_tv.setText("");
				_tv.setBackgroundColor(0xFF000000);
			}
			_tv = a_data_adapter.al.get(i).ovol;
			if (_tv != null) {
				_tv.setText("");
				_tv.setBackgroundColor(0xFF000000);
			}
		}
	}

	/**
	 * Rebuilds the whole book from a snapshot: header figures first, then every bid and offer
	 * level, then the ladder.
	 */
	private void InitData(ArrayList<String> message) {
		int _size = message.size();
		int last = 0, prev = 0, open = 0, high = 0, low = 0;
		int chg = 0;
		int fg = 0;
		int avg = 0;
		long vol = 0;
		long val = 0;
		long tbv = 0;
		long tov = 0;
		int price = 0;
		double pchg = 0.0;
		int bbp = 0;
		int bop = 0;

		// A message shorter than adOrderBookInitRecord.LENGTH is ignored completely and the screen
		// is not cleared.
		if (_size >= adOrderBookInitRecord.LENGTH) {
			ClearAll();
			// A parse failure skips the remaining fields, which stay zero, while those already
			// read keep their values.
			try {
				last = (int)(Float.parseFloat(message.get(adOrderBookInitRecord.LAST)));
				a_lastp = last;
				prev = (int)(Float.parseFloat(message.get(adOrderBookInitRecord.PREV)));
				a_prevp = prev;
				open = (int)(Float.parseFloat(message.get(adOrderBookInitRecord.OPEN)));
				high = (int)(Float.parseFloat(message.get(adOrderBookInitRecord.HIGH)));
				a_highestp = high;
				low = (int)(Float.parseFloat(message.get(adOrderBookInitRecord.LOW)));
				a_lowestp = low;
				vol = (long)(Double.parseDouble(message.get(adOrderBookInitRecord.TOTAL_VOL)));
				val = (long)(Double.parseDouble(message.get(adOrderBookInitRecord.TOTAL_VAL)));

				avg = (int)(Float.parseFloat(message.get(adOrderBookInitRecord.AVG)));
				// A zero AVG field is replaced by value over volume when both are non-zero; for
				// example value 1,000,000 over volume 2,000 gives 500.
				if (avg == 0) {
					if (vol == 0 || val == 0) avg = 0;
					else avg = (int)(val/vol);
				}

				tbv = (long)(Double.parseDouble(message.get(adOrderBookInitRecord.TOTAL_BID_VOL)));
				tov = (long)(Double.parseDouble(message.get(adOrderBookInitRecord.TOTAL_OFFER_VOL)));
			}
			catch(Exception ex) {}

			// A last price of zero gives no change, so the previous price is not shown as a full
			// drop.
			if (last == 0) chg = 0;
			else chg = last - prev;
			// One colour serves last, change and percent change: the first for a rise, the second
			// for a fall, the third when unchanged.
			if (chg > 0) fg = 0xFF39B54A;
			else if (chg < 0) fg = 0xFFF00028;
			else fg = 0xFFF2B807;

			if (a_tv_last != null) {
				a_tv_last.setText(adGlobal.format_text.DigitGrouping(String.valueOf(last), 0, false, false));
				a_tv_last.setTextColor(fg);
			}

			if (a_tv_prev != null) {
				a_tv_prev.setText(adGlobal.format_text.DigitGrouping(String.valueOf(prev), 0, false, false));
				a_tv_prev.setTextColor(0xFFF2B807);
			}

			if (a_tv_chg != null) {
				a_tv_chg.setText(adGlobal.format_text.DigitGrouping(String.valueOf(chg), 0, true, false));
				a_tv_chg.setTextColor(fg);
			}

			// Percent of the previous price, zero when either is zero; for example last 525 and
			// previous 500 give change 25 and 5.0.
			if (chg == 0 || prev == 0) pchg = 0.0;
			else pchg = ((double)chg/(double)prev)*100;

			if (a_tv_pchg != null) {
				a_tv_pchg.setText(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false));
				a_tv_pchg.setTextColor(fg);
			}

			if (a_tv_open != null) {
				a_tv_open.setText(adGlobal.format_text.DigitGrouping(String.valueOf(open), 0, false, false));
			}

			// Open, high, low and average are each coloured by comparing with the previous price,
			// using the same three colours.
			if (open > prev) a_tv_open.setTextColor(0xFF39B54A);
			else if (open < prev) a_tv_open.setTextColor(0xFFF00028);
			else a_tv_open.setTextColor(0xFFF2B807);

			if (a_tv_high != null) {
				a_tv_high.setText(adGlobal.format_text.DigitGrouping(String.valueOf(high), 0, false, false));
			}

			if (high > prev) a_tv_high.setTextColor(0xFF39B54A);
			else if (high < prev) a_tv_high.setTextColor(0xFFF00028);
			else a_tv_high.setTextColor(0xFFF2B807);

			if (a_tv_low != null) {
				a_tv_low.setText(adGlobal.format_text.DigitGrouping(String.valueOf(low), 0, false, false));
			}

			if (low > prev) a_tv_low.setTextColor(0xFF39B54A);
			else if (low < prev) a_tv_low.setTextColor(0xFFF00028);
			else a_tv_low.setTextColor(0xFFF2B807);

			// Volumes are shown divided by adGlobal.LOT, using integer division; the value figure
			// is not divided.
			long tmp = vol / adGlobal.LOT;
			if (a_tv_vol != null) {
				a_tv_vol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tmp), 0, false, false));
				a_tv_vol.setTextColor(0xFFC3996B);
			}

			if (a_tv_val != null) {
				a_tv_val.setText(adGlobal.format_text.DigitGrouping(String.valueOf(val), 1, false, true));
				a_tv_val.setTextColor(0xFFC3996B);
			}

			if (a_tv_avg != null) {
				a_tv_avg.setText(adGlobal.format_text.DigitGrouping(String.valueOf(avg), 0, false, false));
			}

			if (avg > prev) a_tv_avg.setTextColor(0xFF39B54A);
			else if (avg < prev) a_tv_avg.setTextColor(0xFFF00028);
			else a_tv_avg.setTextColor(0xFFF2B807);

			tbv = tbv / adGlobal.LOT;
			if (a_tv_tbid != null) {
				a_tv_tbid.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tbv), 0, false, false));
				a_tv_tbid.setTextColor(0xFFC3996B);
			}

			tov = tov / adGlobal.LOT;
			if (a_tv_toffer != null) {
				a_tv_toffer.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tov), 0, false, false));
				a_tv_toffer.setTextColor(0xFFC3996B);
			}

			// The ladder part is read only when the field at DATA is "B"; the bid entries follow
			// it directly.
			if (message.get(adOrderBookInitRecord.DATA).compareTo("B") == 0) {
				boolean bflag = true;
				try {
					// The first bid entry starts at DATA+1 and keeps its price one field later, so
					// DATA+2 holds the price of the first, best, bid.
					bbp = (int)(Float.parseFloat(message.get(adOrderBookInitRecord.DATA+2)));
				}
				catch(Exception e) {}

				// Bid entries come first; an "S" marker switches the following entries to offers
				for(int ii = adOrderBookInitRecord.DATA+1; ii < _size; ii++) {
					// At the "S" marker the best offer is read from ii+2, the price field of the
					// entry starting just after the marker.
					if (message.get(ii).compareTo("S") == 0) {
						try {
							bop = (int)(Float.parseFloat(message.get(ii+2)));
						}
						catch(Exception e) {}

						bflag = false;
						continue;
					}

					try {
						// Within an entry the price is one field after its start and the volume
						// three fields after; a bad field keeps the values from the previous
						// entry.
						price = (int)(Float.parseFloat(message.get(ii+1)));
						vol = (long)(Double.parseDouble(message.get(ii+3)));
						vol = vol / adGlobal.LOT;
					}
					catch(Exception e) {}

					// Adding 4 here plus the loop's own increment moves 5 fields, so each entry
					// takes five fields: an entry starting at 10 has price at 11, volume at 13,
					// and the next entry at 15.
					ii = ii + 4;
					if (bflag) AddOrUpdateData(BID_CMD, price, vol);
					else AddOrUpdateData(OFFER_CMD, price, vol);

					if ((ii+4) > _size) break;
				}

				DisplayData(bbp, bop);
			}
		}
	}

	/**
	 * Applies one bid or offer change: updates the matching total, the changed price level and
	 * both best levels, then redraws the ladder.
	 */
	private void OrderData(ArrayList<String> message, int type) {
		if (message.size() >= adOrderBookOrderRecord.LENGTH) {
			// The side is taken from the message's SUB_CMD field; the type argument is used only
			// for the changed price level.
			if (message.get(adOrderBookRecord.SUB_CMD).charAt(0) == 'B') {
				try {
					long vol = (long)Double.parseDouble(message.get(adOrderBookOrderRecord.TOTAL_LEFT_VOL));
					vol = vol / adGlobal.LOT;
					a_tv_tbid.setText(adGlobal.format_text.DigitGrouping(String.valueOf(vol), 0, false, false));
				}
				catch(Exception e) {}
			}
			else if (message.get(adOrderBookRecord.SUB_CMD).charAt(0) == 'S') {
					try {
					long vol = (long)Double.parseDouble(message.get(adOrderBookOrderRecord.TOTAL_LEFT_VOL));
					vol = vol / adGlobal.LOT;
					a_tv_toffer.setText(adGlobal.format_text.DigitGrouping(String.valueOf(vol), 0, false, false));
				}
				catch(Exception e) {}
			}

			try {
				int price = (int)Float.parseFloat(message.get(adOrderBookOrderRecord.PRICE));
				// LEFT is the volume remaining at PRICE; zero removes that side from the ladder,
				// since DisplayData skips levels with no volume.
				long vol = (long)Double.parseDouble(message.get(adOrderBookOrderRecord.LEFT));
				vol = vol / adGlobal.LOT;

				int bbp = (int)Float.parseFloat(message.get(adOrderBookOrderRecord.BEST_BID_PRICE));
				long bbv = (long)Double.parseDouble(message.get(adOrderBookOrderRecord.BEST_BID_VOL));
				bbv = bbv / adGlobal.LOT;

				int bop = (int)Float.parseFloat(message.get(adOrderBookOrderRecord.BEST_OFFER_PRICE));
				long bov = (long)Double.parseDouble(message.get(adOrderBookOrderRecord.BEST_OFFER_VOL));
				bov = bov / adGlobal.LOT;

				// The best bid and offer are written after the changed level, so at a shared price
				// the best level's volume is what remains.
				AddOrUpdateData(type, price, vol);
				AddOrUpdateData(BID_CMD, bbp, bbv);
				AddOrUpdateData(OFFER_CMD, bop, bov);

				DisplayData(bbp, bop);
			}
			catch(Exception e) {}
		}
	}

	/**
	 * Applies one trade: new last and previous prices, totals and best levels, with open, high and
	 * low taken from the screen and widened by the trade price.
	 */
	private void TradeData(ArrayList<String> message) {
		if (message.size() >= adOrderBookOrderRecord.LENGTH) {
			int last = 0, prev = 0, high = 0, low = 0;
			long vol = 0;
			long val = 0;
			long tbv = 0;
			long tov = 0;
			int fg = 0;

			int bbp = 0;
			long bbv = 0;
			int bop = 0;
			long bov = 0;

			int chg = 0;
			float pchg = 0.0f;
			int open = 0;

			try {
				last = (int)Float.parseFloat(message.get(adOrderBookTradeRecord.PRICE));
				a_lastp = last;

				prev = (int)Float.parseFloat(message.get(adOrderBookTradeRecord.PREV));
				// Open, high and low come from the text already shown, with grouping commas
				// removed, so they depend on an earlier snapshot; unparsable text leaves these and
				// later fields at zero.
				open = (int)Float.parseFloat(a_tv_open.getText().toString().trim().replaceAll(",", ""));
				high = (int)(Float.parseFloat(a_tv_high.getText().toString().trim().replaceAll(",", "")));
				a_highestp = high;
				low = (int)(Float.parseFloat(a_tv_low.getText().toString().trim().replaceAll(",", "")));
				a_lowestp = low;

				vol = (long)Double.parseDouble(message.get(adOrderBookTradeRecord.TOTAL_VOL));
				val = (long)Double.parseDouble(message.get(adOrderBookTradeRecord.TOTAL_VAL));
				tbv = (long)Double.parseDouble(message.get(adOrderBookTradeRecord.TOTAL_BID_VOL));
				tov = (long)Double.parseDouble(message.get(adOrderBookTradeRecord.TOTAL_OFFER_VOL));

				bbp = (int)Float.parseFloat(message.get(adOrderBookTradeRecord.BEST_BID_PRICE));
				bbv = (long)Double.parseDouble(message.get(adOrderBookTradeRecord.BEST_BID_VOL));
				bbv = bbv / adGlobal.LOT;
				bop = (int)Float.parseFloat(message.get(adOrderBookTradeRecord.BEST_OFFER_PRICE));
				bov = (long)Double.parseDouble(message.get(adOrderBookTradeRecord.BEST_OFFER_VOL));
				bov = bov / adGlobal.LOT;
			}
			catch(Exception e) {}

			if (a_tv_last != null) a_tv_last.setText(adGlobal.format_text.DigitGrouping(String.valueOf(last), 0, false, false));
			if (a_tv_prev != null) {
				a_tv_prev.setText(adGlobal.format_text.DigitGrouping(String.valueOf(prev), 0, false, false));
				a_tv_prev.setTextColor(0xFFF2B807);
			}

			if (last == 0) chg = 0;
			else chg = last - prev;
			if (a_tv_chg != null) a_tv_chg.setText(adGlobal.format_text.DigitGrouping(String.valueOf(chg), 0, true, false));

			if (chg > 0) fg = 0xFF39B54A;
			else if (chg < 0) fg = 0xFFF00028;
			else fg = 0xFFF2B807;

			if (a_tv_last != null) a_tv_last.setTextColor(fg);
			if (a_tv_chg != null) a_tv_chg.setTextColor(fg);

			if (chg == 0 || prev == 0) pchg = 0.0f;
			else pchg = ((float)chg/(float)prev)*100;

			if (a_tv_pchg != null) {
				a_tv_pchg.setText(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false));
				a_tv_pchg.setTextColor(fg);
			}

			// A zero open means no trade was shown before, so this trade's price becomes the open.
			if (open == 0) {
				if (a_tv_open != null) a_tv_open.setText(adGlobal.format_text.DigitGrouping(String.valueOf(last), 0, false, false));
				open = last;
			}

			if (open > prev) fg = 0xFF39B54A;
			else if (open < prev) fg = 0xFFF00028;
			else fg = 0xFFF2B807;

			if (a_tv_open != null) a_tv_open.setTextColor(fg);

			// A trade above the shown high raises it, both on screen and in a_highestp used to
			// tint ladder cells.
			if (last > high) {
				a_tv_high.setText(adGlobal.format_text.DigitGrouping(String.valueOf(last), 0, false, false));
				a_highestp = last;
				high = last;
			}

			if (high > prev) fg = 0xFF39B54A;
			else if (high < prev) fg = 0xFFF00028;
			else fg = 0xFFF2B807;

			if (a_tv_high != null) a_tv_high.setTextColor(fg);

			// A low of zero counts as unset, so the first trade sets it even when it is higher
			// than zero.
			if (last < low || low == 0) {
				a_tv_low.setText(adGlobal.format_text.DigitGrouping(String.valueOf(last), 0, false, false));
				low = last;
				a_lowestp = last;
			}

			if (low > prev) fg = 0xFF39B54A;
			else if (low < prev) fg = 0xFFF00028;
			else fg = 0xFFF2B807;

			if (a_tv_low != null) a_tv_low.setTextColor(fg);

			long tmp = vol / adGlobal.LOT;
			if (a_tv_vol != null) {
				a_tv_vol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tmp), 0, false, false));
				a_tv_vol.setTextColor(0xFFC3996B);
			}

			if (a_tv_val != null) {
				a_tv_val.setText(adGlobal.format_text.DigitGrouping(String.valueOf(val), 0, false, true));
				a_tv_val.setTextColor(0xFFC3996B);
			}

			// Unlike InitData, the average is always value over volume here, with no AVG field.
			int avg = 0;
			if (vol == 0 || val == 0) avg = 0;
			else avg = (int)(val/vol);

			if (a_tv_avg != null) {
				a_tv_avg.setText(adGlobal.format_text.DigitGrouping(String.valueOf(avg), 0, false, false));

				if (avg > prev) fg = 0xFF39B54A;
				else if (avg < prev) fg = 0xFFF00028;
				else fg = 0xFFF2B807;

				a_tv_avg.setTextColor(fg);
			}

			tbv = tbv / adGlobal.LOT;
			if (a_tv_tbid != null) {
				a_tv_tbid.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tbv), 0, false, false));
				a_tv_tbid.setTextColor(0xFFC3996B);
			}

			tov = tov / adGlobal.LOT;
			if (a_tv_toffer != null) {
				a_tv_toffer.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tov), 0, false, false));
				a_tv_toffer.setTextColor(0xFFC3996B);
			}

			// Only the best levels are refreshed; other levels keep their last known volumes.
			AddOrUpdateData(BID_CMD, bbp, bbv);
			AddOrUpdateData(OFFER_CMD, bop, bov);

			DisplayData(bbp, bop);
		}
	}

	// -- $ Bid/Offer Data
	private class adBidOfferData {
		/**
		 * One price level of the ladder; AddOrUpdateData fills one side and sets the other to
		 * zero.
		 */
		int price;
		long bid_vol, offer_vol;
	}

	/**
	 * Kept by InitData and TradeData for DisplayData: the last price picks which volume cells are
	 * tinted, the previous price sets the colour, and highest and lowest bound the tinted price
	 * cells.
	 */
	private int a_lastp = 0;
	private int a_prevp = 0;
	private int a_highestp = 0;
	private int a_lowestp = 0;
	/**
	 * Sorted by ascending price with at most one entry per price; emptied by ClearAll at each
	 * snapshot.
	 */
	private ArrayList<adBidOfferData> a_bodv = new ArrayList<adBidOfferData>();
	private final int BID_CMD =	 0;
	private final int OFFER_CMD = 1;	

	// Keeps a_bodv sorted by ascending price, replacing the entry of an existing price
	private void AddOrUpdateData(int cmd, int price, long vol) {
		// bod is used only when a new level is inserted; an existing level is changed in place.
		adBidOfferData bod = new adBidOfferData();

		if (a_bodv.size() == 0) {
			switch(cmd) {
			case BID_CMD: bod.price = price; bod.bid_vol = vol; bod.offer_vol = 0; break;
			case OFFER_CMD: bod.price = price; bod.bid_vol = 0; bod.offer_vol = vol; break;
			}

			a_bodv.add(bod);
		}
		else {
			for(int i = 0; i < a_bodv.size(); i++) {
				adBidOfferData ebod = a_bodv.get(i);

				// A matching price overwrites the level and zeroes the other side; for example a
				// bid of 50 at price 100 over an offer level leaves bid 50 and offer 0.
				if (ebod.price == price) {
					switch(cmd) {
					case BID_CMD: ebod.price = price; ebod.bid_vol = vol; ebod.offer_vol = 0; break;
					case OFFER_CMD: ebod.price = price; ebod.bid_vol = 0; ebod.offer_vol = vol; break;
					}

					a_bodv.set(i, ebod);
					break;
				}

				// Inserted before the first higher price; with prices 100 and 105, a new 103 goes
				// at index 1, giving 100, 103, 105.
				if (ebod.price > price) {
					switch(cmd) {
					case BID_CMD: bod.price = price; bod.bid_vol = vol; bod.offer_vol = 0; break;
					case OFFER_CMD: bod.price = price; bod.bid_vol = 0; bod.offer_vol = vol; break;
					}

					a_bodv.add(i, bod);
					break;
				}

				// Reached only at the last entry when no price matched or was higher, so the new
				// level is appended; for example 110 after 105.
				if (i == a_bodv.size()-1) {
					switch(cmd) {
					case BID_CMD: bod.price = price; bod.bid_vol = vol; bod.offer_vol = 0; break;
					case OFFER_CMD: bod.price = price; bod.bid_vol = 0; bod.offer_vol = vol; break;
					}

					a_bodv.add(bod);
					break;
				}
			}
		}
	}

	// Bids fill the rows downward from the best bid, offers upward from the best offer
	private void DisplayData(int bbp, int bop) {
		adBidOfferData bod = new adBidOfferData();
		// ibbp and ibop are the list positions of the best bid and best offer; a price not found
		// leaves -1, and that side's rows are blanked.
		int sz = a_bodv.size();
		int ir = 0, itr = 0;
		int ibbp = -1, ibop = -1;

		for(int i = 0; i < sz; i++) {
			bod = a_bodv.get(i);
			if (bod != null) {
				if (bod.price == bbp) ibbp = i;
				if (bod.price == bop) ibop = i;
			}
		}

		ir = 0; itr = 0;
		while(true) {
			// Fills exactly ten rows; ibbp moves down the ascending list, to lower prices, one
			// level per row.
			if (ir == 10) break;

			TextView bv = a_data_adapter.al.get(ir).bvol;
			// A row missing a cell is skipped, and the level meant for it is skipped too.
			if (bv == null) {
				ir = ir + 1;
				ibbp = ibbp - 1;
				continue;
			}

			TextView bp = a_data_adapter.al.get(ir).bprice;
			if (bp == null) {
				ir = ir + 1;
				ibbp = ibbp - 1;
				continue;
			}

			// A level is shown only while the index is inside the list and the best bid price is
			// positive; past the end the row is blanked.
			if (ibbp > -1 && bbp > 0 && ibbp < sz) {
				bod = a_bodv.get(ibbp);
				// A level with no bid volume, such as an offer-only price, is passed over without
				// using up a row; with bids at indexes 3 and 1 and an offer at 2, rows 0 and 1
				// show indexes 3 and 1.
				if (bod != null && bod.bid_vol > 0) {
					// The volume cell is tinted only at the level that equals the last traded
					// price.
					if (bod.price == a_lastp) {
						if (bod.price > a_prevp) bv.setBackgroundColor(0x3339B54A);
						else if (bod.price < a_prevp) bv.setBackgroundColor(0x33F00028);
						else bv.setBackgroundColor(0x33F2B807);
					}
					bv.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bod.bid_vol), 0, false, false));
					bv.setTextColor(0xFFC3996B);

					if (bod.price > a_prevp) {
						// The price cell is tinted only when the price lies within the day's
						// lowest to highest range; its text colour follows the previous price in
						// every case.
						if (bod.price >= a_lowestp && bod.price <= a_highestp) bp.setBackgroundColor(0x3339B54A);
						bp.setTextColor(0xFF39B54A);
					}
					else if (bod.price < a_prevp) {
						if (bod.price >= a_lowestp && bod.price <= a_highestp) bp.setBackgroundColor(0x33F00028);
						bp.setTextColor(0xFFF00028);
					}
					else {
						if (bod.price >= a_lowestp && bod.price <= a_highestp) bp.setBackgroundColor(0x33F2B807);
						bp.setTextColor(0xFFF2B807);
					}

					bp.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bod.price), 0, false, false));
				}
				else {
					ibbp = ibbp - 1;
					continue;
				}
			}
			else {
				// Rows past the last bid level are blanked to text colour only on a black
				// background.
				bv.setTextColor(0xFFC3996B);
				bv.setText("");
				bv.setBackgroundColor(0xFF000000);

				bp.setTextColor(0xFFF2B807);
				bp.setText("");
				bp.setBackgroundColor(0xFF000000);
			}

			itr = itr + 1;
			ir = ir + 1;
			ibbp = ibbp - 1;
		}

		ir = 0; itr = 0;
		// Offer rows mirror the bid loop, but ibop moves up the list, to higher prices, and levels
		// with no offer volume are passed over.
		while(true) {
			if (ir == 10) break;

			TextView op = a_data_adapter.al.get(ir).oprice;
			if (op == null) {
				ir = ir + 1;
				ibop = ibop + 1;
				continue;
			}

			TextView ov = a_data_adapter.al.get(ir).ovol;
			if (ov == null) {
				ir = ir + 1;
				ibop = ibop + 1;
				continue;
			}

			// Same bounds as for bids, using the best offer price.
			if (ibop > -1 && bop > 0 && ibop < sz) {
				bod = a_bodv.get(ibop);
				if (bod != null && bod.offer_vol > 0) {
					if (bod.price > a_prevp) {
						if (bod.price >= a_lowestp && bod.price <= a_highestp) op.setBackgroundColor(0x3339B54A);
						op.setTextColor(0xFF39B54A);
					}
					else if (bod.price < a_prevp) {
						if (bod.price >= a_lowestp && bod.price <= a_highestp) op.setBackgroundColor(0x33F00028);
						op.setTextColor(0xFFF00028);
					}
					else {
						if (bod.price >= a_lowestp && bod.price <= a_highestp) op.setBackgroundColor(0x33F2B807);
						op.setTextColor(0xFFF2B807);
					}

					op.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bod.price), 0, false, false));

					if (bod.price == a_lastp) {
						if (bod.price > a_prevp) ov.setBackgroundColor(0x3339B54A);
						else if (bod.price < a_prevp) ov.setBackgroundColor(0x33F00028);
						else ov.setBackgroundColor(0x33F2B807);
					}
					ov.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bod.offer_vol), 0, false, false));
					ov.setTextColor(0xFFC3996B);
				}
				else {
					ibop = ibop + 1;
					continue;
				}
			}
			else {
				ov.setTextColor(0xFFC3996B);
				ov.setText("");
				ov.setBackgroundColor(0xFF000000);

				op.setTextColor(0xFFF2B807);
				op.setText("");
				op.setBackgroundColor(0xFF000000);
			}

			itr = itr + 1;
			ir = ir + 1;
			ibop = ibop + 1;
		}

		// One list refresh after both columns are written, posted to the UI thread.
		runOnUiThread(a_update_adapter);
	}
}
