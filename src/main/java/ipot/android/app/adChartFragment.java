/*
 * Shows a stock chart and a six-period price summary for one stock code. Tapping the code or name
 * opens the system search, and InitIntent takes the chosen code. A new code sends both queries at
 * once; a changed code sets a_ccode so the show button also requests the summary. CommandHandler
 * forwards each query to the main service on the main looper. Replies reach BroadcastMessage,
 * which fills a_chart_data for ChartView or fills one row of a_ts. JoinToService waits for the
 * service and the login, then restores the code saved by onStop.
 */
package ipot.android.app;

import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.net.Uri;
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

public class adChartFragment extends adBaseFragment
{
	/**
	 * Shared click handler for the code, name and date fields and for the show button.
	 */
	private View.OnClickListener a_click = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch(v.getId())
			{
			case R.id.TV_CL_NAME:
			case  R.id.TV_CL_CODE:
				{
					// An empty field or the placeholder "CODE" starts the search with no initial
					// query and stores "" as CODE, so InitIntent treats the result as a new stock.
					// Any other text is passed as both the query and the previous code, so the
					// result counts as an edit.
					if(a_code != null)
					{
						String code = a_code.getText().toString().trim();
						if((code.compareToIgnoreCase("")) == 0 || (code.compareToIgnoreCase("CODE")) == 0)
						{
							Bundle data = new Bundle();
							data.putString("CODE","");
							data.putInt("FID",GetFragmentID());
							// FID carries this fragment's id through the search so InitIntent can
							// ignore results meant for other fragments.
							getActivity().startSearch(null,false,data,false);
						}
						else
						{
							Bundle data = new Bundle();
							data.putString("CODE",code);
							data.putInt("FID",GetFragmentID());
							getActivity().startSearch(code,false,data,false);
						}
					}
				}
				break;
				case R.id.TV_CL_SDATE:
				{
					String t = "";
					Calendar c = Calendar.getInstance();
					if(a_sdate != null)
						t = a_sdate.getText().toString().trim();
					// Dates are kept as yyyy/MM/dd, so characters 0-4, 5-7 and 8-10 hold year,
					// month and day. If parsing fails, the dialog opens on today's date.
					if(t != "")
					{
						String year = t.substring(0,4);
						String month = t.substring(5,7);
						String day = t.substring(8,10);
						try
						{
						// Calendar months are zero-based, so the parsed month is lowered by one
						// here and raised by one again in onDateSet.
						c.set(Integer.parseInt(year),Integer.parseInt(month) - 1,(Integer.parseInt(day)));
						}
						catch(Exception e)
						{
						}
					}
					new DatePickerDialog(getActivity(),new DatePickerDialog.OnDateSetListener()
					{
					     public void onDateSet(DatePicker dpv, int Y, int M,int D)
					     {
					     	String month = "";
					     	String day = "";
					     	// M is zero-based, so M < 9 means the shown month is below 10 and
					     	// needs a leading zero. For example, M = 8 gives "09" and M = 9 gives
					     	// "10".
					     	if(M < 9)
						     	month = "0" + (M + 1);
						    else
						    	month = String.valueOf(M + 1);
						    if(D < 10)
								day = "0" + D;
							else
								day = String.valueOf(D);
					     	String date = Y + "/" + month + "/" + day;
					     	a_sdate.setText(date);
					     }
					},c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH)).show();
				}
				break;
				// Same as the start-date branch, but it reads and writes the end-date field.
				case R.id.TV_CL_EDATE:
				{
					String t = "";
					Calendar c = Calendar.getInstance();
					if(a_edate != null)
						t = a_edate.getText().toString().trim();
					if(t != "")
					{
						String year = t.substring(0,4);
						String month = t.substring(5,7);
						String day = t.substring(8,10);
						try
						{
						c.set(Integer.parseInt(year),Integer.parseInt(month) - 1,(Integer.parseInt(day)));
						}
						catch(Exception e)
						{
						}
					}
					new DatePickerDialog(getActivity(),new DatePickerDialog.OnDateSetListener()
					{
					     public void onDateSet(DatePicker dpv, int Y, int M,int D)
					     {
					     	String month = "";
					     	String day = "";
					     	if(M < 9)
						     	month = "0" + (M + 1);
						    else
						    	month = String.valueOf(M + 1);
						    if(D < 10)
								day = "0" + D;
							else
								day = String.valueOf(D);
					     	String date = Y + "/" + month + "/" + day;
					     	a_edate.setText(date);
					     }
					},c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH)).show();
				}
				break;
				// The chart is always re-queried. The summary is re-queried only when
				// HandleEditStock changed the code since the last press, and the flag is cleared
				// afterwards.
				case R.id.IB_CL_SHOW:
				{
					GenerateChartQueryCommand();
					if(a_ccode == true)
					{
						GenerateTransactionSummaryQueryCommand();
						a_ccode = false;
					}
				}
				break;
				default:
				break;
			}
		}
	};
	private AdapterView.OnItemSelectedListener a_item_click = new AdapterView.OnItemSelectedListener()
	{
		// The position chosen in the spinner becomes the chart style used by ChartView.onDraw: 0
		// is candlestick, 1 is line, 2 is bar. Only a redraw is needed because the data does not
		// change.
		public void onItemSelected(AdapterView<?> av, View v, int p, long id)
		{
			if(a_type != null)
			{
				a_ctype = p;
				if(a_cview != null)
					a_cview.invalidate();
			}
		}
		public void onNothingSelected(AdapterView<?> av)
		{
		}
	};
	private RadioGroup.OnCheckedChangeListener a_check_item = new RadioGroup.OnCheckedChangeListener()
	{
		// Each preset sets only the start date, to 90, 180 or 365 days of milliseconds before now,
		// written as yyyy/MM/dd. The end date is left as it is, and no query is sent until the
		// show button is pressed.
		public void onCheckedChanged(RadioGroup rg, int id)
		{
			switch(id)
			{
			case ID_3M:
				{
					Calendar c = Calendar.getInstance();
		   			long tm0 = c.getTimeInMillis();
		   			// The cast to long keeps the millisecond product out of int range. The 365-day
		   			// value alone is about 3.15e10, far beyond the int limit.
		   			long tm1 = ((long)90 * 24 * 60 * 60 * 1000);
		   			long tm2 = tm0 - tm1;
		   			c.setTimeInMillis(tm2);
					int m = c.get(Calendar.MONTH) + 1;
					int d = c.get(Calendar.DAY_OF_MONTH);
	   				String month = (m < 10) ? ("0" + m) : String.valueOf(m);
	   				String day = (d < 10) ? ("0" + d) : String.valueOf(d);
					String date = c.get(Calendar.YEAR) + "/" + month + "/" + day;
	   				a_sdate.setText(date);
				}
				break;
			case ID_6M:
				{
					Calendar c = Calendar.getInstance();
		   			long tm0 = c.getTimeInMillis();
		   			long tm1 = ((long)180 * 24 * 60 * 60 * 1000);
		   			long tm2 = tm0 - tm1;
		   			c.setTimeInMillis(tm2);
					int m = c.get(Calendar.MONTH) + 1;
					int d = c.get(Calendar.DAY_OF_MONTH);
	   				String month = (m < 10) ? ("0" + m) : String.valueOf(m);
	   				String day = (d < 10) ? ("0" + d) : String.valueOf(d);
					String date = c.get(Calendar.YEAR) + "/" + month + "/" + day;
	   				a_sdate.setText(date);
				}
				break;
				case ID_1Y:
				{
					Calendar c = Calendar.getInstance();
		   			long tm0 = c.getTimeInMillis();
		   			long tm1 = ((long)365 * 24 * 60 * 60 * 1000);
		   			long tm2 = tm0 - tm1;
		   			c.setTimeInMillis(tm2);
					int m = c.get(Calendar.MONTH) + 1;
					int d = c.get(Calendar.DAY_OF_MONTH);
	   				String month = (m < 10) ? ("0" + m) : String.valueOf(m);
	   				String day = (d < 10) ? ("0" + d) : String.valueOf(d);
					String date = c.get(Calendar.YEAR) + "/" + month + "/" + day;
	   				a_sdate.setText(date);
				}
				break;
			default:
			break;
			}
		}
	};
	private TextView a_code = null;
	private TextView a_name = null;
	private TextView a_sdate = null;
	private TextView a_edate = null;
	private ChartView a_cview = null;
	private LinearLayout a_mll = null;
	private int a_ctype = 0;
	/**
	 * Fixed view ids given to the radio buttons built in onCreateView, so the checked-change
	 * listener can tell them apart.
	 */
	private final int ID_3M = 0x11001101;
	private final int ID_6M = 0x11001102;
	private final int ID_1Y = 0x11001103;
	/**
	 * Summary table cells: rows 0-5 are today, 1 week, 1 month, 3 months, 6 months and 1 year.
	 * Columns 0-5 are previous close, change, percent change, high, low and average.
	 */
	private TextView[][] a_ts = new TextView[6][6];
	private Spinner a_type;
	private adMainService a_main_service;
	/**
	 * Set by HandleEditStock and cleared by the show button after it also requests the summary.
	 */
	private boolean a_ccode = false;

	@Override
	public View onCreateView(LayoutInflater li, ViewGroup vg, Bundle data)
	{
		// The chart view is made in code rather than in the layout. It is added to LL_CL_CHART
		// only when a full chart reply has arrived, and removed while a query is pending.
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.chart_layout_v2,null);
		LinearLayout main_ll = (LinearLayout)v.findViewById(R.id.LL_CL_MAIN);
		if(main_ll != null)
			main_ll.setOnTouchListener(this);
		InitMenuBar(v,R.id.VS_CL_DEFAULT_MENU);
		a_cview = new ChartView(getActivity());
		a_mll = (LinearLayout)v.findViewById(R.id.LL_CL_CHART);
		a_code = (TextView)v.findViewById(R.id.TV_CL_CODE);
		if(a_code != null)
			a_code.setOnClickListener(a_click);
		a_name = (TextView)v.findViewById(R.id.TV_CL_NAME);
		if(a_name != null)
			a_name.setOnClickListener(a_click);
		a_sdate = (TextView)v.findViewById(R.id.TV_CL_SDATE);
		if(a_sdate != null)
			a_sdate.setOnClickListener(a_click);
		a_edate = (TextView)v.findViewById(R.id.TV_CL_EDATE);
		if(a_edate != null)
			a_edate.setOnClickListener(a_click);

		// Default range: start 90 days back, end today. This matches the 3-M button, which is
		// checked below.
		Calendar c0 = Calendar.getInstance();
		Calendar c1 = Calendar.getInstance();
		long tm0 = c0.getTimeInMillis();
		long tm1 = ((long)90 * 24 * 60 * 60 * 1000);
		long tm2 = tm0 - tm1;
		c0.setTimeInMillis(tm2);
		int m = c0.get(Calendar.MONTH) + 1;
		int d = c0.get(Calendar.DAY_OF_MONTH);
		String month = (m < 10) ? ("0" + m) : String.valueOf(m);
		String day = (d < 10) ? ("0" + d) : String.valueOf(d);
		String date = c0.get(Calendar.YEAR) + "/" + month + "/" + day;
		a_sdate.setText(date);

		m = c1.get(Calendar.MONTH) + 1;
		d = c1.get(Calendar.DAY_OF_MONTH);
		month = (m < 10) ? ("0" + m) : String.valueOf(m);
		day = (d < 10) ? ("0" + d) : String.valueOf(d);
		date = c1.get(Calendar.YEAR) + "/" + month + "/" + day;
		a_edate.setText(date);

		ImageButton b = (ImageButton)v.findViewById(R.id.IB_CL_SHOW);
		if(b != null)
			b.setOnClickListener(a_click);
		a_pbar = (ProgressBar)v.findViewById(R.id.PB_CL_INDETERMINATE);

		ArrayAdapter<CharSequence> aa = ArrayAdapter.createFromResource(getActivity(),R.array.s_c_type,android.R.layout.simple_spinner_item);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		a_type = (Spinner)v.findViewById(R.id.S_CL_TYPE);
		if(a_type != null)
		{
			a_type.setAdapter(aa);
			a_type.setOnItemSelectedListener(a_item_click);
		}
		// The three range buttons are built in code with the fixed ids so that a_check_item can
		// switch on them.
		RadioGroup rg = (RadioGroup)v.findViewById(R.id.RG_CL_TIME);
		if(rg != null)
		{
			rg.setOnCheckedChangeListener(a_check_item);
			RadioButton rb = new RadioButton(getActivity());
			rb.setText("3-M");
			rb.setId(ID_3M);
			rb.setChecked(true);
			rg.addView(rb);
			RadioButton rb1 = new RadioButton(getActivity());
			rb1.setText("6-M");
			rb1.setId(ID_6M);
			rg.addView(rb1);
			RadioButton rb2 = new RadioButton(getActivity());
			rb2.setText("1-Y");
			rb2.setId(ID_1Y);
			rg.addView(rb2);
		}

		TextView prev = (TextView)v.findViewById(R.id.TV_CL_TDY_PREV);
		if(prev != null)
			a_ts[0][0] = prev;
		TextView chg = (TextView)v.findViewById(R.id.TV_CL_TDY_CHG);
		if(chg != null)
			a_ts[0][1] = chg;
		TextView pchg = (TextView)v.findViewById(R.id.TV_CL_TDY_PCHG);
		if(pchg != null)
			a_ts[0][2] = pchg;
		TextView hi = (TextView)v.findViewById(R.id.TV_CL_TDY_HI);
		if(hi != null)
			a_ts[0][3] = hi;
		TextView lo = (TextView)v.findViewById(R.id.TV_CL_TDY_LOW);
		if(lo != null)
			a_ts[0][4] = lo;
		TextView avg = (TextView)v.findViewById(R.id.TV_CL_TDY_AVG);
		if(avg != null)
			a_ts[0][5] = avg;

		prev = (TextView)v.findViewById(R.id.TV_CL_1W_PREV);
		if(prev != null)
			a_ts[1][0] = prev;
		chg = (TextView)v.findViewById(R.id.TV_CL_1W_CHG);
		if(chg != null)
			a_ts[1][1] = chg;
		pchg = (TextView)v.findViewById(R.id.TV_CL_1W_PCHG);
		if(pchg != null)
			a_ts[1][2] = pchg;
		hi = (TextView)v.findViewById(R.id.TV_CL_1W_HI);
		if(hi != null)
			a_ts[1][3] = hi;
		lo = (TextView)v.findViewById(R.id.TV_CL_1W_LOW);
		if(lo != null)
			a_ts[1][4] = lo;
		avg = (TextView)v.findViewById(R.id.TV_CL_1W_AVG);
		if(avg != null)
			a_ts[1][5] = avg;

		prev = (TextView)v.findViewById(R.id.TV_CL_1M_PREV);
		if(prev != null)
			a_ts[2][0] = prev;
		chg = (TextView)v.findViewById(R.id.TV_CL_1M_CHG);
		if(chg != null)
			a_ts[2][1] = chg;
		pchg = (TextView)v.findViewById(R.id.TV_CL_1M_PCHG);
		if(pchg != null)
			a_ts[2][2] = pchg;
		hi = (TextView)v.findViewById(R.id.TV_CL_1M_HI);
		if(hi != null)
			a_ts[2][3] = hi;
		lo = (TextView)v.findViewById(R.id.TV_CL_1M_LOW);
		if(lo != null)
			a_ts[2][4] = lo;
		avg = (TextView)v.findViewById(R.id.TV_CL_1M_AVG);
		if(avg != null)
			a_ts[2][5] = avg;

		prev = (TextView)v.findViewById(R.id.TV_CL_3M_PREV);
		if(prev != null)
			a_ts[3][0] = prev;
		chg = (TextView)v.findViewById(R.id.TV_CL_3M_CHG);
		if(chg != null)
			a_ts[3][1] = chg;
		pchg = (TextView)v.findViewById(R.id.TV_CL_3M_PCHG);
		if(pchg != null)
			a_ts[3][2] = pchg;
		hi = (TextView)v.findViewById(R.id.TV_CL_3M_HI);
		if(hi != null)
			a_ts[3][3] = hi;
		lo = (TextView)v.findViewById(R.id.TV_CL_3M_LOW);
		if(lo != null)
			a_ts[3][4] = lo;
		avg = (TextView)v.findViewById(R.id.TV_CL_3M_AVG);
		if(avg != null)
			a_ts[3][5] = avg;

		prev = (TextView)v.findViewById(R.id.TV_CL_6M_PREV);
		if(prev != null)
			a_ts[4][0] = prev;
		chg = (TextView)v.findViewById(R.id.TV_CL_6M_CHG);
		if(chg != null)
			a_ts[4][1] = chg;
		pchg = (TextView)v.findViewById(R.id.TV_CL_6M_PCHG);
		if(pchg != null)
			a_ts[4][2] = pchg;
		hi = (TextView)v.findViewById(R.id.TV_CL_6M_HI);
		if(hi != null)
			a_ts[4][3] = hi;
		lo = (TextView)v.findViewById(R.id.TV_CL_6M_LOW);
		if(lo != null)
			a_ts[4][4] = lo;
		avg = (TextView)v.findViewById(R.id.TV_CL_6M_AVG);
		if(avg != null)
			a_ts[4][5] = avg;

		prev = (TextView)v.findViewById(R.id.TV_CL_1Y_PREV);
		if(prev != null)
			a_ts[5][0] = prev;
		chg = (TextView)v.findViewById(R.id.TV_CL_1Y_CHG);
		if(chg != null)
			a_ts[5][1] = chg;
		pchg = (TextView)v.findViewById(R.id.TV_CL_1Y_PCHG);
		if(pchg != null)
			a_ts[5][2] = pchg;
		hi = (TextView)v.findViewById(R.id.TV_CL_1Y_HI);
		if(hi != null)
			a_ts[5][3] = hi;
		lo = (TextView)v.findViewById(R.id.TV_CL_1Y_LOW);
		if(lo != null)
			a_ts[5][4] = lo;
		avg = (TextView)v.findViewById(R.id.TV_CL_1Y_AVG);
		if(avg != null)
			a_ts[5][5] = avg;

		// a_today uses dashes (yyyy-MM-dd), unlike the slash format of the date fields. It is sent
		// as the first item of the summary query.
		m = c1.get(Calendar.MONTH) + 1;
		d = c1.get(Calendar.DAY_OF_MONTH);
		month = (m < 10) ? ("0" + m) : String.valueOf(m);
		day = (d < 10) ? ("0" + d) : String.valueOf(d);
		a_today = c1.get(Calendar.YEAR) + "-" + month + "-" + day;

		return(v);
	}
	@Override
	public void InitIntent(Intent intend)
	{
		// Handles the search result. The code is read from the first suggestion row, and the
		// APP_DATA bundle sent by the click handler decides whether it is new or an edit.
		Uri data = intend.getData();
		if(data != null)
		{
			Cursor c = getActivity().managedQuery(data,null,null,null,null);
			if(c != null)
			{
				c.moveToFirst();
				int idx = c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
				Bundle a_data = intend.getBundleExtra(SearchManager.APP_DATA);
				String code = c.getString(idx);
				if(a_data != null)
				{
					int fid = a_data.getInt("FID");
					String prev_code = a_data.getString("CODE");
					// Results that carry another fragment's FID are ignored.
					if(fid == GetFragmentID())
					{
						if((prev_code.compareToIgnoreCase("")) == 0)
							HandleNewStock(code);
						else
							HandleEditStock(prev_code,code);
					}
				}
			}
		}
	}
	/**
	 * Shows the code in its colour and its name, records it as the application's last stock, and
	 * requests both the chart and the summary at once.
	 */
	private void HandleNewStock(String code)
	{
		if(a_code != null)
		{
			a_code.setText(code);
			a_code.setTextColor(((adBaseActivity)getActivity()).GetStockColour(code));
			((adMainApplication)(getActivity().getApplication())).last_stock = code;
			if(a_name != null)
			{
				String name = ((adBaseActivity)getActivity()).GetStockName(code);
				a_name.setText(name);
			}
			GenerateChartQueryCommand();
			GenerateTransactionSummaryQueryCommand();
		}
	}
	/**
	 * Does nothing when the chosen code equals the previous one, ignoring case. Otherwise it
	 * updates the fields but sends no query. a_ccode makes the next show press also fetch the
	 * summary.
	 */
	private void HandleEditStock(String prev,String code)
	{
		if((prev.compareToIgnoreCase(code)) != 0)
		{
			if(a_code != null)
			{
				a_code.setText(code);
				a_code.setTextColor(((adBaseActivity)getActivity()).GetStockColour(code));
				((adMainApplication)(getActivity().getApplication())).last_stock = code;
				if(a_name != null)
				{
					String name = ((adBaseActivity)getActivity()).GetStockName(code);
					a_name.setText(name);
				}
				a_ccode = true;
			}
		}
	}
	private void SaveExistingStock()
	{
		// The preference file name joins fragment id, window id and workspace as text, so each
		// workspace keeps its own saved code.
		int w_id = GetWindowID();
		if(w_id != -1)
		{
			int ws = ((adMainApplication)(getActivity().getApplication())).default_workspace;
			String f_id = new StringBuilder().append(GetFragmentID()).append(w_id).append(ws).toString();
			SharedPreferences sp = getActivity().getSharedPreferences(f_id,0);
			SharedPreferences.Editor spe = sp.edit();
			// Clearing first means an empty or placeholder code leaves the file empty, so
			// OpenSavedStock falls back to the global last stock.
			spe.clear();
			spe.commit();
			String code = a_code.getText().toString().trim();
			if((code.compareToIgnoreCase("") != 0) && (code.compareToIgnoreCase("CODE") != 0))
			{
				// Only the single key "0" is ever written, which OpenSavedStock reads as the first
				// of its numbered keys.
				spe.putString("0",code);
				spe.commit();
			}
		}
	}
	private void OpenSavedStock()
	{
		int w_id = GetWindowID();
		if(w_id != -1)
		{
			int ws = ((adMainApplication)(getActivity().getApplication())).default_workspace;
			String f_id = new StringBuilder().append(GetFragmentID()).append(w_id).append(ws).toString();
			SharedPreferences sp = getActivity().getSharedPreferences(f_id,0);
			if(sp != null)
			{
				// Keys are read as "0", "1", ... up to the map size. Each non-empty code is loaded
				// through HandleNewStock, so a later key overrides an earlier one on screen.
				HashMap<String,String> map = (HashMap<String,String>)sp.getAll();
				if(map != null)
				{
					boolean status = false;
					for(int a=0;a<map.size();a++)
					{
						String code = map.get(String.valueOf(a)).trim();
						if(code != null && code.compareToIgnoreCase("") != 0)
						{
							HandleNewStock(code);
							status = true;
						}
					}
					// No saved code was found, so the application-wide last stock is loaded
					// instead.
					if(status == false)
						getActivity().runOnUiThread(a_handle_global_stock);
				}
			}
		}
	}
	@Override
	protected int GetWindowID()
	{
		return(35651656);
	}
	@Override
	public void onStart()
	{
		super.onStart();
		// The true flag makes the thread restore the saved stock once the service is connected and
		// logged in.
		new JoinToService(true).start();
		KeepFragment(this,GetFragmentID(),GetWindowID());
	}
	@Override
	public void onStop()
	{
		// Saving on stop is what OpenSavedStock reads back on the next start.
		RemoveFragment(GetFragmentID());
		SaveExistingStock();
		super.onStop();
	}
	/**
	 * Builds [code, start, end] and returns without sending if any field is empty.
	 */
	private void GenerateChartQueryCommand()
	{
		ArrayList<String> command = new ArrayList<String>();
		String l = a_code.getText().toString().trim();
		if(l == null ||(l.compareToIgnoreCase("")) == 0)
			return;
		command.add(0,l);
		l = a_sdate.getText().toString().trim();
		if(l == null || (l.compareToIgnoreCase("")) == 0)
			return;
		command.add(1,l);
		l = a_edate.getText().toString().trim();
		if(l == null || (l.compareToIgnoreCase("")) == 0)
			return;
		command.add(2,l);
		a_command_handler.RequestChartQuery(command);
		// Resets the series before the reply arrives. The zero min/max values mean "unset" to
		// ProcessChartQuery. The chart view is detached and the progress bar shown until the
		// end-of-data packet comes.
		a_chart_data.clear();
		a_maxx = 0;
		a_maxy0 = 0;
		a_miny0 = 0;
		a_maxy1 = 0;
		a_chart_flag = false;
		if(a_cview != null)
		{
			if(a_mll != null)
				a_mll.removeView(a_cview);
		}
		if(a_pbar != null)
			a_pbar.setVisibility(View.VISIBLE);
	}
	private void GenerateTransactionSummaryQueryCommand()
	{
		String i = a_code.getText().toString().trim();
		if(i == null || (i.compareToIgnoreCase("")) == 0)
			return;
		ArrayList<String> command = new ArrayList<String>();
		command.add(0,a_today);
		// The six periods map in order to rows 0..5 of a_ts. a_ridx is reset here, and each
		// summary reply fills the next row, so replies must arrive in this order. Replies past the
		// sixth are dropped.
		command.add(1,"0D;1W;1M;3M;6M;1Y");
		command.add(2,i);
		a_command_handler.RequestTransactionSummaryQuery(command);
		a_ridx = 0;
	}
	@Override
	protected void BroadcastMessage(ArrayList<String> p)
	{
		if(p.size() < 1)
			return;
		// Only 'G' packets longer than four items are handled. The command character at
		// adQueryBody.CMD selects the chart or the summary parser, and anything else is ignored.
		char p_h = p.get(adDefaultPacketRecord.RECORD_TYPE_HEADER).charAt(0);
		switch(p_h)
		{
		case 'G':
			{
				int length = p.size();
				if(length > 4)
				{
					char cmd = p.get(adQueryBody.CMD).charAt(0);
					switch(cmd)
					{
					case 'O':
						ProcessChartQuery(p);
					break;
					case '\u009d':
						ProcessTransactionSummaryQuery(p);
					break;
					}
				}
			}
			break;
		default:
		break;
		}
	}
	private void ProcessChartQuery(ArrayList<String> packet)
	{
		int length = packet.size();
		// A 'G' packet shorter than a full chart record marks the end of the series. The view is
		// then attached, or redrawn if it is already attached, and a_maxx becomes the last index.
		// For example, 60 records give a_maxx = 59.
		if(length > 4 && length < adChartRecord.LENGTH)
		{
			a_chart_flag = true;
			a_maxx = a_chart_data.size() - 1;
			if(a_pbar != null)
				a_pbar.setVisibility(View.GONE);
			if(a_cview != null && a_cview.getParent() == null)
				a_mll.addView(a_cview);
			else if(a_cview != null)
				a_cview.invalidate();
		}
		else
		{
			// a_chart_flag is still true from a finished series, so the first record of a new
			// reply replaces the old data.
			if(a_chart_flag == true)
			{
				a_chart_data.clear();
				a_maxy0 = 0;
				a_miny0 = 0;
				a_maxy1 = 0;
				a_chart_flag = false;
			}
			int open,high,low,close;
			long vol;
			String date = packet.get(adChartRecord.DATE);
			try
			{
				// Prices are parsed as float and cut to int, so "1250.75" becomes 1250. A record
				// with any field that will not parse is dropped.
				open = (int)Float.parseFloat(packet.get(adChartRecord.OPEN));
				high = (int)Float.parseFloat(packet.get(adChartRecord.HIGH));
				low = (int)Float.parseFloat(packet.get(adChartRecord.LOW));
				close = (int)Float.parseFloat(packet.get(adChartRecord.CLOSE));
				vol = (long)Double.parseDouble(packet.get(adChartRecord.VOL));
			}
			catch(Exception e)
			{
				return;
			}
			// Zero means unset, so the first record seeds the price range. For example, high 1200
			// and low 1150 set max 1200 and min 1150, and later records only widen it.
			if(a_maxy0 == 0)
				a_maxy0 = high;
			if(a_miny0 == 0)
				a_miny0 = low;
			if(high > a_maxy0)
				a_maxy0 = high;
			if(low < a_miny0)
				a_miny0 = low;
			if(vol > a_maxy1)
				a_maxy1 = vol;
			ChartData d = new ChartData();
			d.date = date;
			d.open = open;
			d.high = high;
			d.low = low;
			d.close = close;
			d.vol = vol;
			a_chart_data.add(d);
		}
	}
	private void ProcessTransactionSummaryQuery(ArrayList<String> packet)
	{
		int length = packet.size();
		// Handles the reply only while a row is free, so a seventh reply is ignored.
		if(length >= adTransactionSummaryRecord.LENGTH && a_ridx < a_ts.length)
		{
			int prev = 0,close;
			long tval;
			int tsum;
			double avg = 0;
			int chg = 0;
			float pchg = 0;
			String hi = packet.get(adTransactionSummaryRecord.HIGH);
			String lo = packet.get(adTransactionSummaryRecord.LOW);
			try
			{
				prev = (int)Float.parseFloat(packet.get(adTransactionSummaryRecord.PREV));
				close = (int)Float.parseFloat(packet.get(adTransactionSummaryRecord.CLOSE));
				tval = (long)Double.parseDouble(packet.get(adTransactionSummaryRecord.TVAL));
				tsum = (int)Float.parseFloat(packet.get(adTransactionSummaryRecord.TSUM));
				// For example, prev 1000 and close 1050 give chg 50 and pchg 5.0. If a field fails
				// to parse, the values computed so far are kept and the row is still written. With
				// prev or tsum at 0, the float division gives infinity or NaN rather than
				// throwing.
				chg = close - prev;
				pchg = ((float)chg/(float)prev) * 100;
				avg = (double)tval/(double)tsum;
			}
			catch(Exception e)
			{
			}
			// All six cells share one colour: green when the change is positive, red when
			// negative, yellow when zero.
			int fg = 0xFFF2B807;
			if(chg > 0)
				fg = 0xFF39B54A;
			else if(chg < 0)
				fg = 0xFFF00028;
			a_ts[a_ridx][0].setText(adGlobal.format_text.DigitGrouping(String.valueOf(prev),0,false,false));
			a_ts[a_ridx][0].setTextColor(fg);
			a_ts[a_ridx][1].setText(adGlobal.format_text.DigitGrouping(String.valueOf(chg),0,true,false));
			a_ts[a_ridx][1].setTextColor(fg);
			a_ts[a_ridx][2].setText(adGlobal.format_text.DigitGrouping(String.valueOf(pchg),1,true,false) + "%");
			a_ts[a_ridx][2].setTextColor(fg);
			a_ts[a_ridx][3].setText(adGlobal.format_text.DigitGrouping(hi,0,false,false));
			a_ts[a_ridx][3].setTextColor(fg);
			a_ts[a_ridx][4].setText(adGlobal.format_text.DigitGrouping(lo,0,false,false));
			a_ts[a_ridx][4].setTextColor(fg);
			a_ts[a_ridx][5].setText(adGlobal.format_text.DigitGrouping(String.valueOf(avg),1,false,true));
			a_ts[a_ridx][5].setTextColor(fg);
			a_ridx++;
		}
	}
	/**
	 * Next row of a_ts to fill. It is reset to 0 when a summary query is sent.
	 */
	private int a_ridx = 0;
	/**
	 * Draws the price pane in the top two thirds and the volume pane in the bottom third, inside
	 * fixed borders of 50 left, 20 bottom, 2 top and 2 right. All scaling reads the outer
	 * fragment's series and min/max fields.
	 */
	private class ChartView extends View
	{
		private Paint a_paint = new Paint();
		private float WIDTH = 0;
		private float HEIGHT = 0;
		private float LBORDER = 50;
		private float BBORDER = 20;
		private float TBORDER = 2;
		private float RBORDER = 2;
		private float MAX_WIDTH = 0;
		private float MAX_HEIGHT = 0;
		private float PADDING = 5;
		private float POR = 3;
		/**
		 * POR = 3 splits the plot height 2:1 between price and volume. For a 320-pixel view,
		 * MAX_HEIGHT is 298, so PHEIGHT is about 198.7 and VHEIGHT about 99.3.
		 */
		private float PPOR = ((float)2/POR);
		private float VPOR = ((float)1/POR);
		private float PHEIGHT = 0;
		private float VHEIGHT = 0;
		private DashPathEffect a_dpf = new DashPathEffect(new float[]{2.0f,2.0f,2.0f,2.0f},4.0f);

		public ChartView(Context c)
		{
			super(c);
		}

		@Override
		protected void onDraw(Canvas c)
		{
			// Sizes are recomputed on each draw so the layout follows the current view size.
			WIDTH = getWidth(); 
			HEIGHT = getHeight();
			MAX_WIDTH = WIDTH - (LBORDER + RBORDER);
			MAX_HEIGHT = HEIGHT - (TBORDER + BBORDER);
			PHEIGHT = PPOR * MAX_HEIGHT;
			VHEIGHT = VPOR * MAX_HEIGHT;
			// Nothing is drawn until a complete series has arrived. The grid is drawn before the
			// series so the price and volume marks lie on top.
			if(a_chart_flag == true)
			{
				DrawFrame(c);
				DrawHorizontalGridLine0(c);
				DrawHorizontalGridLine1(c);
				DrawVerticalGridLine(c);
				switch(a_ctype)
				{
				case 0:
					DrawCandleStick(c);
				break;
				case 1:
					DrawLine(c);
				break;
				case 2:
					DrawBar(c);
				break;
				default:
				break;
				}
				DrawVol(c);
			}
		}
		private void DrawFrame(Canvas c)
		{
			float w = WIDTH;
			float h = HEIGHT;
			float tb = TBORDER;
			float lb = LBORDER;
			float bb = BBORDER;
			float rb = RBORDER;
			// The inner line at PHEIGHT below the top border separates the price pane from the
			// volume pane.
			float t0 = PHEIGHT + tb;
			Paint p = a_paint;
			p.setColor(Color.GRAY);
			p.setStrokeWidth(2);
			p.setPathEffect(null);
			c.drawLine(lb,tb,w - rb,tb,p);
			c.drawLine(w - rb,tb,w - rb,h - bb,p);
			c.drawLine(w - rb,h - bb,lb,h - bb,p);
			c.drawLine(lb,h - bb,lb,tb,p);
			c.drawLine(lb,t0,w - rb,t0,p);
		}
		private void DrawLine(Canvas c)
		{
			Paint p = a_paint;
			p.setStrokeWidth(1);
			p.setPathEffect(null);
			p.setColor(0xFFF2B807);
			float x0 = 0, y0 = 0;
			// Joins closing prices of consecutive records. The first record only sets the starting
			// point.
			for(int a=0;a<a_chart_data.size();a++)
			{
				ChartData d = a_chart_data.get(a);
				if(d != null)
				{
					float x1 = ConvertDataToX(a);
					float y1 = ConvertDataToY0(d.close);
					if(a == 0)
					{
						x0 = x1;
						y0 = y1;
					}
					else
					{
						c.drawLine(x0,y0,x1,y1,p);
						x0 = x1;
						y0 = y1;
					}
				}
			}
		}
		private void DrawCandleStick(Canvas c)
		{
			Paint p = a_paint;
			p.setStrokeWidth(1);
			p.setPathEffect(null);
			p.setColor(0xFFF2B807);
			float width = 2;
			for(int a=0;a<a_chart_data.size();a++)
			{
				ChartData d = a_chart_data.get(a);
				if(d != null)
				{
					float x = ConvertDataToX(a);
					float hi = ConvertDataToY0(d.high);
					float lo = ConvertDataToY0(d.low);
					float op = ConvertDataToY0(d.open);
					float cl = ConvertDataToY0(d.close);
					// When open equals close, the wicks meet at the close, and a flat tick of
					// width 2 either side marks the unchanged price.
					if(op == cl)
					{
						p.setColor(0xFFF2B807);
						c.drawLine(x,hi,x,op,p);
						c.drawLine(x,lo,x,cl,p);
						c.drawLine(x - width, op, x + width, cl,p);
					}
					else
					{
						// Screen y grows downward, so for a rising day the close is the top of the
						// body. The wick from high ends at the close and the wick from low ends at
						// the open. The hollow green body is drawn as four lines.
						if(d.open < d.close)
						{
							p.setColor(0xFF39B54A);
							c.drawLine(x,hi,x,cl,p);
							c.drawLine(x,lo,x,op,p);
							c.drawLine(x - width, op, x + width, op,p);
							c.drawLine(x + width,op,x+width,cl,p);
							c.drawLine(x+width,cl,x-width,cl,p);
							c.drawLine(x-width,cl,x-width,op,p);
						}
						else
						{
							// Falling day: red body drawn as a rectangle, which the Paint's fill
							// style fills.
							p.setColor(0xFFF00028);
							c.drawLine(x,hi,x,op,p);
							c.drawLine(x,lo,x,cl,p);
							c.drawRect(x - width, op, x + width, cl,p);
						}
					}
				}
			}
		}
		private void DrawBar(Canvas c)
		{
			Paint p = a_paint;
			p.setStrokeWidth(1);
			p.setPathEffect(null);
			p.setColor(0xFFF2B807);
			float width = 3;
			for(int a=0;a<a_chart_data.size();a++)
			{
				ChartData d = a_chart_data.get(a);
				if(d != null)
				{
					float x = ConvertDataToX(a);
					float hi = ConvertDataToY0(d.high);
					float lo = ConvertDataToY0(d.low);
					float op = ConvertDataToY0(d.open);
					float cl = ConvertDataToY0(d.close);
					if(op == cl)
					{
						c.drawLine(x,hi,x,op,p);
						c.drawLine(x,lo,x,cl,p);
						c.drawLine(x - width, op, x + width, cl,p);
					}
					else
					{
						// Open-high-low-close bar: a vertical high-low line, the open tick to the
						// left and the close tick to the right.
						c.drawLine(x,hi,x,lo,p);
						c.drawLine(x-width,op,x,op,p);
						c.drawLine(x+width,cl,x,cl,p);
					}
				}
			}
		}
		private void DrawVol(Canvas c)
		{
			Paint p = a_paint;
			p.setStrokeWidth(1);
			p.setPathEffect(null);
			p.setColor(0xFFC3996B);
			float width = 2;
			// v0 is the screen y of zero volume, the bottom edge of the volume pane, so each bar
			// rises from there to its volume.
			float v0 = ConvertDataToY1(0);
			for(int a=0;a<a_chart_data.size();a++)
			{
				ChartData d = a_chart_data.get(a);
				if(d != null)
				{
					float x = ConvertDataToX(a);
					float v1 = ConvertDataToY1(d.vol);
					c.drawRect(x - width, v0, x + width, v1,p);
				}
			}
		}
		private void DrawVerticalGridLine(Canvas c)
		{
			int x1 = 0;
			float x0;
			int t = a_chart_data.size();
			Paint p = a_paint;
			float y0 = TBORDER;
			float y1 = HEIGHT - BBORDER + 3;
			// Five date lines spaced t/5 records apart. For example, 62 records give lines at
			// indices 0, 12, 24, 36 and 48. Fewer than 5 records draws no vertical lines.
			int incr = t/5;
			int idx = 0;
			if(t >= 5)
			{
				for(int a=0;a<5;a++)
				{
					x0 = ConvertDataToX(x1);
					String date = "none";
					// A position not left of MAX_WIDTH is skipped without advancing idx or x1, so
					// later passes test the same position again.
					if(x0 < MAX_WIDTH)
					{
						p.setColor(Color.GRAY);
						p.setStrokeWidth(0);
						p.setPathEffect(a_dpf);
						c.drawLine(x0,y0,x0,y1,p);
						// reset drops the dash effect and the stroke width, so they are set again
						// before each grid line is drawn.
						p.reset();
						p.setColor(0xFFC3996B);
						// The last record's index keeps the label "none".
						if(idx < (a_chart_data.size() - 1))
							date = a_chart_data.get(idx).date;
						p.setTypeface(adGlobal.type_face);
						p.setTextSize(9);
						p.setTextAlign(Paint.Align.CENTER);
						c.drawText(date,x0,y1 + 15,p);
						idx += incr;
						x1 += incr;
					}
				}
			}
		}
		private void DrawHorizontalGridLine0(Canvas c)
		{
			Paint p = a_paint;
			p.setStrokeWidth(0);
			float x0 = LBORDER - 3;
			float x1 = WIDTH - RBORDER;
			int dlt = 10, incr = 0;
			// The step is the first table value at or above one tenth of the price range. For
			// example, max 1250 and min 1000 give delta 25, so the step is 25.
			float delta = (a_maxy0 - a_miny0)/dlt;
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
			// Continuing the example, there are round(250/25) = 10 steps, and the first value is
			// round(1000/25)*25 = 1000. Only values from the minimum up to below the maximum get a
			// dashed line and a right-aligned label.
			dlt = Math.round((a_maxy0 - a_miny0)/incr);
			float y = Math.round(a_miny0/incr) * incr;
			p.setPathEffect(null);
			for(int a=0;a<=dlt;a++)
			{
				// skip grid values below the lowest price
				if(y < a_miny0)
				{
					y += incr;
					continue;
				}
				if(y < a_maxy0)
				{
					float y1 = ConvertDataToY0(y);
					p.setPathEffect(a_dpf);
					p.setColor(Color.GRAY);
					c.drawLine(x0,y1,x1,y1,p);
					p.reset();
					p.setColor(0xFFC3996B);
					String val = adGlobal.format_text.DigitGrouping(String.valueOf(y),0,false,false);
					p.setTypeface(adGlobal.type_face);
					p.setTextSize(9);
					p.setTextAlign(Paint.Align.RIGHT);
					c.drawText(String.valueOf(val),x0 - 5,y1 + 5,p);
				}
				y += incr;
			}
		}
		private void DrawHorizontalGridLine1(Canvas c)
		{
			Paint p = a_paint;
			p.setStrokeWidth(0);
			float x0 = LBORDER - 3;
			float x1 = WIDTH - RBORDER;
			int dlt = 3; long incr = 0;
			// The volume step is the first table value at or above one third of the highest
			// volume, and the long values cover very large volumes.
			double delta = a_maxy1/dlt;
			if(delta <= 10)
				incr = 10;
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
			else if(delta <= 1000000)
				incr = 1000000;
			else if(delta <= 2500000)
				incr = 2500000;
			else if(delta <= 5000000)
				incr = 5000000;
			else if(delta <= 10000000)
				incr = 10000000;
			else if(delta <= 25000000)
				incr = 25000000;
			else if(delta <= 50000000)
				incr = 50000000;
			else if(delta <= 100000000)
				incr = 100000000;
			else if(delta <= 250000000)
				incr = 250000000;
			else if(delta <= 500000000)
				incr = 500000000;
			else if(delta <= 1000000000)
				incr = 1000000000;
			else if(delta <= 2500000000L)
				incr = 2500000000L;
			else if(delta <= 5000000000L)
				incr = 5000000000L;
			else if(delta <= 10000000000L)
				incr = 10000000000L;
			else if(delta <= 25000000000L)
				incr = 25000000000L;
			else if(delta <= 50000000000L)
				incr = 50000000000L;
			else if(delta <= 100000000000L)
				incr = 100000000000L;
			else if(delta <= 250000000000L)
				incr = 250000000000L;
			else if(delta <= 500000000000L)
				incr = 500000000000L;
			else
				incr = 1000000000000L;
			// Lines start at one step above zero and stop below the highest volume. For example, a
			// peak of 2,000,000 gives delta about 666,667 and step 1,000,000, so only the
			// 1,000,000 line is drawn.
			dlt = (int)Math.round(a_maxy1/incr);
			double y = incr;
			p.setPathEffect(null);
			for(int a=0;a<=dlt;a++)
			{
				if(y < a_maxy1)
				{
					float y1 = ConvertDataToY1(y);
					p.setPathEffect(a_dpf);
					p.setColor(Color.GRAY);
					c.drawLine(x0,y1,x1,y1,p);
					p.reset();
					p.setColor(0xFFC3996B);
					String val = adGlobal.format_text.DigitGrouping(String.valueOf(y),1,false,true);
					p.setTypeface(adGlobal.type_face);
					p.setTextSize(9);
					p.setTextAlign(Paint.Align.RIGHT);
					c.drawText(String.valueOf(val),x0 - 5,y1 + 5,p);
				}
				y += incr;
			}
		}
		/**
		 * Maps record index 0..a_maxx linearly onto the plot width inside PADDING. For example, a
		 * width of 400 gives MAX_WIDTH 348, and index 59 of 59 lands at 393. With a single record
		 * (a_maxx 0), the point sits at the left edge.
		 */
		private float ConvertDataToX(int x)
		{
			float x1;
			if(a_maxx == 0)
				x1 = LBORDER + PADDING;
			else
				x1 = (((float)x/(float)a_maxx) * (MAX_WIDTH - 2 * PADDING)) + LBORDER + PADDING;
			return(x1);
		}
		/**
		 * Maps a price linearly into the price pane with y inverted: a_maxy0 goes to TBORDER +
		 * PADDING and a_miny0 to PHEIGHT + TBORDER - PADDING.
		 */
		private float ConvertDataToY0(float y)
		{
			return PHEIGHT - 2 * PADDING - (((y - a_miny0)/(a_maxy0 - a_miny0)) * (PHEIGHT - 2 * PADDING)) + TBORDER + PADDING;
		}
		/**
		 * Maps a volume into the volume pane below PHEIGHT with y inverted: a_maxy1 goes to the
		 * top of the pane plus PADDING, and zero goes to its bottom minus PADDING.
		 */
		private float ConvertDataToY1(double y)
		{
			return VHEIGHT - 2 * PADDING - ((float)(y/a_maxy1) * (VHEIGHT - 2 * PADDING)) + TBORDER + PADDING + PHEIGHT;
		}
	}
	/**
	 * One chart record. Prices are already cut to int by ProcessChartQuery.
	 */
	private class ChartData
	{
		public String date;
		public int open;
		public int high;
		public int low;
		public int close;
		public long vol;

		public ChartData()
		{
		}
	}
	private adMessageService a_message = new adMessageService.Stub()
	{
		// Binder callback that the main service calls with reply packets. Each packet is handed to
		// a_message_handler, which is created on the main looper.
		public void MessageCallback(List<String> str) throws RemoteException
		{
			a_message_handler.PostMessage((ArrayList<String>)str);
		}
	};
	/**
	 * Both handlers use the main looper, so query sending and UI updates run on the UI thread.
	 */
	private MessageHandler a_message_handler = new MessageHandler(Looper.getMainLooper());
	private CommandHandler a_command_handler = new CommandHandler(Looper.getMainLooper());
	private static final int ID_COMMAND_CHART_QUERY = 0x210001;
	private static final int ID_COMMAND_TRANSACTION_SUMMARY_QUERY = 0x210002;
	/**
	 * Loads the application's last stock. Run on the UI thread when no saved code exists.
	 */
	private Runnable a_handle_global_stock = new Runnable()
	{
		public void run()
		{
			String code = ((adMainApplication)(getActivity().getApplication())).last_stock;
			HandleNewStock(code);
		}
	};
	private Runnable a_handle_file_stock = new Runnable()
	{
		public void run()
		{
			// The restore runs after the join thread's waits, and the fragment may no longer be
			// attached by then.
			if(getActivity() != null)
				OpenSavedStock();
		}
	};
	private class CommandHandler extends Handler
	{
		public CommandHandler(Looper l)
		{
			super(l);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// If the activity reports that the service is not ready, the command is dropped
			// without any reply or retry.
			if(((adBaseActivity)getActivity()).GetServiceStatus() == true)
			{
				a_main_service = ((adBaseActivity)getActivity()).GetMainService();
				switch(msg.what)
				{
				case ID_COMMAND_CHART_QUERY:
					{
						try
						{
							if(a_main_service != null && a_main_service.GetUserLoginStatus() == true)
							{
								ArrayList<String> command = (ArrayList<String>)msg.obj;
								// The request type passed with the chart command differs from the
								// one passed with the summary command, and the reply comes back
								// through a_message. Nothing is sent unless the user is logged in.
								a_main_service.RequestQuery(a_message,2,command);
							}
						}
						catch(Exception e)
						{
							// On failure the progress bar is hidden and the chart view put back,
							// so the area is not left with only a spinner.
							if(a_pbar != null)
								a_pbar.setVisibility(View.GONE);
							if(a_cview != null && a_mll != null && a_cview.getParent() == null)
								a_mll.addView(a_cview);
						}
					}
					break;
					case ID_COMMAND_TRANSACTION_SUMMARY_QUERY:
					{
						try
						{
							if(a_main_service != null && a_main_service.GetUserLoginStatus() == true)
							{
								ArrayList<String> command = (ArrayList<String>)msg.obj;
								a_main_service.RequestQuery(a_message,16,command);
							}
						}
						catch(Exception e)
						{
						}
					}
					break;
					default:
					super.handleMessage(msg);
					break;
				}
			}
		}
		public void RequestChartQuery(ArrayList<String> command)
		{
			sendMessage(obtainMessage(ID_COMMAND_CHART_QUERY,command));
		}
		public void RequestTransactionSummaryQuery(ArrayList<String> command)
		{
			sendMessage(obtainMessage(ID_COMMAND_TRANSACTION_SUMMARY_QUERY,command));
		}
	}
	/**
	 * Background wait before the first load: service status is checked once a second, and the loop
	 * gives up after about two minutes or stops when the fragment detaches or the application's
	 * exit flag is set.
	 */
	private class JoinToService extends Thread
	{
		private boolean flag = false;

		public JoinToService(boolean s)
		{
			flag = s;
		}
  		@Override
		public void run()
		{
			int count = 0;
			adBaseActivity act;
			while((act = (adBaseActivity)getActivity()) != null && act.GetServiceStatus() == false)
			{
				if(((adMainApplication)(act.getApplication())).exit_flag == true)
					return;
				if(count > 120)
					break;
				try
				{
					sleep(1000); count++;
				}
				catch(Exception e)
				{
				}
			}
			if(act == null)
				return;
			// The service is fetched even when the wait above ran out, and a null service ends the
			// thread.
			a_main_service = act.GetMainService();
			if(a_main_service != null)
			{
				count = 0;
				try
				{
					boolean login_status;
					// Then the login is polled every 2 seconds, up to 120 times, stopping early if
					// the fragment detaches or the application is exiting. Service call failures
					// end the thread silently.
					do
					{
						login_status = a_main_service.GetUserLoginStatus();
						if(login_status == true)
							break;
						if(getActivity() == null || ((adMainApplication)(act.getApplication())).exit_flag == true)
							return;
						sleep(2000);
					}
					while(++count < 120);
					if(login_status == true)
					{
						// With the flag set, as onStart uses it, the saved stock is restored on
						// the UI thread. Otherwise the chart query is built directly from this
						// thread.
						if(flag == true)
							act.runOnUiThread(a_handle_file_stock);
						else
							GenerateChartQueryCommand();
					}
				}
				catch(Exception e)
				{
				}
			}
		}
	}
	private String a_today;
	private ProgressBar a_pbar;
	private ArrayList<ChartData> a_chart_data = new ArrayList<ChartData>();
	/**
	 * Index of the last record, used as the x scale. It is set only when a series completes.
	 */
	private int a_maxx = 0;
	/**
	 * Price range of the current series. Zero marks it as unset until the first record arrives.
	 */
	private float a_maxy0 = 0; private float a_miny0 = 0;
	private double a_maxy1 = 0;
	/**
	 * True once the end-of-data packet has arrived. It lets ChartView draw and makes the next
	 * record start a fresh series.
	 */
	private boolean a_chart_flag = false;
}
