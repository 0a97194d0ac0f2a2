/*
 * Shows a trading account's placed orders and matched trades in two list views, fed by a bound
 * main service. onStart launches JoinToService, which waits for the service, loads the accounts
 * and fills the account spinner on the UI thread. Choosing an account starts
 * OrderPlacedMatchedCommand, which swaps the service's placed and matched command registrations
 * and clears both lists. Service callbacks reach the adMessageService stub and are handed to
 * MessageHandler on the main looper, while BroadcastMessage parses order and trade records into
 * rows. The fragment's monitor guards a_cmd_seq and the two command ids, so newer selections and
 * onStop can cancel stale registration threads.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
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

public class adOrderPlacedMatchedFragment extends adBaseOrderFragment {

	private TextView 					a_acc_name;
	private Spinner						a_acc_code;
	private adMainService				a_main_service;
	private OPlacedAdapter				a_oplaced_adapter = new OPlacedAdapter();
	/**
	 * Replaced as a whole on the UI thread by JoinToService; its indexes match the spinner
	 * positions used in a_item_click.
	 */
	private ArrayList<AccountData>		a_account_list;
	/**
	 * Release id waiting to be rejected: set by the dialog's Yes button, then read and reset to
	 * empty by SendReject.
	 */
	private String						a_relid = "";
	private final int                   ORDER_REJECT = 32;
	/**
	 * Id returned by RequestCommand for the placed-order registration; 0 means none is active.
	 * a_om_id plays the same role for matched trades.
	 */
	private int							a_op_id;
	private int							a_om_id;
	/**
	 * Raised by every new OrderPlacedMatchedCommand and by onStop; a command thread acts only
	 * while its own seq still equals this value.
	 */
	private int							a_cmd_seq;
	private OMatchedAdapter				a_omatched_adapter = new OMatchedAdapter();	
	/**
	 * Binder callback passed to RequestCommand; its MessageCallback is defined in the constructor.
	 */
	private adMessageService 			a_message;
	private MessageHandler 				a_message_handler; 
	
	private final int					ORDER_PLACED = 6;
	private final int		 			ORDER_MATCHED = 7;	

	@Override
	protected void BroadcastMessage(ArrayList<String> list)
	{
    	final List<String> 	al = list;

    	int 				sz = list.size();
    	char 				cmd0;
    	char 				cmd1;

    	// Only messages with at least three fields whose first field starts with 'T' are handled;
    	// sub-commands 'Q','O' carry placed-order records and 'Q','D' carry matched-trade records.
    	if(sz >= 3 && al.get(0).charAt(0) == 'T')
    	{
    		cmd0 = al.get(adOrderListRecord.SUB_CMD_0).charAt(0);
    		cmd1 = al.get(adOrderListRecord.SUB_CMD_1).charAt(0);

    		if(cmd0 == 'Q')
    		{
    			if(cmd1 == 'O')
    			{
    				// Shorter records are ignored, so every adOrderListRecord index read below
    				// exists.
    				if(sz >= adOrderListRecord.LENGTH)
    				{
    					int 	    release = 0;
    					int 	    matched = 0;
    					int 	    open = 0;
    					String 		relid;
    					String 		time;
    					String 		code, bs;
    					String 		status;
    					String 		price, accno;
    					
    					relid = al.get(adOrderListRecord.ID_RELEASE);
    					time = al.get(adOrderListRecord.TIME_RELEASE);
    					code = al.get(adOrderListRecord.SEC);
    					bs = al.get(adOrderListRecord.BUY_SELL);
    					status = al.get(adOrderListRecord.STATUS);
    					// The price is truncated to a whole number, e.g. "1250.75" becomes "1250".
    					price = String.valueOf((int)Float.parseFloat(
    								al.get(adOrderListRecord.PRICE_RELEASE)));
    					accno = al.get(adOrderListRecord.ACCOUNT_NO);
    					int 		clr = -870393;

    					// Share counts become lots by integer division by adGlobal.LOT; if a later
    					// parse throws, counts already assigned keep their values and the rest
    					// stay 0.
    					try 
    					{
    						release = Integer.parseInt(al.get(adOrderListRecord.SHARE_RELEASE))/adGlobal.LOT;    						
    						matched = Integer.parseInt(al.get(adOrderListRecord.SHARE_MATCHED))/adGlobal.LOT;
    						open = Integer.parseInt(al.get(adOrderListRecord.SHARE_OPEN))/adGlobal.LOT;
    					} 
    					catch (Exception e){}    					    					

    					// "B" and "S" (any case) each get their own colour; any other side keeps
    					// the default set above.
    					if(bs.compareToIgnoreCase("B") == 0)
    					{
    						clr = -12995254;
    					}
    					else if(bs.compareToIgnoreCase("S") == 0)
    					{
    						clr = -1048536;
    					}

    					// The emptiness check only skips the search; both branches build the same
    					// new row when no match exists.
    					if(a_oplaced_adapter.getCount() != 0)
    					{
    						for(int i = 0; i < a_oplaced_adapter.getCount(); i++)
    						{
    							String rel = a_oplaced_adapter.al.get(i).relid;

    							// Rows are keyed by release id, compared case-insensitively, so a
    							// repeated record updates its row instead of adding one.
    							if(relid.compareToIgnoreCase(rel) == 0)
    							{
    								a_oplaced_adapter.al.get(i).time.setText(time);
    								a_oplaced_adapter.al.get(i).time.setTextColor(clr);
    								a_oplaced_adapter.al.get(i).code.setText(code);
    								a_oplaced_adapter.al.get(i).code.setTextColor(clr);
    								a_oplaced_adapter.al.get(i).bs.setText(bs);
    								a_oplaced_adapter.al.get(i).bs.setTextColor(clr);
    								a_oplaced_adapter.al.get(i).status.setText(status);
    								a_oplaced_adapter.al.get(i).status.setTextColor(clr);
    								a_oplaced_adapter.al.get(i).price.setText(price);
    								a_oplaced_adapter.al.get(i).price.setTextColor(clr);
    								a_oplaced_adapter.al.get(i).open.setText(String.valueOf(open));
    								a_oplaced_adapter.al.get(i).open.setTextColor(clr);
    								a_oplaced_adapter.al.get(i).release = String.valueOf(release);
    								a_oplaced_adapter.al.get(i).matched.setText(String.valueOf(matched));
    								a_oplaced_adapter.al.get(i).matched.setTextColor(clr);
    								a_oplaced_adapter.al.get(i).accno = accno;

    								// The row's views were changed in place; the refresh is posted
    								// to the UI thread, and the return stops at the first match so
    								// no duplicate row is added.
    								getActivity().runOnUiThread(a_update_oplaced);

    								return;
    							}
    						}

    						OPlacedList	opl = new OPlacedList();

    						opl.relid = relid;
    						opl.time.setText(time);
    						opl.time.setTextColor(clr);
    						opl.code.setText(code);
    						opl.code.setTextColor(clr);
    						opl.bs.setText(bs);
    						opl.bs.setTextColor(clr);
    						opl.status.setText(status);
    						opl.status.setTextColor(clr);
    						opl.price.setText(price);
    						opl.price.setTextColor(clr);
    						opl.open.setText(String.valueOf(open));
    						opl.open.setTextColor(clr);
    						opl.release = String.valueOf(release);
    						opl.matched.setText(String.valueOf(matched));
    						opl.matched.setTextColor(clr);
    						opl.accno = accno;

    						// AddStockInfo inserts at index 0, so the newest order appears at the
    						// top.
    						a_oplaced_adapter.AddStockInfo(opl);
    					}
    					else
    					{
    						OPlacedList	opl = new OPlacedList();

    						opl.relid = relid;
    						opl.time.setText(time);
    						opl.time.setTextColor(clr);
    						opl.code.setText(code);
    						opl.code.setTextColor(clr);
    						opl.bs.setText(bs);
    						opl.bs.setTextColor(clr);
    						opl.status.setText(status);
    						opl.status.setTextColor(clr);
    						opl.price.setText(price);
    						opl.price.setTextColor(clr);
    						opl.open.setText(String.valueOf(open));
    						opl.open.setTextColor(clr);
    						opl.release = String.valueOf(release);
    						opl.matched.setText(String.valueOf(matched));
    						opl.matched.setTextColor(clr);
    						opl.accno = accno;

    						a_oplaced_adapter.AddStockInfo(opl);
    					}
    				}
    			}
    			else if(cmd1 == 'D')
    			{
    				// Matched-trade records must reach adDoneListRecord.LENGTH fields before any
    				// index is read.
    				if(sz >= adDoneListRecord.LENGTH)
    				{
    					int		qty = 0;
    					String 	time, code, buysell, price;

    					time = al.get(adDoneListRecord.TIME_MATCH);
    					code = al.get(adDoneListRecord.SEC);
    					buysell = al.get(adDoneListRecord.BUY_SELL);
    					price = String.valueOf((int)Float.parseFloat(
    								al.get(adDoneListRecord.PRICE)));

    					try
    					{
    						// Quantity in lots; it stays 0 if the share field cannot be parsed.
    						qty = Integer.parseInt(al.get(adDoneListRecord.SHARE))/adGlobal.LOT;    						
    					}catch(Exception e){}

    					int 	clr = -870393;

    					if(buysell.compareToIgnoreCase("B") == 0)
    					{
    						clr = -12995254;
    					}
    					else if(buysell.compareToIgnoreCase("S") == 0)
    					{
    						clr = -1048536;
    					}

    					// Matched trades are never merged: each record adds a new row at the top.
    					OMatchedList	oml = new OMatchedList();

    					oml.time.setText(time);	
    					oml.time.setTextColor(clr);
    					oml.code.setText(code);	
    					oml.code.setTextColor(clr);
    					oml.bs.setText(buysell);
    					oml.bs.setTextColor(clr);
    					oml.price.setText(price);
    					oml.price.setTextColor(clr);
    					oml.qty.setText(String.valueOf(qty));
    					oml.qty.setTextColor(clr);

    					a_omatched_adapter.AddStockInfo(oml);
    				}
    			}
    		}
    	}
	}

	/**
	 * Posted with runOnUiThread after any change to the placed-order rows so the list view
	 * redraws.
	 */
	private Runnable 					a_update_oplaced = new Runnable() 
	{
		@Override
		public void run() 
		{
			a_oplaced_adapter.notifyDataSetChanged();		
		}		
	};

	private Runnable 					a_update_omatched = new Runnable() 
	{
		@Override
		public void run() 
		{
			a_omatched_adapter.notifyDataSetChanged();
		}		
	};

	/**
	 * Runs on the UI thread: builds spinner entries from the account numbers, shows the first
	 * account's name and, with more than one account, reselects the stored account.
	 */
	private Runnable 					a_update_account = new Runnable() 
	{
		@Override
		public void run() 
		{
			int		sz = a_account_list.size();
			String[] s = new String [sz];

			for(int i = 0; i < sz;  i++)
			{
				s[i] = a_account_list.get(i).no;
			}

			ArrayAdapter<String> 	aa = new ArrayAdapter<String>(getActivity(), 
					android.R.layout.simple_spinner_item, s);

			aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			if(a_acc_code != null)
			{
				a_acc_code.setAdapter(aa);
				// Selections from here on, including setSelection below, reach a_item_click, which
				// starts the registration for the chosen account.
				a_acc_code.setOnItemSelectedListener(a_item_click);
			}

			if(a_acc_name != null && sz > 0)
			{
				a_acc_name.setText(a_account_list.get(0).name);
			}

			if(sz > 1)
			{
				// acc_code is written by a_item_click, so the account chosen earlier is selected
				// again; an empty value leaves the default, and if several entries match, the last
				// one wins.
				String	acc_code = ((adMainApplication)getActivity().getApplication())
						.acc_code;

				if(acc_code.compareToIgnoreCase("") != 0)
				{
					for(int i = 0; i < sz; i++)
					{
						String acc_no = a_account_list.get(i).no;

						if(acc_code.compareToIgnoreCase(acc_no) == 0)
						{
							a_acc_code.setSelection(i);
						}
					}
				}
			}
		}
	};

	private AdapterView.OnItemClickListener 		a_oplaced_click = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) 
		{			
			AmendWithdrawRequest(position);
		}	
	};		

	/**
	 * Long press does the same as a tap; returning true consumes the event.
	 */
	private AdapterView.OnItemLongClickListener a_oplaced_long_click = new AdapterView.OnItemLongClickListener()
	{
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			AmendWithdrawRequest(position);
			return true;
		}
	};

	/**
	 * On a valid position, stores the account number in the application, starts a new registration
	 * thread and clears both lists so rows from the previous account disappear.
	 */
	private AdapterView.OnItemSelectedListener 		a_item_click = new AdapterView.OnItemSelectedListener() 
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int pos, long id) 
		{
			if(a_acc_name != null)
			{
				if(pos < a_account_list.size())
				{
					a_acc_name.setText(a_account_list.get(pos).name);
					String 	acc_no = a_account_list.get(pos).no;					
					String 	acc_id = a_account_list.get(pos).id;
					((adMainApplication)getActivity().getApplication())
					.acc_code = acc_no;
					// The constructor takes the next sequence number on this thread, so any
					// earlier command thread still waiting becomes stale.
					OrderPlacedMatchedCommand	cmd = new OrderPlacedMatchedCommand(acc_no, acc_id);
					cmd.start();

					a_oplaced_adapter.CleanUp();
					a_omatched_adapter.CleanUp();
				}
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {}
	};

	/**
	 * One account as returned by GetAccountList: entries 0 to 3 give no, type, name and id.
	 */
	final class AccountData
	{
		String		no;
		String		type;
		String		name;
		String		id;
	};

	/**
	 * Reads the row's state from its own views. Status "O" or "P" (any case) opens the
	 * amend/withdraw screen, "DT" or "TH" asks to reject the order, and any other status does
	 * nothing.
	 */
	private void AmendWithdrawRequest(int pos)
	{		
		String 		s = a_oplaced_adapter.al.get(pos)
				.status.getText().toString().trim();						
				
		if(s != null && (s.compareToIgnoreCase("O") == 0 
							|| s.compareToIgnoreCase("P") == 0))
		{							
			String 		relid = a_oplaced_adapter.al.
												get(pos).relid;
				
			String 		code = a_oplaced_adapter.al.get(pos).code
					.getText().toString().trim();
				
			String 		bs = a_oplaced_adapter.al.get(pos).bs
					.getText().toString().trim();
				
			String 		price = a_oplaced_adapter.al.get(pos).price
					.getText().toString().trim();
			
			String 		release = a_oplaced_adapter.al.get(pos).release;
				
			String 		open = a_oplaced_adapter.al.get(pos).open
					.getText().toString().trim();

			Intent  	i = new Intent(getActivity(), adOrderAmendWithdrawV2.class);
			
			// REORDER_TO_FRONT brings an existing amend/withdraw screen forward instead of
			// starting another one.
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			if(relid != null)
			{
				i.putExtra("RELID", relid);
			}

			if(code != null && code.compareToIgnoreCase("") != 0)
			{
				i.putExtra("CODE", code);
			}

			String 	name = ((adBaseActivity)getActivity())
						.GetStockName(code);

			if(name != null && name.compareToIgnoreCase("") != 0)
			{
				i.putExtra("NAME", name);
			}

			// TYPE is 0 for a buy and 1 for a sell; any other side sends no TYPE.
			if(bs != null && bs.compareToIgnoreCase("B") == 0)
			{
				i.putExtra("TYPE", 0);
			}
			else if(bs != null && bs.compareToIgnoreCase("S") == 0)
			{
				i.putExtra("TYPE", 1);
			}

			if(price != null)
			{
				i.putExtra("PRICE", price);
			}

			if(release != null && release.compareToIgnoreCase("") != 0)
			{
				// release holds the lot count stored as text by BroadcastMessage, sent as a long.
				i.putExtra("RELEASE", Long.parseLong(release));
			}

			if(open != null)
			{
				i.putExtra("OPEN", open);
			}							

			startActivity(i);
		}
		else if(s != null && (s.compareToIgnoreCase("DT") == 0
								|| s.compareToIgnoreCase("TH") == 0))
		{						
			// Declared final so the dialog's listener can capture them.
			final String 	relid = a_oplaced_adapter.al.get(pos).relid;
			final String 	code = a_oplaced_adapter.al.get(pos).code
												.getText().toString().trim();

			if(relid != null)
			{
				AlertDialog.Builder		adb = new AlertDialog.Builder(getActivity());

				adb.setMessage("Are you sure to reject order (" + code + ")?");

				// Not cancelable, so only Yes or No closes the dialog.
				adb.setCancelable(false);
				adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
				{        					
					@Override
					public void onClick(DialogInterface dialog, int id) 
					{

						// SendReject reads the release id from this shared field rather than from
						// a constructor argument.
						a_relid = relid;

						SendReject		send_reject = new SendReject();
						send_reject.start();						
					}
				});

				adb.setNegativeButton("No", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.cancel();        					
					}        				
				});

				AlertDialog		ad = adb.create();

				ad.show();
			}
		}
	}

    /**
     * Inflates the layout, the account header from its ViewStub and the base class's tab and menu
     * bars, then attaches both list adapters and the click handlers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) 
    {
        View v = LayoutInflater.from(getActivity()).inflate(
    								R.layout.order_placed_matched_layout_v2, null);

        View acc = ((ViewStub)v.findViewById(R.id.VS_OPML_ACCOUNT)).inflate();

        a_acc_name = (TextView)acc.findViewById(R.id.TV_AMB_ACC_NAME);

        a_acc_code = (Spinner)acc.findViewById(R.id.S_AMB_ACC_CODE);

        InitTabBar(v, R.id.VS_OPML_TAB_BAR);
        InitMenuBar(v, R.id.VS_OPML_DEFAULT_MENU);        
        SetTabBackground(35651606);       
        
        ListView lv = (ListView)v.findViewById(R.id.LV_OPML_ORDER_PLACED);

        if(lv != null)
        {
            lv.setAdapter(a_oplaced_adapter);
            lv.setOnItemClickListener(a_oplaced_click);
            lv.setOnItemLongClickListener(a_oplaced_long_click);
        }

        ListView lv1 = (ListView)v.findViewById(R.id.LV_OPML_ORDER_MATCHED);

        if(lv1 != null)
        {
            lv1.setAdapter(a_omatched_adapter);
        }        
        
    	return v;
    }

    /**
     * One matched-trade row owning its inflated view; it must be built while the fragment has an
     * activity, since the initializer inflates through getActivity.
     */
    private class OMatchedList
    {
    	private View 		v = LayoutInflater.from(getActivity()).
    			inflate(R.layout.order_matched_list_v2, null);
    	
    	private TextView 	time;
    	private TextView 	code;
    	private TextView 	bs;
    	private TextView 	price;
    	private TextView 	qty;

    	OMatchedList()
    	{
    		time = (TextView)v.findViewById(R.id.TV_OML_TIME);
    		code = (TextView)v.findViewById(R.id.TV_OML_CODE);
    		bs = (TextView)v.findViewById(R.id.TV_OML_BS);
    		price = (TextView)v.findViewById(R.id.TV_OML_PRICE);
    		qty = (TextView)v.findViewById(R.id.TV_OML_QTY);        	
    	}

    	public View GetView() 
    	{
    		return v;
    	}
    }

    /**
     * One placed-order row: relid identifies it for updates, while release and accno are kept
     * outside the views for the amend request.
     */
    private class OPlacedList
    {
    	private View 		v = LayoutInflater.from(getActivity()).
    				inflate(R.layout.order_placed_list_v2, null);
    	
    	private TextView 	time;
    	private TextView 	code;
    	private TextView 	bs;
    	private TextView 	status;
    	private TextView 	price;
    	private TextView 	open;
    	private TextView 	matched;
    	String 				relid = "";
    	String 				accno = "";
    	String 				release = "";

    	OPlacedList()
    	{
    		time = (TextView)v.findViewById(R.id.TV_OPL_TIME);
    		code = (TextView)v.findViewById(R.id.TV_OPL_CODE);
    		bs = (TextView)v.findViewById(R.id.TV_OPL_BS);
    		status = (TextView)v.findViewById(R.id.TV_OPL_STATUS);
    		price = (TextView)v.findViewById(R.id.TV_OPL_PRICE);
    		open = (TextView)v.findViewById(R.id.TV_OPL_OPEN);
    		matched = (TextView)v.findViewById(R.id.TV_OPL_MATCHED);           	
    	}

    	public View GetView() 
    	{
    		return v;
    	}
    }

    /**
     * Holds placed-order rows newest first; getView returns each row's own view and ignores the
     * recycled view.
     */
    private class OPlacedAdapter extends BaseAdapter
    {
    	private ArrayList<OPlacedList>	al = new ArrayList<OPlacedList>();

    	@Override
    	public int getCount() 
    	{
    		return al.size();
    	}

    	@Override
    	public Object getItem(int pos) 
    	{
    		return null;
    	}

    	@Override
    	public long getItemId(int pos) 
    	{
    		return 0;
    	}

    	@Override
    	public View getView(int pos, View v, ViewGroup vg) 
    	{			
    		return al.get(pos).GetView();
    	}	

    	/**
    	 * Prepends the row and posts a list refresh to the UI thread.
    	 */
    	private void AddStockInfo(OPlacedList opl)
    	{
    		al.add(0, opl);
    		getActivity().runOnUiThread(a_update_oplaced);
    	}

    	/**
    	 * Empties the rows and posts a refresh so the list view shows no entries.
    	 */
    	private void CleanUp()
    	{
    		al.clear();
    		getActivity().runOnUiThread(a_update_oplaced);
    	}		
    }

    /**
     * Same newest-first, own-view scheme as OPlacedAdapter, for matched trades.
     */
    private class OMatchedAdapter extends BaseAdapter
    {
    	private ArrayList<OMatchedList>	al = new ArrayList<OMatchedList>();

    	@Override
    	public int getCount() 
    	{
    		return al.size();
    	}

    	@Override
    	public Object getItem(int pos) 
    	{
    		return null;
    	}

    	@Override
    	public long getItemId(int pos) 
    	{
    		return 0;
    	}

    	@Override
    	public View getView(int pos, View v, ViewGroup vg) 
    	{
    		return al.get(pos).GetView();
    	}	

    	private void AddStockInfo(OMatchedList oml)
    	{
    		al.add(0, oml);
    		getActivity().runOnUiThread(a_update_omatched);
    	}

    	private void CleanUp()
    	{
    		al.clear();
    		getActivity().runOnUiThread(a_update_omatched);
    	}
    }

    /**
     * Registers the placed-order and matched-trade commands for one account off the UI thread; seq
     * is taken in the constructor under the fragment's lock.
     */
    private class OrderPlacedMatchedCommand extends Thread
	{
    	private String 		no;
    	private String 		id;
    	private int			seq;

    	OrderPlacedMatchedCommand(String n, String i)
    	{
    		no = n;
    		id = i;
    		synchronized (adOrderPlacedMatchedFragment.this)
    		{
    			seq = ++a_cmd_seq;
    		}
    	}

		@Override
		public void run() 
		{
			ArrayList<String>	al = new ArrayList<String>();

			// The arguments are the account number followed by the literal "*".
			al.add(0, no);
			al.add(1, "*");

			synchronized (adOrderPlacedMatchedFragment.this)
			{
				// A newer selection or onStop has raised a_cmd_seq, so this thread registers
				// nothing.
				if (seq != a_cmd_seq)
					return;

				try 
				{							
					// The old registration is removed before the new one is requested, leaving at
					// most one of each kind per successful run.
					if (a_op_id != 0) {
						a_main_service.RemoveCommand(a_op_id);
						a_op_id = 0;
					}
					a_op_id = a_main_service.RequestCommand(a_message, ORDER_PLACED, al);

					if (a_om_id != 0) {
						a_main_service.RemoveCommand(a_om_id);
						a_om_id = 0;
					}
					a_om_id = a_main_service.RequestCommand(a_message, ORDER_MATCHED, al);

				} 
				catch (RemoteException e) 
				{
				}					
			}
		}		
	}

    /**
     * Polls once a second until the service reports ready, the activity is gone or the exit flag
     * is set; after more than 120 waits it stops polling and carries on anyway.
     */
    private class JoinToService extends Thread 
    {		
    	public void run() 
    	{
    		int 	count = 0;

    		adBaseActivity	act;

    		// wait for the service to become available
    		while ((act = (adBaseActivity)getActivity()) != null && !act.GetServiceStatus()) 
    		{
    			if(((adMainApplication)act.getApplication()).exit_flag)
    			{
    				return;
    			}

    			if (count > 120) 
    			{
    				break;
    			}
    			try 
    			{
    				sleep(1000);
    				count++;
    			}
    			catch (Exception e) {}
    		}

    		// The activity is fetched again because the fragment may have detached while waiting.
    		if((act = (adBaseActivity)getActivity()) == null)
    		{
    			return;
    		}
    		a_main_service = act.GetMainService();

    		if(a_main_service != null)
    		{
    			try
    			{																
    				((adBaseActivity)getActivity()).GetNewShareLot();							
    				
    				// Accounts are loaded only when GetUserPinStatus returns true; any exception
    				// ends the thread without loading them.
    				if(a_main_service.GetUserPinStatus())
    				{
    					int		total = a_main_service.GetTotalUserAccount();
    					ArrayList<String>	al = new ArrayList<String>();
    					AccountData 		ac;
    					// A new list is built and swapped in on the UI thread, so repeated starts
    					// do not duplicate accounts.
    					final ArrayList<AccountData>	accounts = new ArrayList<AccountData>();

    					for(int i = 0; i < total; i++)
    					{
    						al.clear();
    						al = (ArrayList<String>)a_main_service.GetAccountList(i);

    						ac = new AccountData();

    						ac.no = al.get(0).toString().trim();
    						ac.type = al.get(1).toString().trim();
    						ac.name = al.get(2).toString().trim();
    						ac.id = al.get(3).toString().trim();

    						accounts.add(ac);
    					}

    					// The finished list is swapped in on the UI thread, where the spinner and
    					// a_item_click read it.
    					getActivity().runOnUiThread(new Runnable()
    					{
    						public void run()
    						{
    							a_account_list = accounts;
    							a_update_account.run();
    						}
    					});
    				}							
    			}
    			catch(Exception e){}
    		}	
    	}			
    }

    /**
     * The handler is bound to the main looper, and the stub forwards each service callback, which
     * arrives on a binder thread, to it.
     */
    public adOrderPlacedMatchedFragment()
    {     	    	 
    	a_account_list = new ArrayList<AccountData>();    	    	
    	a_message_handler = new MessageHandler(Looper.getMainLooper());
    	a_op_id = 0;
    	a_om_id = 0;
    	a_message = new adMessageService.Stub() 
    	{			
    		@Override
    		public void MessageCallback(List<String> message)
    				throws RemoteException {				

    			a_message_handler.PostMessage((ArrayList<String>)message);
    		}
    	};    	    	
    }		
    
    /**
     * Sends ORDER_REJECT with the release id as its only argument and no callback, only when the
     * PIN status is true, then clears a_relid whether or not the request went out.
     */
    private class SendReject extends Thread
	{
		@Override
		public void run() 
		{			
			if(a_relid.compareToIgnoreCase("") != 0)
			{
				ArrayList<String>	al = new ArrayList<String>();
				
				al.add(0, a_relid);
				
				a_main_service = ((adBaseActivity)getActivity()).GetMainService();
				
				if(a_main_service != null)
				{
					try
					{
						if(a_main_service.GetUserPinStatus())
						{
							a_main_service.RequestCommand(null, ORDER_REJECT, al);
						}
					}
					catch(Exception e){}
				}
				
				a_relid = "";
			}			
		}		
	}
    
    /**
     * Each start launches a new JoinToService and clears both lists; registrations resume once an
     * account is selected again.
     */
    @Override
	public void onStart(){
		super.onStart();    	
				
		JoinToService  j = new JoinToService();
		
		j.start();
		
		a_oplaced_adapter.CleanUp();
		a_omatched_adapter.CleanUp();
	}
    
    /**
     * Raising a_cmd_seq under the lock makes pending command threads return, and the active
     * registrations are removed before the fragment stops.
     */
    @Override
	public void onStop(){
		synchronized(this){
			a_cmd_seq++;
			try{			
				if(a_op_id != 0){
					a_main_service.RemoveCommand(a_op_id);								
				}
				if(a_om_id != 0){
					a_main_service.RemoveCommand(a_om_id);
				}
			}
			catch(RemoteException e){}	
		}
		super.onStop();
	}

}
