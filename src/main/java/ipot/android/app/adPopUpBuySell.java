/*
 * Shows a buy or sell popup for one stock code, with a live order book of MAX_ORDER_BOOK_ROW rows
 * on each side. onCreate picks one of four layouts from the TYPE extra, fills the code, name and
 * price fields, and builds the fixed table rows. onStart runs JoinToService, which waits for the
 * main service, loads the account list and queues a register command on CommandHandler. The
 * service then pushes records through a_message, and those reaching BroadcastMessage are merged
 * into a_bodv by price and drawn by DisplayData. Confirming a buy or sell starts a SendOrder
 * thread, and onStop queues an unregister for the id that register returned.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.List;

public class adPopUpBuySell extends adBaseActivity {

	// Constant //

	private static final int ID_COMMAND_REGISTER_CODE = 0x210001;
	private static final int ID_COMMAND_UNREGISTER_CODE = 0x210002;

	// Variable //

	private TextView a_scode;
	private TextView a_sname;
	private EditText a_bprice;
	private EditText a_sprice;
	private EditText a_bqty;
	private EditText a_sqty;
	private Button a_bok;
	private Button a_sok;
	/**
	 * One listener serves all five buttons and switches on the view id. The code read here only
	 * feeds the dialog text, because SendOrder reads the fields again itself.
	 */
	private View.OnClickListener a_click = new View.OnClickListener() {
		public void onClick(View v) {
			String code = a_scode.getText().toString().trim();
			AlertDialog.Builder adb = null;
			AlertDialog ad = null;
			switch (v.getId()) {
			case R.id.B_PBSL_BOK:
				adb = new AlertDialog.Builder(adPopUpBuySell.this);
				adb.setMessage("Are you sure to buy (" + code + ")?");
				adb.setCancelable(false);
				adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int id) {
						(new SendOrder(ORDER_BUY_TYPE)).start();
						finish();
					}
				});
				adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int i) {
						di.cancel();
					}
				});
				ad = adb.create();
				ad.show();
				break;

			case R.id.B_PBSL_SOK:
				adb = new AlertDialog.Builder(adPopUpBuySell.this);
				adb.setMessage("Are you sure to sell (" + code + ")?");
				adb.setCancelable(false);
				adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int id) {
						(new SendOrder(ORDER_SELL_TYPE)).start();
						finish();
					}
				});
				adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int i) {
						di.cancel();
					}
				});
				ad = adb.create();
				ad.show();
				break;

			// Close needs no confirmation and sends nothing.
			case R.id.B_PBSL_CLOSE:
				finish();
				break;

			case R.id.B_PBSL_AOK:
				adb = new AlertDialog.Builder(adPopUpBuySell.this);
				adb.setMessage("Are you sure to amend (" + code + ")?");
				adb.setCancelable(false);
				adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int id) {
						finish();
					}
				});
				adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int i) {
						di.cancel();
					}
				});
				ad = adb.create();
				ad.show();
				break;

			case R.id.B_PBSL_WOK:
				adb = new AlertDialog.Builder(adPopUpBuySell.this);
				adb.setMessage("Are you sure to withdraw (" + code + ")?");
				adb.setCancelable(false);
				adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int id) {
						finish();
					}
				});
				adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int i) {
						di.cancel();
					}
				});
				ad = adb.create();
				ad.show();
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Comes from the TYPE extra, and 0 (a buy) when the extra is absent. Values 0 to 3 choose the
	 * layout in onCreate.
	 */
	private int a_type = 0;
	private final int ORDER_BUY_TYPE = 0;
	private final int ORDER_SELL_TYPE = 1;
	private final int AMEND_WITHDRAW_BUY_TYPE = 2;
	private final int AMEND_WITHDRAW_SELL_TYPE = 3;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		String code = "";
		String name = "";
		String price = "";
		try {
			// A missing string extra makes getStringExtra return null, so trim throws. The values
			// already read are kept and the rest stay "". For example, with CODE present and NAME
			// absent, code is set while name and price stay empty.
			a_type = this.getIntent().getIntExtra("TYPE", 0);
			code = this.getIntent().getStringExtra("CODE").trim();
			name = this.getIntent().getStringExtra("NAME").trim();
			price = this.getIntent().getStringExtra("PRICE").trim();
		}
		catch (Exception ex) {
			// Do nothing //
		}

		switch (a_type) {
		case ORDER_BUY_TYPE:
			this.setContentView(R.layout.popup_buy_sell_layout_v1);
			break;
		case ORDER_SELL_TYPE:
			this.setContentView(R.layout.popup_buy_sell_layout_v2);
			break;
		case AMEND_WITHDRAW_BUY_TYPE:
			this.setContentView(R.layout.popup_buy_sell_layout_v3);
			break;
		case AMEND_WITHDRAW_SELL_TYPE:
			this.setContentView(R.layout.popup_buy_sell_layout_v4);
			break;
		// Any other TYPE returns before a layout is set, so no views are bound and no listeners
		// are attached.
		default:
			return;
		}

		// Each lookup is null-checked, so a view the chosen layout lacks is simply skipped.
		a_scode = (TextView) this.findViewById(R.id.TV_PBSL_SCODE);
		if (a_scode != null) {
			a_scode.setText(code);
		}

		a_sname = (TextView) this.findViewById(R.id.TV_PBSL_SNAME);
		if (a_sname != null) {
			a_sname.setText(name);
		}

		// The buy and sell price fields both start from the same PRICE extra.
		a_bprice = (EditText) this.findViewById(R.id.ET_PBSL_BPRICE);
		if (a_bprice != null) {
			a_bprice.setText(price);
		}

		a_sprice = (EditText) this.findViewById(R.id.ET_PBSL_SPRICE);
		if (a_sprice != null) {
			a_sprice.setText(price);
		}

		a_bqty = (EditText) this.findViewById(R.id.ET_PBSL_BQTY);
		a_sqty = (EditText) this.findViewById(R.id.ET_PBSL_SQTY);

		a_bok = (Button) this.findViewById(R.id.B_PBSL_BOK);
		if (a_bok != null) {
			a_bok.setOnClickListener(a_click);
		}

		a_sok = (Button) this.findViewById(R.id.B_PBSL_SOK);
		if (a_sok != null) {
			a_sok.setOnClickListener(a_click);
		}

		Button btn = (Button) this.findViewById(R.id.B_PBSL_CLOSE);
		if (btn != null) {
			btn.setOnClickListener(a_click);
		}

		btn = (Button) this.findViewById(R.id.B_PBSL_AOK);
		if (btn != null) {
			btn.setOnClickListener(a_click);
		}

		btn = (Button) this.findViewById(R.id.B_PBSL_WOK);
		if (btn != null) {
			btn.setOnClickListener(a_click);
		}

		ListView lv = (ListView) this.findViewById(R.id.LV_PBSL_LIST);
		if (lv != null) {
			lv.setAdapter(a_data_adapter);
		}

		// Creates the fixed rows once. ClearAll and DisplayData index rows 0 to
		// MAX_ORDER_BOOK_ROW-1 directly and need these rows to exist before any order book record
		// is drawn.
		for (int i = 0; i < MAX_ORDER_BOOK_ROW; i++) {
			a_data_adapter.AddStockInfo(new DataList());
		}

		// Starts the service when it is down. JoinToService also restarts it while it waits.
		if (!this.GetServiceStatus()) {
			(new StartService(true)).start();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		(new JoinToService()).start();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Queues an unregister. CommandHandler ignores the code passed here and uses a_ID from the
		// last successful register.
		String s = a_scode.getText().toString().trim();
		if (s != null && s.compareToIgnoreCase("") != 0) {
			a_command_handler.UnRegisterStock(s);
		}
	}

	// Item View //

	private class DataList {
		/**
		 * The inflated row and its four cells, kept so the adapter always returns the same view
		 * for a position.
		 */
		private View v;
		private TextView bvol;
		private TextView bprice;
		private TextView oprice;
		private TextView ovol;

		DataList() {
			v = LayoutInflater.from(adPopUpBuySell.this).inflate(R.layout.order_book_list_v2, null);
			bvol = (TextView) v.findViewById(R.id.TV_OBL_BVOL);
			bprice = (TextView) v.findViewById(R.id.TV_OBL_BPRICE);
			oprice = (TextView) v.findViewById(R.id.TV_OBL_OPRICE);
			ovol = (TextView) v.findViewById(R.id.TV_OBL_OVOL);
			// Gives each row a minimum height of 20 pixels.
			v.setMinimumHeight(20);
		}

		private View GetView() {
			return v;
		}
	}

	// Data Adapter //

	private class DataAdapter extends BaseAdapter {
		private ArrayList<DataList> al = new ArrayList<DataList>();

		/**
		 * Always MAX_ORDER_BOOK_ROW once onCreate has run, because rows are only ever added there.
		 */
		public int getCount() {
			return al.size();
		}

		public Object getItem(int pos) {
			return null;
		}

		public long getItemId(int pos) {
			return 0;
		}

		/**
		 * Ignores the recycled view and returns the prebuilt row, so text and colours set on the
		 * cells stay with their position.
		 */
		public View getView(int pos, View v, ViewGroup vg) {
			return (al.get(pos)).GetView();
		}

		private void AddStockInfo(DataList dl) {
			al.add(dl);
			// Posts the change notification to the UI thread, so AddStockInfo can also be called
			// from another thread.
			runOnUiThread(a_update_adapter);
		}
	}
	private DataAdapter a_data_adapter = new DataAdapter();
	/**
	 * Shared by AddStockInfo and DisplayData to refresh the list on the UI thread.
	 */
	private Runnable a_update_adapter = new Runnable() {
		public void run() {
			a_data_adapter.notifyDataSetChanged();
		}
	};

	// Main Service //

	private adMainService a_main_service;

	// Message Service //

	private int MAX_ORDER_BOOK_ROW = 5;

	/**
	 * Receives the lists that the binder callback hands over.
	 */
	private MessageHandler a_message_handler = new MessageHandler();
	/**
	 * Passed to RegisterOrderBookMessage. The service calls MessageCallback on a binder thread,
	 * and the list is cast to ArrayList before it is handed on.
	 */
	private adMessageService a_message = (new adMessageService.Stub() {
		public void MessageCallback(List<String> list) throws RemoteException {
			a_message_handler.PostMessage((ArrayList<String>) list);
		}
	});
	/**
	 * Subscription id returned by RegisterOrderBookMessage, and the value
	 * UnRegisterOrderBookMessage receives. It is 0 until a register succeeds.
	 */
	private int a_ID = 0;
	/**
	 * Created while the activity object is built on the main thread, so its messages, and the
	 * service calls they make, run on the main looper.
	 */
	private CommandHandler a_command_handler = (new CommandHandler());

	@Override
	protected void BroadcastMessage(ArrayList<String> al) {
		switch (((al.get(adStockSummaryRecord.SUB_CMD).toString()).charAt(0))) {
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

		default:
			break;
		}
	}

	// Message Handler //

	private class CommandHandler extends Handler {
		public void handleMessage(Message msg) {
			// Both commands need a ready service. GetMainService is read again on each message, so
			// a reconnected service is picked up.
			if (!GetServiceStatus()) {
				SendLogMessage("Service not ready ...!");
				return;
			}
			a_main_service = GetMainService();
			switch (msg.what) {
			case ID_COMMAND_REGISTER_CODE:
				try {
					if (a_main_service != null) {
						if (a_main_service.GetUserLoginStatus()) {
							// msg.obj holds the stock code given to RegisterStock. A
							// RemoteException leaves a_ID at its previous value.
							a_ID = a_main_service.RegisterOrderBookMessage(a_message, msg.obj.toString());
						}
						else {
							SendLogMessage("Service not ready ...!");
						}
					}
					else {
						SendLogMessage("Service not running ...!");
					}
				}
				catch (RemoteException e) {
					// Do nothing //
				}
				break;

			case ID_COMMAND_UNREGISTER_CODE:
				try {
					if (a_main_service != null) {
						if (a_main_service.GetUserLoginStatus()) {
							// Sent only while the user is logged in. Otherwise the subscription
							// stays open and only a log line is written.
							a_main_service.UnRegisterOrderBookMessage(a_ID);
						}
						else {
							SendLogMessage("Service not ready ...!");
						}
					}
					else {
						SendLogMessage("Service not running ...");
					}
				}
				catch (RemoteException e) {
					// Do nothing //
				}
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}

		public void RegisterStock(String s) {
			// Lets a background thread such as JoinToService queue work that then runs on the
			// handler's looper.
			sendMessage(obtainMessage(ID_COMMAND_REGISTER_CODE, s));
		}

		public void UnRegisterStock(String s) {
			sendMessage(obtainMessage(ID_COMMAND_UNREGISTER_CODE, s));
		}
	}

	// Join To Service //

	private class JoinToService extends Thread {
		/**
		 * Polls the service once a second and stops early if the application's exit_flag is set.
		 * After count passes 120 it stops waiting but still goes on. Each 20th second (count 20,
		 * 40, 60 and so on) it starts the service again.
		 */
		public void run() {
			int count = 0;
			while (!GetServiceStatus()) {
				adMainApplication ma = (adMainApplication) getApplication();
				if (ma.exit_flag) {
					return;
				}
				if (count > 120) {
					break;
				}
				try {
					sleep(1000);
					count++;
					if (count % 20 == 0) {
						(new StartService(true)).start();
					}
				}
				catch (Exception ex) {
					// Do nothing //
				}
			}
			a_main_service = GetMainService();
			if (a_main_service != null) {
				try {
					// Accounts are reloaded only after PIN verification. Each account list gives
					// number, type, name and id at indexes 0 to 3.
					if (a_main_service.GetUserPinStatus()) {
						int total = a_main_service.GetTotalUserAccount();
						ArrayList<String> al = new ArrayList<String>();
						// Holds the lock while clearing and refilling, so SendOrder never sees a
						// half-built list.
						synchronized (a_account_list) {
							a_account_list.clear();
							for (int i = 0; i < total; i++) {
								al.clear();
								al = (ArrayList<String>) a_main_service.GetAccountList(i);
								AccountData ac = new AccountData();
								ac.no = al.get(0).toString().trim();
								ac.type = al.get(1).toString().trim();
								ac.name = al.get(2).toString().trim();
								ac.id = al.get(3).toString().trim();
								a_account_list.add(ac);
							}
						}
					}
					// Registration needs only a non-empty code, not PIN status. Any exception here
					// is swallowed, including a failed account fetch, which then skips
					// registration too.
					String s = a_scode.getText().toString().trim();
					if (s != null && s.compareToIgnoreCase("") != 0) {
						a_command_handler.RegisterStock(s);
					}
				}
				catch (Exception ex) {
					// Do nothing //
				}
			}
		}
	}

	// Account //

	private ArrayList<AccountData> a_account_list = new ArrayList<AccountData>();
	final class AccountData {
		String no;
		String type;
		String id;
		String name;
	}
	/**
	 * SendOrder matches its type against these, and the same int goes to RequestCommand as the
	 * command.
	 */
	private final int ORDER_BUY = 0;
	private final int ORDER_SELL = 1;
	/** Shown for an order that was not sent, on the application, since the popup has closed. */
	private Runnable a_not_sent = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), "Order not sent ...!", Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Runs off the UI thread and always uses the first loaded account. When no account is loaded,
	 * no and id stay null and are sent as null.
	 */
	private class SendOrder extends Thread {
		private int type;
		SendOrder(int t) {
			type = t;
		}
		public void run() {
			String price = null;
			String qty = null;
			String no = null;
			String id = null;
			synchronized (a_account_list) {
				if (a_account_list.size() > 0) {
					no = a_account_list.get(0).no;
					id = a_account_list.get(0).id;
				}
			}
			String stock = a_scode.getText().toString().trim();
			switch (type) {
			case ORDER_BUY:
				// Commas are removed, so a price typed as "1,250" is sent as "1250".
				price = a_bprice.getText().toString().trim().replaceAll(",", "");
				qty = a_bqty.getText().toString().trim().replaceAll(",", "");
				break;

			case ORDER_SELL:
				price = a_sprice.getText().toString().trim().replaceAll(",", "");
				qty = a_sqty.getText().toString().trim().replaceAll(",", "");
				break;

			// Any other type leaves price null, so the check below reports the order as not sent.
			default:
				break;
			}
			if (price == null || qty == null) {
				runOnUiThread(a_not_sent);
				return;
			}
			// An empty or "0" price or quantity drops the order, and the user is told so.
			if (price.compareToIgnoreCase("") == 0 || price.compareToIgnoreCase("0") == 0) {
				runOnUiThread(a_not_sent);
				return;
			}
			if (qty.compareToIgnoreCase("") == 0 || qty.compareToIgnoreCase("0") == 0) {
				runOnUiThread(a_not_sent);
				return;
			}
			// Fixed positions for the request: stock at 0, price at 1, quantity at 2, account
			// number at 3 and account id at 4.
			ArrayList<String> al = new ArrayList<String>();
			al.add(0, stock);
			al.add(1, price);
			al.add(2, qty);
			al.add(3, no);
			al.add(4, id);
			a_main_service = GetMainService();
			if (a_main_service != null) {
				try {
					// The order is sent only after PIN verification. Otherwise, or on any
					// exception, the not-sent Toast is shown.
					if (a_main_service.GetUserPinStatus()) {
						a_main_service.RequestCommand(null, type, al);
					}
					else runOnUiThread(a_not_sent);
				}
				catch (Exception ex) {
					runOnUiThread(a_not_sent);
				}
			}
			else runOnUiThread(a_not_sent);
		}
	}

	// Order Book //

	private int a_lastp = 0;
	private int a_prevp = 0;
	private int a_highestp = 0;
	private int a_lowestp = 0;
	/**
	 * Merged price levels in ascending price. Each update zeroes the other side's volume, so a
	 * level holds either a bid volume or an offer volume.
	 */
	private ArrayList<adBidOfferData> a_bodv = new ArrayList<adBidOfferData>();
	private class adBidOfferData {
		int price;
		long bid_vol;
		long offer_vol;
	}
	private final int BID_CMD = 0;
	private final int OFFER_CMD = 1;

	/**
	 * Blanks the text and background of all four cells in every row before a snapshot is redrawn.
	 */
	private void ClearAll() {
		int i;
		TextView tv = null;
		for (i = 0; i < MAX_ORDER_BOOK_ROW; i++) {
			tv = (a_data_adapter.al.get(i)).bvol;
			if (tv != null) {
				tv.setText("");
				tv.setBackgroundColor(0xFF000000);
			}
			tv = (a_data_adapter.al.get(i)).bprice;
			if (tv != null) {
				tv.setText("");
				tv.setBackgroundColor(0xFF000000);
			}
			tv = (a_data_adapter.al.get(i)).oprice;
			if (tv != null) {
				tv.setText("");
				tv.setBackgroundColor(0xFF000000);
			}
			tv = (a_data_adapter.al.get(i)).ovol;
			if (tv != null) {
				tv.setText("");
				tv.setBackgroundColor(0xFF000000);
			}
		}
	}

	/**
	 * Only a record whose DATA field is "B" is loaded. The bid section follows "B" and the offer
	 * section follows an "S" marker. Each level is five fields: price at +1 and volume at +3 from
	 * its start, and the best price is the first level's price. ClearAll blanks the cells, and
	 * a_bodv is emptied before the new levels are loaded.
	 */
	private void InitData(ArrayList<String> al) {
		int size = al.size();
		boolean buy = true;
		int bbp = 0;
		int bop = 0;
		long vol = 0;
		int price = 0;
		if (size < adOrderBookInitRecord.LENGTH) {
			return;
		}
		ClearAll();
		a_bodv.clear();
		if (al.get(adOrderBookInitRecord.DATA).compareTo("B") == 0) {
			try {
				bbp = (int) Float.parseFloat(al.get(adOrderBookInitRecord.DATA + 2));
			}
			catch (Exception e) {
				// Do nothing //
			}
			// Each level spans five fields. After reading one, i += 4 plus the loop's i++ moves to
			// the next level's start. An "S" field is a single marker, so only i++ applies to it.
			for (int i = adOrderBookInitRecord.DATA + 1; i < size; i++) {
				if (al.get(i).compareTo("S") == 0) {
					// Offer section starts here //
					try {
						bop = (int) Float.parseFloat(al.get(i + 2));
					}
					catch (Exception e) {
						// Do nothing //
					}
					buy = false;
				}
				else {
					try {
						price = (int) Float.parseFloat(al.get(i + 1));
						// The cast binds before the division, so the volume is truncated to a long
						// and then divided by adGlobal.LOT as whole numbers, dropping any
						// remainder.
						vol = (long) Double.parseDouble(al.get(i + 3)) / adGlobal.LOT;
					}
					catch (Exception e) {
						// Do nothing //
					}
					i += 4;
					if (buy) {
						AddOrUpdateData(BID_CMD, price, vol);
					}
					else {
						AddOrUpdateData(OFFER_CMD, price, vol);
					}
					// Stops when fewer than four fields remain after i, which avoids reading past
					// the end for a partial level.
					if (i + 4 > size) {
						break;
					}
				}
			}
			// The best bid and best offer prices anchor the redraw on the two sides.
			DisplayData(bbp, bop);
		}
	}

	/**
	 * Applies the changed level, then refreshes the best bid and best offer levels from the same
	 * record. A parse failure in any field skips the whole record.
	 */
	private void OrderData(ArrayList<String> al, int cmd) {
		if (al.size() < adOrderBookOrderRecord.LENGTH) {
			return;
		}
		try {
			int price = (int) Float.parseFloat(al.get(adOrderBookOrderRecord.PRICE));
			long vol = (long) Double.parseDouble(al.get(adOrderBookOrderRecord.LEFT)) / adGlobal.LOT;
			int bbp = (int) Float.parseFloat(al.get(adOrderBookOrderRecord.BEST_BID_PRICE));
			long bbv = (long) Double.parseDouble(al.get(adOrderBookOrderRecord.BEST_BID_VOL)) / adGlobal.LOT;
			int bop = (int) Float.parseFloat(al.get(adOrderBookOrderRecord.BEST_OFFER_PRICE));
			long bov = (long) Double.parseDouble(al.get(adOrderBookOrderRecord.BEST_OFFER_VOL)) / adGlobal.LOT;
			AddOrUpdateData(cmd, price, vol);
			AddOrUpdateData(BID_CMD, bbp, bbv);
			AddOrUpdateData(OFFER_CMD, bop, bov);
			DisplayData(bbp, bop);
		}
		catch (Exception ex) {
			// Do nothing //
		}
	}

	/**
	 * Trade records update only the best bid and offer. On a parse failure the zero defaults are
	 * still applied and drawn.
	 */
	private void TradeData(ArrayList<String> al) {
		int bbp = 0;
		long bbv = 0;
		int bop = 0;
		long bov = 0;
		if (al.size() < adOrderBookOrderRecord.LENGTH) {
			return;
		}
		try {
			bbp = (int) Float.parseFloat(al.get(adOrderBookTradeRecord.BEST_BID_PRICE));
			bbv = (long) Double.parseDouble(al.get(adOrderBookTradeRecord.BEST_BID_VOL)) / adGlobal.LOT;
			bop = (int) Float.parseFloat(al.get(adOrderBookTradeRecord.BEST_OFFER_PRICE));
			bov = (long) Double.parseDouble(al.get(adOrderBookTradeRecord.BEST_OFFER_VOL)) / adGlobal.LOT;
		}
		catch (Exception ex) {
			// Do nothing //
		}
		AddOrUpdateData(BID_CMD, bbp, bbv);
		AddOrUpdateData(OFFER_CMD, bop, bov);
		DisplayData(bbp, bop);
	}

	// Keeps the order book sorted by ascending price //
	private void AddOrUpdateData(int cmd, int price, long vol) {
		adBidOfferData nbod = new adBidOfferData();
		adBidOfferData ebod = new adBidOfferData();
		// The first level of an empty book is added directly, because the loop below needs at
		// least one element to compare against.
		if (a_bodv.size() == 0) {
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
				break;
			}
			a_bodv.add(nbod);
			return;
		}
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
				}
				a_bodv.set(i, ebod);
				return;
			}
			if (ebod.price > price) {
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
				}
				a_bodv.add(i, nbod);
				return;
			}
			// Reached only on the last element, when every stored price is lower, so the new level
			// goes at the end.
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
				}
				a_bodv.add(nbod);
				return;
			}
		}
	}

	/**
	 * Finds the indexes of the best bid (right) and best offer (left). It then fills bid rows by
	 * walking right downward and offer rows by walking left upward. For example, with prices [98,
	 * 99, 100, 101, 102], bbp 100 and bop 101, bid rows show 100, 99 and 98 and the last two are
	 * blank. Offer rows show 101 and 102 and the rest are blank.
	 */
	private void DisplayData(int bbp, int bop) {
		adBidOfferData ebod = new adBidOfferData();
		int i, j;
		int size = a_bodv.size();
		int right = -1;
		int left = -1;
		TextView bvol;
		TextView bprice;
		TextView oprice;
		TextView ovol;
		for (i = 0; i < size; i++) {
			ebod = a_bodv.get(i);
			if (ebod != null) {
				if (ebod.price == bbp) {
					right = i;
				}
				if (ebod.price == bop) {
					left = i;
				}
			}
		}
		i = 0;
		j = 0;
		while (i < MAX_ORDER_BOOK_ROW) {
			bvol = (a_data_adapter.al.get(i)).bvol;
			if (bvol == null) {
				i++;
				right--;
				continue;
			}
			bprice = (a_data_adapter.al.get(i)).bprice;
			if (bprice == null) {
				i++;
				right--;
				continue;
			}
			// A bbp of 0, or a best bid price not found in a_bodv, blanks every bid row.
			if ((right > -1) && (bbp > 0) && (right < size)) {
				// Buy //
				ebod = a_bodv.get(right);
				if (ebod == null) {
					right--;
					continue;
				}
				// A level with no bid volume is skipped without using a row, so the next lower
				// level fills that same row.
				if (ebod.bid_vol <= 0) {
					right--;
					continue;
				}
				// Only the level at a_lastp gets a tinted volume cell. The tint depends on whether
				// the price is above, below or equal to a_prevp.
				if (ebod.price == a_lastp) {
					if (ebod.price > a_prevp) {
						bvol.setBackgroundColor(0x3339B54A);
					}
					else if (ebod.price < a_prevp) {
						bvol.setBackgroundColor(0x33F00028);
					}
					else {
						bvol.setBackgroundColor(0x33F2B807);
					}
				}
				bvol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(ebod.bid_vol), 0, false, false));
				bvol.setTextColor(0xFFC3996B);
				// Text colour follows the price against a_prevp. The price cell is also tinted
				// when the price lies between a_lowestp and a_highestp inclusive.
				if (ebod.price > a_prevp) {
					if (ebod.price >= a_lowestp && ebod.price <= a_highestp) {
						bprice.setBackgroundColor(0x3339B54A);
					}
					bprice.setTextColor(0xFF39B54A);
				}
				else if (ebod.price < a_prevp) {
					if (ebod.price >= a_lowestp && ebod.price <= a_highestp) {
						bprice.setBackgroundColor(0x33F00028);
					}
					bprice.setTextColor(0xFFF00028);
				}
				else {
					if (ebod.price >= a_lowestp && ebod.price <= a_highestp) {
						bprice.setBackgroundColor(0x33F2B807);
					}
					bprice.setTextColor(0xFFF2B807);
				}
				bprice.setText(adGlobal.format_text.DigitGrouping(String.valueOf(ebod.price), 0, false, false));
			}
			else {
				bvol.setTextColor(0xFFC3996B);
				bvol.setText("");
				bvol.setBackgroundColor(0xFF000000);
				bprice.setTextColor(0xFFF2B807);
				bprice.setText("");
				bprice.setBackgroundColor(0xFF000000);
			}
			j++;
			i++;
			right--;
		}
		i = 0;
		j = 0;
		// An unstored best offer price leaves every offer row blank.
		if (left < 0) {
			left = size;
		}
		while (i < MAX_ORDER_BOOK_ROW) {
			oprice = (a_data_adapter.al.get(i)).oprice;
			if (oprice == null) {
				i++;
				left++;
				continue;
			}
			ovol = (a_data_adapter.al.get(i)).ovol;
			if (ovol == null) {
				i++;
				left++;
				continue;
			}
			// Offer levels are read upward from the best offer, and left reaching size ends them,
			// leaving the remaining rows blank.
			if ((bop > 0) && (left < size)) {
				// Sell //
				ebod = a_bodv.get(left);
				if (ebod == null) {
					left++;
					continue;
				}
				// Skips levels that hold no offer volume without using a row, just as the bid side
				// does.
				if (ebod.offer_vol <= 0) {
					left++;
					continue;
				}
				if (ebod.price > a_prevp) {
					if (ebod.price >= a_lowestp && ebod.price <= a_highestp) {
						oprice.setBackgroundColor(0x3339B54A);
					}
					oprice.setTextColor(0xFF39B54A);
				}
				else if (ebod.price < a_prevp) {
					if (ebod.price >= a_lowestp && ebod.price <= a_highestp) {
						oprice.setBackgroundColor(0x33F00028);
					}
					oprice.setTextColor(0xFFF00028);
				}
				else {
					if (ebod.price >= a_lowestp && ebod.price <= a_highestp) {
						oprice.setBackgroundColor(0x33F2B807);
					}
					oprice.setTextColor(0xFFF2B807);
				}
				oprice.setText(adGlobal.format_text.DigitGrouping(String.valueOf(ebod.price), 0, false, false));
				if (ebod.price == a_lastp) {
					if (ebod.price > a_prevp) {
						ovol.setBackgroundColor(0x3339B54A);
					}
					else if (ebod.price < a_prevp) {
						ovol.setBackgroundColor(0x33F00028);
					}
					else {
						ovol.setBackgroundColor(0x33F2B807);
					}
				}
				ovol.setText(adGlobal.format_text.DigitGrouping(String.valueOf(ebod.offer_vol), 0, false, false));
				ovol.setTextColor(0xFFC3996B);
			}
			else {
				ovol.setTextColor(0xFFC3996B);
				ovol.setText("");
				ovol.setBackgroundColor(0xFF000000);
				oprice.setTextColor(0xFFF2B807);
				oprice.setText("");
				oprice.setBackgroundColor(0xFF000000);
			}
			j++;
			i++;
			left++;
		}
		// The cell changes are made directly on the row views, and the adapter refresh is posted
		// to the UI thread.
		runOnUiThread(a_update_adapter);
	}

}
