/*
 * Shows a watch list of stock codes, each row with last price and best bid and offer, fed by
 * subscriptions to the bound main service. Rows are added or edited through the system search
 * dialog, whose result comes back through onNewIntent, and removed through the row long-press
 * menu, which can also open order book, broker summary, buy and sell screens. Subscription changes
 * are posted to CommandHandler, which keeps a_si_list in step with the rows. Service callbacks are
 * passed to a_message_handler, and BroadcastMessage updates the matching row from incoming
 * records. onStart waits on a thread for service and login and then restores the saved list,
 * onResume re-subscribes all rows, and onStop saves the codes to SharedPreferences and
 * unsubscribes everything.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class adStockSummaryV2 extends adBaseActivity {

	/**
	 * Message codes for CommandHandler. Each helper at the bottom of that class posts one of them,
	 * so subscription changes run one at a time on the handler's thread, in the order they were
	 * posted.
	 */
	private static final int ID_COMMAND_REGISTER_STOCK = 0x210001;
	private static final int ID_COMMAND_UNREGISTER_STOCK = 0x210002;
	
	private static final int ID_COMMAND_UNREGISTER_ALL_STOCK = 0x210003;
	private static final int ID_COMMAND_REGISTER_ALL_STOCK = 0x210004;

	/**
	 * Fetched again from GetMainService each time a command runs or a join thread finishes
	 * waiting, so it can be null until the service is up.
	 */
	private adMainService a_main_service;
	private ListView a_list_view;
	private DataAdapter a_data_adapter = new DataAdapter();
	/**
	 * Buffer that GetStockList refills on every call. Callers get this same instance, so a later
	 * call overwrites what an earlier caller holds.
	 */
	private ArrayList<String> a_stock_list = new ArrayList<String>();

	/**
	 * The adapter posts this through runOnUiThread, so notifyDataSetChanged runs on the UI thread
	 * whichever thread added or removed a row.
	 */
	private Runnable a_update_adapter = new Runnable() {

		@Override
		public void run() {
			a_data_adapter.notifyDataSetChanged();
		}
	};

	// event handler
	private View.OnClickListener a_click = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			AddStock();
		}
	};

	/**
	 * A long press on the main layout or on the list view itself offers only Add, since no row is
	 * involved.
	 */
	private View.OnLongClickListener a_long_click = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View arg0) {

			String[] items = new String[] { "Add" };

			new AlertDialog.Builder(adStockSummaryV2.this)
					.setTitle("Stock").setCancelable(true)
					.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dif, int which) {

							switch (which) {
							case 0:

								AddStock();
								break;
							default:
								break;
							}
						}
					}).show();

			return true;
		}
	};

	/**
	 * The menu depends on the login state: seven entries ending with Buy and Sell when
	 * GetLoginPinStatus is true, otherwise five. The dialog's which index maps straight onto the
	 * switch cases below, so the item order must match the case numbers, and cases 5 and 6 are
	 * reached only when logged in.
	 */
	private AdapterView.OnItemLongClickListener a_item_long_click = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, final View v,
				final int position, long arg3) {

			String[] items;

			boolean isLogin = GetLoginPinStatus();

			if (isLogin) {

				items = new String[7];

				int k = 0;

				items[k++] = "Add";
				items[k++] = "Edit";
				items[k++] = "Remove";
				items[k++] = "Order Book";
				items[k++] = "Broker Summary";
				items[k++] = "Buy";
				items[k++] = "Sell";

			} else {

				items = new String[5];

				int k = 0;

				items[k++] = "Add";
				items[k++] = "Edit";
				items[k++] = "Remove";
				items[k++] = "Order Book";
				items[k++] = "Broker Summary";
			}

			// Read when the menu opens, not when an entry is chosen. GetStockCode gives null for a
			// position outside the rows.
			final String s = a_data_adapter.GetStockCode(position);

			new AlertDialog.Builder(adStockSummaryV2.this).setTitle("Launch")
					.setCancelable(true)
					.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dif, int which) {

							// A row with an empty code does nothing. Otherwise the code is stored
							// in the application's last_stock before the chosen entry runs.
							if (s.compareToIgnoreCase("") != 0) {
								((adMainApplication) getApplication()).last_stock = s;
							} else {
								return;
							}

							switch (which) {
							case 0:					// add
								
								AddStock();

								break;

							case 1:					// edit

								TextView tv = (TextView) v.findViewById(R.id.TV_SSL_CODE);
								EditStock(tv);
								break;

							case 2:					// remove

								tv = (TextView) v.findViewById(R.id.TV_SSL_CODE);
								RemoveStock(tv);
								break;

							case 3:					// order book

								Intent intent;
								// An order book instance kept on the application is told to load
								// the new stock. A new screen is started only when there is none,
								// and REORDER_TO_FRONT brings an already running copy forward
								// instead of stacking another.
								adOrderBookV2 obook = ((adMainApplication) getApplication()).obook;

								if (obook != null) {

									obook.RunNewStock();

								} else {

									intent = new Intent(adStockSummaryV2.this, adOrderBookV2.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									startActivity(intent);
								}

								break;

							case 4:					// broker summary

								// Same pattern as the order book entry, applied to the broker
								// summary screen.
								adBrokerSummaryV2 bsummary = ((adMainApplication) getApplication()).bsummary;

								if (bsummary != null) {

									bsummary.RunNewStock();

								} else {

									intent = new Intent(adStockSummaryV2.this, adBrokerSummaryV2.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									startActivity(intent);
								}
								break;

							case 5:

								// use stock and last price for next stock

								String s2 = "";
								String s3 = "";
								String s4 = "";

								// Code, name and last price come from the pressed row's own text
								// views, and the name lookup is skipped for an empty code, which
								// leaves the name empty. A live buy screen is refreshed with
								// SetParameter and brought back through its own intent. Otherwise
								// a new one starts with the values as extras and an empty
								// quantity.
								adOrderBuyV2 buy = ((adMainApplication) getApplication()).obuy;
								TextView tv2 = (TextView) v.findViewById(R.id.TV_SSL_CODE);

								if (tv2 != null) {

									s2 = tv2.getText().toString().trim();
								}

								if (s2.compareToIgnoreCase("") != 0) {

									s3 = GetStockName(s2);
								}

								tv2 = (TextView) v.findViewById(R.id.TV_SSL_LAST);

								if (tv2 != null) {

									s4 = tv2.getText().toString().trim();
								}

								if (buy != null) {

									buy.SetParameter(s2, s3, s4);
									startActivity(buy.getIntent());

								} else {

									intent = new Intent(adStockSummaryV2.this,
											adOrderBuyV2.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									intent.putExtra("CODE", s2);
									intent.putExtra("NAME", s3);
									intent.putExtra("PRICE", s4);
									intent.putExtra("QTY", "");

									startActivity(intent);
								}
								break;

							case 6:

								// use stock and last price for next stock

								String s5 = "";
								String s6 = "";
								String s7 = "";

								// Mirrors the buy entry, using the sell screen and its
								// SetParameter.
								adOrderSellV2 sell = ((adMainApplication) getApplication()).osell;
								TextView tv3 = (TextView) v.findViewById(R.id.TV_SSL_CODE);

								if (tv3 != null) {

									s5 = tv3.getText().toString().trim();
								}

								if (s5.compareToIgnoreCase("") != 0) {

									s6 = GetStockName(s5);
								}

								tv3 = (TextView) v.findViewById(R.id.TV_SSL_LAST);

								if (tv3 != null) {

									s7 = tv3.getText().toString().trim();
								}

								if (sell != null) {

									sell.SetParameter(s5, s6, s7);
									startActivity(sell.getIntent());

								} else {

									intent = new Intent(adStockSummaryV2.this,
											adOrderSellV2.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									intent.putExtra("CODE", s5);
									intent.putExtra("NAME", s6);
									intent.putExtra("PRICE", s7);
									intent.putExtra("QTY", "");

									startActivity(intent);
								}

								break;

							default:
								break;
							}
						}
					}).show();

			return false;
		}
	};

	/**
	 * Holds one entry per live subscription, pairing a row code with the id the service returned,
	 * since unsubscribing needs that id. It is read and changed only inside CommandHandler and in
	 * IsRegistered, which only the handler calls, so every access happens on the handler's thread.
	 */
	private ArrayList<StockID> a_si_list = new ArrayList<StockID>();

	private MessageHandler a_message_handler = new MessageHandler();

	/**
	 * Binder callback passed to the service with each registration. It runs on a service callback
	 * thread and only forwards the message list to a_message_handler.
	 */
	private adMessageService a_message = new adMessageService.Stub() {

		@Override
		public void MessageCallback(List<String> messages) throws RemoteException {

			a_message_handler.PostMessage((ArrayList<String>) messages);
		}
	};

	private CommandHandler a_command_handler = new CommandHandler();

	/**
	 * Created with the no-argument Handler constructor, so it handles messages on the looper of
	 * the thread that built the activity. A command is dropped, not retried, when the service is
	 * not ready or the user is not logged in, and only a log line marks that.
	 */
	private class CommandHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			if (GetServiceStatus() == false) {

				SendLogMessage("Service not ready ...!");

			} else {

				a_main_service = GetMainService();

				switch (msg.what) {
				case ID_COMMAND_REGISTER_STOCK: // register for new stock


					try {

						if (a_main_service != null) {

							if (a_main_service.GetUserLoginStatus() == false) {

								SendLogMessage("Service not ready ...!");

							} else {

								String s = msg.obj.toString().trim();
								// A code subscribed already, as by the resume thread on a first
								// start, is not subscribed twice.
								if (IsRegistered(s)) break;
								// The returned id is stored with the code so that UNREGISTER can
								// find it later. If the service call throws, the add is skipped
								// and the code is neither subscribed nor recorded.
								int id = a_main_service.RegisterStockSummaryMessage(a_message,
										msg.obj.toString());

								StockID si = new StockID();
								si.code = s;
								si.id = id;

								a_si_list.add(si);
							}

						} else {

							SendLogMessage("Get service ... [FAILED]");
						}

					} catch (Exception e) {

					}

					break;

				case ID_COMMAND_UNREGISTER_STOCK: // unregister from old stock
					
					
					try {
						
						if (a_main_service != null) {

							if (a_main_service.GetUserLoginStatus() == false) {

								SendLogMessage("Service not ready ...!");

							} else {

								// Takes the first entry whose code equals the text exactly
								// (case-sensitive), removes it and keeps its id. For example,
								// removing "ABC" from [ABC→7, XYZ→9] leaves [XYZ→9] and
								// unsubscribes id 7. When nothing matches, id stays -1 and the
								// service is not called.
								String s = msg.obj.toString();
								int id = -1;

								for (int i = 0; i < a_si_list.size(); i++) {

									try {

										if (a_si_list.get(i).code.compareTo(s) == 0) {

											id = a_si_list.get(i).id;
											a_si_list.remove(i);
											break;
										}

									} catch (Exception e) {

									}
								}

								if (id != -1) {

									a_main_service.UnRegisterStockSummaryMessage(id);
								}
							}

						} else {

							SendLogMessage("Get service ... [FAILED]");
						}

					} catch (Exception e) {

					}

					break;

				case ID_COMMAND_UNREGISTER_ALL_STOCK:
					
						
					try {
						
						if (a_main_service != null) {

							if (a_main_service.GetUserLoginStatus() == false) {

								SendLogMessage("Service not ready ...!");

							} else {

								// Each id is unsubscribed inside its own try, so one failing call
								// does not stop the rest. The list is then cleared even if some
								// calls failed, so a later REGISTER_ALL subscribes every row
								// again.
								for (int i = 0; i < a_si_list.size(); i++) {
									
									try {
										
										int id = a_si_list.get(i).id;

										if (id != -1) {

											a_main_service.UnRegisterStockSummaryMessage(id);
										}
										
									} catch (Exception e) {
										
										
									}
								}

								a_si_list.clear();
							}

						} else {

							// This is the only command that also shows a toast when the service is
							// missing.
							SendLogMessage("Get service ... [FAILED]");
							SendToastMessage("Service not running ...");
						}
						
					} catch (Exception e) {
						
						
					}
					

					break;

				case ID_COMMAND_REGISTER_ALL_STOCK:
					
					try
					{
						if (a_main_service != null) {

							if (a_main_service.GetUserLoginStatus() == false) {

								SendLogMessage("Service not ready ...!");

							} else {

								// Row codes are read when the message is handled, not when it was
								// posted, so rows added in between are included.
								ArrayList<String> list = GetStockOnList();
								
								for (int i=0; i<list.size(); i++) {
									
									String s = list.get(i).toString().trim();
									// Rows the start thread subscribed already are skipped.
									if (IsRegistered(s)) continue;
									int id = a_main_service.RegisterStockSummaryMessage(a_message, s);
									
									StockID si = new StockID();
									si.code = s;
									si.id = id;
									
									a_si_list.add(si);
								}
							}

						} else {
							SendLogMessage("Get service ... [FAILED]");
						}
						
					}catch (Exception e) {
						
						
					}
					break;

				default:

					super.handleMessage(msg);
					break;
				}
			}
		}

		/**
		 * These helpers only post a message and return at once. The work happens later in
		 * handleMessage, in posting order.
		 */
		public void RegisterStock(String s) {

			Message msg = obtainMessage(ID_COMMAND_REGISTER_STOCK, s);
			sendMessage(msg);
		}

		public void UnRegisterStock(String s) {

			Message msg = obtainMessage(ID_COMMAND_UNREGISTER_STOCK, s);
			sendMessage(msg);
		}

		public void RegisterAllStock() {

			Message msg = obtainMessage(ID_COMMAND_REGISTER_ALL_STOCK);
			sendMessage(msg);
		}

		public void UnRegisterAllStock() {

			Message msg = obtainMessage(ID_COMMAND_UNREGISTER_ALL_STOCK);
			sendMessage(msg);
		}
	}

	/**
	 * Index of the row TradeData last highlighted. It starts at row 0.
	 */
	private int a_row_index = 0;

	@Override
	public void onCreate(Bundle savedinstancestate) {

		super.onCreate(savedinstancestate);

		setContentView(R.layout.stock_summary_layout_v2);

		// The main layout and the list both send touches to this activity and show the add menu on
		// a long press. The add button goes straight to the search dialog.
		LinearLayout linear = (LinearLayout) findViewById(R.id.LL_SSL_MAIN);

		if (linear != null) {

			linear.setOnTouchListener(this);
			linear.setOnLongClickListener(a_long_click);
		}

		a_list_view = (ListView) findViewById(R.id.LV_SSL_STOCK);

		if (a_list_view != null) {

			a_list_view.setAdapter(a_data_adapter);
			a_list_view.setOnLongClickListener(a_long_click);
			a_list_view.setOnItemLongClickListener(a_item_long_click);
			a_list_view.setOnTouchListener(this);
		}

		Button button = (Button) findViewById(R.id.B_SSL_ADD);

		if (button != null) {

			button.setOnClickListener(a_click);
		}

		InitMenuBar(R.id.VS_SSL_DEFAULT_MENU);
		Init();
	}

	/**
	 * Opens the system search dialog with no preset text. The bundle comes back as
	 * SearchManager.APP_DATA on the result intent, where ID 0 marks an add.
	 */
	protected void AddStock() {

		Bundle data = new Bundle();
		data.putInt("ID", 0);
		data.putString("STOCK", "");

		startSearch(null, false, data, false);
	}

	private void EditStock(View v) {

		String s = ((TextView) v).getText().toString().trim();
		// GetPosStockInfo matches by reference, so v must be a row's own code TextView. Any other
		// view gives -1, which becomes ID 0, and the edit would then be handled as an add.
		int i = a_data_adapter.GetPosStockInfo(v);

		Bundle data = new Bundle();
		data.putInt("ID", i + 1);
		data.putString("STOCK", s);

		// The row position plus one travels as ID (0 is an add) so the result can replace that row.
		startSearch(s, false, data, false);
	}
	
	/**
	 * v is the code TextView of the long-pressed row. The unsubscription is posted before the row
	 * is removed, and a view that belongs to no row (-1) does nothing.
	 */
	private void RemoveStock(View v)
	{
		int i = a_data_adapter.GetPosStockInfo(v);
		
		if (i != -1)
		{
			a_command_handler.UnRegisterStock(((TextView)v).getText().toString().trim());
			a_data_adapter.RemoveStockInfo(i);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {

		// setIntent makes later getIntent calls return this search result rather than the intent
		// that first started the activity.
		setIntent(intent);
		InitIntent(intent);
		
		return;
	}

	/**
	 * A search result carries a content URI. Its first row's SUGGEST_COLUMN_TEXT_1 is the chosen
	 * code, and APP_DATA is the bundle given to startSearch. An intent without data, or without
	 * that bundle, is ignored.
	 */
	private void InitIntent(Intent intent) {

		Uri data = intent.getData();

		if (data != null) {

			Cursor c = managedQuery(data, null, null, null, null);

			if (c != null) {

				c.moveToFirst();

				int i = c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);

				final Bundle bundle = intent.getBundleExtra(SearchManager.APP_DATA);
				final String s = c.getString(i);

				if (bundle != null) {

					int id = bundle.getInt("ID");
					String stock = bundle.getString("STOCK");

					// ID 0 adds a new stock, any other ID replaces the stock in row ID - 1
					if (id == 0) {

						HandleNewStock(s);

					} else {

						HandleEditStock(id - 1, s, stock);
					}
				}
			}
		}
	}

	/**
	 * Adds a row only when no row already holds the code, so restoring a saved list or picking a
	 * code twice still gives one row. The new row's colour comes from GetStockColour, and its
	 * subscription is posted to the command handler.
	 */
	protected void HandleNewStock(String s) {

		if (a_data_adapter.CheckExistingStock(s) == false) {

			DataList data = new DataList();
			data.code.setText(s);

			int colour = GetStockColour(s);
			data.code.setTextColor(colour);

			a_data_adapter.AddStockInfo(data);
			a_command_handler.RegisterStock(s);
		}
	}

	/**
	 * id is the zero-based row. The new code is rejected if any row already has it. The old code's
	 * unregister is posted before the new code's register, and the handler runs them in that
	 * order.
	 */
	protected void HandleEditStock(int id, String s, String stock) {

		if (a_data_adapter.CheckExistingStock(s) == false) {

			if (id < a_data_adapter.dataLists.size()) {

				DataList data = a_data_adapter.dataLists.get(id);
				TextView tv;

				if (id < a_data_adapter.dataLists.size()) {

					tv = data.code;

					if (tv != null) {

						tv.setText(s);

						int colour = GetStockColour(s);
						tv.setTextColor(colour);
					}

					a_command_handler.UnRegisterStock(stock);
					a_command_handler.RegisterStock(s);
				}
			}
		}
	}

	protected void SaveExistingStock() {

		// The fixed window number becomes the name of the SharedPreferences file.
		int i = GetWindowID();

		if (i == -1) {

			return;
		}

		SharedPreferences all;
		SharedPreferences.Editor editor;

		all = getSharedPreferences(String.valueOf(i), 0);
		editor = all.edit();
		// The file is cleared first so that rows removed since the last save do not come back.
		// Each kept code is stored under its row index as key, so rows [A, "", B] give keys "0"→A
		// and "2"→B.
		editor.clear();
		editor.commit();

		ArrayList<String> ownStock = a_data_adapter.GetStockList();

		for (i = 0; i < ownStock.size(); i++) {

			String s = ownStock.get(i);

			if (s == null) {

				continue;}

			if (s.compareToIgnoreCase("") == 0) {

				continue;
			}

			editor.putString(String.valueOf(i), s);
			editor.commit();
		}
	}

	protected void OpenSavedStock() {

		int i = GetWindowID();

		if (i == -1) {

			return;}

		SharedPreferences sp;

		sp = getSharedPreferences(String.valueOf(i), 0);

		if (sp != null) {

			// Keys are read as "0", "1" and so on, up to one less than the number of stored
			// entries. Each code goes through HandleNewStock, which also posts its registration.
			Map<String, ?> kv = sp.getAll();
			String s;

			if (kv == null) {

				return;
			}

			for (i = 0; i < kv.size(); i++) {

				s = (String) kv.get(String.valueOf(i));

				if (s == null) {

					continue;}
				s = s.trim();

				if (s.compareToIgnoreCase("") == 0) {

					continue;
				}

				HandleNewStock(s);
			}

			// default list when nothing was saved
			if (GetTotalStockOnList() <= 0) {

				HandleNewStock("DOID");
				HandleNewStock("BRAU");
				HandleNewStock("MEDC");
				HandleNewStock("BUMI");
				HandleNewStock("ENRG");
				HandleNewStock("UNSP");
				HandleNewStock("UNSP-W2");
				HandleNewStock("PNLF");
				HandleNewStock("BLTA");
				HandleNewStock("JKON");
			}
		}

		return;
	}

	@Override
	protected int GetWindowID() {

		// The same number is passed to SaveAct in Init.
		return 35651584;
	}

	/**
	 * The join thread, built with true, calls OpenSavedStock on the UI thread once the user is
	 * logged in.
	 */
	@Override
	public void onStart() {

		super.onStart();

		JoinToService join = new JoinToService(true);
		join.start();

		return;
	}
	
	/**
	 * The list is saved before the unsubscribe-all command is posted. The command itself runs
	 * later on the handler.
	 */
	@Override
	public void onStop()
	{
		SaveExistingStock();
		a_command_handler.UnRegisterAllStock();
		
		super.onStop();
	}

	/**
	 * The join thread, built with false, posts RegisterAllStock instead of restoring the list.
	 */
	@Override
	public void onResume() {

		super.onResume();

		JoinToService join = new JoinToService(false);
		join.start();

		return;
	}

	/** True when the code already has an entry in a_si_list. */
	private boolean IsRegistered(String s) {

		for (int i = 0; i < a_si_list.size(); i++) {

			if (a_si_list.get(i).code.compareTo(s) == 0) return true;
		}
		return false;
	}

	protected int GetTotalStockOnList() {

		return a_data_adapter.getCount();
	}

	protected ArrayList<String> GetStockOnList() {

		return a_data_adapter.GetStockList();
	}

	/**
	 * Starts the service in the background when it is not ready. The join threads then wait for
	 * it.
	 */
	protected void Init() {

		if (GetServiceStatus() == false) {

			StartService start = new StartService(true);
			start.start();
		}

		SaveAct(this, 35651584);
		
	}

	/**
	 * Runs off the UI thread and polls in two stages, first for the service and then for the user
	 * login. flag picks what happens after a successful login: true restores the saved list, false
	 * re-registers the current rows. Both stages end without any message when the application's
	 * exit_flag is set.
	 */
	private class JoinToService extends Thread {

		private boolean flag = false;

		public JoinToService(boolean clear) {

			flag = clear;
		}

		@Override
		public void run() {

			int counter = 0;

			// Polls once a second. counter is checked before each sleep, so the loop gives up once
			// counter passes 120, after about two minutes. Every twentieth tick (20, 40 … 120)
			// starts the service again.
			while (GetServiceStatus() == false) {

				adMainApplication app = (adMainApplication) getApplication();

				if (app.exit_flag == true) {

					return;
				}

				if (counter > 2 * 60) {

					break;
				}

				try {

					Thread.sleep(1 * 1000);
					counter++;

					if ((counter % 20) == 0) {

						StartService start = new StartService(true);
						start.start();
					}

				} catch (Exception e) {

				}
			}

			// After a timeout the service can still be absent, so this can give null, and the
			// thread ends with a log line.
			a_main_service = GetMainService();

			if (a_main_service != null) {

				counter = 0;
				boolean flag2 = false;

				try {

					// Polls login every two seconds and logs once at the start. After 120 checks,
					// about four minutes, it logs the count and stops, leaving flag2 false so
					// nothing is restored or registered.
					while ((flag2 = a_main_service.GetUserLoginStatus()) == false) {

						adMainApplication app = (adMainApplication) getApplication();

						if (app.exit_flag == true) {

							return;
						}

						if (counter == 0) {

							SendLogMessage("Waiting for service ...");
						}

						Thread.sleep(2 * 1000);

						counter++;

						if (counter >= 2 * 60) {

							SendLogMessage("Waiting for service too long ...(" + counter
									+ " times)");
							break;
						}
					}

					if (flag2) {

						if (flag) {

							// OpenSavedStock inflates rows and changes the adapter, so it is
							// posted to the UI thread rather than run here.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									OpenSavedStock();
								}
							});

						}else
						{
							a_command_handler.RegisterAllStock();
						}
						
						SendLogMessage("Register all stock summary ... ");
					}

				} catch (Exception e) {

				}

			} else {

				SendLogMessage("Get service ... [FAILED]");
			}

			return;
		}
	}

	/**
	 * Dispatches on the first character of the SUB_CMD field. 'T' and 'I' update a row, and
	 * characters with no case do nothing.
	 */
	@Override
	protected void BroadcastMessage(ArrayList<String> messages) {

		char c = messages.get(adStockSummaryRecord.SUB_CMD).charAt(0);

		switch (c) {

		case 'T':

			TradeData(messages);
			break;

		case 'I':

			InitData(messages);
			break;

		case 'O':

			OrderData(messages);
			break;
		}
	}

	/**
	 * Applies an initial snapshot to the first row whose code and board both match. Values are
	 * parsed as doubles and truncated, so "1250.0" shows as 1250. Volumes are divided by
	 * adGlobal.LOT as whole numbers, so with a LOT of 100 a volume of 2550 shows as 25. A parse
	 * failure keeps the fields parsed before it and leaves the rest at zero.
	 */
	private void InitData(ArrayList<String> messages) {

		int length = messages.size();

		int chg = 0;
		int last = 0;

		int bbp = 0;
		long bbv = 0;

		int bop = 0;
		long bov = 0;

		int clr = 0xFFF2B807;

		String code;
		String board;
		String initStock;

		TextView tv;
		int i;

		// Shorter messages are ignored and change nothing.
		if (length >= adStockSummaryInitRecord.LENGTH) {

			for (i = 0; i < a_data_adapter.getCount(); i++) {

				tv = a_data_adapter.dataLists.get(i).code;

				if (tv != null) {

					// a code may carry its board after a dot, the regular board is the default
					initStock = tv.getText().toString().trim();
					int idx = initStock.indexOf('.');

					// For example, "ABC.NG" gives code ABC and board NG, while a plain "ABC" gives
					// board RG.
					if (idx != -1) {

						code = initStock.substring(0, idx);
						board = initStock.substring(idx + 1, initStock.length());

					} else {

						code = initStock;
						board = "RG";
					}
					
					if (messages.get(adStockSummaryRecord.SEC).compareTo(code) == 0 && messages.get(adStockSummaryRecord.BOARD).compareTo(board) == 0) {
					
						try {
							
							chg = (int) Double.parseDouble(messages.get(adStockSummaryInitRecord.CHG));
							last = (int) Double.parseDouble(messages.get(adStockSummaryInitRecord.LAST));

							bbv = (long) Double.parseDouble(messages.get(adStockSummaryInitRecord.BEST_BID_VOL));
							bbv = bbv / adGlobal.LOT;
							bbp = (int) Double.parseDouble(messages.get(adStockSummaryInitRecord.BEST_BID_PRICE));

							bop = (int) Double.parseDouble(messages.get(adStockSummaryInitRecord.BEST_OFFER_PRICE));
							bov = (long) Double.parseDouble(messages.get(adStockSummaryInitRecord.BEST_OFFER_VOL));
							bov = bov / adGlobal.LOT;

						} catch (Exception e) {

						}

						// The colour follows the sign of the change. The default is used when the
						// change is zero or unparsed, one colour is used above zero and another
						// below, and the chosen colour is applied to all five value fields.
						if (chg > 0) {

							clr = 0xFF39B54A;
						}

						else if (chg < 0) {

							clr = 0xFFF00028;
						}

						// last

						tv = a_data_adapter.dataLists.get(i).last;

						if (tv != null) {

							tv.setText(adGlobal.format_text.DigitGrouping(
									String.valueOf(last), 0, false, false));
							tv.setTextColor(clr);
						}

						// bid volume

						tv = a_data_adapter.dataLists.get(i).bbv;

						if (tv != null) {

							tv.setText(adGlobal.format_text.DigitGrouping(
									String.valueOf(bbv), 0, false, true));
							tv.setTextColor(clr);
						}

						tv = a_data_adapter.dataLists.get(i).bbp;

						if (tv != null) {

							tv.setText(adGlobal.format_text.DigitGrouping(
									String.valueOf(bbp), 0, false, false));
							tv.setTextColor(clr);
						}

						// offer price & volume

						tv = a_data_adapter.dataLists.get(i).bop;

						if (tv != null) {

							tv.setText(adGlobal.format_text.DigitGrouping(
									String.valueOf(bop), 0, false, false));
							tv.setTextColor(clr);
						}

						tv = a_data_adapter.dataLists.get(i).bov;

						if (tv != null) {

							tv.setText(adGlobal.format_text.DigitGrouping(
									String.valueOf(bov), 0, false, true));
							tv.setTextColor(clr);
						}

						break;
					}
				}

			}
			
			// The rows' views are the adapter's own, so the text set above is what the list shows.
			// invalidate asks the list to redraw.
			a_list_view.invalidate();
		}
		
		return;
	}

	private void OrderData(ArrayList<String> messages) {

	}

	/**
	 * Matches rows on their trimmed code text alone, with no board split. The change is computed
	 * here as price minus previous, so prev 1000 and price 1050 give +50 and the rising colour.
	 * Integer parsing means decimal text throws, and the field that failed and all later fields
	 * stay at zero.
	 */
	private void TradeData(ArrayList<String> messages) {

		int length = messages.size();

		int chg = 0;
		int last = 0;

		int bbp = 0;
		long bbv = 0;

		int bop = 0;
		long bov = 0;

		int clr = 0xFFF2B807;
		int prev = 0;

		TextView tv;
		int i;
		View v;

		if (length >= adStockSummaryTradeRecord.LENGTH) {

			for (i = 0; i < a_data_adapter.getCount(); i++) {

				tv = a_data_adapter.dataLists.get(i).code;

				if (tv != null) {

					if (messages.get(adStockSummaryRecord.SEC).compareTo(tv.getText().toString().trim()) == 0) {

						// the highlighted row may have been removed meanwhile
						if (a_row_index >= a_data_adapter.getCount()) {

							a_row_index = i;
						}

						// move the highlight from the last traded row to this one
						v = a_data_adapter.getView(a_row_index, null, null);

						// getView returns each row's stored view, so clearing one background and
						// colouring another changes the rows on screen. Either null check ends the
						// update before any value is written.
						if (v != null) {

							v.setBackgroundDrawable(null);
							v.invalidate();

							v = a_data_adapter.getView(i, null, null);

							if (v != null) {

								v.setBackgroundColor(0xFF456B81);
								v.invalidate();
								a_row_index = i;

							} else {

								return;
							}

						} else {

							return;
						}

						try {
							
							prev = Integer.parseInt(messages.get(adStockSummaryTradeRecord.PREV));
							last = Integer.parseInt(messages.get(adStockSummaryTradeRecord.PRICE));
							chg = last - prev;

							bbv = Long.parseLong(messages.get(adStockSummaryTradeRecord.BEST_BID_VOL));
							bbv = bbv / adGlobal.LOT;

							bbp = Integer.parseInt(messages.get(adStockSummaryTradeRecord.BEST_BID_PRICE));
							bop = Integer.parseInt(messages.get(adStockSummaryTradeRecord.BEST_OFFER_PRICE));

							bov = Long.parseLong(messages.get(adStockSummaryTradeRecord.BEST_OFFER_VOL));
							bov = bov / adGlobal.LOT;

						} catch (Exception e) {

						}

						if (chg > 0) {

							clr = 0xFF39B54A;
						}

						else if (chg < 0) {

							clr = 0xFFF00028;
						}

						// last

						tv = a_data_adapter.dataLists.get(i).last;

						if (tv != null) {

							tv.setText(adGlobal.format_text.DigitGrouping(
									String.valueOf(last), 0, false, false));
							tv.setTextColor(clr);
						}

						// bid volume

						tv = a_data_adapter.dataLists.get(i).bbv;

						if (tv != null) {

							tv.setText(adGlobal.format_text.DigitGrouping(
									String.valueOf(bbv), 0, false, true));
							tv.setTextColor(clr);
						}

						tv = a_data_adapter.dataLists.get(i).bbp;

						if (tv != null) {

							tv.setText(adGlobal.format_text.DigitGrouping(
									String.valueOf(bbp), 0, false, false));
							tv.setTextColor(clr);
						}

						// offer price & volume

						tv = a_data_adapter.dataLists.get(i).bop;

						if (tv != null) {

							tv.setText(adGlobal.format_text.DigitGrouping(
									String.valueOf(bop), 0, false, false));
							tv.setTextColor(clr);
						}

						tv = a_data_adapter.dataLists.get(i).bov;

						if (tv != null) {

							tv.setText(adGlobal.format_text.DigitGrouping(
									String.valueOf(bov), 0, false, true));
							tv.setTextColor(clr);
						}

						// Only the first matching row is updated.
						break;
					}
				}

			}
		}
		
		return;
	}

	// model
	private class DataList {

		/**
		 * Each row inflates its own layout once and keeps direct references to its six text views.
		 * Values written to them stay with the row, because the adapter never swaps these views.
		 */
		private View v = null;
		private TextView code = null;
		private TextView last = null;
		private TextView bbp = null;
		private TextView bbv = null;
		private TextView bop = null;
		private TextView bov = null;

		DataList() {

			v = LayoutInflater.from(adStockSummaryV2.this).inflate(R.layout.stock_summary_list_v2, null);

			code = (TextView) v.findViewById(R.id.TV_SSL_CODE);
			last = (TextView) v.findViewById(R.id.TV_SSL_LAST);

			bbp = (TextView) v.findViewById(R.id.TV_SSL_BBP);
			bbv = (TextView) v.findViewById(R.id.TV_SSL_BBV);

			bop = (TextView) v.findViewById(R.id.TV_SSL_BOP);
			bov = (TextView) v.findViewById(R.id.TV_SSL_BOV);
		}

		private View GetStockView() {

			return v;
		}
	}

	// view controller
	private class DataAdapter extends BaseAdapter {

		/**
		 * The order here is the display order. EditStock, HandleEditStock and the highlight index
		 * all use these positions.
		 */
		private ArrayList<DataList> dataLists = new ArrayList<DataList>();

		@Override
		public int getCount() {

			return dataLists.size();
		}

		@Override
		public Object getItem(int arg0) {

			return null;
		}

		@Override
		public long getItemId(int arg0) {

			return 0;
		}

		/**
		 * Ignores convertView and returns the row's permanent view, which is why InitData and
		 * TradeData can write to these views directly.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			return dataLists.get(position).GetStockView();
		}

		private void AddStockInfo(DataList data) {

			dataLists.add(data);
			// OpenSavedStock is posted to the UI thread, so rows change there.
			runOnUiThread(a_update_adapter);
		}

		private void RemoveStockInfo(int removeIndex) {

			dataLists.remove(removeIndex);
			runOnUiThread(a_update_adapter);
		}

		/**
		 * Matches by object identity, so only a code TextView owned by a row gives its position,
		 * and any other view gives -1.
		 */
		private int GetPosStockInfo(View v) {

			for (int i = 0; i < getCount(); i++) {

				if (dataLists.get(i).code == (TextView) v) {

					return i;
				}
			}
			return -1;
		}

		/**
		 * Compares the trimmed row text without regard to case, so "abc" matches a row holding
		 * "ABC".
		 */
		private boolean CheckExistingStock(String s) {

			for (int i = 0; i < getCount(); i++) {

				if (dataLists.get(i).code.getText().toString().trim().compareToIgnoreCase(s) == 0) {

					return true;
				}
			}

			return false;
		}

		private ArrayList<String> GetStockList() {

			a_stock_list.clear();
			String tmp = "";

			for (int i = 0; i < getCount(); i++) {

				tmp = dataLists.get(i).code.getText().toString().trim();
				a_stock_list.add(tmp);
			}

			return a_stock_list;
		}

		/**
		 * Returns null for a negative or too-large position.
		 */
		private String GetStockCode(int pos) {

			if (pos >= 0 && pos < getCount()) {

				return dataLists.get(pos).code.getText().toString().trim();

			} else {

				return null;
			}
		}
	}

	/**
	 * Pairs a row code with the subscription id returned by RegisterStockSummaryMessage.
	 */
	private class StockID {

		String code;
		int id;
	}
}
