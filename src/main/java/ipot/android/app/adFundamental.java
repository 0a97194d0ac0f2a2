/*
 * Shows a grid of fundamental figures for one stock code: 26 rows of values in up to four columns,
 * one column per query result. Tapping the code or name opens the search UI, and the chosen code
 * comes back through onNewIntent. InitIntent and the Handle*Stock methods update the header and
 * call GenerateQueryCommand. That builds a request list, which CommandHandler forwards to the main
 * service together with the a_message callback. BroadcastMessage fills one grid column per
 * accepted result record. Each onStart runs a JoinToService thread that waits for the service and
 * user login before restoring a stock, and onStop saves the current code to shared preferences.
 */
package ipot.android.app;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class adFundamental extends adBaseActivity {

	/**
	 * The `what` code that CommandHandler uses to recognise query requests; any other code falls
	 * through to the default Handler handling.
	 */
	private final static int ID_COMMAND_REQUEST_QUERY = 2162689;

	/**
	 * Written both by the JoinToService thread and by CommandHandler from GetMainService(), and it
	 * stays null when no service could be obtained.
	 */
	private adMainService a_main_service;

	// Main widget
	private TextView a_code;
	private TextView a_name;

	/**
	 * The show button re-sends the query for the displayed code. Tapping the code or name opens
	 * the search UI with the current code in the "CODE" app-data entry, and InitIntent later reads
	 * that entry to choose between a new stock and an edit.
	 */
	private View.OnClickListener a_click = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.IB_FL_SHOW:
				GenerateQueryCommand();
				break;
			case R.id.TV_FL_CODE:
			case R.id.TV_FL_NAME:
				if (a_code != null) {
					String s = a_code.getText().toString().trim();
					// An empty view or the literal "CODE" text counts as no stock, so an empty
					// "CODE" entry is sent and the pick is handled as a new stock.
					if (s.compareToIgnoreCase("") != 0
							&& s.compareToIgnoreCase("CODE") != 0) {
						Bundle b = new Bundle();
						b.putString("CODE", s);
						startSearch(s, false, b, false);
					} else {
						Bundle b = new Bundle();
						b.putString("CODE", "");
						startSearch(null, false, b, false);
					}
				}
				break;
			}
		}
	};

	/**
	 * MAXR matches the 26 rows wired in onCreate. MAXC bounds the result sequence index that picks
	 * a column in BroadcastMessage.
	 */
	private final int MAXR = 26;
	private final int MAXC = 4;
	private TextView a_data[][] = new TextView[MAXR][MAXC];

	private MessageHandler a_message_handler = new MessageHandler();
	/**
	 * Service callback that hands the received command list to a_message_handler rather than
	 * processing it in the callback itself.
	 */
	private adMessageService a_message = new adMessageService.Stub() {
		public void MessageCallback(List<String> cmd) throws RemoteException {
			a_message_handler.PostMessage((ArrayList<String>) cmd);
		}
	};

	private CommandHandler a_command_handler = new CommandHandler();
	/**
	 * Written by JoinToService on its background thread, then read by a_handle_new_stock once it
	 * runs on the UI thread.
	 */
	private String a_stock_code = "";

	/**
	 * The three runnables are posted through runOnUiThread, because JoinToService runs off the UI
	 * thread and these touch views.
	 */
	private Runnable a_handle_new_stock = new Runnable() {
		public void run() {
			HandleNewStock(a_stock_code);
		}
	};

	private Runnable a_handle_global_stock = new Runnable() {
		public void run() {
			final adMainApplication app = (adMainApplication) getApplication();
			HandleNewStock(app.last_stock);
		}
	};

	private Runnable a_handle_file_stock = new Runnable() {
		public void run() {
			OpenSavedStock();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fundamental_layout);

		LinearLayout ll = (LinearLayout) findViewById(R.id.LL_FL_MAIN);
		if (ll != null)
			ll.setOnTouchListener(this);

		ScrollView sv = (ScrollView) findViewById(R.id.SV_FL_DATA);
		if (sv != null)
			sv.setOnTouchListener(this);

		InitMenuBar(R.id.VS_FL_DEFAULT_MENU);

		a_code = (TextView) findViewById(R.id.TV_FL_CODE);
		if (a_code != null)
			a_code.setOnClickListener(a_click);

		a_name = (TextView) findViewById(R.id.TV_FL_NAME);
		if (a_name != null)
			a_name.setOnClickListener(a_click);

		ImageButton ib = (ImageButton) findViewById(R.id.IB_FL_SHOW);
		if (ib != null)
			ib.setOnClickListener(a_click);

		// Row counter. The last group uses idx without ++, so idx ends at 25, the last valid row
		// for MAXR 26.
		int idx = 0;

		// Row 0 holds the per-column period headings that BroadcastMessage builds.
		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_TITLE_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_TITLE_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_TITLE_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_TITLE_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_LAST_PRICE_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_LAST_PRICE_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_LAST_PRICE_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_LAST_PRICE_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_SHARE_OUT_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_SHARE_OUT_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_SHARE_OUT_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_SHARE_OUT_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_MARKET_CAP_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_MARKET_CAP_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_MARKET_CAP_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_MARKET_CAP_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_CASH_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_CASH_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_CASH_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_CASH_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_T_ASSET_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_T_ASSET_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_T_ASSET_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_T_ASSET_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_S_T_BORROWING_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_S_T_BORROWING_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_S_T_BORROWING_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_S_T_BORROWING_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_L_T_BORROWING_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_L_T_BORROWING_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_L_T_BORROWING_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_L_T_BORROWING_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_T_EQUITY_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_T_EQUITY_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_T_EQUITY_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_T_EQUITY_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_REVENUE_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_REVENUE_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_REVENUE_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_REVENUE_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_GROSS_PROFIT_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_GROSS_PROFIT_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_GROSS_PROFIT_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_GROSS_PROFIT_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_OP_PROFIT_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_OP_PROFIT_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_OP_PROFIT_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_OP_PROFIT_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_NET_PROFIT_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_NET_PROFIT_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_NET_PROFIT_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_NET_PROFIT_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_EBITDA_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_EBITDA_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_EBITDA_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_EBITDA_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_INTEREST_EXPENSE_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_INTEREST_EXPENSE_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_INTEREST_EXPENSE_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_INTEREST_EXPENSE_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_EPS_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_EPS_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_EPS_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_EPS_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_PER_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_PER_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_PER_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_PER_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_BVPS_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_BVPS_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_BVPS_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_BVPS_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_PBV_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_PBV_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_PBV_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_PBV_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_ROA_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_ROA_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_ROA_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_ROA_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_ROE_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_ROE_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_ROE_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_ROE_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_EV_EBITDA_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_EV_EBITDA_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_EV_EBITDA_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_EV_EBITDA_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_DEBT_EQUITY_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_DEBT_EQUITY_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_DEBT_EQUITY_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_DEBT_EQUITY_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_DEBT_TCAP_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_DEBT_TCAP_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_DEBT_TCAP_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_DEBT_TCAP_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_DEBT_EBITDA_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_DEBT_EBITDA_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_DEBT_EBITDA_3);
		a_data[idx++][3] = (TextView) findViewById(R.id.TV_FL_DEBT_EBITDA_4);

		a_data[idx][0] = (TextView) findViewById(R.id.TV_FL_EBITDA_INTEXPS_1);
		a_data[idx][1] = (TextView) findViewById(R.id.TV_FL_EBITDA_INTEXPS_2);
		a_data[idx][2] = (TextView) findViewById(R.id.TV_FL_EBITDA_INTEXPS_3);
		a_data[idx][3] = (TextView) findViewById(R.id.TV_FL_EBITDA_INTEXPS_4);

		Init();
	}

	/**
	 * Starts the service on a separate thread if it is not running, resets every cell to "-", then
	 * registers this activity under its window ID.
	 */
	protected void Init() {
		if (!GetServiceStatus())
			new StartService(true).start();

		CleanUp();
		SaveAct(this, GetWindowID());
	}

	/**
	 * Null checks skip any cell whose view the layout does not provide.
	 */
	private void CleanUp() {

		for (int i = 0; i < MAXR; i++) {
			for (int j = 0; j < MAXC; j++) {
				if (a_data[i][j] != null)
					a_data[i][j].setText("-");
			}
		}
	}

	/**
	 * setIntent is needed so that later getIntent calls, such as the one in JoinToService, see the
	 * new intent and not the one that created the activity.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		InitIntent(intent);
	}

	/**
	 * Handles a search result. The first cursor row's SUGGEST_COLUMN_TEXT_1 is the picked code,
	 * and the "CODE" app-data entry set by a_click is the code shown when the search began. For
	 * example, if "ABCD" is shown and "ABCD" is picked, HandleEditStock does nothing; picking
	 * "WXYZ" reloads. Nothing happens when the intent has no data URI or no app-data bundle.
	 */
	private void InitIntent(Intent i) {
		Uri u = i.getData();
		if (u != null) {
			Cursor c = managedQuery(u, null, null, null, null);
			if (c != null) {
				c.moveToFirst();
				int si = c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
				Bundle b = i.getBundleExtra(SearchManager.APP_DATA);
				String s = c.getString(si);
				if (b != null) {
					String l = b.getString("CODE");
					if (l.compareToIgnoreCase("") == 0)
						HandleNewStock(s);
					else
						HandleEditStock(l, s);
				}
			}
		}
	}

	/**
	 * Updates the code, its colour and its name, records the code in the application's last_stock
	 * for later restores, then issues a query. The grid is not reset here, so cells keep their old
	 * text until a result overwrites them.
	 */
	private void HandleNewStock(String s) {
		if (a_code != null) {
			a_code.setText(s);
			a_code.setTextColor(GetStockColour(s));
			((adMainApplication) getApplication()).last_stock = s;
			if (a_name != null)
				a_name.setText(GetStockName(s));
			GenerateQueryCommand();
		}
	}

	/**
	 * The comparison ignores case, so picking the displayed code again sends no query.
	 */
	private void HandleEditStock(String l, String s) {
		if (l.compareToIgnoreCase(s) != 0) {
			if (a_code != null) {
				a_code.setText(s);
				a_code.setTextColor(GetStockColour(s));
				((adMainApplication) getApplication()).last_stock = s;
				if (a_name != null)
					a_name.setText(GetStockName(s));
				GenerateQueryCommand();
			}
		}
	}

	/**
	 * The preferences file is named after the window ID. It is cleared first, so afterwards it
	 * holds at most one entry, key "0", and none when the view shows nothing or "CODE".
	 */
	private void SaveExistingStock() {

		SharedPreferences sp = getSharedPreferences(String.valueOf(GetWindowID()), 0);
		SharedPreferences.Editor spe = sp.edit();
		spe.clear();
		spe.commit();

		String s = a_code.getText().toString().trim();
		if (s.compareToIgnoreCase("") != 0 && s.compareToIgnoreCase("CODE") != 0) {
			spe.putString("0", s);
			spe.commit();
		}
	}

	/**
	 * Reads keys "0" to size-1 in order and loads each non-empty value. With the single entry that
	 * SaveExistingStock writes, this restores that one code; if several keys existed, the last one
	 * loaded would stay on screen.
	 */
	private void OpenSavedStock() {
		SharedPreferences sp = getSharedPreferences(String.valueOf(GetWindowID()), 0);
		if (sp != null) {
			HashMap<String, String> m = (HashMap<String, String>) sp.getAll();
			if (m != null) {
				for (int i = 0; i < m.size(); i++) {
					String s = m.get(String.valueOf(i)).trim();
					if (s != null && s.compareToIgnoreCase("") != 0)
						HandleNewStock(s);
				}
			}
		}
	}

	/**
	 * Each start runs a new join thread with flag true, so the stock is restored rather than
	 * simply re-queried.
	 */
	@Override
	public void onStart() {
		super.onStart();
		new JoinToService(true).start();
	}

	@Override
	public void onStop() {
		// Saving on each stop lets OpenSavedStock restore the code when no intent extra or
		// last_stock is available.
		super.onStop();
		SaveExistingStock();
	}

	/**
	 * This ID names the preferences file and is passed to SaveAct.
	 */
	@Override
	protected int GetWindowID() {
		return 35651607;
	}

	//=========================================================================
	//	Fundamental data
	//=========================================================================
	private void GenerateQueryCommand() {
		ArrayList<String> al = new ArrayList<String>();

		String s = a_code.getText().toString().trim();
		// An empty code sends no request.
		if (s != null && s.compareToIgnoreCase("") != 0) {
			al.add(0, s);
			al.add(1, "1");
			al.add(2, "1");
			al.add(3, "QnY-1");
			al.add(4, "QnY-2");

			a_command_handler.RequestQuery(al);
		}
	}

	//=========================================================================
	//	Broadcast receiver process data
	//=========================================================================
	@Override
	protected void BroadcastMessage(ArrayList<String> params) {
		int len = params.size();
		if (len > adQueryBlock.LENGTH
		&&	params.get(adQueryBlock.RECORD_TYPE_HEADER).charAt(0) == 'Q'
		&& 	params.get(adQueryBlock.CMD).charAt(0) == '%'
		&&	len >= adFundamentalRecord.LENGTH) {
			String s, t;
			int k=0;
			int period=0;
			long lprice=0, share=0, mcap=0;
			s = params.get(adFundamentalRecord.QUARTER_DATE);
			String year 	= s;
			String d_type 	= params.get(adFundamentalRecord.DATA_CODE);
			String cash 	= params.get(adFundamentalRecord.CASH);
			String t_asset 	= params.get(adFundamentalRecord.TOTAL_ASSET);
			String s_borr 	= params.get(adFundamentalRecord.ST_BORROW);
			String l_borr 	= params.get(adFundamentalRecord.LT_BORROW);
			String tequity 	= params.get(adFundamentalRecord.TOTAL_EQUITY);
			String revenue 	= params.get(adFundamentalRecord.REVENUE);
			String gprofit 	= params.get(adFundamentalRecord.GROSS_PROFIT);
			String oprofit 	= params.get(adFundamentalRecord.OPERATING_PROFIT);
			String nprofit 	= params.get(adFundamentalRecord.NET_PROFIT);
			String ebitda	= params.get(adFundamentalRecord.EBITDA);
			String i_expn	= params.get(adFundamentalRecord.INTEREST_EXPENSE);
			String eps	 	= params.get(adFundamentalRecord.EPS);
			String per	 	= params.get(adFundamentalRecord.PER);
			String bvps	 	= params.get(adFundamentalRecord.BVPS);
			String pbv	 	= params.get(adFundamentalRecord.PBV);
			String roa	 	= params.get(adFundamentalRecord.ROA);
			String roe	 	= params.get(adFundamentalRecord.ROE);
			String ev_ebitda= params.get(adFundamentalRecord.EV_EBITDA);
			String debt_eq	= params.get(adFundamentalRecord.DEBT_EQUITY);
			String debt_tc	= params.get(adFundamentalRecord.DEBT_TOTAL_CAPITAL);
			String debt_eb	= params.get(adFundamentalRecord.DEBT_EBITDA);
			String ebitda_ie= params.get(adFundamentalRecord.EBITDA_INTEREST_EXPENSE);
			int idx = 0;
			// The numbers are parsed in order, so one failure keeps the later values at 0. For
			// example, a bad RESULT_SEQ leaves idx 0, and the record overwrites column 0. Parsing
			// through Float or Double and then casting lets "2.0" become 2, but it truncates
			// prices: "1250.7" becomes 1250, and with 1000 shares mcap is 1250000.
			try {
				idx = (int)Float. parseFloat(params.get(adQueryBlock.RESULT_SEQ));
				period = (int)Float. parseFloat(params.get(adFundamentalRecord.QUARTER_PERIOD));
				s = params.get(adFundamentalRecord.LAST_PRICE);
				lprice = (long) Double. parseDouble(s);
				s = params.get(adFundamentalRecord.SHARE_OUT);
				share = (long) Double. parseDouble(s);
				mcap = lprice * share;
			} catch (Exception e) {
			}

			// Only sequence values below MAXC get a column; a sequence of 4 or more is dropped.
			if (idx < MAXC) {
				String sp;
				// Turns the quarter period into a label: 1→"3M", 2→"6M", 3→"9M", 4→"12M", and
				// anything else, including an unparsed 0, →" - ".
				switch (period) {
					case 1:
						sp = "3M";
						break;
					case 2:
						sp = "6M";
						break;
					case 3:
						sp = "9M";
						break;
					case 4:
						sp = "12M";
						break;
					default:
						sp = " - ";
				}
				// k is still 0 here, so it serves as the substring start (the first four
				// characters of the quarter date) and as the heading row. Data code "A" gives
				// "Anlz ", "L" puts the period label in brackets, and any other code shows the
				// plain period label.
				if (d_type.compareToIgnoreCase("A") == 0) {
					s = "Anlz " + year.substring(k, 4);
				} else if (d_type.compareToIgnoreCase("L") == 0) {
					s = "[" + sp + "] " + year.substring(k, 4);
				} else
					s = sp + " " + year.substring(k, 4);
				// Each k++ moves to the next row in the order onCreate wired them, and k reaches
				// 26 after the last row.
				a_data[k++][idx].setText(s);
				// Amount rows pass 0 as the second argument to DigitGrouping, while price,
				// per-share and ratio rows pass 2. The last argument is false for the price and
				// true for the amount rows that follow.
				t = adGlobal.format_text.DigitGrouping(String.valueOf(lprice), 0, false, false);
				a_data[k++][idx].setText(t);
				t = adGlobal.format_text.DigitGrouping(String.valueOf(share), 0, false, true);
				a_data[k++][idx].setText(t);
				t = adGlobal.format_text.DigitGrouping(String.valueOf(mcap), 0, false, true);
				a_data[k++][idx].setText(t);
				t = adGlobal.format_text.DigitGrouping(cash, 0, false, true);
				a_data[k++][idx].setText(t);
				t = adGlobal.format_text.DigitGrouping(t_asset, 0, false, true);
				a_data[k++][idx].setText(t);
				t = adGlobal.format_text.DigitGrouping(s_borr, 0, false, true);
				a_data[k++][idx].setText(t);
				t = adGlobal.format_text.DigitGrouping(l_borr, 0, false, true);
				a_data[k++][idx].setText(t);
				t = adGlobal.format_text.DigitGrouping(tequity, 0, false, true);
				a_data[k++][idx].setText(t);
				t = adGlobal.format_text.DigitGrouping(revenue, 0, false, true);
				a_data[k++][idx].setText(t);
				t = adGlobal.format_text.DigitGrouping(gprofit, 0, false, true);
				a_data[k++][idx].setText(t);
				t = adGlobal.format_text.DigitGrouping(oprofit, 0, false, true);
				a_data[k++][idx].setText(t);
				t = adGlobal.format_text.DigitGrouping(nprofit, 0, false, true);
				a_data[k++][idx].setText(t);
				t = adGlobal.format_text.DigitGrouping(ebitda, 0, false, true);
				a_data[k++][idx].setText(t);
				t = adGlobal.format_text.DigitGrouping(i_expn, 0, false, true);
				a_data[k++][idx].setText(t);
				t = adGlobal.format_text.DigitGrouping(eps, 2, false, false);
				a_data[k++][idx].setText(t);
				// PER and PBV get an "x" suffix, and ROA and ROE a "%" suffix; the other ratio
				// rows get none.
				s = adGlobal.format_text.DigitGrouping(per, 2, false, false) + "x";
				a_data[k++][idx].setText(s);
				t = adGlobal.format_text.DigitGrouping(bvps, 2, false, false);
				a_data[k++][idx].setText(t);
				s = adGlobal.format_text.DigitGrouping(pbv, 2, false, false) + "x";
				a_data[k++][idx].setText(s);
				s = adGlobal.format_text.DigitGrouping(roa, 2, false, false) + "%";
				a_data[k++][idx].setText(s);
				s = adGlobal.format_text.DigitGrouping(roe, 2, false, false) + "%";
				a_data[k++][idx].setText(s);
				t = adGlobal.format_text.DigitGrouping(ev_ebitda, 2, false, false);
				a_data[k++][idx].setText(t);
				t = adGlobal.format_text.DigitGrouping(debt_eq, 2, false, false);
				a_data[k++][idx].setText(t);
				t = adGlobal.format_text.DigitGrouping(debt_tc, 2, false, false);
				a_data[k++][idx].setText(t);
				t = adGlobal.format_text.DigitGrouping(debt_eb, 2, false, false);
				a_data[k++][idx].setText(t);
				t = adGlobal.format_text.DigitGrouping(ebitda_ie, 2, false, false);
				a_data[k++][idx].setText(t);
			}
		}
	}

	//==============================================================================================
	//	Check service availability
	//==============================================================================================
	private class JoinToService extends Thread {
		private boolean flag = false;

		public JoinToService(boolean f) {
			super();
			flag = f;
		}

		public void run() {
			String s;
			int i = 0;

			// Wait for the service up to about 120 seconds, restarting it every 20 seconds
			while (!GetServiceStatus()) {
				final adMainApplication app = (adMainApplication) getApplication();
				// The application's exit_flag ends the wait at once without touching the service.
				if (app.exit_flag)
					return;
				if (i > 120)
					break;
				try {
					Thread.sleep(1000);
					if (++i % 20 == 0)
						new StartService(true).start();
				} catch (Exception e) {}
			}

			// Reached after the wait loop, even if it gave up on the status check; a null service
			// is only logged.
			a_main_service = GetMainService();
			if (a_main_service != null) {
				i = 0;
				try {
					boolean u = false;

					// Polls the login status every 2 seconds for at most 120 tries (about four
					// minutes), logging once at the start and once when giving up.
					while (!(u = a_main_service.GetUserLoginStatus())) {
						final adMainApplication app = (adMainApplication) getApplication();
						if (app.exit_flag)
							return;
						if (i == 0)
							SendLogMessage("Waiting for service ...");
						Thread.sleep(2000);
						if (++i >= 120) {
							SendLogMessage("Waiting for service too long ..." + "(" + String.valueOf(i) + " times)");
							break;
						}
					}

					// Restore order: the intent's "CODE" extra first, then the application's
					// last_stock, then the saved preferences. If the code view already shows text,
					// last_stock is loaded only when it differs, and the thread returns without
					// the global runnable.
					if (u) {
						if (flag) {
							Intent intent = getIntent();
							a_stock_code = intent.getStringExtra("CODE");
							final adMainApplication app = (adMainApplication) getApplication();
							s = app.last_stock;
							if (a_stock_code != null && a_stock_code.compareToIgnoreCase("") != 0)
								runOnUiThread(a_handle_new_stock);
							else if (s != null && s.compareToIgnoreCase("") != 0) {
								String t = "";
								if (a_code != null)
									t = a_code.getText().toString();
								if (t.compareToIgnoreCase("") != 0) {
									if (t.compareToIgnoreCase(s) != 0) {
										a_stock_code = s;
										runOnUiThread(a_handle_new_stock);
									}
									return;
								}
								runOnUiThread(a_handle_global_stock);
							} else
								runOnUiThread(a_handle_file_stock);
						} else
							GenerateQueryCommand();
					}
				} catch (Exception e) {
					SendLogMessage("Load stock ... [FAILED] " + e.toString());
				}
			} else {
				SendLogMessage("Get service ... [FAILED]");
			}
		}
	}

	//=============================================================================================
	//	Command handle process
	//=============================================================================================
	private class CommandHandler extends Handler {

		public CommandHandler() {}

		public void handleMessage(Message msg) {
			if (!GetServiceStatus()) {
				SendLogMessage("Service not ready ...!");
				return;
			}
			a_main_service = GetMainService();
			switch (msg.what) {
				case ID_COMMAND_REQUEST_QUERY:
					try {
						if (a_main_service != null) {
							if (!a_main_service.GetUserLoginStatus()) {
								SendLogMessage("Service not ready ...!");
								return;
							}
							ArrayList<String> al = (ArrayList<String>) msg.obj;
							// a_message is the callback through which the service returns results.
							a_main_service.RequestQuery(a_message, 10, al);
						} else
							SendLogMessage("Get service ... [FAILED]");
					} catch (Exception e) {
						SendLogMessage("Request query ... [FAILED] " + e.toString());
					}
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}

		/**
		 * Wraps the list as msg.obj under ID_COMMAND_REQUEST_QUERY, so any thread can call this.
		 */
		public void RequestQuery(ArrayList<String> param) {
			sendMessage(obtainMessage(ID_COMMAND_REQUEST_QUERY, param));
		}
	}

}
