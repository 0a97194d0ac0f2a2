/*
 * Shows a price and volume chart and a table of period summaries for one stock code, fetched from
 * a bound service. Taps on the code field, the date fields, the period radio buttons and the Show
 * button build request lists, which CommandHandler passes to the service with a_message as the
 * reply callback. Replies go through a_message_handler into BroadcastMessage, which sends chart
 * rows to ProcessChartQuery and summary rows to ProcessTransactionSummaryQuery. Chart rows collect
 * in a_chart_data with running bounds that ChartView reads in onDraw, so the view is only attached
 * once a closing row sets a_chart_flag. On each start a JoinToService thread waits for the service
 * and login, then picks which stock to load.
 */
package ipot.android.app;

import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class adChart extends adBaseActivity{
	/**
	 * Message what codes for CommandHandler; each one picks the query type passed to RequestQuery.
	 */
	private static final int ID_COMMAND_CHART_QUERY = 2162689;
	private static final int ID_COMMAND_TRANSACTION_SUMMARY_QUERY = 2162690;

	/**
	 * View ids given to the radio buttons built in onCreate; onCheckedChanged switches on them to
	 * choose how far back the start date goes.
	 */
	private final int ID_3M = 285217025;
	private final int ID_6M = 285217026;
	private final int ID_1Y = 285217027;

	private ChartView a_cview;
	private Spinner a_type;
	private ProgressBar a_pbar;

	/**
	 * Summary cells indexed as [period row][column]. onCreate fills rows in the order today, 1W,
	 * 1M, 3M, 6M, 1Y and columns in the order prev, chg, pchg, hi, low, avg, which matches the
	 * period list sent in GenerateTransactionSummaryQueryCommand.
	 */
	private TextView[][] a_ts = new TextView[6][6];

	/**
	 * Set by HandleEditStock when a search picks a different code; the next Show press then also
	 * requests the summary and clears the flag.
	 */
	private boolean a_ccode = false;

	private MessageHandler a_message_handler = new MessageHandler();
	/**
	 * Service callback. Incoming binder calls arrive off the main thread, so the list is only
	 * handed on to a_message_handler here and no views are touched.
	 */
	private adMessageService a_message = new adMessageService.Stub() {
		@Override
		public void MessageCallback(List<String> s) throws RemoteException {
			a_message_handler.PostMessage((ArrayList<String>)s);
		}
	};
	private CommandHandler a_command_handler = new CommandHandler();
	/**
	 * Code waiting to be loaded by a_handle_new_stock; the JoinToService thread writes it before
	 * posting that runnable.
	 */
	private String a_stock_code = "";
	private adMainService a_main_service;

	private View.OnClickListener a_click = new View.OnClickListener(){
		public void onClick(View v) {
			switch(v.getId()){
			// Both the code and name fields open the search UI. The current code goes into the app
			// data under "CODE" so InitIntent can tell an edit from a new pick.
			case R.id.TV_CL_CODE:
			case R.id.TV_CL_NAME:
				if(a_code != null){
					String s = a_code.getText().toString().trim();
					// An empty field or the placeholder text "CODE" starts an empty search with an
					// empty "CODE" value, which InitIntent treats as a new stock.
					if(s.compareToIgnoreCase("") != 0 && s.compareToIgnoreCase("CODE") != 0){
						Bundle b = new Bundle();
						b.putString("CODE", s);
						startSearch(s, false, b, false);
					}
					else{
						Bundle b = new Bundle();
						b.putString("CODE", "");
						startSearch(null, false, b, false);
					}
				}
				break;
			case R.id.TV_CL_SDATE:
				String date = "";
				Calendar csc = Calendar.getInstance();
				if(a_sdate != null)
					date = a_sdate.getText().toString().trim();
	    		// Expects the field as yyyy/MM/dd: characters 0-3 are the year, 5-6 the month and
	    		// 8-9 the day, and the month is made zero based for Calendar. A parse failure
	    		// leaves the picker on today.
	    		if(date != ""){
	    			String y = date.substring(0, 4);
	    			String m = date.substring(5, 7);
	    			String d = date.substring(8, 10);
	    			try{
	    				csc.set(Integer.parseInt(y), (Integer.parseInt(m) - 1), Integer.parseInt(d));
	    			}
	    			catch(Exception e){
	    				// do nothing
	    			}
	    		}
	    		// Opens on the parsed date or on today, and writes the chosen date back in the
	    		// same layout.
	    		new DatePickerDialog(adChart.this, new DatePickerDialog.OnDateSetListener(){
	    			public void onDateSet(DatePicker dpv, int y, int m, int d){
	    				String sm = "";
	    				// DatePicker months are zero based, so m below 9 means displayed months 1
	    				// to 9, which need a leading zero: m = 8 gives "09" and m = 9 gives "10".
	    				if(m < 9){
	    					sm = "0" + (m + 1);
	    				}
	    				else{
	    					sm = String.valueOf(m + 1);
	    				}
	    				String sd = "";
	    				if(d < 10){
	    					sd = "0" + d;
	    				}
	    				else{
	    					sd = String.valueOf(d);
	    				}
	    				String s = y + "/" + sm + "/" + sd;
	    				a_sdate.setText(s);
	    			}
	    		}, csc.get(Calendar.YEAR), csc.get(Calendar.MONTH), csc.get(Calendar.DAY_OF_MONTH)).show();
				break;
			case R.id.TV_CL_EDATE:
				date = "";
				csc = Calendar.getInstance();
				if(a_edate != null)
					date = a_edate.getText().toString().trim();
	    		// Same parsing and picker as the start date, but the result goes to a_edate.
	    		if(date != ""){
	    			String y = date.substring(0, 4);
	    			String m = date.substring(5, 7);
	    			String d = date.substring(8, 10);
	    			try{
	    				csc.set(Integer.parseInt(y), (Integer.parseInt(m) - 1), Integer.parseInt(d));
	    			}
	    			catch(Exception e){
	    				// do nothing
	    			}
	    		}
	    		new DatePickerDialog(adChart.this, new DatePickerDialog.OnDateSetListener(){
	    			public void onDateSet(DatePicker dpv, int y, int m, int d){
	    				String sm = "";
	    				if(m < 9){
	    					sm = "0" + (m + 1);
	    				}
	    				else{
	    					sm = String.valueOf(m + 1);
	    				}
	    				String sd = "";
	    				if(d < 10){
	    					sd = "0" + d;
	    				}
	    				else{
	    					sd = String.valueOf(d);
	    				}
	    				String s = y + "/" + sm + "/" + sd;
	    				a_edate.setText(s);
	    			}
	    		}, csc.get(Calendar.YEAR), csc.get(Calendar.MONTH), csc.get(Calendar.DAY_OF_MONTH)).show();
				break;
			// The chart is always requested again. The summary is only requested after a search
			// changed the code, because its request uses a_today and the code, not the date
			// fields.
			case R.id.IB_CL_SHOW:
				GenerateChartQueryCommand();
				if(a_ccode == true){
					GenerateTransactionSummaryQueryCommand();
					a_ccode = false;
				}
				break;
			}
		}
	};

	private AdapterView.OnItemSelectedListener a_item_click =
		new AdapterView.OnItemSelectedListener() 
	{
		public void onItemSelected(AdapterView<?> av, View v, int pos, long id)
		{
			// The spinner position becomes the chart type that onDraw reads: 0 candlesticks, 1
			// line, 2 bars. invalidate redraws from the data already held, with no new query.
			if(a_type != null){
				a_ctype = pos;
				if(a_cview != null){
					a_cview.invalidate();
				}
			}
		}
		public void onNothingSelected(AdapterView<?> av)
		{
			// do nothing
		}
	};

	private RadioGroup.OnCheckedChangeListener a_check_item =
		new RadioGroup.OnCheckedChangeListener()
	{
		public void onCheckedChanged(RadioGroup rg, int id)
		{
			int m, d;
			String sm, sd, s;
			Calendar c0 = Calendar.getInstance();
			long tm0, tm1, tm2;
			// Each case moves the start date back from now by a fixed number of milliseconds and
			// leaves the end date alone. 7776000000, 15552000000 and 31536000000 are 90, 180 and
			// 365 days of 86400000 ms.
			switch(id){
			case ID_3M:
				tm0 = c0.getTimeInMillis();
				tm1 = 7776000000L;
				tm2 = tm0 - tm1;
				c0.setTimeInMillis(tm2);
				m = c0.get(Calendar.MONTH) + 1;
				d = c0.get(Calendar.DAY_OF_MONTH);
				// Zero pads month and day so the field keeps the yyyy/MM/dd layout that the date
				// click handler parses back.
				sm = (m < 10) ? "0" + m : String.valueOf(m);
				sd = (d < 10) ? "0" + d : String.valueOf(d);
				s = c0.get(Calendar.YEAR) + "/" + sm + "/" + sd;
				a_sdate.setText(s);
				break;
			case ID_6M:
				tm0 = c0.getTimeInMillis();
				tm1 = 15552000000L;
				tm2 = tm0 - tm1;
				c0.setTimeInMillis(tm2);
				m = c0.get(Calendar.MONTH) + 1;
				d = c0.get(Calendar.DAY_OF_MONTH);
				sm = (m < 10) ? "0" + m : String.valueOf(m);
				sd = (d < 10) ? "0" + d : String.valueOf(d);
				s = c0.get(Calendar.YEAR) + "/" + sm + "/" + sd;
				a_sdate.setText(s);
				break;
			case ID_1Y:
				tm0 = c0.getTimeInMillis();
				tm1 = 31536000000L;
				tm2 = tm0 - tm1;
				c0.setTimeInMillis(tm2);
				m = c0.get(Calendar.MONTH) + 1;
				d = c0.get(Calendar.DAY_OF_MONTH);
				sm = (m < 10) ? "0" + m : String.valueOf(m);
				sd = (d < 10) ? "0" + d : String.valueOf(d);
				s = c0.get(Calendar.YEAR) + "/" + sm + "/" + sd;
				a_sdate.setText(s);
				break;
			}
		}
	};

	private TextView a_code = null;
	private TextView a_name = null;
	private TextView a_sdate = null;
	private TextView a_edate = null;
	private LinearLayout a_mll = null;

	private int a_ctype = 0;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        setContentView(R.layout.chart_layout_v2);

        LinearLayout ll = (LinearLayout)findViewById(R.id.LL_CL_MAIN);
        if(ll != null) ll.setOnTouchListener(this);

        InitMenuBar(R.id.VS_CL_DEFAULT_MENU);

        // The chart view is created here, but ProcessChartQuery only adds it to LL_CL_CHART once a
        // chart reply is complete.
        a_cview = new ChartView(this);
        a_mll = (LinearLayout)findViewById(R.id.LL_CL_CHART);
        a_code = (TextView)findViewById(R.id.TV_CL_CODE);
        if(a_code != null) a_code.setOnClickListener(a_click);
        a_name = (TextView)findViewById(R.id.TV_CL_NAME);
        if(a_name != null) a_name.setOnClickListener(a_click);
        a_sdate = (TextView)findViewById(R.id.TV_CL_SDATE);
        if(a_sdate != null) a_sdate.setOnClickListener(a_click);
        a_edate = (TextView)findViewById(R.id.TV_CL_EDATE);
        if(a_edate != null) a_edate.setOnClickListener(a_click);
        // The default range is the same 90 days before now as the 3-M button, up to today. c0 is
        // shifted back; c1 stays at now and is used again for a_today below.
        Calendar c0 = Calendar.getInstance();
        Calendar c1 = Calendar.getInstance();
		long tm0 = c0.getTimeInMillis();
		long tm1 = 7776000000L;
		long tm2 = tm0 - tm1;
		c0.setTimeInMillis(tm2);
		int m = c0.get(Calendar.MONTH) + 1;
		int d = c0.get(Calendar.DAY_OF_MONTH);
		String sm = (m < 10) ? ("0" + m) : String.valueOf(m);
		String sd = (d < 10) ? ("0" + d) : String.valueOf(d);
		String s = c0.get(Calendar.YEAR) + "/" + sm + "/" + sd;
        a_sdate.setText(s);
		m = c1.get(Calendar.MONTH) + 1;
		d = c1.get(Calendar.DAY_OF_MONTH);
		sm = (m < 10) ? ("0" + m) : String.valueOf(m);
		sd = (d < 10) ? ("0" + d) : String.valueOf(d);
		s = c1.get(Calendar.YEAR) + "/" + sm + "/" + sd;
        a_edate.setText(s);
        ImageButton ib = (ImageButton)findViewById(R.id.IB_CL_SHOW);
        if(ib != null) ib.setOnClickListener(a_click);
        a_pbar = (ProgressBar)findViewById(R.id.PB_CL_INDETERMINATE);

		ArrayAdapter<CharSequence> aa =
			ArrayAdapter.createFromResource(this, R.array.s_c_type, android.R.layout.simple_spinner_item);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        a_type = (Spinner)findViewById(R.id.S_CL_TYPE);
        if(a_type != null){
			a_type.setAdapter(aa);
			a_type.setOnItemSelectedListener(a_item_click);
        }
		
		// The listener is set before the buttons are added, and 3-M starts checked to match the
		// default start date set above.
		RadioGroup rg = (RadioGroup)findViewById(R.id.RG_CL_TIME);
		if(rg != null){
			rg.setOnCheckedChangeListener(a_check_item);
			RadioButton rb = new RadioButton(this);
			rb.setText("3-M");
			rb.setId(ID_3M);
			rb.setChecked(true);
			rg.addView(rb);
			rb = new RadioButton(this);
			rb.setText("6-M");
			rb.setId(ID_6M);
			rg.addView(rb);
			rb = new RadioButton(this);
			rb.setText("1-Y");
			rb.setId(ID_1Y);
			rg.addView(rb);
		}

		// Each cell is stored only if the layout has it; a missing cell stays null in a_ts.
		TextView tv = (TextView)findViewById(R.id.TV_CL_TDY_PREV);
		if(tv != null){
			a_ts[0][0] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_TDY_CHG);
		if(tv != null){
			a_ts[0][1] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_TDY_PCHG);
		if(tv != null){
			a_ts[0][2] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_TDY_HI);
		if(tv != null){
			a_ts[0][3] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_TDY_LOW);
		if(tv != null){
			a_ts[0][4] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_TDY_AVG);
		if(tv != null){
			a_ts[0][5] = tv;
		}

		tv = (TextView)findViewById(R.id.TV_CL_1W_PREV);
		if(tv != null){
			a_ts[1][0] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_1W_CHG);
		if(tv != null){
			a_ts[1][1] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_1W_PCHG);
		if(tv != null){
			a_ts[1][2] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_1W_HI);
		if(tv != null){
			a_ts[1][3] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_1W_LOW);
		if(tv != null){
			a_ts[1][4] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_1W_AVG);
		if(tv != null){
			a_ts[1][5] = tv;
		}

		tv = (TextView)findViewById(R.id.TV_CL_1M_PREV);
		if(tv != null){
			a_ts[2][0] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_1M_CHG);
		if(tv != null){
			a_ts[2][1] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_1M_PCHG);
		if(tv != null){
			a_ts[2][2] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_1M_HI);
		if(tv != null){
			a_ts[2][3] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_1M_LOW);
		if(tv != null){
			a_ts[2][4] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_1M_AVG);
		if(tv != null){
			a_ts[2][5] = tv;
		}

		tv = (TextView)findViewById(R.id.TV_CL_3M_PREV);
		if(tv != null){
			a_ts[3][0] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_3M_CHG);
		if(tv != null){
			a_ts[3][1] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_3M_PCHG);
		if(tv != null){
			a_ts[3][2] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_3M_HI);
		if(tv != null){
			a_ts[3][3] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_3M_LOW);
		if(tv != null){
			a_ts[3][4] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_3M_AVG);
		if(tv != null){
			a_ts[3][5] = tv;
		}

		tv = (TextView)findViewById(R.id.TV_CL_6M_PREV);
		if(tv != null){
			a_ts[4][0] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_6M_CHG);
		if(tv != null){
			a_ts[4][1] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_6M_PCHG);
		if(tv != null){
			a_ts[4][2] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_6M_HI);
		if(tv != null){
			a_ts[4][3] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_6M_LOW);
		if(tv != null){
			a_ts[4][4] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_6M_AVG);
		if(tv != null){
			a_ts[4][5] = tv;
		}

		tv = (TextView)findViewById(R.id.TV_CL_1Y_PREV);
		if(tv != null){
			a_ts[5][0] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_1Y_CHG);
		if(tv != null){
			a_ts[5][1] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_1Y_PCHG);
		if(tv != null){
			a_ts[5][2] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_1Y_HI);
		if(tv != null){
			a_ts[5][3] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_1Y_LOW);
		if(tv != null){
			a_ts[5][4] = tv;
		}
		tv = (TextView)findViewById(R.id.TV_CL_1Y_AVG);
		if(tv != null){
			a_ts[5][5] = tv;
		}
		
        m = c1.get(Calendar.MONTH) + 1;
        d = c1.get(Calendar.DAY_OF_MONTH);
        sm = (m < 10) ? ("0" + m) : String.valueOf(m);
        sd = (d < 10) ? ("0" + d) : String.valueOf(d);
		// a_today uses '-' separators, unlike the '/' of the date fields, and is sent as the first
		// item of the summary query.
		a_today = c1.get(Calendar.YEAR) + "-" + sm + "-" + sd;

		Init();
    }

	/**
	 * Search results come back to this activity as a new intent. Storing it with setIntent keeps
	 * what JoinToService reads through getIntent current.
	 */
	protected void onNewIntent(Intent i){
		setIntent(i);
		InitIntent(i);
	}

	/**
	 * Reads the first text column of the picked suggestion as the new code. The "CODE" app-data
	 * value set when the search began decides the path: empty means a fresh pick that loads at
	 * once; otherwise the old code is compared with the new one.
	 */
	private void InitIntent(Intent i){
		Uri u = i.getData();
		if(u != null){
			Cursor c = managedQuery(u, null, null, null, null);
			if(c != null){
				c.moveToFirst();
				int si = c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
				Bundle b = i.getBundleExtra(SearchManager.APP_DATA);
				String s = c.getString(si);
				if(b != null){
					String l = b.getString("CODE");
					if(l.compareToIgnoreCase("") == 0){
						HandleNewStock(s);
					}
					else{
						HandleEditStock(l, s);
					}
				}
			}
		}
	}

	/**
	 * Shows the code and its name, records it as the app-wide last stock, and requests both the
	 * chart (for the current date fields) and the summary.
	 */
	private void HandleNewStock(String s){
		if(a_code != null){
			a_code.setText(s);
			a_code.setTextColor(GetStockColour(s));
			((adMainApplication)getApplication()).last_stock = s;
			if(a_name != null)
				a_name.setText(GetStockName(s));
			GenerateChartQueryCommand();
			GenerateTransactionSummaryQueryCommand();
		}
	}

	/**
	 * Updates the labels only when the code changed. No query is sent here; the flag makes the
	 * next Show press fetch the summary as well as the chart.
	 */
	private void HandleEditStock(String l, String s){
		if(l.compareToIgnoreCase(s) != 0){
			if(a_code != null){
				a_code.setText(s);
				a_code.setTextColor(GetStockColour(s));
				((adMainApplication)getApplication()).last_stock = s;
				if(a_name != null)
					a_name.setText(GetStockName(s));
				a_ccode = true;
			}
		}
	}

	/**
	 * Keeps at most one code. The preference file named by the window id is cleared and committed,
	 * then the shown code is stored under key "0" unless it is empty or the placeholder "CODE".
	 */
	private void SaveExistingStock(){
		String s;
		SharedPreferences sp = getSharedPreferences(String.valueOf(35651619), Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.clear();
		spe.commit();
		s = a_code.getText().toString().trim();
		if(s.compareToIgnoreCase("") != 0){
			if(s.compareToIgnoreCase("CODE") != 0){
				spe.putString("0", s);
				spe.commit();
			}
		}
	}

	/**
	 * Reads keys "0", "1", ... up to the number of entries and loads each non-empty code through
	 * HandleNewStock; with SaveExistingStock writing, that is at most key "0".
	 */
	private void OpenSavedStock(){
		SharedPreferences sp = getSharedPreferences(String.valueOf(35651619), Context.MODE_PRIVATE);
		if(sp != null){
			@SuppressWarnings("unchecked")
			HashMap<String, String> m = (HashMap<String, String>)sp.getAll();
			if(m != null){
				for(int i = 0; i < m.size(); i++){
					String s = m.get(String.valueOf(i)).trim();
					if(s != null){
						if(s.compareToIgnoreCase("") != 0){
							HandleNewStock(s);
						}
					}
				}
			}
		}
	}

	/**
	 * Starts a new waiting thread on every start, with flag true so it picks a stock to load.
	 */
	public void onStart(){
		super.onStart();
		new JoinToService(true).start();
	}

	/**
	 * Saves the shown code here so OpenSavedStock can restore it on a later start.
	 */
	public void onStop(){
		super.onStop();
		SaveExistingStock();
	}

	/**
	 * The same number is the preference file name in SaveExistingStock and OpenSavedStock and the
	 * id passed to SaveAct.
	 */
	protected int GetWindowID(){
		return 35651619;
	}

	/**
	 * Starts the service in the background if it is not running yet; JoinToService later waits for
	 * it.
	 */
	protected void Init(){
		if(GetServiceStatus() == false)
			new StartService(true).start();
		SaveAct(this, 35651619);
	}
	
	/**
	 * Needs code, start date and end date all non-empty and sends them as [code, start, end]. If
	 * any is empty, nothing is sent and the current chart stays.
	 */
	private void GenerateChartQueryCommand(){
		ArrayList<String> al = new ArrayList<String>();
		String s = a_code.getText().toString().trim();
		if(s != null && s.compareToIgnoreCase("") != 0){
			al.add(0, s);
			s = a_sdate.getText().toString().trim();
			if(s != null && s.compareToIgnoreCase("") != 0){
				al.add(1, s);
				s = a_edate.getText().toString().trim();
				if(s != null && s.compareToIgnoreCase("") != 0){
					al.add(2, s);
					// sendMessage only queues the request. When this runs on the main thread, the
					// reset below finishes before CommandHandler sends the query.
					a_command_handler.RequestChartQuery(al);
					// Clears the series and scale so the rows of the new reply start fresh.
					// Removing the view hides the old chart, and ProcessChartQuery adds it back
					// when the reply ends.
					a_chart_data.clear();
					a_maxx = 0;
					a_maxy0 = 0.0f;
					a_miny0 = 0.0f;
					a_maxy1 = 0.0;
					a_chart_flag = false;
					if(a_cview != null){
						if(a_mll != null){
							a_mll.removeView(a_cview);
						}
					}
					if(a_pbar != null)
						a_pbar.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private String a_today;

	/**
	 * Sends [today, period list, code]. a_ridx goes back to 0 so the reply rows fill a_ts from the
	 * first period row.
	 */
	private void GenerateTransactionSummaryQueryCommand(){
		String code = a_code.getText().toString().trim();
		if(code != null && code.compareToIgnoreCase("") != 0){
			ArrayList<String> al = new ArrayList<String>();
			al.add(0, a_today);
			al.add(1, "0D;1W;1M;3M;6M;1Y");
			al.add(2, code);
			a_command_handler.RequestTransactionSummaryQuery(al);
			a_ridx = 0;
		}
	}

	/**
	 * Created as a field on the main thread, so its messages are handled there. Each message reads
	 * the service again, checks login and passes the list with a_message as callback. Without a
	 * service or login it only logs, and the request is dropped.
	 */
	private class CommandHandler extends Handler{
		public void handleMessage(Message msg){
			if(GetServiceStatus() == false){
				SendLogMessage("Service not ready ...!");
				return;
			}
			else{
				a_main_service = GetMainService();
			}
			switch(msg.what){
			case ID_COMMAND_CHART_QUERY:
				try{
					if(a_main_service != null){
						if(a_main_service.GetUserLoginStatus() == false){
							SendLogMessage("Service not ready ...!");
						}
						else{
							ArrayList<String> al = (ArrayList<String>)msg.obj;
							a_main_service.RequestQuery(a_message, 2, al);
						}
					}
					else{
						SendLogMessage("Get service ... [FAILED]");
					}
				}
				catch(Exception e){
					// On a chart query failure the progress bar is hidden, since no reply will
					// arrive to hide it.
					if(a_pbar != null)
						a_pbar.setVisibility(View.GONE);
				}
				break;
			case ID_COMMAND_TRANSACTION_SUMMARY_QUERY:
				try{
					if(a_main_service != null){
						if(a_main_service.GetUserLoginStatus() == false){
							SendLogMessage("Service not ready ...!");
						}
						else{
							ArrayList<String> al = (ArrayList<String>)msg.obj;
							a_main_service.RequestQuery(a_message, 16, al);
						}
					}
					else{
						SendLogMessage("Get service ... [FAILED]");
					}
				}
				catch(Exception e){
					// do nothing
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
		/**
		 * Both helpers only queue the list; the work happens in handleMessage.
		 */
		public void RequestChartQuery(ArrayList<String> al){
			sendMessage(obtainMessage(ID_COMMAND_CHART_QUERY, al));
		}
		public void RequestTransactionSummaryQuery(ArrayList<String> al){
			sendMessage(obtainMessage(ID_COMMAND_TRANSACTION_SUMMARY_QUERY, al));
		}
	}

	/**
	 * Posted by JoinToService through runOnUiThread, because HandleNewStock updates views.
	 */
	private Runnable a_handle_new_stock = new Runnable(){
		public void run(){
			HandleNewStock(a_stock_code);
		}
	};

	private Runnable a_handle_global_stock = new Runnable(){
		public void run(){
			HandleNewStock(((adMainApplication)getApplication()).last_stock);
		}
	};

	private Runnable a_handle_file_stock = new Runnable(){
		public void run(){
			OpenSavedStock();
		}
	};

	/**
	 * Waits for the service, then for user login, before loading a stock. The first loop polls
	 * once a second and restarts the service every 20 polls, giving up after about 121 polls;
	 * exit_flag ends the thread at once.
	 */
	private class JoinToService extends Thread{
		private boolean flag = false;
		public JoinToService(boolean f){
			flag = f;
		}
		public void run(){
			int t = 0;
			boolean ls = GetServiceStatus();
			while(ls == false){
				if(((adMainApplication)getApplication()).exit_flag == true){
					return;
				}
				else{
					if(t > 120){
						break;
					}
				}
				try{
					Thread.sleep(1000);
					if(++t % 20 == 0)
						new StartService(true).start();
				}
				catch(Exception e){
					// do nothing
				}
				ls = GetServiceStatus();
			}
			// Reached even when the status wait gave up; a null service is only logged.
			a_main_service = GetMainService();
			if(a_main_service != null){
				boolean auls = false;
				t = 0;
				try{
					auls = a_main_service.GetUserLoginStatus();
					// Polls login every 2 seconds, logging once at the start and again when 120
					// polls have passed.
					while(auls == false){
						if(((adMainApplication)getApplication()).exit_flag == true)
							break;
						else{
							if(t == 0){
								SendLogMessage("Waiting for service ...");
							}
						}
						Thread.sleep(2000);
						t++;
						if(t >= 120){
							SendLogMessage("Waiting for service too long ...(" + t + " times)");
							break;
						}
						else{
							auls = a_main_service.GetUserLoginStatus();
						}
					}
					if(auls == true){
						// Chooses in this order: the intent's "CODE" extra; else the app-wide last
						// stock if it differs from the shown code; the last stock if no code is
						// shown; the saved preference when the last stock is null or empty. A
						// shown code equal to the last stock loads nothing.
						if(flag == true){
							Intent i = getIntent();
							a_stock_code = i.getStringExtra("CODE");
							String ls2 = ((adMainApplication)getApplication()).last_stock;
							if(a_stock_code != null && a_stock_code.compareToIgnoreCase("") != 0){
								runOnUiThread(a_handle_new_stock);
							}
							else{
								if(ls2 != null){
									if(ls2.compareToIgnoreCase("") != 0){
										String s = "";
										if(a_code != null){
											s = a_code.getText().toString();
										}
										if(s.compareToIgnoreCase("") != 0){
											if(s.compareToIgnoreCase(ls2) != 0){
												a_stock_code = ls2;
												runOnUiThread(a_handle_new_stock);
											}
										}
										else{
											runOnUiThread(a_handle_global_stock);
										}
									}
									else{
										runOnUiThread(a_handle_file_stock);
									}
								}
								else{
									runOnUiThread(a_handle_file_stock);
								}
							}
						}
						else{
							// With flag false, the chart is only requested again for the shown
							// code and dates.
							GenerateChartQueryCommand();
						}
					}
				}
				catch(Exception e){
					// do nothing
				}
			}
			else{
				SendLogMessage("Get service ... [FAILED]");
			}
		}
	}

	/**
	 * Next a_ts row for summary replies. It is reset for each request and advanced for each row,
	 * and rows beyond the sixth are ignored.
	 */
	private int a_ridx = 0;

	/**
	 * Routes reply lists by the first character of the header field. Only 'G' rows with more than
	 * 4 fields are used, and these are split by the command character into chart and summary rows;
	 * other headers are ignored.
	 */
	protected void BroadcastMessage(ArrayList<String> al){
		if(al.size() >= 1){
			int len;
			char rth = al.get(adDefaultPacketRecord.RECORD_TYPE_HEADER).charAt(0);
			switch(rth){
			case '+':
				break;
			case '-':
				break;
			case '=':
				break;
			case 'G':
				len = al.size();
				if(len > 4){
					char c = al.get(adQueryBody.CMD).charAt(0);
					switch(c){
					case 79:
						ProcessChartQuery(al);
						break;
					case 0x9D:
						ProcessTransactionSummaryQuery(al);
						break;
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Series and scale shared with ChartView: a_maxx is the last index, a_maxy0 and a_miny0 bound
	 * the prices, a_maxy1 is the largest volume, and a_chart_flag marks a complete series that is
	 * ready to draw.
	 */
	private ArrayList<ChartData> a_chart_data = new ArrayList<ChartData>();
	private int a_maxx = 0;
	private float a_maxy0 = 0.0f;
	private float a_miny0 = 0.0f;
	private double a_maxy1 = 0;
	private boolean a_chart_flag = false;

	/**
	 * One chart row; prices are truncated to whole numbers when parsed.
	 */
	private class ChartData{
		public String date;
		public int open;
		public int high;
		public int low;
		public int close;
		public long vol;
	}

	private void ProcessChartQuery(ArrayList<String> al){
		int len = al.size();
		// A row with more than 4 fields but fewer than a full record marks the end of the data.
		// Only then is a_maxx fixed, the chart enabled and the view attached.
		// GenerateChartQueryCommand detaches the view before each query. A view still attached
		// from an earlier reply is redrawn instead.
		if(len > 4 && len < adChartRecord.LENGTH){
			a_chart_flag = true;
			// a_maxx is size - 1 so the last row maps to the right edge. With a single row it is
			// 0, and ConvertDataToX puts that point at the left.
			a_maxx = a_chart_data.size() - 1;
			if(a_pbar != null)
				a_pbar.setVisibility(View.GONE);
			if(a_cview != null){
				if(a_cview.getParent() == null)
					a_mll.addView(a_cview);
				else
					a_cview.invalidate();
			}
		}
		else{
			// The first data row after a finished series clears the old one, so a reply that
			// arrives without GenerateChartQueryCommand still replaces the chart instead of adding
			// to it.
			if(a_chart_flag == true){
				a_chart_data.clear();
				a_maxy0 = 0.0f;
				a_miny0 = 0.0f;
				a_maxy1 = 0.0;
				a_chart_flag = false;
			}
			String date = al.get(adChartRecord.DATE);
			int open;
			int high;
			int low;
			int close;
			long vol;
			double d;
			try{
				// Any parse failure drops just this row and leaves the scale unchanged.
				open = (int)Float.parseFloat(al.get(adChartRecord.OPEN));
				high = (int)Float.parseFloat(al.get(adChartRecord.HIGH));
				low = (int)Float.parseFloat(al.get(adChartRecord.LOW));
				close = (int)Float.parseFloat(al.get(adChartRecord.CLOSE));
				d = Double.parseDouble(al.get(adChartRecord.VOL));
			}
			catch(Exception e){
				return;
			}
			vol = (long)d;
			// Zero means unset here, so the first row seeds the bounds. For example, rows with
			// high/low 1050/990 and then 1080/1000 give a_maxy0 1080 and a_miny0 990.
			if(a_maxy0 == 0.0f)
				a_maxy0 = high;
			if(a_miny0 == 0.0f)
				a_miny0 = low;
			if(high > a_maxy0)
				a_maxy0 = high;
			if(low < a_miny0)
				a_miny0 = low;
			if(vol > a_maxy1)
				a_maxy1 = vol;
			ChartData cd = new ChartData();
			cd.date = date;
			cd.open = open;
			cd.high = high;
			cd.low = low;
			cd.close = close;
			cd.vol = vol;
			a_chart_data.add(cd);
		}
	}

	/**
	 * Fills one a_ts row per reply row, in arrival order, if the row is long enough and a table
	 * row is left.
	 */
	private void ProcessTransactionSummaryQuery(ArrayList<String> al){
		if(al.size() >= adTransactionSummaryRecord.LENGTH && a_ridx < a_ts.length){
			String hi = al.get(adTransactionSummaryRecord.HIGH);
			String low = al.get(adTransactionSummaryRecord.LOW);
			int prev = 0, close;
			long tval;
			int chg = 0, fg;
			float pchg = 0.0f;
			int total;
			double avg = 0;
			try{
				// Example: prev 1000 and close 1050 give chg 50 and pchg 5.0, and avg is tval
				// divided by total. A parse failure keeps whatever was computed before it,
				// starting from 0.
				prev = (int)Float.parseFloat(al.get(adTransactionSummaryRecord.PREV));
				close = (int)Float.parseFloat(al.get(adTransactionSummaryRecord.CLOSE));
				tval = (long)Double.parseDouble(al.get(adTransactionSummaryRecord.TVAL));
				total = (int)Float.parseFloat(al.get(adTransactionSummaryRecord.TSUM));
				chg = close - prev;
				pchg = (float)chg / (float)prev * 100.0f;
				avg = (double)tval / (double)total;
			}
			catch(Exception e){
				// do nothing
			}
			// The text colour follows the sign of chg, with a third colour for no change; the
			// candles use the same three values.
			fg = -870393;
			if(chg > 0)
				fg = -12995254;
			else if(chg < 0)
				fg = -1048536;
			// Every cell goes through DigitGrouping; pchg gets one decimal and a "%" suffix.
			a_ts[a_ridx][0].setText(adGlobal.format_text.DigitGrouping(String.valueOf(prev), 0, false, false));
			a_ts[a_ridx][0].setTextColor(fg);
			a_ts[a_ridx][1].setText(adGlobal.format_text.DigitGrouping(String.valueOf(chg), 0, true, false));
			a_ts[a_ridx][1].setTextColor(fg);
			a_ts[a_ridx][2].setText(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false) + "%");
			a_ts[a_ridx][2].setTextColor(fg);
			a_ts[a_ridx][3].setText(adGlobal.format_text.DigitGrouping(hi, 0, false, false));
			a_ts[a_ridx][3].setTextColor(fg);
			a_ts[a_ridx][4].setText(adGlobal.format_text.DigitGrouping(low, 0, false, false));
			a_ts[a_ridx][4].setTextColor(fg);
			a_ts[a_ridx][5].setText(adGlobal.format_text.DigitGrouping(String.valueOf(avg), 1, false, true));
			a_ts[a_ridx][5].setTextColor(fg);
			++a_ridx;
		}
	}

	/**
	 * The price pane takes the top two thirds of the plot area and volume the bottom third, split
	 * by PPOR and VPOR. The borders leave room for value labels on the left and date labels below.
	 */
	private class ChartView extends View{
		private Paint a_paint = new Paint();
		private float WIDTH = 0.0f;
		private float HEIGHT = 0.0f;
		private float LBORDER = 50.0f;
		private float BBORDER = 20.0f;
		private float TBORDER = 2.0f;
		private float RBORDER = 2.0f;
		private float MAX_WIDTH = 0.0f;
		private float MAX_HEIGHT = 0.0f;
		private float PADDING = 5.0f;
		private float POR = 3.0f;
		private float PPOR = 2.0f / POR;
		private float VPOR = 1.0f / POR;
		private float PHEIGHT = 0.0f;
		private float VHEIGHT = 0.0f;
		private DashPathEffect a_dpf =
			new DashPathEffect(new float[]{2, 2, 2, 2}, 4);

		public ChartView(Context c){
			super(c);
		}

		/**
		 * Sizes are recomputed on every draw, so the converters follow a resize. Nothing is drawn
		 * until a_chart_flag is set; the series style comes from a_ctype, and volume is always
		 * drawn last.
		 */
		protected void onDraw(Canvas c){
			WIDTH = (float)getWidth();
			HEIGHT = (float)getHeight();
			MAX_WIDTH = WIDTH - (LBORDER + RBORDER);
			MAX_HEIGHT = HEIGHT - (TBORDER + BBORDER);
			PHEIGHT = PPOR * MAX_HEIGHT;
			VHEIGHT = VPOR * MAX_HEIGHT;
			if(a_chart_flag == true){
				DrawFrame(c);
				DrawHorizontalGridLine0(c);
				DrawHorizontalGridLine1(c);
				DrawVerticalGridLine(c);
				switch(a_ctype){
				case 0:
					DrawCandleStick(c);
					break;
				case 1:
					DrawLine(c);
					break;
				case 2:
					DrawBar(c);
					break;
				}
				DrawVol(c);
			}
		}

		/**
		 * Draws the outer frame of the plot area plus a divider at t0 between the price and volume
		 * panes.
		 */
		private void DrawFrame(Canvas c){
			float w = WIDTH;
			float h = HEIGHT;
			float tb = TBORDER;
			float lb = LBORDER;
			float bb = BBORDER;
			float rb = RBORDER;
			float t0 = PHEIGHT + tb;
			Paint p = a_paint;
			p.setColor(-7829368);
			p.setStrokeWidth(2.0f);
			p.setPathEffect(null);
			c.drawLine(lb, tb, w - rb, tb, p);
			c.drawLine(w - rb, tb, w - rb, h - bb, p);
			c.drawLine(w - rb, h - bb, lb, h - bb, p);
			c.drawLine(lb, h - bb, lb, tb, p);
			c.drawLine(lb, t0, w - rb, t0, p);
		}

		/**
		 * Joins each close to the previous one; the first point only sets where the line starts.
		 */
		private void DrawLine(Canvas c){
			Paint p = a_paint;
			p.setStrokeWidth(1.0f);
			p.setPathEffect(null);
			p.setColor(-870393);
			ChartData cd;
			float x0 = 0.0f, y0 = 0.0f, x1, y1;
			for(int i = 0; i < a_chart_data.size(); i++){
				cd = a_chart_data.get(i);
				if(cd != null){
					x1 = ConvertDataToX(i);
					y1 = ConvertDataToY0(cd.close);
					if(i == 0){
						x0 = x1;
						y0 = y1;
					}
					else{
						c.drawLine(x0, y0, x1, y1, p);
						x0 = x1;
						y0 = y1;
					}
				}
			}
		}

		/**
		 * Screen y grows downwards, so higher prices get smaller y. Equal open and close draws
		 * both wicks and a flat tick. A rise draws a body outline, with wicks meeting the top at
		 * close and the bottom at open. A fall fills the body with drawRect, since the Paint style
		 * stays at its default fill.
		 */
		private void DrawCandleStick(Canvas c){
			Paint p = a_paint;
			p.setStrokeWidth(1.0f);
			p.setPathEffect(null);
			p.setColor(-870393);
			ChartData cd;
			float x;
			float hi, lo, op, cl;
			float w = 2.0f;
			for(int i = 0; i < a_chart_data.size(); i++){
				cd = a_chart_data.get(i);
				if(cd != null){
					x = ConvertDataToX(i);
					hi = ConvertDataToY0(cd.high);
					lo = ConvertDataToY0(cd.low);
					op = ConvertDataToY0(cd.open);
					cl = ConvertDataToY0(cd.close);
					if(op == cl){
						p.setColor(-870393);
						c.drawLine(x, hi, x, op, p);
						c.drawLine(x, lo, x, cl, p);
						c.drawLine(x - w, op, x + w, cl, p);
					}
					else if(cd.open < cd.close){
						p.setColor(-12995254);
						c.drawLine(x, hi, x, cl, p);
						c.drawLine(x, lo, x, op, p);
						c.drawLine(x - w, op, x + w, op, p);
						c.drawLine(x + w, op, x + w, cl, p);
						c.drawLine(x + w, cl, x - w, cl, p);
						c.drawLine(x - w, cl, x - w, op, p);
					}
					else{
						/* case:(cd.open > cd.close) */
						p.setColor(-1048536);
						c.drawLine(x, hi, x, op, p);
						c.drawLine(x, lo, x, cl, p);
						c.drawRect(x - w, op, x + w, cl, p);
					}
				}
			}
		}

		/**
		 * Bars run from high to low, with the open tick on the left and the close tick on the
		 * right; equal open and close draw a flat tick across instead.
		 */
		private void DrawBar(Canvas c){
			Paint p = a_paint;
			p.setStrokeWidth(1.0f);
			p.setPathEffect(null);
			p.setColor(-870393);
			ChartData cd;
			float x;
			float hi, lo, op, cl;
			float w = 3.0f;
			for(int i = 0; i < a_chart_data.size(); i++){
				cd = a_chart_data.get(i);
				if(cd != null){
					x = ConvertDataToX(i);
					hi = ConvertDataToY0(cd.high);
					lo = ConvertDataToY0(cd.low);
					op = ConvertDataToY0(cd.open);
					cl = ConvertDataToY0(cd.close);
					if(op == cl){
						/* simple bar */
						c.drawLine(x, hi, x, op, p);
						c.drawLine(x, lo, x, cl, p);
					c.drawLine(x - w, op, x + w, cl, p);
					}
					else{
						c.drawLine(x, hi, x, lo, p);
						c.drawLine(x - w, op, x, op, p);
						c.drawLine(x + w, cl, x, cl, p);
					}
				}
			}
		}

		/**
		 * Each volume bar runs from the volume pane's zero line, v0, up to its scaled height, 4 px
		 * wide and centred on the row's x.
		 */
		private void DrawVol(Canvas c){
			Paint p = a_paint;
			p.setStrokeWidth(1.0f);
			p.setPathEffect(null);
			p.setColor(-3958421);
			ChartData cd;
			float x;
			float v0, v1;
			v0 = ConvertDataToY1(0);
			float w = 2.0f;
			for(int i = 0; i < a_chart_data.size(); i++){
				cd = a_chart_data.get(i);
				if(cd != null){
					x = ConvertDataToX(i);
					v1 = ConvertDataToY1(cd.vol);
					c.drawRect(x - w, v0, x + w, v1, p);
				}
			}
		}

		/**
		 * Draws at most five dashed lines at indices 0, t/5, 2·t/5 and so on, with the row's date
		 * below each; fewer than 5 rows draw none. For example, 23 rows give incr 4 and lines at
		 * rows 0, 4, 8, 12 and 16.
		 */
		private void DrawVerticalGridLine(Canvas c){
			String date;
			int t = a_chart_data.size();
			Paint p = a_paint;
			float y0 = TBORDER;
			float y1 = HEIGHT - BBORDER + 3.0f;
			float x;
			int incr = t / 5;
			int idx = 0;
			int x1 = 0;
			if(t >= 5){
				for(int i = 0; i < 5; i++){
					x = ConvertDataToX(x1);
					date = "none";
					// A line whose x reaches MAX_WIDTH is skipped, and idx does not advance for
					// it.
					if(x < MAX_WIDTH){
						p.setColor(-7829368);
						p.setStrokeWidth(0.0f);
						// The reset below clears the dash effect and colour for the text, so both
						// are set again for every line.
						p.setPathEffect(a_dpf);
						c.drawLine(x, y0, x, y1, p);

						// date here
						p.reset();
						p.setColor(-3958421);
						if(idx < a_chart_data.size() - 1){
							date = a_chart_data.get(idx).date;
						}
						p.setTypeface(adGlobal.type_face);
						p.setTextSize(12.0f);
						p.setTextAlign(Paint.Align.CENTER);
						c.drawText(date, x, 15.0f + y1, p);

						idx += incr;
						x1 += incr;
					}
				}
			}
		}

		/**
		 * Picks a round step for the price lines from a table using one tenth of the price range.
		 * It starts at the multiple of the step nearest a_miny0 and draws lines and labels from
		 * a_miny0 up to just below a_maxy0.
		 */
		private void DrawHorizontalGridLine0(Canvas c){
			Paint p = a_paint;
			p.setStrokeWidth(0.0f);
			float x0 = LBORDER - 3.0f;
			float x1 = WIDTH - RBORDER;
			float y;
			float y1;
			int dlt = 10;
			float delta = (a_maxy0 - a_miny0) / dlt;
			String val;
			int incr;
			if(delta <= 1)
				incr = 1;
			else if(delta <= 5)
				incr = 5;
			else if(delta <= 20)
				incr = 20;
			else if(delta <= 25)
				incr = 25;
			else if(delta <= 50)
				incr = 50;
			else if(delta <= 100)
				incr = 100;
			else if(delta <= 250)
				incr = 250;
			else if(delta <= 1000)
				incr = 1000;
			else if(delta <= 2500)
				incr = 2500;
			else if(delta <= 5000)
				incr = 5000;
			else if(delta <= 10000)
				incr = 10000;
			else if(delta <= 25000)
				incr = 25000;
			else if(delta <= 50000)
				incr = 50000;
			else if(delta <= 100000)
				incr = 100000;
			else if(delta <= 250000)
				incr = 250000;
			else if(delta <= 500000)
				incr = 500000;
			else
				incr = 1000000;
			// Example: a range of 950 to 1200 gives delta 25, incr 25, dlt 10 and a start of 950,
			// so lines are drawn at 950, 975, ..., 1175, and 1200 ends the loop.
			dlt = Math.round((a_maxy0 - a_miny0) / (float)incr);
			y = Math.round(a_miny0 / incr) * incr;
			p.setPathEffect(null);
			for(int i = 0; i <= dlt; i++){
				// A start rounded below a_miny0 is stepped up, but it still uses up a loop pass.
				if(y < a_miny0){
					y += incr;
					continue;
				}
				if(y >= a_maxy0)
					break;
				y1 = ConvertDataToY0(y);
				p.setPathEffect(a_dpf);
				p.setColor(-7829368);
				c.drawLine(x0, y1, x1, y1, p);

				// value here
				p.reset();
				p.setColor(-3958421);
				val = adGlobal.format_text.DigitGrouping(String.valueOf(y), 0, false, false);
				p.setTypeface(adGlobal.type_face);
				p.setTextSize(12.0f);
				p.setTextAlign(Paint.Align.RIGHT);
				c.drawText(val, x0 - 5.0f, y1 + 5.0f, p);
				
				y += incr;
			}
		}

		/**
		 * Volume lines use a step picked from one third of a_maxy1 and are drawn at incr, 2·incr,
		 * ... only below a_maxy1. Example: a_maxy1 of 90000 gives delta 30000, incr 50000 and dlt
		 * 2, so only the 50000 line is drawn.
		 */
		private void DrawHorizontalGridLine1(Canvas c){
			Paint p = a_paint;
			p.setStrokeWidth(0.0f);
			float x0 = LBORDER - 3.0f;
			float x1 = WIDTH - RBORDER;
			float y1;
			int dlt = 3;
			double y;
			double delta = a_maxy1 / dlt;
			String val;
			long incr;
			if(delta <= 10){
				incr = 10;
			}
			else if(delta <= 1000){
				incr = 1000;
			}
			else if(delta <= 2500){
				incr = 2500;
			}
			else if(delta <= 5000){
				incr = 5000;
			}
			else if(delta <= 10000){
				incr = 10000;
			}
			else if(delta <= 25000){
				incr = 25000;
			}
			else if(delta <= 50000){
				incr = 50000;
			}
			else if(delta <= 100000){
				incr = 100000;
			}
			else if(delta <= 250000){
				incr = 250000;
			}
			else if(delta <= 500000){
				incr = 500000;
			}
			else if(delta <= 1000000){
				incr = 1000000;
			}
			else if(delta <= 2500000){
				incr = 2500000;
			}
			else if(delta <= 5000000){
				incr = 5000000;
			}
			else if(delta <= 10000000){
				incr = 10000000;
			}
			else if(delta <= 25000000){
				incr = 25000000;
			}
			else if(delta <= 50000000){
				incr = 50000000;
			}
			else if(delta <= 100000000){
				incr = 100000000;
			}
			else if(delta <= 250000000){
				incr = 250000000;
			}
			else if(delta <= 500000000){
				incr = 500000000;
			}
			else if(delta <= 1000000000){
				incr = 1000000000;
			}
			else if(delta <= 2500000000L){
				incr = 2500000000L;
			}
			else if(delta <= 5000000000L){
				incr = 5000000000L;
			}
			else if(delta <= 10000000000L){
				incr = 10000000000L;
			}
			else if(delta <= 25000000000L){
				incr = 25000000000L;
			}
			else if(delta <= 50000000000L){
				incr = 50000000000L;
			}
			else if(delta <= 100000000000L){
				incr = 100000000000L;
			}
			else if(delta <= 250000000000L){
				incr = 250000000000L;
			}
			else if(delta <= 500000000000L){
				incr = 500000000000L;
			}
			else{
				incr = 1000000000000L;
			}
			dlt = (int)Math.round(a_maxy1 / incr);
			y = incr;
			p.setPathEffect(null);
			for(int i = 0; i <= dlt; i++){
				if(y < a_maxy1){
					y1 = ConvertDataToY1(y);
					p.setPathEffect(a_dpf);
					p.setColor(-7829368);
					c.drawLine(x0, y1, x1, y1, p);

					// value here
					p.reset();
					p.setColor(-3958421);
					val = adGlobal.format_text.DigitGrouping(String.valueOf(y), 1, false, true);
					p.setTypeface(adGlobal.type_face);
					p.setTextSize(12.0f);
					p.setTextAlign(Paint.Align.RIGHT);
					c.drawText(val, x0 - 5.0f, y1 + 5.0f, p);
				}
				y += incr;
			}
		}

		/**
		 * Maps a row index linearly across the plot width inside PADDING: index 0 lands at LBORDER
		 * + 5 and a_maxx at LBORDER + MAX_WIDTH - 5. For example, MAX_WIDTH 400 puts a_maxx at
		 * 445.
		 */
		private float ConvertDataToX(int x){
			return (a_maxx == 0) ? (LBORDER + PADDING) :
				(((float)x / (float)a_maxx) * (MAX_WIDTH - 2.0f * PADDING) + LBORDER + PADDING);
		}

		/**
		 * Maps a price so a_miny0 lands at TBORDER + PHEIGHT - PADDING and a_maxy0 at TBORDER +
		 * PADDING. With PHEIGHT 200, a price halfway between the bounds lands at 190 - 95 + 2 + 5
		 * = 102.
		 */
		private float ConvertDataToY0(float y){
			return (PHEIGHT - PADDING * 2.0f) - ((y - a_miny0) / (a_maxy0 - a_miny0)) *
				(PHEIGHT - PADDING * 2.0f) + TBORDER + PADDING;
		}

		/**
		 * Does the same for volume in the lower pane, offset by PHEIGHT: 0 maps to TBORDER +
		 * PHEIGHT + VHEIGHT - PADDING and a_maxy1 to TBORDER + PHEIGHT + PADDING.
		 */
		private float ConvertDataToY1(double y){
			return (VHEIGHT - PADDING * 2.0f) - ((float)(y / a_maxy1)) *
				(VHEIGHT - PADDING * 2.0f) + TBORDER + PADDING + PHEIGHT;
		}
	}
}
