/*
 * Shows a list of trigger tasks for the user's trading accounts and keeps it current from service
 * messages. On start, JoinToService waits on a worker thread for the main service and for user
 * login. It then loads the accounts, fills the account spinner on the UI thread and registers a
 * listener command. Picking an account clears the list and sends a query command for that account
 * and today's date from a TQueryThread. BroadcastMessage passes query records to
 * QueryTriggerAction, which parses them into TList rows that are added or updated in TListAdapter.
 * onStop removes whichever of the two commands is registered.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class adATMTaskList extends adBaseATMActivity
{
//EVENT HANDLER
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atm_task_layout);
       	// The account name shows "-" until a_update_account loads the accounts, or until the user
       	// picks one.
       	this.a_acc_name = (TextView)this.findViewById(R.id.TV_ATL_ACC_NAME);
    	if (this.a_acc_name != null) this.a_acc_name.setText("-");
        // No selection listener is attached here; a_update_account attaches a_item_click after the
        // spinner gets its adapter.
        this.a_acc_code = (Spinner)this.findViewById(R.id.S_ATL_ACC_CODE);
       	Button btn = (Button)this.findViewById(R.id.B_ATL_NEW_TASK);
       	// Both buttons share a_click, which switches on the view id.
       	if (btn != null) btn.setOnClickListener(this.a_click);
       	btn = (Button)this.findViewById(R.id.B_ATL_RELOAD);
       	if (btn != null) btn.setOnClickListener(this.a_click);
       	this.a_lview = (ListView)this.findViewById(R.id.LV_ATL_DATA);
       	if (this.a_lview != null)
       	{
			// The adapter is bound while still empty; rows arrive later through Add, whose refresh
			// posts notifyDataSetChanged.
			this.a_lview.setAdapter(this.a_adp_tlist);
       		this.a_lview.setOnItemLongClickListener(this.a_ilc_lstr);
       	}
       	// Called before Init, so the menu is set up before any service start is attempted.
       	this.InitMenuBar(R.id.VS_ATL_DEFAULT_MENU);
       	this.Init();
    }
    
    private void Init()
    {
    	// Starts the service only if it is not already running; JoinToService, started in onStart,
    	// retries starting it while it waits.
    	if (this.GetServiceStatus() == false) (new StartService(true)).start();
        // Uses the same window id that GetWindowID returns.
        this.SaveAct(this, 35651635);
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	(new JoinToService()).start();
    }
    
    @Override
    public void onStop()
    {
    	try
    	{
    		// Commands are removed only while the service is bound and the user is logged in;
    		// otherwise the stored ids are left as they are.
    		if (this.a_main_service != null && this.a_main_service.GetUserLoginStatus() == true)
    		{
    			// An id of 0 means that no command of that kind has been requested.
    			if (this.a_list_id != 0)
    			{
    				this.a_main_service.RemoveCommand(this.a_list_id);
    			}
    			if (this.a_listener_id != 0)
    			{
    				this.a_main_service.RemoveCommand(this.a_listener_id);
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		// Any failure is only logged, so super.onStop still runs.
    		this.SendLogMessage(e.getMessage());
    	}
    	super.onStop();
    }

//DATA MEMBER
	private ListView a_lview;
	private Spinner a_acc_code;
	private TextView a_acc_name;
	private TListAdapter a_adp_tlist = new TListAdapter();
	/**
	 * Command codes passed to RequestCommand: one for account queries, one for the long-lived
	 * listener.
	 */
	private final int ATM_QUERY = 27;
	private final int ATM_LISTENER = 31;
	/**
	 * Id returned by the most recent query RequestCommand; TQueryThread replaces it on each new
	 * selection.
	 */
	private int a_list_id = 0;
	private int a_listener_id = 0;
	private adMainService a_main_service;
	/**
	 * One account, holding the first four trimmed entries of GetAccountList in the order no, type,
	 * name, id.
	 */
	final class AccountData
	{
		String no;
		String type;
		String name;
		String id;
	};
	/**
	 * Written by JoinToService on a worker thread and read by a_update_account, a_item_click and
	 * QueryTriggerAction.
	 */
	private ArrayList<AccountData> a_acc_list = new ArrayList<AccountData>();

//FUNCTION
	@Override
	protected int GetWindowID() {return 35651635;}
	
//THREAD
	private class JoinToService extends Thread
	{
		@Override
		public void run()
		{
			// The first loop polls once per second and gives up after count passes 120, roughly
			// two minutes.
			int count = 0;
		    while (adATMTaskList.this.GetServiceStatus() == false)
		    {
		    	// Ends the thread at once if the application is shutting down.
		    	if (((adMainApplication)getApplication()).exit_flag) return;
				if (count > 2*60) break;
		    	try
		    	{
					Thread.sleep(1*1000);
					++count;
					// Every 20 polls (count 20, 40, ...) another StartService is launched in case
					// the earlier one did not take.
					if (count%(10*2) == 0) (adATMTaskList.this.new StartService(true)).start();
				}
		    	catch (Exception e) {}
		    }
    		// Checked for null below, because the wait above can end by timeout rather than by
    		// success.
    		adATMTaskList.this.a_main_service = adATMTaskList.this.GetMainService();
		    if (adATMTaskList.this.a_main_service != null)
		    {
		    	try
		    	{
		    		count = 0;
		    		boolean status = false;
				    // The second loop polls login every two seconds for up to 120 tries, about
				    // four minutes. It logs only on the first pass.
				    while ((status = adATMTaskList.this.a_main_service.GetUserLoginStatus()) == false)
				    {
				    	if (((adMainApplication)getApplication()).exit_flag) return;
				    	if (count == 0) adATMTaskList.this.SendLogMessage("Waiting for service ...");
				    	Thread.sleep(2*1000);
				   		++count;
				   		if (count >= 60*2)
				    	{
				    		adATMTaskList.this.SendLogMessage("Waiting for service too long ...("+count+" times)");
				    		break;
				    	}
				    }
				    // status keeps the last poll result. After a timeout it is false, and no
				    // accounts are loaded and no listener is registered.
				    if (status)
				    {
				    	// Accounts load only when the PIN status is true. Otherwise a_acc_list
				    	// stays empty and the spinner gets an empty adapter.
				    	if (adATMTaskList.this.a_main_service.GetUserPinStatus() == true)
				    	{
				    		int total = adATMTaskList.this.a_main_service.GetTotalUserAccount();
				    		ArrayList<String> al = new ArrayList<String>();
				    		// Cleared first so that a second join after a restart does not
				    		// duplicate the accounts.
				    		adATMTaskList.this.a_acc_list.clear();
				    		for (int i = 0; i < total; ++i)
				    		{
				    			al.clear();
				    			al = (ArrayList<String>)adATMTaskList.this.a_main_service.GetAccountList(i);
				    			AccountData ac = new AccountData();
				    			// Each account entry must have at least four fields, or get throws
				    			// and the catch below ends the load silently.
				    			ac.no = al.get(0).toString().trim();
				    			ac.type = al.get(1).toString().trim();
				    			ac.name = al.get(2).toString().trim();
				    			ac.id = al.get(3).toString().trim();
				    			adATMTaskList.this.a_acc_list.add(ac);
				    		}
				    	}
				    	// Spinner and text view changes must happen on the UI thread, so the
				    	// update is posted rather than run here.
				    	adATMTaskList.this.runOnUiThread(adATMTaskList.this.a_update_account);
				    	// The listener id is stored so that onStop can remove it.
				    	adATMTaskList.this.a_listener_id = adATMTaskList.this.a_main_service.RequestCommand(adATMTaskList.this.a_message, adATMTaskList.this.ATM_LISTENER, null);
				    }
		    	}
		    	catch (Exception e) {}
		    }
		    else SendLogMessage("Get service ... [FAILED]");
		}
	};
    
	/**
	 * Sends one account query off the UI thread, because RequestCommand is a service call.
	 */
	private class TQueryThread extends Thread
	{
		private ArrayList<String> prm;
		TQueryThread(ArrayList<String> al) {this.prm = al;}
		@Override
		public void run()
		{
			try
			{
				// Locks on the activity so that concurrent query threads run one at a time. Each
				// removes the previous query command before storing its own id.
				synchronized (adATMTaskList.this)
				{
					if (adATMTaskList.this.a_list_id != 0)
					{
						adATMTaskList.this.a_main_service.RemoveCommand(adATMTaskList.this.a_list_id);
					}
					adATMTaskList.this.a_list_id = adATMTaskList.this.a_main_service.RequestCommand(adATMTaskList.this.a_message, adATMTaskList.this.ATM_QUERY, this.prm);
				}
			}
			catch (Exception e)
			{
				adATMTaskList.this.SendLogMessage(e.getMessage());
			}
        }
	}
	
//MESSAGE API
	private MessageHandler a_message_handler = new MessageHandler();
	/**
	 * Callback object handed to the service with every RequestCommand. Incoming messages are
	 * forwarded to a_message_handler rather than handled inline.
	 */
	private adMessageService a_message = new adMessageService.Stub()
	{
		@Override
		public void MessageCallback(List<String> msg) throws RemoteException
		{
			// The cast needs the delivered list to be an ArrayList.
			adATMTaskList.this.a_message_handler.PostMessage((ArrayList<String>)msg);
		}
	};

	private View.OnClickListener a_click = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			default: return;
			}
		}
	};

	private AdapterView.OnItemSelectedListener a_item_click = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> av, View v, int pos, long id)
		{
			// The bound check guards against a position outside a_acc_list, for example if the
			// list was refilled after the adapter was built.
			if (adATMTaskList.this.a_acc_name != null && pos < adATMTaskList.this.a_acc_list.size())
			{
				adATMTaskList.this.a_acc_name.setText(adATMTaskList.this.a_acc_list.get(pos).name);
				String acc_no = adATMTaskList.this.a_acc_list.get(pos).no;
				((adMainApplication)getApplication()).acc_code = acc_no;
				Calendar c = Calendar.getInstance();
		   		// Calendar months are zero-based, hence the +1. Month 3 and day 5 are padded to
		   		// "03" and "05", giving a "YYYY-MM-DD" string.
		   		int m = c.get(Calendar.MONTH)+1;
		   		int d = c.get(Calendar.DAY_OF_MONTH);
		   		String sm, sd;
		   		if (m < 10) sm = "0"+m;
		   		else sm = String.valueOf(m);
		   		if (d < 10) sd = "0"+d;
		   		else sd = String.valueOf(d);
		   		String date = c.get(Calendar.YEAR)+"-"+sm+"-"+sd;
		   		ArrayList<String> al = new ArrayList<String>();
		   		// Query parameters by position: an empty first field (query all), the account, two
		   		// empty fields, and today's date.
		   		al.add(0, ""); //Query All
		   		al.add(1, acc_no);
		    	al.add(2, "");
		    	al.add(3, "");
		    	al.add(4, date); //Today
		    	(new TQueryThread(al)).start();
		    	// Runs on the UI thread, so the list is emptied right away. Records from the new
		    	// query then rebuild it.
		    	adATMTaskList.this.a_adp_tlist.Clear();
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> av) {}
	};
	/**
	 * One list row. Its layout is inflated as the object is built. The text views hold the shown
	 * values, some of them shortened; the string fields keep the full values passed to the detail
	 * screen.
	 */
	private class TList
	{
		private View v = LayoutInflater.from(adATMTaskList.this).inflate(R.layout.atm_task_list, null);
		private TextView id = (TextView)this.v.findViewById(R.id.TV_ATL_ID);
		private TextView fire = (TextView)this.v.findViewById(R.id.TV_ATL_FIRE);
		private TextView cond = (TextView)this.v.findViewById(R.id.TV_ATL_CONDITION);
		private TextView act = (TextView)this.v.findViewById(R.id.TV_ATL_ACTION);
		private TextView bs = (TextView)this.v.findViewById(R.id.TV_ATL_BS);
		private TextView stock = (TextView)this.v.findViewById(R.id.TV_ATL_STOCK);
		String condition;
		String action;
		String price;
		String qty;
		String period;
		String notif;
		String creator;
		String cstamp;
		String estamp;
		String lfstamp;
		String accno;
		String accname;
		String tolid;
		String msg;
		String valdt;
		String state;
		String ulabel;
		TList() {}
		public View GetView() {return this.v;}
	};
	/**
	 * getView returns each row's prebuilt view and ignores the recycled view. getItem and
	 * getItemId are not used for lookups.
	 */
	private class TListAdapter extends BaseAdapter
	{
		private ArrayList<TList> al = new ArrayList<TList>();
		@Override
		public int getCount() {return this.al.size();}
		@Override
		public Object getItem(int pos) {return null;}
		@Override
		public long getItemId(int pos) {return 0;}
		@Override
		public View getView(int pos, View v, ViewGroup vg) {return this.al.get(pos).GetView();}
		private void Add(TList tl)
		{
			// New rows go to index 0, so the newest record is shown first.
			this.al.add(0, tl);
    		// The refresh is posted to the UI thread because callers may run elsewhere.
    		adATMTaskList.this.runOnUiThread(adATMTaskList.this.a_upd_tlist);
		}
		private void Clear()
		{
			this.al.clear();
    		adATMTaskList.this.runOnUiThread(adATMTaskList.this.a_upd_tlist);
		}
	};
	private Runnable a_upd_tlist = new Runnable()
	{
		@Override
		public void run() {adATMTaskList.this.a_adp_tlist.notifyDataSetChanged();}
	};
	
	/**
	 * Rebuilds the account spinner from the account numbers, in a_acc_list order.
	 */
	private Runnable a_update_account = new Runnable()
	{
		@Override
		public void run()
		{
			int sz = adATMTaskList.this.a_acc_list.size();
			String[] s = new String[sz];
			int i;
			for (i = 0; i < sz; ++i) s[i] = adATMTaskList.this.a_acc_list.get(i).no;
		 	ArrayAdapter<String> aa = new ArrayAdapter<String>(adATMTaskList.this.getBaseContext(), android.R.layout.simple_spinner_item, s);
		   	aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		   	if (adATMTaskList.this.a_acc_code != null)
		   	{
		   		adATMTaskList.this.a_acc_code.setAdapter(aa);
				// The listener is attached only after the adapter. A selection reported by the
				// spinner then runs a_item_click, which issues the query.
				adATMTaskList.this.a_acc_code.setOnItemSelectedListener(adATMTaskList.this.a_item_click);
		   	}
		   	// The first account's name is shown by default, matching the spinner's initial
		   	// position.
		   	if (adATMTaskList.this.a_acc_name != null && sz > 0) adATMTaskList.this.a_acc_name.setText(adATMTaskList.this.a_acc_list.get(0).name);
		   	// Restoring a previous selection only matters when there is more than one account to
		   	// choose from.
		   	if (sz > 1)
		   	{
				String acc_code = ((adMainApplication)getApplication()).acc_code;
		   		// An empty stored code means that no account was picked before.
		   		if (acc_code.compareToIgnoreCase("") != 0)
		   		{
		   			for (i = 0; i < sz; ++i)
		   			{
		   				String ac = adATMTaskList.this.a_acc_list.get(i).no;
		   				// There is no break, so if several entries match, the last one is
		   				// selected.
		   				if (acc_code.compareToIgnoreCase(ac) == 0) adATMTaskList.this.a_acc_code.setSelection(i);
		   			}
		   		}
		   	}
		}
	};

	private AdapterView.OnItemLongClickListener a_ilc_lstr = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> av, View v, final int pos, long id)
		{
			// Dialog items by index: 0 Edit, 1 Remove, 2 Detail. Only index 2 does anything.
			String[] s = {"Edit", "Remove", "Detail"};
			(new AlertDialog.Builder(adATMTaskList.this)).setTitle("Option").setCancelable(true).setItems(s, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
					case 0: break;
					case 1: break;
					case 2:
						// REORDER_TO_FRONT brings an existing detail activity forward instead of
						// stacking a new one.
						Intent i = new Intent(adATMTaskList.this, adATMTaskDetail.class);
						i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						// ID, FIRE, BS and STOCK are read back from the row's text views and
						// trimmed. The other extras come from the full string fields, so the
						// shortened condition and action text are not what gets sent.
						i.putExtra("ID", adATMTaskList.this.a_adp_tlist.al.get(pos).id.getText().toString().trim());
						i.putExtra("FIRE", adATMTaskList.this.a_adp_tlist.al.get(pos).fire.getText().toString().trim());
						i.putExtra("BS", adATMTaskList.this.a_adp_tlist.al.get(pos).bs.getText().toString().trim());
						i.putExtra("STOCK", adATMTaskList.this.a_adp_tlist.al.get(pos).stock.getText().toString().trim());
						i.putExtra("PERIOD", adATMTaskList.this.a_adp_tlist.al.get(pos).period);
						i.putExtra("COND", adATMTaskList.this.a_adp_tlist.al.get(pos).condition);
						i.putExtra("ACT", adATMTaskList.this.a_adp_tlist.al.get(pos).action);
						i.putExtra("PRC", adATMTaskList.this.a_adp_tlist.al.get(pos).price);
						i.putExtra("QTY", adATMTaskList.this.a_adp_tlist.al.get(pos).qty);
						i.putExtra("NOTIF", adATMTaskList.this.a_adp_tlist.al.get(pos).notif);
						i.putExtra("CREATOR", adATMTaskList.this.a_adp_tlist.al.get(pos).creator);
						i.putExtra("CSTAMP", adATMTaskList.this.a_adp_tlist.al.get(pos).cstamp);
						i.putExtra("ESTAMP", adATMTaskList.this.a_adp_tlist.al.get(pos).estamp);
						i.putExtra("FSTAMP", adATMTaskList.this.a_adp_tlist.al.get(pos).lfstamp);
						i.putExtra("ACCNO", adATMTaskList.this.a_adp_tlist.al.get(pos).accno);
						i.putExtra("ACCNAME", adATMTaskList.this.a_adp_tlist.al.get(pos).accname);
						i.putExtra("TOLID", adATMTaskList.this.a_adp_tlist.al.get(pos).tolid);
						i.putExtra("VALDT", adATMTaskList.this.a_adp_tlist.al.get(pos).valdt);
						i.putExtra("MSG", adATMTaskList.this.a_adp_tlist.al.get(pos).msg);
						i.putExtra("STATE", adATMTaskList.this.a_adp_tlist.al.get(pos).state);
						i.putExtra("ULABEL", adATMTaskList.this.a_adp_tlist.al.get(pos).ulabel);
						adATMTaskList.this.startActivity(i);
						break;
					}
				}
			}).show();
			// Returning false reports the long click as not consumed.
			return false;
		}
	};

//DIRECT FUNCTION
	@Override
	protected void BroadcastMessage(ArrayList<String> msg)
	{
		// Only the first character of each header field is compared; records are dispatched by SC2
		// when all three header tests hold.
		if (msg.size() >= 4)
		{
			// Each header field needs at least one character, or charAt(0) throws.
			char rth = msg.get(adATMQueryRecord.RTH).charAt(0);
			char sc0 = msg.get(adATMQueryRecord.SC0).charAt(0);
			char sc1 = msg.get(adATMQueryRecord.SC1).charAt(0);
			char sc2 = msg.get(adATMQueryRecord.SC2).charAt(0);
			if (rth == 'N' && sc0 == 'A' && sc1 == 'P')
			{
				switch(sc2)
				{
				case 'Q': this.QueryTriggerAction(msg); break;
				case 'D': this.DeleteTriggerAction(msg); break;
				}

			}
		}
	}
	
	private void DeleteTriggerAction(ArrayList<String> msg)
	{

	}

	private void QueryTriggerAction(ArrayList<String> msg)
	{
		// Records shorter than the full layout are ignored.
		if (msg.size() >= adATMQueryRecord.LENGTH)
		{
			String trgid = msg.get(adATMQueryRecord.TRIGGER_ID).trim(); //TriggerID
			String ccode = msg.get(adATMQueryRecord.CUST_CODE).trim(); //Trading Account
			String tolid = msg.get(adATMQueryRecord.TOLID).trim(); //TOLID
			String trgprm = msg.get(adATMQueryRecord.TRIGGER_PARAM).trim();
			String actprm = msg.get(adATMQueryRecord.ACTION_PARAM).trim();
			String ntfprm = msg.get(adATMQueryRecord.NOTIF_PARAM).trim();
			String ltime = msg.get(adATMQueryRecord.LIVE_TIME).trim();
			String clid = msg.get(adATMQueryRecord.CREATOR_LID).trim(); //Creator LID
			String cstamp = msg.get(adATMQueryRecord.CREATE_STAMP).trim();
			String estamp = msg.get(adATMQueryRecord.EDIT_STAMP).trim();
			// Filled from LIVE_TIME, the same field as ltime above.
			String lfstamp = msg.get(adATMQueryRecord.LIVE_TIME).trim();
			String fcnt = msg.get(adATMQueryRecord.FIRE_COUNT).trim();
			String trgstat = msg.get(adATMQueryRecord.TRIGGER_STATUS).trim();
			String trgmsg = msg.get(adATMQueryRecord.TRIGGER_MSG).trim();
			Calendar c = Calendar.getInstance();
	   		int m = c.get(Calendar.MONTH)+1;
	   		int d = c.get(Calendar.DAY_OF_MONTH);
	   		String sm, sd;
	   		if (m < 10) sm = "0"+m;
	   		else sm = String.valueOf(m);
	   		if (d < 10) sd = "0"+d;
	   		else sd = String.valueOf(d);
	   		// Today's date is built without separators, as "YYYYMMDD". Equal-length digit strings
	   		// sort like dates, so a live time earlier than today compares smaller and the record
	   		// is dropped.
	   		String date = c.get(Calendar.YEAR)+sm+sd;
			if (date.compareToIgnoreCase(ltime) > 0) return; //Out of Live Time
			ArrayList<String> tpl = this.Parser(trgprm);
			if (tpl != null && tpl.size() >= TriggerParameter.LENGTH)
			{
				String type = tpl.get(TriggerParameter.TYPE).trim(); //Trigger Type
				// If the type is none of P, U, T or I, trigger stays "" and the record goes on
				// with an empty condition.
				String trigger = "";
				if (type.compareToIgnoreCase("P") == 0 || type.compareToIgnoreCase("U") == 0) //Type Price Range
				{
					trigger = this.LoadTriggerPriceCondition(null, tpl);
					// A null from a loader means the trigger parameters could not be used, so the
					// whole record is dropped.
					if (trigger == null) return;
				}
				else if (type.compareToIgnoreCase("T") == 0) //Type Trade Done
				{
					trigger = this.LoadTriggerDoneCondition(null, tpl);
					if (trigger == null) return;
				}
				else if (type.compareToIgnoreCase("I") == 0)
				{
					trigger = this.LoadTriggerAnyCondition(null, tpl);
					if (trigger == null) return;
				}
				ArrayList<String> apl = this.Parser(actprm);
				if (apl != null && apl.size() >= ActionParameter.LENGTH)
				{
					type = apl.get(ActionParameter.TYPE).trim(); //Action Type (B=Buy, S=Sell)
					String p4 = apl.get(ActionParameter.P4).trim();
					ArrayList<String> action = null;
					// action is set only for side B or S with a recognised P4. Any other
					// combination leaves it null, and the record is dropped below.
					if (type.compareToIgnoreCase("B") == 0 || type.compareToIgnoreCase("S") == 0)
					{
						if (p4.compareToIgnoreCase("S") == 0 || p4.startsWith("M2W")) //Type Limit
						{
							action = this.LoadActionLimitOrder(null, apl);
							if (action == null) return;
						}
						else if (p4.startsWith("L")) //Type Market
						{
							action = this.LoadActionMarketOrder(null, apl);
							if (action == null) return;
						}
						else if (p4.startsWith("M1T")) //Type Condition
						{
							action = this.LoadActionCDOrder(null, apl);
							if (action == null) return;
						}
					}
					if (action != null)
					{
						ArrayList<String> npl = this.Parser(ntfprm);
						if (npl != null && npl.size() >= NotificationParameter.LENGTH)
						{
							String notif = this.LoadNotification(null, npl);
							if (notif != null)
							{
								// acname stays "" when ccode matches none of the loaded accounts.
								String acname = "";
								for (int i = 0; i < this.a_acc_list.size(); ++i)
								{
									if (ccode.compareToIgnoreCase(this.a_acc_list.get(i).no) == 0)
									{
										acname = this.a_acc_list.get(i).name;
										break;
									}
								}
								// The action list is read by position: 0 is the action text, 1 the
								// price, 2 the quantity.
								String act = action.get(0);
								// With an empty list there is nothing to match, so the record is
								// added directly; otherwise the rows are searched by trigger id
								// first.
								if (this.a_adp_tlist.getCount() <= 0)
								{
									String bs = apl.get(ActionParameter.TYPE);
									// ARGB text colour picked by side: one value for B, another
									// for S, and a default for anything else. It is applied to
									// every coloured field of the row.
									int fg = 0xFFF2B807;
									if (bs.compareToIgnoreCase("B") == 0) fg = 0xFF39B54A;
									else if (bs.compareToIgnoreCase("S") == 0) fg = 0xFFF00028;
									TList tl = new TList();
									tl.id.setText(trgid);
									tl.id.setTextColor(fg);
									tl.fire.setText(fcnt);
									tl.fire.setTextColor(fg);
									tl.bs.setText(bs);
									tl.bs.setTextColor(fg);
									tl.stock.setText(apl.get(ActionParameter.P1));
									tl.stock.setTextColor(fg);
									// The period is the active start and end joined with " - ".
									tl.period = tpl.get(TriggerParameter.ACTIVE_TIME_START)+" - "+tpl.get(TriggerParameter.ACTIVE_TIME_END);
									// A condition longer than 15 characters shows its first 15
									// plus " ...". A 20-character condition shows 15 characters
									// then " ...", and the full text stays in condition.
									tl.cond.setText((trigger.length() > 15) ? trigger.substring(0, 15)+" ..." : trigger);
									tl.cond.setTextColor(fg);
									tl.condition = trigger;
									// The action is cut the same way at 3 characters; the full
									// text is kept in action.
									tl.act.setText((act.length() > 3) ? act.substring(0, 3)+" ..." : act);
									tl.act.setTextColor(fg);
									tl.action = act;
									tl.price = action.get(1);
									tl.qty = action.get(2);
									tl.notif = notif;
									tl.creator = clid;
									tl.cstamp = cstamp;
									tl.estamp = estamp;
									tl.lfstamp = lfstamp;
									tl.accno = ccode;
									tl.accname = acname;
									tl.tolid = tolid;
									tl.valdt = ltime;
									tl.msg = trgmsg;
									tl.state = this.TriggerStatus(trgstat);
									tl.ulabel = tpl.get(TriggerParameter.USER_LABEL);
									this.a_adp_tlist.Add(tl);
								}
								else
								{
									for (int i = 0; i < this.a_adp_tlist.getCount(); ++i)
									{
										// Rows are matched by their trimmed, shown id, compared
										// without regard to case.
										String s2 = this.a_adp_tlist.al.get(i).id.getText().toString().trim();
										if (trgid.compareToIgnoreCase(s2) == 0)
										{
											// The update reuses the row's existing view and does
											// not reapply colours, so a row keeps the colour it
											// was created with.
											this.a_adp_tlist.al.get(i).fire.setText(fcnt);
											this.a_adp_tlist.al.get(i).bs.setText(apl.get(ActionParameter.TYPE));
											this.a_adp_tlist.al.get(i).stock.setText(apl.get(ActionParameter.P1));
											this.a_adp_tlist.al.get(i).period = tpl.get(TriggerParameter.ACTIVE_TIME_START)+" - "+tpl.get(TriggerParameter.ACTIVE_TIME_END);
											this.a_adp_tlist.al.get(i).cond.setText((trigger.length() > 15) ? trigger.substring(0, 15)+" ..." : trigger);
											this.a_adp_tlist.al.get(i).condition = trigger;
											this.a_adp_tlist.al.get(i).act.setText((act.length() > 3) ? act.substring(0, 3)+" ..." : act);
											this.a_adp_tlist.al.get(i).action = act;
											this.a_adp_tlist.al.get(i).price = action.get(1);
											this.a_adp_tlist.al.get(i).qty = action.get(2);
											this.a_adp_tlist.al.get(i).notif = notif;
											this.a_adp_tlist.al.get(i).creator = clid;
											this.a_adp_tlist.al.get(i).cstamp = cstamp;
											this.a_adp_tlist.al.get(i).estamp = estamp;
											this.a_adp_tlist.al.get(i).lfstamp = lfstamp;
											this.a_adp_tlist.al.get(i).accno = ccode;
											this.a_adp_tlist.al.get(i).accname = acname;
											this.a_adp_tlist.al.get(i).tolid = tolid;
											this.a_adp_tlist.al.get(i).valdt = ltime;
											this.a_adp_tlist.al.get(i).msg = trgmsg;
											this.a_adp_tlist.al.get(i).state = this.TriggerStatus(trgstat);
											this.a_adp_tlist.al.get(i).ulabel = tpl.get(TriggerParameter.USER_LABEL);
								    		// No Add call runs on this path, so the refresh is
								    		// posted here. The return keeps a matched record from
								    		// also being added as a new row.
								    		this.runOnUiThread(a_upd_tlist);
											return;
										}
									}
									// No row matched the id, so the record becomes a new row at
									// the top, built as in the empty-list case.
									String bs = apl.get(ActionParameter.TYPE);
									int fg = 0xFFF2B807;
									if (bs.compareToIgnoreCase("B") == 0) fg = 0xFF39B54A;
									else if (bs.compareToIgnoreCase("S") == 0) fg = 0xFFF00028;
									TList tl = new TList();
									tl.id.setText(trgid);
									tl.id.setTextColor(fg);
									tl.fire.setText(fcnt);
									tl.fire.setTextColor(fg);
									tl.bs.setText(bs);
									tl.bs.setTextColor(fg);
									tl.stock.setText(apl.get(ActionParameter.P1));
									tl.stock.setTextColor(fg);
									tl.period = tpl.get(TriggerParameter.ACTIVE_TIME_START)+" - "+tpl.get(TriggerParameter.ACTIVE_TIME_END);
									tl.cond.setText((trigger.length() > 15) ? trigger.substring(0, 15)+" ..." : trigger);
									tl.cond.setTextColor(fg);
									tl.condition = trigger;
									tl.act.setText((act.length() > 3) ? act.substring(0, 3)+" ..." : act);
									tl.act.setTextColor(fg);
									tl.action = act;
									tl.price = action.get(1);
									tl.qty = action.get(2);
									tl.notif = notif;
									tl.creator = clid;
									tl.cstamp = cstamp;
									tl.estamp = estamp;
									tl.lfstamp = lfstamp;
									tl.accno = ccode;
									tl.accname = acname;
									tl.tolid = tolid;
									tl.valdt = ltime;
									tl.msg = trgmsg;
									tl.state = this.TriggerStatus(trgstat);
									tl.ulabel = tpl.get(TriggerParameter.USER_LABEL);
									this.a_adp_tlist.Add(tl);
								}
							}
						}
					}
				}
			}
		}
	}
}
