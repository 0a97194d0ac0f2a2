/*
 * Shows a ranked table of brokers with their traded value, volume and frequency, filled from a
 * background service and kept current by live trades. On each start a worker thread waits for the
 * service and the user login, clears the table, asks the command handler to send a query, and
 * registers for live trade messages. Replies reach BroadcastMessage through the callback stub and
 * the message handler. Query records add rows to both the list adapter and the BrokerData list at
 * matching indexes, and a short record switches on live trade processing. Sorting by spinner or
 * header reorders the BrokerData list and rewrites the existing row views in place, while a
 * generation counter guarded by the activity lock stops a join that finishes after onStop from
 * registering.
 */
package ipot.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

public class adTopBroker extends adBaseActivity
{

	/**
	 * Service handle, null until a join or a command finds it; both JoinToService and
	 * CommandHandler overwrite it with a fresh GetMainService result.
	 */
	private adMainService a_main_service;
	private Spinner a_sorting;
	/**
	 * The same id is used by RequestQuery to build the message and by handleMessage to pick the
	 * branch, so both must stay matched.
	 */
	private final static int ID_COMMAND_REQUEST_QUERY = 2162689;

	// variables
	private Runnable a_update_adapter = new Runnable()
	{
		public void run()
		{
			// Posted through runOnUiThread because rows are added from handler and worker code,
			// and the list must be told of changes on the UI thread.
			a_data_adapter.notifyDataSetChanged();
		};
	};

	private AdapterView.OnItemClickListener a_item_click = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id)
		{
			// process with code
			String code = a_data_adapter.GetBrokerCode(position);
			// Only a row with a non-empty code opens the stock screen; cleared rows show "-" and
			// still pass this test.
			if (code.compareToIgnoreCase("") != 0)
			{
				// store last code
				((adMainApplication) getApplication()).last_broker = code;
				// change to stock activity
				Intent i = new Intent(adTopBroker.this, adStockActivity.class);
				// REORDER_TO_FRONT brings an existing stock activity forward instead of stacking a
				// new one.
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
			}

		}
	};
	private DataAdapter a_data_adapter = new DataAdapter();
	/**
	 * Id returned by RegisterLiveTradeMessage and used by onStop to unregister; 0 means no
	 * registration is active.
	 */
	int a_ltrade_id = 0;

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.top_broker_layout);

		LinearLayout ll = (LinearLayout) findViewById(R.id.LL_TBL_MAIN);
		if (ll != null)
			ll.setOnTouchListener(this);

		InitMenuBar(R.id.VS_TBL_DEFAULT_MENU);

		// init sorting menu
		ArrayAdapter<CharSequence> aa = ArrayAdapter.createFromResource(this,
				R.array.s_tb_sorting, android.R.layout.simple_spinner_item);
		aa
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		a_sorting = (Spinner) findViewById(R.id.S_TBL_SORTING);
		if (a_sorting != null)
		{
			a_sorting.setAdapter(aa);
			a_sorting.setOnItemSelectedListener(a_item_selected);
		}
		// a_last_col is set to -1 before the selection so the listener sees a changed column and
		// sorts descending instead of toggling; with the start value 1 it sorts by value, largest
		// first.
		int col = a_last_col;
		a_last_col = -1;
		a_sorting.setSelection(col);

		ListView lv = (ListView) findViewById(R.id.LV_TBL_DATA);
		if (lv != null)
		{
			lv.setAdapter(a_data_adapter);
			lv.setOnItemClickListener(a_item_click);
			lv.setOnTouchListener(this);
		}

		// init click on header
		TextView tv = (TextView) findViewById(R.id.TV_TBL_HCODE);
		if (tv != null)
			tv.setOnClickListener(a_click);
		tv = (TextView) findViewById(R.id.TV_TBL_HTVAL);
		if (tv != null)
			tv.setOnClickListener(a_click);
		tv = (TextView) findViewById(R.id.TV_TBL_HTVOL);
		if (tv != null)
			tv.setOnClickListener(a_click);
		tv = (TextView) findViewById(R.id.TV_TBL_HTFREQ);
		if (tv != null)
			tv.setOnClickListener(a_click);

		Init();
	}

	// start the service if needed and save this activity
	private void Init()
	{
		// check service
		if (GetServiceStatus() == false)
			new StartService(true).start();

		// Registers this activity under the same id that GetWindowID returns.
		SaveAct(this, 35651608);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		synchronized (this)
		{
			// The counter is raised before the thread is built, so the thread captures the new
			// generation.
			a_join_gen++;
		}
		new JoinToService().start();
	}

	@Override
	public void onStop()
	{
		synchronized (this)
		{
			// a pending join from before this stop skips its registration
			a_join_gen++;
			// UnRegister messages
			if (a_ltrade_id != 0)
			{
				try
				{
					if (a_main_service != null
							&& a_main_service.GetUserLoginStatus())
					{
						a_main_service.UnRegisterLiveTradeMessage(a_ltrade_id);
					}
				}
				catch (Exception e)
				{
					SendLogMessage(e.getMessage());
				}
				a_ltrade_id = 0;
			}
		}
		super.onStop();
	}

	/**
	 * Raised by every onStart and onStop under the activity lock; JoinToService compares its
	 * captured copy against it before registering.
	 */
	private int a_join_gen = 0;

	protected int GetWindowID()
	{
		return 35651608;
	}

	protected void BroadcastMessage(ArrayList<String> al)
	{
		// Dispatch uses the first character of the header field: 'B' is a live trade, and 'G' is a
		// query reply, taken only when it has more than four fields and its command field starts
		// with 'B'; any other type is ignored.
		if (al.size() >= 1)
		{
			char rth = al.get(adLiveNewsRecord.RECORD_TYPE_HEADER).charAt(0);
			switch (rth)
			{
				case 'B':
					ProcessLiveTradeMessage(al);
				break;
				case 'G':
				{
					if (al.size() > 4)
					{
						if (al.get(adQueryBody.CMD).charAt(0) == 'B')
							ProcessTopBrokerQuery(al);
					}
				}
				break;
			}
		}
	}

	private void ProcessTopBrokerQuery(ArrayList<String> al)
	{
		// A record shorter than a full broker record is taken as the end of the list and enables
		// live trade updates; each full record adds one numbered row, for example the third one
		// "3.".
		int sz = al.size();
		// check
		if (sz < adTopBrokerRecord.LENGTH)
		{
			// waiting full list
			a_tbroker_flag = true;
		}
		else
		{
			String code = al.get(adTopBrokerRecord.CODE);
			String tval = al.get(adTopBrokerRecord.TVAL);
			String tvol = al.get(adTopBrokerRecord.TVOL);
			String tfreq = al.get(adTopBrokerRecord.TFREQ);
			// add new row
			DataList dl = (DataList) new DataList();
			String n = String.valueOf(++a_number) + ".";
			dl.number.setText(n);
			dl.number.setTextColor(0xFFC3996B);
			// code
			dl.code.setText(code);
			try
			{
				// A colour of -1, or any exception such as a missing service, falls back to white.
				int fg = a_main_service.GetBrokerColour(code);
				if (fg == -1)
					fg = 0xFFFFFFFF;
				dl.code.setTextColor(fg);
			}
			catch (Exception e)
			{
				dl.code.setTextColor(0xFFFFFFFF);
			}
			// The formatting arguments here match those in DisplayTopBroker, so a re-sorted table
			// looks like the first load; change both together.
			dl.tval.setText(adGlobal.format_text
					.DigitGrouping(tval, 2, false, true));
			dl.tval.setTextColor(0xFFC3996B);
			dl.tvol.setText(adGlobal.format_text
					.DigitGrouping(tvol, 2, false, true));
			dl.tvol.setTextColor(0xFFC3996B);
			dl.tfreq.setText(adGlobal.format_text.DigitGrouping(tfreq, 0,
					false, false));
			dl.tfreq.setTextColor(0xFFC3996B);

			a_data_adapter.AddInfo(dl);

			// init in broker data
			InitBrokerData(code, tval, tvol, tfreq);
		}
	}

	private void ProcessLiveTradeMessage(ArrayList<String> al)
	{
		// Trades are ignored until the query list is complete, so only brokers already loaded can
		// be updated.
		if (a_tbroker_flag)
		{
			if (al.size() >= adTradeRecord.LENGTH)
			{
				char rth = al.get(adTradeRecord.RECORD_TYPE_HEADER).charAt(
						0);
				if (rth == 'B')
				{
					String bc = al.get(adTradeRecord.BUY_CODE);
					String sc = al.get(adTradeRecord.SELL_CODE);
					String price = al.get(adTradeRecord.PRICE);
					String vol = al.get(adTradeRecord.VOL);

					// process
					UpdateBrokerData(bc, price, vol);
					UpdateBrokerData(sc, price, vol);
				}
			}
		}
	}

	// for top broker handling
	private boolean a_tbroker_flag = false;
	private int a_number = 0;
	private boolean a_sort_mode = false; // false = desc; true=asc

	private class BrokerData
	{
		String code;
		long tval;
		long tvol;
		long tfreq;
	}

	private ArrayList<BrokerData> a_bdata_list = new ArrayList<BrokerData>();

	/**
	 * Values are parsed as double and truncated, so "12.7" becomes 12. If a later field fails to
	 * parse, the earlier parsed fields keep their values and the rest stay 0, and the entry is
	 * still added.
	 */
	private void InitBrokerData(String code, String tval, String tvol,
			String tfreq)
	{
		long ltval = 0;
		long ltvol = 0;
		long ltfreq = 0;
		try
		{
			ltval = (long) Double.parseDouble(tval);
			ltvol = (long) Double.parseDouble(tvol);
			ltfreq = (long) Double.parseDouble(tfreq);
		}
		catch (Exception e)
		{
		}
		// add data to array
		BrokerData bd = new BrokerData();
		bd.code = code;
		bd.tval = ltval;
		bd.tvol = ltvol;
		bd.tfreq = ltfreq;
		a_bdata_list.add(bd);
	}

	/**
	 * An unknown code is ignored. For a trade with price 1500 and volume 200 the broker gains
	 * 300000 value, 200 volume and 1 frequency. The table is not redrawn here; new totals appear
	 * on the next sort.
	 */
	private void UpdateBrokerData(String code, String price, String vol)
	{
		// find
		int id = FindBrokerData(code);
		if (id != -1)
		{
			long lprice = 0, lvol = 0;
			try
			{
				lprice = (long) Double.parseDouble(price);
				lvol = (long) Double.parseDouble(vol);
			}
			catch (Exception e)
			{
			}
			a_bdata_list.get(id).tval += lprice * lvol;
			a_bdata_list.get(id).tvol += lvol;
			a_bdata_list.get(id).tfreq += 1;
		}
	}

	/**
	 * Linear, case-insensitive search that returns the first match or -1.
	 */
	private int FindBrokerData(String code)
	{
		int id = -1;
		for (int i = 0; i < a_bdata_list.size(); i++)
		{
			if (code.compareToIgnoreCase(a_bdata_list.get(i).code) == 0)
			{
				id = i;
				break;
			}
		}
		return id;
	}

	/**
	 * a_sort_mode is read at compare time, so one instance per column serves both directions. For
	 * the code column, true orders from Z to A; for the numeric columns, true orders smallest
	 * first.
	 */
	private class adComparator implements Comparator
	{
		private int col = 0;

		// constructor
		public adComparator(int c)
		{
			col = c;
		}

		public int compare(Object obj0, Object obj1)
		{
			int result = 0;
			BrokerData bd0 = (BrokerData) obj0;
			BrokerData bd1 = (BrokerData) obj1;
			// An unknown column compares every pair as equal, which leaves the list order as it
			// was.
			switch (col)
			{
				case 0:
				{
					if (a_sort_mode)
						result = bd1.code.compareToIgnoreCase(bd0.code);
					else
						result = bd0.code.compareToIgnoreCase(bd1.code);
				}
				break;
				case 1:
				{
					if (a_sort_mode)
					{
						// asc
						if (bd0.tval > bd1.tval)
							result = 1;
						else if (bd0.tval < bd1.tval)
							result = -1;
						else
							result = 0;
					}
					else
					{
						// desc
						if (bd1.tval > bd0.tval)
							result = 1;
						else if (bd1.tval < bd0.tval)
							result = -1;
						else
							result = 0;
					}
				}
				break;
				case 2:
				{
					if (a_sort_mode)
					{
						// asc
						if (bd0.tvol > bd1.tvol)
							result = 1;
						else if (bd0.tvol < bd1.tvol)
							result = -1;
						else
							result = 0;
					}
					else
					{
						// desc
						if (bd1.tvol > bd0.tvol)
							result = 1;
						else if (bd1.tvol < bd0.tvol)
							result = -1;
						else
							result = 0;
					}
				}
				break;
				case 3:
				{
					if (a_sort_mode)
					{
						// asc
						if (bd0.tfreq > bd1.tfreq)
							result = 1;
						else if (bd0.tfreq < bd1.tfreq)
							result = -1;
						else
							result = 0;
					}
					else
					{
						// desc
						if (bd1.tfreq > bd0.tfreq)
							result = 1;
						else if (bd1.tfreq < bd0.tfreq)
							result = -1;
						else
							result = 0;
					}
				}
				break;
			}

			return result;
		}
	}

	private adComparator a_code_comp = new adComparator(0);
	private adComparator a_tval_comp = new adComparator(1);
	private adComparator a_tvol_comp = new adComparator(2);
	private adComparator a_tfreq_comp = new adComparator(3);
	/**
	 * Current sort column, 0 code to 3 frequency; onCreate also uses it as the first column to
	 * select.
	 */
	private int a_last_col = 1;

	/**
	 * An unknown column returns before any row is touched; otherwise the rows are blanked to "-"
	 * and then refilled from the sorted list.
	 */
	private void SortingBrokerData(int col)
	{
		switch (col)
		{
			case 0:
				Collections.sort(a_bdata_list, a_code_comp);
			break;
			case 1:
				Collections.sort(a_bdata_list, a_tval_comp);
			break;
			case 2:
				Collections.sort(a_bdata_list, a_tvol_comp);
			break;
			case 3:
				Collections.sort(a_bdata_list, a_tfreq_comp);
			break;
			default:
				return; // unknown column
		}
		a_data_adapter.CleanAllRows();
		DisplayTopBroker();
	}

	/**
	 * Reuses the existing row views by index and renumbers from 1; rows with no matching
	 * BrokerData keep their "-" text.
	 */
	private void DisplayTopBroker()
	{
		a_number = 0;
		for (int i = 0; i < a_data_adapter.getCount(); i++)
		{
			if (i < a_bdata_list.size())
			{
				// number
				TextView tv = a_data_adapter.al.get(i).number;
				String tmp = String.valueOf(++a_number) + ".";
				tv.setText(tmp);
				tv.setTextColor(0xFFC3996B);
				// code
				tv = a_data_adapter.al.get(i).code;
				tmp = a_bdata_list.get(i).code;
				tv.setText(tmp);
				
				int fg = 0xFFFFFFFF;
				try
				{
					fg = a_main_service.GetBrokerColour(tmp);
					if (fg == -1)
						fg = 0xFFFFFFFF;
				}
				catch (Exception e)
				{
					fg = 0xFFFFFFFF;
				}
				tv.setTextColor(fg);
				// tval
				tv = a_data_adapter.al.get(i).tval;
				tmp = String.valueOf(a_bdata_list.get(i).tval);
				tv.setText(adGlobal.format_text.DigitGrouping(tmp, 2, false,
						true));
				// tvol
				tv = a_data_adapter.al.get(i).tvol;
				tmp = String.valueOf(a_bdata_list.get(i).tvol);
				tv.setText(adGlobal.format_text.DigitGrouping(tmp, 2, false,
						true));
				tv.setTextColor(0xFFC3996B);
				// tfreq
				tv = a_data_adapter.al.get(i).tfreq;
				tmp = String.valueOf(a_bdata_list.get(i).tfreq);
				tv.setText(adGlobal.format_text.DigitGrouping(tmp, 0, false,
						false));
				tv.setTextColor(0xFFC3996B);
			}
		}
	}

	/**
	 * Called by the service through binder, off the UI thread; the data is only handed to the
	 * message handler here.
	 */
	private adMessageService a_message = new adMessageService.Stub()
	{
		public void MessageCallback(List<String> data) throws RemoteException
		{
			a_message_handler.PostMessage((ArrayList<String>) data);
		}
	};

	// adapter for listview
	private class DataAdapter extends BaseAdapter
	{
		private ArrayList<DataList> al = new ArrayList<DataList>();

		// override function
		public int getCount()
		{
			return al.size();
		}

		public Object getItem(int pos)
		{
			return null;
		}

		public long getItemId(int pos)
		{
			return 0;
		}

		public View getView(int pos, View vx, ViewGroup parent)
		{
			// The convertView is ignored because each DataList owns one inflated view that is
			// always returned for its row.
			return al.get(pos).GetStockView();
		}

		// user function
		private void AddInfo(DataList dl)
		{
			al.add(dl);
			runOnUiThread(a_update_adapter);
		}

		private void RemoveAllRows()
		{
			al.clear();
			runOnUiThread(a_update_adapter);
		}

		private void CleanAllRows()
		{
			// Only the text changes; the row count stays the same, so DisplayTopBroker can fill
			// the same views again.
			for (int i = 0; i < getCount(); i++)
			{
				// set value to -
				al.get(i).number.setText("-");
				al.get(i).code.setText("-");
				al.get(i).tval.setText("-");
				al.get(i).tvol.setText("-");
				al.get(i).tfreq.setText("-");
			}
			runOnUiThread(a_update_adapter);
		}

		private String GetBrokerCode(int i)
		{
			// Returns null for a position outside the rows.
			String code = null;
			if (i >= 0 && i < getCount())
				code = al.get(i).code.getText().toString().trim();
			return code;
		}
	}

	private class DataList
	{
		/**
		 * The view must be inflated first because the TextView fields after it are read from it
		 * during construction.
		 */
		private View v = LayoutInflater.from(adTopBroker.this).inflate(
				R.layout.top_broker_list, null);
		private TextView number = (TextView) v
				.findViewById(R.id.TV_TBL_NUMBER);
		private TextView code = (TextView) v.findViewById(R.id.TV_TBL_CODE);
		private TextView tval = (TextView) v.findViewById(R.id.TV_TBL_TVAL);
		private TextView tvol = (TextView) v.findViewById(R.id.TV_TBL_TVOL);
		private TextView tfreq = (TextView) v.findViewById(R
				.id.TV_TBL_TFREQ);

		private View GetStockView()
		{
			return v;
		}
	};

	// join to service
	private class JoinToService extends Thread
	{
		/**
		 * Captured when the thread object is built in onStart, right after the counter is raised.
		 */
		private final int gen = a_join_gen;

		public void run()
		{
			// check again for running service
			int times = 0;
			// Polls once a second for at most about 120 seconds, restarts the service every 20
			// tries, and quits at once if the application is exiting; after the limit it goes on
			// and tries to get the service anyway.
			while (GetServiceStatus() == false)
			{
				// check exit
				if (((adMainApplication) getApplication()).exit_flag)
					return;
				// check too long
				if (times > 120)
					break;
				try
				{
					Thread.sleep(1000);
					times++;
					// start again
					if (times % 20 == 0)
						new StartService(true).start();
				}
				catch (Exception e)
				{
				}
			}
			a_main_service = GetMainService();
			if (a_main_service != null)
			{
				boolean login_flag = false;
				times = 0;
				try
				{
					// Login is polled every 2 seconds, up to 120 tries, with one log line at the
					// first wait and one when giving up.
					while (true)
					{
						login_flag = a_main_service.GetUserLoginStatus();
						if (login_flag)
							break;
						else
						{
							if (((adMainApplication) getApplication()).exit_flag)
							{
								return;
							}

							if (times == 0)
								SendLogMessage("Waiting for service ...");
							Thread.sleep(2000);
							if (++times >= 120)
							{
								SendLogMessage("Waiting for service too long ...("
										+ times + " times)");
								break;
							}
						}
					}
					if (login_flag)
					{
						// clean all old data in table
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								a_data_adapter.RemoveAllRows();
								a_bdata_list.clear();
								a_number = 0;
							}
						});

						// request query
						a_command_handler.RequestQuery(null);

						// Register notification
						ArrayList<String> register_list = new ArrayList<String>();
						register_list.add("*");
						// The id is kept so onStop can unregister. A value of 0 means no
						// registration is active.
						synchronized (adTopBroker.this)
						{
							// A stop that came after this join began has changed the counter, so
							// the registration is skipped and no id is left for onStop.
							if (gen == a_join_gen)
								a_ltrade_id = a_main_service.RegisterLiveTradeMessage(
										a_message, register_list);
						}
					}
				}
				catch (Exception e)
				{
					SendLogMessage(e.getMessage());
				}
			}
			else
			{
				SendLogMessage("Get service ... [FAILED]");
			}
		}
	}

	/**
	 * Built as a field, so it uses the looper of the thread that creates the activity; each
	 * message fetches the service again before sending the query.
	 */
	private class CommandHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (GetServiceStatus() == false)
			{
				SendLogMessage("Service not ready ...!");
			}
			else
			{
				a_main_service = GetMainService();
				switch (msg.what)
				{
					case ID_COMMAND_REQUEST_QUERY:
					{
						try
						{
							if (a_main_service != null)
							{
								if (a_main_service.GetUserLoginStatus())
								{
									ArrayList<String> al = (ArrayList<String>) msg.obj;
									a_main_service.RequestQuery(a_message,
											11,
											al);
								}
								else
								{
									SendLogMessage("Service not ready ...!");
								}
							}
							else
							{
								SendLogMessage("Get service ... [FAILED]");
							}
						}
						catch (Exception e)
						{
							SendLogMessage(e.getMessage());
						}
					}
					break;
					default:
						super.handleMessage(msg);
				}
			}
		}

		public void RequestQuery(ArrayList<String> al)
		{
			sendMessage(obtainMessage(ID_COMMAND_REQUEST_QUERY, al));
		}
	}

	private CommandHandler a_command_handler = new CommandHandler();
	private MessageHandler a_message_handler = new MessageHandler();

	// item for spinner
	private AdapterView.OnItemSelectedListener a_item_selected = new AdapterView.OnItemSelectedListener()
	{
		// A different column resets the order to descending; the same column toggles it. Spinner
		// does not report a reselection of the current item, so header clicks handle that case
		// themselves.
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id)
		{
			if (a_last_col != position)
				a_sort_mode = false;
			else
				a_sort_mode = (a_sort_mode) ? false : true;
			a_last_col = position;
			SortingBrokerData(a_last_col);
		}

		public void onNothingSelected(AdapterView<?> parent)
		{

		}
	};

	// header table click event
	private View.OnClickListener a_click = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Views other than the four headers are ignored. A new column goes through
			// setSelection so that the listener does the sorting; the current column is toggled
			// here directly.
			int new_position = a_last_col;
			switch (v.getId())
			{
				case R.id.TV_TBL_HCODE:
					new_position = 0;
				break;
				case R.id.TV_TBL_HTVAL:
					new_position = 1;
				break;
				case R.id.TV_TBL_HTVOL:
					new_position = 2;
				break;
				case R.id.TV_TBL_HTFREQ:
					new_position = 3;
				break;
				default:
					return;
			}
			// process
			if (a_last_col != new_position)
			{
				a_sorting.setSelection(new_position);
			}
			else
			{
				a_sort_mode = (a_sort_mode) ? false : true;
				a_last_col = new_position;
				SortingBrokerData(a_last_col);
			}
		}
	};
}
