/*
 * Shows percentage changes for four codes (COMPOSITE, LQ45, JII, KOMPAS100) and ten sector codes
 * over several periods, and lets the user sort the sector table and switch its last column between
 * 6M and 1Y. On start, a background JoinToService thread waits for the activity's service and a
 * logged-in user. GenerateQueryCommand then posts fourteen query lists to a_command_handler, which
 * forwards them on the main looper to the service with a_message as the callback object. Summary
 * records that reach BroadcastMessage go to ProcessTransactionSummaryQuery, which writes the
 * labels and caches the values in a_my_list and a_sector_list. Header clicks and spinner changes
 * redraw from those caches through SortingSectorData, DisplayMYData and DisplaySectorData, without
 * querying again.
 */
package ipot.android.app;

import android.annotation.SuppressLint;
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class adRIPerformanceFragment extends adBaseFragment
{
	/**
	 * Chooses which period the time column shows; the selected position is copied into a_pos by
	 * a_item_click.
	 */
	private Spinner a_time;
	/**
	 * 0 selects 6M and 1 selects 1Y. ProcessTransactionSummaryQuery, DisplayMYData,
	 * DisplaySectorData and onClick all read it.
	 */
	private int a_pos = 0;

	/**
	 * Header labels of the sector table. Each one is clickable and maps to a sort column in
	 * a_click; a_htime also shows which period the time column holds.
	 */
	private TextView a_hsct, a_htdy, a_h1w, a_h1m, a_h3m, a_htime;
	/**
	 * Labels for the four index rows (this line and the next three): today, 1W, 1M, 3M, and the
	 * period chosen by the spinner.
	 */
	private TextView a_jci_tdy, a_jci_1w, a_jci_1m, a_jci_3m, a_jci_time;
	private TextView a_lq45_tdy, a_lq45_1w, a_lq45_1m, a_lq45_3m, a_lq45_time;
	private TextView a_jii_tdy, a_jii_1w, a_jii_1m, a_jii_3m, a_jii_time;
	private TextView a_k100_tdy, a_k100_1w, a_k100_1m, a_k100_3m, a_k100_time;

	/**
	 * The a_ts grid is ten rows by six columns and is filled in onCreateView. Entries stay null
	 * for labels missing from the layout, and later writes assume they were found.
	 */
	private final int MAX_ROW = 10;
	private final int MAX_COL = 6;
	private TextView a_ts[][] = new TextView[MAX_ROW][MAX_COL];

	/**
	 * The what value that marks query requests. RequestQuery creates messages with it and
	 * handleMessage switches on it.
	 */
	private final int ID_COMMAND_REQUEST_QUERY = 0x00210001;

	/**
	 * Built with the main looper; a_message hands every reply list to it through PostMessage.
	 */
	private MessageHandler a_message_handler = new MessageHandler(Looper.getMainLooper());

	/**
	 * Handler on the main looper that turns queued query lists into service calls. It keeps no
	 * state of its own; it reads and writes the fragment's a_main_service.
	 */
	@SuppressLint("HandlerLeak")
	private class CommandHandler extends Handler
	{
		public CommandHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// When the activity reports its service is not ready, the message is dropped without
			// retry, and that query gets no reply.
			if(((adBaseActivity)getActivity()).GetServiceStatus())
			{
				// Refreshes the shared a_main_service from the activity on every message,
				// overwriting whatever JoinToService stored.
				a_main_service = ((adBaseActivity)getActivity()).GetMainService();

				switch(msg.what)
				{
				case ID_COMMAND_REQUEST_QUERY:
					// Any exception from the cast or the service call is swallowed. That one query
					// is left without a reply, and the handler keeps running for later messages.
					try
					{
						// Login is checked again here, because messages can be handled after the
						// session state has changed since JoinToService posted them.
						if(a_main_service != null && a_main_service.GetUserLoginStatus())
						{
							// msg.obj is the three-element list from GenerateQueryCommand: date,
							// period list, and code. It is passed with a_message as the callback
							// object for the reply.
							ArrayList<String> al = (ArrayList<String>)msg.obj;
							a_main_service.RequestQuery(a_message, 16, al);
						}
					}
					catch(Exception e)
					{
					}
					break;
				// Messages with other what values go to the base Handler, whose default
				// handleMessage does nothing.
				default:
					super.handleMessage(msg);
					break;
				}
			}
		}

		/**
		 * Wraps the list as the obj of an ID_COMMAND_REQUEST_QUERY message. Because the handler
		 * runs on the main looper, the service call happens on the main thread even when this is
		 * called from JoinToService.
		 */
		public void RequestQuery(ArrayList<String> p)
		{
			sendMessage(obtainMessage(ID_COMMAND_REQUEST_QUERY, p));
		}
	}

	/**
	 * Built on the main looper, so requests posted from the background thread are handled one at a
	 * time, in posting order.
	 */
	private CommandHandler a_command_handler = new CommandHandler(Looper.getMainLooper());

	/**
	 * Callback object passed with every query; the service's replies come in through
	 * MessageCallback.
	 */
	private adMessageService a_message = new adMessageService.Stub()
	{
		@Override
		public void MessageCallback(List<String> Message) throws RemoteException
		{
			// The list is cast to ArrayList, so the caller must deliver an ArrayList instance, or
			// the cast throws a ClassCastException here.
			a_message_handler.PostMessage((ArrayList<String>)Message);
		}
	};

	/**
	 * Written both by the JoinToService thread and by CommandHandler on the main thread. Both take
	 * it from the activity's GetMainService.
	 */
	private adMainService a_main_service;

	/**
	 * Fixed window id that onStart hands to KeepFragment together with the fragment id.
	 */
	@Override
	protected int GetWindowID() {return 35651655;}

	/**
	 * Cache of the 6M and 1Y values per code, used to redraw the time column when the spinner
	 * changes. An entry appears on the first 6M or 1Y reply for a code.
	 */
	private ArrayList<MYData> a_my_list = new ArrayList<MYData>();
	/**
	 * Per-sector cache of all six periods. It holds entries in first-reply order until a header
	 * click sorts it, and DisplaySectorData draws the rows from it.
	 */
	private ArrayList<SectorData> a_sector_list = new ArrayList<SectorData>();
	/**
	 * Flips on repeated clicks of the same header and is reset to false on a new column.
	 * adComparator reads it live during every sort.
	 */
	private boolean a_sort_mode = false;
	/**
	 * Last sort column, from 0 to 6. It is also the fallback in onClick when the time header maps
	 * to no column.
	 */
	private int a_last_col = 0;

	// Header click: pick the sort column, toggling the order when the same column is clicked again
	private View.OnClickListener a_click = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Starts from the previous column. If the time header matches no a_pos case, cid keeps
			// that column, which counts as a repeat click below and flips the order.
			int cid = a_last_col;
			switch(v.getId())
			{
			case R.id.TV_RIPL_HSCT:
				cid = 0;
				break;
			case R.id.TV_RIPL_HTDY:
				cid = 1;
				break;
			case R.id.TV_RIPL_H1W:
				cid = 2;
				break;
			case R.id.TV_RIPL_H1M:
				cid = 3;
				break;
			case R.id.TV_RIPL_H3M:
				cid = 4;
				break;
			// The time header sorts by 6M (column 5) or 1Y (column 6), whichever the spinner
			// position makes the column show.
			case R.id.TV_RIPL_HTIME:
				if(a_pos == 0)
					cid = 5;
				else if(a_pos == 1)
					cid = 6;
				break;
			// Clicks from any other view change neither the column nor the order.
			default:
				return;
			}

			// Example: clicking 1W twice after sorting by sector gives cid 2 both times. The first
			// click sets false, which puts the largest 1W value first; the second sets true, which
			// puts the smallest first.
			if(a_last_col != cid)
				a_sort_mode = false;
			else
				a_sort_mode = !a_sort_mode;

			a_last_col = cid;
			// Sorts a_sector_list in place and redraws. Labels are reassigned by position, so row
			// i then shows whichever sector sits at list index i.
			SortingSectorData(a_last_col);
		}
	};

	/**
	 * One comparator per sort column, matching the cases in SortingSectorData. They share the
	 * fragment's a_sort_mode, so none of them holds a direction of its own.
	 */
	private adComparator a_sct_comp = new adComparator(0);
	private adComparator a_1d_comp = new adComparator(1);
	private adComparator a_1w_comp = new adComparator(2);
	private adComparator a_1m_comp = new adComparator(3);
	private adComparator a_3m_comp = new adComparator(4);
	private adComparator a_6m_comp = new adComparator(5);
	private adComparator a_1y_comp = new adComparator(6);

	/**
	 * Position 0 selects 6M and position 1 selects 1Y, for the time column of both tables and for
	 * sorting by the time header.
	 */
	private AdapterView.OnItemSelectedListener a_item_click = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			if(a_time != null)
			{
				if(a_htime != null)
				{
					// Positions other than 0 and 1 leave the header text as it was, while a_pos
					// still takes the new value below.
					switch(position)
					{
					case 0:
						a_htime.setText("6-M");
						break;
					case 1:
						a_htime.setText("1-Y");
						break;
					}
				}

				// Must be set before DisplayMYData, which reads a_pos to choose between the 6M and
				// 1Y values. DisplaySectorData then redraws the sector rows in their sorted order.
				a_pos = position;
				DisplayMYData();
				DisplaySectorData();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	};

	/**
	 * Local date as year-MM-dd, sent as the first element of every query. onCreateView sets it,
	 * and it runs before onStart, so the value exists before JoinToService uses it.
	 */
	private String a_today;

	/**
	 * Inflates the layout, wires the spinner and the six header labels to their listeners, caches
	 * the index and sector labels, and computes a_today. No data is requested here; that starts in
	 * onStart.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The container argument is not used; the view is inflated with a null parent.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.relative_index_performance_layout, null);

		// The fragment itself is passed as the touch listener, so adBaseFragment's type must
		// provide View.OnTouchListener.
		LinearLayout ll = (LinearLayout)view.findViewById(R.id.LL_RIPL_MAIN);
		if(ll != null)
			ll.setOnTouchListener(this);

		InitMenuBar(view, R.id.VS_RIPL_DEFAULT_MENU);

		// Spinner entries come from R.array.s_rip_time. The rest of the code relies on positions 0
		// and 1 being the choices shown as 6-M and 1-Y on the time header.
		ArrayAdapter<CharSequence> aa = ArrayAdapter.createFromResource(getActivity(), R.array.s_rip_time, android.R.layout.simple_spinner_item);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// These null checks guard only the listener wiring. The label writes later on still
		// require every label to be present.
		a_time = (Spinner)view.findViewById(R.id.S_RIPL_TIME);
		if(a_time != null)
		{
			a_time.setAdapter(aa);
			a_time.setOnItemSelectedListener(a_item_click);
		}

		a_hsct = (TextView)view.findViewById(R.id.TV_RIPL_HSCT);
		if(a_hsct != null)
			a_hsct.setOnClickListener(a_click);

		a_htdy = (TextView)view.findViewById(R.id.TV_RIPL_HTDY);
		if(a_htdy != null)
			a_htdy.setOnClickListener(a_click);

		a_h1w = (TextView)view.findViewById(R.id.TV_RIPL_H1W);
		if(a_h1w != null)
			a_h1w.setOnClickListener(a_click);

		a_h1m = (TextView)view.findViewById(R.id.TV_RIPL_H1M);
		if(a_h1m != null)
			a_h1m.setOnClickListener(a_click);

		a_h3m = (TextView)view.findViewById(R.id.TV_RIPL_H3M);
		if(a_h3m != null)
			a_h3m.setOnClickListener(a_click);

		a_htime = (TextView)view.findViewById(R.id.TV_RIPL_HTIME);
		if(a_htime != null)
			a_htime.setOnClickListener(a_click);

		// Index labels for today, 1W, 1M, 3M and the time column. They get no listeners and are
		// written by ProcessTransactionSummaryQuery and DisplayMYData.
		a_jci_tdy = (TextView)view.findViewById(R.id.TV_RIPL_JCI_TDY);
		a_jci_1w = (TextView)view.findViewById(R.id.TV_RIPL_JCI_1W);
		a_jci_1m = (TextView)view.findViewById(R.id.TV_RIPL_JCI_1M);
		a_jci_3m = (TextView)view.findViewById(R.id.TV_RIPL_JCI_3M);
		a_jci_time = (TextView)view.findViewById(R.id.TV_RIPL_JCI_TIME);

		a_lq45_tdy = (TextView)view.findViewById(R.id.TV_RIPL_LQ45_TDY);
		a_lq45_1w = (TextView)view.findViewById(R.id.TV_RIPL_LQ45_1W);
		a_lq45_1m = (TextView)view.findViewById(R.id.TV_RIPL_LQ45_1M);
		a_lq45_3m = (TextView)view.findViewById(R.id.TV_RIPL_LQ45_3M);
		a_lq45_time = (TextView)view.findViewById(R.id.TV_RIPL_LQ45_TIME);

		a_jii_tdy = (TextView)view.findViewById(R.id.TV_RIPL_JII_TDY);
		a_jii_1w = (TextView)view.findViewById(R.id.TV_RIPL_JII_1W);
		a_jii_1m = (TextView)view.findViewById(R.id.TV_RIPL_JII_1M);
		a_jii_3m = (TextView)view.findViewById(R.id.TV_RIPL_JII_3M);
		a_jii_time = (TextView)view.findViewById(R.id.TV_RIPL_JII_TIME);

		a_k100_tdy = (TextView)view.findViewById(R.id.TV_RIPL_KOMPAS100_TDY);
		a_k100_1w = (TextView)view.findViewById(R.id.TV_RIPL_KOMPAS100_1W);
		a_k100_1m = (TextView)view.findViewById(R.id.TV_RIPL_KOMPAS100_1M);
		a_k100_3m = (TextView)view.findViewById(R.id.TV_RIPL_KOMPAS100_3M);
		a_k100_time = (TextView)view.findViewById(R.id.TV_RIPL_KOMPAS100_TIME);

		// Fills a_ts row by row: i is the row and j the column (0 name, 1 today, 2 1W, 3 1M, 4 3M,
		// 5 time). The row order here fixes which sector ProcessTransactionSummaryQuery and
		// DisplayMYData write into which row.
		int i = 0, j = 0;
		TextView ts = (TextView)view.findViewById(R.id.TV_RIPL_AGRI_CODE);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_AGRI_TDY);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_AGRI_1W);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_AGRI_1M);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_AGRI_3M);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_AGRI_TIME);
		if(ts != null)
			a_ts[i][j] = ts;

		// Each block resets j to 0 and advances i. After ten blocks i is 9, the last row index
		// allowed by MAX_ROW.
		i++;
		j = 0;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_MINING_CODE);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_MINING_TDY);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_MINING_1W);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_MINING_1M);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_MINING_3M);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_MINING_TIME);
		if(ts != null)
			a_ts[i][j] = ts;

		i++;
		j = 0;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_PROPERTY_CODE);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_PROPERTY_TDY);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_PROPERTY_1W);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_PROPERTY_1M);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_PROPERTY_3M);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_PROPERTY_TIME);
		if(ts != null)
			a_ts[i][j] = ts;

		i++;
		j = 0;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_INFRASTRUC_CODE);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_INFRASTRUC_TDY);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_INFRASTRUC_1W);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_INFRASTRUC_1M);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_INFRASTRUC_3M);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_INFRASTRUC_TIME);
		if(ts != null)
			a_ts[i][j] = ts;

		i++;
		j = 0;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_FINANCE_CODE);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_FINANCE_TDY);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_FINANCE_1W);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_FINANCE_1M);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_FINANCE_3M);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_FINANCE_TIME);
		if(ts != null)
			a_ts[i][j] = ts;

		i++;
		j = 0;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_TRADE_CODE);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_TRADE_TDY);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_TRADE_1W);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_TRADE_1M);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_TRADE_3M);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_TRADE_TIME);
		if(ts != null)
			a_ts[i][j] = ts;

		i++;
		j = 0;
		// Row 6 uses MANUFACTURE view ids while the data code is MANUFACTUR; the data reaches the
		// row by its index, not by the id name.
		ts = (TextView)view.findViewById(R.id.TV_RIPL_MANUFACTURE_CODE);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_MANUFACTURE_TDY);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_MANUFACTURE_1W);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_MANUFACTURE_1M);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_MANUFACTURE_3M);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_MANUFACTURE_TIME);
		if(ts != null)
			a_ts[i][j] = ts;

		i++;
		j = 0;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_CONSUMER_CODE);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_CONSUMER_TDY);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_CONSUMER_1W);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_CONSUMER_1M);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_CONSUMER_3M);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_CONSUMER_TIME);
		if(ts != null)
			a_ts[i][j] = ts;

		i++;
		j = 0;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_BASIC_IND_CODE);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_BASIC_IND_TDY);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_BASIC_IND_1W);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_BASIC_IND_1M);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_BASIC_IND_3M);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_BASIC_IND_TIME);
		if(ts != null)
			a_ts[i][j] = ts;

		i++;
		j = 0;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_MISC_IND_CODE);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_MISC_IND_TDY);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_MISC_IND_1W);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_MISC_IND_1M);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_MISC_IND_3M);
		if(ts != null)
			a_ts[i][j] = ts;
		j++;
		ts = (TextView)view.findViewById(R.id.TV_RIPL_MISC_IND_TIME);
		if(ts != null)
			a_ts[i][j] = ts;

		Calendar c0 = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the +1. For a month index of 2 and day 5, this gives
		// 03 and 05.
		int m = c0.get(Calendar.MONTH)+1;
		int d = c0.get(Calendar.DATE);

		String sm, sd;

		// Pads to two digits: 9 becomes 09, and 12 stays 12.
		if(m < 10)
			sm = "0" + m;
		else
			sm = String.valueOf(m);

		if(d < 10)
			sd = "0" + d;
		else
			sd = String.valueOf(d);

		// The year is appended as returned, without padding.
		a_today = c0.get(Calendar.YEAR) + "-" + sm + "-" + sd;

		return(view);
	}

	/**
	 * Every start launches a fresh JoinToService thread, which reloads all data through
	 * GenerateQueryCommand once the service and login are ready. The fragment is then registered
	 * with KeepFragment under its fragment and window ids.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		JoinToService jts = new JoinToService();
		jts.start();

		KeepFragment(this, GetFragmentID(), GetWindowID());
	}

	/**
	 * Unregisters with RemoveFragment before the superclass call. A JoinToService thread started
	 * in onStart is not stopped here and can still post queries.
	 */
	@Override
	public void onStop()
	{
		RemoveFragment(GetFragmentID());

		super.onStop();
	}

	// Waits for the service and a logged-in user, then sends the summary queries
	private class JoinToService extends Thread
	{
		/**
		 * Runs in two phases: about 121 one-second waits for GetServiceStatus, then up to 120
		 * two-second polls of GetUserLoginStatus, then a single GenerateQueryCommand.
		 */
		@Override
		public void run()
		{
			int jdx = 0;
			boolean ext_flag = false;

			adBaseActivity act;
			// Leaves the loop once the service is up or the fragment has no activity. getActivity
			// is read again on every pass because the fragment can be detached while the thread
			// sleeps.
			while((act = (adBaseActivity)getActivity()) != null && act.GetServiceStatus() == false)
			{
				if(ext_flag) return;
				// jdx is tested before sleeping, so sleeps run for jdx 0 to 120, 121 in all,
				// before the break. Execution then continues even if the service is still not
				// ready.
				if(jdx > 120) break;

				try
				{
					sleep(1000);
					jdx++;
				}
				catch(Exception e)
				{
				}
			}

			// Detached during the wait, so there is nothing to query for.
			if((act = (adBaseActivity)getActivity()) == null) return;
			// May be null if the service did not come up in time; in that case nothing is sent.
			a_main_service = act.GetMainService();
			if(a_main_service != null)
			{
				try
				{
					boolean is_login = false;

					// Reset so that the login wait gets its own count, separate from the service
					// wait.
					jdx = 0;

					// Login is checked before every sleep, so a user who is already logged in gets
					// queries without delay. With 120 polls two seconds apart, the wait ends after
					// about 240 seconds.
					while(true)
					{
						is_login = a_main_service.GetUserLoginStatus();
						if(is_login) break;

						// Stops when the application's exit_flag is set. Exceptions in this loop,
						// including RemoteException from the service, end the thread through the
						// catch below.
						if(((adMainApplication)getActivity().getApplication()).exit_flag) return;

						sleep(2000);
						// Pre-increment: the 120th sleep brings jdx to 120 and returns without
						// querying.
						if(++jdx >= 120) return;
					}

					// The loop ends normally only through the login break, so this test holds
					// whenever it is reached.
					if(is_login)
						GenerateQueryCommand();
				}
				catch(Exception e)
				{
				}
			}
		}
	}

	/**
	 * Clears both caches, then posts fourteen requests to a_command_handler: four index codes and
	 * ten sectors. Each request is a fresh list of date, period list and code, because the queued
	 * message keeps a reference to its list until it is handled.
	 */
	private void GenerateQueryCommand()
	{
		// Clearing first keeps entries from an earlier start from mixing with the replies to this
		// round.
		a_my_list.clear();
		a_sector_list.clear();

		ArrayList<String> al = new ArrayList<String>();
		al.add(0, a_today);
		// Six periods in one semicolon-separated string. ProcessTransactionSummaryQuery recognises
		// these six type codes in the reply STYPE field and ignores any others.
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		al.add(2, "COMPOSITE");
		a_command_handler.RequestQuery(al);

		al = new ArrayList<String>();
		al.add(0, a_today);
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		al.add(2, "LQ45");
		a_command_handler.RequestQuery(al);

		al = new ArrayList<String>();
		al.add(0, a_today);
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		al.add(2, "JII");
		a_command_handler.RequestQuery(al);

		al = new ArrayList<String>();
		al.add(0, a_today);
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		al.add(2, "KOMPAS100");
		a_command_handler.RequestQuery(al);

		al = new ArrayList<String>();
		al.add(0, a_today);
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		// Sector requests follow the row order of a_ts (SECTOR indexes 0, 1, 5, 6, 7, 8, 9, 4, 2,
		// 3), not the order of SECTOR itself.
		al.add(2, SECTOR[0]);
		a_command_handler.RequestQuery(al);

		al = new ArrayList<String>();
		al.add(0, a_today);
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		al.add(2, SECTOR[1]);
		a_command_handler.RequestQuery(al);

		al = new ArrayList<String>();
		al.add(0, a_today);
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		al.add(2, SECTOR[5]);
		a_command_handler.RequestQuery(al);

		al = new ArrayList<String>();
		al.add(0, a_today);
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		al.add(2, SECTOR[6]);
		a_command_handler.RequestQuery(al);

		al = new ArrayList<String>();
		al.add(0, a_today);
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		al.add(2, SECTOR[7]);
		a_command_handler.RequestQuery(al);

		al = new ArrayList<String>();
		al.add(0, a_today);
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		al.add(2, SECTOR[8]);
		a_command_handler.RequestQuery(al);

		al = new ArrayList<String>();
		al.add(0, a_today);
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		al.add(2, SECTOR[9]);
		a_command_handler.RequestQuery(al);

		al = new ArrayList<String>();
		al.add(0, a_today);
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		al.add(2, SECTOR[4]);
		a_command_handler.RequestQuery(al);

		al = new ArrayList<String>();
		al.add(0, a_today);
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		al.add(2, SECTOR[2]);
		a_command_handler.RequestQuery(al);

		al = new ArrayList<String>();
		al.add(0, a_today);
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		al.add(2, SECTOR[3]);
		a_command_handler.RequestQuery(al);
	}

	/**
	 * Filters incoming records. A 'G' header with more than four fields and the matching command
	 * character goes to ProcessTransactionSummaryQuery; every other record is ignored here.
	 */
	@Override
	protected void BroadcastMessage(ArrayList<String> p)
	{
		char ch;

		// An empty list is ignored; otherwise the first character of the header field selects the
		// record kind.
		if(p.size() >= 1)
		{
			ch = p.get(adLiveNewsRecord.RECORD_TYPE_HEADER).charAt(0);
			switch(ch)
			{
			case 'G':
				// Transaction summary query reply
				if(p.size() > 4 && p.get(adQueryBody.CMD).charAt(0) == '\u009d')
					ProcessTransactionSummaryQuery(p);
				break;
			}
		}
	}

	/**
	 * Handles one reply for one code and one period type: it computes the percent change and
	 * colour, caches them, and writes the matching label. Replies may arrive in any order. The
	 * time column is written only when the reply's type matches the spinner position, while the
	 * cache keeps both 6M and 1Y for later switches.
	 */
	private void ProcessTransactionSummaryQuery(ArrayList<String> p)
	{
		// Records shorter than adTransactionSummaryRecord.LENGTH are dropped with no effect on
		// labels or caches.
		if(p.size() >= adTransactionSummaryRecord.LENGTH)
		{
			String code, type;
			float pchg = 0.0F;
			float prev = 0, last = 0, gap = 0;
			// Colour for unchanged; replaced by the up or down colour below
			int fg = -870393;

			code = p.get(adTransactionSummaryRecord.CODE);
			type = p.get(adTransactionSummaryRecord.STYPE);

			// If either parse fails, gap and pchg stay 0, so the label shows 0 in the unchanged
			// colour.
			try
			{
				prev = Float.parseFloat(p.get(adTransactionSummaryRecord.PREV));
				last = Float.parseFloat(p.get(adTransactionSummaryRecord.CLOSE));

				gap = last - prev;

				// Percent change against the previous value. For example, prev 5000 and close 5100
				// give gap 100 and pchg 2.0. Both prices keep their fractions. A prev of 0 does
				// not throw here, because float division gives an infinite or NaN result instead.
				pchg = gap / prev * 100.0F;
			}
			catch(Exception e)
			{
			}

			// The colour follows the sign of gap, not of pchg. Prev 100.2 and close 100.8 count
			// as up.
			if(gap > 0)
				fg = -12995254;
			else if(gap < 0)
				fg = -1048536;

			// Every reply passes through here, sector and index alike, but AddUpdateMYData stores
			// only the 6M and 1Y types.
			AddUpdateMYData(code, type, pchg, fg);

			// Codes match without regard to case. A code that is neither one of the four indices
			// nor a SECTOR entry updates only the cache above.
			if(code.compareToIgnoreCase("COMPOSITE") == 0)
			{
				if(type.compareToIgnoreCase("0D") == 0)
				{
					a_jci_tdy.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					a_jci_tdy.setTextColor(fg);
				}
				else if(type.compareToIgnoreCase("1W") == 0)
				{
					a_jci_1w.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					a_jci_1w.setTextColor(fg);
				}
				else if(type.compareToIgnoreCase("1M") == 0)
				{
					a_jci_1m.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					a_jci_1m.setTextColor(fg);
				}
				else if(type.compareToIgnoreCase("3M") == 0)
				{
					a_jci_3m.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					a_jci_3m.setTextColor(fg);
				}
				else if(type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
				{
					// 6M reaches the time column only at spinner position 0, and 1Y only at
					// position 1. The other value is still cached for DisplayMYData.
					a_jci_time.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					a_jci_time.setTextColor(fg);
				}
				else if(type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
				{
					a_jci_time.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					a_jci_time.setTextColor(fg);
				}
			}
			else if(code.compareToIgnoreCase("LQ45") == 0)
			{
				if(type.compareToIgnoreCase("0D") == 0)
				{
					a_lq45_tdy.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					a_lq45_tdy.setTextColor(fg);
				}
				else if(type.compareToIgnoreCase("1W") == 0)
				{
					a_lq45_1w.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					a_lq45_1w.setTextColor(fg);
				}
				else if(type.compareToIgnoreCase("1M") == 0)
				{
					a_lq45_1m.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					a_lq45_1m.setTextColor(fg);
				}
				else if(type.compareToIgnoreCase("3M") == 0)
				{
					a_lq45_3m.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					a_lq45_3m.setTextColor(fg);
				}
				else if(type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
				{
					a_lq45_time.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					a_lq45_time.setTextColor(fg);
				}
				else if(type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
				{
					a_lq45_time.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					a_lq45_time.setTextColor(fg);
				}
			}
			else if(code.compareToIgnoreCase("JII") == 0)
			{
				if(type.compareToIgnoreCase("0D") == 0)
				{
					a_jii_tdy.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					a_jii_tdy.setTextColor(fg);
				}
				else if(type.compareToIgnoreCase("1W") == 0)
				{
					a_jii_1w.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					a_jii_1w.setTextColor(fg);
				}
				else if(type.compareToIgnoreCase("1M") == 0)
				{
					a_jii_1m.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					a_jii_1m.setTextColor(fg);
				}
				else if(type.compareToIgnoreCase("3M") == 0)
				{
					a_jii_3m.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					a_jii_3m.setTextColor(fg);
				}
				else if(type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
				{
					a_jii_time.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					a_jii_time.setTextColor(fg);
				}
				else if(type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
				{
					a_jii_time.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					a_jii_time.setTextColor(fg);
				}
			}
			else if(code.compareToIgnoreCase("KOMPAS100") == 0)
			{
				if(type.compareToIgnoreCase("0D") == 0)
				{
					a_k100_tdy.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					a_k100_tdy.setTextColor(fg);
				}
				else if(type.compareToIgnoreCase("1W") == 0)
				{
					a_k100_1w.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					a_k100_1w.setTextColor(fg);
				}
				else if(type.compareToIgnoreCase("1M") == 0)
				{
					a_k100_1m.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					a_k100_1m.setTextColor(fg);
				}
				else if(type.compareToIgnoreCase("3M") == 0)
				{
					a_k100_3m.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					a_k100_3m.setTextColor(fg);
				}
				else if(type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
				{
					a_k100_time.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					a_k100_time.setTextColor(fg);
				}
				else if(type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
				{
					a_k100_time.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					a_k100_time.setTextColor(fg);
				}
			}
			else
			{
				// Each sector writes into a fixed a_ts row that matches the layout order, whatever
				// order a header sort has given the rows. DisplaySectorData redraws the list order
				// on the next sort or spinner change.
				if(code.compareToIgnoreCase(SECTOR[0]) == 0)
				{
					// The name cell shows the received code in its colour from GetSectorColour.
					// This is repeated for every period reply of the sector.
					a_ts[0][0].setText(code);
					a_ts[0][0].setTextColor(GetSectorColour(code));

					// Cached before the label write, so sorting and redraws see every period
					// received so far.
					AddUpdateSectorData(code, type, pchg, fg);

					if(type.compareToIgnoreCase("0D") == 0)
					{
						a_ts[0][1].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[0][1].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1W") == 0)
					{
						a_ts[0][2].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[0][2].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1M") == 0)
					{
						a_ts[0][3].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[0][3].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("3M") == 0)
					{
						a_ts[0][4].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[0][4].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
					{
						a_ts[0][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[0][5].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
					{
						a_ts[0][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[0][5].setTextColor(fg);
					}
				}
				else if(code.compareToIgnoreCase(SECTOR[1]) == 0)
				{
					a_ts[1][0].setText(code);
					a_ts[1][0].setTextColor(GetSectorColour(code));

					AddUpdateSectorData(code, type, pchg, fg);

					if(type.compareToIgnoreCase("0D") == 0)
					{
						a_ts[1][1].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[1][1].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1W") == 0)
					{
						a_ts[1][2].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[1][2].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1M") == 0)
					{
						a_ts[1][3].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[1][3].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("3M") == 0)
					{
						a_ts[1][4].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[1][4].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
					{
						a_ts[1][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[1][5].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
					{
						a_ts[1][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[1][5].setTextColor(fg);
					}
				}
				else if(code.compareToIgnoreCase(SECTOR[5]) == 0)
				{
					a_ts[2][0].setText(code);
					a_ts[2][0].setTextColor(GetSectorColour(code));

					AddUpdateSectorData(code, type, pchg, fg);

					if(type.compareToIgnoreCase("0D") == 0)
					{
						a_ts[2][1].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[2][1].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1W") == 0)
					{
						a_ts[2][2].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[2][2].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1M") == 0)
					{
						a_ts[2][3].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[2][3].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("3M") == 0)
					{
						a_ts[2][4].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[2][4].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
					{
						a_ts[2][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[2][5].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
					{
						a_ts[2][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[2][5].setTextColor(fg);
					}
				}
				else if(code.compareToIgnoreCase(SECTOR[6]) == 0)
				{
					a_ts[3][0].setText(code);
					a_ts[3][0].setTextColor(GetSectorColour(code));

					AddUpdateSectorData(code, type, pchg, fg);

					if(type.compareToIgnoreCase("0D") == 0)
					{
						a_ts[3][1].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[3][1].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1W") == 0)
					{
						a_ts[3][2].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[3][2].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1M") == 0)
					{
						a_ts[3][3].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[3][3].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("3M") == 0)
					{
						a_ts[3][4].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[3][4].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
					{
						a_ts[3][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[3][5].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
					{
						a_ts[3][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[3][5].setTextColor(fg);
					}
				}
				else if(code.compareToIgnoreCase(SECTOR[7]) == 0)
				{
					a_ts[4][0].setText(code);
					a_ts[4][0].setTextColor(GetSectorColour(code));

					AddUpdateSectorData(code, type, pchg, fg);

					if(type.compareToIgnoreCase("0D") == 0)
					{
						a_ts[4][1].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[4][1].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1W") == 0)
					{
						a_ts[4][2].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[4][2].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1M") == 0)
					{
						a_ts[4][3].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[4][3].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("3M") == 0)
					{
						a_ts[4][4].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[4][4].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
					{
						a_ts[4][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[4][5].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
					{
						a_ts[4][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[4][5].setTextColor(fg);
					}
				}
				else if(code.compareToIgnoreCase(SECTOR[8]) == 0)
				{
					a_ts[5][0].setText(code);
					a_ts[5][0].setTextColor(GetSectorColour(code));

					AddUpdateSectorData(code, type, pchg, fg);

					if(type.compareToIgnoreCase("0D") == 0)
					{
						a_ts[5][1].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[5][1].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1W") == 0)
					{
						a_ts[5][2].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[5][2].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1M") == 0)
					{
						a_ts[5][3].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[5][3].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("3M") == 0)
					{
						a_ts[5][4].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[5][4].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
					{
						a_ts[5][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[5][5].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
					{
						a_ts[5][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[5][5].setTextColor(fg);
					}
				}
				else if(code.compareToIgnoreCase(SECTOR[9]) == 0)
				{
					a_ts[6][0].setText(code);
					a_ts[6][0].setTextColor(GetSectorColour(code));

					AddUpdateSectorData(code, type, pchg, fg);

					if(type.compareToIgnoreCase("0D") == 0)
					{
						a_ts[6][1].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[6][1].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1W") == 0)
					{
						a_ts[6][2].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[6][2].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1M") == 0)
					{
						a_ts[6][3].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[6][3].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("3M") == 0)
					{
						a_ts[6][4].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[6][4].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
					{
						a_ts[6][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[6][5].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
					{
						a_ts[6][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[6][5].setTextColor(fg);
					}
				}
				else if(code.compareToIgnoreCase(SECTOR[4]) == 0)
				{
					a_ts[7][0].setText(code);
					a_ts[7][0].setTextColor(GetSectorColour(code));

					AddUpdateSectorData(code, type, pchg, fg);

					if(type.compareToIgnoreCase("0D") == 0)
					{
						a_ts[7][1].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[7][1].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1W") == 0)
					{
						a_ts[7][2].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[7][2].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1M") == 0)
					{
						a_ts[7][3].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[7][3].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("3M") == 0)
					{
						a_ts[7][4].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[7][4].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
					{
						a_ts[7][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[7][5].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
					{
						a_ts[7][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[7][5].setTextColor(fg);
					}
				}
				else if(code.compareToIgnoreCase(SECTOR[2]) == 0)
				{
					a_ts[8][0].setText(code);
					a_ts[8][0].setTextColor(GetSectorColour(code));

					AddUpdateSectorData(code, type, pchg, fg);

					if(type.compareToIgnoreCase("0D") == 0)
					{
						a_ts[8][1].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[8][1].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1W") == 0)
					{
						a_ts[8][2].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[8][2].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1M") == 0)
					{
						a_ts[8][3].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[8][3].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("3M") == 0)
					{
						a_ts[8][4].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[8][4].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
					{
						a_ts[8][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[8][5].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
					{
						a_ts[8][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[8][5].setTextColor(fg);
					}
				}
				else if(code.compareToIgnoreCase(SECTOR[3]) == 0)
				{
					a_ts[9][0].setText(code);
					a_ts[9][0].setTextColor(GetSectorColour(code));

					AddUpdateSectorData(code, type, pchg, fg);

					if(type.compareToIgnoreCase("0D") == 0)
					{
						a_ts[9][1].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[9][1].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1W") == 0)
					{
						a_ts[9][2].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[9][2].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1M") == 0)
					{
						a_ts[9][3].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[9][3].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("3M") == 0)
					{
						a_ts[9][4].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[9][4].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
					{
						a_ts[9][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[9][5].setTextColor(fg);
					}
					else if(type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
					{
						a_ts[9][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
						a_ts[9][5].setTextColor(fg);
					}
				}
			}
		}
	}

	/**
	 * Creates an entry on the first 6M or 1Y reply for a code and updates it afterwards. Other
	 * types neither create nor change entries, and fields not yet received stay 0, including their
	 * colour.
	 */
	private void AddUpdateMYData(String code, String type, float pchg, int fg)
	{
		int id = FindMYData(code);
		// Example: if 1Y arrives before 6M for LQ45, a new entry gets oyear and oyfg; the 6M reply
		// then finds it and fills smonth and smfg.
		if(id == -1)
		{
			if(type.compareToIgnoreCase("6M") == 0)
			{
				MYData my = new MYData();
				my.code = code;
				my.smfg = fg;
				my.smonth = pchg;
				a_my_list.add(my);
			}
			else if(type.compareToIgnoreCase("1Y") == 0)
			{
				MYData my = new MYData();
				my.code = code;
				my.oyfg = fg;
				my.oyear = pchg;
				a_my_list.add(my);
			}
		}
		else if(type.compareToIgnoreCase("6M") == 0)
		{
			a_my_list.get(id).smonth = pchg;
			a_my_list.get(id).smfg = fg;
		}
		else if(type.compareToIgnoreCase("1Y") == 0)
		{
			a_my_list.get(id).oyear = pchg;
			a_my_list.get(id).oyfg = fg;
		}
	}

	/**
	 * Linear, case-insensitive search by code. It returns the first match, or -1 when the code is
	 * absent.
	 */
	private int FindMYData(String code)
	{
		int id = -1;

		for(int i=0; i<a_my_list.size(); i++)
		{
			if(code.compareToIgnoreCase(a_my_list.get(i).code) == 0)
			{
				id = i;
				break;
			}
		}

		return(id);
	}

	/**
	 * Rewrites the time column of the index rows and the sector rows from the cache, using smonth
	 * at position 0 and oyear at position 1. Sector rows are addressed by their fixed layout row
	 * here, not by list order.
	 */
	private void DisplayMYData()
	{
		// Any other a_pos leaves every label untouched.
		switch(a_pos)
		{
		case 0:
			for(int i=0; i<a_my_list.size(); i++)
			{
				MYData my = a_my_list.get(i);
				// An entry whose 6M reply has not yet arrived shows 0 with colour 0 here.
				if(my.code.compareToIgnoreCase("COMPOSITE") == 0)
				{
					a_jci_time.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false)) + "%");
					a_jci_time.setTextColor(my.smfg);
				}
				else if(my.code.compareToIgnoreCase("LQ45") == 0)
				{
					a_lq45_time.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false)) + "%");
					a_lq45_time.setTextColor(my.smfg);
				}
				else if(my.code.compareToIgnoreCase("JII") == 0)
				{
					a_jii_time.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false)) + "%");
					a_jii_time.setTextColor(my.smfg);
				}
				else if(my.code.compareToIgnoreCase("KOMPAS100") == 0)
				{
					a_k100_time.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false)) + "%");
					a_k100_time.setTextColor(my.smfg);
				}
				else if(my.code.compareToIgnoreCase("AGRI") == 0)
				{
					// Sector names map to the same rows as in ProcessTransactionSummaryQuery and
					// onCreateView: AGRI in row 0 through MISC-IND in row 9.
					a_ts[0][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false)) + "%");
					a_ts[0][5].setTextColor(my.smfg);
				}
				else if(my.code.compareToIgnoreCase("MINING") == 0)
				{
					a_ts[1][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false)) + "%");
					a_ts[1][5].setTextColor(my.smfg);
				}
				else if(my.code.compareToIgnoreCase("PROPERTY") == 0)
				{
					a_ts[2][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false)) + "%");
					a_ts[2][5].setTextColor(my.smfg);
				}
				else if(my.code.compareToIgnoreCase("INFRASTRUC") == 0)
				{
					a_ts[3][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false)) + "%");
					a_ts[3][5].setTextColor(my.smfg);
				}
				else if(my.code.compareToIgnoreCase("FINANCE") == 0)
				{
					a_ts[4][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false)) + "%");
					a_ts[4][5].setTextColor(my.smfg);
				}
				else if(my.code.compareToIgnoreCase("TRADE") == 0)
				{
					a_ts[5][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false)) + "%");
					a_ts[5][5].setTextColor(my.smfg);
				}
				else if(my.code.compareToIgnoreCase("MANUFACTUR") == 0)
				{
					a_ts[6][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false)) + "%");
					a_ts[6][5].setTextColor(my.smfg);
				}
				else if(my.code.compareToIgnoreCase("CONSUMER") == 0)
				{
					a_ts[7][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false)) + "%");
					a_ts[7][5].setTextColor(my.smfg);
				}
				else if(my.code.compareToIgnoreCase("BASIC-IND") == 0)
				{
					a_ts[8][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false)) + "%");
					a_ts[8][5].setTextColor(my.smfg);
				}
				else if(my.code.compareToIgnoreCase("MISC-IND") == 0)
				{
					a_ts[9][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false)) + "%");
					a_ts[9][5].setTextColor(my.smfg);
				}
			}
			break;
		// Same mapping as position 0, reading oyear and oyfg instead.
		case 1:
			for(int i=0; i<a_my_list.size(); i++)
			{
				MYData my = a_my_list.get(i);
				if(my.code.compareToIgnoreCase("COMPOSITE") == 0)
				{
					a_jci_time.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false)) + "%");
					a_jci_time.setTextColor(my.oyfg);
				}
				else if(my.code.compareToIgnoreCase("LQ45") == 0)
				{
					a_lq45_time.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false)) + "%");
					a_lq45_time.setTextColor(my.oyfg);
				}
				else if(my.code.compareToIgnoreCase("JII") == 0)
				{
					a_jii_time.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false)) + "%");
					a_jii_time.setTextColor(my.oyfg);
				}
				else if(my.code.compareToIgnoreCase("KOMPAS100") == 0)
				{
					a_k100_time.setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false)) + "%");
					a_k100_time.setTextColor(my.oyfg);
				}
				else if(my.code.compareToIgnoreCase("AGRI") == 0)
				{
					a_ts[0][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false)) + "%");
					a_ts[0][5].setTextColor(my.oyfg);
				}
				else if(my.code.compareToIgnoreCase("MINING") == 0)
				{
					a_ts[1][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false)) + "%");
					a_ts[1][5].setTextColor(my.oyfg);
				}
				else if(my.code.compareToIgnoreCase("PROPERTY") == 0)
				{
					a_ts[2][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false)) + "%");
					a_ts[2][5].setTextColor(my.oyfg);
				}
				else if(my.code.compareToIgnoreCase("INFRASTRUC") == 0)
				{
					a_ts[3][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false)) + "%");
					a_ts[3][5].setTextColor(my.oyfg);
				}
				else if(my.code.compareToIgnoreCase("FINANCE") == 0)
				{
					a_ts[4][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false)) + "%");
					a_ts[4][5].setTextColor(my.oyfg);
				}
				else if(my.code.compareToIgnoreCase("TRADE") == 0)
				{
					a_ts[5][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false)) + "%");
					a_ts[5][5].setTextColor(my.oyfg);
				}
				else if(my.code.compareToIgnoreCase("MANUFACTUR") == 0)
				{
					a_ts[6][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false)) + "%");
					a_ts[6][5].setTextColor(my.oyfg);
				}
				else if(my.code.compareToIgnoreCase("CONSUMER") == 0)
				{
					a_ts[7][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false)) + "%");
					a_ts[7][5].setTextColor(my.oyfg);
				}
				else if(my.code.compareToIgnoreCase("BASIC-IND") == 0)
				{
					a_ts[8][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false)) + "%");
					a_ts[8][5].setTextColor(my.oyfg);
				}
				else if(my.code.compareToIgnoreCase("MISC-IND") == 0)
				{
					a_ts[9][5].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false)) + "%");
					a_ts[9][5].setTextColor(my.oyfg);
				}
			}
			break;
		}
	}

	/**
	 * Works like AddUpdateMYData, but for all six periods. A sector's list position is set by its
	 * first recognised reply, and rows show that order until a sort.
	 */
	private void AddUpdateSectorData(String sector, String type, float pchg, int fg)
	{
		int id = FindSectorData(sector);
		// Example: if MINING 1W arrives first, a new entry gets oweek and owfg while the other
		// five periods stay 0; later MINING replies update that same entry.
		if(id == -1)
		{
			if(type.compareToIgnoreCase("0D") == 0)
			{
				SectorData sd = new SectorData();
				sd.sector = sector;
				sd.odfg = fg;
				sd.oday = pchg;
				a_sector_list.add(sd);
			}
			else if(type.compareToIgnoreCase("1W") == 0)
			{
				SectorData sd = new SectorData();
				sd.sector = sector;
				sd.owfg = fg;
				sd.oweek = pchg;
				a_sector_list.add(sd);
			}
			else if(type.compareToIgnoreCase("1M") == 0)
			{
				SectorData sd = new SectorData();
				sd.sector = sector;
				sd.omfg = fg;
				sd.omonth = pchg;
				a_sector_list.add(sd);
			}
			else if(type.compareToIgnoreCase("3M") == 0)
			{
				SectorData sd = new SectorData();
				sd.sector = sector;
				sd.tmfg = fg;
				sd.tmonth = pchg;
				a_sector_list.add(sd);
			}
			else if(type.compareToIgnoreCase("6M") == 0)
			{
				SectorData sd = new SectorData();
				sd.sector = sector;
				sd.smfg = fg;
				sd.smonth = pchg;
				a_sector_list.add(sd);
			}
			else if(type.compareToIgnoreCase("1Y") == 0)
			{
				SectorData sd = new SectorData();
				sd.sector = sector;
				sd.oyfg = fg;
				sd.oyear = pchg;
				a_sector_list.add(sd);
			}
		}
		else if(type.compareToIgnoreCase("0D") == 0)
		{
			// For an existing entry, only the field pair of this type changes; an unknown type
			// changes nothing.
			a_sector_list.get(id).oday = pchg;
			a_sector_list.get(id).odfg = fg;
		}
		else if(type.compareToIgnoreCase("1W") == 0)
		{
			a_sector_list.get(id).oweek = pchg;
			a_sector_list.get(id).owfg = fg;
		}
		else if(type.compareToIgnoreCase("1M") == 0)
		{
			a_sector_list.get(id).omonth = pchg;
			a_sector_list.get(id).omfg = fg;
		}
		else if(type.compareToIgnoreCase("3M") == 0)
		{
			a_sector_list.get(id).tmonth = pchg;
			a_sector_list.get(id).tmfg = fg;
		}
		else if(type.compareToIgnoreCase("6M") == 0)
		{
			a_sector_list.get(id).smonth = pchg;
			a_sector_list.get(id).smfg = fg;
		}
		else if(type.compareToIgnoreCase("1Y") == 0)
		{
			a_sector_list.get(id).oyear = pchg;
			a_sector_list.get(id).oyfg = fg;
		}
	}

	/**
	 * Same search as FindMYData, over sector names.
	 */
	private int FindSectorData(String code)
	{
		int id = -1;

		for(int i=0; i<a_sector_list.size(); i++)
		{
			if(code.compareToIgnoreCase(a_sector_list.get(i).sector) == 0)
			{
				id = i;
				break;
			}
		}

		return(id);
	}

	// Orders sectors by the given column; a_sort_mode selects ascending, otherwise descending
	private class adComparator implements Comparator
	{
		/**
		 * Column index from 0 to 6, fixed at construction. Any other value makes every pair
		 * compare equal.
		 */
		private int col = 0;

		public adComparator(int c)
		{
			col = c;
		}

		/**
		 * Casts both arguments to SectorData, so the list must hold only SectorData. Equal values
		 * return 0, and Collections.sort is stable, so ties keep their current row order. Because
		 * floats compare with > and <, a NaN compares equal to every value.
		 */
		@Override
		public int compare(Object o1, Object o2)
		{
			int result = 0;
			SectorData t1 = (SectorData)o1;
			SectorData t2 = (SectorData)o2;

			switch(col)
			{
			// For names the roles are reversed relative to the numeric columns: a_sort_mode false
			// gives A to Z, and true gives Z to A.
			case 0:
				if(a_sort_mode)
					result = t2.sector.compareToIgnoreCase(t1.sector);
				else
					result = t1.sector.compareToIgnoreCase(t2.sector);
				break;
			case 1:
				// Example with oday values 1.5, -0.3 and 2.0: true gives -0.3, 1.5, 2.0, and false
				// gives 2.0, 1.5, -0.3.
				if(a_sort_mode)
				{
					if(t1.oday > t2.oday)
						result = 1;
					else if(t1.oday < t2.oday)
						result = -1;
				}
				else
				{
					if(t2.oday > t1.oday)
						result = 1;
					else if(t2.oday < t1.oday)
						result = -1;
				}
				break;
			case 2:
				if(a_sort_mode)
				{
					if(t1.oweek > t2.oweek)
						result = 1;
					else if(t1.oweek < t2.oweek)
						result = -1;
				}
				else
				{
					if(t2.oweek > t1.oweek)
						result = 1;
					else if(t2.oweek < t1.oweek)
						result = -1;
				}
				break;
			case 3:
				if(a_sort_mode)
				{
					if(t1.omonth > t2.omonth)
						result = 1;
					else if(t1.omonth < t2.omonth)
						result = -1;
				}
				else
				{
					if(t2.omonth > t1.omonth)
						result = 1;
					else if(t2.omonth < t1.omonth)
						result = -1;
				}
				break;
			case 4:
				if(a_sort_mode)
				{
					if(t1.tmonth > t2.tmonth)
						result = 1;
					else if(t1.tmonth < t2.tmonth)
						result = -1;
				}
				else
				{
					if(t2.tmonth > t1.tmonth)
						result = 1;
					else if(t2.tmonth < t1.tmonth)
						result = -1;
				}
				break;
			// Column 5 uses the 6M value and column 6 the 1Y value, as chosen by the time header
			// in onClick.
			case 5:
				if(a_sort_mode)
				{
					if(t1.smonth > t2.smonth)
						result = 1;
					else if(t1.smonth < t2.smonth)
						result = -1;
				}
				else
				{
					if(t2.smonth > t1.smonth)
						result = 1;
					else if(t2.smonth < t1.smonth)
						result = -1;
				}
				break;
			case 6:
				if(a_sort_mode)
				{
					if(t1.oyear > t2.oyear)
						result = 1;
					else if(t1.oyear < t2.oyear)
						result = -1;
				}
				else
				{
					if(t2.oyear > t1.oyear)
						result = 1;
					else if(t2.oyear < t1.oyear)
						result = -1;
				}
				break;
			}
			return(result);
		}
	}

	/**
	 * Picks the comparator for the column and sorts in place. An unknown column returns before
	 * redrawing, so the rows stay as they were.
	 */
	private void SortingSectorData(int col)
	{
		switch(col)
		{
		case 0:
			Collections.sort(a_sector_list, a_sct_comp);
			break;
		case 1:
			Collections.sort(a_sector_list, a_1d_comp);
			break;
		case 2:
			Collections.sort(a_sector_list, a_1w_comp);
			break;
		case 3:
			Collections.sort(a_sector_list, a_1m_comp);
			break;
		case 4:
			Collections.sort(a_sector_list, a_3m_comp);
			break;
		case 5:
			Collections.sort(a_sector_list, a_6m_comp);
			break;
		case 6:
			Collections.sort(a_sector_list, a_1y_comp);
			break;
		default:
			return;
		}
		// Without this redraw, the list order would change while the labels kept the old order.
		DisplaySectorData();
	}

	/**
	 * Writes row i from list entry i, for up to MAX_ROW rows; rows past the list size keep their
	 * earlier text. Column 5 follows a_pos: 6M at 0, 1Y at 1, and no change for any other value.
	 */
	private void DisplaySectorData()
	{
		for(int i=0; i<MAX_ROW; i++)
		{
			int j = 0;
			// AddUpdateSectorData is called only from the ten sector branches, and lookups ignore
			// case, so the list holds at most ten entries and every one fits a row.
			if(i < a_sector_list.size())
			{
				String s = a_sector_list.get(i).sector;
				a_ts[i][j].setText(s);

				int fg = GetSectorColour(s);
				// j++ after each colour write moves to the next cell. The name colour comes from
				// GetSectorColour, not from the sign of a change.
				a_ts[i][j++].setTextColor(fg);

				float pchg = a_sector_list.get(i).oday;
				a_ts[i][j].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
				fg = a_sector_list.get(i).odfg;
				a_ts[i][j++].setTextColor(fg);

				pchg = a_sector_list.get(i).oweek;
				a_ts[i][j].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
				fg = a_sector_list.get(i).owfg;
				a_ts[i][j++].setTextColor(fg);

				pchg = a_sector_list.get(i).omonth;
				a_ts[i][j].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
				fg = a_sector_list.get(i).omfg;
				a_ts[i][j++].setTextColor(fg);

				pchg = a_sector_list.get(i).tmonth;
				a_ts[i][j].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
				fg = a_sector_list.get(i).tmfg;
				a_ts[i][j++].setTextColor(fg);

				if(a_pos == 0)
				{
					pchg = a_sector_list.get(i).smonth;
					a_ts[i][j].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					fg = a_sector_list.get(i).smfg;
					a_ts[i][j++].setTextColor(fg);
				}
				else if(a_pos == 1)
				{
					pchg = a_sector_list.get(i).oyear;
					a_ts[i][j].setText(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false)) + "%");
					fg = a_sector_list.get(i).oyfg;
					a_ts[i][j].setTextColor(fg);
				}
			}
		}
	}

	/**
	 * Time-column cache per code: smonth and smfg hold the 6M change and colour, and oyear and
	 * oyfg hold the 1Y ones. All default to 0.
	 */
	private class MYData
	{
		String code = "";
		int smfg = 0, oyfg = 0;
		float smonth = 0.0F, oyear = 0.0F;
	}

	/**
	 * Sector cache row with one change and one colour per period (0D, 1W, 1M, 3M, 6M, 1Y, in field
	 * order). All stay 0 until a reply sets them.
	 */
	private class SectorData
	{
		String sector = "";
		int odfg = 0, owfg = 0, omfg = 0, tmfg = 0, smfg = 0, oyfg = 0;
		float oday = 0.0F, oweek = 0.0F, omonth = 0.0F, tmonth = 0.0F, smonth = 0.0F, oyear = 0.0F;
	}

	// Sector name colours, in the same order as SECTOR
	private final int[] COLOUR =
	{
		0xFFCCFFCC,
		0xFFFFC8FF,
		0xFFFF0000,
		0xFFFF00FF,
		0xFFFFFF00,
		0xFFFFFFFF,
		0xFF00FF00,
		0xFF4496FF,
		0xFFF98C3B,
		0xFFC8C8C8,
	};

	/**
	 * Sector codes sent in queries and matched against reply codes. Index i also selects
	 * COLOUR[i], and this order differs from the display rows.
	 */
	private final String[] SECTOR =
	{
		"AGRI",
		"MINING",
		"BASIC-IND",
		"MISC-IND",
		"CONSUMER",
		"PROPERTY",
		"INFRASTRUC",
		"FINANCE",
		"TRADE",
		"MANUFACTUR",
	};

	/**
	 * Case-insensitive lookup of the name in SECTOR. It returns the colour at the same index, or
	 * -1 when the name is not there.
	 */
	private int GetSectorColour(String s)
	{
		int result = -1;

		for(int i=0; i<SECTOR.length; i++)
		{
			if(SECTOR[i].compareToIgnoreCase(s) == 0)
			{
				result = COLOUR[i];
				break;
			}
		}

		return(result);
	}
}
