/*
 * Shows broker target-price recommendations for one stock code from a start date onward. The user
 * picks the code through Android search and the date through a date picker. Tapping Show, or
 * changing the stock, builds a two-item query (code, date) that CommandHandler sends to the main
 * service as query type 13. Reply buffers from the binder callback go to a_message_handler, and
 * BroadcastMessage turns each full record into a coloured row at the top of the list. On start, a
 * JoinToService thread waits for the service and the login, then picks a stock. On stop, the shown
 * code is saved to preferences under the window id.
 */
package ipot.android.app;

import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.Context;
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
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class adTargetPrice extends adBaseActivity
{
	/**
	 * CommandHandler matches this message code to send a query; any other code falls through to
	 * the base Handler.
	 */
	private static final int ID_COMMAND_REQUEST_QUERY	= 2162689;
	
	private adMainService a_main_service;
	/**
	 * This field is volatile because onStart and onStop write it on the UI thread while
	 * JoinToService threads read it. Each thread compares the field with itself, so replacing or
	 * nulling it makes an older thread return at its next check.
	 */
	private volatile JoinToService a_join_thread;
	
	private TextView a_code;
	private TextView a_name;
	private TextView a_date;
	
	/**
	 * DataAdapter posts this through runOnUiThread, so the list refreshes on the UI thread even
	 * when rows change elsewhere.
	 */
	private Runnable a_update_adapter = new Runnable()
	{
		public void run()
		{
			a_data_adapter.notifyDataSetChanged();
		}
	};
	
	private DataAdapter a_data_adapter = new DataAdapter();
	
	private View.OnClickListener a_click = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
			case R.id.TV_TPL_CODE:
			case R.id.TV_TPL_NAME:
				// An empty code or the "CODE" placeholder opens search with no initial text and an
				// empty CODE in the app data, which InitIntent treats as a new stock. Otherwise
				// the current code is prefilled and passed along, so the result is treated as an
				// edit.
				if(a_code != null)
				{
					String s = a_code.getText().toString().trim();
					if(s.compareToIgnoreCase("") == 0 || s.compareToIgnoreCase("CODE") == 0)
					{
						Bundle bundle = new Bundle();
						bundle.putString("CODE", "");
						startSearch(null, false, bundle, false);
					}
					else
					{
						Bundle bundle = new Bundle();
						bundle.putString("CODE", s);
						startSearch(s, false, bundle, false);
					}
				}
				break;
				
			case R.id.TV_TPL_DATE:
				Calendar cal = Calendar.getInstance();
				new DatePickerDialog(adTargetPrice.this, new DatePickerDialog.OnDateSetListener()
				{
					@Override
					public void onDateSet(DatePicker arg0, int arg1, int arg2, int arg3)
					{
						String s;
						int m = arg2;
						int d = arg3;
						
						String ms;
						if(m < 9)
						{
							ms = "0" + (m + 1);
						}
						else
						{
							ms = String.valueOf(m + 1);
						}
						
						String ds;
						if(d < 10)
						{
							ds = "0" + d;
						}
						else
						{
							ds = String.valueOf(d);
						}
						
						s  = arg1 + "/" + ms + "/" + ds;
						a_date.setText(s);
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
				break;
				
			case R.id.IB_TPL_SHOW:
				GenerateQueryCommand();
				break;
				
			default:
				break;
			}
		}
	};
	
	private MessageHandler a_message_handler = new MessageHandler();
	/**
	 * This callback runs on a binder thread and only hands the buffer on. The cast requires the
	 * delivered list to be an ArrayList.
	 */
	private adMessageService a_message = new adMessageService.Stub()
	{
		@Override
		public void MessageCallback(List<String> buffer) throws RemoteException
		{
			a_message_handler.PostMessage((ArrayList<String>)buffer);
		}
	};
	
	private CommandHandler a_command_handler = new CommandHandler();
	
	private String a_stock_code = "";
	
	/**
	 * JoinToService sets a_stock_code before posting this runnable to the UI thread.
	 */
	private Runnable a_handle_new_stock = new Runnable()
	{
		@Override
		public void run()
		{
			HandleNewStock(a_stock_code);
		}
	};
	
	/**
	 * Reloads the stock that the application last recorded.
	 */
	private Runnable a_handle_global_stock = new Runnable()
	{
		@Override
		public void run()
		{
			HandleNewStock(((adMainApplication)getApplication()).last_stock);
		}
	};
	
	/**
	 * Restores the code saved by SaveExistingStock.
	 */
	private Runnable a_handle_file_stock = new Runnable()
	{
		@Override
		public void run()
		{
			OpenSavedStock();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.target_price_layout);
		
		this.InitMenuBar(R.id.VS_TPL_DEFAULT_MENU);
		
		LinearLayout ll = (LinearLayout)findViewById(R.id.LL_TPL_MAIN);
		if(ll != null)
		{
			ll.setOnTouchListener(this);
		}
		
		ListView lv = (ListView)findViewById(R.id.LV_TPL_DATA);
		if(lv != null)
		{
			lv.setAdapter(a_data_adapter);
			lv.setOnTouchListener(this);
		}
		
		a_code = (TextView)findViewById(R.id.TV_TPL_CODE);
		if(a_code != null)
		{
			a_code.setOnClickListener(a_click);
		}
		
		a_name = (TextView)findViewById(R.id.TV_TPL_NAME);
		if(a_name != null)
		{
			a_name.setOnClickListener(a_click);
		}
		
		a_date = (TextView)findViewById(R.id.TV_TPL_DATE);
		if(a_date != null)
		{
			a_date.setOnClickListener(a_click);
		}
		
		Calendar cal = Calendar.getInstance();
		// 3*30*24*3600 is 7,776,000 seconds, which is 90 days. Multiplied by 1000 it would
		// overflow int, so the cast to long comes before that multiplication.
		long look_back_period = (long)(3 * 30 * 24 * 3600) * 1000;
		
		cal.setTimeInMillis(cal.getTimeInMillis() - look_back_period);
		
		// Calendar.MONTH is zero-based, so one is added first and the padding test uses 10.
		int m = cal.get(Calendar.MONTH) + 1;
		int d = cal.get(Calendar.DAY_OF_MONTH);
		
		String ms;
		if(m < 10)
		{
			ms = "0" + m;
		}
		else
		{
			ms = String.valueOf(m);
		}
		
		String ds;
		if(d < 10)
		{
			ds = "0" + d;
		}
		else
		{
			ds = String.valueOf(d);
		}
		
		String s = "" + cal.get(Calendar.YEAR) + "/" + ms + "/" + ds;
		a_date.setText(s);
		
		ImageButton show = (ImageButton)findViewById(R.id.IB_TPL_SHOW);
		if(show != null)
		{
			show.setOnClickListener(a_click);
		}
		
		Init();
	}
	
	/**
	 * Starts the service if it is not running and registers this activity under its window id.
	 */
	protected void Init()
	{
		if(GetServiceStatus() == false)
		{
			(new StartService(true)).start();
		}
		
		SaveAct(this, GetWindowID());
	}
	
	/**
	 * Search results return through here. setIntent makes getIntent return the new intent.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		setIntent(intent);
		
		InitIntent(intent);
	}
	
	/**
	 * The chosen code is the first row's SUGGEST_COLUMN_TEXT_1. The CODE value in the app data,
	 * set by the click handler, picks between a new stock and an edit. Without that bundle nothing
	 * happens.
	 */
	private void InitIntent(Intent intent)
	{
		Uri uri = intent.getData();
		if(uri != null)
		{
			Cursor cursor = managedQuery(uri, null, null, null, null);
			if(cursor == null) return;
			
			cursor.moveToFirst();
			
			int col_index = cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
			Bundle bundle = intent.getBundleExtra(SearchManager.APP_DATA);
			
			String s = cursor.getString(col_index);
			if(bundle != null)
			{
				String code = bundle.getString("CODE");
				if(code.compareToIgnoreCase("") == 0)
				{
					HandleNewStock(s);
				}
				else
				{
					HandleEditStock(code, s);
				}
			}
		}
	}
	
	/**
	 * Shows the code, its colour and its name, and records the code as the application's
	 * last_stock so JoinToService can restore it later. Then it queries.
	 */
	private void HandleNewStock(String s)
	{
		if(a_code != null)
		{
			a_code.setText(s);
			a_code.setTextColor(GetStockColour(s));
			
			((adMainApplication)getApplication()).last_stock = s;
			
			if(a_name != null)
			{
				a_name.setText(GetStockName(s));
			}
		}
		
		GenerateQueryCommand();
	}
	
	private void HandleEditStock(String l, String s)
	{
		// Picking the same code again, ignoring case, does nothing, so no duplicate query is sent.
		if(l.compareToIgnoreCase(s) != 0)
		{
			if(a_code != null)
			{
				a_code.setText(s);
				a_code.setTextColor(GetStockColour(s));
				
				((adMainApplication)getApplication()).last_stock = s;
				
				if(a_name != null)
				{
					a_name.setText(GetStockName(s));
				}
			}
			
			GenerateQueryCommand();
		}
	}
	
	private void SaveExistingStock()
	{
		// Clears the window's preferences file first, so an empty or placeholder code leaves it
		// empty. A real code is stored under key "0".
		SharedPreferences sp = getSharedPreferences(String.valueOf(GetWindowID()), Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		
		spe.clear();
		spe.commit();
		
		String s = a_code.getText().toString().trim();
		if(s.compareToIgnoreCase("") != 0 && s.compareToIgnoreCase("CODE") != 0)
		{
			spe.putString("0", s);
			spe.commit();
		}
	}
	
	/**
	 * Reads keys "0" to size-1 in order and passes each non-empty code to HandleNewStock, so the
	 * last one wins. SaveExistingStock writes only key "0".
	 */
	private void OpenSavedStock()
	{
		SharedPreferences sp = getSharedPreferences(String.valueOf(GetWindowID()), Context.MODE_PRIVATE);
		if(sp != null)
		{
			@SuppressWarnings("unchecked")
			HashMap<String, String> m = (HashMap<String, String>)sp.getAll();
			if(m != null)
			{
				for(int i = 0; i < m.size(); i++)
				{
					String s = m.get(String.valueOf(i)).trim();
					if(s != null && s.compareToIgnoreCase("") != 0)
					{
						HandleNewStock(s);
					}
				}
			}
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// A new thread is made on every start. Replacing a_join_thread stops any older thread that
		// is still waiting.
		a_join_thread = new JoinToService(true);
		a_join_thread.start();
	}
	
	@Override
	public void onStop()
	{
		// Nulling the field makes a waiting thread return. The code is saved so a later start can
		// restore it.
		a_join_thread = null;
		super.onStop();
		
		SaveExistingStock();
	}
	
	@Override
	protected int GetWindowID()
	{
		return(35651616);
	}
	
	/**
	 * The query holds the code at index 0 and the date text (yyyy/MM/dd) at index 1. Nothing is
	 * sent if either is empty. Rows are cleared after the request so replies fill a fresh list.
	 */
	private void GenerateQueryCommand()
	{
		ArrayList<String> query = new ArrayList<String>();
		
		String s = a_code.getText().toString().trim();
		String d = a_date.getText().toString().trim();
		
		if(s == null || s.compareToIgnoreCase("") == 0 || d == null || d.compareToIgnoreCase("") == 0)
		{
			return;
		}
		
		query.add(0, s);
		query.add(1, d);
		
		a_command_handler.RequestQuery(query);
		a_data_adapter.RemoveAllRows();
	}
	
	@Override
	protected void BroadcastMessage(ArrayList<String> buffer)
	{
		// Buffers shorter than adTargetPriceRecord.LENGTH are dropped. Fields are read at the
		// indices that class defines.
		int sz = buffer.size();
		
		if(sz >= adTargetPriceRecord.LENGTH)
		{
			String date   = buffer.get(adTargetPriceRecord.DATE);
			String fname  = buffer.get(adTargetPriceRecord.BROKER);
			String rcode  = buffer.get(adTargetPriceRecord.REC_CODE);
			String suggest = buffer.get(adTargetPriceRecord.RECOMENDATION);
			String tprice = buffer.get(adTargetPriceRecord.TARGET_PRICE);
			
			DataList dl = new DataList();
			
			// The default colour is amber. Rec code "B" is green and "S" is red, ignoring case.
			// The suggestion cell shows rcode-suggest, and the target price is digit-grouped with
			// 0 decimals.
			int clr = 0xFFF2B807;
			if(rcode.compareToIgnoreCase("B") == 0)
			{
				clr = 0xFF39B54A;
			}
			else if(rcode.compareToIgnoreCase("S") == 0)
			{
				clr = 0xFFF00028;
			}
			
			dl.date.setText(date);
			dl.date.setTextColor(clr);
			
			dl.fname.setText(fname);
			dl.fname.setTextColor(clr);
			
			dl.suggest.setText(rcode + "-" + suggest);
			dl.suggest.setTextColor(clr);
			
			dl.tprice.setText(adGlobal.format_text.DigitGrouping(tprice, 0, false, false));
			dl.tprice.setTextColor(clr);
			
			a_data_adapter.AddInfo(dl);
		}
	}
	
	//Class definitions
	private class CommandHandler extends Handler
	{
		/**
		 * The handler is created with the activity, so this runs on that thread's looper. It
		 * checks the service and the login before sending query type 13 with a_message as the
		 * reply callback. Any failure is logged.
		 */
		@Override
		public void handleMessage(Message msg)
		{
			if(GetServiceStatus() == false)
			{
				SendLogMessage("Service not ready ...!");
				return;
			}
			
			a_main_service = GetMainService();
			
			switch(msg.what)
			{
			case ID_COMMAND_REQUEST_QUERY:
				try
				{
					if(a_main_service != null)
					{
						if(a_main_service.GetUserLoginStatus() == false)
						{
							SendLogMessage("Service not ready ...!");
							break;
						}
						
						@SuppressWarnings("unchecked")
						ArrayList<String> queries = (ArrayList<String>)msg.obj;
						
						a_main_service.RequestQuery(a_message, 13, queries);
					}
					else
					{
						SendLogMessage("Get service ... [FAILED]");
					}
				}
				catch(Exception E)
				{
					SendLogMessage("Request query ... [FAILED] " + E);
					
				}
				break;
				
			default:
				super.handleMessage(msg);
				break;
			}
		}
		
		public void RequestQuery(ArrayList<String> query)
		{
			sendMessage(obtainMessage(ID_COMMAND_REQUEST_QUERY, query));
		}
	}
	
	/**
	 * One inflated row with four text cells. It is built once per record and kept as that row's
	 * view.
	 */
	private class DataList
	{
		private View v;
		
		private TextView date;
		private TextView fname;
		private TextView suggest;
		private TextView tprice;
		
		DataList()
		{
			v = LayoutInflater.from(adTargetPrice.this).inflate(R.layout.target_price_list, null);
			
			date  = (TextView)v.findViewById(R.id.TV_TPL_DATE);
			fname = (TextView)v.findViewById(R.id.TV_TPL_FNAME);
			suggest  = (TextView)v.findViewById(R.id.TV_TPL_SUGGESTION);
			tprice = (TextView)v.findViewById(R.id.TV_TPL_TPRICE);
		}
		
		private View GetStockView()
		{
			return(v);
		}
	}
	
	/**
	 * getView returns each row's own prebuilt view and ignores convertView. AddInfo inserts at
	 * index 0, so the newest record shows first.
	 */
	private class DataAdapter extends BaseAdapter
	{
		private ArrayList<DataList> al = new ArrayList<DataList>();
		
		@Override
		public int getCount()
		{
			return(al.size());
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return al.get(position).GetStockView();
		}
		
		private void AddInfo(DataList dl)
		{
			al.add(0, dl);
			runOnUiThread(a_update_adapter);
		}
		
		private void RemoveAllRows()
		{
			al.clear();
			runOnUiThread(a_update_adapter);
		}
	}
	
	private class JoinToService extends Thread
	{
		/**
		 * When true, the thread chooses a stock after login. When false, it only re-sends the
		 * current query.
		 */
		private boolean flag = false;
		
		public JoinToService(boolean f)
		{
			flag = f;
		}
		
		public void run()
		{
			int count = 0;
			
			// Polls once per second. Every 20 polls it starts the service again. After 121 polls
			// the loop exits and the thread still tries GetMainService.
			while(GetServiceStatus() == false)
			{
				if(a_join_thread != this || ((adMainApplication)getApplication()).exit_flag == true)
				{
					//Application is to exiting
					return;
				}
				
				if(count > 120)
				{
					//Too long to create service
					break;
				}
				
				try
				{
					Thread.sleep(1000);
					count++;
					
					if((count % 20) == 0)
					{
						(new StartService(true)).start();
					}
				}
				catch (Exception ex)
				{
					
				}
			}
			
			a_main_service = GetMainService();
			if(a_main_service == null)
			{
				SendLogMessage("Get service ... [FAILED]");
				return;
			}
			
			count = 0;
			try
			{
				boolean status = true;
				
				// Polls the login every 2 seconds. After 120 polls, about 240 seconds, status is
				// false and no stock is loaded.
				while(a_main_service.GetUserLoginStatus() == false)
				{
					if(a_join_thread != this || ((adMainApplication)getApplication()).exit_flag == true)
					{
						//Application is to exiting
						return;
					}
					
					if(count == 0)
					{
						SendLogMessage("Waiting for service ...");
					}
					
					Thread.sleep(2000);
					count++;
					
					if(count >= 120)
					{
						SendLogMessage("Waiting for service too long ...(" + count + " times)");
						status = false;
						break;
					}
				}
				
				if(status == true && a_join_thread == this)
				{
					// The intent's CODE extra comes first. Next is last_stock: it is loaded if the
					// shown code is empty, or posted if the shown code differs, and nothing is
					// posted if they are equal. Otherwise the saved file is used.
					if(flag == true)
					{
						Intent intent = getIntent();
						a_stock_code = intent.getStringExtra("CODE");
						
						String ls = ((adMainApplication)getApplication()).last_stock;
						
						if(a_stock_code != null && a_stock_code.compareToIgnoreCase("") != 0)
						{
							runOnUiThread(a_handle_new_stock);
						}
						else if(ls != null && ls.compareToIgnoreCase("") != 0)
						{
							String s = "";
							if(a_code != null)
								s = a_code.getText().toString();
							
							if(s.compareToIgnoreCase("") != 0)
							{
								if(s.compareToIgnoreCase(ls) != 0)
								{
									a_stock_code = ls;
									runOnUiThread(a_handle_new_stock);
								}
							}
							else
							{
								runOnUiThread(a_handle_global_stock);
							}
						}
						else
						{
							runOnUiThread(a_handle_file_stock);
						}
					}
					else
					{
						GenerateQueryCommand();
					}
				}
			}
			catch(Exception e)
			{
				SendLogMessage("Join to service ... [FAILED] " + e);
				
			}
		}
	}
}
