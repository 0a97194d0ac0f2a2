/*
 * Shows a live order book for one stock code: a summary of last, previous, change, open, high,
 * low, volume, value, average and total bid and offer volumes, above ten rows of bid and offer
 * price levels. The code is picked through the system search. The result comes back through
 * InitIntent, and the code is subscribed or dropped by messages that CommandHandler handles on the
 * main looper against the main service. Service updates arrive at the adMessageService stub and
 * are passed to a_message_handler. BroadcastMessage routes records by sub-command to InitData,
 * OrderData or TradeData, which keep a_bodv, a price-sorted list of levels, through
 * AddOrUpdateData and then repaint the rows with DisplayData. onStart starts a JoinToService
 * thread that waits for the service and login before loading a code, and onStop saves the code to
 * preferences and unsubscribes.
 */
package ipot.android.app;

import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class adOrderBookFragment extends adBaseFragment
{
	/**
	 * Message codes for CommandHandler; RegisterStock and UnRegisterStock send them with the stock
	 * code as the message object.
	 */
	private static final int ID_COMMAND_REGISTER_CODE = 2162689;
	private static final int ID_COMMAND_UNREGISTER_CODE = 2162690;

	/**
	 * Side selectors passed to AddOrUpdateData and sent as the TYPE extra to the buy/sell popup.
	 */
	final private int BID_CMD = 0;
	final private int OFFER_CMD = 1;
	
	/**
	 * Last, previous, highest and lowest prices kept by InitData and TradeData for DisplayData's
	 * colouring; ClearAll does not reset them.
	 */
	private int a_lastp = 0, a_prevp = 0, a_highestp = 0, a_lowestp = 0;
	/**
	 * Price levels in ascending price order, one entry per price, with volumes already divided by
	 * adGlobal.LOT by every caller of AddOrUpdateData.
	 */
	private ArrayList<adBidOfferData> a_bodv = new ArrayList<adBidOfferData>();
	
    private adMainService a_main_service;
    private DataAdapter a_data_adapter = new DataAdapter();
    /**
     * Posted to the UI thread whenever row contents change, so the list redraws the fixed row
     * views.
     */
    private Runnable a_update_adapter = new Runnable() { public void run() { a_data_adapter.notifyDataSetChanged(); } };
    
    private TextView a_tv_last, a_tv_prev, a_tv_chg, a_tv_pchg, a_tv_open, a_tv_high, a_tv_low;
    private TextView a_tv_vol, a_tv_val, a_tv_avg, a_tv_tbid, a_tv_toffer;

    /**
     * Code and name labels open the system search, carrying the current code and this fragment's
     * id in the app-data bundle so InitIntent can match the result; the news button swaps this
     * fragment's container to a news view.
     */
    private View.OnClickListener a_click = new View.OnClickListener()
	{
        public void onClick(View v)
        {
        	// A fragment id of -1 means there is no container to work with, so every click is
        	// ignored.
        	int fid = GetFragmentID();
        	if(fid == -1)
        		return;
        	switch(v.getId())
        	{
        	case R.id.TV_OBL_CODE:
        	case R.id.TV_OBL_NAME:
        		{
        			if(a_stock != null)
			    	{
			        	String s = a_stock.getText().toString().trim();
			        	// An empty label or the placeholder "CODE" means no stock is shown yet, so
			        	// the bundle carries an empty CODE and InitIntent treats the pick as a new
			        	// stock.
			        	if(s.compareToIgnoreCase("") == 0 || s.compareToIgnoreCase("CODE") == 0)
			        	{
			        		Bundle b = new Bundle();
			        		b.putString("CODE", "");
			        		b.putInt("FID", GetFragmentID());
			        		getActivity().startSearch(null, false, b, false);
			        	}
			        	else
			        	{
			        		// With a stock shown, the query is prefilled with it and CODE carries
			        		// the old code, so InitIntent takes the HandleEditStock path and
			        		// unsubscribes it.
			        		Bundle b = new Bundle();
			        		b.putString("CODE", s);
			        		b.putInt("FID", GetFragmentID());
			        		getActivity().startSearch(s, false, b, false);
			        	}
			    	}
        		}
        		break;
        	case R.id.IB_OBL_NEWS:
        		{
        			String s = a_stock.getText().toString().trim();
			    	adNewsFragment nf = new adNewsFragment();
			    	if(nf != null)
			    	{
			    		nf.SetFragmentID(fid);
			    		nf.SetSearchParam(s);
			    		FragmentTransaction ft = getFragmentManager().beginTransaction();
			    		// The news fragment takes over the container with id fid; adding the
			    		// transaction to the back stack lets the back key bring the order book
			    		// back.
			    		ft.replace(fid, nf);
			    		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			    		ft.addToBackStack(null);
			    		ft.commit();
					}
        		}
			    break;
        	default:
        		break;
        	}
        }
	};
	
	/**
	 * Long-clicking a price cell opens the buy/sell popup for that price, as an offer for the
	 * offer column and a bid for the bid column; it returns false for any other view so the event
	 * is not consumed.
	 */
	private View.OnLongClickListener a_long_click = new View.OnLongClickListener()
	{
		public boolean onLongClick(View v)
		{
			boolean flag = true;
			switch(v.getId())
			{
			case R.id.TV_OBL_OPRICE:
				{
					TextView price = (TextView) v;
					String p = price.getText().toString().trim();
					String s = "";
					String n = "";
					if(a_stock != null)
						s = a_stock.getText().toString().trim();
					if(a_name != null)
						n = a_name.getText().toString().trim();
					RequestBuySell(OFFER_CMD, s, n, p);
				}
				break;
			case R.id.TV_OBL_BPRICE:
				{
					TextView price = (TextView) v;
					String p = price.getText().toString().trim();
					String s = "";
					String n = "";
					if(a_stock != null)
						s = a_stock.getText().toString().trim();
					if(a_name != null)
						n = a_name.getText().toString().trim();
					RequestBuySell(BID_CMD, s, n, p);
				}
				break;
			default:
				flag = false;
			}
			return flag;
		}
	};

	/**
	 * When the service reports itself up and the user is not logged in, initial data is not ready,
	 * feature flag 0 is off or the PIN status is false, the popup is not opened. A service that is
	 * down, a null service or an exception during the checks all fall through to opening it.
	 */
	private void RequestBuySell(int mode, String code, String name, String price)
	{
		if(((adBaseActivity) getActivity()).GetServiceStatus() == true)
		{
			try
			{
				// This local takes the service for the checks only; the field of the same name is
				// left as it was.
				adMainService a_main_service = ((adBaseActivity) getActivity()).GetMainService();
                if(a_main_service != null)
                {
                    if(a_main_service.GetUserLoginStatus() == false ||
                       a_main_service.GetInitDataReady() == false ||
                       a_main_service.GetFeatureFlag(0) == false ||
                       a_main_service.GetUserPinStatus() == false)
                		return;
                }
			}
            catch(Exception e)
            {
            	;
            }
		}
		Intent i = new Intent(getActivity(), adPopUpBuySell.class);
		// REORDER_TO_FRONT brings an existing popup activity forward instead of stacking a second
		// one; the extras carry side, code, name and price.
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		i.putExtra("TYPE", mode);
		i.putExtra("CODE", code);
		i.putExtra("NAME", name);
		i.putExtra("PRICE", price);
		startActivity(i);
	}

    /**
     * Service callbacks run on a binder thread, so the list is handed to a_message_handler, which
     * is built on the main looper, before any view is touched.
     */
    private adMessageService a_message = new adMessageService.Stub()
    {
		public void MessageCallback(List<String> msg) throws RemoteException
		{
			a_message_handler.PostMessage((ArrayList<String>) msg);
		}
    };

    /**
     * Inflates the layout, wires the clickable labels and news button, builds the fixed rows and
     * caches the summary labels that InitData, TradeData and ClearAll write to.
     */
    public View onCreateView(LayoutInflater li, ViewGroup vg, Bundle b)
	{
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.order_book_layout_v2, null);
		LinearLayout ll = (LinearLayout) v.findViewById(R.id.LL_OBL_MAIN);
		if(ll != null)
			ll.setOnTouchListener(this);
		ListView lv = (ListView) v.findViewById(R.id.LV_OBL_LIST);
		if(lv != null)
			lv.setAdapter(a_data_adapter);
    	a_stock = (TextView) v.findViewById(R.id.TV_OBL_CODE);
		if(a_stock != null)
			a_stock.setOnClickListener(a_click);
		a_name = (TextView) v.findViewById(R.id.TV_OBL_NAME);
		if(a_name != null)
			a_name.setOnClickListener(a_click);
		ImageButton ib = (ImageButton) v.findViewById(R.id.IB_OBL_NEWS);
		if(ib != null)
			ib.setOnClickListener(a_click);
		// Exactly ten rows are made for each view. ClearAll and DisplayData index rows 0 to 9 and
		// rely on this count.
		a_data_adapter.al.clear();
		for(int a = 0; a < 10; a++)
			a_data_adapter.AddStockInfo(new DataList());
		a_tv_last = (TextView) v.findViewById(R.id.TV_OBL_LAST);
		a_tv_prev = (TextView) v.findViewById(R.id.TV_OBL_PREVIOUS);
		a_tv_chg = (TextView) v.findViewById(R.id.TV_OBL_CHG);
		a_tv_pchg = (TextView) v.findViewById(R.id.TV_OBL_PCHG);
		a_tv_open = (TextView) v.findViewById(R.id.TV_OBL_OPEN);
		a_tv_high = (TextView) v.findViewById(R.id.TV_OBL_HIGH);
		a_tv_low = (TextView) v.findViewById(R.id.TV_OBL_LOW);
		a_tv_vol = (TextView) v.findViewById(R.id.TV_OBL_VOL);
		a_tv_val = (TextView) v.findViewById(R.id.TV_OBL_VAL);
		a_tv_avg = (TextView) v.findViewById(R.id.TV_OBL_AVG);
		a_tv_tbid = (TextView) v.findViewById(R.id.TV_OBL_TBVOL);
		a_tv_toffer = (TextView) v.findViewById(R.id.TV_OBL_TOVOL);

        InitMenuBar(v, R.id.VS_OBL_DEFAULT_MENU);
		return(v);
	}

    /**
     * Handles the intent a search suggestion produces: the first row of the suggestion's cursor
     * gives the picked code in SUGGEST_COLUMN_TEXT_1, and the APP_DATA bundle is the one built in
     * a_click.
     */
    public void InitIntent(Intent i)
	{
		Uri u = i.getData();
		if(u != null)
		{
			Cursor c = getActivity().managedQuery(u, null, null, null, null);
			if(c != null)
			{
				c.moveToFirst();
				int si = c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
				Bundle b = i.getBundleExtra(SearchManager.APP_DATA);
				String s = c.getString(si);
				if(b != null)
				{
					String l = b.getString("CODE");
					int fid = b.getInt("FID");
					// Several order book fragments may be on screen; only the one whose id went
					// into the search acts on the result.
					if(fid == GetFragmentID())
					{
						if(l.compareToIgnoreCase("") == 0)
							HandleNewStock(s);
						else
							HandleEditStock(l, s);
					}
				}
			}
		}
	}

    /**
     * Shows and subscribes code s and records it as the application's last stock, which
     * a_handle_global_stock later falls back on. Subscribing is queued on CommandHandler, so it
     * takes effect after this method returns; nothing here unsubscribes a code shown before.
     */
    private void HandleNewStock(String s)
	{
		if(a_stock != null)
		{
    		a_stock.setText(s);
	    	a_stock.setTextColor(((adBaseActivity) getActivity()).GetStockColour(s));
	    	a_command_handler.RegisterStock(s);
			((adMainApplication) getActivity().getApplication()).last_stock = s;
			if(a_name != null)
				a_name.setText(((adBaseActivity) getActivity()).GetStockName(s));
		}
	}

    /**
     * Replaces old code l with s; a case-insensitive match does nothing, so re-picking the same
     * stock causes no unsubscribe and subscribe.
     */
    private void HandleEditStock(String l, String s)
    {
    	if(l.compareToIgnoreCase(s) != 0)
    	{
    		if(a_stock != null)
    		{
	    		a_stock.setText(s);
		    	a_stock.setTextColor(((adBaseActivity) getActivity()).GetStockColour(s));
		    	// Unsubscribe is queued before subscribe so the handler processes them in that
		    	// order. The unsubscribe call uses a_ID from the last registration rather than l,
		    	// and the new registration then overwrites a_ID.
		    	a_command_handler.UnRegisterStock(l);
		    	a_command_handler.RegisterStock(s);
	    		((adMainApplication) getActivity().getApplication()).last_stock = s;
	    		// the next start (after a covering screen) loads the pick, not the slot's default
	    		a_scode = s;
	    		if(a_name != null)
		    		a_name.setText(((adBaseActivity) getActivity()).GetStockName(s));
			}
    	}
	}

    /**
     * The preference file name is built by string concatenation, not addition, of fragment id,
     * window id and workspace: ids 3, 35651637 and 1 give "3356516371". The file is cleared first,
     * and only a real code is written under key "0", so an empty or placeholder label leaves it
     * empty.
     */
    private void SaveExistingStock()
    {
    	int id = GetWindowID();
    	if(id == -1)
    		return;
    	int ws = ((adMainApplication) getActivity().getApplication()).default_workspace;
    	String name = "" + GetFragmentID() + id + ws;
    	SharedPreferences sp = getActivity().getSharedPreferences(name, 0);
		SharedPreferences.Editor spe = sp.edit();
		spe.clear();
		spe.commit();
    	String s = a_stock.getText().toString().trim();
    	if(s.compareToIgnoreCase("") != 0 && s.compareToIgnoreCase("CODE") != 0)
    	{
    		spe.putString("0", s);
    		spe.commit();
		}
	}

	/**
	 * Loads what SaveExistingStock wrote. Keys are read as "0" up to size-1, and each non-empty
	 * value is shown through HandleNewStock.
	 */
	private void OpenSavedStock()
	{
    	int id = GetWindowID();
    	if(id == -1)
    		return;
		int ws = ((adMainApplication) getActivity().getApplication()).default_workspace;
		String name = "" + GetFragmentID() + id + ws;
		SharedPreferences sp = getActivity().getSharedPreferences(name, 0);
		if(sp != null)
		{
			@SuppressWarnings("unchecked") HashMap<String, String> m = (HashMap<String, String>) sp.getAll();
			if(m != null)
			{
				boolean status = false;
				for(int a = 0; a < m.size(); a++)
				{
					String s = m.get(String.valueOf(a)).trim();
					if(s != null)
					{
						if(s.compareToIgnoreCase("") != 0)
						{
    						HandleNewStock(s);
    						status = true;
						}
					}
				}
				// An empty file leaves status false, so the application's last stock is shown
				// instead.
				if(status == false)
					getActivity().runOnUiThread(a_handle_global_stock);
			}
		}
	}

    /**
     * Background thread that waits for the service and the user's login before loading a code.
     * Flag true loads the default code or the saved one; flag false only resubscribes the code
     * already on screen.
     */
    private class JoinToService extends Thread
    {
    	private boolean flag = false;

    	public JoinToService(boolean f) { flag = f; }
    	public void run()
    	{
    		int count = 0;
    		adBaseActivity act = (adBaseActivity) getActivity();
    		if(act == null)
    			return;
    		// Polls once a second; it stops early if the fragment is detached or the application's
    		// exit flag is set, and gives up after 121 sleeps, leaving GetMainService to decide
    		// whether to go on.
    		while(act.GetServiceStatus() == false)
    		{
    			if(getActivity() == null || ((adMainApplication) act.getApplication()).exit_flag == true)
    				return;
    			if(count > 120)
    				break;
    			try
    			{
    				sleep(1000);
    				count++;
    			}
    			catch(Exception e)
    			{
    				;
    			}
    		}

    		a_main_service = act.GetMainService();
    		if(a_main_service == null)
    			return;

    		try
    		{
        		boolean status;
        		act.GetNewShareLot();
    			count = 0;
    			// Login is polled every two seconds for at most 120 rounds, about four minutes; if
    			// it never succeeds status stays false and nothing is loaded.
    			while(true)
    			{
    				status = a_main_service.GetUserLoginStatus();
    				if(status == true)
    					break;
        			if(getActivity() == null || ((adMainApplication) act.getApplication()).exit_flag == true)
        				return;
    				sleep(2000);
    				count++;
    				if(count >= 120)
    					break;
    			}

    			if(status == true)
    			{
    				if(flag == true)
    				{
    					// A non-empty a_scode, from SetDefaultStockCode or the last
    					// HandleEditStock, wins over the saved file; both run on the UI thread
    					// because they change views.
    					if(a_scode.compareToIgnoreCase("") != 0)
							act.runOnUiThread(a_handle_new_stock);
						else
							act.runOnUiThread(a_handle_file_stock);
    				}
    				else
    				{
    					String s = a_stock.getText().toString().trim();
						if(s != null)
                        {
							if(s.compareToIgnoreCase("") != 0)
								a_command_handler.RegisterStock(s);
						}
    				}
    			}
    		}
    		catch(Exception e)
    		{
    			;
    		}
    	}
    }

    private Runnable a_handle_global_stock = new Runnable()
	{
		public void run()
		{
			HandleNewStock(((adMainApplication) getActivity().getApplication()).last_stock);
		}
	};

    private Runnable a_handle_file_stock = new Runnable() { public void run() { OpenSavedStock(); } };
	
	private Runnable a_handle_new_stock = new Runnable()
	{
		public void run()
		{
			HandleNewStock(a_scode);
		}
	};

	/**
	 * Runs on the main looper so register and unregister requests run one at a time in send order.
	 * If the service is not up when a message is handled, the message is dropped.
	 */
	private class CommandHandler extends Handler
	{
		public CommandHandler(Looper l) { super(l); }
		public void handleMessage(Message msg)
		{
			if(((adBaseActivity) getActivity()).GetServiceStatus() == true)
			{
				a_main_service = ((adBaseActivity) getActivity()).GetMainService();
				switch(msg.what)
				{
				case ID_COMMAND_REGISTER_CODE:
                    try
                    {
                        if(a_main_service != null)
                        {
                            // Registration is sent only when logged in; its returned id is kept in
                            // a_ID and is the only handle the later unregister uses.
                            if(a_main_service.GetUserLoginStatus())
                            	a_ID = a_main_service.RegisterOrderBookMessage(a_message, msg.obj.toString());
                        }
                    }
		            catch(RemoteException e)
		            {
		            	;
		            }
					break;
				case ID_COMMAND_UNREGISTER_CODE:
                    try
                    {
                        if(a_main_service != null)
                        {
                            if(a_main_service.GetUserLoginStatus())
                            	a_main_service.UnRegisterOrderBookMessage(a_ID);
                        }
                    }
                    catch(RemoteException e)
                    {
                    	;
                    }
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			}
		}

		public void RegisterStock(String s)
		{
			sendMessage(obtainMessage(ID_COMMAND_REGISTER_CODE, s));
		}

		public void UnRegisterStock(String s)
		{
			sendMessage(obtainMessage(ID_COMMAND_UNREGISTER_CODE, s));
		}
	}

	/**
	 * Each row view is built once in DataList and returned as is, with convertView ignored;
	 * DisplayData edits those views directly and then asks the list to redraw.
	 */
	private class DataAdapter extends BaseAdapter
	{
		private ArrayList<DataList> al = new ArrayList<DataList>();

		public int getCount() { return(al.size()); }
		public Object getItem(int pos) { return(null); }
		public long getItemId(int pos) { return(0); }
		public View getView(int pos, View v, ViewGroup vg) { return(al.get(pos).GetView()); }

		private void AddStockInfo(DataList dl)
		{
			al.add(dl);
			getActivity().runOnUiThread(a_update_adapter);
		}
	}

	/**
	 * One order book row with bid volume, bid price, offer price and offer volume cells. The field
	 * initializers run before the constructor body, so the view and the bid cells exist when the
	 * long-click listeners are attached.
	 */
	private class DataList
	{
		private View v = LayoutInflater.from(getActivity()).inflate(R.layout.order_book_list_v2, null);
		private TextView bvol = (TextView) v.findViewById(R.id.TV_OBL_BVOL);
		private TextView bprice = (TextView) v.findViewById(R.id.TV_OBL_BPRICE);
		private TextView oprice;
		private TextView ovol;

		DataList()
		{
			bprice.setOnLongClickListener(a_long_click);
			oprice = (TextView) v.findViewById(R.id.TV_OBL_OPRICE);
			oprice.setOnLongClickListener(a_long_click);
			ovol = (TextView) v.findViewById(R.id.TV_OBL_OVOL);
			v.setMinimumHeight(20);
		}
		
		private View GetView() { return(v); }
	}

	/**
	 * One price level; AddOrUpdateData keeps only the side that last wrote it non-zero.
	 */
	private class adBidOfferData
	{
		int price;
		long bid_vol, offer_vol;
	}

	private CommandHandler a_command_handler = new CommandHandler(Looper.getMainLooper());

    /**
     * A new JoinToService thread is started on each start, so a code returns after the fragment
     * has been covered and shown again.
     */
    public void onStart()
    {
    	super.onStart();
        new JoinToService(true).start();
        KeepFragment(this, (int) GetFragmentID(), (int) GetWindowID());
    }

    /**
     * The code is saved before it is unsubscribed; the unsubscribe acts on a_ID, so the label text
     * only decides whether one is sent.
     */
    public void onStop()
    {
    	SaveExistingStock();
        String s = a_stock.getText().toString().trim();
        if(s != null)
        {
	        if(s.compareToIgnoreCase("") != 0)
	        	a_command_handler.UnRegisterStock(s);
		}
        RemoveFragment(GetFragmentID());
        super.onStop();
    }

    /**
     * Constant window id; it is part of the preference file name, so changing it loses codes saved
     * under the old name.
     */
    protected int GetWindowID() { return(35651637); }

    private TextView a_stock = null, a_name = null;
    private MessageHandler a_message_handler = new MessageHandler(Looper.getMainLooper());
    /**
     * Registration id returned by the service; 0 until the first registration succeeds.
     */
    private int a_ID = 0;

    /**
     * Code to load on the next start; empty means fall back to the saved file.
     */
    private String a_scode = "";
	public void SetDefaultStockCode(String code) { a_scode = code; }

	protected void BroadcastMessage(ArrayList<String> al)
	{
		switch(al.get(adStockSummaryRecord.SUB_CMD).charAt(0))
		{
		case 'B':
			OrderData(al, BID_CMD);
			break;
		case 'S':
			OrderData(al, OFFER_CMD);
			break;
		case 'T':
			TradeData(al);
			break;
		case 'I':
			InitData(al);
			break;
		}
	}
	
	/**
	 * Resets the summary labels to "0", drops the price levels and blanks all ten rows.
	 */
	private void ClearAll()
	{
		if(a_tv_last != null)
			a_tv_last.setText("0");
		if(a_tv_prev != null)
			a_tv_prev.setText("0");
		if(a_tv_chg != null)
			a_tv_chg.setText("0");
		if(a_tv_pchg != null)
			a_tv_pchg.setText("0");
		if(a_tv_open != null)
			a_tv_open.setText("0");
		if(a_tv_high != null)
			a_tv_high.setText("0");
		if(a_tv_low != null)
			a_tv_low.setText("0");
		if(a_tv_vol != null)
			a_tv_vol.setText("0");
		if(a_tv_val != null)
			a_tv_val.setText("0");
		if(a_tv_avg != null)
			a_tv_avg.setText("0");
		if(a_tv_tbid != null)
			a_tv_tbid.setText("0");
		if(a_tv_toffer != null)
			a_tv_toffer.setText("0");
		// Only the level list and the texts are reset; the opaque black backgrounds below also
		// remove DisplayData's highlights.
		a_bodv.clear();
		
		for(int a = 0; a < 10; a++)
		{
			TextView tv = a_data_adapter.al.get(a).bvol;
			if(tv != null)
			{
				tv.setText("");
				tv.setBackgroundColor(0xFF000000);
			}
			tv = a_data_adapter.al.get(a).bprice;
			if(tv != null)
			{
				tv.setText("");
				tv.setBackgroundColor(0xFF000000);
			}
			tv = a_data_adapter.al.get(a).oprice;
			if(tv != null)
			{
				tv.setText("");
				tv.setBackgroundColor(0xFF000000);
			}
			tv = a_data_adapter.al.get(a).ovol;
			if(tv != null)
			{
				tv.setText("");
				tv.setBackgroundColor(0xFF000000);
			}
		}
	}

	/**
	 * Applies a full snapshot: clears the screen, fills the summary, then rebuilds a_bodv from the
	 * level groups that follow the DATA field and paints the rows. Records shorter than
	 * adOrderBookInitRecord.LENGTH are ignored.
	 */
	private void InitData(ArrayList<String> al)
	{
		boolean flag = true;
		int size = al.size(), last = 0, bbp = 0, prev = 0, bop = 0, chg, fg, open = 0, high = 0, low = 0, avg = 0, price = 0;
		long vol = 0, val = 0, tmp, tbv = 0, tov = 0;
		double pchg;
		if(size >= adOrderBookInitRecord.LENGTH)
		{
			// Clearing first keeps levels of a previously shown stock out of the new book.
			ClearAll();
			// One try covers every field, so a field that fails to parse leaves itself and all
			// later fields at 0 while earlier ones, including the a_ fields, keep their new
			// values.
			try
			{
				last = (int) Float.parseFloat(al.get(adOrderBookInitRecord.LAST));
				a_lastp = last;
				prev = (int) Float.parseFloat(al.get(adOrderBookInitRecord.PREV));
				a_prevp = prev;
				open = (int) Float.parseFloat(al.get(adOrderBookInitRecord.OPEN));
				high = (int) Float.parseFloat(al.get(adOrderBookInitRecord.HIGH));
				a_highestp = high;
				low = (int) Float.parseFloat(al.get(adOrderBookInitRecord.LOW));
				a_lowestp = low;
				vol = (long) Double.parseDouble(al.get(adOrderBookInitRecord.TOTAL_VOL));
				val = (long) Double.parseDouble(al.get(adOrderBookInitRecord.TOTAL_VAL));
				// the average is only derived from value and volume when the record carries none
				avg = (int) Float.parseFloat(al.get(adOrderBookInitRecord.AVG));
				// With a value of 1,250,000 and a volume of 5,000 the derived average is 250;
				// integer division drops any fraction.
				if(avg == 0)
				{
					if(vol != 0 && val != 0)
						avg = (int) (val / vol);
				}
				tbv = (long) Double.parseDouble(al.get(adOrderBookInitRecord.TOTAL_BID_VOL));
				tov = (long) Double.parseDouble(al.get(adOrderBookInitRecord.TOTAL_OFFER_VOL));
			}
			catch(Exception e)
			{
				;
			}
		    // A last price of 0 means no trade yet, so change is 0 rather than minus the previous
		    // price.
		    if(last == 0)
		    	chg = 0;
		    else
		    	chg = last - prev;
		    // Rise, fall and unchanged colours; the same three are used for open, high, low and
		    // average against the previous price.
		    if(chg > 0)
		    	fg = 0xFF39B54A;
		    else if(chg < 0)
		    	fg = 0xFFF00028;
		    else
		    	fg = 0xFFF2B807;
			if(a_tv_last != null)
			{
				a_tv_last.setText(adGlobal.format_text.DigitGrouping(String.valueOf(last), 0, false, false));
				a_tv_last.setTextColor(fg);
			}
			if(a_tv_prev != null)
			{
				a_tv_prev.setText(adGlobal.format_text.DigitGrouping(String.valueOf(prev), 0, false, false));
				a_tv_prev.setTextColor(0xFFF2B807);
			}
			if(a_tv_chg != null)
			{
				a_tv_chg.setText(adGlobal.format_text.DigitGrouping(String.valueOf(chg), 0, true, false));
				a_tv_chg.setTextColor(fg);
			}
			// With a change of 50 and a previous price of 1,000, the percentage is 5.0; a zero
			// previous price gives 0 instead of a division by zero.
			if(prev == 0 || chg == 0)
				pchg = 0;
			else
				pchg = ((double) chg / (double) prev) * 100;
			if(a_tv_pchg != null)
			{
				a_tv_pchg.setText(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false));
				a_tv_pchg.setTextColor(fg);
			}
			
			if(a_tv_open != null)
				a_tv_open.setText(adGlobal.format_text.DigitGrouping(String.valueOf(open), 0, false, false));
			if(open > prev)
				a_tv_open.setTextColor(0xFF39B54A);
			else if(open < prev)
				a_tv_open.setTextColor(0xFFF00028);
			else
				a_tv_open.setTextColor(0xFFF2B807);
			if(a_tv_high != null)
				a_tv_high.setText(adGlobal.format_text.DigitGrouping(String.valueOf(high), 0, false, false));
			if(high > prev)
				a_tv_high.setTextColor(0xFF39B54A);
			else if(high < prev)
				a_tv_high.setTextColor(0xFFF00028);
			else
				a_tv_high.setTextColor(0xFFF2B807);
			if(a_tv_low != null)
				a_tv_low.setText(adGlobal.format_text.DigitGrouping(String.valueOf(low), 0, false, false));
			if(low > prev)
				a_tv_low.setTextColor(0xFF39B54A);
			else if(low < prev)
				a_tv_low.setTextColor(0xFFF00028);
			else
				a_tv_low.setTextColor(0xFFF2B807);
			// Volumes are shown in lots: the share count divided by adGlobal.LOT and truncated to
			// a whole number.
			tmp = (long) (vol / adGlobal.LOT);
			if(a_tv_vol != null)
			{
				a_tv_vol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tmp), 0, false, false));
				a_tv_vol.setTextColor(0xFFC3996B);
			}
			if(a_tv_val != null)
			{
				a_tv_val.setText(adGlobal.format_text.DigitGrouping(String.valueOf(val), 1, false, true));
				a_tv_val.setTextColor(0xFFC3996B);
			}
			if(a_tv_avg != null)
				a_tv_avg.setText(adGlobal.format_text.DigitGrouping(String.valueOf(avg), 0, false, false));
			if(avg > prev)
				a_tv_avg.setTextColor(0xFF39B54A);
			else if(avg < prev)
				a_tv_avg.setTextColor(0xFFF00028);
			else
				a_tv_avg.setTextColor(0xFFF2B807);
			tmp = (long) (tbv / adGlobal.LOT);
			if(a_tv_tbid != null)
			{
				a_tv_tbid.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tmp), 0, false, false));
				a_tv_tbid.setTextColor(0xFFC3996B);
			}
			tmp = (long) (tov / adGlobal.LOT);
			if(a_tv_toffer != null)
			{
				a_tv_toffer.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tmp), 0, false, false));
				a_tv_toffer.setTextColor(0xFFC3996B);
			}
			// Layout after DATA: a "B" marker, five-field bid groups with price at offset 1 and
			// volume at offset 3, an "S" marker, then offer groups in the same shape. The first
			// group's price, at DATA+2, is the best bid.
			if(al.get(adOrderBookInitRecord.DATA).compareTo("B") == 0)
			{
				try
				{
					bbp = (int) Float.parseFloat(al.get(adOrderBookInitRecord.DATA + 2));
				}
				catch(Exception e)
				{
					;
				}
				// Each group advances a by 4 here plus 1 in the loop header, 5 in all. With DATA
				// at d, a bid group at d+1, "S" at d+6 and an offer group at d+7, prices are read
				// from d+2 and d+8.
				for(int a = adOrderBookInitRecord.DATA + 1; a < size; a++)
				{
					// On the "S" marker the price two fields on is the best offer, and every later
					// group is stored as an offer.
					if(al.get(a).compareTo("S") == 0)
					{
						try
						{
							bop = (int) Float.parseFloat(al.get(a + 2));
						}
						catch(Exception e)
						{
							;
						}
						flag = false;
						continue;
					}
					// A group whose volume field would fall past the end of the record is not
					// read.
					if(a + 3 >= size)
						break;
					try
					{
						price = (int) Float.parseFloat(al.get(a + 1));
						vol = (long) Double.parseDouble(al.get(a + 3)) / adGlobal.LOT;
					}
					catch(Exception e)
					{
						;
					}
					a += 4;
					if(flag == true)
						AddOrUpdateData(BID_CMD, price, vol);
					else
						AddOrUpdateData(OFFER_CMD, price, vol);
					if(a + 4 > size)
						break;
				}
				DisplayData(bbp, bop);
			}
		}
	}

	/**
	 * Applies one order change for side cmd: the total remaining volume label for that side, then
	 * the order's level and both best levels, then a repaint. A failed parse in the second try
	 * skips every level update and the repaint.
	 */
	private void OrderData(ArrayList<String> al, int cmd)
	{
		int price = 0, bbp = 0, bop = 0;
		long vol = 0, tmp, bbv = 0, bov = 0;
		
		if(al.size() >= adOrderBookOrderRecord.LENGTH)
		{
			if(al.get(adOrderBookRecord.SUB_CMD).charAt(0) == 'B')
			{
				try
				{
					tmp = (long) Double.parseDouble(al.get(adOrderBookOrderRecord.TOTAL_LEFT_VOL)) / adGlobal.LOT;
					a_tv_tbid.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tmp), 0, false, false));
				}
				catch(Exception e)
				{
					;
				}
			}
			else if(al.get(adOrderBookRecord.SUB_CMD).charAt(0) == 'S')
			{
				try
				{
					tmp = (long) Double.parseDouble(al.get(adOrderBookOrderRecord.TOTAL_LEFT_VOL)) / adGlobal.LOT;
					a_tv_toffer.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tmp), 0, false, false));
				}
				catch(Exception e)
				{
					;
				}
			}
			
			try
			{
				price = (int) Float.parseFloat(al.get(adOrderBookOrderRecord.PRICE));
				vol = (long) Double.parseDouble(al.get(adOrderBookOrderRecord.LEFT)) / adGlobal.LOT;
				bbp = (int) Float.parseFloat(al.get(adOrderBookOrderRecord.BEST_BID_PRICE));
				bbv = (long) Double.parseDouble(al.get(adOrderBookOrderRecord.BEST_BID_VOL)) / adGlobal.LOT;
				bop = (int) Float.parseFloat(al.get(adOrderBookOrderRecord.BEST_OFFER_PRICE));
				bov = (long) Double.parseDouble(al.get(adOrderBookOrderRecord.BEST_OFFER_VOL)) / adGlobal.LOT;
				// The best-level writes come after the order's own level, so at a shared price
				// they overwrite it and set the other side's volume to 0.
				AddOrUpdateData(cmd, price, vol);
				AddOrUpdateData(BID_CMD, bbp, bbv);
				AddOrUpdateData(OFFER_CMD, bop, bov);
				DisplayData(bbp, bop);
			}
			catch(Exception e)
			{
				;
			}
		}
	}

	/**
	 * Applies a trade: last price and totals come from the record, while open, high and low are
	 * read back from their labels with commas removed, so those labels hold the running day
	 * values. Only the best bid and offer levels are refreshed in the book.
	 */
	private void TradeData(ArrayList<String> al)
	{
		int price = 0, prev = 0, open = 0, high = 0, low = 0, avg = 0, chg, fg, bbp = 0, bop = 0;
		long vol = 0, val = 0, tmp, bbv = 0, bov = 0, tbv = 0, tov = 0;
		float pchg;
		
		if(al.size() >= adOrderBookOrderRecord.LENGTH)
		{
			try
			{
				price = (int) Float.parseFloat(al.get(adOrderBookTradeRecord.PRICE));
				a_lastp = price;
				prev = (int) Float.parseFloat(al.get(adOrderBookTradeRecord.PREV));
				open = (int) Float.parseFloat(a_tv_open.getText().toString().trim().replaceAll(",", ""));
				high = (int) Float.parseFloat(a_tv_high.getText().toString().trim().replaceAll(",", ""));
				a_highestp = high;
				low = (int) Float.parseFloat(a_tv_low.getText().toString().trim().replaceAll(",", ""));
				a_lowestp = low;
				vol = (long) Double.parseDouble(al.get(adOrderBookTradeRecord.TOTAL_VOL));
				val = (long) Double.parseDouble(al.get(adOrderBookTradeRecord.TOTAL_VAL));
				tbv = (long) Double.parseDouble(al.get(adOrderBookTradeRecord.TOTAL_BID_VOL));
				tov = (long) Double.parseDouble(al.get(adOrderBookTradeRecord.TOTAL_OFFER_VOL));
				bbp = (int) Float.parseFloat(al.get(adOrderBookTradeRecord.BEST_BID_PRICE));
				bbv = (long) Double.parseDouble(al.get(adOrderBookTradeRecord.BEST_BID_VOL)) / adGlobal.LOT;
				bop = (int) Float.parseFloat(al.get(adOrderBookTradeRecord.BEST_OFFER_PRICE));
				bov = (long) Double.parseDouble(al.get(adOrderBookTradeRecord.BEST_OFFER_VOL)) / adGlobal.LOT;
			}
			catch(Exception e)
			{
				;
			}
			
			if(a_tv_last != null)
				a_tv_last.setText(adGlobal.format_text.DigitGrouping(String.valueOf(price), 0, false, false));
			if(a_tv_prev != null)
			{
				a_tv_prev.setText(adGlobal.format_text.DigitGrouping(String.valueOf(prev), 0, false, false));
				a_tv_prev.setTextColor(0xFFF2B807);
			}
		    if(price == 0)
		    	chg = 0;
		    else
		    	chg = price - prev;
		    if(a_tv_chg != null)
				a_tv_chg.setText(adGlobal.format_text.DigitGrouping(String.valueOf(chg), 0, true, false));
		    if(chg > 0)
		    	fg = 0xFF39B54A;
		    else if(chg < 0)
		    	fg = 0xFFF00028;
		    else
		    	fg = 0xFFF2B807;
		    if(a_tv_last != null)
		    	a_tv_last.setTextColor(fg);
		    if(a_tv_chg != null)
		    	a_tv_chg.setTextColor(fg);
		    if(prev == 0 || chg == 0)
		    	pchg = (float) 0;
		    else
		    	pchg = ((float) chg / (float) prev) * 100;
			if(a_tv_pchg != null)
			{
				a_tv_pchg.setText(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false));
				a_tv_pchg.setTextColor(fg);
			}
			
			// An open of 0 means no open price yet, so this trade's price becomes the open.
			if(open == 0)
			{
				if(a_tv_open != null)
					a_tv_open.setText(adGlobal.format_text.DigitGrouping(String.valueOf(price), 0, false, false));
				open = price;
			}
			if(open > prev)
				fg = 0xFF39B54A;
			else if(open < prev)
				fg = 0xFFF00028;
			else
				fg = 0xFFF2B807;
			if(a_tv_open != null)
				a_tv_open.setTextColor(fg);
			
			if(price > high)
			{
				a_tv_high.setText(adGlobal.format_text.DigitGrouping(String.valueOf(price), 0, false, false));
				high = price;
				a_highestp = high;
			}
			if(high > prev)
				fg = 0xFF39B54A;
			else if(high < prev)
				fg = 0xFFF00028;
			else
				fg = 0xFFF2B807;
			if(a_tv_high != null)
				a_tv_high.setTextColor(fg);
			// A low of 0 means no low yet, so the first trade sets it even though 0 is lower.
			if(price < low || low == 0)
			{
				a_tv_low.setText(adGlobal.format_text.DigitGrouping(String.valueOf(price), 0, false, false));
				low = price;
				a_lowestp = low;
			}
			if(low > prev)
				fg = 0xFF39B54A;
			else if(low < prev)
				fg = 0xFFF00028;
			else
				fg = 0xFFF2B807;
			if(a_tv_low != null)
				a_tv_low.setTextColor(fg);
			tmp = (long) (vol / adGlobal.LOT);
			if(a_tv_vol != null)
			{
				a_tv_vol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tmp), 0, false, false));
				a_tv_vol.setTextColor(0xFFC3996B);
			}
			if(a_tv_val != null)
			{
				a_tv_val.setText(adGlobal.format_text.DigitGrouping(String.valueOf(val), 0, false, true));
				a_tv_val.setTextColor(0xFFC3996B);
			}
			// Unlike InitData, the average is always recomputed from totals: a value of 600,000
			// over a volume of 2,400 gives 250.
			if(vol != 0 && val != 0)
				avg = (int) (val / vol);
			else
				avg = 0;
			if(a_tv_avg != null)
			{
				a_tv_avg.setText(adGlobal.format_text.DigitGrouping(String.valueOf(avg), 0, false, false));
				if(avg > prev)
					fg = 0xFF39B54A;
				else if(avg < prev)
					fg = 0xFFF00028;
				else
					fg = 0xFFF2B807;
				a_tv_avg.setTextColor(fg);
			}
			tmp = (long) (tbv / adGlobal.LOT);
			if(a_tv_tbid != null)
			{
				a_tv_tbid.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tmp), 0, false, false));
				a_tv_tbid.setTextColor(0xFFC3996B);
			}
			tmp = (long) (tov / adGlobal.LOT);
			if(a_tv_toffer != null)
			{
				a_tv_toffer.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tmp), 0, false, false));
				a_tv_toffer.setTextColor(0xFFC3996B);
			}
			
			AddOrUpdateData(BID_CMD, bbp, bbv);
			AddOrUpdateData(OFFER_CMD, bop, bov);
			DisplayData(bbp, bop);
		}
	}

	/**
	 * Keeps a_bodv ascending with one entry per price. An equal price is overwritten with this
	 * side's volume and the other side set to 0; otherwise the level is inserted before the first
	 * higher price or appended. Adding a bid at 107 to prices 100, 105, 110 puts it at index 2. A
	 * volume of 0 is stored too; DisplayData skips such levels.
	 */
	private void AddOrUpdateData(int cmd, int price, long vol)
	{
		int a;
		adBidOfferData ebod = new adBidOfferData(), nbod = new adBidOfferData();

		if(a_bodv.size() == 0)
		{
			switch(cmd)
			{
			case BID_CMD:
				nbod.price = price;
				nbod.bid_vol = vol;
				nbod.offer_vol = 0;
				break;
			case OFFER_CMD:
				nbod.price = price;
				nbod.bid_vol = 0;
				nbod.offer_vol = vol;
				break;
			}
			a_bodv.add(nbod);
			return;
		}
		for(a = 0; a < a_bodv.size(); a++)
		{
			ebod = a_bodv.get(a);
			if(ebod.price == price)
			{
				switch(cmd)
				{
				case BID_CMD:
					ebod.price = price;
					ebod.bid_vol = vol;
					ebod.offer_vol = 0;
					break;
				case OFFER_CMD:
					ebod.price = price;
					ebod.bid_vol = 0;
					ebod.offer_vol = vol;
					break;
				}
				a_bodv.set(a, ebod);
				return;
			}
			else if(ebod.price > price)
			{
				switch(cmd)
				{
				case BID_CMD:
					nbod.price = price;
					nbod.bid_vol = vol;
					nbod.offer_vol = 0;
					break;
				case OFFER_CMD:
					nbod.price = price;
					nbod.bid_vol = 0;
					nbod.offer_vol = vol;
					break;
				}
				a_bodv.add(a, nbod);
				return;
			}
			else if(a == a_bodv.size() - 1)
			{
				switch(cmd)
				{
				case BID_CMD:
					nbod.price = price;
					nbod.bid_vol = vol;
					nbod.offer_vol = 0;
					break;
				case OFFER_CMD:
					nbod.price = price;
					nbod.bid_vol = 0;
					nbod.offer_vol = vol;
					break;
				}
				a_bodv.add(nbod);
				return;
			}
		}
	}

	/**
	 * Fills the ten rows around the best prices. The bid column starts at the level priced bbp and
	 * walks down to lower prices, and the offer column starts at the level priced bop and walks
	 * up. Text colour compares each price with the previous price; a price cell's background is
	 * tinted when it lies inside the day's low–high range, and a volume cell's when its price
	 * equals the last trade.
	 */
	private void DisplayData(int bbp, int bop)
	{
		int a, sz, ibbp = -1, ibop = -1, a1;
		adBidOfferData bod, nbod = new adBidOfferData();
		
		sz = a_bodv.size();
		for(a = 0; a < sz; a++)
		{
			bod = a_bodv.get(a);
			if(bod != null)
			{
				if(bod.price == bbp)
					ibbp = a;
				else
				{
					// A level priced the same as bbp is never taken as the offer anchor.
					if(bod.price == bop)
						ibop = a;
				}
			}
		}
		
		TextView op, ov, bv, bp;
		a1 = 0;
		a = 0;
		// empty price levels are skipped without using up a row
		while(a < 10)
		{
			bv = a_data_adapter.al.get(a).bvol;
			if(bv == null)
			{
				a++;
				ibbp--;
				continue;
			}
			bp = a_data_adapter.al.get(a).bprice;
			if(bp == null)
			{
				a++;
				ibbp--;
				continue;
			}
			// A best bid not found in the list leaves ibbp at -1, so every bid row is blanked.
			// With levels 95 and 100 as bids and bbp 100, row 0 shows 100, row 1 shows 95 and rows
			// 2 to 9 are blank.
			if(ibbp > -1 && bbp > 0 && ibbp < sz)
			{
				bod = a_bodv.get(ibbp);
				if(bod == null)
				{
					ibbp--;
					continue;
				}
				if(bod.bid_vol <= 0)
				{
					ibbp--;
					continue;
				}
				if(bod.price == a_lastp)
				{
					if(bod.price > a_prevp)
						bv.setBackgroundColor(0x3339B54A);
					else if(bod.price < a_prevp)
						bv.setBackgroundColor(0x33F00028);
					else
						bv.setBackgroundColor(0x33F2B807);
				}
				bv.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bod.bid_vol), 0, false, false));
				bv.setTextColor(0xFFC3996B);
				if(bod.price > a_prevp)
				{
					if(bod.price >= a_lowestp && bod.price <= a_highestp)
						bp.setBackgroundColor(0x3339B54A);
					bp.setTextColor(0xFF39B54A);
				}
				else if(bod.price < a_prevp)
				{
					if(bod.price >= a_lowestp && bod.price <= a_highestp)
						bp.setBackgroundColor(0x33F00028);
					bp.setTextColor(0xFFF00028);
				}
				else
				{
					if(bod.price >= a_lowestp && bod.price <= a_highestp)
						bp.setBackgroundColor(0x33F2B807);
					bp.setTextColor(0xFFF2B807);
				}
				bp.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bod.price), 0, false, false));
			}
			else
			{
				bv.setTextColor(0xFFC3996B);
				bv.setText("");
				bv.setBackgroundColor(0xFF000000);
				bp.setTextColor(0xFFF2B807);
				bp.setText("");
				bp.setBackgroundColor(0xFF000000);
			}
			a1++;
			a++;
			ibbp--;
		}
		
		// A best offer not found points past the end, so the ibop < sz test blanks every offer row
		// and get() never sees a negative index.
		if(ibop < 0)
			ibop = sz;
		a1 = 0;
		a = 0;
		while(a < 10)
		{
			op = a_data_adapter.al.get(a).oprice;
			if(op == null)
			{
				a++;
				ibop++;
				continue;
			}
			ov = a_data_adapter.al.get(a).ovol;
			if(ov == null)
			{
				a++;
				ibop++;
				continue;
			}
			// With offer levels 105 and 110 and bop 105, row 0 shows 105, row 1 shows 110 and
			// later rows are blanked once ibop reaches the list size.
			if(bop > 0 && ibop < sz)
			{
				bod = a_bodv.get(ibop);
				if(bod == null)
				{
					ibop++;
					continue;
				}
				if(bod.offer_vol <= 0)
				{
					ibop++;
					continue;
				}
				if(bod.price > a_prevp)
				{
					if(bod.price >= a_lowestp && bod.price <= a_highestp)
						op.setBackgroundColor(0x3339B54A);
					op.setTextColor(0xFF39B54A);
				}
				else if(bod.price < a_prevp)
				{
					if(bod.price >= a_lowestp && bod.price <= a_highestp)
						op.setBackgroundColor(0x33F00028);
					op.setTextColor(0xFFF00028);
				}
				else
				{
					if(bod.price >= a_lowestp && bod.price <= a_highestp)
						op.setBackgroundColor(0x33F2B807);
					op.setTextColor(0xFFF2B807);
				}
				op.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bod.price), 0, false, false));
				if(bod.price == a_lastp)
				{
					if(bod.price > a_prevp)
						ov.setBackgroundColor(0x3339B54A);
					else if(bod.price < a_prevp)
						ov.setBackgroundColor(0x33F00028);
					else
						ov.setBackgroundColor(0x33F2B807);
				}
				ov.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bod.offer_vol), 0, false, false));
				ov.setTextColor(0xFFC3996B);
			}
			else
			{
				ov.setTextColor(0xFFC3996B);
				ov.setText("");
				ov.setBackgroundColor(0xFF000000);
				op.setTextColor(0xFFF2B807);
				op.setText("");
				op.setBackgroundColor(0xFF000000);
			}
			a1++;
			a++;
			ibop++;
		}
		// The row views were edited in place; the refresh is posted so the list redraws them on
		// the UI thread.
		getActivity().runOnUiThread(a_update_adapter);
	}
}
