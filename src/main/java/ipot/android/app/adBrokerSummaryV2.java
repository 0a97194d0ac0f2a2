/*
 * Shows a broker summary for one stock code: the buy and sell broker rows side by side, plus
 * totals, over a chosen date range, board and buyer type. On start, a background thread waits for
 * the main service and for user login. It then picks a stock from the intent's "CODE" extra, the
 * application's last_stock, or the code saved in shared preferences. GenerateQueryCommand builds a
 * five-field parameter list and hands it through CommandHandler to the service, with a_message as
 * the reply callback. BroadcastMessage parses reply records into rows keyed by result sequence, so
 * a buy and a sell record with the same sequence share one row.
 */
package ipot.android.app;

import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class adBrokerSummaryV2 extends adBaseActivity{

	/**
	 * Message code that CommandHandler uses to route query requests; 33 shifted left 16 bits, ORed
	 * with 1.
	 */
	private static final int ID_COMMAND_REQUEST_QUERY			= 33 << 16 | 1;	//	2162689

	private adMainService a_main_service;

	/**
	 * Posted through runOnUiThread so that notifyDataSetChanged runs on the UI thread, whichever
	 * thread changed the rows.
	 */
	private Runnable a_update_adapter = new Runnable(){
		public void run(){ a_data_adapter.notifyDataSetChanged();};
	};
	private DataAdapter a_data_adapter = new DataAdapter();

	private View.OnClickListener a_click = new View.OnClickListener(){
		public void onClick(View v){
			switch(v.getId()){
			// Tapping the code or the name opens search with the current code in app data under
			// "CODE", which lets InitIntent tell an edit from a first pick. An empty code or the
			// "CODE" placeholder sends an empty value, which InitIntent treats as a new stock.
			case R.id.TV_BSL_CODE :
			case R.id.TV_BSL_NAME :
				if(a_code != null){
					String s = a_code.getText().toString().trim();
					if(s.compareToIgnoreCase("") != 0 && s.compareToIgnoreCase("CODE") != 0){
						Bundle b = new Bundle();
						b.putString("CODE", s);
						startSearch(s, false, b, false);
					}else{
						Bundle b = new Bundle();
						b.putString("CODE", "");
						startSearch(null, false, b, false);
					}
				}
				break;

			case R.id.TV_BSL_SDATE :
				{
					Calendar c = Calendar.getInstance();
					new DatePickerDialog(
							adBrokerSummaryV2.this,
							new DatePickerDialog.OnDateSetListener(){
								public void onDateSet(DatePicker dpv, int year, int month, int day){
									String m = "";
									// DatePicker months are zero-based, so month < 9 covers
									// display months 1 to 9, which get a zero pad (month 2 becomes
									// "03"). The result matches the yyyy/MM/dd text set in
									// onCreate.
									if(month < 9){ m = "0" + (month + 1); }else{ m = String.valueOf(month + 1); }
									String d = "";
									if(day < 10){ d = "0" + day; }else{ d = String.valueOf(day); }
									String s = year + "/" + m + "/" + d;
									a_sdate.setText(s);
								}
							},
							c.get(Calendar.YEAR),
							c.get(Calendar.MONTH),
							c.get(Calendar.DATE)
					).show();
				}
				break;

			case R.id.TV_BSL_EDATE :
				{
					Calendar c = Calendar.getInstance();
					new DatePickerDialog(
							adBrokerSummaryV2.this,
							new DatePickerDialog.OnDateSetListener(){
								public void onDateSet(DatePicker dpv, int year, int month, int day){
									String m = "";
									if(month < 9){ m = "0" + (month + 1); }else{ m = String.valueOf(month + 1); }
									String d = "";
									if(day < 10){ d = "0" + day; }else{ d = String.valueOf(day); }
									String s = year + "/" + m + "/" + d;
									a_edate.setText(s);
								}
							},
							c.get(Calendar.YEAR),
							c.get(Calendar.MONTH),
							c.get(Calendar.DATE)
					).show();
				}
				break;

			// Re-runs the query with whatever code, dates and spinner values are on screen.
			case R.id.IB_BSL_SHOW :
				GenerateQueryCommand();
				break;

			default :
				break;
			}
		}
	};

	private TextView	a_code = null;
	private TextView	a_name = null;
	private TextView	a_sdate = null;
	private TextView	a_edate = null;
	Spinner		a_value;
	Spinner		a_board;
	Spinner		a_type;

	private MessageHandler a_message_handler = new MessageHandler();
	/**
	 * The service calls MessageCallback with the reply fields; they are handed to
	 * a_message_handler rather than touching views here.
	 */
	private adMessageService a_message = new adMessageService.Stub(){
		public void MessageCallback(List<String> a) throws RemoteException{
			a_message_handler.PostMessage((ArrayList<String>)a);
		}
	};

	private CommandHandler a_command_handler = new CommandHandler();
	private String a_stock_code = "";
	/**
	 * These three runnables let JoinToService, a background thread, run stock handling on the UI
	 * thread; a_stock_code is written by that thread just before a_handle_new_stock is posted.
	 */
	private Runnable a_handle_new_stock = new Runnable(){ public void run(){ HandleNewStock(a_stock_code);};};
	private Runnable a_handle_global_stock = new Runnable(){ public void run(){ HandleNewStock(((adMainApplication)getApplication()).last_stock);};};
	private Runnable a_handle_file_stock = new Runnable(){ public void run(){ OpenSavedStock();};};

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.broker_summary_layout_v2);

		LinearLayout ll = (LinearLayout)findViewById(R.id.LL_BSL_MAIN);
		if(ll != null){ ll.setOnTouchListener(this);}

		InitMenuBar(R.id.VS_BSL_DEFAULT_MENU);

		a_code = (TextView)findViewById(R.id.TV_BSL_CODE);
		if(a_code != null){ a_code.setOnClickListener(a_click);}

		a_name = (TextView)findViewById(R.id.TV_BSL_NAME);
		if(a_name != null){ a_name.setOnClickListener(a_click);}

		ArrayAdapter<CharSequence> aa;

		aa = ArrayAdapter.createFromResource(this, R.array.s_bs_value, android.R.layout.simple_spinner_item);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		a_value = (Spinner)findViewById(R.id.S_BSL_VAL);
		if(a_value != null){ a_value.setAdapter(aa);}

		aa = ArrayAdapter.createFromResource(this, R.array.s_bs_type, android.R.layout.simple_spinner_item);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		a_type = (Spinner)findViewById(R.id.S_BSL_TYPE);
		if(a_type != null){ a_type.setAdapter(aa);}

		aa = ArrayAdapter.createFromResource(this, R.array.s_bs_board, android.R.layout.simple_spinner_item);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		a_board = (Spinner)findViewById(R.id.S_BSL_BOARD);
		if(a_board != null){
			a_board.setAdapter(aa);
			// The board spinner starts on its second entry rather than the first.
			a_board.setSelection(1);
		}

		ListView lv = (ListView)findViewById(R.id.LV_BSL_DATA);
		if(lv != null){
			lv.setAdapter(a_data_adapter);
			lv.setOnTouchListener(this);
		}

		a_sdate = (TextView)findViewById(R.id.TV_BSL_SDATE);
		if(a_sdate != null){ a_sdate.setOnClickListener(a_click);}

		a_edate = (TextView)findViewById(R.id.TV_BSL_EDATE);
		if(a_edate != null){ a_edate.setOnClickListener(a_click);}

		// Both date fields start at today in yyyy/MM/dd; Calendar.MONTH is zero-based, hence the +
		// 1.
		Calendar c = Calendar.getInstance();
		int m = c.get(Calendar.MONTH) + 1;
		int d = c.get(Calendar.DAY_OF_MONTH);
		String sm = m < 10 ? "0" + m : String.valueOf(m);
		String sd = d < 10 ? "0" + d : String.valueOf(d);
		String s = c.get(Calendar.YEAR) + "/" + sm + "/" + sd;
		a_sdate.setText(s);
		a_edate.setText(s);

		ImageButton ib = (ImageButton)findViewById(R.id.IB_BSL_SHOW);
		if(ib != null){ ib.setOnClickListener(a_click);}

		a_tv_tlot = (TextView)findViewById(R.id.TV_BSL_TLOT);
		a_tv_tval = (TextView)findViewById(R.id.TV_BSL_TVAL);
		a_tv_avg = (TextView)findViewById(R.id.TV_BSL_AVG);

		// Init starts the service if it is not running and registers this activity with the
		// application.
		Init();
	}

	/**
	 * Search results come back as a new intent. setIntent makes later getIntent calls see it, and
	 * InitIntent applies the chosen code.
	 */
	protected void onNewIntent(Intent i){
		setIntent(i);
		InitIntent(i);
		return;
	}

	/**
	 * Reads the suggestion row at the intent's data URI and takes SUGGEST_COLUMN_TEXT_1 as the
	 * chosen code. An empty "CODE" in APP_DATA means a new stock; otherwise the old and new codes
	 * go to HandleEditStock. Without an APP_DATA bundle nothing happens.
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
					if(l.compareToIgnoreCase("") == 0){ HandleNewStock(s);}else{ HandleEditStock(l, s);}
				}
			}
		}

		return;
	}

	/**
	 * Shows the code with its colour and name and records it as the application's last_stock. It
	 * then queries; the query clears rows and totals first.
	 */
	private void HandleNewStock(String s){
		if(a_code != null){
			a_code.setText(s);
			a_code.setTextColor(GetStockColour(s));
			((adMainApplication)getApplication()).last_stock = s;
			if(a_name != null){ a_name.setText(GetStockName(s));}

			GenerateQueryCommand();
		}
		return;
	}

	/**
	 * Acts only when the new code differs from the old one ignoring case, so choosing the same
	 * stock again sends no new query.
	 */
	private void HandleEditStock(String l, String s){
		if(l.compareToIgnoreCase(s) != 0){
			if(a_code != null){
				a_code.setText(s);
				a_code.setTextColor(GetStockColour(s));
				((adMainApplication)getApplication()).last_stock = s;
				if(a_name != null){ a_name.setText(GetStockName(s));}

				GenerateQueryCommand();
			}
		}
		return;
	}

	/**
	 * The preferences file is named by the window ID. It is cleared, then the code is stored under
	 * key "0" unless it is empty or the "CODE" placeholder, which is the key OpenSavedStock reads
	 * first.
	 */
	private void SaveExistingStock(){
		SharedPreferences sp = getSharedPreferences(String.valueOf(GetWindowID()), 0);
		SharedPreferences.Editor spe = sp.edit();

		spe.clear();
		spe.commit();

		String s = a_code.getText().toString().trim();
		if(s.compareToIgnoreCase("") != 0 && s.compareToIgnoreCase("CODE") != 0){
			spe.putString("0", s);
			spe.commit();
		}
		return;
	}

	/**
	 * Reads keys "0" up to size - 1; as written by SaveExistingStock there is at most key "0".
	 * Each non-empty value is loaded through HandleNewStock.
	 */
	private void OpenSavedStock(){
		SharedPreferences sp = getSharedPreferences(String.valueOf(GetWindowID()), 0);
		if(sp != null){
			HashMap<String, String> m = (HashMap<String, String>)sp.getAll();

			if(m != null){
				for(int i=0;i<m.size();i++){
					String s = m.get(String.valueOf(i)).trim();
					if(s != null && s.compareToIgnoreCase("")!= 0){ HandleNewStock(s); }
				}
			}
		}

		return;
	}

	/**
	 * Passing true makes the join thread choose a stock after login rather than just re-running
	 * the query.
	 */
	public void onStart(){
		super.onStart();

		(new JoinToService(true)).start();

		return;
	}

	/**
	 * Saves the shown code for OpenSavedStock and drops the application's bsummary reference that
	 * Init set.
	 */
	public void onStop(){
		super.onStop();

		SaveExistingStock();

		((adMainApplication)getApplication()).bsummary = null;

		return;
	}

	/**
	 * Fixed ID used both as the preferences file name and as the SaveAct key.
	 */
	protected int GetWindowID(){ return 35651588;}

	protected void Init(){
		if(!GetServiceStatus()){ (new StartService(true)).start();}

		SaveAct(this, GetWindowID());

		((adMainApplication)getApplication()).bsummary = this;

		return;
	}

	/**
	 * Blocks in the background until the service is up and the user is logged in, then loads a
	 * stock or re-runs the query according to flag.
	 */
	private class JoinToService extends Thread{

		private boolean flag = false;

		public JoinToService(boolean f){ flag = f;}

		public void run(){
			// Polls the service status once a second and restarts the service on every 20th sleep.
			// After more than 120 sleeps it stops waiting and tries GetMainService anyway; the
			// application's exit_flag ends the thread at once.
			int count = 0;

			while(true){
				if(GetServiceStatus()){ break;}
				if(((adMainApplication)getApplication()).exit_flag){ return;}
				if(count > 120){ break;}

				try{
					Thread.sleep(1000);
					if((++count)%20 == 0){ (new StartService(true)).start();}
				}catch (Exception e){
				}
			}

			// Polls login every 2 seconds, logging on the first wait. It gives up after 120 tries,
			// about four minutes, with status false.
			a_main_service = GetMainService();
			if(a_main_service != null){
				count = 0;

				try{
					boolean status;
	
					while(true){
						if(a_main_service.GetUserLoginStatus()){ status = true;break;}

						if(((adMainApplication)getApplication()).exit_flag){ return;}
						if(count == 0){ SendLogMessage("Waiting for service ...");}
						Thread.sleep(2000);
						count++;
						if(count >= 120){
							SendLogMessage("Waiting for service too long ...(" + count + " times)");
							status = false;
							break;
						}
					}

					// With flag set, the stock is chosen in this order: the intent's "CODE" extra,
					// then the application's last_stock, then the saved preferences. With flag
					// clear, the fields already on screen are queried again.
					if(status){
						if(flag){
							Intent i = getIntent();
							a_stock_code = i.getStringExtra("CODE");
							String ls = ((adMainApplication)getApplication()).last_stock;
							if(a_stock_code != null && a_stock_code.compareToIgnoreCase("") != 0){
								runOnUiThread(a_handle_new_stock);
								return;
							}
							if(ls != null && ls.compareToIgnoreCase("") != 0){
								String s = "";
								if(a_code != null){ s = a_code.getText().toString();}
								// If the screen already shows last_stock, nothing is posted, so no
								// repeat query is sent.
								if(s.compareToIgnoreCase("") != 0){
									if(s.compareToIgnoreCase(ls) != 0){
										a_stock_code = ls;
										runOnUiThread(a_handle_new_stock);
									}
								}else{ runOnUiThread(a_handle_global_stock);}
								return;
							}
							runOnUiThread(a_handle_file_stock);
						}else{
							GenerateQueryCommand();
						}
					}
				}catch (Exception e){ SendLogMessage("Join service ... [FAILED] " + e);}
			}else{
				SendLogMessage("Get service ... [FAILED]");
			}

			return;
		}
	}

	/**
	 * Builds [code, start date, end date, board, type] at fixed indexes and returns silently at
	 * the first empty field. Board "ALL" and type "ALL" become the "%" wildcard; Foreign becomes
	 * "F", Domestic "D", and any other type aborts. After sending, it clears the rows and totals
	 * so the replies rebuild them.
	 */
	private void GenerateQueryCommand(){
		ArrayList<String> al = new ArrayList<String>();
		String s;

		s = a_code.getText().toString().trim();
		if(s != null && s.compareToIgnoreCase("") != 0){
			al.add(0, s);
		}else{ return;}

		s = a_sdate.getText().toString().trim();
		if(s != null && s.compareToIgnoreCase("") != 0){
			al.add(1, s);
		}else{ return;}

		s = a_edate.getText().toString().trim();
		if(s != null && s.compareToIgnoreCase("") != 0){
			al.add(2, s);
		}else{ return;}

		s = a_board.getSelectedItem().toString().trim();
		if(s != null && s.compareToIgnoreCase("") != 0){
			if(s.compareToIgnoreCase("ALL") == 0){ s = "%";}
			al.add(3, s);
		}else{ return;}

		s = a_type.getSelectedItem().toString().trim();
		if(s != null && s.compareToIgnoreCase("") != 0){
			     if(s.compareToIgnoreCase("ALL") == 0)	{ s = "%";}
			else if(s.compareToIgnoreCase("Foreign") == 0)	{ s = "F";}
			else if(s.compareToIgnoreCase("Domestic") == 0)	{ s = "D";}
			else{ return;}
			al.add(4, s);
		}else{ return;}

		a_command_handler.RequestQuery(al);

		a_data_adapter.RemoveAllRows();
		a_tv_tlot.setText("0");	a_tlot = 0;
		a_tv_tval.setText("0");	a_tval = 0;
		a_tv_avg.setText("0");

		return;
	}

	/**
	 * Running totals summed over both buy and sell rows, so the final display halves them.
	 */
	private long a_tlot = 0;
	private double a_tval = 0;
	private TextView a_tv_tlot;
	private TextView a_tv_tval;
	private TextView a_tv_avg;

	/**
	 * Takes only records with more than 4 fields and a header starting with 'G'. A full-length 'Y'
	 * record fills the buy side, a full-length 'Z' record fills the sell side, and a shorter 'Z'
	 * record writes the totals.
	 */
	protected void BroadcastMessage(ArrayList<String> al){
		int sz = al.size();
		if(sz > 4 && al.get(adQueryBody.RECORD_TYPE_HEADER).charAt(0) == 'G'){
			if(al.get(adQueryBody.CMD).charAt(0) == 'Y'){
				if(sz >= adBasRecord.LENGTH){
					String by = al.get(adBasRecord.BROKER_CODE);
					int seq;
					long blot;
					double bval;
					double bavg;

					try{
						seq = (int)Double.parseDouble(al.get(adQueryBody.RESULT_SEQ));
						blot = (long)Double.parseDouble(al.get(adBasRecord.TOTAL_VOL));
						bval = Double.parseDouble(al.get(adBasRecord.TOTAL_VAL));
						// Average is value per share, computed before volume is turned into lots:
						// volume 5000 and value 2,500,000 give 500, and with a LOT of 100 the row
						// shows 50 lots. Zero volume gives a double division, so it throws
						// nothing; a parse failure drops the record.
						bavg = bval / blot;
						blot = blot / (long)adGlobal.LOT;
					}catch(Exception e){ return;}

					FillRowContent(true, seq, by, blot, bval, bavg);
				}
			}else
			if(al.get(adQueryBody.CMD).charAt(0) == 'Z'){
				if(sz < adBasRecord.LENGTH){
					// Halving a_tlot and a_tval leaves one side's total. The average uses the
					// ratio of the two doubled sums, which is unchanged, then divides by LOT to go
					// from per lot to per share; zero lots shows 0.
					long tlot = a_tlot / 2;
					a_tv_tlot.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tlot), 1, false, true));
					double tval = a_tval / 2;
					a_tv_tval.setText(adGlobal.format_text.DigitGrouping(String.valueOf((long)tval), 1, false, true));
					double d = a_tlot == 0 ? 0 : a_tval / a_tlot / adGlobal.LOT;
					a_tv_avg.setText(adGlobal.format_text.DigitGrouping(String.valueOf(d), 0, false , false));
				}else{
					String sl = al.get(adBasRecord.BROKER_CODE);
					int seq;
					long slot;
					double sval;
					double savg;
	
					try{
						seq = (int)Double.parseDouble(al.get(adQueryBody.RESULT_SEQ));
						slot = (long)Double.parseDouble(al.get(adBasRecord.TOTAL_VOL));
						sval = Double.parseDouble(al.get(adBasRecord.TOTAL_VAL));
						savg = sval / slot;
						slot = slot / (long)adGlobal.LOT;
					}catch(Exception e){ return;}
	
					FillRowContent(false, seq, sl, slot, sval, savg);
				}
			}
		}

		return;
	}

	/**
	 * Adds to the running totals. A seq at or past the row count appends a new row; otherwise row
	 * seq is reused, so the buy and sell records with the same seq fill the two halves of one row.
	 * mode true writes the green buy columns, false the red sell columns.
	 */
	private void FillRowContent(boolean mode, int seq, String bs, long lot, double val, double avg){
		a_tlot += lot;
		a_tval += val;

		int trow = a_data_adapter.getCount();
		DataList dl;
		if(seq >= trow){
			dl = new DataList();
			a_data_adapter.AddStockInfo(dl);
		}else{
			dl = a_data_adapter.GetDataList(seq);
		}

		if(dl != null){
			int fg;

			if(mode){
				TextView tv = dl.by;
				if(tv == null){ return;}
				tv.setText(bs);
				try{
					// The broker colour comes from the service; -1 or a failed call falls back to
					// white.
					fg = a_main_service.GetBrokerColour(bs);
					if(fg == -1){ fg = Color.WHITE;}
				}catch(Exception e){ fg = Color.WHITE;}
				tv.setTextColor(fg);
				tv = dl.bval;
				if(tv == null){ return;}
				tv.setText(adGlobal.format_text.DigitGrouping(String.valueOf(val), 1, false, true));
				tv.setTextColor(Color.rgb(57, 181, 74));
				tv = dl.bavg;
				if(tv == null){ return;}
				tv.setText(adGlobal.format_text.DigitGrouping(String.valueOf(avg), 0, false, false));
				tv.setTextColor(Color.rgb(57, 181, 74));
			}else{
				TextView tv = dl.sl;
				if(tv == null){ return;}
				tv.setText(bs);
				try{
					fg = a_main_service.GetBrokerColour(bs);
					if(fg == -1){ fg = Color.WHITE;}
				}catch(Exception e){ fg = Color.WHITE;}
				tv.setTextColor(fg);
				tv = dl.sval;
				if(tv == null){ return;}
				tv.setText(adGlobal.format_text.DigitGrouping(String.valueOf(val), 1, false, true));
				tv.setTextColor(Color.rgb(0xf0, 0x00, 0x28));
				tv = dl.savg;
				if(tv == null){ return;}
				tv.setText(adGlobal.format_text.DigitGrouping(String.valueOf(avg), 0, false, false));
				tv.setTextColor(Color.rgb(0xf0, 0x00, 0x28));
			}

			runOnUiThread(a_update_adapter);
		}
	}

	/**
	 * Loads the application's last_stock on the UI thread, the same path JoinToService uses.
	 */
	public void RunNewStock(){
		runOnUiThread(a_handle_global_stock);
	}

	/**
	 * One inflated row that keeps its own six text views, so FillRowContent can update a row in
	 * place.
	 */
	private class DataList{

		private View v;
		private TextView by;	//	buy trade broker
		private TextView bval;	//	buy value
		private TextView bavg;
		private TextView sl;	//	sell trade broker
		private TextView sval;	//	sell value
		private TextView savg;

		DataList(){
			v = LayoutInflater.from(adBrokerSummaryV2.this).inflate( R.layout.broker_summary_list_v2, null);

			by		= (TextView)v.findViewById(R.id.TV_BSL_BUYER);
			bval	= (TextView)v.findViewById(R.id.TV_BSL_BVAL);
			bavg	= (TextView)v.findViewById(R.id.TV_BSL_BAVG);

			sl		= (TextView)v.findViewById(R.id.TV_BSL_SELLER);
			sval	= (TextView)v.findViewById(R.id.TV_BSL_SVAL);
			savg	= (TextView)v.findViewById(R.id.TV_BSL_SAVG);

			return;
		}

		private View GetStockView(){ return v;}
	}

	private class DataAdapter extends BaseAdapter{

		private ArrayList<DataList> sl = new ArrayList<DataList>();

		public int getCount(){ return sl.size();}
		public Object getItem(int pos){ return null;}
		public long getItemId(int pos){ return 0;}

		/**
		 * Returns the row's own stored view and ignores the recycled one, so each row keeps the
		 * text FillRowContent wrote into it.
		 */
		public View getView(int pos, View v, ViewGroup vg){ return sl.get(pos).GetStockView();}

		private void AddStockInfo(DataList dl){
			sl.add(dl);
			runOnUiThread(a_update_adapter);
			return;
		}

		/**
		 * Returns null for an index past the end.
		 */
		private DataList GetDataList(int i){ return i < getCount() ? sl.get(i) : null;}

		private void RemoveAllRows(){
			sl.clear();
			runOnUiThread(a_update_adapter);
			return;
		}

	}

	/**
	 * Created with the activity, so it handles messages on the looper of the thread that built it.
	 * Before sending it checks service status and login and logs instead of sending if either is
	 * not ready; replies go to a_message.
	 */
	private class CommandHandler extends Handler{
		public void handleMessage(Message m){
			if(!GetServiceStatus()){
				SendLogMessage("Service not ready ...!");
			}else{
				a_main_service = GetMainService();
				switch(m.what){
				case ID_COMMAND_REQUEST_QUERY :
					try{
						if(a_main_service != null){
							if(!a_main_service.GetUserLoginStatus()){
								SendLogMessage("Service not ready ...!");
								return;
							}
							ArrayList<String> al = (ArrayList<String>)m.obj;
							a_main_service.RequestQuery(a_message, 0, al);
						}else{
							SendLogMessage("Get service ... [FAILED]");
						}
					}catch(Exception e){ SendLogMessage("Request query ... [FAILED] " + e); return;}
					break;

				default :
					super.handleMessage(m);
					break;
				}
			}
			return;
		}

		public void RequestQuery(ArrayList<String> al){
			// The parameter list rides as the message's obj and is cast back in handleMessage.
			sendMessage(obtainMessage(ID_COMMAND_REQUEST_QUERY, al));
			return;
		}
	}

}
