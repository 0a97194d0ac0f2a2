/*
 * Shows a trading account's placed orders and matched trades as two lists that are refreshed from
 * the main service. On start, a background thread waits for the service, reads the user's accounts
 * and rebuilds the account spinner on the UI thread. Choosing an account clears both lists and
 * starts a thread that swaps the old placed and matched subscriptions for new ones. Records pushed
 * back through the remote callback are parsed in BroadcastMessage, which updates or prepends rows.
 * The subscription ids and a command sequence counter are shared with onStop under the activity's
 * monitor, so an outdated command cannot resubscribe.
 */
package ipot.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.List;

public class adOrderPlacedMatchedV2 extends adBaseOrderActivity
{
	/**
	 * Set by JoinToService once the service is reachable; stays null until then, and also when
	 * GetMainService returns null.
	 */
	private adMainService a_main_service;
	private TextView a_acc_name;
	private Spinner a_acc_code;
	
	/**
	 * Command codes passed to RequestCommand for the placed-order and matched-trade subscriptions.
	 */
	private final int ORDER_PLACED		= 6;
	private final int ORDER_MATCHED		= 7;
	/**
	 * Ids of the live subscriptions; 0 means none is registered yet.
	 */
	private int a_op_id;
	private int a_om_id;
	/**
	 * Incremented by each new OrderPlacedMatchedCommand and by onStop, so only the newest command
	 * may subscribe.
	 */
	private int a_cmd_seq;
	
	/**
	 * Filled from each GetAccountList entry, in field order no, type, name, id.
	 */
	final class AccountData
	{
		String name;
		String type;
		String no;
		String id;
	}
	/**
	 * Replaced as a whole on the UI thread by JoinToService, never changed in place.
	 */
	private ArrayList<AccountData> a_account_list = new ArrayList<AccountData>();

	private OPlacedAdapter a_oplaced_adapter = new OPlacedAdapter();
	/**
	 * Tap and long press both lead to the same amend/withdraw check; the long-press handler
	 * returns true so that no click follows it.
	 */
	private AdapterView.OnItemClickListener a_oplaced_click =  new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
		{
			AmendWithdrawRequest(arg2);
		}
	};

	private AdapterView.OnItemLongClickListener a_oplaced_long_click =  new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
		{
			AmendWithdrawRequest(arg2);
			return true;
		}
	};
	
	/**
	 * Posted through runOnUiThread, because rows are added from non-UI threads and the adapter
	 * must be notified on the UI thread.
	 */
	private Runnable a_update_oplaced = new Runnable() {
		@Override
		public void run()
		{
			a_oplaced_adapter.notifyDataSetChanged();
		}
	};

	private OMatchedAdapter a_omatched_adapter = new OMatchedAdapter();
	private Runnable a_update_omatched = new Runnable() {
		@Override
		public void run()
		{
			a_omatched_adapter.notifyDataSetChanged();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.order_placed_matched_layout_v2);
    	
    	// The account header lives in a ViewStub, so the views can only be looked up after it is
    	// inflated.
    	View v = ((ViewStub)findViewById(R.id.VS_OPML_ACCOUNT)).inflate();
		a_acc_name	= (TextView)v.findViewById(R.id.TV_AMB_ACC_NAME);
		a_acc_code	= (Spinner)v.findViewById(R.id.S_AMB_ACC_CODE);
    	
    	InitTabBar(R.id.VS_OPML_TAB_BAR);
    	InitMenuBar(R.id.VS_OPML_DEFAULT_MENU);
    	SetTabBackground(35651606);
    	Init();
	}
	
	private void Init()
	{
		// Starts the service early; JoinToService still polls for it when the screen starts.
		if (!GetServiceStatus()) {
    		StartService s = new StartService(true);
    		s.start();
    	}
		
		ListView l = (ListView)findViewById(R.id.LV_OPML_ORDER_PLACED);
    	if (l != null) {
    		l.setAdapter(a_oplaced_adapter);
    		l.setOnItemClickListener(a_oplaced_click);
    		l.setOnItemLongClickListener(a_oplaced_long_click);
    	}
    	
    	l = (ListView)findViewById(R.id.LV_OPML_ORDER_MATCHED);
    	if (l != null) {
    		l.setAdapter(a_omatched_adapter);
    	}
    	
    	SaveAct(this, 35651606);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// The lists are emptied at every start, so rows are rebuilt from the subscription that the
		// next account selection makes.
		JoinToService j = new JoinToService();
		j.start();
		
		a_oplaced_adapter.CleanUp();
		a_omatched_adapter.CleanUp();
	}
	
	private class JoinToService extends Thread
	{
    	@Override
		public void run()
		{
    		// Polls once a second; counter reaches 121 after about 121 seconds and the loop then
    		// gives up. At 20, 40, … seconds the service start is tried again, and the loop ends
    		// at once if the application is exiting.
    		int counter = 0;
    		while (!GetServiceStatus()) {
    			if (((adMainApplication)getApplication()).exit_flag)
    				return;
    			
    			if (counter > 120)  //wait 2 minute
        			break;
        		
        		try {
        			Thread.sleep(1000);
        			counter += 1;
        			
        			if (counter%20 == 0) {
        	    		StartService s = new StartService(true);
        				s.start();
        			}
        		}
        		catch (Exception ex) {
        		}
        	}
    		
    		// Reached after a timeout as well; the null check covers a service that never came up.
    		a_main_service = GetMainService();
        	if (a_main_service != null) {
        		try {
        			// Accounts are only loaded once the user's PIN status is true.
        			if (!a_main_service.GetUserPinStatus())
        				return;
        			
        			int total_account = a_main_service.GetTotalUserAccount();
        			ArrayList<String> list = new ArrayList<String>();
        			final ArrayList<AccountData> accounts = new ArrayList<AccountData>();
        			
        			for (int i =0; i<total_account; i+=1) {
        				list.clear();
        				// Each account entry is expected to have at least four strings; fewer
        				// makes get throw, which the outer catch swallows, so no accounts are
        				// shown.
        				list = (ArrayList<String>)a_main_service.GetAccountList(i);
        				
        				AccountData ac = new AccountData(); 
        				ac.no	= list.get(0).toString().trim();
        				ac.type = list.get(1).toString().trim();
        				ac.name = list.get(2).toString().trim();
        				ac.id	= list.get(3).toString().trim();
        				accounts.add(ac);
        			}
        			
        			// The new list is swapped in on the UI thread before the spinner is rebuilt
        			// from it.
        			runOnUiThread(new Runnable() {
        				@Override
        				public void run()
        				{
        					a_account_list = accounts;
        					a_update_account.run();
        				}
        			});
        		}
        		catch (Exception ex) {
        		}
        	}
		}
    }
	
	/**
	 * Runs on a binder thread and only hands the buffer to the message handler.
	 */
	private adMessageService a_message = new adMessageService.Stub() {
		@Override
		public void MessageCallback(List<String> buffer) throws RemoteException
		{
			a_message_handler.PostMessage((ArrayList<String>)buffer);
		}
	};

	private adBaseActivity.MessageHandler a_message_handler = new adBaseActivity.MessageHandler();
	
	@Override
	protected void BroadcastMessage(ArrayList<String> buffer)
	{
		// Keeps only remote-trading query-block records. The second sub-command picks the record
		// kind: 'O' is a placed order, 'D' is a matched trade.
		int len     = buffer.size();
		
		if (len < 3)
			return;
		
		if (buffer.get(0).charAt(0) != adPacketHeader.RECORD_TYPE_HEADER_REMOTE_TRADING)
			return;
		
		char cmd_0 = buffer.get(adOrderListRecord.SUB_CMD_0).charAt(0);
		char cmd_1 = buffer.get(adOrderListRecord.SUB_CMD_1).charAt(0);
		
		if (cmd_0 != adPacketHeader.RECORD_TYPE_HEADER_QUERY_BLOCK) return;
		
		if (cmd_1 == 'O') {
			if (len < adOrderListRecord.LENGTH)
				return;
			
			String id 	 = buffer.get(adOrderListRecord.ID_RELEASE);
    		String time  = buffer.get(adOrderListRecord.TIME_RELEASE);
    		String code  = buffer.get(adOrderListRecord.SEC);
    		String bs 	 = buffer.get(adOrderListRecord.BUY_SELL);
    		String status= buffer.get(adOrderListRecord.STATUS);
    		String price = buffer.get(adOrderListRecord.PRICE_RELEASE);
    		String account = buffer.get(adOrderListRecord.ACCOUNT_NO);
    		
    		// Share counts become lots by integer division; if LOT were 100, 2550 shares would
    		// show as 25. One parse failure leaves that count and the ones after it at 0.
    		int release = 0, matched = 0, open = 0;
    		try {
    			release = Integer.parseInt(buffer.get(adOrderListRecord.SHARE_RELEASE))/adGlobal.LOT;
    			matched = Integer.parseInt(buffer.get(adOrderListRecord.SHARE_MATCHED))/adGlobal.LOT;
    			open = Integer.parseInt(buffer.get(adOrderListRecord.SHARE_OPEN))/adGlobal.LOT;
    		}
    		catch (Exception ex) {	
    		}
    		
    		// Text color depends on side: one color for "B", another for "S", and the default for
    		// anything else.
    		int color = -870393;
			if (bs.compareToIgnoreCase("B") == 0)
				color = -12995254;
			else if (bs.compareToIgnoreCase("S") == 0)
				color = -1048536;
    		// Looks up the row by release id, ignoring case. A match is overwritten in place,
    		// views and stored fields alike, and the method returns, so each order keeps a single
    		// row.
    		if (a_oplaced_adapter.getCount() >= 0) {
    			for (int i = 0; i < a_oplaced_adapter.getCount(); i += 1) {
    				String id_ = a_oplaced_adapter.items.get(i).id;
    				if (id.compareToIgnoreCase(id_) == 0) {
    		    		a_oplaced_adapter.items.get(i).time.setText(time);
    		    		a_oplaced_adapter.items.get(i).time.setTextColor(color);
    		    		a_oplaced_adapter.items.get(i).code.setText(code);
    		    		a_oplaced_adapter.items.get(i).code.setTextColor(color);
    		    		a_oplaced_adapter.items.get(i).bs.setText(bs);
    		    		a_oplaced_adapter.items.get(i).bs.setTextColor(color);
    		    		a_oplaced_adapter.items.get(i).status.setText(status);
    		    		a_oplaced_adapter.items.get(i).status.setTextColor(color);
    		    		a_oplaced_adapter.items.get(i).price.setText(price);
    		    		a_oplaced_adapter.items.get(i).price.setTextColor(color);
    		    		a_oplaced_adapter.items.get(i).open.setText(String.valueOf(open));
    		    		a_oplaced_adapter.items.get(i).open.setTextColor(color);
    		    		a_oplaced_adapter.items.get(i).release = String.valueOf(release);
    		    		a_oplaced_adapter.items.get(i).matched.setText(String.valueOf(matched));
    		    		a_oplaced_adapter.items.get(i).matched.setTextColor(color);
    		    		a_oplaced_adapter.items.get(i).account_no = account;
    		    		runOnUiThread(a_update_oplaced);
    		    		return;
    				}
    			}
    			// An unseen release id becomes a new row at the top.
    			OPlacedList opl 	= new OPlacedList();
    			opl.id 				= id;
    	    	opl.time.setText(time);
    			opl.time.setTextColor(color);
    			opl.code.setText(code);
    			opl.code.setTextColor(color);
    			opl.bs.setText(bs);
    			opl.bs.setTextColor(color);
    			opl.status.setText(status);
    			opl.status.setTextColor(color);
    			opl.price.setText(price);
    			opl.price.setTextColor(color);
    			opl.open.setText(String.valueOf(open));
    			opl.open.setTextColor(color);
    			opl.release = String.valueOf(release);
    			opl.matched.setText(String.valueOf(matched));
    			opl.matched.setTextColor(color);
    			opl.account_no = account;
    			a_oplaced_adapter.AddStockInfo(opl);
    		}
    		else {
    			OPlacedList opl 	= new OPlacedList();
    			opl.id 				= id;
    	    	opl.time.setText(time);
    			opl.time.setTextColor(color);
    			opl.code.setText(code);
    			opl.code.setTextColor(color);
    			opl.bs.setText(bs);
    			opl.bs.setTextColor(color);
    			opl.status.setText(status);
    			opl.status.setTextColor(color);
    			opl.price.setText(price);
    			opl.price.setTextColor(color);
    			opl.open.setText(String.valueOf(open));
    			opl.open.setTextColor(color);
    			opl.release = String.valueOf(release);
    			opl.matched.setText(String.valueOf(matched));
    			opl.matched.setTextColor(color);
    			opl.account_no = account;
    			a_oplaced_adapter.AddStockInfo(opl);
    		}
			
		}
		else if (cmd_1 == 'D') {
			// Matched trades are never merged; each record adds a new row at the top.
			if (len < adDoneListRecord.LENGTH)
				return;
			
			String time  = buffer.get(adDoneListRecord.TIME_MATCH);
    		String code  = buffer.get(adDoneListRecord.SEC);
    		String bs 	 = buffer.get(adDoneListRecord.BUY_SELL);
    		String price = buffer.get(adDoneListRecord.PRICE);

    		int qty = 0;
    		try {
    			qty = Integer.parseInt(buffer.get(adDoneListRecord.SHARE))/adGlobal.LOT;
    		}
    		catch (Exception ex) {
    			
    		}
    		
    		int color = -870393;
			if (bs.compareToIgnoreCase("B") == 0)
				color = -12995254;
			else if (bs.compareToIgnoreCase("S") == 0)
				color = -1048536;
			
			OMatchedList oml 	= new OMatchedList();
			oml.time.setText(time);
			oml.time.setTextColor(color);
			oml.code.setText(code);
			oml.code.setTextColor(color);
			oml.bs.setText(bs);
			oml.bs.setTextColor(color);
			oml.price.setText(price);
			oml.price.setTextColor(color);
			oml.qty.setText(String.valueOf(qty));
			oml.qty.setTextColor(color);
    		
	    	a_omatched_adapter.AddStockInfo(oml);
		}
	}
	
	/**
	 * Each row inflates and keeps its own view. AmendWithdrawRequest later reads the order back
	 * from these TextViews, with id, account_no and release as the only plain fields.
	 */
	private class OPlacedList
	{
		String id				= "";
		String account_no		= "";
		/**
		 * Lot count as text, parsed with Long.parseLong when the amend screen is opened.
		 */
		String release			= "";
		
		private View v;
		private TextView time, code, bs, status, price, open, matched;
		
		OPlacedList()
		{
			v = LayoutInflater.from(adOrderPlacedMatchedV2.this).inflate(R.layout.order_placed_list_v2, null);
			time 	= (TextView)v.findViewById(R.id.TV_OPL_TIME);
			code 	= (TextView)v.findViewById(R.id.TV_OPL_CODE);
			bs 		= (TextView)v.findViewById(R.id.TV_OPL_BS);
			status 	= (TextView)v.findViewById(R.id.TV_OPL_STATUS);
			price 	= (TextView)v.findViewById(R.id.TV_OPL_PRICE);
			open 	= (TextView)v.findViewById(R.id.TV_OPL_OPEN);
			matched	= (TextView)v.findViewById(R.id.TV_OPL_MATCHED);
		}
		
		public View GetView()
		{
			return v;
		}
	}
	
	/**
	 * Rows are kept newest first; getItem and getItemId are placeholders, and positions index
	 * items directly.
	 */
	private class OPlacedAdapter extends BaseAdapter
	{
		private ArrayList<OPlacedList> items = new ArrayList<OPlacedList>();
		
		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int arg0)
		{
			return null;
		}

		@Override
		public long getItemId(int arg0)
		{
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2)
		{
			// The convertView is ignored, because each row already owns its inflated view.
			return items.get(arg0).GetView();
		}
		
		/**
		 * Inserting at index 0 puts the newest record at the top; the notify is posted to the UI
		 * thread.
		 */
		private void AddStockInfo(OPlacedList opl)
		{
			items.add(0, opl);
			runOnUiThread(a_update_oplaced);
		}
		
		private void CleanUp()
    	{
    		items.clear();
    		runOnUiThread(a_update_oplaced);
    	}
	}
	
	private class OMatchedList
	{
		private View v;
		private TextView time, code, bs, price, qty;
		
		OMatchedList()
		{
			v = LayoutInflater.from(adOrderPlacedMatchedV2.this).inflate(R.layout.order_matched_list_v2, null);
			time 	= (TextView)v.findViewById(R.id.TV_OML_TIME);
			code 	= (TextView)v.findViewById(R.id.TV_OML_CODE);
			bs 		= (TextView)v.findViewById(R.id.TV_OML_BS);
			price 	= (TextView)v.findViewById(R.id.TV_OML_PRICE);
			qty  	= (TextView)v.findViewById(R.id.TV_OML_QTY);
		}
		
		public View GetView()
		{
			return v;
		}
	}
	
	/**
	 * Same newest-first scheme as OPlacedAdapter, for matched trades.
	 */
	private class OMatchedAdapter extends BaseAdapter
	{
		private ArrayList<OMatchedList> items = new ArrayList<OMatchedList>();
		
		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int arg0)
		{
			return null;
		}

		@Override
		public long getItemId(int arg0)
		{
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2)
		{
			return items.get(arg0).GetView();
		}
		
		private void AddStockInfo(OMatchedList oml)
		{
			items.add(0, oml);
			runOnUiThread(a_update_omatched);
		}

		private void CleanUp()
    	{
    		items.clear();
    		runOnUiThread(a_update_omatched);
    	}
	}
	
	/**
	 * Rebuilds the spinner from account numbers and shows the first account's name. With more than
	 * one account, it reselects the account saved in the application; if several match, the last
	 * one wins.
	 */
	private Runnable a_update_account = new Runnable() {
		@Override
		public void run()
		{
			int sz = a_account_list.size();
			
			String[] s = new String[sz];
			int i;
			for(i = 0; i< sz; i++) {
				s[i] = a_account_list.get(i).no;
			}
			
			ArrayAdapter<String> aa = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_item, s);
		  	aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		  	
		  	if (a_acc_code != null) {
			  	a_acc_code.setAdapter(aa);
				a_acc_code.setOnItemSelectedListener(a_item_click);
		  	}
		  	
			if (a_acc_name != null && sz > 0) {
				a_acc_name.setText(a_account_list.get(0).name);
			}
			
			if (sz > 1) {
				String acc_code = ((adMainApplication)getApplication()).acc_code;
				// An empty saved code means no account was chosen before.
				if (acc_code.compareToIgnoreCase("") != 0) {
					for(i = 0; i< sz; i++) {
						String ac = a_account_list.get(i).no;
						if (acc_code.compareToIgnoreCase(ac) == 0) {
							a_acc_code.setSelection(i);
						}
					}
				}
			}
		}
		
	};
	
	private AdapterView.OnItemSelectedListener a_item_click = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
		{
			// The bound check guards against a selection index beyond the current account list.
			if (a_acc_name != null && arg2 < a_account_list.size()) {
				a_acc_name.setText(a_account_list.get(arg2).name);
		
				String no = a_account_list.get(arg2).no;
				String id = a_account_list.get(arg2).id;
		
				((adMainApplication)getApplication()).acc_code = no;
				
				// The subscription runs on a thread because it makes remote calls; the lists are
				// cleared so that rows from the previous account disappear.
				OrderPlacedMatchedCommand c = new OrderPlacedMatchedCommand(no, id);
				c.start();
				
				a_oplaced_adapter.CleanUp();
				a_omatched_adapter.CleanUp();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0)
		{
		}
	};
	
	@Override
	public void onStop()
	{
		// Incrementing the sequence under the lock makes any command that has not yet subscribed
		// return early; the live subscriptions are then removed.
		synchronized (this) {
		a_cmd_seq++;
		try {
			if (a_op_id != 0)
				a_main_service.RemoveCommand(a_op_id);
			
			if (a_om_id != 0)
				a_main_service.RemoveCommand(a_om_id);
		}
		catch (RemoteException ex) {
		}
		}
		super.onStop();
	}
	
	private void AmendWithdrawRequest(int id)
	{
		// Only rows whose status is "O" or "P" open the amend/withdraw screen; any other status is
		// ignored.
		String s = a_oplaced_adapter.items.get(id).status.getText().toString().trim();
		if (s == null || (s != null && (s.compareToIgnoreCase("O") != 0 && s.compareToIgnoreCase("P") != 0)))
			return;
		
		String relid = a_oplaced_adapter.items.get(id).id;
		String code = a_oplaced_adapter.items.get(id).code.getText().toString().trim();
		String bs   = a_oplaced_adapter.items.get(id).bs.getText().toString().trim();		
		String price = a_oplaced_adapter.items.get(id).price.getText().toString().trim();		
		String release = a_oplaced_adapter.items.get(id).release;		
		String open = a_oplaced_adapter.items.get(id).open.getText().toString().trim();
				
		Intent i = new Intent(this, adOrderAmendWithdrawV2.class);
		// Brings an existing amend/withdraw instance to the front instead of stacking a new one.
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				
		if (relid != null)
			i.putExtra("RELID", relid);
		
		if (code != null && (code.compareToIgnoreCase("") != 0))
			i.putExtra("CODE", code);
		i.putExtra("NAME", GetStockName(code));
		
		// TYPE is 0 for buy and 1 for sell; for any other side it is left out.
		if (bs != null && bs.compareToIgnoreCase("B") == 0)
			i.putExtra("TYPE", 0);
		else if (bs != null && bs.compareToIgnoreCase("S") == 0)
			i.putExtra("TYPE", 1);
		
		if (price != null)
			i.putExtra("PRICE", price);
		
		// RELEASE is sent as a long only when the row has a release value.
		if (release != null && (release.compareToIgnoreCase("") != 0))
			i.putExtra("RELEASE", Long.parseLong(release));
		
		if (open != null)
			i.putExtra("OPEN", open);
		
		startActivity(i);
	}
	
	private class OrderPlacedMatchedCommand extends Thread
    {
		private String no;
		private String id;
		private int seq;
		
		/**
		 * The sequence number is taken under the activity lock when the command is created, so the
		 * most recently created command is the one allowed to run.
		 */
		OrderPlacedMatchedCommand(String accountNo, String accountId)
		{
			no = accountNo;
			id = accountId;
			synchronized (adOrderPlacedMatchedV2.this) { seq = ++a_cmd_seq; }
		}
		
		public void run()
		{
			// Both subscriptions get the same arguments: the account number and "*".
			ArrayList<String> arg = new ArrayList<String>();
			arg.add(0, no);
			arg.add(1, "*");
			
			// The whole swap holds the lock, so onStop cannot run in the middle of it. For each
			// kind, the old subscription is removed and zeroed before the new one is requested,
			// placed first and then matched.
			synchronized (adOrderPlacedMatchedV2.this) {
			if (seq != a_cmd_seq)
				return;
			try {
				if (a_op_id != 0) {
					a_main_service.RemoveCommand(a_op_id);
					a_op_id = 0;
				}
				a_op_id = a_main_service.RequestCommand(a_message, ORDER_PLACED, arg);
				
				if (a_om_id != 0) {
					a_main_service.RemoveCommand(a_om_id);
					a_om_id = 0;
				}
				a_om_id = a_main_service.RequestCommand(a_message, ORDER_MATCHED, arg);
			}
			catch (RemoteException ex) {
			}
			}
		}
    }
}
