/*
 * Shows an existing order (code, name, old price, open quantity) and lets the user enter a new
 * price and quantity, then sends an amend or a withdraw request for it through the main service.
 * The new order value is recomputed from the edited fields, and tapping a price in the order book
 * copies it into the new price field. A live ten-row order book runs alongside. On start, a thread
 * waits for the service and queues a registration for the stock through CommandHandler. Incoming
 * 'C' messages then rebuild or patch the price-sorted a_bodv list, and DisplayData paints the bid
 * and offer columns around the best prices. onStop queues the unregistration, and a_stopped drops
 * any registration still pending.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.List;

/**
 * One activity class serves both sides: the intent's TYPE extra picks the buy or sell layout, and
 * every later view lookup is null-checked so the same code runs with either.
 */
public class adOrderAmendWithdrawV2 extends adBaseActivity
{
	/**
	 * Message codes for CommandHandler; registering and unregistering go through that handler
	 * rather than calling the service directly.
	 */
	private static final int ID_COMMAND_REGISTER_STOCK = 0x210001;					// Register Stock Broadcaster
	private static final int ID_COMMAND_UNREGISTER_STOCK = 0x210002;				// Unregister Stock Broadcaster
	
	private ImageButton a_withdraw;
	private ImageButton a_amend;
	private TextView a_code;
	private TextView a_name;
	private TextView a_oqty;
	private EditText a_nprice;
	private EditText a_nqty;
	private TextView a_nval;
	
	private adMainService a_main_service;
	
	/**
	 * a_relid and a_release come from the intent extras; a_relid is the first field of both
	 * requests, and a_release feeds the amend quantity formula.
	 */
	private String a_relid = "";
	private long a_release = 0;
	
	/*******************************************************************************************************************************************
	 * application event handler.
	 *******************************************************************************************************************************************/
	private View.OnClickListener a_click = new View.OnClickListener()
	{
		// One listener is shared by the withdraw, amend and close buttons and by every bid and
		// offer price cell in the order book; the view id decides the action.
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.IB_OAWL_WITHDRAW:
					final String code1 = a_code.getText().toString().trim();
					AlertDialog.Builder adb1 = new AlertDialog.Builder(adOrderAmendWithdrawV2.this);
					adb1.setMessage("Are you sure to withdraw (" + code1 + ")?");
					// Not cancelable, so the back key cannot dismiss the prompt; the user must
					// answer Yes or No.
					adb1.setCancelable(false);
					adb1.setPositiveButton("Yes", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface di, int id)
						{
							// The request runs on its own thread and the activity finishes at
							// once, so the request goes out whether or not the screen is still
							// showing.
							new SendWithdraw().start();
							finish();
						}
					});
					adb1.setNegativeButton("No", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface di, int which)
						{
							di.cancel();
						}
					});
					AlertDialog ad1 = adb1.create();
					ad1.show();
					break;
					
				case R.id.IB_OAWL_AMEND:
					final String code2 = a_code.getText().toString().trim();
					AlertDialog.Builder adb2 = new AlertDialog.Builder(adOrderAmendWithdrawV2.this);
					adb2.setMessage("Are you sure to amend (" + code2 + ")?");
					adb2.setCancelable(false);
					adb2.setPositiveButton("Yes", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface di, int id)
						{
							new SendAmend().start();
							finish();
						}
					});
					adb2.setNegativeButton("No", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface di, int which)
						{
							di.cancel();
						}
					});
					AlertDialog ad2 = adb2.create();
					ad2.show();
					break;
					
				case R.id.B_OAWL_CLOSE:
					finish();
					break;
					
				// Tapping either price cell of an order book row copies that price into the new
				// price field and updates the value.
				case R.id.TV_OBL_BPRICE:
				case R.id.TV_OBL_OPRICE:
					GetStockPrice(v);
					break;
			}
		}
	};

	private View.OnKeyListener a_key = new View.OnKeyListener()
	{
		// Every key event on the price or quantity field refreshes the value. Returning false lets
		// the EditText still handle the key itself.
		public boolean onKey(View v, int keyCode, KeyEvent ke)
		{
			if (v == a_nprice || v == a_nqty)
				CalculateValue();
			if (v == a_nqty)
			{
				if (keyCode == KeyEvent.KEYCODE_ENTER)
				{
					// Dropping focus on Enter makes the focus listener reformat the quantity with
					// digit grouping.
					a_nqty.clearFocus();
				}
			}
			
			return false;
		}
	};

	private View.OnFocusChangeListener a_focus = new View.OnFocusChangeListener()
	{
		// Gaining focus strips grouping commas and selects all the text so typing overwrites it,
		// for example "1,250" becomes "1250". Losing focus groups the digits again.
		public void onFocusChange(View v, boolean hasFocus)
		{
			String s;
			if (v == a_nprice)
			{
				s = a_nprice.getText().toString().trim().replaceAll(",", "");
				if (hasFocus)
				{
					a_nprice.setText(s);
					a_nprice.setSelection(0, s.length());
				}
				else a_nprice.setText(adGlobal.format_text.DigitGrouping(s, 0, false, false));
			}
			else if (v == a_nqty)
			{
				s = a_nqty.getText().toString().trim().replaceAll(",", "");
				if (hasFocus)
				{
					a_nqty.setText(s);
					a_nqty.setSelection(0, s.length());
				}
				else a_nqty.setText(adGlobal.format_text.DigitGrouping(s, 0, false, false));
			}
		}
	};
	
	/*******************************************************************************************************************************************
	 * broadcaster message to activity handler.
	 *******************************************************************************************************************************************/	
    private adBaseActivity.MessageHandler a_message_handler = new adBaseActivity.MessageHandler();
    /**
     * Binder callback from the service. It hands each list to the base class message handler, and
     * the cast assumes the service delivers an ArrayList.
     */
    private adMessageService a_message = new adMessageService.Stub() {
    	public void MessageCallback(List<String> list) throws RemoteException {
    		a_message_handler.PostMessage((ArrayList<String>) list);
    	}
	};

    /**
     * Stock code of the current order book registration; empty when nothing has been registered
     * yet.
     */
    private String a_stock = "";
    /**
     * Registration id returned by RegisterOrderBookMessage; -1 means there is nothing to
     * unregister.
     */
    private int a_id = -1;
    /**
     * Set in onStop so that a registration message still queued in CommandHandler is ignored once
     * the screen is hidden.
     */
    private boolean a_stopped = false;
    private CommandHandler a_command_handler = new CommandHandler();
	
	/*******************************************************************************************************************************************
	 * order book trade.
	 *******************************************************************************************************************************************/
    private final int BID_CMD = 0;
    private final int OFFER_CMD = 1;
    
    /**
     * Command codes passed to RequestCommand by SendAmend and SendWithdraw.
     */
    private final int AMEND = 2;
    private final int WITHDRAW = 4;
    
    private OBookAdapter a_obook_adapter = new OBookAdapter();
    /**
     * Adapter refreshes are posted through runOnUiThread, so they run on the UI thread even when
     * triggered from message or worker code.
     */
    private Runnable a_update_adapter = new Runnable()
    {
        public void run()
        {
        	a_obook_adapter.notifyDataSetChanged();
        }
    };

    /**
     * Reference prices DisplayData compares against to pick text and background colours; they
     * start at 0.
     */
    private int a_lastp = 0; // last price
    private int a_prevp = 0; // previous price
    private int a_highestp = 0; // highest price
    private int a_lowestp = 0; // lowest price
    
    /**
     * One order book row, inflated once and kept for the life of the activity. The adapter hands
     * out these same views instead of recycling them.
     */
    private class OBookList
    {
        private View v = LayoutInflater.from(adOrderAmendWithdrawV2.this).inflate(R.layout.order_book_list_v2, null);
        private TextView bvol;
        private TextView bprice;
        private TextView oprice;
    	private TextView ovol;
    	
        /**
         * Both price cells use the shared click listener, which is how a tapped price reaches the
         * new price field.
         */
        OBookList()
        {
        	bvol = (TextView) v.findViewById(R.id.TV_OBL_BVOL);
        	bprice = (TextView) v.findViewById(R.id.TV_OBL_BPRICE);
        	bprice.setOnClickListener(a_click);
        	oprice = (TextView) v.findViewById(R.id.TV_OBL_OPRICE);
        	oprice.setOnClickListener(a_click);
        	ovol = (TextView) v.findViewById(R.id.TV_OBL_OVOL);
        	
        	v.setMinimumHeight(20);
        }
        
        private View GetView()
        {
            return v;
        }
    }
    
    /**
     * Fixed-size adapter over the pre-built rows. getItem and getItemId carry no data because
     * DisplayData writes straight into the row views.
     */
    private class OBookAdapter extends BaseAdapter
    {
        private ArrayList<OBookList> al = new ArrayList<OBookList>();
        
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
        
        /**
         * Ignores the convertView argument and always returns the row's own view, so each position
         * keeps its TextViews for DisplayData to update.
         */
        public View getView(int pos, View v, ViewGroup vg)
        {
            return al.get(pos).GetView();
        }
        
        /**
         * Adding a row also posts a refresh so the ListView learns about the new count.
         */
        private void AddOrderBook(OBookList obl)
        {
            al.add(obl);
    		runOnUiThread(a_update_adapter);
        }
    }
    
	/**
	 * One price level. AddOrUpdateData fills only one side's volume and zeroes the other, so a
	 * level holds either bid or offer volume, counted in lots.
	 */
	private class adBidOfferData
	{
		int price;		    // price
		long bid_vol;		// bid volume
		long offer_vol;		// offer volume
	}
	
	/**
	 * Levels kept in ascending price order with one entry per price; AddOrUpdateData maintains
	 * this and DisplayData relies on it.
	 */
	private ArrayList<adBidOfferData> a_bodv = new ArrayList<adBidOfferData>();

	/*******************************************************************************************************************************************
	 * create.
	 *******************************************************************************************************************************************/	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Init();
    }
    
	/*******************************************************************************************************************************************
	 * initialize.
	 *******************************************************************************************************************************************/	
    private void Init()
    {
    	int type = -1;
    	String code = "";
    	String name = "";
    	String price = "";
    	String open = "";
    	
    	try
    	{
    		// All extras are read inside one try; on an exception finish() is requested.
    		type = getIntent().getIntExtra("TYPE", -1);
    		a_relid = getIntent().getStringExtra("RELID");
    		code = getIntent().getStringExtra("CODE");
    		name = getIntent().getStringExtra("NAME");
    		price = getIntent().getStringExtra("PRICE");
    		a_release = getIntent().getLongExtra("RELEASE", 0);
    		open = getIntent().getStringExtra("OPEN");
    	}
    	catch (Exception e)
    	{
    		finish();
    	}
    	
    	// TYPE picks the buy or sell layout; any other value closes the activity.
    	if (type == BID_CMD)
    		setContentView(R.layout.amend_withdraw_buy_layout_v1);
    	else if (type == OFFER_CMD)
    		setContentView(R.layout.amend_withdraw_sell_layout_v1);
    	else finish();
    	
    	a_code = (TextView) findViewById(R.id.TV_OAWL_CODE);
    	if (a_code != null) a_code.setText(code);
    	a_name = (TextView) findViewById(R.id.TV_OAWL_NAME);
    	if (a_name != null) a_name.setText(name);
    	
    	TextView tv;
    	tv = (TextView) findViewById(R.id.TV_OAWL_OPRICE);
    	if (tv != null) tv.setText(price);
    	a_oqty = (TextView) findViewById(R.id.TV_OAWL_OQTY);
    	if (a_oqty != null) a_oqty.setText(open);
    	tv = (TextView) findViewById(R.id.TV_OAWL_OVAL);
    	// Original value is price × open quantity × adGlobal.LOT. For price "1,250" and open "10",
    	// p = 1250 and qty = 10, so val = 12500 × LOT. The price is parsed as a double and
    	// truncated toward zero.
    	long val = 0; 
    	if (tv != null)
    	{
    		long p = (long) Double.parseDouble(price.trim().replaceAll(",", ""));
    		long qty = Long.parseLong(open.trim().replaceAll(",", ""));
    		val = p * qty * adGlobal.LOT;
    		tv.setText(adGlobal.format_text.DigitGrouping(String.valueOf(val), 0, false, false));
    	}
    	a_nprice = (EditText) findViewById(R.id.ET_OAWL_NPRICE);
    	if (a_nprice != null)
    	{
    		a_nprice.setText(price);
    		a_nprice.setOnKeyListener(a_key);
    		a_nprice.setOnFocusChangeListener(a_focus);
    	}
    	a_nqty = (EditText) findViewById(R.id.ET_OAWL_NQTY);
    	if (a_nqty != null)
    	{
    		a_nqty.setText(open);
    		a_nqty.setOnKeyListener(a_key);
    		a_nqty.setOnFocusChangeListener(a_focus);
    	}
    	a_nval = (TextView) findViewById(R.id.TV_OAWL_NVAL);
    	// The new fields start as copies of the old price and quantity, so the new value begins
    	// equal to the original value.
    	if (a_nval != null) a_nval.setText(adGlobal.format_text.DigitGrouping(String.valueOf(val), 0, false, false));
    	a_withdraw = (ImageButton) findViewById(R.id.IB_OAWL_WITHDRAW);
    	if (a_withdraw != null) a_withdraw.setOnClickListener(a_click);
    	a_amend = (ImageButton) findViewById(R.id.IB_OAWL_AMEND);
    	if (a_amend != null) a_amend.setOnClickListener(a_click);
    	
        ListView lv = (ListView) findViewById(R.id.LV_OBL_ORDER_BOOK);
        if (lv != null) lv.setAdapter(a_obook_adapter);
    	Button btn = (Button) findViewById(R.id.B_OAWL_CLOSE);
    	if (btn != null) btn.setOnClickListener(a_click);
    	
    	// Exactly ten rows are created, matching the itop limit of 10 that DisplayData fills.
    	for (int i = 0; i < 10; i++)
    	{
    		a_obook_adapter.AddOrderBook(new OBookList());
    	}
    	
		// Starts the service if it is not running; JoinToService in onStart waits for it to come
		// up.
		if (GetServiceStatus() == false)
		{
			new adBaseActivity.StartService(true).start();
		}
    }
   	
	private void GetStockPrice(View v)
    {
    	// The cell text carries grouping commas; CalculateValue strips them before parsing.
    	String p = ((TextView) v).getText().toString().trim();
    	if (a_nprice != null)
    	{
    		a_nprice.setText(p);
    		CalculateValue();
    	}
    }
    
	/*******************************************************************************************************************************************
	 * calculate the value of the new order. 
	 *******************************************************************************************************************************************/	
    private void CalculateValue()
    {
    	// Value is new price × new quantity × adGlobal.LOT. A field that fails Long.parseLong
    	// counts as 0, so an empty field or a price with a decimal point shows a value of 0. For
    	// "1,250" and "4" it is 5000 × LOT.
    	long price = 0;
    	long nqty = 0;
    	
    	if (a_nprice != null)
    	{
    		try
    		{
    			price = Long.parseLong(a_nprice.getText().toString().trim().replaceAll(",", ""));
    		}
    		catch (Exception e)
    		{
    		}
    	}
    	if (a_nqty != null)
    	{
    		try
    		{
    			nqty = Long.parseLong(a_nqty.getText().toString().trim().replaceAll(",", ""));
    		}
    		catch (Exception e)
    		{
    		}
    	}
    	
    	long val = price * nqty * adGlobal.LOT;
    	if (a_nval != null)
    	{
    		String s = adGlobal.format_text.DigitGrouping(String.valueOf(val), 0, false, false);
    		a_nval.setText(s);
    	}
    }

	public void onStart()
	{
		super.onStart();
		// Cleared before JoinToService starts so that its registration is not dropped; each
		// onStart launches a fresh thread.
		a_stopped = false;
		new JoinToService().start();
	}
	
	public void onStop()
	{
		super.onStop();
		// a_stopped is set before the unregistration is queued, so a registration still waiting in
		// the handler is skipped. The handler unregisters by a_id, not by the code passed here.
		a_stopped = true;
    	String s = a_code.getText().toString().trim();
    	if (s != null)
        {
	        if (s.compareToIgnoreCase("") != 0)
	        	a_command_handler.UnRegisterStock(s);
        }
	}
	 
	private void HandleRegisterStock(String stock)
    {
    	// Any earlier registration is released first. Both messages go to the same handler, so
    	// they are processed in the order sent.
    	if (a_stock.compareToIgnoreCase("") != 0)
    	{
    		a_command_handler.UnRegisterStock(a_stock);
    	}
		a_command_handler.RegisterStock(stock);
    }
    
    /***********************************************************************************************************************
     * orderbook handler 
     *******************************************************************************************************************************************/
	protected void BroadcastMessage(ArrayList<String> al)
	{
		// Lists with fewer than three fields are ignored. Only type 'C' (order book) is handled,
		// and its sub command at adOrderBookRecord.SUB_CMD chooses a snapshot, a buy or sell order
		// update, or a trade.
		if (al.size() < 3)
			return;
		switch (al.get(0).charAt(0))
		{
		case 'C': // order book
        	switch (al.get(adOrderBookRecord.SUB_CMD).toString().charAt(0))
        	{
        	case 'I': // init
        		InitData(al);
        		break;
        	case 'B':
        		OrderData(al, BID_CMD);
        		break;
        	case 'S':
				OrderData(al, OFFER_CMD);
				break;
			case 'T':
				TradeData(al);
        	}
			break;
		}
	}
	
	/**
	 * Rebuilds a_bodv from a full snapshot, which must carry "B" at DATA. Entries follow with five
	 * fields each, the price second and the volume fourth. With DATA at d, the first bid entry
	 * spans d+1..d+5, its price sits at d+2 (read as the best bid), and the next entry starts at
	 * d+6. An "S" field switches to offers, and the price two fields after it is the best offer.
	 */
	private void InitData(ArrayList<String> al)
	{
		int size = al.size();
		int i;
		boolean bidflag = true;
		int bbp = 0;
		int bop = 0;
		long vol = 0;
		int price = 0;
		
		if (size < adOrderBookInitRecord.LENGTH)
			return;
		if (al.get(adOrderBookInitRecord.DATA).compareTo("B") != 0)
			return;
		// Cleared only after the header checks pass, so a rejected snapshot leaves the old book
		// intact.
		a_bodv.clear();
		try
		{
			bbp = (int) Float.parseFloat(al.get(adOrderBookInitRecord.DATA + 2));
		}
		catch (Exception e)
		{
		}
		for (i = adOrderBookInitRecord.DATA + 1; i < size; i++)
		{
			if (al.get(i).compareTo("S") == 0)
			{
				bidflag = false;
				try
				{
					bop = (int) Float.parseFloat(al.get(i + 2));
				}
				catch (Exception e)
				{
				}
				continue;
			}
			try
			{
				price = (int) Float.parseFloat(al.get(i + 1));
				// Raw volume is converted to lots by integer division by adGlobal.LOT after
				// truncating the parsed double.
				vol = (long) Double.parseDouble(al.get(i + 3)) / adGlobal.LOT;
			}
			catch (Exception e)
			{
			}
			
			// Together with the loop's own increment this skips the rest of the five-field entry.
			i += 4;
			if (bidflag)
				AddOrUpdateData(BID_CMD, price, vol);
			else
				AddOrUpdateData(OFFER_CMD, price, vol);
			// Stops once fewer than four fields remain past the end of the current entry.
			if (i + 4 > size)
				break;
		}
		
		DisplayData(bbp, bop);
	}
	
	private void OrderData(ArrayList<String> al, int cmd)
	{
		// Both sides need the full order record length before any field is read.
		switch (cmd)
		{
		case BID_CMD:
    		if (al.size() <adOrderBookOrderRecord.LENGTH)
    			return;
			break;
		case OFFER_CMD:
    		if (al.size() < adOrderBookOrderRecord.LENGTH)
    			return;
    		break;
		}
		
		int price = 0;
		long vol = 0;
		int bbp = 0;
		long bbv = 0;
		int bop = 0;
		long bov = 0;
		
		// Updates the changed price level plus the current best bid and best offer levels, then
		// redraws around the best prices. Any parse failure abandons the whole update.
		try
		{
			price = (int) Float.parseFloat(al.get(adOrderBookOrderRecord.PRICE));
			vol = (long) Double.parseDouble(al.get(adOrderBookOrderRecord.LEFT)) / adGlobal.LOT;
			bbp = (int) Float.parseFloat(al.get(adOrderBookOrderRecord.BEST_BID_PRICE));
			bbv = (long) Double.parseDouble(al.get(adOrderBookOrderRecord.BEST_BID_VOL)) / adGlobal.LOT;
			bop = (int) Float.parseFloat(al.get(adOrderBookOrderRecord.BEST_OFFER_PRICE));
			bov = (long) Double.parseDouble(al.get(adOrderBookOrderRecord.BEST_OFFER_VOL)) / adGlobal.LOT;
			
			AddOrUpdateData(cmd, price, vol);
			AddOrUpdateData(BID_CMD, bbp, bbv);
			AddOrUpdateData(OFFER_CMD, bop, bov);
			DisplayData(bbp, bop);
		}
		catch (Exception e)
		{
		}
	}
	
	private void TradeData(ArrayList<String> al)
	{
		// Only the best bid and best offer levels are refreshed. Unlike OrderData, a field that
		// fails to parse stays 0 and is still passed on.
		if (al.size() < adOrderBookOrderRecord.LENGTH)
			return;
		
		int bbp = 0;
		long bbv = 0;
		int bop = 0;
		long bov = 0;
		
		try
		{
			bbp = (int) Float.parseFloat(al.get(adOrderBookTradeRecord.BEST_BID_PRICE));
			bbv = (long) Double.parseDouble(al.get(adOrderBookTradeRecord.BEST_BID_VOL)) / adGlobal.LOT;
			bop = (int) Float.parseFloat(al.get(adOrderBookTradeRecord.BEST_OFFER_PRICE));
			bov = (long) Double.parseDouble(al.get(adOrderBookTradeRecord.BEST_OFFER_VOL)) / adGlobal.LOT;
		}
		catch (Exception e)
		{
		}
		
		AddOrUpdateData(BID_CMD, bbp, bbv);
		AddOrUpdateData(OFFER_CMD, bop, bov);
		DisplayData(bbp, bop);
	}
	
	private void AddOrUpdateData(int cmd, int price, long vol)
	{
		// Keeps a_bodv sorted and unique by price. A matching price is overwritten; otherwise the
		// level is inserted before the first higher price or appended. For prices 1200, 1250,
		// 1300, an offer at 1275 goes in at index 2, and a bid of 40 at 1250 sets bid_vol 40 and
		// offer_vol 0 on that level.
		adBidOfferData nbod = new adBidOfferData();
		adBidOfferData tbod = new adBidOfferData();
		
		if (a_bodv.size() == 0) //initial data
		{
			switch (cmd)
			{
			case BID_CMD: // bid
				nbod.price = price;
				nbod.bid_vol = vol;
				nbod.offer_vol = 0;
				break;
			case OFFER_CMD: // offer
				nbod.price = price;
				nbod.bid_vol = 0;
				nbod.offer_vol = vol;
				break;
			}
			a_bodv.add(nbod);
			return;
		}
		
		for (int i = 0; i < a_bodv.size(); i++)
		{
			adBidOfferData ebod = a_bodv.get(i);
			if (ebod.price == price)
			{
				switch (cmd)
				{
				case BID_CMD: // bid
					ebod.price = price;
					ebod.bid_vol = vol;
					ebod.offer_vol = 0;
					break;
				case OFFER_CMD: // offer
					ebod.price = price;
					ebod.bid_vol = 0;
					ebod.offer_vol = vol;
					break;
				}
				a_bodv.set(i, ebod);
				return;
			}
			if (ebod.price > price)
			{
				switch (cmd)
				{
				case BID_CMD: // bid
					nbod.price = price;
					nbod.bid_vol = vol;
					nbod.offer_vol = 0;
					break;
				case OFFER_CMD: // offer
					nbod.price = price;
					nbod.bid_vol = 0;
					nbod.offer_vol = vol;
					break;
				}
				a_bodv.add(i, nbod);
				return;
			}
			if (i == (a_bodv.size() - 1))
			{
				switch (cmd)
				{
				case BID_CMD: // bid
					nbod.price = price;
					nbod.bid_vol = vol;
					nbod.offer_vol = 0;
					break;
				case OFFER_CMD: // offer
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
	
	private void DisplayData(int bbp, int bop)
	{
		// Finds the indices of the best bid and best offer. The bid column walks downward from the
		// best bid, so prices fall row by row, and the offer column walks upward. Levels with no
		// volume on that side are skipped without using a row, and unused rows are blanked.
		adBidOfferData bod = new adBidOfferData();
		int sz = a_bodv.size();
		int i;
		int ir;
		int itr = 0;
		
		int ibbp = -1;
		int ibop = -1;
		ir = 0;
		itr = 0;
		for (i = 0; i < sz; i++)
		{
			bod = (adBidOfferData) a_bodv.get(i);
			if (bod != null)
			{
				// A price equal to both bbp and bop is recorded as both indices.
				if (bod.price == bbp)
				{
					ibbp = i;
				}
				if (bod.price == bop)
				{
					ibop = i;
				}
			}
		}
		
		// Example: prices 1200 (bid 5), 1225 (bid 0), 1250 (bid 10), 1275 (offer 8), 1300 (offer
		// 3) with bbp 1250 and bop 1275. Bid rows get 1250 then 1200, since 1225 is skipped. Offer
		// rows get 1275 then 1300, and the remaining rows are blank.
		int itop = 10;
		ir = 0;
		itr = 0;
		
		TextView bv;
		TextView bp;
		while (true)
		{
			if (ir >= itop)
				break;
			bv = a_obook_adapter.al.get(ir).bvol;
			if (bv == null)
			{
				// A row without its views still uses up a level, keeping row and level indices in
				// step.
				ir++;
				ibbp--;
				continue;
			}
			bp = a_obook_adapter.al.get(ir).bprice;
			if (bp == null)
			{
				ir++;
				ibbp--;
				continue;
			}
			
			// A best bid of 0 or a best bid price missing from the list blanks the whole column.
			if ((ibbp > -1) && (bbp > 0) && (ibbp < sz))
			{
				bod = (adBidOfferData) a_bodv.get(ibbp);
				if (bod == null || bod.bid_vol <= 0)
				{
					ibbp--;
					continue;
				}
				if (bod.price == a_lastp)
				{
					if (bod.price > a_prevp)
						bv.setBackgroundColor(0x3339b54a);
					else if (bod.price < a_prevp)
						bv.setBackgroundColor(0x33f00028);
					else
						bv.setBackgroundColor(0x33f2b807);
				}
				bv.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bod.bid_vol), 0, false, false));
				bv.setTextColor(0xffc3996b);
				// Price text takes one of three colours for above, below or equal to a_prevp. The
				// background tint is added only for prices between a_lowestp and a_highestp.
				if (bod.price > a_prevp)
				{
					if (bod.price >= a_lowestp && bod.price <= a_highestp)
						bp.setBackgroundColor(0x3339b54a);
					bp.setTextColor(0xff39b54a);
				}
				else if (bod.price < a_prevp)
				{
					if (bod.price >= a_lowestp && bod.price <= a_highestp)
						bp.setBackgroundColor(0x33f00028);
					bp.setTextColor(0xfff00028);
				}
				else
				{
					if (bod.price >= a_lowestp && bod.price <= a_highestp)
						bp.setBackgroundColor(0x33f2b807);
					bp.setTextColor(0xfff2b807);
				}
				bp.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bod.price), 0, false, false));
			}
			else
			{
				bv.setTextColor(0xffc3996b);
				bv.setText("");
				bv.setBackgroundColor(0xff000000);
				bp.setTextColor(0xfff2b807);
				bp.setText("");
				bp.setBackgroundColor(0xff000000);
			}
			
			itr++;
			ir++;
			ibbp--;
		}
		
		TextView op;
		TextView ov;
		ir = 0;
		itr = 0;
		while (true)
		{
			if (ir >= itop)
				break;
			
			op = a_obook_adapter.al.get(ir).oprice;
			if (op == null)
			{
				ir++;
				ibop++;
				continue;
			}
			ov = a_obook_adapter.al.get(ir).ovol;
			if (ov == null)
			{
				ir++;
				ibop++;
				continue;
			}
			
			// Mirror of the bid loop, moving up the list from the best offer index.
			if ((ibop > -1) && (bop > 0) && (ibop < sz))
			{
				bod = (adBidOfferData) a_bodv.get(ibop);
				if (bod == null || bod.offer_vol <= 0)
				{
					ibop++;
					continue;
				}
				if (bod.price > a_prevp)
				{
					if (bod.price >= a_lowestp && bod.price <= a_highestp)
						op.setBackgroundColor(0x3339b54a);
					op.setTextColor(0xff39b54a);
				}
				else if (bod.price < a_prevp)
				{
					if (bod.price >= a_lowestp && bod.price <= a_highestp)
						op.setBackgroundColor(0x33f00028);
					op.setTextColor(0xfff00028);
				}
				else
				{
					if (bod.price >= a_lowestp && bod.price <= a_highestp)
						op.setBackgroundColor(0x33f2b807);
					op.setTextColor(0xfff2b807);
				}
				op.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bod.price), 0, false, false));
				if (bod.price == a_lastp)
				{
					if (bod.price > a_prevp)
						ov.setBackgroundColor(0x3339b54a);
					else if (bod.price < a_prevp)
						ov.setBackgroundColor(0x33f00028);
					else
						ov.setBackgroundColor(0x33f2b807);
				}
				ov.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bod.offer_vol), 0, false, false));
				ov.setTextColor(0xffc3996b);
			}
			else
			{
				ov.setTextColor(0xffc3996b);
				ov.setText("");
				ov.setBackgroundColor(0xff000000);
				op.setTextColor(0xfff2b807);
				op.setText("");
				op.setBackgroundColor(0xff000000);
			}

			itr++;
			ir++;
			ibop++;
		}
		
		// Posted to the UI thread so the ListView redraws the changed rows.
		runOnUiThread(a_update_adapter);
	}
	
	/*******************************************************************************************************************************************
	 * register thread.
	 *******************************************************************************************************************************************/
	private class JoinToService extends Thread
	{
		public void run()
		{
			// Polls the service once a second; count reaching 121 stops the wait after roughly two
			// minutes, and the app's exit flag ends it at once.
			int count = 0;
			
			while (GetServiceStatus() == false)
			{
				if (((adMainApplication) getApplication()).exit_flag)
				{
					return;
				}
				if (count > 120)
					break;
				try
				{
					sleep(1000);
					count++;
				}
				catch (Exception e)
				{
				}
			}
			a_main_service = GetMainService();
			if (a_main_service == null)
				return;
			try
			{
				// The stock is registered only when GetUserPinStatus reports true and a code is
				// shown.
				if (a_main_service.GetUserPinStatus())
				{
			    	String s = a_code.getText().toString().trim();
			    	if (s != null)
					{
			    		if (s.compareToIgnoreCase("") != 0)
			    			HandleRegisterStock(s);
			        }
			    }
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/*******************************************************************************************************************************************
	 * command handler.
	 *******************************************************************************************************************************************/
	private class CommandHandler extends Handler
	{
    	public void handleMessage(Message msg)
    	{
    		// CommandHandler is created with the activity, so its messages are handled in send
    		// order on the thread that built it.
    		if (GetServiceStatus() == false)
    			return;
    		a_main_service = GetMainService();
    		switch (msg.what)
    		{
    		case ID_COMMAND_REGISTER_STOCK:
    			try
    			{
    				// Registration happens only while logged in and not stopped; the returned id
    				// is kept in a_id for the later unregistration.
    				if (a_main_service != null && !a_stopped)
    				{
    					if (a_main_service.GetUserLoginStatus())
    					{
    						a_stock = msg.obj.toString().trim();
    						a_id = a_main_service.RegisterOrderBookMessage(a_message, msg.obj.toString());
    					}
    				}
    			}
    			catch (Exception e)
    			{
    			}
    			break;
    			
    		case ID_COMMAND_UNREGISTER_STOCK:
    			try
    			{
    				if (a_main_service != null)
    				{
    					// The message's stock is not used; only a registered a_id is released.
    					if (a_main_service.GetUserLoginStatus() && a_id != -1)
    						a_main_service.UnRegisterOrderBookMessage(a_id);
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
    	
    	public void RegisterStock(String stock)
    	{
    		// Both methods only enqueue; the service calls happen later in handleMessage.
    		sendMessage(obtainMessage(ID_COMMAND_REGISTER_STOCK, stock));
    	}
    	
    	public void UnRegisterStock(String stock)
    	{
    		sendMessage(obtainMessage(ID_COMMAND_UNREGISTER_STOCK, stock));
    	}
	}
	
    /***********************************************************************************************************************
     * send amend to server
     *******************************************************************************************************************************************/
    private class SendAmend extends Thread
    {
    	public void run()
    	{
  			// Reads the edited fields after the dialog is confirmed; fields that fail to parse
  			// count as 0.
  			String price = "";
  			long oqty = 0;
  			long nqty = 0;
  			if (a_nprice != null)
  			{
  				price = a_nprice.getText().toString().trim().replaceAll(",", "");
  			}

  			if (a_oqty != null)
  			{
  				try
  				{
  					oqty = Long.parseLong(a_oqty.getText().toString().trim().replaceAll(",", ""));
  				}
  				catch (Exception e)
  				{
  				}
  			}

  			if (a_nqty != null)
  			{
  				try
  				{
  					nqty = Long.parseLong(a_nqty.getText().toString().trim().replaceAll(",", ""));
  				}
  				catch (Exception e)
  				{
  				}
  			}
  			
			// The sent quantity is a_release minus the cut in open quantity. With a_release 50,
			// old open 30 and new 20, qty = 50 − (30 − 20) = 40.
			long qty = a_release - (oqty - nqty);
  			ArrayList<String> al = new ArrayList<String>();
  			al.add(0, a_relid);
  			al.add(1, price);
  			al.add(2, String.valueOf(qty));
  			
  			a_main_service = GetMainService();
  			if (a_main_service == null)
  				return;
  			// Sent only when the PIN status is set; any failure is ignored because the activity is
  			// already closing.
  			try
  			{
  				if (a_main_service.GetUserPinStatus())
  					a_main_service.RequestCommand(null, AMEND, al);
  			}
  			catch (Exception e)
  			{
  			}
    	}
    }
    
    /***********************************************************************************************************************
     * send withdraw to server
     *******************************************************************************************************************************************/
    private class SendWithdraw extends Thread
    {
    	public void run()
    	{
  			// A withdraw carries only the order's RELID, under the same PIN check as an amend.
  			ArrayList<String> al = new ArrayList<String>();
  			al.add(0, a_relid);

  			a_main_service = GetMainService();
  			if (a_main_service == null)
  				return;
  			try
  			{
  				if (a_main_service.GetUserPinStatus())
  					a_main_service.RequestCommand(null, WITHDRAW, al);
  			}
  			catch (Exception e)
  			{
  			}
    	}
    }
}
