/*
 * Shows percentage changes for four index codes and ten sector codes over six periods in a fixed
 * table, and lets the user re-sort the sector rows. onStart launches JoinToService, which waits
 * for the main service and a logged-in user; GenerateQueryCommand then queues fourteen queries
 * through CommandHandler, which passes them to the service with a_message as the reply target.
 * Matching records given to BroadcastMessage go to ProcessTransactionSummaryQuery, which derives
 * the change from PREV and CLOSE, paints the cell and stores the figure in a_my_list and
 * a_sector_list. The spinner's a_pos and the header state a_sort_mode and a_last_col drive redraws
 * and sorting.
 */
package ipot.android.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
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

/**
 * Rows of a_ts are the sector rows; the four index rows use their own named fields. GetWindowID
 * and BroadcastMessage override hooks of adBaseActivity, and the menu bar and touch handling are
 * inherited from it as well.
 */
public class adRIPerformance extends adBaseActivity
{
	/**
	 * Chooses the period of the last column; its position becomes a_pos in a_item_click.
	 */
	private Spinner a_time;
	/**
	 * Column headers. All six get a_click, so a tap sorts the sector rows; a_htime also shows the
	 * label of the period the spinner picked.
	 */
	private TextView a_hsct, a_htdy, a_h1w, a_h1m, a_h3m, a_htime;
	/**
	 * Cells of the four index rows, one field per period. ProcessTransactionSummaryQuery and
	 * DisplayMYData write them directly and they are not part of a_ts, so header sorting never
	 * moves them.
	 */
	private TextView a_jci_tdy, a_jci_1w, a_jci_1m, a_jci_3m, a_jci_time;
	private TextView a_lq45_tdy, a_lq45_1w, a_lq45_1m, a_lq45_3m, a_lq45_time;
	private TextView a_jii_tdy, a_jii_1w, a_jii_1m, a_jii_3m, a_jii_time;
	private TextView a_k100_tdy, a_k100_1w, a_k100_1m, a_k100_3m, a_k100_time;
	/**
	 * Spinner position: 0 makes the last column show 6M figures and 1 makes it show 1Y.
	 * DisplaySectorData, DisplayMYData, ProcessTransactionSummaryQuery and a_click all branch on
	 * it, and any other value makes them leave the last column alone.
	 */
	private int a_pos = 0;
	/**
	 * Runs on each spinner selection: relabels the time header, records the new position and
	 * redraws the last column from stored data, without sending new queries.
	 */
	private AdapterView.OnItemSelectedListener a_item_click = new AdapterView.OnItemSelectedListener()
	{
		public void onItemSelected(AdapterView<?> av, View v, int pos, long id)
		{
			if (a_time != null)
			{
				// a_htime is null only when its view is missing from the layout; the position is
				// still recorded and the table redrawn.
				if (a_htime != null)
				{
					// Positions other than 0 and 1 keep the old header label, though a_pos still
					// takes the new value below.
					switch (pos)
					{
						case 0:
							a_htime.setText("6-M");
							break;
						case 1:
							a_htime.setText("1-Y");
							break;
					}
				}
				// a_pos must be set before the redraw, since both display methods read it to pick
				// between the 6M and 1Y fields.
				a_pos = pos;
				// Redraws the time column from a_my_list, then the sector rows in their sorted
				// order from a_sector_list, so each row keeps its own sector's figure.
				DisplayMYData();
				DisplaySectorData();
			}
		}

		// No state changes when the selection is cleared; a_pos keeps its last value.
		public void onNothingSelected(AdapterView<?> av)
		{
		}

	};

	/**
	 * Ten rows for the ten sector codes and six columns: code, then TDY, 1W, 1M, 3M and the
	 * switchable time column, matching the views onCreate puts into a_ts.
	 */
	private final int MAX_ROW = 10, MAX_COL = 6;
	/**
	 * Indexed [row][col]. onCreate fills it in layout order; DisplayMYData and
	 * ProcessTransactionSummaryQuery address it by that fixed order, while DisplaySectorData
	 * writes row i from a_sector_list entry i. A cell whose view was not found stays null.
	 */
	private TextView[][] a_ts = new TextView[MAX_ROW][MAX_COL];
	/**
	 * The what code of the messages CommandHandler sends to itself; handleMessage passes any other
	 * code to the base Handler.
	 */
	private final int ID_COMMAND_REQUEST_QUERY = 0x210001;
	/**
	 * Receives the lists that a_message gets back from the service.
	 */
	private adBaseActivity.MessageHandler a_message_handler = new adBaseActivity.MessageHandler();
	/**
	 * Created with the activity and given no Looper, so it binds to the thread that constructs the
	 * activity, and handleMessage runs there in the order RequestQuery queued the messages.
	 */
	private CommandHandler a_command_handler = new CommandHandler();
	/**
	 * Refreshed from GetMainService both by JoinToService and by each handled command; null means
	 * the service could not be reached.
	 */
	private adMainService a_main_service;
	/**
	 * Binder callback object handed to the service with every query. MessageCallback runs on a
	 * binder thread, so it only forwards the list to a_message_handler and touches no views
	 * itself.
	 */
	private adMessageService a_message = new adMessageService.Stub()
	{
		public void MessageCallback(List<String> list) throws RemoteException
		{
			// The cast succeeds only for a list that is an ArrayList; any other list type throws
			// ClassCastException here. The same list object is forwarded.
			a_message_handler.PostMessage((ArrayList<String>) list);
		}
	};
	/**
	 * One entry per code that has sent a 6M or 1Y record, index codes and sectors alike;
	 * DisplayMYData redraws the time column from it when the spinner changes.
	 */
	private ArrayList<MYData> a_my_list = new ArrayList<MYData>();
	/**
	 * One entry per sector code, filled by AddUpdateSectorData with all six periods. Header clicks
	 * sort this list, and its order decides which screen row each sector lands on in
	 * DisplaySectorData.
	 */
	private ArrayList<SectorData> a_sector_list = new ArrayList<SectorData>();
	/**
	 * Direction flag for the current sort column: false gives descending numbers and A-to-Z sector
	 * names, true reverses both. adComparator reads it at compare time rather than holding its own
	 * copy.
	 */
	private boolean a_sort_mode = false;
	/**
	 * Sort column chosen last, 0 to 6 as in adComparator; a_click compares against it to decide
	 * whether a tap flips the direction or starts a new column at false.
	 */
	private int a_last_col = 0;

	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);

		// Every view id looked up below must exist in this layout, or the matching field stays
		// null.
		setContentView(R.layout.relative_index_performance_layout);

		LinearLayout ll = (LinearLayout) findViewById(R.id.LL_RIPL_MAIN);
		if (ll != null)
		{
			// The activity itself is the touch listener, through what it inherits from
			// adBaseActivity.
			ll.setOnTouchListener(this);
		}

		InitMenuBar(R.id.VS_RIPL_DEFAULT_MENU);

		// Spinner items come from the s_rip_time array; a_item_click acts only on positions 0 and
		// 1, labelling them "6-M" and "1-Y", so the first two entries are the two switchable
		// periods.
		ArrayAdapter<CharSequence> aa = ArrayAdapter.createFromResource(this, R.array.s_rip_time, android.R.layout.simple_spinner_item);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		a_time = (Spinner) findViewById(R.id.S_RIPL_TIME);
		if (a_time != null)
		{
			a_time.setAdapter(aa);
			a_time.setOnItemSelectedListener(a_item_click);
		}

		// Each header tap goes to a_click, which tells the headers apart by view id; a header
		// missing from the layout is simply not clickable.
		a_hsct = (TextView) findViewById(R.id.TV_RIPL_HSCT);
		if (a_hsct != null)
		{
			a_hsct.setOnClickListener(a_click);
		}

		a_htdy = (TextView) findViewById(R.id.TV_RIPL_HTDY);
		if (a_htdy != null)
		{
			a_htdy.setOnClickListener(a_click);
		}

		a_h1w = (TextView) findViewById(R.id.TV_RIPL_H1W);
		if (a_h1w != null)
		{
			a_h1w.setOnClickListener(a_click);
		}

		a_h1m = (TextView) findViewById(R.id.TV_RIPL_H1M);
		if (a_h1m != null)
		{
			a_h1m.setOnClickListener(a_click);
		}

		a_h3m = (TextView) findViewById(R.id.TV_RIPL_H3M);
		if (a_h3m != null)
		{
			a_h3m.setOnClickListener(a_click);
		}

		a_htime = (TextView) findViewById(R.id.TV_RIPL_HTIME);
		if (a_htime != null)
		{
			a_htime.setOnClickListener(a_click);
		}

		// The twenty index cells are looked up without null checks, and
		// ProcessTransactionSummaryQuery and DisplayMYData write to them unguarded, so each of
		// these ids must exist in the layout.
		a_jci_tdy = (TextView) findViewById(R.id.TV_RIPL_JCI_TDY);
		a_jci_1w = (TextView) findViewById(R.id.TV_RIPL_JCI_1W);
		a_jci_1m = (TextView) findViewById(R.id.TV_RIPL_JCI_1M);
		a_jci_3m = (TextView) findViewById(R.id.TV_RIPL_JCI_3M);
		a_jci_time = (TextView) findViewById(R.id.TV_RIPL_JCI_TIME);

		a_lq45_tdy = (TextView) findViewById(R.id.TV_RIPL_LQ45_TDY);
		a_lq45_1w = (TextView) findViewById(R.id.TV_RIPL_LQ45_1W);
		a_lq45_1m = (TextView) findViewById(R.id.TV_RIPL_LQ45_1M);
		a_lq45_3m = (TextView) findViewById(R.id.TV_RIPL_LQ45_3M);
		a_lq45_time = (TextView) findViewById(R.id.TV_RIPL_LQ45_TIME);

		a_jii_tdy = (TextView) findViewById(R.id.TV_RIPL_JII_TDY);
		a_jii_1w = (TextView) findViewById(R.id.TV_RIPL_JII_1W);
		a_jii_1m = (TextView) findViewById(R.id.TV_RIPL_JII_1M);
		a_jii_3m = (TextView) findViewById(R.id.TV_RIPL_JII_3M);
		a_jii_time = (TextView) findViewById(R.id.TV_RIPL_JII_TIME);

		a_k100_tdy = (TextView) findViewById(R.id.TV_RIPL_KOMPAS100_TDY);
		a_k100_1w = (TextView) findViewById(R.id.TV_RIPL_KOMPAS100_1W);
		a_k100_1m = (TextView) findViewById(R.id.TV_RIPL_KOMPAS100_1M);
		a_k100_3m = (TextView) findViewById(R.id.TV_RIPL_KOMPAS100_3M);
		a_k100_time = (TextView) findViewById(R.id.TV_RIPL_KOMPAS100_TIME);

		// Fills a_ts one row at a time, with col running 0 to 5 as code, TDY, 1W, 1M, 3M, TIME.
		// Row order here is the fixed layout order that DisplayMYData and
		// ProcessTransactionSummaryQuery use, starting with AGRI at row 0.
		TextView tv;
		int row = 0, col = 0;
		tv = (TextView) findViewById(R.id.TV_RIPL_AGRI_CODE);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_AGRI_TDY);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_AGRI_1W);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_AGRI_1M);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_AGRI_3M);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_AGRI_TIME);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}

		// Row 1: MINING. col is reset to 0 so each row starts again at its code cell.
		row++;
		col = 0;
		tv = (TextView) findViewById(R.id.TV_RIPL_MINING_CODE);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_MINING_TDY);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_MINING_1W);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_MINING_1M);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_MINING_3M);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_MINING_TIME);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}

		// Row 2: PROPERTY, which is SECTOR[5] in the name table, not SECTOR[2].
		row++;
		col = 0;
		tv = (TextView) findViewById(R.id.TV_RIPL_PROPERTY_CODE);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_PROPERTY_TDY);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_PROPERTY_1W);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_PROPERTY_1M);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_PROPERTY_3M);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_PROPERTY_TIME);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}

		// Row 3: INFRASTRUC, SECTOR[6].
		row++;
		col = 0;
		tv = (TextView) findViewById(R.id.TV_RIPL_INFRASTRUC_CODE);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_INFRASTRUC_TDY);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_INFRASTRUC_1W);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_INFRASTRUC_1M);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_INFRASTRUC_3M);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_INFRASTRUC_TIME);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}

		// Row 4: FINANCE, SECTOR[7].
		row++;
		col = 0;
		tv = (TextView) findViewById(R.id.TV_RIPL_FINANCE_CODE);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_FINANCE_TDY);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_FINANCE_1W);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_FINANCE_1M);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_FINANCE_3M);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_FINANCE_TIME);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}

		// Row 5: TRADE, SECTOR[8].
		row++;
		col = 0;
		tv = (TextView) findViewById(R.id.TV_RIPL_TRADE_CODE);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_TRADE_TDY);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_TRADE_1W);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_TRADE_1M);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_TRADE_3M);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_TRADE_TIME);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}

		// Row 6: the manufacture row, whose reply code is SECTOR[9], "MANUFACTUR".
		row++;
		col = 0;
		tv = (TextView) findViewById(R.id.TV_RIPL_MANUFACTURE_CODE);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_MANUFACTURE_TDY);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_MANUFACTURE_1W);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_MANUFACTURE_1M);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_MANUFACTURE_3M);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_MANUFACTURE_TIME);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}

		// Row 7: CONSUMER, SECTOR[4].
		row++;
		col = 0;
		tv = (TextView) findViewById(R.id.TV_RIPL_CONSUMER_CODE);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_CONSUMER_TDY);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_CONSUMER_1W);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_CONSUMER_1M);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_CONSUMER_3M);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_CONSUMER_TIME);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}

		// Row 8: BASIC-IND, SECTOR[2].
		row++;
		col = 0;
		tv = (TextView) findViewById(R.id.TV_RIPL_BASIC_IND_CODE);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_BASIC_IND_TDY);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_BASIC_IND_1W);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_BASIC_IND_1M);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_BASIC_IND_3M);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_BASIC_IND_TIME);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}

		// Row 9, the last of MAX_ROW rows: MISC-IND, SECTOR[3].
		row++;
		col = 0;
		tv = (TextView) findViewById(R.id.TV_RIPL_MISC_IND_CODE);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_MISC_IND_TDY);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_MISC_IND_1W);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_MISC_IND_1M);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_MISC_IND_3M);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}
		col++;
		tv = (TextView) findViewById(R.id.TV_RIPL_MISC_IND_TIME);
		if (tv != null)
		{
			a_ts[row][col] = tv;
		}

		// Builds today's date for the query lists as year-month-day with two-digit month and day.
		// Calendar.MONTH counts from 0, hence the +1; month index 2 becomes 3 and is padded to
		// "03", while day 15 stays "15".
		Calendar c0 = Calendar.getInstance();
		int m = c0.get(Calendar.MONTH) + 1;
		int d = c0.get(Calendar.DATE);
		String sm, sd;
		if (m < 10)
		{
			sm = "0" + m;
		}
		else
		{
			sm = String.valueOf(m);
		}
		if (d < 10)
		{
			sd = "0" + d;
		}
		else
		{
			sd = String.valueOf(d);
		}
		// a_today is set here, before Init and before any onStart, so GenerateQueryCommand always
		// finds it filled.
		a_today = new StringBuilder(String.valueOf(c0.get(Calendar.YEAR))).append("-").append(sm).append("-").append(sd).toString();

		Init();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Every onStart starts a fresh JoinToService, so coming back to the screen waits for the
		// service again and, once logged in, clears both lists and reissues all fourteen queries.
		new JoinToService().start();
	}

	@Override
	protected int GetWindowID()
	{
		// Window id of this screen; Init passes the same value to SaveAct.
		return 0x2200024;
	}

	@Override
	protected void BroadcastMessage(ArrayList<String> al)
	{
		// Empty records are ignored. The first character of the header field picks the record
		// type, so that field must be a non-empty string, since charAt(0) on an empty string
		// throws.
		if (al.size() >= 1)
		{
			char rth = al.get(adLiveNewsRecord.RECORD_TYPE_HEADER).charAt(0);
			switch (rth)
			{
				case 'G':
					// Only 'G' records with more than four fields whose CMD field starts with this
					// character reach ProcessTransactionSummaryQuery; every other record is
					// dropped here.
					if (al.size() > 4 && al.get(adQueryBody.CMD).charAt(0) == '\u009d')
					{
						ProcessTransactionSummaryQuery(al);
					}
					break;
			}
		}
	}

	/**
	 * Starts the service in the background when GetServiceStatus reports it is not running, then
	 * registers this activity through SaveAct. JoinToService does its own waiting and restarting,
	 * so Init does not block.
	 */
	private void Init()
	{
		if (!GetServiceStatus())
		{
			new StartService(true).start();
		}

		SaveAct(this, 0x2200024);
	}

	private View.OnClickListener a_click = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Starting from a_last_col means a tap on the time header with a_pos outside 0 and 1
			// counts as another tap on the previous column and flips its direction.
			int pos = a_last_col;
			switch (v.getId())
			{
				case R.id.TV_RIPL_HSCT:
					pos = 0;
					break;
				case R.id.TV_RIPL_HTDY:
					pos = 1;
					break;
				case R.id.TV_RIPL_H1W:
					pos = 2;
					break;
				case R.id.TV_RIPL_H1M:
					pos = 3;
					break;
				case R.id.TV_RIPL_H3M:
					pos = 4;
					break;
				case R.id.TV_RIPL_HTIME:
					// The time header sorts by whichever period the last column shows: 5 for the
					// 6M figures, 6 for the 1Y figures.
					if (a_pos == 0)
					{
						pos = 5;
					}
					else if (a_pos == 1)
					{
						pos = 6;
					}
					break;
				// Taps from any other view change no sort state.
				default:
					return;
			}
			// A new column always starts at false, descending for numbers. A repeat tap flips the
			// direction, so tapping the 1W header twice gives descending, then ascending.
			if (a_last_col != pos)
			{
				a_sort_mode = false;
			}
			else
			{
				a_sort_mode = a_sort_mode ? false : true;
			}
			a_last_col = pos;
			// Sorts a_sector_list in place and redraws the sector rows; the four index rows are
			// not touched.
			SortingSectorData(pos);
		}

	};

	/**
	 * Orders SectorData by the field col selects: 0 for the sector name, 1 to 6 for the six
	 * periods. Direction is read from the outer a_sort_mode on every call, so one instance per
	 * column serves both directions.
	 */
	private class adComparator implements Comparator
	{
		private int col = 0;

		public adComparator(int c)
		{
			col = c;
		}

		public int compare(Object o0, Object o1)
		{
			int i = 0;
			SectorData sd0 = (SectorData) o0;
			SectorData sd1 = (SectorData) o1;
			switch (col)
			{
				case 0:
					// Name order ignores case; with a_sort_mode false, "AGRI" sorts before
					// "MINING".
					i = a_sort_mode ? sd1.sector.compareToIgnoreCase(sd0.sector) : sd0.sector.compareToIgnoreCase(sd1.sector);
					break;
				case 1:
					// With a_sort_mode false the larger oday comes first: oday values 1.5, -0.3
					// and 0.8 sort to 1.5, 0.8, -0.3, and with true to -0.3, 0.8, 1.5. Columns 2
					// to 6 follow the same pattern on their own fields.
					if (a_sort_mode)
					{
						if (sd0.oday > sd1.oday)
						{
							i = 1;
						}
						else if (sd0.oday < sd1.oday)
						{
							i = -1;
						}
					}
					else
					{
						if (sd1.oday > sd0.oday)
						{
							i = 1;
						}
						else if (sd1.oday < sd0.oday)
						{
							i = -1;
						}
					}
					break;
				case 2:
					if (a_sort_mode)
					{
						if (sd0.oweek > sd1.oweek)
						{
							i = 1;
						}
						else if (sd0.oweek < sd1.oweek)
						{
							i = -1;
						}
					}
					else
					{
						if (sd1.oweek > sd0.oweek)
						{
							i = 1;
						}
						else if (sd1.oweek < sd0.oweek)
						{
							i = -1;
						}
					}
					break;
				case 3:
					if (a_sort_mode)
					{
						if (sd0.omonth > sd1.omonth)
						{
							i = 1;
						}
						else if (sd0.omonth < sd1.omonth)
						{
							i = -1;
						}
					}
					else
					{
						if (sd1.omonth > sd0.omonth)
						{
							i = 1;
						}
						else if (sd1.omonth < sd0.omonth)
						{
							i = -1;
						}
					}
					break;
				case 4:
					if (a_sort_mode)
					{
						if (sd0.tmonth > sd1.tmonth)
						{
							i = 1;
						}
						else if (sd0.tmonth < sd1.tmonth)
						{
							i = -1;
						}
					}
					else
					{
						if (sd1.tmonth > sd0.tmonth)
						{
							i = 1;
						}
						else if (sd1.tmonth < sd0.tmonth)
						{
							i = -1;
						}
					}
					break;
				// Columns 5 and 6 are reached only through the time header, which picks one or the
				// other from a_pos.
				case 5:

					if (a_sort_mode)
					{
						if (sd0.smonth > sd1.smonth)
						{
							i = 1;
						}
						else if (sd0.smonth < sd1.smonth)
						{
							i = -1;
						}
					}
					else
					{
						if (sd1.smonth > sd0.smonth)
						{
							i = 1;
						}
						else if (sd1.smonth < sd0.smonth)
						{
							i = -1;
						}
					}
					break;
				case 6:
					if (a_sort_mode)
					{
						if (sd0.oyear > sd1.oyear)
						{
							i = 1;
						}
						else if (sd0.oyear < sd1.oyear)
						{
							i = -1;
						}
					}
					else
					{
						if (sd1.oyear > sd0.oyear)
						{
							i = 1;
						}
						else if (sd1.oyear < sd0.oyear)
						{
							i = -1;
						}
					}
					break;
			}
			// Equal values return 0, and so does any comparison with NaN, since both > and < are
			// false for it; Collections.sort is stable, so such rows keep their previous relative
			// order.
			return i;
		}

	};

	/**
	 * One comparator per sort column, 0 to 6, chosen by SortingSectorData.
	 */
	private adComparator a_sct_comp = new adComparator(0);
	private adComparator a_1d_comp = new adComparator(1);
	private adComparator a_1w_comp = new adComparator(2);
	private adComparator a_1m_comp = new adComparator(3);
	private adComparator a_3m_comp = new adComparator(4);
	private adComparator a_6m_comp = new adComparator(5);
	private adComparator a_1y_comp = new adComparator(6);

	/**
	 * Date field of every query list, set once in onCreate.
	 */
	private String a_today;
	/**
	 * Parallel to SECTOR: GetSectorColour returns COLOUR[i] for the name at SECTOR[i], so the two
	 * arrays must keep the same length and order.
	 */
	private final int[] COLOUR =
	{ 0xFFCCFFCC, 0xFFFFC8FF, 0xFFFF0000, 0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF, 0xFF00FF00, 0xFF4496FF, 0xFFF98C3B, 0xFFC8C8C8 };
	/**
	 * Names paired by index with COLOUR; ProcessTransactionSummaryQuery also matches reply codes
	 * against these entries.
	 */
	private final String[] SECTOR =
	{ "AGRI", "MINING", "BASIC-IND", "MISC-IND", "CONSUMER", "PROPERTY", "INFRASTRUC", "FINANCE", "TRADE", "MANUFACTUR" };

	/**
	 * Clears both stored lists, then queues one query per code, the four index codes first and
	 * then the ten sectors. Each query list holds the date at 0, the six period codes at 1 and the
	 * code at 2; ProcessTransactionSummaryQuery matches reply types against these same period
	 * strings.
	 */
	private void GenerateQueryCommand()
	{
		// Clearing first discards figures from an earlier run, so AddUpdateMYData and
		// AddUpdateSectorData rebuild their entries from the new replies; cells already on screen
		// keep their text until overwritten.
		a_my_list.clear();
		a_sector_list.clear();

		ArrayList<String> al = new ArrayList<String>();
		al.add(0, a_today);
		// The six periods requested; their spelling must match the type strings that
		// ProcessTransactionSummaryQuery and the AddUpdate methods compare against.
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		al.add(2, "COMPOSITE");
		// RequestQuery only queues a message; the service call happens later in
		// CommandHandler.handleMessage, one call per list in the order queued here.
		a_command_handler.RequestQuery(al);

		// A new list for each query, since the queued message keeps a reference to the list it was
		// given.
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

		// Sector queries follow. Sending order does not fix the order of a_sector_list, which
		// follows the order each sector's first reply arrives in.
		al = new ArrayList<String>();
		al.add(0, a_today);
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		al.add(2, "AGRI");
		a_command_handler.RequestQuery(al);

		al = new ArrayList<String>();
		al.add(0, a_today);
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		al.add(2, "MINING");
		a_command_handler.RequestQuery(al);

		al = new ArrayList<String>();
		al.add(0, a_today);
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		al.add(2, "PROPERTY");
		a_command_handler.RequestQuery(al);

		al = new ArrayList<String>();
		al.add(0, a_today);
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		al.add(2, "INFRASTRUC");
		a_command_handler.RequestQuery(al);

		al = new ArrayList<String>();
		al.add(0, a_today);
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		al.add(2, "FINANCE");
		a_command_handler.RequestQuery(al);

		al = new ArrayList<String>();
		al.add(0, a_today);
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		al.add(2, "TRADE");
		a_command_handler.RequestQuery(al);

		al = new ArrayList<String>();
		al.add(0, a_today);
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		al.add(2, "MANUFACTUR");
		a_command_handler.RequestQuery(al);

		al = new ArrayList<String>();
		al.add(0, a_today);
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		al.add(2, "CONSUMER");
		a_command_handler.RequestQuery(al);

		al = new ArrayList<String>();
		al.add(0, a_today);
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		al.add(2, "BASIC-IND");
		a_command_handler.RequestQuery(al);

		al = new ArrayList<String>();
		al.add(0, a_today);
		al.add(1, "0D;1W;1M;3M;6M;1Y");
		al.add(2, "MISC-IND");
		a_command_handler.RequestQuery(al);
	}

	/**
	 * Writes each stored sector into the screen row matching its list position, so after a sort
	 * row 0 shows the first sector in sort order. Each row gets the name coloured by
	 * GetSectorColour, then five percentage cells coloured by the colour saved with each figure.
	 */
	private void DisplaySectorData()
	{
		String sect;
		int fg;
		float pchg;

		for (int i = 0; i < MAX_ROW; i++)
		{
			int j = 0;
			// Rows at or past the list size are left as they are, so before any sector reply
			// arrives the loop draws nothing. Every a_ts cell in a drawn row must be non-null.
			if (i < a_sector_list.size())
			{
				sect = a_sector_list.get(i).sector;
				a_ts[i][j].setText(sect);
				fg = GetSectorColour(sect);
				a_ts[i][j++].setTextColor(fg);

				pchg = a_sector_list.get(i).oday;
				// Each figure is shown as String.valueOf(float) passed through DigitGrouping, with
				// a percent sign appended.
				a_ts[i][j].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
				fg = a_sector_list.get(i).odfg;
				a_ts[i][j++].setTextColor(fg);

				pchg = a_sector_list.get(i).oweek;
				a_ts[i][j].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
				fg = a_sector_list.get(i).owfg;
				a_ts[i][j++].setTextColor(fg);

				pchg = a_sector_list.get(i).omonth;
				a_ts[i][j].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
				fg = a_sector_list.get(i).omfg;
				a_ts[i][j++].setTextColor(fg);

				pchg = a_sector_list.get(i).tmonth;
				a_ts[i][j].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
				fg = a_sector_list.get(i).tmfg;
				a_ts[i][j++].setTextColor(fg);

				// The last figure depends on a_pos: smonth for 0, oyear for 1; any other a_pos
				// leaves column 5 unchanged.
				if (a_pos == 0)
				{
					pchg = a_sector_list.get(i).smonth;
					a_ts[i][j].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					fg = a_sector_list.get(i).smfg;
					a_ts[i][j++].setTextColor(fg);
				}
				else if (a_pos == 1)
				{
					pchg = a_sector_list.get(i).oyear;
					a_ts[i][j].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					fg = a_sector_list.get(i).oyfg;
					a_ts[i][j].setTextColor(fg);
				}
			}
		}
	}

	/**
	 * col values 0 to 6 pick the matching comparator; any other value returns without sorting or
	 * redrawing.
	 */
	private void SortingSectorData(int col)
	{
		switch (col)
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
		DisplaySectorData();
	}

	/**
	 * Case-insensitive lookup in SECTOR; a name not found returns -1, which the callers pass to
	 * setTextColor as is.
	 */
	private int GetSectorColour(String sect)
	{
		for (int i = 0; i < SECTOR.length; i++)
		{
			if (SECTOR[i].compareToIgnoreCase(sect) == 0)
			{
				return COLOUR[i];
			}
		}
		return -1;
	}

	/**
	 * Stores one period's figure and colour for a sector, creating the entry on its first record.
	 * A new entry gets only the field for its type and the rest stay 0 until their own records
	 * arrive. A type outside the six known codes adds nothing for a new sector and changes nothing
	 * for an existing one.
	 */
	private void AddUpdateSectorData(String sector, String type, float pchg, int fg)
	{
		int id = FindSectorData(sector);
		if (id == -1)
		{
			// For example, a first "1W" record for MINING with pchg 2.5 adds an entry with oweek
			// 2.5 and oday still 0, so it sorts as 0 on the 0D column until its 0D reply comes.
			if (type.compareToIgnoreCase("0D") == 0)
			{
				SectorData sd = new SectorData();
				sd.sector = sector;
				sd.odfg = fg;
				sd.oday = pchg;
				a_sector_list.add(sd);
			}
			else if (type.compareToIgnoreCase("1W") == 0)
			{
				SectorData sd = new SectorData();
				sd.sector = sector;
				sd.owfg = fg;
				sd.oweek = pchg;
				a_sector_list.add(sd);
			}
			else if (type.compareToIgnoreCase("1M") == 0)
			{
				SectorData sd = new SectorData();
				sd.sector = sector;
				sd.omfg = fg;
				sd.omonth = pchg;
				a_sector_list.add(sd);
			}
			else if (type.compareToIgnoreCase("3M") == 0)
			{
				SectorData sd = new SectorData();
				sd.sector = sector;
				sd.tmfg = fg;
				sd.tmonth = pchg;
				a_sector_list.add(sd);
			}
			else if (type.compareToIgnoreCase("6M") == 0)
			{
				SectorData sd = new SectorData();
				sd.sector = sector;
				sd.smfg = fg;
				sd.smonth = pchg;
				a_sector_list.add(sd);
			}
			else if (type.compareToIgnoreCase("1Y") == 0)
			{
				SectorData sd = new SectorData();
				sd.sector = sector;
				sd.oyfg = fg;
				sd.oyear = pchg;
				a_sector_list.add(sd);
			}
		}
		else
		{
			// An existing entry is overwritten in place; a second 0D record replaces the first
			// value and colour.
			if (type.compareToIgnoreCase("0D") == 0)
			{
				a_sector_list.get(id).oday = pchg;
				a_sector_list.get(id).odfg = fg;
			}
			else if (type.compareToIgnoreCase("1W") == 0)
			{
				a_sector_list.get(id).oweek = pchg;
				a_sector_list.get(id).owfg = fg;
			}
			else if (type.compareToIgnoreCase("1M") == 0)
			{
				a_sector_list.get(id).omonth = pchg;
				a_sector_list.get(id).omfg = fg;
			}
			else if (type.compareToIgnoreCase("3M") == 0)
			{
				a_sector_list.get(id).tmonth = pchg;
				a_sector_list.get(id).tmfg = fg;
			}
			else if (type.compareToIgnoreCase("6M") == 0)
			{
				a_sector_list.get(id).smonth = pchg;
				a_sector_list.get(id).smfg = fg;
			}
			else if (type.compareToIgnoreCase("1Y") == 0)
			{
				a_sector_list.get(id).oyear = pchg;
				a_sector_list.get(id).oyfg = fg;
			}
		}
	}

	/**
	 * Linear search ignoring case; returns the index of the first match, or -1. The index is a
	 * position in a_sector_list, so it changes after every sort and is only valid until then.
	 */
	private int FindSectorData(String code)
	{
		for (int i = 0; i < a_sector_list.size(); i++)
		{
			if (code.compareToIgnoreCase(a_sector_list.get(i).sector) == 0)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Keeps only the 6M and 1Y figures, the two periods the last column can switch between; every
	 * other type is ignored, and a code seen only with other types never gets an entry.
	 */
	private void AddUpdateMYData(String code, String type, float pchg, int fg)
	{
		int id = FindMYData(code);
		if (id == -1)
		{
			// For example, COMPOSITE 6M with pchg -1.2 adds an entry whose oyear stays 0 until its
			// 1Y record arrives.
			if (type.compareToIgnoreCase("6M") == 0)
			{
				MYData my = new MYData();
				my.code = code;
				my.smfg = fg;
				my.smonth = pchg;
				a_my_list.add(my);
			}
			else if (type.compareToIgnoreCase("1Y") == 0)
			{
				MYData my = new MYData();
				my.code = code;
				my.oyfg = fg;
				my.oyear = pchg;
				a_my_list.add(my);
			}
		}
		else
		{
			if (type.compareToIgnoreCase("6M") == 0)
			{
				a_my_list.get(id).smonth = pchg;
				a_my_list.get(id).smfg = fg;
			}
			else if (type.compareToIgnoreCase("1Y") == 0)
			{
				a_my_list.get(id).oyear = pchg;
				a_my_list.get(id).oyfg = fg;
			}
		}
	}

	/**
	 * Case-insensitive linear search over a_my_list; returns the first matching index or -1.
	 */
	private int FindMYData(String code)
	{
		for (int i = 0; i < a_my_list.size(); i++)
		{
			if (code.compareToIgnoreCase(a_my_list.get(i).code) == 0)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Rewrites only the time column, for the period a_pos selects, on the four index rows and the
	 * ten sector rows. Sector cells are addressed by fixed layout row, from AGRI at row 0 through
	 * MISC-IND at row 9; the spinner then has DisplaySectorData redraw them in list (sorted) order.
	 */
	private void DisplayMYData()
	{
		switch (a_pos)
		{
			case 0:
				// Codes not in the fixed list below are skipped; each match rewrites only its own
				// time cell from smonth and smfg.
				for (int i = 0; i < a_my_list.size(); i++)
				{
					MYData my = a_my_list.get(i);
					if (my.code.compareToIgnoreCase("COMPOSITE") == 0)
					{
						a_jci_time.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false))).append("%").toString());
						a_jci_time.setTextColor(my.smfg);
					}
					else if (my.code.compareToIgnoreCase("LQ45") == 0)
					{
						a_lq45_time.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false))).append("%").toString());
						a_lq45_time.setTextColor(my.smfg);
					}
					else if (my.code.compareToIgnoreCase("JII") == 0)
					{
						a_jii_time.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false))).append("%").toString());
						a_jii_time.setTextColor(my.smfg);
					}
					else if (my.code.compareToIgnoreCase("KOMPAS100") == 0)
					{
						a_k100_time.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false))).append("%").toString());
						a_k100_time.setTextColor(my.smfg);
					}
					else if (my.code.compareToIgnoreCase("AGRI") == 0)
					{
						a_ts[0][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false))).append("%").toString());
						a_ts[0][5].setTextColor(my.smfg);
					}
					else if (my.code.compareToIgnoreCase("MINING") == 0)
					{
						a_ts[1][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false))).append("%").toString());
						a_ts[1][5].setTextColor(my.smfg);
					}
					else if (my.code.compareToIgnoreCase("PROPERTY") == 0)
					{
						a_ts[2][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false))).append("%").toString());
						a_ts[2][5].setTextColor(my.smfg);
					}
					else if (my.code.compareToIgnoreCase("INFRASTRUC") == 0)
					{
						a_ts[3][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false))).append("%").toString());
						a_ts[3][5].setTextColor(my.smfg);
					}
					else if (my.code.compareToIgnoreCase("FINANCE") == 0)
					{
						a_ts[4][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false))).append("%").toString());
						a_ts[4][5].setTextColor(my.smfg);
					}
					else if (my.code.compareToIgnoreCase("TRADE") == 0)
					{
						a_ts[5][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false))).append("%").toString());
						a_ts[5][5].setTextColor(my.smfg);
					}
					else if (my.code.compareToIgnoreCase("MANUFACTUR") == 0)
					{
						a_ts[6][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false))).append("%").toString());
						a_ts[6][5].setTextColor(my.smfg);
					}
					else if (my.code.compareToIgnoreCase("CONSUMER") == 0)
					{
						a_ts[7][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false))).append("%").toString());
						a_ts[7][5].setTextColor(my.smfg);
					}
					else if (my.code.compareToIgnoreCase("BASIC-IND") == 0)
					{
						a_ts[8][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false))).append("%").toString());
						a_ts[8][5].setTextColor(my.smfg);
					}
					else if (my.code.compareToIgnoreCase("MISC-IND") == 0)
					{
						a_ts[9][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.smonth), 1, true, false))).append("%").toString());
						a_ts[9][5].setTextColor(my.smfg);
					}
				}
				break;
			// Same mapping as above, using oyear and oyfg.
			case 1:
				for (int i = 0; i < a_my_list.size(); i++)
				{
					MYData my = a_my_list.get(i);
					if (my.code.compareToIgnoreCase("COMPOSITE") == 0)
					{
						a_jci_time.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false))).append("%").toString());
						a_jci_time.setTextColor(my.oyfg);
					}
					else if (my.code.compareToIgnoreCase("LQ45") == 0)
					{
						a_lq45_time.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false))).append("%").toString());
						a_lq45_time.setTextColor(my.oyfg);
					}
					else if (my.code.compareToIgnoreCase("JII") == 0)
					{
						a_jii_time.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false))).append("%").toString());
						a_jii_time.setTextColor(my.oyfg);
					}
					else if (my.code.compareToIgnoreCase("KOMPAS100") == 0)
					{
						a_k100_time.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false))).append("%").toString());
						a_k100_time.setTextColor(my.oyfg);
					}
					else if (my.code.compareToIgnoreCase("AGRI") == 0)
					{
						a_ts[0][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false))).append("%").toString());
						a_ts[0][5].setTextColor(my.oyfg);
					}
					else if (my.code.compareToIgnoreCase("MINING") == 0)
					{
						a_ts[1][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false))).append("%").toString());
						a_ts[1][5].setTextColor(my.oyfg);
					}
					else if (my.code.compareToIgnoreCase("PROPERTY") == 0)
					{
						a_ts[2][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false))).append("%").toString());
						a_ts[2][5].setTextColor(my.oyfg);
					}
					else if (my.code.compareToIgnoreCase("INFRASTRUC") == 0)
					{
						a_ts[3][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false))).append("%").toString());
						a_ts[3][5].setTextColor(my.oyfg);
					}
					else if (my.code.compareToIgnoreCase("FINANCE") == 0)
					{
						a_ts[4][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false))).append("%").toString());
						a_ts[4][5].setTextColor(my.oyfg);
					}
					else if (my.code.compareToIgnoreCase("TRADE") == 0)
					{
						a_ts[5][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false))).append("%").toString());
						a_ts[5][5].setTextColor(my.oyfg);
					}
					else if (my.code.compareToIgnoreCase("MANUFACTUR") == 0)
					{
						a_ts[6][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false))).append("%").toString());
						a_ts[6][5].setTextColor(my.oyfg);
					}
					else if (my.code.compareToIgnoreCase("CONSUMER") == 0)
					{
						a_ts[7][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false))).append("%").toString());
						a_ts[7][5].setTextColor(my.oyfg);
					}
					else if (my.code.compareToIgnoreCase("BASIC-IND") == 0)
					{
						a_ts[8][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false))).append("%").toString());
						a_ts[8][5].setTextColor(my.oyfg);
					}
					else if (my.code.compareToIgnoreCase("MISC-IND") == 0)
					{
						a_ts[9][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(my.oyear), 1, true, false))).append("%").toString());
						a_ts[9][5].setTextColor(my.oyfg);
					}
				}
				break;
		}
	}

	/**
	 * Handles one reply record: computes the change for its code and period, stores it, and draws
	 * it straight into the fixed cell for that code. Sector rows here are addressed by layout
	 * position, while a_sector_list gets the same value for later sorting. A record with an
	 * unknown code is still stored in a_my_list when its type is 6M or 1Y, but nothing is drawn.
	 */
	private void ProcessTransactionSummaryQuery(ArrayList<String> al)
	{
		// Records shorter than adTransactionSummaryRecord.LENGTH are ignored.
		if (al.size() >= adTransactionSummaryRecord.LENGTH)
		{
			// code and type come straight from the record; every match below ignores case, so
			// "agri" and "AGRI" count as the same sector.
			String code = al.get(adTransactionSummaryRecord.CODE), type = al.get(adTransactionSummaryRecord.STYPE);
			float chg = 0, prev;
			float pchg = 0;
			try
			{
				// Both prices keep their fractions, so prev 100.2 and close 100.9 give chg 0.7.
				// If either parse fails, chg and pchg both keep 0.
				prev = Float.parseFloat(al.get(adTransactionSummaryRecord.PREV));
				chg = Float.parseFloat(al.get(adTransactionSummaryRecord.CLOSE)) - prev;
				// For example, prev 1000 and close 1012 give chg 12 and pchg 1.2. A prev of 0
				// gives Infinity or NaN rather than an exception, so the catch below does not
				// reach that case.
				pchg = (chg / prev) * 100;
			}
			catch (Exception e)
			{
			}
			// The colour follows the sign of chg, not of pchg. Above zero takes the
			// first override and below zero the second. Zero, including the failed-parse case,
			// keeps this default.
			int fg = 0xFFF2B807;
			if (chg > 0)
			{
				fg = 0xFF39B54A;
			}
			else if (chg < 0)
			{
				fg = 0xFFF00028;
			}

			// Stored before drawing, so a 6M or 1Y figure not drawn now, because the spinner shows
			// the other period, is still there for DisplayMYData when the spinner changes.
			AddUpdateMYData(code, type, pchg, fg);

			// Index codes draw into their named cells only; they never enter a_sector_list.
			if (code.compareToIgnoreCase("COMPOSITE") == 0)
			{
				if (type.compareToIgnoreCase("0D") == 0)
				{
					a_jci_tdy.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_jci_tdy.setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1W") == 0)
				{
					a_jci_1w.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_jci_1w.setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1M") == 0)
				{
					a_jci_1m.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_jci_1m.setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("3M") == 0)
				{
					a_jci_3m.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_jci_3m.setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
				{
					// 6M replaces the time cell only while a_pos is 0, and 1Y only while a_pos is
					// 1; the other period is kept only in a_my_list.
					a_jci_time.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_jci_time.setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
				{
					a_jci_time.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_jci_time.setTextColor(fg);
				}
			}
			else if (code.compareToIgnoreCase("LQ45") == 0)
			{
				if (type.compareToIgnoreCase("0D") == 0)
				{
					a_lq45_tdy.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_lq45_tdy.setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1W") == 0)
				{
					a_lq45_1w.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_lq45_1w.setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1M") == 0)
				{
					a_lq45_1m.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_lq45_1m.setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("3M") == 0)
				{
					a_lq45_3m.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_lq45_3m.setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
				{
					a_lq45_time.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_lq45_time.setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
				{
					a_lq45_time.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_lq45_time.setTextColor(fg);
				}
			}
			else if (code.compareToIgnoreCase("JII") == 0)
			{
				if (type.compareToIgnoreCase("0D") == 0)
				{
					a_jii_tdy.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_jii_tdy.setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1W") == 0)
				{
					a_jii_1w.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_jii_1w.setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1M") == 0)
				{
					a_jii_1m.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_jii_1m.setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("3M") == 0)
				{
					a_jii_3m.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_jii_3m.setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
				{
					a_jii_time.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_jii_time.setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
				{
					a_jii_time.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_jii_time.setTextColor(fg);
				}
			}
			else if (code.compareToIgnoreCase("KOMPAS100") == 0)
			{
				if (type.compareToIgnoreCase("0D") == 0)
				{
					a_k100_tdy.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_k100_tdy.setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1W") == 0)
				{
					a_k100_1w.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_k100_1w.setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1M") == 0)
				{
					a_k100_1m.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_k100_1m.setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("3M") == 0)
				{
					a_k100_3m.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_k100_3m.setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
				{
					a_k100_time.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_k100_time.setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
				{
					a_k100_time.setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_k100_time.setTextColor(fg);
				}
			}
			// sector rows follow the layout order, not the order of SECTOR
			else if (code.compareToIgnoreCase(SECTOR[0]) == 0)
			{
				// The name cell is set on every record for the sector, coloured from COLOUR
				// through GetSectorColour.
				a_ts[0][0].setText(code);
				a_ts[0][0].setTextColor(GetSectorColour(code));
				// AddUpdateSectorData keeps the value for sorting; the cell writes below go to the
				// fixed AGRI row whatever the current sort order.
				AddUpdateSectorData(code, type, pchg, fg);
				if (type.compareToIgnoreCase("0D") == 0)
				{
					a_ts[0][1].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[0][1].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1W") == 0)
				{
					a_ts[0][2].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[0][2].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1M") == 0)
				{
					a_ts[0][3].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[0][3].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("3M") == 0)
				{
					a_ts[0][4].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[0][4].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
				{
					a_ts[0][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[0][5].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
				{
					a_ts[0][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[0][5].setTextColor(fg);
				}
			}
			else if (code.compareToIgnoreCase(SECTOR[1]) == 0)
			{
				// SECTOR[1], MINING, goes to row 1.
				a_ts[1][0].setText(code);
				a_ts[1][0].setTextColor(GetSectorColour(code));
				AddUpdateSectorData(code, type, pchg, fg);
				if (type.compareToIgnoreCase("0D") == 0)
				{
					a_ts[1][1].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[1][1].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1W") == 0)
				{
					a_ts[1][2].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[1][2].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1M") == 0)
				{
					a_ts[1][3].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[1][3].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("3M") == 0)
				{
					a_ts[1][4].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[1][4].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
				{
					a_ts[1][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[1][5].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
				{
					a_ts[1][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[1][5].setTextColor(fg);
				}
			}
			else if (code.compareToIgnoreCase(SECTOR[5]) == 0)
			{
				// SECTOR[5], PROPERTY, goes to row 2.
				a_ts[2][0].setText(code);
				a_ts[2][0].setTextColor(GetSectorColour(code));
				AddUpdateSectorData(code, type, pchg, fg);
				if (type.compareToIgnoreCase("0D") == 0)
				{
					a_ts[2][1].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[2][1].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1W") == 0)
				{
					a_ts[2][2].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[2][2].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1M") == 0)
				{
					a_ts[2][3].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[2][3].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("3M") == 0)
				{
					a_ts[2][4].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[2][4].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
				{
					a_ts[2][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[2][5].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
				{
					a_ts[2][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[2][5].setTextColor(fg);
				}
			}
			else if (code.compareToIgnoreCase(SECTOR[6]) == 0)
			{
				// SECTOR[6], INFRASTRUC, goes to row 3.
				a_ts[3][0].setText(code);
				a_ts[3][0].setTextColor(GetSectorColour(code));
				AddUpdateSectorData(code, type, pchg, fg);
				if (type.compareToIgnoreCase("0D") == 0)
				{
					a_ts[3][1].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[3][1].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1W") == 0)
				{
					a_ts[3][2].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[3][2].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1M") == 0)
				{
					a_ts[3][3].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[3][3].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("3M") == 0)
				{
					a_ts[3][4].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[3][4].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
				{
					a_ts[3][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[3][5].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
				{
					a_ts[3][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[3][5].setTextColor(fg);
				}
			}
			else if (code.compareToIgnoreCase(SECTOR[7]) == 0)
			{
				// SECTOR[7], FINANCE, goes to row 4.
				a_ts[4][0].setText(code);
				a_ts[4][0].setTextColor(GetSectorColour(code));
				AddUpdateSectorData(code, type, pchg, fg);
				if (type.compareToIgnoreCase("0D") == 0)
				{
					a_ts[4][1].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[4][1].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1W") == 0)
				{
					a_ts[4][2].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[4][2].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1M") == 0)
				{
					a_ts[4][3].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[4][3].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("3M") == 0)
				{
					a_ts[4][4].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[4][4].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
				{
					a_ts[4][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[4][5].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
				{
					a_ts[4][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[4][5].setTextColor(fg);
				}
			}
			else if (code.compareToIgnoreCase(SECTOR[8]) == 0)
			{
				// SECTOR[8], TRADE, goes to row 5.
				a_ts[5][0].setText(code);
				a_ts[5][0].setTextColor(GetSectorColour(code));
				AddUpdateSectorData(code, type, pchg, fg);
				if (type.compareToIgnoreCase("0D") == 0)
				{
					a_ts[5][1].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[5][1].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1W") == 0)
				{
					a_ts[5][2].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[5][2].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1M") == 0)
				{
					a_ts[5][3].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[5][3].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("3M") == 0)
				{
					a_ts[5][4].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[5][4].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
				{
					a_ts[5][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[5][5].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
				{
					a_ts[5][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[5][5].setTextColor(fg);
				}
			}
			else if (code.compareToIgnoreCase(SECTOR[9]) == 0)
			{
				// SECTOR[9], MANUFACTUR, goes to row 6.
				a_ts[6][0].setText(code);
				a_ts[6][0].setTextColor(GetSectorColour(code));
				AddUpdateSectorData(code, type, pchg, fg);
				if (type.compareToIgnoreCase("0D") == 0)
				{
					a_ts[6][1].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[6][1].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1W") == 0)
				{
					a_ts[6][2].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[6][2].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1M") == 0)
				{
					a_ts[6][3].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[6][3].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("3M") == 0)
				{
					a_ts[6][4].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[6][4].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
				{
					a_ts[6][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[6][5].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
				{
					a_ts[6][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[6][5].setTextColor(fg);
				}
			}
			else if (code.compareToIgnoreCase(SECTOR[4]) == 0)
			{
				// SECTOR[4], CONSUMER, goes to row 7.
				a_ts[7][0].setText(code);
				a_ts[7][0].setTextColor(GetSectorColour(code));
				AddUpdateSectorData(code, type, pchg, fg);
				if (type.compareToIgnoreCase("0D") == 0)
				{
					a_ts[7][1].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[7][1].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1W") == 0)
				{
					a_ts[7][2].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[7][2].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1M") == 0)
				{
					a_ts[7][3].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[7][3].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("3M") == 0)
				{
					a_ts[7][4].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[7][4].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
				{
					a_ts[7][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[7][5].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
				{
					a_ts[7][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[7][5].setTextColor(fg);
				}
			}
			else if (code.compareToIgnoreCase(SECTOR[2]) == 0)
			{
				// SECTOR[2], BASIC-IND, goes to row 8.
				a_ts[8][0].setText(code);
				a_ts[8][0].setTextColor(GetSectorColour(code));
				AddUpdateSectorData(code, type, pchg, fg);
				if (type.compareToIgnoreCase("0D") == 0)
				{
					a_ts[8][1].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[8][1].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1W") == 0)
				{
					a_ts[8][2].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[8][2].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1M") == 0)
				{
					a_ts[8][3].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[8][3].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("3M") == 0)
				{
					a_ts[8][4].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[8][4].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
				{
					a_ts[8][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[8][5].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
				{
					a_ts[8][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[8][5].setTextColor(fg);
				}
			}
			else if (code.compareToIgnoreCase(SECTOR[3]) == 0)
			{
				// SECTOR[3], MISC-IND, goes to row 9, the last row.
				a_ts[9][0].setText(code);
				a_ts[9][0].setTextColor(GetSectorColour(code));
				AddUpdateSectorData(code, type, pchg, fg);
				if (type.compareToIgnoreCase("0D") == 0)
				{
					a_ts[9][1].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[9][1].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1W") == 0)
				{
					a_ts[9][2].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[9][2].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1M") == 0)
				{
					a_ts[9][3].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[9][3].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("3M") == 0)
				{
					a_ts[9][4].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[9][4].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("6M") == 0 && a_pos == 0)
				{
					a_ts[9][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[9][5].setTextColor(fg);
				}
				else if (type.compareToIgnoreCase("1Y") == 0 && a_pos == 1)
				{
					a_ts[9][5].setText(new StringBuilder(String.valueOf(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false))).append("%").toString());
					a_ts[9][5].setTextColor(fg);
				}
			}
		}
	}

	/**
	 * Turns queued RequestQuery messages into service calls on the handler's thread, one per
	 * message in queue order.
	 */
	private class CommandHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// When the service is not running the message is dropped after a log line; it is not
			// queued again.
			if (!GetServiceStatus())
			{
				SendLogMessage("Service not ready ...!");
			}
			else
			{
				// Looked up again on every message, so a service reached after JoinToService ran
				// is picked up here.
				a_main_service = GetMainService();
				switch (msg.what)
				{
					case ID_COMMAND_REQUEST_QUERY:

						// Any exception from the service call, RemoteException included, is caught
						// and ignored, which loses only this one query.
						try
						{
							if (a_main_service != null)
							{
								// Queries are sent only for a logged-in user; otherwise this
								// message is dropped too.
								if (!a_main_service.GetUserLoginStatus())
								{
									SendLogMessage("Service not ready ...!");
								}
								else
								{
									ArrayList<String> al = (ArrayList<String>) msg.obj;
									// msg.obj is the list RequestQuery queued, and a_message
									// receives the replies for it.
									a_main_service.RequestQuery(a_message, 16, al);
								}
							}
							else
							{
								SendLogMessage("Get service ... [FAILED]");
							}
						}
						catch (Exception e)
						{
						}
						break;
					default:
						super.handleMessage(msg);
						break;
				}
			}
		}

		/**
		 * Wraps the list in a message whose what is ID_COMMAND_REQUEST_QUERY; the list itself
		 * travels as msg.obj.
		 */
		public void RequestQuery(ArrayList<String> al)
		{
			sendMessage(obtainMessage(ID_COMMAND_REQUEST_QUERY, al));
		}

	}

	/**
	 * Waits off the main thread for the service and then for a logged-in user before sending the
	 * queries, so onStart never blocks.
	 */
	private class JoinToService extends Thread
	{
		@Override
		public void run()
		{
			int count = 0;
			boolean ef = false;
			// First wait: checks once a second for up to about 121 seconds, restarting the service
			// on every twentieth count. count grows only after a completed sleep, so an
			// interrupted sleep adds an extra round.
			while (!GetServiceStatus())
			{
				if (ef)
				{
					return;
				}
				// Past 120 counts the loop gives up but still goes on to GetMainService below,
				// where a null service ends with a log line.
				if (count > 120)
				{
					break;
				}
				try
				{
					Thread.sleep(1000);
					count++;
					// At one second per count this restarts the service at counts 20, 40, 60, 80,
					// 100 and 120.
					if (count % 20 == 0)
					{
						new StartService(true).start();
					}
				}
				catch (Exception e)
				{
				}
			}
			a_main_service = GetMainService();
			boolean status = false;
			if (a_main_service != null)
			{
				// count is reused for the login wait.
				count = 0;
				try
				{
					while (true)
					{
						// Second wait: polls the login status every two seconds, up to 120 times
						// or about four minutes, and returns at once if the application's
						// exit_flag is set.
						if (!(status = a_main_service.GetUserLoginStatus()))
						{
							if (((adMainApplication) getApplication()).exit_flag)
							{
								return;
							}
							if (count == 0)
							{
								// Logged only on the first failed check, so waiting does not flood
								// the log.
								SendLogMessage("Waiting for service ...");
							}
							Thread.sleep(2000);
							count++;
							if (count >= 120)
							{
								// At the limit it logs and stops waiting; status is still false,
								// so no queries are sent.
								SendLogMessage("Waiting for service too long ...(" + count + " times)");
								break;
							}
						}
						else
						{
							break;
						}
					}
					// Queries go out only after a successful login check.
					if (status)
					{
						GenerateQueryCommand();
					}
				}
				catch (Exception e)
				{
				}
				return;
			}
			else
			{
				// Reached only when GetMainService returned null after the first wait.
				SendLogMessage("Get service ... [FAILED]");
			}
		}

	}

	/**
	 * Holds one sector's six figures and their text colours. Each figure pairs with the colour of
	 * the same period: oday with odfg, oweek with owfg, omonth with omfg, tmonth with tmfg, smonth
	 * with smfg and oyear with oyfg. Unset figures stay 0.
	 */
	private class SectorData
	{
		int odfg = 0, owfg = 0, omfg = 0, tmfg = 0, smfg = 0, oyfg = 0;
		float oday = 0, oweek = 0, omonth = 0, tmonth = 0, smonth = 0, oyear = 0;
		String sector = "";
	}

	/**
	 * Holds only the 6M figure, smonth with smfg, and the 1Y figure, oyear with oyfg, for one
	 * code, which is all the switchable column needs.
	 */
	private class MYData
	{
		String code = "";
		int smfg = 0, oyfg = 0;
		float smonth = 0, oyear = 0;
	}

}
