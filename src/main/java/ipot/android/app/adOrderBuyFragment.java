/*
 * Buy-order screen: the user picks an account, a stock, a price and a quantity in lots, sees the
 * stock's ten-level order book and the account's portfolio, and sends the order to the main
 * service. onStart runs JoinToService, which waits for the service, loads the accounts and fills
 * the account spinner on the UI thread. Choosing an account starts PortfolioCommand, whose
 * subscription handle a_ID it shares with onStop under the fragment's monitor. Records the service
 * pushes through the a_message callback go to a_message_handler. BroadcastMessage routes each one
 * either to the sorted price ladder a_bodv, redrawn by DisplayData, or to the portfolio rows and
 * the cash and limit figures. Confirming starts SendCommand on its own thread and replaces this
 * fragment with the placed/matched orders fragment.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.List;

public class adOrderBuyFragment extends adBaseOrderFragment {
	/**
	 * Command code passed to RequestCommand by SendCommand to submit the buy order.
	 */
	private final int 					ORDER_BUY				= 0;
	/**
	 * Message codes for CommandHandler; unregister is register plus one, so the two cases in
	 * handleMessage stay distinct.
	 */
	private final static int 			ID_COMMAND_REGISTER_STOCK = 2162689;
	private final static int 			ID_COMMAND_UNREGISTER_STOCK = ID_COMMAND_REGISTER_STOCK + 1;
	/**
	 * Service reference refreshed from the activity by JoinToService, CommandHandler and
	 * SendCommand; it stays null until the activity reports the service ready.
	 */
	private adMainService 				a_main_service;
	private TextView					a_code;
	private TextView					a_name;
	private EditText 					a_price;
	private EditText					a_qty;
	private TextView					a_val;
	private TextView					a_rcash;
	private Spinner						a_acc_code;
	private TextView					a_acc_name;
	/**
	 * Both handlers are bound to the main looper, so their handleMessage runs on the UI thread
	 * whichever thread posts to them.
	 */
	private MessageHandler				a_message_handler		= new MessageHandler(Looper.getMainLooper());
	private CommandHandler				a_command_handler		= new CommandHandler(Looper.getMainLooper());
	/**
	 * Binder callback given to the service for order book and portfolio subscriptions.
	 * MessageCallback is invoked from the service side, so it only hands the list to
	 * a_message_handler. The cast succeeds only when the delivered list is an ArrayList.
	 */
	private adMessageService 			a_message				= new adMessageService.Stub() {
		public void MessageCallback(final List<String> msg) throws RemoteException {
			a_message_handler.PostMessage((ArrayList<String>)msg);
		}
	};
	/**
	 * Set by CommandHandler on a successful registration; a_id -1 means no order book subscription
	 * is held, and unregistering is then skipped.
	 */
	private String						a_stock					= "";
	private	int							a_id					= -1;
	/**
	 * Holds the ten prebuilt order book rows created in onCreateView; DisplayData writes straight
	 * into their TextViews.
	 */
	private OBookAdapter				a_obook_adapter			= new OBookAdapter();
	/**
	 * Posted with runOnUiThread after DisplayData or AddOrderBook, so the list view refreshes on
	 * the UI thread.
	 */
	private	Runnable					a_update_adapter = new Runnable() {
		public	void	run() {
			a_obook_adapter.notifyDataSetChanged();
		}
	};
	// Order book data structure for 10 bid and offer list
	private final int 					BID_CMD					= 0;
	private final int 					OFFER_CMD				= 1;
	/**
	 * Reference prices DisplayData compares against: text colour depends on whether a level is
	 * above, below or equal to a_prevp, and backgrounds are set only inside a_lowestp..a_highestp
	 * or, for volume cells, at a_lastp.
	 */
	private int							a_lastp					= 0;
	private	int							a_prevp					= 0;
	private int							a_highestp				= 0;
	private int							a_lowestp				= 0;
	/**
	 * Price ladder kept in ascending price order by AddOrUpdateData. An entry carries volume on
	 * one side only, because each update zeroes the opposite side.
	 */
	private	ArrayList<adBidOfferData>	a_bodv					= new ArrayList<adBidOfferData>();
	/**
	 * Single click listener for every clickable view on the screen, dispatched on view id. It does
	 * nothing while GetFragmentID returns -1, because the confirm path needs that id as the
	 * container to replace.
	 */
	private View.OnClickListener		a_click		= new	View.OnClickListener() {
		public	void	onClick(final View v) {
			final int fid = GetFragmentID();
			if (fid == -1) {
				return;
			}
			switch (v.getId()) {
			// Tapping a bid or offer price cell in the order book copies that price into the price
			// field.
			case R.id.TV_OBL_OPRICE:
			case R.id.TV_OBL_BPRICE:
				GetStockPrice(v);
				break;
			case R.id.TV_OBL_CODE:
			case R.id.TV_OBL_NAME:
				// Tapping the code or name opens the system search; the chosen stock comes back
				// through InitIntent.
				getActivity().startSearch(null, false, null, false);
				break;
			// Each portfolio row view is given this id in PortfolioList, so the clicked row itself
			// arrives as v.
			case ID_PORTFOLIO_LIST:
				adOrderBuyFragment.this.SetStockFromPortfolio(v);
				break;
			case R.id.IB_OBL_ALL_CASH:
				CalculateAllCash();
				break;
			case R.id.IB_OBL_ALL_LIMIT:
				CalculateAllLimit();
				break;
			// Asks for confirmation. On Yes it starts SendCommand and replaces this fragment in
			// container fid with the placed/matched orders fragment. The transaction goes on the
			// back stack, so Back returns to this form.
			case R.id.IB_OBL_CONFIRM:
				final	String	code = a_code.getText().toString().trim();
		 		final	AlertDialog.Builder	adb = new AlertDialog.Builder(getActivity());
		 		adb.setMessage("Are you sure to buy (" + code + ")?");
		 		adb.setCancelable(false);
		 		adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		 			public	void	onClick(final DialogInterface di, final int id) {
		 				new SendCommand().start();
		 				final	adOrderPlacedMatchedFragment opmf = new adOrderPlacedMatchedFragment();
		 				if (opmf != null) {
		 					opmf.SetFragmentID(fid);
		 					final	FragmentTransaction	ft = getFragmentManager().beginTransaction();
		 					ft.replace(fid, opmf);
		 					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		 					ft.addToBackStack(null);
		 					ft.commit();
		 				}
		 			}
		 		});
		 		adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
		 			public	void	onClick(final DialogInterface di, final int id) {
		 				di.cancel();
		 			}
		 		});
		 		final	AlertDialog	ad = adb.create();
		 		ad.show();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Set by SetParameter. While false, each order book snapshot in InitData overwrites the price
	 * field with the best bid. While true, one snapshot is let through without that overwrite and
	 * the flag is cleared.
	 */
	private boolean						a_iprice				= false;
	/**
	 * Recomputes the order value on any key event in the price or quantity field. The listener
	 * runs before the view handles the key, and it returns false so the EditText still processes
	 * it.
	 */
	private View.OnKeyListener			a_key					= new View.OnKeyListener() {
		public	boolean	onKey(final View v, final int c, final KeyEvent ke) {
			if (v == a_price || v == a_qty) {
				CalculateValue();
			}
			// Enter in the quantity field drops focus, which makes a_focus regroup the digits.
			if (v == a_qty && c == KeyEvent.KEYCODE_ENTER) {
				a_qty.clearFocus();
			}
			return	false;
		}
	};
	/**
	 * On gaining focus, strips the grouping commas and selects the whole text so typing replaces
	 * it. On losing focus, shows the number grouped again. Every reader of these fields removes
	 * commas before parsing, so either form parses the same.
	 */
	private View.OnFocusChangeListener	a_focus					= new View.OnFocusChangeListener() {
		public	void	onFocusChange(final View v, final boolean f) {
			if (v == a_price) {
				String	s = a_price.getText().toString().trim().replaceAll(",", "");
				if (f) {
					a_price.setText(s);
					a_price.setSelection(0, s.length());
				} else {
					a_price.setText(adGlobal.format_text.DigitGrouping(s, 0, false, false));
				}
			} else if (v == a_qty) {
				String	s = a_qty.getText().toString().trim().replaceAll(",", "");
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
	 * Filled by JoinToService on a background thread; read by a_update_account and a_item_click on
	 * the UI thread and by SendCommand to look up the account id.
	 */
	private ArrayList<AccountData>		a_account_list			= new ArrayList<AccountData>();
	/**
	 * Shows the selected account's name and stores its number in the application's acc_code, so a
	 * later a_update_account preselects it. It then requests that account's portfolio off the UI
	 * thread and clears the form. A position past the list end is ignored.
	 */
	private AdapterView.OnItemSelectedListener	a_item_click	= new	AdapterView.OnItemSelectedListener() {
		public	void	onItemSelected(final AdapterView<?> av, final View v, final int pos, final long id)
		{
			if (a_acc_name == null || pos >= a_account_list.size()) {
				return;
			}
			a_acc_name.setText(a_account_list.get(pos).name);
			String	acc_no = a_account_list.get(pos).no;
			String	acc_id = a_account_list.get(pos).id;
			((adMainApplication)getActivity().getApplication()).acc_code = acc_no;
			new PortfolioCommand(acc_no, acc_id).start();
			ClearAll();
		}
		public	void	onNothingSelected(final AdapterView<?> av)
		{
		}
	};
	/**
	 * Rebuilds the spinner from the account numbers and shows the first account's name. With more
	 * than one account, it selects the entry matching the remembered acc_code, which fires
	 * a_item_click for that account.
	 */
	private Runnable					a_update_account		= new Runnable() {
		public	void	run()
		{
			final	int	sz = a_account_list.size();
			String[]	s = new String[sz];
			for (int i = 0; i < sz; i++) {
				s[i] = a_account_list.get(i).no;
			}
			ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, s);
			aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			if (a_acc_code != null) {
				a_acc_code.setAdapter(aa);
				a_acc_code.setOnItemSelectedListener(a_item_click);
			}
			if (a_acc_name != null && sz > 0) {
				a_acc_name.setText(a_account_list.get(0).name);
			}
			if (sz > 1) {
				String	acc_code = ((adMainApplication)getActivity().getApplication()).acc_code;
				// Skipped when no account number has been remembered yet.
				if (acc_code.compareToIgnoreCase("") != 0) {
					for (int i = 0; i < sz; i++) {
						String	ac = a_account_list.get(i).no;
						if (acc_code.compareToIgnoreCase(ac) == 0) {
							a_acc_code.setSelection(i);
						}
					}
				}
			}
		}
	};
	/**
	 * Command code for the portfolio subscription requested by PortfolioCommand.
	 */
	private final int					PORTFOLIO				= 9;
	/**
	 * Handle of the current portfolio subscription, 0 meaning none. It is only read or written
	 * while holding the fragment's monitor, in PortfolioCommand and onStop.
	 */
	private int							a_ID					= 0;
	/**
	 * Account whose portfolio stock records PortfolioStock accepts; records for any other account
	 * number are dropped.
	 */
	private String						a_acc_no				= "";
	/**
	 * Cash balance and remaining limit from the last cash record, used to size the quantity in
	 * CalculateAllCash and CalculateAllLimit. ClearAll and SetParameter reset both to 0.
	 */
	private	long						a_real_cash				= 0;
	private long						a_rem_limit				= 0;
	private final static int			ID_PORTFOLIO_LIST		= 2162704;
	private Runnable					a_update_portfolio		= new Runnable() {
		public	void	run() {
			a_portfolio_adapter.notifyDataSetChanged();
		}
	};
	private PortfolioAdapter			a_portfolio_adapter;
	
	/**
	 * One account as returned by GetAccountList: fields 0 to 3 hold number, type, name and id, in
	 * that order.
	 */
	final class AccountData {
		String	name;
		String	no;
		String	type;
		String	id;
	}
	
	/**
	 * Only creates the portfolio adapter. Row views are inflated later, when records arrive, so
	 * construction needs no activity.
	 */
	public	adOrderBuyFragment() {
		super();
		a_portfolio_adapter = new PortfolioAdapter();
	}
	
	/**
	 * v is a clicked portfolio row. The stock code and its available lots are copied into the
	 * form. HandleRegisterStock clears the quantity, so the available amount must be written after
	 * it.
	 */
	private void SetStockFromPortfolio(final View v) {
		TextView tv = (TextView)v.findViewById(R.id.TV_PL_STOCK);
		String	s;
		if (tv != null) {
			s = tv.getText().toString().trim();
			if (a_code != null) {
				a_code.setText(s);
				HandleRegisterStock(s);
			}
			if (a_name != null) {
				a_name.setText(((adBaseActivity)getActivity()).GetStockName(s));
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
	 * The clicked order book price text goes into the price field unchanged, and the order value
	 * is recomputed.
	 */
	private void GetStockPrice(final View v) {
		final	String	p = ((TextView)v).getText().toString().trim();
		if (a_price != null) {
			a_price.setText(p);
			CalculateValue();
		}
	}
	
	/**
	 * Quantity in whole lots that the real cash can pay for: cash / LOT / price with integer
	 * division, so it rounds down. With LOT = 100 and price 250, cash 1,000,000 gives 1,000,000 /
	 * 100 = 10,000, then / 250 = 40 lots. A decimal price is truncated. An unparsable price, zero
	 * cash or a result of 0 leaves the quantity field unchanged.
	 */
	private void CalculateAllCash() {
		long	price = 0;
		long	qty = 0;
		if (a_price != null) {
			String	p = a_price.getText().toString().trim().replaceAll(",", "");
			try {
				price = (long)Double.parseDouble(p);
			} catch(Exception e) {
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
	 * Same sizing as CalculateAllCash, but divides the remaining limit; for example, a limit of
	 * 510,000 with LOT = 100 at price 250 gives 5,100 / 250 = 20 lots.
	 */
	private void CalculateAllLimit() {
		long	price = 0;
		long	qty = 0;
		if (a_price != null) {
			String	p = a_price.getText().toString().trim().replaceAll(",", "");
			try {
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
	 * Inflates the form, the account stub, tab bar and menu bar, and wires the listeners. The view
	 * fields are null until this runs, which is why the other methods test them before use.
	 */
	public	View onCreateView(final LayoutInflater li, final ViewGroup vg, final Bundle b) {
		final View v1 = LayoutInflater.from(getActivity()).inflate(R.layout.order_buy_layout_v2, null);
		final ViewStub vs = (ViewStub)v1.findViewById(R.id.VS_OBL_ACCOUNT);
		final View v2 = vs.inflate();
		a_acc_name = (TextView)v2.findViewById(R.id.TV_AMB_ACC_NAME);
		a_acc_code = (Spinner)v2.findViewById(R.id.S_AMB_ACC_CODE);
		InitTabBar(v1, R.id.VS_OBL_TAB_BAR);
		InitMenuBar(v1, R.id.VS_OBL_DEFAULT_MENU);
		SetTabBackground(35651604);
		ImageButton ib = (ImageButton)v1.findViewById(R.id.IB_OBL_CONFIRM);
		if (ib != null) {
			ib.setOnClickListener(a_click);
		}
		ib = (ImageButton)v1.findViewById(R.id.IB_OBL_ALL_CASH);
		if (ib != null) {
			ib.setOnClickListener(a_click);
		}
		ib = (ImageButton)v1.findViewById(R.id.IB_OBL_ALL_LIMIT);
		if (ib != null) {
			ib.setOnClickListener(a_click);
		}
		a_code = (TextView)v1.findViewById(R.id.TV_OBL_CODE);
		if (a_code  != null) {
			a_code.setOnClickListener(a_click);
		}
		a_name = (TextView)v1.findViewById(R.id.TV_OBL_NAME);
		if (a_name != null) {
			a_name.setOnClickListener(a_click);
		}
		a_price = (EditText)v1.findViewById(R.id.TV_OBL_PRICE);
		if (a_price != null) {
			a_price.setOnKeyListener(a_key);
			a_price.setOnFocusChangeListener(a_focus);
			a_price.setText("");
		}
		a_qty = (EditText)v1.findViewById(R.id.TV_OBL_QTY);
		if (a_qty != null) {
			a_qty.setOnKeyListener(a_key);
			a_qty.setOnFocusChangeListener(a_focus);
			a_qty.setText("");
		}
		a_val = (TextView)v1.findViewById(R.id.TV_OBL_VAL);
		if (a_val != null) {
			a_val.setText("0");
		}
		a_rcash = (TextView)v1.findViewById(R.id.TV_OBL_CASH);
		if (a_rcash != null) {
			a_rcash.setText("0");
		}
		final ListView lv = (ListView)v1.findViewById(R.id.LV_OBL_ORDER_BOOK);
		if (lv != null) {
			lv.setAdapter(a_obook_adapter);
		}
		// DisplayData reads rows 0 to 9 of the order book adapter by index, so at least ten rows
		// must exist before the first order book record is drawn.
		for (int i = 0; i < 10; i++) {
			a_obook_adapter.AddOrderBook(a_obook_adapter.new OBookList());
		}
		ListView lv1 = (ListView)v1.findViewById(R.id.LV_OBL_PORTFOLIO);
		if (lv1 != null) {
			lv1.setAdapter(a_portfolio_adapter);
		}
		CalculateValue();
		return	v1;
	}
	
	/**
	 * Handles a search result. It reads the first row of the suggestion cursor: text 1 is the
	 * stock code and text 2 its name. If the search carried an FID in its app data and it differs
	 * from this fragment's id, the result is ignored, so another fragment's search does not fill
	 * this form.
	 */
	public	void	InitIntent(final Intent i) {
		final Uri u = i.getData();
		if (u != null) {
			final Cursor c = getActivity().managedQuery(u, null, null, null, null);
			if (c != null) {
				c.moveToFirst();
				final int ci = c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
				final int ni = c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2);
				final String	code = c.getString(ci).toString().trim();
				final String	name = c.getString(ni).toString().trim();
				final Bundle b = i.getBundleExtra(SearchManager.APP_DATA);
				if (b != null) {
					int	fid = b.getInt("FID");
					if (fid != GetFragmentID()) {
						return;
					}
				}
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
	 * Order value = price × quantity × LOT, since the quantity is entered in lots. With LOT = 100,
	 * price 250 and quantity 40, the value is 250 × 40 × 100 = 1,000,000. An empty or unparsable
	 * field counts as 0.
	 */
	private void	CalculateValue() {
		long	price = 0;
		long	qty = 0;
		if (a_price != null) {
			try {
				price = (long)Double.parseDouble(a_price.getText().toString().trim().replaceAll(",", ""));
			} catch (Exception e) {
			}
		}
		if (a_qty != null) {
			try {
				qty = (long)Double.parseDouble(a_qty.getText().toString().trim().replaceAll(",", ""));
			} catch (Exception e) {
			}
		}
		long val = (price * qty) * adGlobal.LOT;
		if (a_val != null) {
			String	s = adGlobal.format_text.DigitGrouping(String.valueOf(val), 0, false, false);
			a_val.setText(s);
		}
	}
	
	/**
	 * Each start launches a new JoinToService thread, which reloads the accounts.
	 */
	public	void	onStart() {
		super.onStart();
		new JoinToService().start();
	}
	
	/**
	 * Drops the portfolio subscription under the same monitor PortfolioCommand uses. Resetting
	 * a_ID to 0 keeps a later PortfolioCommand from removing it a second time.
	 */
	public	void	onStop() {
		super.onStop();
		synchronized (this) {
			if (a_ID != 0 && a_main_service != null) {
				try {
					a_main_service.RemoveCommand(a_ID);
				} catch (RemoteException e) {
				}
				a_ID = 0;
			}
		}
	}
	
	/**
	 * Called whenever a new stock is put into the form; it resets the price, quantity and value
	 * fields.
	 */
	private void	HandleRegisterStock(final String stock) {
		ClearValue();
	}
	
	private void	ClearValue() {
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
	
	/**
	 * Runs service calls on the main looper. Each message first refreshes a_main_service from the
	 * activity and is dropped while the service is not ready or the user is not logged in. Any
	 * exception from the service is ignored.
	 */
	private class	CommandHandler extends Handler {
		public	CommandHandler(final Looper l) {
			super(l);
		}
		
		public	void	handleMessage(final Message msg) {
			if (((adBaseActivity)getActivity()).GetServiceStatus()) {
				a_main_service = ((adBaseActivity)getActivity()).GetMainService();
			} else {
				return;
			}
			switch (msg.what) {
			case ID_COMMAND_REGISTER_STOCK:
				try {
					if (a_main_service != null && a_main_service.GetUserLoginStatus()) {
						// The code is kept trimmed in a_stock, while the service receives the text
						// as it was posted.
						a_stock = msg.obj.toString().trim();
						a_id = a_main_service.RegisterOrderBookMessage(a_message, msg.obj.toString());
					}
				} catch (Exception e) {
					
				}
				break;
			case ID_COMMAND_UNREGISTER_STOCK:
				try {
					if (a_main_service != null && a_main_service.GetUserLoginStatus()) {
						if (a_id != -1) {
							a_main_service.UnRegisterOrderBookMessage(a_id);
						}
					}
				} catch (Exception e) {
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
		
		public	void	RegisterStock(final String s) {
			sendMessage(obtainMessage(ID_COMMAND_REGISTER_STOCK, s));
		}
		
		public	void	UnRegisterStock(final String s) {
			sendMessage(obtainMessage(ID_COMMAND_UNREGISTER_STOCK, s));
		}
	}
	
	@Override
	protected void	BroadcastMessage(final ArrayList<String> al) {
		if (al.size() < 3) {
			return;
		}
		switch (al.get(0).charAt(0)) {
		case 'C':
			switch (al.get(adOrderBookRecord.SUB_CMD).toString().charAt(0)) {
			case 'I':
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
				break;
			}
			break;
		case 'd':
			PortfolioStock(al);
			break;
		case 'e':
			PortfolioCash(al);
			break;
		}
	}
	
	/**
	 * Applies a full order book snapshot. Field DATA must be "B", followed by bid levels, then an
	 * "S" marker and offer levels. Each level spans five fields starting right after its marker or
	 * the previous level, with the price second and the volume fourth. With "B" at index 10, the
	 * first bid price is at 12 and its volume at 14, and the next level starts at 16. The price
	 * after each marker is taken as the best bid or best offer.
	 */
	private void	InitData(final ArrayList<String> al) {
		int	size = al.size();
		boolean	flag = true;
		int		bbp = 0, bop = 0;
		long	vol = 0;
		int		price = 0;
		
		if (size < adOrderBookInitRecord.LENGTH || al.get(adOrderBookInitRecord.DATA).compareTo("B") != 0) {
			return;
		}
		try {
			bbp = Integer.parseInt(al.get(adOrderBookInitRecord.DATA + 2));
		} catch (Exception e) {
		}
		// The loop's own i++ plus the i += 4 below moves i one whole level of five fields; after
		// "S" only the loop step applies, so i lands on the first offer level.
		for (int i = adOrderBookInitRecord.DATA + 1; i < size; i++) {
			if (al.get(i).compareTo("S") == 0) {
				// Start of offer list
				try {
					bop = (int)Float.parseFloat(al.get(i + 2));
				} catch (Exception e) {
				}
				flag = false;
			} else {
				try {
					price = (int)Float.parseFloat(al.get(i + 1));
					// Volumes arrive in shares and are stored in lots, so with LOT = 100 a volume
					// of 250,000 becomes 2,500.
					vol = (long)Double.parseDouble(al.get(i + 3)) / adGlobal.LOT;
				} catch (Exception e) {
				}
				i += 4;
				if (flag) { // This is bid list
					AddOrUpdateData(BID_CMD, price, vol);
				} else {
					AddOrUpdateData(OFFER_CMD, price, vol);
				}
				// Stops when too few fields remain for another full level.
				if (i + 4 > size) {
					break;
				}
			}
		}
		// One snapshot right after SetParameter keeps the caller's price; every other snapshot
		// puts the best bid into the price field.
		if (a_iprice) {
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
	 * Applies one incremental bid or offer: the changed level is written on the side given by cmd,
	 * then the best bid and best offer levels from the same record are written again, and the book
	 * is redrawn. All parsing sits in one try block, so a single bad field discards the whole
	 * update.
	 */
	private void	OrderData(final ArrayList<String> al, final int cmd) {
		int		price, bbp, bop;
		long	vol, bbv, bov;
		
		if (al.size() < adOrderBookOrderRecord.LENGTH) {
			return;
		}
		try {
			price = (int)Float.parseFloat(al.get(adOrderBookOrderRecord.PRICE));
			vol = (long)Double.parseDouble(al.get(adOrderBookOrderRecord.LEFT)) / adGlobal.LOT;
			bbp = (int)Float.parseFloat(al.get(adOrderBookOrderRecord.BEST_BID_PRICE));
			bbv = (long)Double.parseDouble(al.get(adOrderBookOrderRecord.BEST_BID_VOL)) / adGlobal.LOT;
			bop = (int)Float.parseFloat(al.get(adOrderBookOrderRecord.BEST_OFFER_PRICE));
			bov = (long)Double.parseDouble(al.get(adOrderBookOrderRecord.BEST_OFFER_VOL)) / adGlobal.LOT;
			AddOrUpdateData(cmd, price, vol);
			AddOrUpdateData(BID_CMD, bbp, bbv);
			AddOrUpdateData(OFFER_CMD, bop, bov);
			DisplayData(bbp, bop);
		} catch (Exception e) {
		}
	}
	
	/**
	 * A trade record only refreshes the best bid and best offer levels. Values that fail to parse
	 * stay 0 and are still written and displayed.
	 */
	private void	TradeData(final ArrayList<String> al) {
		int		bbp, bop;
		long	bbv, bov;
		
		if (al.size() < adOrderBookOrderRecord.LENGTH) {
			return;
		}
		bbp = bop = 0;
		bbv = bov = 0;
		try {
			bbp = (int)Float.parseFloat(al.get(adOrderBookTradeRecord.BEST_BID_PRICE));
			bbv = (long)Double.parseDouble(al.get(adOrderBookTradeRecord.BEST_BID_VOL)) / adGlobal.LOT;
			bop = (int)Float.parseFloat(al.get(adOrderBookTradeRecord.BEST_OFFER_PRICE));
			bov = (long)Double.parseDouble(al.get(adOrderBookTradeRecord.BEST_OFFER_VOL)) / adGlobal.LOT;
		} catch (Exception e) {
		}
		AddOrUpdateData(BID_CMD, bbp, bbv);
		AddOrUpdateData(OFFER_CMD, bop, bov);
		DisplayData(bbp, bop);
	}
	
	/**
	 * Keeps a_bodv sorted ascending by price. A matching price is overwritten in place, setting
	 * the given side's volume and zeroing the other. Otherwise the new level is inserted before
	 * the first higher price, or appended after the last entry. With prices 100, 105, 110, a bid
	 * at 107 is inserted at index 2. A volume of 0 keeps the level in the ladder; DisplayData
	 * skips it.
	 */
	private void	AddOrUpdateData(final int cmd, final int price, final long vol) {
		// Locate the price index
		adBidOfferData	nbod = new adBidOfferData();
		adBidOfferData	ebod = new adBidOfferData();
		if (a_bodv.size() != 0) {
			for (int i = 0; i < a_bodv.size(); i++) {
				ebod = a_bodv.get(i);
				if (ebod.price == price) { // Found matching price
					switch (cmd) {
					case BID_CMD: // Bid command
						ebod.price = price;
						ebod.bid_vol = vol;
						ebod.offer_vol = 0;
						break;
					case OFFER_CMD: // offer command
						ebod.price = price;
						ebod.bid_vol = 0;
						ebod.offer_vol = vol;
						break;
					default:
						break;
					}
					a_bodv.set(i, ebod);
					return;
				}
				if (ebod.price > price) { // not found, new price
					switch (cmd) {
					case BID_CMD:
						nbod.price = price;
						nbod.bid_vol = vol;
						nbod.offer_vol = 0;
						break;
					case OFFER_CMD: // offer command
						nbod.price = price;
						nbod.bid_vol = 0;
						nbod.offer_vol = vol;
						break;
					default:
						break;
					}
					a_bodv.add(i, nbod);
					return;
				}
				if (i == (a_bodv.size() - 1)) {
					switch (cmd) {
					case BID_CMD:
						nbod.price = price;
						nbod.bid_vol = vol;
						nbod.offer_vol = 0;
						break;
					case OFFER_CMD: // offer command
						nbod.price = price;
						nbod.bid_vol = 0;
						nbod.offer_vol = vol;
						break;
					default:
						break;
					}
					a_bodv.add(nbod);
					return;
				}
			}
		} else {
			switch (cmd) {
			case BID_CMD:
				nbod.price = price;
				nbod.bid_vol = vol;
				nbod.offer_vol = 0;
				break;
			case OFFER_CMD: // offer command
				nbod.price = price;
				nbod.bid_vol = 0;
				nbod.offer_vol = vol;
				break;
			default:
				break;
			}
			a_bodv.add(nbod);
		}
	}
	
	/**
	 * Draws ten bid rows and ten offer rows around the best prices. Bids are read from the best
	 * bid index downward, so prices fall row by row; offers are read from the best offer index
	 * upward. Take bids 100 (5 lots), 105 (0 lots) and 110 (3 lots), and offers 115 and 120, with
	 * bbp 110 and bop 115. Row 0 shows bid 110; 105 is skipped without using a row; row 1 shows
	 * 100; rows 2 to 9 are blanked. On the offer side, rows 0 and 1 show 115 and 120.
	 */
	private void	DisplayData(final int bbp, final int bop) {
		adBidOfferData	bod = new adBidOfferData();
		int				ibbp = -1, ibop = -1, ir, itr, sz;
		
		sz = a_bodv.size();
		// A price equal to both bbp and bop is taken as both indices.
		for (int i = 0; i < sz; i++) {
			bod = a_bodv.get(i);
			if (bod != null) {
				if (bod.price == bbp) {
					ibbp = i;
				}
				if (bod.price == bop) {
					ibop = i;
				}
			}
		}
		ir = itr = 0;
		while (ir < 10) {
			// A row whose volume or price view is missing is passed over, but the ladder index
			// still moves, so that level is not drawn anywhere.
			TextView bv = ((OBookAdapter.OBookList)a_obook_adapter.al.get(ir)).bvol;
			if (bv == null) {
				++ir;
				--ibbp;
				continue;
			}
			TextView bp = ((OBookAdapter.OBookList)a_obook_adapter.al.get(ir)).bprice;
			if (bp == null) {
				++ir;
				--ibbp;
				continue;
			}
			// A row gets bid data only when the best bid was found, is positive and the index is
			// still inside the ladder; otherwise it is blanked below.
			if (ibbp > -1 && bbp > 0 && (ibbp < a_bodv.size())) {
				bod = a_bodv.get(ibbp);
				if (bod != null && bod.bid_vol > 0) {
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
					++itr;
					++ir;
					--ibbp;
					continue;
				}
				// Skip empty entries and retry this row with the next price
				--ibbp;
				continue;
			}
			// A row with no bid level left is cleared to empty text with a fixed background, so
			// values from an earlier draw do not stay on screen.
			bv.setTextColor(-3958421);
			bv.setText("");
			bv.setBackgroundColor(-16777216);
			bp.setTextColor(-870393);
			bp.setText("");
			bp.setBackgroundColor(-16777216);	
			++itr;
			++ir;
			--ibbp;
		}
		ir = itr = 0;
		while (ir < 10) {
			TextView op = ((OBookAdapter.OBookList)a_obook_adapter.al.get(ir)).oprice;
			if (op == null) {
				++ir;
				++ibop;
				continue;
			}
			TextView ov = ((OBookAdapter.OBookList)a_obook_adapter.al.get(ir)).ovol;
			if (ov == null) {
				++ir;
				++ibop;
				continue;
			}
			// Same walk for offers. When the index passes the ladder end or bop is not positive,
			// the rest of the rows are cleared.
			if (bop > 0 && (ibop < a_bodv.size())) {
				bod = a_bodv.get(ibop);
				if (bod != null && bod.offer_vol > 0) {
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
					++itr;
					++ir;
					++ibop;
					continue;
				}
				// Skip empty entries and retry this row with the next price
				++ibop;
				continue;
			}
			ov.setTextColor(-3958421);
			ov.setText("");
			ov.setBackgroundColor(-16777216);
			op.setTextColor(-870393);
			op.setText("");
			op.setBackgroundColor(-16777216);
			++itr;
			++ir;
			++ibop;
		}
		// All TextViews were changed in place, so only the adapter refresh is posted to the UI
		// thread.
		getActivity().runOnUiThread(a_update_adapter);
	}
	
	/**
	 * Waits for the activity's service, checking once a second. It gives up early if the activity
	 * is gone or the application's exit flag is set, and stops waiting after 121 checks (about two
	 * minutes). Once the service is found and the PIN status is true, it reloads the account list
	 * and posts a_update_account to the UI thread. Any exception ends the thread without loading
	 * accounts.
	 */
	private class	JoinToService extends Thread {
		public	void	run() {
			int	count = 0;
			final adBaseActivity act = (adBaseActivity)getActivity();
			if (act == null) {
				return;
			}
			while (!act.GetServiceStatus()) {
				if (getActivity() == null || ((adMainApplication)act.getApplication()).exit_flag) {
					return;
				}
				if (count > 120) {
					break;
				}
				try {
					sleep(1000);
					count++;
				} catch (Exception e) {
				}
			}
			a_main_service = act.GetMainService();
			if (a_main_service != null) {
				try {
					act.GetNewShareLot();
					if (a_main_service.GetUserPinStatus()) {
						int total = a_main_service.GetTotalUserAccount();
						ArrayList<String>	al = new ArrayList<String>();
						a_account_list.clear();
						for (int i = 0; i < total; i++) {
							al.clear();
							// Each call returns a fresh list, so the al.clear() above only empties
							// the previous list.
							al = (ArrayList<String>)a_main_service.GetAccountList(i);
							AccountData	ac = new AccountData();
							ac.no = al.get(0).toString().trim();
							ac.type = al.get(1).toString().trim();
							ac.name = al.get(2).toString().trim();
							ac.id = al.get(3).toString().trim();
							a_account_list.add(ac);
						}
						act.runOnUiThread(a_update_account);
					} 
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Adapter over prebuilt rows. getView returns the row's own view and ignores the recycled one,
	 * so DisplayData's direct writes to the row TextViews are what the list shows.
	 */
	private class	OBookAdapter extends BaseAdapter {
		private ArrayList<OBookList>	al = new ArrayList<OBookList>();
		
		public int getCount() {
			return	al.size();
		}
		public Object getItem(final int pos) {
			return null;
		}
		public long getItemId(final int pos) {
			return 0;
		}
		public View getView(final int pos, final View v, final ViewGroup vg) {
			return	al.get(pos).GetView();
		}
		/**
		 * One order book row inflated at construction. Its bid and offer price cells use a_click,
		 * which copies the tapped price into the form.
		 */
		private class	OBookList
		{
			private View		v;
			private TextView	bvol;
			private TextView	bprice;
			private TextView	oprice;
			private TextView	ovol;
			
			OBookList() {
				v = LayoutInflater.from(getActivity()).inflate(R.layout.order_book_list_v2, null); 
				bvol = (TextView)v.findViewById(R.id.TV_OBL_BVOL);
				bprice = (TextView)v.findViewById(R.id.TV_OBL_BPRICE);
				bprice.setOnClickListener(a_click);
				oprice = (TextView)v.findViewById(R.id.TV_OBL_OPRICE);
				oprice.setOnClickListener(a_click);
				ovol = (TextView)v.findViewById(R.id.TV_OBL_OVOL);
			}
			
			private View GetView() { return v; } 
		}
		
		/**
		 * Posts a refresh to the UI thread after each added row.
		 */
		private void	AddOrderBook(final OBookList obl) {
			al.add(obl);
			getActivity().runOnUiThread(a_update_adapter);
		}
	}
	
	/**
	 * One price level in the ladder; volumes are in lots, and only one side is non-zero after
	 * AddOrUpdateData.
	 */
	private class	adBidOfferData
	{
		int		price;
		long	bid_vol;
		long	offer_vol;
	}
	
	/**
	 * Reads the real cash balance with its sign flipped before storing it, so "-1500000" becomes
	 * 1,500,000. The remaining limit is stored as sent. A parse failure keeps the earlier values,
	 * which are then displayed.
	 */
	private void PortfolioCash(final ArrayList<String> al) {
		if (al.size() < adPortfolioCashRecord.LENGTH) {
			return;
		}
		try {
			a_real_cash = ((long)Double.parseDouble(al.get(adPortfolioCashRecord.REAL_CASH_BALANCE))) * -1;
			a_rem_limit = (long)Double.parseDouble(al.get(adPortfolioCashRecord.REMAINING_LIMIT)); 
		} catch (Exception e) {
		}
		if (a_rcash != null) {
			a_rcash.setText(adGlobal.format_text.DigitGrouping(String.valueOf(a_real_cash), 0, false, false));
		}
	}
	
	/**
	 * Updates or adds the portfolio row for one stock of the selected account. Records for another
	 * account, or with an empty account, are dropped. Counts become whole lots by integer
	 * division; open buys are ordered minus done, so with LOT = 100, 1,000 ordered and 400 done
	 * give 10 - 4 = 6 lots. The available amount is also in lots, matching the lot quantity
	 * SetStockFromPortfolio copies into the form.
	 */
	private void PortfolioStock(final ArrayList<String> al) {
		String	potgl, stock, avg;
		int		avbl = 0, bop = 0, sop = 0, clr, bo, bd, so, sd;
		long	pgl;
		
		if (al.size() < adPortfolioStockRecord.LENGTH) {
			return;
		}
		String	accno = al.get(adPortfolioStockRecord.ACCOUNT_NO).trim();
		if (accno.compareToIgnoreCase("") == 0) {
			return;
		}
		if (accno.compareToIgnoreCase(a_acc_no) != 0) {
			return;
		}
		stock = al.get(adPortfolioStockRecord.SEC).trim();
		avg = al.get(adPortfolioStockRecord.AVERAGE);
		potgl = al.get(adPortfolioStockRecord.GAIN_LOSS);
		try {
			avbl = Integer.parseInt(al.get(adPortfolioStockRecord.AVAILABLE)) / adGlobal.LOT; 
			bo = Integer.parseInt(al.get(adPortfolioStockRecord.BUY_ORDER)) / adGlobal.LOT;
			bd = Integer.parseInt(al.get(adPortfolioStockRecord.BUY_DONE)) / adGlobal.LOT;
			bop = bo - bd;
			so = Integer.parseInt(al.get(adPortfolioStockRecord.SELL_ORDER)) / adGlobal.LOT;
			sd = Integer.parseInt(al.get(adPortfolioStockRecord.SELL_DONE)) / adGlobal.LOT;
			sop = so - sd;
		} catch (Exception e) {
		}
		// Colour follows the sign of the potential gain or loss: one value for positive, one for
		// negative, and the default for zero.
		clr = -870393;
		pgl = (long)Double.parseDouble(potgl);
		if (pgl > 0) {
			clr = -12995254;
		} else if (pgl < 0) {
			clr = -1048536;
		}
		if (a_portfolio_adapter.getCount() >= 0) {
			// Rows are matched to the record by stock code, ignoring case; a match is updated in
			// place, and with no match a new row is appended.
			for (int i = 0; i < a_portfolio_adapter.getCount(); i++) {
				String	s = a_portfolio_adapter.al.get(i).stock.getText().toString().trim();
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
			PortfolioAdapter.PortfolioList pl = a_portfolio_adapter.new PortfolioList();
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
			PortfolioAdapter.PortfolioList pl = a_portfolio_adapter.new PortfolioList();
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
	 * Switches the portfolio subscription to another account, holding the fragment's monitor. It
	 * removes the old subscription, sets a_acc_no before the new request so records for the new
	 * account are accepted, and stores the new handle. The records arrive through a_message.
	 */
	private class	PortfolioCommand extends Thread {
		private String	no;
		private String	id;
		PortfolioCommand(final String n, final String i) {
			no = n;
			id = i;
		}
		
		public void run() {
			ArrayList<String>	al = new ArrayList<String>();
			al.add(0, no);
			al.add(1, id);
			synchronized (adOrderBuyFragment.this) {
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
	}
	
	/**
	 * Same prebuilt-row pattern as OBookAdapter, with rows added as portfolio records arrive and
	 * removed all at once by CleanUp.
	 */
	private class	PortfolioAdapter extends BaseAdapter {
		private ArrayList<PortfolioList>	al = new ArrayList<PortfolioList>();
		
		public int getCount() {
			return	al.size();
		}
		public Object getItem(final int pos) {
			return null;
		}
		public long getItemId(final int pos) {
			return 0;
		}
		public View getView(final int pos, final View v, final ViewGroup vg) {
			return	al.get(pos).GetView();
		}
		
		/**
		 * One portfolio row. The whole row view is clickable with id ID_PORTFOLIO_LIST, so a_click
		 * passes the row to SetStockFromPortfolio, which reads its stock and available cells.
		 */
		private class	PortfolioList
		{
			private View		v;
			private TextView	stock;
			private TextView	avg;
			private TextView	available;
			private TextView	bopen;
			private TextView	sopen;
			private TextView	potgl;
			
			PortfolioList() {
				v = LayoutInflater.from(getActivity()).inflate(R.layout.portfolio_list_v2, null);
				v.setOnClickListener(a_click);
				v.setId(ID_PORTFOLIO_LIST);
				stock = (TextView)v.findViewById(R.id.TV_PL_STOCK);
				avg = (TextView)v.findViewById(R.id.TV_PL_AVERAGE);
				available = (TextView)v.findViewById(R.id.TV_PL_AVAILABLE);
				bopen = (TextView)v.findViewById(R.id.TV_PL_BUY_OPEN);
				sopen = (TextView)v.findViewById(R.id.TV_PL_SELL_OPEN);
				potgl = (TextView)v.findViewById(R.id.TV_PL_POT_GL);
			}
			
			public View	GetView() { return v; }
		}
		private void AddPortfolio(final PortfolioList pl) {
			al.add(pl);
			getActivity().runOnUiThread(a_update_portfolio);
		}
		/**
		 * Removes every row and posts a refresh to the UI thread; ClearAll calls it when the
		 * account changes.
		 */
		private void	CleanUp() {
			al.clear();
			getActivity().runOnUiThread(a_update_portfolio);
		}
	}
	
	/**
	 * Reads the form and sends a buy order. An empty or "0" price or quantity sends nothing, and
	 * the user is told whenever nothing is sent.
	 */
	private class	SendCommand extends Thread {
		/**
		 * Builds the order as five fields: stock, price with commas removed, quantity, account
		 * number and account id. The id is found by matching the selected number against
		 * a_account_list, the last match wins, and it stays empty if none matches. The order is
		 * sent only when the user's PIN status is true.
		 */
		public void	run() {
			String	stock = a_code.getText().toString().trim();
			String	price = a_price.getText().toString().trim().replaceAll(",", "");
			String	qty = a_qty.getText().toString().trim().replaceAll(",", "");
			Object	sel = a_acc_code.getSelectedItem();
			if (sel == null) {
				getActivity().runOnUiThread(a_not_sent);
				return;
			}
			String	no = sel.toString().trim();
			String	id = "";
			for (int i = 0; i < a_account_list.size(); i++) {
				String	tmp = a_account_list.get(i).no.toString().trim();
				if (tmp != null) {
					if (tmp.compareToIgnoreCase(no) == 0) {
						id = a_account_list.get(i).id.toString().trim();
					}
				}
			}
			if (price != null && qty != null) {
				if (price.compareToIgnoreCase("") == 0 || price.compareToIgnoreCase("0") == 0) {
					getActivity().runOnUiThread(a_not_sent);
					return;
				}
				if (qty.compareToIgnoreCase("") == 0 || qty.compareToIgnoreCase("0") == 0) {
					getActivity().runOnUiThread(a_not_sent);
					return;
				}
			} else {
				getActivity().runOnUiThread(a_not_sent);
				return;
			}
			ArrayList<String>	al = new ArrayList<String>();
			al.add(0, stock);
			al.add(1, price);
			al.add(2, qty);
			al.add(3, no);
			al.add(4, id);
			// The service reference is fetched again here because this runs on a new thread after
			// the dialog.
			a_main_service = ((adBaseActivity)getActivity()).GetMainService();
			if (a_main_service != null) {
				try {
					if (a_main_service.GetUserPinStatus()) {
						// No callback is passed, so this request subscribes to nothing.
						a_main_service.RequestCommand(null, ORDER_BUY, al);
					} else {
						getActivity().runOnUiThread(a_not_sent);
					}
				} catch (Exception e) {
					getActivity().runOnUiThread(a_not_sent);
				}
			} else {
				getActivity().runOnUiThread(a_not_sent);
			}
		}
	}
	
	/**
	 * Called when the account changes. It clears the quantity, value, cash display, the stored
	 * cash and limit, and all portfolio rows, but keeps the stock code and price.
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
		a_rem_limit = a_real_cash = 0;
		a_portfolio_adapter.CleanUp();
	}
	
	/**
	 * Prefills the form with a stock and a price from the caller, and resets quantity, value, cash
	 * and limit. Setting a_iprice keeps the next InitData from replacing the given price with the
	 * best bid.
	 */
	public	void	SetParameter(final String code, final String name, final String price) {
		if (a_code != null) {
			a_code.setText(code);
		}
		if (a_name != null) {
			a_name.setText(name);
		}
		if (a_price != null) {
			// The caller's price is kept through the next order book snapshot.
			a_price.setText(price);
			a_iprice = true;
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
		a_rem_limit = a_real_cash = 0;
	}
}
