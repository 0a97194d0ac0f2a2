/*
 * A buy-order screen: the user picks a stock (from the search box, from launch extras, or by
 * tapping a portfolio row), enters a price and a quantity, and sees the order value; on
 * confirmation the order is sent to the main service on a background thread. Once the service is
 * joined, the account list is loaded into a spinner, and choosing an account starts a portfolio
 * subscription. Order-book subscriptions go through CommandHandler. Replies arrive through the
 * adMessageService callback and are dispatched by BroadcastMessage. Book records rebuild the
 * ascending price list a_bodv, which DisplayData paints into ten bid/offer rows. Portfolio records
 * fill the cash, limit and holdings views. onStop releases the stock and portfolio subscriptions,
 * and onRestart registers the stock again.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.List;

public class adOrderBuyV2 extends adBaseOrderActivity {
	/**
	 * Message codes for CommandHandler; they only need to differ from each other so that
	 * handleMessage can tell a register request from an unregister request.
	 */
	private static final int ID_COMMAND_REGISTER_STOCK = 0x210001;
	private static final int ID_COMMAND_UNREGISTER_STOCK = 0x210002;
	
	private TextView a_code;
	private TextView a_name;
	private EditText a_price;
	private EditText a_qty;
	/**
	 * Order value as computed by CalculateValue (price × qty × adGlobal.LOT); it is only
	 * displayed, never read back.
	 */
	private TextView a_val;
	/**
	 * Shows a_real_cash after PortfolioCash; ClearAll and SetParameter reset it to "0".
	 */
	private TextView a_rcash;
	/**
	 * Holds account numbers filled by a_update_account; the selected text is what SendCommand
	 * matches against a_account_list to find the account id.
	 */
	private Spinner a_acc_code;
	private TextView a_acc_name;
	
	/**
	 * Reassigned from GetMainService by JoinToService, SendCommand and CommandHandler, so it can
	 * be null until the service has been joined.
	 */
	private adMainService a_main_service;
	
	/**
	 * One listener serves the action buttons, the code and name labels, every order-book price
	 * cell and every portfolio row, and dispatches on the clicked view's id.
	 */
	private View.OnClickListener a_click = new View.OnClickListener() {
	    
	    public void onClick(View v) {
	    	switch (v.getId()) {
	    	case R.id.TV_OBL_CODE:
	    	case R.id.TV_OBL_NAME:
	    		// Opens the activity's search; a chosen suggestion comes back through onNewIntent
	    		// and InitIntent.
	    		startSearch(null, false, null, false);
	    		break;
	    	case R.id.IB_OBL_CONFIRM:
	    		// Read only for the prompt text; SendCommand reads the fields again itself when it
	    		// runs.
	    		final String code = a_code.getText().toString().trim();
	    		AlertDialog.Builder adb = new AlertDialog.Builder(adOrderBuyV2.this);
	    		adb.setMessage("Are you sure to buy ("+code+")?");
	    		adb.setCancelable(false);
	    		adb.setPositiveButton("Yes",
	    			new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface di, int id) {
	    					// The order thread is started and the activity finishes at once, so
	    					// the outcome is not shown on this screen except through a_not_sent
	    					// being posted to the UI thread on a failure path.
	    					new SendCommand().start();
		    		    	finish();  
	    				}
	    			}); 
	    		adb.setNegativeButton("No",
	    			new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface di, int i) {
	    					di.cancel();  
	    				}
	    			}); 
	    		AlertDialog ad = adb.create();
	    		ad.show();
	    		break;
	    	case R.id.B_OBL_CLOSE:
	    		finish();
	    		break;
	    	case R.id.IB_OBL_ALL_CASH:
	    		CalculateAllCash();
	    		break;
	    	case R.id.IB_OBL_ALL_LIMIT:
	    		CalculateAllLimit();
	    		break;
	    	case R.id.TV_OBL_BPRICE:
	    	case R.id.TV_OBL_OPRICE:
	    		GetStockPrice(v);
	    		break;
	    	// Every portfolio row is given this id in PortfolioList, so all rows land here and v
	    	// is the whole row view rather than one cell.
	    	case ID_PORTFOLIO_LIST:
	    		SetStockFromPortfolio(v);
	    		break;
	    	default:
	    	}
	    }
	};	


	/**
	 * HandleRegisterStock clears price, qty and value, so the available quantity must be copied
	 * after it to survive; price stays empty, so CalculateValue parses "" as 0 and shows a value
	 * of 0 until a price is entered.
	 */
	private void SetStockFromPortfolio(View v) {
    	String s;
    	TextView tv = (TextView)v.findViewById(R.id.TV_PL_STOCK);
    	if (tv != null) {
    		s = tv.getText().toString().trim();
    		if (a_code != null) {
    			a_code.setText(s);
    			HandleRegisterStock(s);
    		}
    		if (a_name != null) {
    			a_name.setText(GetStockName(s));
    		}
    	}
    	tv = (TextView)v.findViewById(R.id.TV_PL_AVAILABLE);
    	if (tv != null) {
    		s = tv.getText().toString().trim();
    		if (a_qty != null) {
    			a_qty.setText(s);
    		}
    	}
		CalculateValue();
	}


    /**
     * v is a bid or offer price cell from the order book; its digit-grouped text is copied as is,
     * because CalculateValue strips the commas before parsing.
     */
    private void GetStockPrice(View v) {
    	String p = ((TextView)v).getText().toString().trim();
		if (a_price != null) {
			a_price.setText(p);
			CalculateValue();
		}
	}


	/**
	 * Fills qty with the whole lots the real cash buys at the entered price, a_real_cash / LOT /
	 * price with integer division; e.g. cash 900,000 at price 300 gives (900,000 / LOT) / 300,
	 * truncated at each step. An unparsable price stays 0, and then qty stays 0 and the field is
	 * left untouched.
	 */
	private void CalculateAllCash() {
		long qty = 0;
		long price = 0;
		
		if (a_price != null) {
			String p = a_price.getText().toString().trim().replaceAll(",","");
			try	{
				price = (long)Double.parseDouble(p);
			} catch (Exception e) {
			}
		}
		if (a_real_cash != 0 && price != 0) {
			qty = a_real_cash / adGlobal.LOT / price;
		}

		if (a_qty != null && qty != 0) {
			a_qty.setText(adGlobal.format_text.DigitGrouping(String.valueOf(qty), 0, false, false));
			CalculateValue();
		}
	}

	/**
	 * Same computation as CalculateAllCash but bounded by a_rem_limit, the remaining limit from
	 * the last cash record, instead of the cash balance.
	 */
	private void CalculateAllLimit() {
		long qty = 0;
		long price = 0;

		if (a_price != null) {
			String p = a_price.getText().toString().trim().replaceAll(",","");
			try	{
				price = (long)Double.parseDouble(p);
			} catch (Exception e) {
			}
		}
		if (a_rem_limit != 0 && price != 0) {
			qty = a_rem_limit / adGlobal.LOT / price;
		}
		
		if (a_qty != null && qty != 0) {
			a_qty.setText(adGlobal.format_text.DigitGrouping(String.valueOf(qty), 0, false, false));
			CalculateValue();
		}
	}

	/**
	 * The account views live in a ViewStub, so they exist only after inflate(); Init runs last
	 * because it looks up views in the finished layout.
	 */
	public void onCreate(Bundle b) {
    	super.onCreate(b);
        setContentView(R.layout.order_buy_layout_v3);

        View v = ((ViewStub)findViewById(R.id.VS_OBL_ACCOUNT)).inflate();

        a_acc_name = (TextView) v.findViewById(R.id.TV_AMB_ACC_NAME);
        a_acc_code = (Spinner) v.findViewById(R.id.S_AMB_ACC_CODE);
        InitTabBar(R.id.VS_OBL_TAB_BAR);
        // The same value is handed to SaveAct at the end of Init.
        SetTabBackground(35651604);

        Init();
	}
	
	/**
	 * An OnKeyListener runs before the EditText handles the key, so CalculateValue sees the text
	 * as it was before this keystroke; returning false lets the edit itself go ahead.
	 */
	private View.OnKeyListener a_key = new View.OnKeyListener() {
		public boolean onKey(View v, int c, KeyEvent ke) {
			if (v == a_price || v == a_qty) {
				CalculateValue();
			}
			if (v == a_qty && c == KeyEvent.KEYCODE_ENTER) {
				a_qty.clearFocus();
			}
			return false;
		}
	};

	/**
	 * On gaining focus the commas are stripped and the whole text selected, so typing replaces it;
	 * on losing focus the digits are grouped again. CalculateValue copes with either form because
	 * it removes commas itself.
	 */
	private View.OnFocusChangeListener a_focus = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean f) {
			if (v == a_price) {
				String s = a_price.getText().toString().trim().replaceAll(",", "");
				if (f) {
					a_price.setText(s);
					a_price.setSelection(0, s.length());
				} else {
					a_price.setText(adGlobal.format_text.DigitGrouping(s, 0, false, false));
				}
			} else if (v == a_qty) {
				String s = a_qty.getText().toString().trim().replaceAll(",", "");
				if (f) {
					a_qty.setText(s);
					a_qty.setSelection(0, s.length());
				} else {
					a_qty.setText(adGlobal.format_text.DigitGrouping(s, 0, false, false));
				}
			}
		}
	};
	
	/**
	 * True only when the launch intent supplied all four extras; the next InitData then keeps that
	 * price instead of overwriting it with the best bid, and clears the flag so later snapshots do
	 * overwrite.
	 */
	private boolean a_iprice = false;

	private void Init() { 
		// Only starts the service; JoinToService, launched from onStart, waits for it to come up
		// and then loads the accounts.
		if (GetServiceStatus() == false) {
			new StartService(true).start(); 
		}
		
		ImageButton confirm = (ImageButton)findViewById(R.id.IB_OBL_CONFIRM);
		if (confirm != null) {
			confirm.setOnClickListener(a_click);
		}

		ImageButton cash = (ImageButton)findViewById(R.id.IB_OBL_ALL_CASH);
		if (cash != null) {
			cash.setOnClickListener(a_click);
		}
		
		ImageButton limit = (ImageButton)findViewById(R.id.IB_OBL_ALL_LIMIT);
		if (limit != null) {
			limit.setOnClickListener(a_click);
		}

		String code = "";
		String name = "";
		String price = "";
		String qty = "";
		
		// getStringExtra returns null for a missing extra, so trim throws and a_iprice stays
		// false; any extras read before the missing one keep their values. For example, with CODE
		// and NAME present but PRICE absent, code and name are filled while price and qty stay "".
		try {
			code = getIntent().getStringExtra("CODE").trim();
			name = getIntent().getStringExtra("NAME").trim();
			price = getIntent().getStringExtra("PRICE").trim();
			qty = getIntent().getStringExtra("QTY").trim();
			
			a_iprice = true;
		} catch (Exception e) {
		}

		a_code = (TextView)findViewById(R.id.TV_OBL_CODE);
		if (a_code != null) {
			a_code.setOnClickListener(a_click);
			if (code != null && code.compareToIgnoreCase("") != 0) {
				a_code.setText(code);
				// The stock is registered from a thread after a one-second delay, by way of
				// CommandHandler, rather than directly here.
				new HandleStock(code).start();
			}
		}
		
		a_name = (TextView)findViewById(R.id.TV_OBL_NAME);
		if (a_name != null) {
			a_name.setOnClickListener(a_click);
			if (name != null && name.compareToIgnoreCase("") != 0) {
				a_name.setText(name);
			}
		}

		a_price = (EditText)findViewById(R.id.TV_OBL_PRICE);
		if (a_price != null) {
			a_price.setOnKeyListener(a_key);
			a_price.setOnFocusChangeListener(a_focus);
			a_price.setText("");
			if (price != null && price.compareToIgnoreCase("") != 0) {
				price = price.replaceAll(",", "");
				a_price.setText(adGlobal.format_text.DigitGrouping(price, 0, false, false));
			}
		}
		
		a_qty = (EditText)findViewById(R.id.TV_OBL_QTY);
		if (a_qty != null) {
			a_qty.setOnKeyListener(a_key);
			a_qty.setOnFocusChangeListener(a_focus);
			a_qty.setText("");
			if (qty != null && qty.compareToIgnoreCase("") != 0) {
				qty = qty.replaceAll(",", "");
				a_qty.setText(adGlobal.format_text.DigitGrouping(qty, 0, false, false));
			}
		}
		
		a_val = (TextView)findViewById(R.id.TV_OBL_VAL);
		if (a_val != null) {
			a_val.setText("0");
		}
		
		a_rcash = (TextView)findViewById(R.id.TV_OBL_CASH);
		if (a_rcash != null) {
			a_rcash.setText("0");
		}

		ListView lv = (ListView)findViewById(R.id.LV_OBL_ORDER_BOOK);
		if (lv != null) {
			lv.setAdapter(a_obook_adapter);
		}
		// Exactly ten empty rows are created once; DisplayData always addresses rows 0 to 9 of
		// this list and rewrites their cells in place.
		for (int i = 0; i < 10; i++) {
			a_obook_adapter.AddOrderBook(new OBookList());
		}

		ListView lv_portfolio = (ListView)findViewById(R.id.LV_OBL_PORTFOLIO);
		if (lv_portfolio != null) {
			lv_portfolio.setAdapter(a_portfolio_adapter);
		}

		Button btn = (Button)findViewById(R.id.B_OBL_CLOSE);
		if (btn != null) {
			btn.setOnClickListener(a_click);
		}
		
		CalculateValue();
		
		// Publishes this screen to the application; onStop clears obuy and onRestart sets it
		// again, which keeps the reference in step with visibility.
		SaveAct(this, 35651604);
		((adMainApplication)getApplication()).obuy = this;
	}
	
    /**
     * A later intent replaces the stored one and is read only as a search result; the extras path
     * in Init does not run again.
     */
    @Override protected void onNewIntent(Intent i) {
        setIntent(i);
        InitIntent(i);
    }
    
    /**
     * Reads the first row of the suggestion cursor and takes suggest_text_1 as the code and
     * suggest_text_2 as the name; getColumnIndexOrThrow throws if either column is absent.
     * HandleRegisterStock then swaps the subscription and clears price and quantity.
     */
    private void InitIntent(Intent i) {
        Uri u = i.getData();
    	if (u != null) {
    		Cursor c = managedQuery(u, null, null, null, null);
    		if (c != null) {
    			c.moveToFirst();
    			int ci = c.getColumnIndexOrThrow("suggest_text_1");
    			int ni = c.getColumnIndexOrThrow("suggest_text_2");
    			String code = c.getString(ci).toString().trim();
    			String name = c.getString(ni).toString().trim();
    			if (a_code != null) {
    				a_code.setText(code);
    			}
    			if (a_name != null) {
    				a_name.setText(name);
    			}
    			HandleRegisterStock(code);
    		}
    	}
    }

    /**
     * Commas are stripped and the parsed double is cut to a long, so the fraction is dropped and
     * empty or bad text counts as 0; e.g. price "1,250" and qty "4" give 1250 × 4 × LOT.
     */
    private void CalculateValue() {
    	long price = 0;
    	long qty = 0;
    	
    	if (a_price != null) {
    		try	{
    			price = (long)Double.parseDouble(a_price.getText().toString().trim().replaceAll(",",""));
    		} catch (Exception e) {
    		}
    	}
    	if (a_qty != null) {
    		try	{
    			qty = (long)Double.parseDouble(a_qty.getText().toString().trim().replaceAll(",",""));
    		} catch (Exception e) {
    		}
    	}
    	
    	final long val = price * qty * adGlobal.LOT;
    	if (a_val != null) {
    		String s = adGlobal.format_text.DigitGrouping(String.valueOf(val), 0, false, false);
    		a_val.setText(s);
    	}
    }


	/**
	 * Runs on every start, so the service join and the account reload are repeated each time the
	 * screen returns to view.
	 */
	public void onStart() {
    	super.onStart();
    	
    	new JoinToService().start();
	}

	/**
	 * Back from a stop: the stock that onStop released is registered again, and the application
	 * holds this screen again.
	 */
	@Override protected void onRestart() {
		super.onRestart();

		String s = a_code.getText().toString().trim();
		if (s.compareToIgnoreCase("") != 0) {
			a_command_handler.RegisterStock(s);
		}
		((adMainApplication)getApplication()).obuy = this;
	}

	/**
	 * Only the current stock subscription is released, along with the portfolio command, and the
	 * application's reference to this activity is cleared.
	 */
	public void onStop() {
		super.onStop();
		
		String s = a_code.getText().toString().trim();
		if (s != null && s.compareToIgnoreCase("") != 0) {
			a_command_handler.UnRegisterStock(s);
		}

		// A non-zero a_ID means PortfolioCommand holds a portfolio command; zeroing it stops the
		// next PortfolioCommand from removing it a second time.
		if (a_ID != 0 && a_main_service != null) {
			try {
				a_main_service.RemoveCommand(a_ID);
			} catch (RemoteException e) {
			}
			a_ID = 0;
		}

		((adMainApplication)getApplication()).obuy = null;
	}

	/**
	 * a_stock is the stock last registered through the handler. Both messages go to the same
	 * handler queue, so the unregister is processed before the new register. The form values are
	 * cleared because they belonged to the old stock.
	 */
	private void HandleRegisterStock(String stock) {
		if (a_stock.compareToIgnoreCase("") != 0) {
			a_command_handler.UnRegisterStock(a_stock);
		}
		a_command_handler.RegisterStock(stock);
		ClearValue();
	}

	private void ClearValue() {
		if (a_price != null) {
			a_price.setText("");
		}
		if (a_qty != null) {
			a_qty.setText("");
		}
		if (a_val != null) {
			a_val.setText("0");
		}
	}

	private MessageHandler a_message_handler = new MessageHandler();
	/**
	 * MessageCallback runs on a binder thread for the remote service, so the data is handed to
	 * a_message_handler rather than processed here.
	 */
	private adMessageService a_message = new adMessageService.Stub() {
		@Override
		public void MessageCallback(List<String> data) throws RemoteException {
			a_message_handler.PostMessage((ArrayList<String>)data);
		}
	};
	/**
	 * Command code passed to RequestCommand when submitting a buy order.
	 */
	private final int ORDER_BUY = 0;
	
	/**
	 * Set by CommandHandler on registration; an a_id of -1 means nothing is registered, and an
	 * unregister request is then dropped.
	 */
	private String a_stock = "";
	private int a_id = -1;
	
	/**
	 * Polls the service once per second and returns early if the application is exiting. Every
	 * 20th second it starts the service again, so with 121 checks about six restarts happen before
	 * it stops waiting. After the loop it carries on even on timeout and relies on the null check.
	 * Accounts are loaded only when GetUserPinStatus is true.
	 */
	private class JoinToService extends Thread {
		public void run() {
			int count = 0;
			for (;;) {
				if (GetServiceStatus()) 
					break;
				
				if (((adMainApplication)getApplication()).exit_flag) {
					return;
				}
				
				if (count > 120) {
					break;
				}
				
				try {
					Thread.sleep(1000);
					count++;
					if (count % 20 == 0) {
						new StartService(true).start();
					}
				} catch (Exception e) {
				}
			}
			
			a_main_service = GetMainService();
			if (a_main_service == null) {
				return;
			}
			try {
				if (a_main_service.GetUserPinStatus() == false) {
					return;
				}

				final int total = a_main_service.GetTotalUserAccount();
				ArrayList<String> al = new ArrayList<String>();
				// The list is cleared and refilled on this background thread, while
				// a_update_account, SendCommand and the spinner listener read it elsewhere.
				a_account_list.clear();
				for (int i = 0; i < total; i++) {
					al.clear();
					// Each account arrives as a list of strings in fixed order: number, type,
					// name, id.
					al = (ArrayList<String>) a_main_service.GetAccountList(i);
					AccountData ac = new AccountData();
					ac.no = al.get(0).toString().trim();
					ac.type = al.get(1).toString().trim();
					ac.name = al.get(2).toString().trim();
					ac.id = al.get(3).toString().trim();
					a_account_list.add(ac);
				}

				// Spinner and label changes must happen on the UI thread, so the refresh is posted
				// there.
				runOnUiThread(a_update_account);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Waits one second and then queues a registration for the given stock; used by Init so the
	 * service has a moment to come up first.
	 */
	private class HandleStock extends Thread {
		private String stock = "";

		HandleStock(String s) {
			stock = s;
		}
		
		public void run() {
			try {
				sleep(1000);
			} catch (Exception e) {
			}
			a_command_handler.RegisterStock(stock);
		}
	}
	
	/**
	 * The account id is found by matching the spinner's account number against a_account_list,
	 * where the last match wins and no match leaves the id "". An empty price or qty, or one that
	 * is exactly "0", aborts with a_not_sent. The payload order is stock, price, qty, account
	 * number, account id. It is sent with no callback and only if GetUserPinStatus is true.
	 */
	private class SendCommand extends Thread {
		public void run() {
			String stock = a_code.getText().toString().trim();
			String price = a_price.getText().toString().trim().replaceAll(",","");
			String qty = a_qty.getText().toString().trim().replaceAll(",","");
			Object sel = a_acc_code.getSelectedItem();
			if (sel == null) {
				runOnUiThread(a_not_sent);
				return;
			}
			String no = sel.toString().trim();
			String id = "";
			
			for (int i = 0; i < a_account_list.size(); i++) {
				String tmp = a_account_list.get(i).no.toString().trim();
				if (tmp != null && tmp.compareToIgnoreCase(no) == 0) {
					id = a_account_list.get(i).id.toString().trim();
				}
			}
			
			if (price == null || qty == null || price.compareToIgnoreCase("") == 0 ||
					price.compareToIgnoreCase("0") == 0 || qty.compareToIgnoreCase("") == 0 ||
					qty.compareToIgnoreCase("0") == 0) {
				runOnUiThread(a_not_sent);
				return;
			}
			
			ArrayList<String> data = new ArrayList<String>();
			data.add(0, stock);
			data.add(1, price);
			data.add(2, qty);
			data.add(3, no);
			data.add(4, id);
			
			a_main_service = GetMainService();
			if (a_main_service == null) {
				runOnUiThread(a_not_sent);
				return;
			}

			try {
				if (a_main_service.GetUserPinStatus() == true) {
					a_main_service.RequestCommand(null, ORDER_BUY, data);
				} else {
					runOnUiThread(a_not_sent);
				}
			} catch (Exception e) {
				runOnUiThread(a_not_sent);
			}
		}
	}
	
	/**
	 * Created as a field, it binds to the looper of the thread building the activity, so register
	 * and unregister requests from any thread run there in the order sent. Both are dropped
	 * silently when the service is not running or the user is not logged in.
	 */
	private class CommandHandler extends Handler {
		
		public void RegisterStock(String s) {
			sendMessage(obtainMessage(ID_COMMAND_REGISTER_STOCK, s));
		}
		
		public void UnRegisterStock(String s) {
			sendMessage(obtainMessage(ID_COMMAND_UNREGISTER_STOCK, s));
		}
		
		@Override
        public void handleMessage(Message msg) {
            if (GetServiceStatus() == false)
            	return;
            
            a_main_service = GetMainService();
            
            switch (msg.what) {
            case ID_COMMAND_REGISTER_STOCK:
            	try {
            		if (a_main_service == null || a_main_service.GetUserLoginStatus() == false) {
            			return;
            		}
            		// a_stock is recorded before the remote call, so if RegisterOrderBookMessage
            		// throws, a_stock names the new stock while a_id still holds the previous
            		// handle.
            		a_stock = msg.obj.toString().trim();
            		a_id = a_main_service.RegisterOrderBookMessage(a_message, msg.obj.toString());
            	} catch (Exception e) {
            	}
            	break;
            case ID_COMMAND_UNREGISTER_STOCK:
            	try {
            		if (a_main_service == null || a_main_service.GetUserLoginStatus() == false ||
            				a_id == -1) {
            			return;
            		}
		            a_main_service.UnRegisterOrderBookMessage(a_id);
            	} catch (Exception e) {
            	}
                break;
            default:
                super.handleMessage(msg);
            }
        }
    };
    
 	private CommandHandler a_command_handler = new CommandHandler();

 	private OBookAdapter a_obook_adapter = new OBookAdapter();
 	/**
 	 * Posted after each repaint so the list view redraws the row views that DisplayData changed in
 	 * place.
 	 */
 	private Runnable a_update_adapter = new Runnable() {
 		public void run() {
 			a_obook_adapter.notifyDataSetChanged();
 		}
 	};
 	
	/**
	 * Selects which side AddOrUpdateData writes; the other side's volume at that price is set to
	 * zero.
	 */
	private final int BID_CMD = 0;
	private final int OFFER_CMD = 1;
	
	/**
	 * Price levels kept in ascending price order by AddOrUpdateData, one entry per distinct price.
	 */
	private ArrayList<adBidOfferData> a_bodv = new ArrayList<adBidOfferData>();
	/**
	 * Reference prices compared against in DisplayData to choose the cell colours.
	 */
	private int a_lastp = 0;
	private int a_prevp = 0;
	private int a_highestp = 0;
	private int a_lowestp = 0;
	
 	/**
 	 * Finds the indexes of the best bid and best offer prices in a_bodv. It then fills bid rows
 	 * walking down from the best bid to lower prices, and offer rows walking up to higher prices.
 	 * A level whose volume on that side is 0 is skipped without using a row, and rows past the end
 	 * of the list are blanked on black. E.g. with prices [100,105,110,115], bbp 105 and bop 110,
 	 * the bid rows show 105 then 100 and the offer rows 110 then 115, with eight blank rows on
 	 * each side.
 	 */
 	private void DisplayData(int bbp, int bop) {
    	adBidOfferData bod = new adBidOfferData();
    	int sz = a_bodv.size();
    	int idx = -1;
    	int ibbp = idx;
    	int ibop = idx;
    	int ir = 0;
    	int itr = 0;
    	
    	TextView bv;
    	TextView bp;
    	
    	for (int i = 0; i < sz; i++) {
    		bod = a_bodv.get(i);
    		if (bod == null) {
    			continue;
    		}
    		if (bod.price == bbp) {
    			ibbp = i;
    		}
    		if (bod.price == bop) {
    			ibop = i;
    			continue;
    		}
    	}
    	
    	for (;;) {
    		if (ir >= 10)
    			break;
    		
    		bv = a_obook_adapter.al.get(ir).bvol;
    		if (bv == null) {
    			ir++;
    			ibbp--;
    			continue;
    		}
    		bp = a_obook_adapter.al.get(ir).bprice;
    		if (bp == null) {
    			ir++;
    			ibbp--;
    			continue;
    		}
    		
    		// A best price that is absent from the list leaves the index at -1, so every row on
    		// that side is blanked.
    		if (ibbp <= -1 || bbp <= 0 || ibbp >= sz) {
    			bv.setTextColor(-3958421);
    			bv.setText("");
    			bv.setBackgroundColor(Color.BLACK);
    			bp.setTextColor(-870393);
    			bp.setText("");
    			bp.setBackgroundColor(Color.BLACK);
    			itr++;
    			ir++;
    			ibbp--;
    			continue;
    		}
    		bod = a_bodv.get(ibbp);
    		if (bod == null || bod.bid_vol <= 0) {
    			ibbp--;
    			continue;
    		}
    		
    		// The volume cell gets a background only at the last-traded price, coloured by whether
    		// that price is above, below or equal to a_prevp.
    		if (bod.price == a_lastp) {
    			if (bod.price > a_prevp) {
    				bv.setBackgroundColor(859419978);
    			} else if (bod.price < a_prevp) {
    				bv.setBackgroundColor(871366696);
    			} else {
    				bv.setBackgroundColor(871544839);
    			}
    		}
    		
    		bv.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bod.bid_vol), 0, false, false));
			bv.setTextColor(-3958421);

			// The text colour follows the comparison with a_prevp; the background is painted only
			// when the price lies within [a_lowestp, a_highestp].
			if (bod.price > a_prevp) {
    			if (bod.price >= a_lowestp && bod.price <= a_highestp) {
    				bp.setBackgroundColor(859419978);
    			}
    			bp.setTextColor(-12995254);
    		} else if (bod.price < a_prevp) {
    			if (bod.price >= a_lowestp && bod.price <= a_highestp) {
    				bp.setBackgroundColor(871366696);
    			}
    			bp.setTextColor(-1048536);
    		} else {
    			if (bod.price >= a_lowestp && bod.price <= a_highestp) {
    				bp.setBackgroundColor(871544839);
    			}
       			bp.setTextColor(-870393);
    		}
    		bp.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bod.price), 0, false, false));

    		itr++;
    		ir++;
    		ibbp--;
    	}

    	ir = 0;
    	itr = 0;
    	for (;;) {
    		if (ir >= 10)
    			break;
    		
    		TextView op = a_obook_adapter.al.get(ir).oprice;
    		if (op == null) {
    			ir++;
    			ibop++;
    			continue;
    		}
    		TextView ov = a_obook_adapter.al.get(ir).ovol;
    		if (ov == null) {
    			ir++;
    			ibop++;
    			continue;
    		}
    		if (ibop <= -1 || bop <= 0 || ibop >= sz) {
    			ov.setTextColor(-3958421);
    			ov.setText("");
    			ov.setBackgroundColor(Color.BLACK);
    			op.setTextColor(-870393);
    			op.setText("");
    			op.setBackgroundColor(Color.BLACK);
    			itr++;
    			ir++;
    			ibop++;
    			continue;
    		}
    		bod = a_bodv.get(ibop);
    		if (bod == null || bod.offer_vol <= 0) {
    			ibop++;
    			continue;
    		}

    		if (bod.price > a_prevp) {
    			if (bod.price >= a_lowestp && bod.price <= a_highestp) {
    				op.setBackgroundColor(859419978);
    			}
    			op.setTextColor(-12995254);
    		} else if (bod.price < a_prevp) {
    			if (bod.price >= a_lowestp && bod.price <= a_highestp) {
    				op.setBackgroundColor(871366696);
    			}
    			op.setTextColor(-1048536);
    		} else {
    			if (bod.price >= a_lowestp && bod.price <= a_highestp) {
    				op.setBackgroundColor(871544839);
    			}
       			op.setTextColor(-870393);
    		}
			op.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bod.price), 0, false, false));
    		
    		if (bod.price == a_lastp) {
    			if (bod.price > a_prevp) {
    				ov.setBackgroundColor(859419978);
    			} else if (bod.price < a_prevp) {
    				ov.setBackgroundColor(871366696);
    			} else {
    				ov.setBackgroundColor(871544839);
    			}
    		}

    		ov.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bod.offer_vol), 0, false, false));
			ov.setTextColor(-3958421);
			
    		itr++;
    		ir++;
    		ibop++;
    	}
		
    	runOnUiThread(a_update_adapter);
	}

	/**
	 * Keeps a_bodv sorted ascending: an existing price is updated in place, otherwise the new
	 * level is inserted before the first higher price, or appended after the last. E.g. with
	 * [100,110], a bid at 105 is inserted at index 1 to give [100,105,110]; a later offer at 105
	 * then zeroes that level's bid volume.
	 */
	private void AddOrUpdateData(int cmd, int price, long vol) {
		adBidOfferData nbod = new adBidOfferData();
		adBidOfferData ebod = new adBidOfferData();
		
		if (a_bodv.size() != 0) {
			int i;
			for (i = 0; i < a_bodv.size(); i++) {
				ebod = a_bodv.get(i);
				if (ebod.price == price) {
					switch (cmd) {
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
					default:
					}
					a_bodv.set(i, ebod);
					break;
				} else if (ebod.price > price) {
					switch (cmd) {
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
					default:
					}
					a_bodv.add(i, nbod);
					break;
				} else {
					if (i == (a_bodv.size() - 1)) {
						switch (cmd) {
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
						default:
						}
						a_bodv.add(nbod);
						break;
					}
				}
			}
		} else {
			switch (cmd) {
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
			default:
			}
			a_bodv.add(nbod);
		}
	}

	private PortfolioAdapter a_portfolio_adapter = new PortfolioAdapter(); 
 	private Runnable a_update_portfolio = new Runnable() {
 		public void run() {
 			a_portfolio_adapter.notifyDataSetChanged();
 		}
	};

	/**
	 * Records shorter than adOrderBookOrderRecord.LENGTH are ignored. Volumes are divided by LOT
	 * with truncation, and a parse failure leaves the fields after it at 0. Both best levels are
	 * written before the repaint.
	 */
	private void TradeData(ArrayList<String> data) {
		if (data.size() < adOrderBookOrderRecord.LENGTH) {
    		return;
    	}
		
		int bbp = 0;
    	long bbv = 0;
    	int bop = 0;
    	long bov = 0;
    	
    	try {
    		bbp = (int)Float.parseFloat(data.get(adOrderBookTradeRecord.BEST_BID_PRICE));
        	bbv = (long)Double.parseDouble(data.get(adOrderBookTradeRecord.BEST_BID_VOL))/ adGlobal.LOT;
    		
    		bop = (int)Float.parseFloat(data.get(adOrderBookTradeRecord.BEST_OFFER_PRICE));
        	bov = (long)Double.parseDouble(data.get(adOrderBookTradeRecord.BEST_OFFER_VOL))/ adGlobal.LOT;
    	} catch (Exception e) {
		}

        AddOrUpdateData(BID_CMD, bbp, bbv);
        AddOrUpdateData(OFFER_CMD, bop, bov);
        
    	DisplayData(bbp, bop);
	}

	/**
	 * The order's own level is written first and the best bid and offer after it, so when the
	 * order's price equals a best price, the best-price volume is what remains. Any parse failure
	 * drops the whole record.
	 */
	private void OrderData(ArrayList<String> data, int cmd) {
		if (data.size() < adOrderBookOrderRecord.LENGTH) {
    		return;
    	}
		
		try {
	    	int price = (int)Float.parseFloat(data.get(adOrderBookOrderRecord.PRICE));
	    	long vol = (long)Double.parseDouble(data.get(adOrderBookOrderRecord.LEFT))/adGlobal.LOT;
	    	
	    	int bbp = (int)Float.parseFloat(data.get(adOrderBookOrderRecord.BEST_BID_PRICE));
	    	long bbv = (long)Double.parseDouble(data.get(adOrderBookOrderRecord.BEST_BID_VOL))/ adGlobal.LOT;
	    	
	    	int bop = (int)Float.parseFloat(data.get(adOrderBookOrderRecord.BEST_OFFER_PRICE));
	    	long bov = (long)Double.parseDouble(data.get(adOrderBookOrderRecord.BEST_OFFER_VOL))/ adGlobal.LOT;
	
	    	AddOrUpdateData(cmd, price, vol);
	        AddOrUpdateData(BID_CMD, bbp, bbv);
	        AddOrUpdateData(OFFER_CMD, bop, bov);
	        
	    	DisplayData(bbp, bop);
    	} catch (Exception e) {
		}
	}

	/**
	 * Rebuilds a_bodv from a snapshot, which must start with a "B" marker at DATA or it is ignored
	 * without clearing. Entries are five fields wide, with the price at +1 and the volume at +3;
	 * an "S" marker takes one slot and switches to offers. The best bid and best offer are the
	 * prices of the first entry after each marker, hence idx + 1 and i + 2.
	 */
	private void InitData(ArrayList<String> data) {
		int idx = 0;
		int size = data.size();
		boolean bid_cmd = true;
		int bbp = 0;
		int bop = 0;
		long vol = 0;
		int price = 0;
		
		if (size < adOrderBookInitRecord.LENGTH) {
    		return;
    	}
		
		idx = adOrderBookInitRecord.DATA;
		if (data.get(idx).compareTo("B") == 0) { // BID_CMD
			idx++;
			try {
				bbp = (int) Float.parseFloat(data.get(idx + 1));
			} catch (Exception e) {
			}
		} else {
			return;
		}
		a_bodv.clear();
		
		for (int i = idx; i < size; i++) {
			if (data.get(i).compareTo("S") == 0) { // OFFER_CMD
				try {
					bop = (int)Float.parseFloat(data.get(i + 2));
				} catch (Exception e) {
				}
				bid_cmd = false;
				continue;
			}
			
			try {
				price = (int)Float.parseFloat(data.get(i + 1));
				vol = (long)Double.parseDouble(data.get(i + 3))/ adGlobal.LOT;
			} catch (Exception e) {
			}
			// Together with the loop's own i++, this steps to the start of the next five-field
			// entry.
			i += 4;
				
			if (bid_cmd == true) {
				AddOrUpdateData(BID_CMD, price, vol);
			} else {
				AddOrUpdateData(OFFER_CMD, price, vol);
			}

			// Stops once fewer than four fields remain beyond the current entry.
			if ((i + 4) > size) {
				break;
			}
		}

		// A price passed in by the launch intent survives the first snapshot; every later snapshot
		// puts the best bid into the price field and recomputes the value.
		if (a_iprice == true) {
			a_iprice = false;
		} else {
			if (a_price != null) {
				a_price.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bbp), 0, false, false));
				CalculateValue();
			}
		}
		DisplayData(bbp, bop);
	}
	
	/**
	 * Records with fewer than three fields are ignored. The first character of field 0 picks the
	 * kind: 'C' is order-book data whose SUB_CMD character selects a bid order, an offer order, a
	 * snapshot or a trade, 'e' is portfolio cash, and 'd' is a portfolio holding. Any other kind
	 * is dropped.
	 */
	protected void BroadcastMessage(ArrayList<String> data) {
    	if (data.size() >= 3) {
    		switch (data.get(0).charAt(0)) {
    	    case 'C': // CMD received
    			switch (data.get(adOrderBookRecord.SUB_CMD).toString().charAt(0)) {
    			case 'B':
    				OrderData(data, BID_CMD);
    				break;
    			case 'S':
    				OrderData(data, OFFER_CMD);
    				break;
    			case 'I':
    				InitData(data);
    				break;
    			case 'T':
    				TradeData(data);
    				break;
    			default:
    			}
    			break;
        	case 'e':
        		PortfolioCash(data);
        		break;
        	case 'd':
        		PortfolioStock(data);
        		break;
    		}
    	}
	}

	/**
	 * Filled by PortfolioCash and used by CalculateAllCash and CalculateAllLimit; ClearAll and
	 * SetParameter reset both to 0.
	 */
	private long a_real_cash = 0;
	private long a_rem_limit = 0;
 
	private void PortfolioCash(ArrayList<String> data) {
		if (data.size() < adPortfolioCashRecord.LENGTH) {
    		return;
    	}
		
		try {
			// The balance's sign is inverted on storage, so a reported -2500000 is shown and used
			// as 2,500,000.
			a_real_cash = (long)Double.parseDouble(data.get(adPortfolioCashRecord.REAL_CASH_BALANCE))*(-1);
			a_rem_limit = (long)Double.parseDouble(data.get(adPortfolioCashRecord.REMAINING_LIMIT));
		} catch (Exception e) {
		}
		
		if (a_rcash != null) {
			a_rcash.setText(adGlobal.format_text.DigitGrouping(String.valueOf(a_real_cash), 0, false, false));
		}
	}
	
	/**
	 * Set by PortfolioCommand before it subscribes; holdings for any other account, or with an
	 * empty account number, are discarded.
	 */
	private String a_acc_no = "";
	
	/**
	 * Quantities are divided into lots, and the open buy and open sell amounts are ordered minus
	 * done; e.g. BUY_ORDER 5000 and BUY_DONE 2000 give 5000/LOT − 2000/LOT. A failed integer parse
	 * leaves the amounts after it at 0. Every cell in the row takes one colour from the sign of
	 * the gain or loss.
	 */
	private void PortfolioStock(ArrayList<String> data) {
		String s;
    	int clr;
    	int i;
    	
    	if (data.size() < adPortfolioStockRecord.LENGTH) {
    		return;
    	}
    	
    	String accno = data.get(adPortfolioStockRecord.ACCOUNT_NO).trim();
    	
    	if (accno.compareToIgnoreCase("") == 0 || 
    			accno.compareToIgnoreCase(a_acc_no) != 0) {
    		return;
    	}

    	String stock = data.get(adPortfolioStockRecord.SEC).trim();
    	String avg = data.get(adPortfolioStockRecord.AVERAGE);
    	String potgl = data.get(adPortfolioStockRecord.GAIN_LOSS);
    	
    	int avbl = 0;
    	int bop = 0;
    	int sop = 0;
    	try	{
    		avbl = Integer.parseInt(data.get(adPortfolioStockRecord.AVAILABLE))/adGlobal.LOT;
    		int bo = Integer.parseInt(data.get(adPortfolioStockRecord.BUY_ORDER))/adGlobal.LOT;
    		int bd = Integer.parseInt(data.get(adPortfolioStockRecord.BUY_DONE))/adGlobal.LOT;
    		bop = bo - bd;
    		int so = Integer.parseInt(data.get(adPortfolioStockRecord.SELL_ORDER))/adGlobal.LOT;
    		int sd = Integer.parseInt(data.get(adPortfolioStockRecord.SELL_DONE))/adGlobal.LOT;
    		sop = so - sd;
    	} catch (Exception e) {
    	}
    	clr = -870393;
		long pgl = (long)Double.parseDouble(potgl);
		if (pgl > 0) {
			clr = -12995254;
		} else if (pgl < 0) {
			clr = -1048536;
		}

		// A row whose stock matches case-insensitively is updated in place; otherwise a new row is
		// appended.
		if (a_portfolio_adapter.getCount() >= 0) {
			for (i = 0; i < a_portfolio_adapter.getCount(); i++) {
				s = a_portfolio_adapter.al.get(i).stock.getText().toString().trim();
				if (stock.compareToIgnoreCase(s) == 0) {
					a_portfolio_adapter.al.get(i).stock.setTextColor(clr);
					a_portfolio_adapter.al.get(i).avg.setText(adGlobal.format_text.DigitGrouping(avg, 0, false, false));
			    	a_portfolio_adapter.al.get(i).avg.setTextColor(clr);
			    	a_portfolio_adapter.al.get(i).available.setText(String.valueOf(avbl));
			    	a_portfolio_adapter.al.get(i).available.setTextColor(clr);
			    	a_portfolio_adapter.al.get(i).bopen.setText(String.valueOf(bop));
			    	a_portfolio_adapter.al.get(i).bopen.setTextColor(clr);
			    	a_portfolio_adapter.al.get(i).sopen.setText(String.valueOf(sop));
			    	a_portfolio_adapter.al.get(i).sopen.setTextColor(clr);
			    	a_portfolio_adapter.al.get(i).potgl.setText(adGlobal.format_text.DigitGrouping(potgl, 0, false, false));
			    	a_portfolio_adapter.al.get(i).potgl.setTextColor(clr);
			    	return;
				}
			}
			PortfolioList pl = new PortfolioList();
			pl.stock.setText(stock);
			pl.stock.setTextColor(clr);
			pl.avg.setText(adGlobal.format_text.DigitGrouping(avg, 0, false, false));
	    	pl.avg.setTextColor(clr);
	    	pl.available.setText(String.valueOf(avbl));
	    	pl.available.setTextColor(clr);
	    	pl.bopen.setText(String.valueOf(bop));
	    	pl.bopen.setTextColor(clr);
	    	pl.sopen.setText(String.valueOf(sop));
	    	pl.sopen.setTextColor(clr);
	    	pl.potgl.setText(adGlobal.format_text.DigitGrouping(potgl, 0, false, false));
	    	pl.potgl.setTextColor(clr);
			a_portfolio_adapter.AddPortfolio(pl);
		} else {
			PortfolioList pl = new PortfolioList();
			pl.stock.setText(stock);
			pl.stock.setTextColor(clr);
			pl.avg.setText(adGlobal.format_text.DigitGrouping(avg, 0, false, false));
	    	pl.avg.setTextColor(clr);
	    	pl.available.setText(String.valueOf(avbl));
	    	pl.available.setTextColor(clr);
	    	pl.bopen.setText(String.valueOf(bop));
	    	pl.bopen.setTextColor(clr);
	    	pl.sopen.setText(String.valueOf(sop));
	    	pl.sopen.setTextColor(clr);
	    	pl.potgl.setText(adGlobal.format_text.DigitGrouping(potgl, 0, false, false));
	    	pl.potgl.setTextColor(clr);
	    	a_portfolio_adapter.AddPortfolio(pl);
		}
	}

	/**
	 * One order-book row with its views built at construction; the price cells route clicks to
	 * a_click, which copies the price into the order form.
	 */
	private class OBookList {
		private View v = LayoutInflater.from(adOrderBuyV2.this).inflate(R.layout.order_book_list_v2, null);
		private TextView bvol = (TextView)v.findViewById(R.id.TV_OBL_BVOL);
		private TextView bprice;
		private TextView oprice;
		private TextView ovol;
		
		OBookList() {
			bprice = (TextView)v.findViewById(R.id.TV_OBL_BPRICE);
			bprice.setOnClickListener(a_click);
			oprice = (TextView)v.findViewById(R.id.TV_OBL_OPRICE);
			oprice.setOnClickListener(a_click);
			ovol = (TextView)v.findViewById(R.id.TV_OBL_OVOL);
			v.setMinimumHeight(20);
		}
		
		private View GetView() {
			return v;
		}

	}
	
	/**
	 * Returns the prebuilt row views and ignores the recycled view, since DisplayData writes into
	 * these exact views.
	 */
	private class OBookAdapter extends BaseAdapter {
	
		private ArrayList<OBookList> al = new ArrayList<OBookList>();
	
		public int getCount() {
			return al.size();
		}

		public Object getItem(int pos) {
			return null;
		}

		public long getItemId(int pos) {
			return 0;
		}

		public View getView(int pos, View v, ViewGroup vg) {
			return al.get(pos).GetView();
		}

		/**
		 * The row list changes here, so a refresh is posted to the UI thread.
		 */
		private void AddOrderBook(OBookList obl) {
			al.add(obl);
			runOnUiThread(a_update_adapter);
		}
	}
	
	// View id given to each portfolio row so clicks can be told apart from other views
	private final int ID_PORTFOLIO_LIST = 0x210010;
	
	/**
	 * One holdings row whose view carries ID_PORTFOLIO_LIST and the shared click listener, so
	 * tapping it copies its stock and available lots into the form.
	 */
	private class PortfolioList {
		private View v = LayoutInflater.from(adOrderBuyV2.this).inflate(R.layout.portfolio_list_v2, null);
		private TextView stock;
		private TextView avg;
		private TextView available;
		private TextView bopen;
		private TextView sopen;
		private TextView potgl;
		
		PortfolioList() {
			v.setOnClickListener(a_click);
			v.setId(ID_PORTFOLIO_LIST);
			stock = (TextView)v.findViewById(R.id.TV_PL_STOCK);
			avg = (TextView)v.findViewById(R.id.TV_PL_AVERAGE);
			available = (TextView)v.findViewById(R.id.TV_PL_AVAILABLE);
			bopen = (TextView)v.findViewById(R.id.TV_PL_BUY_OPEN);
			sopen = (TextView)v.findViewById(R.id.TV_PL_SELL_OPEN);
			potgl = (TextView)v.findViewById(R.id.TV_PL_POT_GL);
		}
		
		public View GetView() {
			return v;
		}

	}

	/**
	 * Like OBookAdapter, it serves prebuilt row views that PortfolioStock changes in place.
	 */
	private class PortfolioAdapter extends BaseAdapter {
	
		private ArrayList<PortfolioList> al = new ArrayList<PortfolioList>();
	
		public int getCount() {
			return al.size();
		}

		public Object getItem(int pos) {
			return null;
		}

		public long getItemId(int pos) {
			return 0;
		}

		public View getView(int pos, View v, ViewGroup vg) {
			return al.get(pos).GetView();
		}

		private void AddPortfolio(PortfolioList pl) {
			al.add(pl);
			runOnUiThread(a_update_portfolio);
		}
		
		/**
		 * Empties the holdings when the selected account changes.
		 */
		private void CleanUp() {
			al.clear();
			runOnUiThread(a_update_portfolio);
		}
	}

	/**
	 * One price level; AddOrUpdateData leaves at most one of the two volumes non-zero.
	 */
	private class adBidOfferData {
		int price;
		long bid_vol;
		long offer_vol;
	}
	
	/**
	 * Command code for the portfolio subscription; a_ID holds the handle RequestCommand returns,
	 * with 0 meaning none is held.
	 */
	private final int PORTFOLIO = 0x9;
	private int a_ID = 0;
	
	/**
	 * Called on an account switch: resets the quantity, value, cash and limit and empties the
	 * holdings, while the stock and price stay as they are.
	 */
	private void ClearAll() {
		if (a_qty != null) {
			a_qty.setText("");
		}
		if (a_val != null) {
			a_val.setText("0");
		}
		if (a_rcash != null) {
			a_rcash.setText("0");
		}
		a_rem_limit = 0;
		a_real_cash = 0;

		a_portfolio_adapter.CleanUp();
	}
	
	/**
	 * Removes any earlier portfolio command before requesting a new one, so at most one is tracked
	 * in a_ID. a_acc_no is set before the request so that holdings for the new account are
	 * accepted as they arrive. Only RemoteException is caught.
	 */
	private class PortfolioCommand extends Thread {
		private String no;
		private String id;
		PortfolioCommand(String n, String i) {
			no = n;
			id = i;
		}
		public void run() {
	    	ArrayList<String> al = new ArrayList<String>();
	    	al.add(0, no);
			al.add(1, id);
	    	
	    	try {
	    		if (a_ID != 0) {
	    			a_main_service.RemoveCommand(a_ID);
	    		}
	    		a_acc_no = no;
				a_ID = a_main_service.RequestCommand(a_message, PORTFOLIO, al);
			} catch (RemoteException e) {
			}
		}
	}
	
	/**
	 * Runs on the UI thread after the accounts load. The spinner lists the account numbers and the
	 * name label defaults to the first account. With more than one account, the number saved in
	 * the application's acc_code is selected again if present, with the last match winning.
	 */
	private Runnable a_update_account = new Runnable() {
		public void run() {
			int i = 0;
			
			int sz = a_account_list.size();
			String[] s = new String[sz];
			
			for (i = 0; i < sz; i++) {
				s[i] = a_account_list.get(i).no;
			}
			
			ArrayAdapter aa = new ArrayAdapter(getBaseContext(),
					android.R.layout.simple_spinner_item, s);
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
				if (acc_code.compareToIgnoreCase("") != 0) {
					for (i = 0; i < sz; i++) {
						String ac = a_account_list.get(i).no;
						if (acc_code.compareToIgnoreCase(ac) == 0) {
							a_acc_code.setSelection(i);
						}
					}
				}
			}
		}
	};

	/**
	 * Overwrites the stock, name and price, and clears the quantity, value, cash and limit; it
	 * neither changes the order-book subscription nor recomputes the value.
	 */
	public void SetParameter(String code, String name, String price) {
		if (a_code != null) {
			a_code.setText(code);
		}
		if (a_name != null) {
			a_name.setText(name);
		}
		if (a_price != null) {
			a_price.setText(price);
		}
		if (a_qty != null) {
			a_qty.setText("");
		}
		if (a_val != null) {
			a_val.setText("0");
		}
		if (a_rcash != null) {
			a_rcash.setText("0");
		}
		a_rem_limit = 0;
		a_real_cash = 0;
	}

	
	/**
	 * Filled by JoinToService in spinner order, so a spinner position indexes straight into this
	 * list.
	 */
	private ArrayList<AccountData> a_account_list = new ArrayList<AccountData>();
    
	final class AccountData {
		String no;
		String type;
		String name;
		String id;
	}
	
	/**
	 * Saves the chosen account number in the application so a_update_account can select it again,
	 * starts that account's portfolio subscription, and then clears the per-account form state and
	 * the holdings rows.
	 */
	private AdapterView.OnItemSelectedListener a_item_click = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
			if (a_acc_name != null) {
				if (pos < a_account_list.size()) {
					a_acc_name.setText(a_account_list.get(pos).name);
					String acc_no = a_account_list.get(pos).no;
					String acc_id = a_account_list.get(pos).id;
					((adMainApplication)getApplication()).acc_code = acc_no;
					new PortfolioCommand(acc_no, acc_id).start();
					ClearAll();
				}
			}
		}

		public void onNothingSelected(AdapterView<?> av) {
		}
	};
}
