/*
 * Shows a ranked stock list fed by a background market-data service and re-sorts it on demand.
 * onStart launches JoinToService, which waits for the service and the user's login. It then, on
 * the main thread, clears the rows, sends a query through CommandHandler and registers for live
 * trades. Replies reach BroadcastMessage: query records become rows in DataAdapter plus StockData
 * entries in a_sdata_list, and trade records update those entries. Sorting reorders a_sdata_list
 * with adComparator and rewrites the existing row views by position, and onStop drops the
 * live-trade registration.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class adTopStock extends adBaseActivity {
	
	/**
	 * Message code that CommandHandler uses to carry a query request into its handleMessage.
	 */
	private static final int 		ID_COMMAND_REQUEST_QUERY				= 0x00210001;
	/**
	 * Cached service binding, refreshed from GetMainService in CommandHandler and JoinToService;
	 * it can stay null if the service never comes up, so callers check it before use.
	 */
	private adMainService			a_main_service							= null;
	private Spinner					a_sorting;
	private Spinner					a_type;
	/**
	 * Posted with runOnUiThread after each change to the row list, so the ListView hears of the
	 * change on the main thread.
	 */
	private Runnable				a_update_adapter						= new Runnable() {
        	
		@Override
		public void run() {
			a_data_adapter.notifyDataSetChanged();
		}
	};
	/**
	 * Long-pressing a row offers a launch menu for its stock. The menu has four entries when
	 * GetLoginPinStatus is true and two otherwise. Because the trading entries come last, indices
	 * 0 and 1 mean the same in both menus, and 2 and 3 exist only in the longer one.
	 */
	private AdapterView.OnItemLongClickListener	a_item_long_click			= new AdapterView.OnItemLongClickListener() {
		
		@Override
		public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
			String[]					aitems;
			
			if(GetLoginPinStatus()) {
				aitems						= new String[4];
				
				aitems[aitems.length - 4]	= "OrderBook";
				aitems[aitems.length - 3]	= "Broker Summary";
				aitems[aitems.length - 2]	= "Buy";
				aitems[aitems.length - 1]	= "Sell";
			} else {
				aitems						= new String[2];
				
				aitems[aitems.length - 2]	= "OrderBook";
				aitems[aitems.length - 1]	= "Broker Summary";
			}
			// The code is read once from the pressed row, so every menu choice acts on the same
			// stock.
			final String				stock_code = a_data_adapter.GetStockCode(pos);
			new AlertDialog.Builder(adTopStock.this)
			.setTitle("Launch")
			.setCancelable(true)
			.setItems(aitems, new DialogInterface.OnClickListener() {
			
				public void onClick(DialogInterface dialog, int which) {

					// A row whose code is empty gives nothing to act on, so the choice is ignored.
					if(stock_code.compareToIgnoreCase("") == 0) {
						return;
					}
					adMainApplication			appl;
					
					((adMainApplication)(getApplication())).last_stock = stock_code;
					// Each branch reuses a screen already held on the application object when
					// there is one. Otherwise it starts a new activity with REORDER_TO_FRONT, so
					// an existing instance is brought forward instead of stacked again.
					switch(which) {
					case 0:	// OrderBook
						appl		= (adMainApplication)getApplication();
						if(appl.obook != null) {
							appl.obook.RunNewStock();
						} else {
							// Create a new activity
					    	Intent				intn;
					    	intn				= new Intent(adTopStock.this, adOrderBookV2.class);
							intn.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(intn);
						}
						break;
					case 1:	// Broker Summary
						appl		= (adMainApplication)getApplication();
						if(appl.bsummary != null) {
							appl.bsummary.RunNewStock();
						} else {
							// Create a new activity
					    	Intent				intn;
					    	intn				= new Intent(adTopStock.this, adBrokerSummaryV2.class);
							intn.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(intn);
						}
						break;
					case 2:	// Buy
						adMainApplication		applb;
						applb					= (adMainApplication)getApplication();
						if(applb.obuy != null) {
							adOrderBuyV2			ob;
							ob = applb.obuy;

							// The buy screen is filled from the pressed row's own views: the code
							// text, the name looked up from that code, and the last-price text
							// passed as the price. An empty code leaves the name empty.
							TextView tv = (TextView) v.findViewById(R.id.TV_TSL_CODE);
        			
							String code = ""; String name = ""; String lot = "";
							if(tv != null) code = tv.getText().toString().trim();
							if(code.compareToIgnoreCase("") != 0) name = GetStockName(code);

							tv = (TextView) v.findViewById(R.id.TV_TSL_LAST);
							if(tv != null) lot = tv.getText().toString().trim();
				
							ob.SetParameter(code, name, lot);
							startActivity(ob.getIntent());
						} else {
							Intent					i;
							i						= new Intent(adTopStock.this, adOrderBuyV2.class);
							i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							
							TextView tv = (TextView) v.findViewById(R.id.TV_TSL_CODE);
        			
							String code = ""; String name = ""; String lot = "";
							if(tv != null) code = tv.getText().toString().trim();
							if(code.compareToIgnoreCase("") != 0) name = GetStockName(code);

							tv = (TextView) v.findViewById(R.id.TV_TSL_LAST);
							if(tv != null) lot = tv.getText().toString().trim();
				
							// A new buy screen gets the same values as extras; PRICE carries the
							// row's last price and QTY is left empty.
							i.putExtra("CODE",		code);
							i.putExtra("NAME",		name);
							i.putExtra("PRICE",		lot);
							i.putExtra("QTY",		"");
							startActivity(i);
						}
						break;
					case 3:	// Sell
						adMainApplication		appls;
						appls					= (adMainApplication)getApplication();
						if(appls.osell != null) {
							adOrderSellV2			os;
							os = appls.osell;

							// Mirrors the Buy branch step for step, only aimed at the sell screen.
							TextView tv = (TextView) v.findViewById(R.id.TV_TSL_CODE);
        			
							String code = ""; String name = ""; String lot = "";
							if(tv != null) code = tv.getText().toString().trim();
							if(code.compareToIgnoreCase("") != 0) name = GetStockName(code);

							tv = (TextView) v.findViewById(R.id.TV_TSL_LAST);
							if(tv != null) lot = tv.getText().toString().trim();
				
							os.SetParameter(code, name, lot);
							startActivity(os.getIntent());
						} else {
							Intent					i;
							i						= new Intent(adTopStock.this, adOrderSellV2.class);
							i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							
							TextView tv = (TextView) v.findViewById(R.id.TV_TSL_CODE);
        			
							String code = ""; String name = ""; String lot = "";
							if(tv != null) code = tv.getText().toString().trim();
							if(code.compareToIgnoreCase("") != 0) name = GetStockName(code);

							tv = (TextView) v.findViewById(R.id.TV_TSL_LAST);
							if(tv != null) lot = tv.getText().toString().trim();
				
							i.putExtra("CODE",		code);
							i.putExtra("NAME",		name);
							i.putExtra("PRICE",		lot);
							i.putExtra("QTY",		"");
							startActivity(i);
						}
						break;
					default:
						break;
		            }
				}
			}).show();
			
			// Returning false leaves the long press unconsumed.
			return false;
		}
	};
	
	/**
	 * Holds one pre-built row view per query record, in arrival order.
	 */
	private DataAdapter				a_data_adapter							= new DataAdapter();
	/**
	 * Id returned by RegisterLiveTradeMessage; 0 means nothing is registered, so onStop skips the
	 * unregister call.
	 */
	int								a_ltrade_id								= 0;	
	private MessageHandler			a_message_handler						= new MessageHandler();
	/**
	 * Binder callback through which the service delivers each record; it only hands the list to
	 * a_message_handler and touches no views.
	 */
	private adMessageService		a_message								= new adMessageService.Stub() {
		@Override
		public void MessageCallback(List<String> list) throws RemoteException {
			a_message_handler.PostMessage((ArrayList<String>)list);
		}
	};
	private CommandHandler			a_command_handler						= new CommandHandler();
		
	/**
	 * Queues query requests onto this handler, where the service and the login are checked before
	 * the request goes out.
	 */
	private class CommandHandler extends Handler {
		
		public void RequestQuery(ArrayList<String> al) {
			sendMessage(obtainMessage(ID_COMMAND_REQUEST_QUERY, al));
		}
	
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message m) {
			// Each message re-checks the service and refreshes a_main_service, so a request made
			// before the service connected is dropped with a log line.
			if(GetServiceStatus() == false) {
				SendLogMessage("Service not ready ...!");
				return;
			}
			a_main_service			= GetMainService();
			switch(m.what) {
			case ID_COMMAND_REQUEST_QUERY:
				try {
					if(a_main_service != null) {
						if(a_main_service.GetUserLoginStatus() == true) {
							ArrayList<String>				al;
							// The list may be null, as JoinToService sends it; it is passed to the
							// service as received.
							al								= (ArrayList<String>) m.obj;
							a_main_service.RequestQuery(a_message, 12, al);							
						} else {
							SendLogMessage("Service not ready ...!");
							return;
						}
					} else {
						SendLogMessage("Get service ... [FAILED]");
					}
				} catch (Exception e) {
					SendLogMessage(e.getMessage());
				}
				break;
			default:
				super.handleMessage(m);
				break;
			}
		}
	}

	/**
	 * Waits in the background for the service and the login, then triggers the first load. Phase
	 * one polls GetServiceStatus once a second and calls StartService again at counts 20, 40 and
	 * so on up to 120, giving up once count passes 120, about two minutes. Phase two polls the
	 * login every two seconds for up to 120 tries. Both phases return at once when the
	 * application's exit_flag is set.
	 */
	private class JoinToService extends Thread {
		
	    @Override
	    public void run() {
	    	int				count							= 0;
	
	    	while(GetServiceStatus() == false) {
				if (((adMainApplication)getApplication()).exit_flag) {
					return;
				}
				if(count > 120) break;
			    	try {
					Thread.sleep(1000);
					count++;
					if(count % 20 == 0) {
						new StartService(true).start();
					}
				} catch (Exception e) {}
		    }
			// Also reached when the first loop gave up, so the service may still be null here.
			a_main_service			= GetMainService();
			if(a_main_service != null) {
				try {
					boolean					status;
					count					= 0;
					while(true) {
						status				= a_main_service.GetUserLoginStatus();
						if(status == true) break;
						if(((adMainApplication)getApplication()).exit_flag) {
							return;
						}
						// Logs only on the first wait, not on every poll.
						if(count == 0) {
							SendLogMessage("Waiting for service ...");
						}
						Thread.sleep(2000);
						count++;
						if(count >= 120) {
							SendLogMessage("Waiting for service too long ...(" + count + " times)");
							break;
						}
					}
					if(status == true) {
						// The reset, query and registration run on the main thread, and are skipped
						// once onStop has run for this thread. The row lists and numbering are
						// reset so the reply's rows are numbered from 1. The returned id is
						// kept so onStop can unregister, and "*" registers for all trades.
						final ArrayList<String>		all;
						
						all							= new ArrayList<String>();
						all.add("*");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(a_join != JoinToService.this) return;
								a_data_adapter.RemoveAllRows();
								a_sdata_list.clear();
								a_number					= 0;
								a_command_handler.RequestQuery(null);
								try {
									a_ltrade_id				= a_main_service.RegisterLiveTradeMessage(a_message, all);
								} catch (Exception e) {
									SendLogMessage(e.getMessage());
								}
							}
						});
					}
				} catch (Exception e) {
					SendLogMessage(e.getMessage());
				}
			} else {
				SendLogMessage("Get service ... [FAILED]");
			}
	    }
	}
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);

		setContentView(R.layout.top_stock_layout);

 		LinearLayout ll = (LinearLayout)findViewById(R.id.LL_TSL_MAIN);
 		if(ll != null) ll.setOnTouchListener(this);
		
		InitMenuBar(R.id.VS_TSL_DEFAULT_MENU);

		//----------------------------------------------------------------------
		// Spinner --> Sorting
		
		ArrayAdapter<CharSequence> aa = ArrayAdapter.createFromResource(this, R.array.s_ts_sorting, android.R.layout.simple_spinner_item);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		a_sorting = (Spinner) findViewById(R.id.S_TSL_SORTING);
		if(a_sorting != null) {
			a_sorting.setAdapter(aa);
			a_sorting.setOnItemSelectedListener(a_item_click);
		}
		// The saved column is read and a_last_col set to -1 first, so the selection listener sees
		// a change. It then resets a_sort_mode to false and sorts by that column, which is total
		// value on a new instance because a_last_col starts at 4.
		int col = a_last_col;
		a_last_col = -1;
		a_sorting.setSelection(col);
		
		//----------------------------------------------------------------------
		// Spinner --> Type
		
		aa = ArrayAdapter.createFromResource(this, R.array.s_ts_type, android.R.layout.simple_spinner_item);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		a_type = (Spinner) findViewById(R.id.S_TSL_TYPE);
		if(a_type != null) a_type.setAdapter(aa);

		//----------------------------------------------------------------------
		// ListView
		
		ListView lv		= (ListView)findViewById(R.id.LV_TSL_DATA);
		// A long press opens the launch menu; the activity itself is the touch listener, as on the
		// main layout.
		if(lv != null) {
			lv.setAdapter(a_data_adapter);
			lv.setOnItemLongClickListener(a_item_long_click);
			lv.setOnTouchListener(this);
		}

		//----------------------------------------------------------------------
		// Listener
		
		TextView t = (TextView)findViewById(R.id.TV_TSL_HCODE);
		if(t != null) t.setOnClickListener(a_click);
		
		t = (TextView)findViewById(R.id.TV_TSL_HLAST);
		if(t != null) t.setOnClickListener(a_click);
		
		t = (TextView)findViewById(R.id.TV_TSL_HCHG);
		if(t != null) t.setOnClickListener(a_click);
		
		t = (TextView)findViewById(R.id.TV_TSL_HPCHG);
		if(t != null) t.setOnClickListener(a_click);
		
		t = (TextView)findViewById(R.id.TV_TSL_HTVAL);
		if(t != null) t.setOnClickListener(a_click);
		
		Init();
	}
	
	/**
	 * Starts the service if it is not running yet, and records this screen under the same id that
	 * GetWindowID returns.
	 */
	private void Init() {
		if(GetServiceStatus() == false) {
			new StartService(true).start();
		}
		SaveAct(this, 35651609);
	}
	
	/**
	 * A new join thread is made on every start. a_join names the current one, so the main-thread
	 * step of an older thread, which checks a_join, does nothing.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		JoinToService	join					= new JoinToService();
		a_join									= join;
		join.start();
	}
	
	private JoinToService	a_join						= null;
	
	/**
	 * a_join is cleared first, so a join thread still waiting will not load or register after the
	 * stop. The live-trade registration is then dropped, but only while the user is still logged
	 * in.
	 */
	@Override
	public void onStop() {
		a_join									= null;
		if(a_ltrade_id != 0) {
			try {
				if(a_main_service != null) {
					if(a_main_service.GetUserLoginStatus() == true) {
						a_main_service.UnRegisterLiveTradeMessage(a_ltrade_id);
					}
				}
			} catch (Exception e) {
				SendLogMessage(e.getMessage());
			}
		}
		super.onStop();
	}

	@Override
	protected int GetWindowID() {
		return 35651609;
	}

	/**
	 * Dispatches on the first character of the header field. 'G' records with more than four
	 * fields are query replies, and command 'D' sends them to ProcessTopStockQuery. 'B' records
	 * are live trades. An empty list is rejected before the header is read.
	 */
	@Override
	protected void BroadcastMessage(ArrayList<String> al) {
		if(al.size() < 1) return;
		char						rth;
		rth							= al.get(adLiveNewsRecord.RECORD_TYPE_HEADER).charAt(0);
		
		switch(rth) {
		case 'G':
			if(al.size() <= 4) break;
			char					cmd;
			cmd						= al.get(adQueryBody.CMD).charAt(0);
			switch(cmd) {
			case 'D':
				ProcessTopStockQuery(al);
				break;
			default:
				break;
			}
			break;
		case 'B':
			ProcessLiveTradeMessage(al);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Stays false until a query reply shorter than a full top-stock record arrives. Live trades
	 * are ignored until then.
	 */
	private boolean							a_tstok_flag		= false;
	/**
	 * Running row number, reset to 0 before each load and each redisplay so rows count from 1.
	 */
	private int								a_number			= 0;
	/**
	 * Sort direction read by every adComparator: false gives descending numbers and ascending
	 * codes, and true reverses both.
	 */
	private boolean							a_sort_mode			= false;
	/**
	 * Numeric copy of each row, created in the same order as the adapter's rows. Sorting moves
	 * only these entries, and DisplayTopStock then rewrites the rows in place by position.
	 */
	private ArrayList<StockData>			a_sdata_list		= new ArrayList<StockData>();
	private adComparator					a_code_comp			= new adComparator(0);
	private adComparator					a_last_comp			= new adComparator(1);
	private adComparator					a_chg_comp			= new adComparator(2);
	private adComparator					a_pchg_comp			= new adComparator(3);
	private adComparator					a_tval_comp			= new adComparator(4);
	/**
	 * Column last sorted by: 0 code, 1 last, 2 change, 3 percent change, 4 total value, matching
	 * SortingBrokerData's cases and the header mapping in a_click.
	 */
	private int								a_last_col			= 4;
	
	/**
	 * A record shorter than adTopStockRecord.LENGTH carries no row and instead enables live-trade
	 * updates. A full record builds a new row view and its matching StockData entry.
	 */
	private void ProcessTopStockQuery(ArrayList<String> al) {
		int			sz;
		
		sz			= al.size();
		if(sz < adTopStockRecord.LENGTH) {
			a_tstok_flag		= true;
		} else {
			String code, last, chg, pchg, tval;
			code				= al.get(adTopStockRecord.CODE);
			last				= al.get(adTopStockRecord.LAST);
			chg					= al.get(adTopStockRecord.CHG);
			pchg				= al.get(adTopStockRecord.PCHG);
			tval				= al.get(adTopStockRecord.TVAL);
			
			int					fg;
			// Colour for zero change. It is also kept when the change text does not parse, since c
			// stays 0.
			fg					= 0xFFF2B807;
			
			float				c;
			c					= 0;
			
			try {
				c				= Float.parseFloat(chg);
			} catch(Exception e) {};
			if(c > 0) {
				fg				= 0xFF39B54A;
			} else if(c < 0) {
				fg				= 0xFFF00028;
			}

			DataList			dl;
			dl					= new DataList();
			
			String				n;
			// The counter is pre-incremented, so the first row reads "1.".
			n					= String.valueOf(++a_number) + ".";
			dl.number.setText(n);
			dl.number.setTextColor(fg);

			dl.last.setText(adGlobal.format_text.DigitGrouping(last, 0, false, false));
			dl.last.setTextColor(fg);
			
			dl.chg.setText(adGlobal.format_text.DigitGrouping(chg, 0, true, false));
			dl.chg.setTextColor(fg);

			dl.pchg.setText(adGlobal.format_text.DigitGrouping(pchg, 2, true, false));
			dl.pchg.setTextColor(fg);
			
			dl.code.setText(code);
			// The code takes the service's colour for that stock; if the call throws, it keeps the
			// change colour set above.
			try {
				fg = a_main_service.GetStockColour(code);
				if(fg == -1) fg = 0xFFFFFFFF;
			} catch(Exception e) {
			}
			dl.code.setTextColor(fg);
			

			dl.tval.setText(adGlobal.format_text.DigitGrouping(tval, 2, false, true));
			dl.tval.setTextColor(0xFFC3996B);

			a_data_adapter.AddInfo(dl);
			InitStockData(code, last, chg, pchg, tval);
		}
	}
	
	/**
	 * Ignored until a_tstok_flag is set, and also when shorter than a full trade record. Only
	 * records whose header is 'B' reach UpdateStockData.
	 */
	private void ProcessLiveTradeMessage(ArrayList<String> al) {
		if(a_tstok_flag == false) return;
		char			rth;
		int				sz;
		sz				= al.size();
		if(sz < adTradeRecord.LENGTH) return;
		rth				= al.get(adTradeRecord.RECORD_TYPE_HEADER).charAt(0);
		switch(rth) {
		case 'B':
			{
				String			code, price, vol, prev;
				code			= al.get(adTradeRecord.SEC);
				price			= al.get(adTradeRecord.PRICE);
				vol				= al.get(adTradeRecord.VOL);
				prev			= al.get(adTradeRecord.PREV);
				UpdateStockData(code, price, vol, prev);
			}
			break;
		default:
			break;
		}
	}
		
	/**
	 * Parses the reply's text into numbers for sorting; last and change are parsed as floats and
	 * truncated, so "1250.5" becomes 1250. All four parses share one try, so a bad value leaves
	 * that field and every later one at 0, while earlier fields keep their parsed values.
	 */
	private void InitStockData(String code, String last, String chg, String pchg, String tval) {
		int					ilast, ichg;
		float				fpchg;
		long				ltval;
		ilast				= 0;
		ichg				= 0;
		fpchg				= 0;
		ltval				= 0;
		
		try {
			ilast			= (int)Float.parseFloat(last);
			ichg			= (int)Float.parseFloat(chg);
			fpchg			= Float.parseFloat(pchg);
			ltval			= (long)Double.parseDouble(tval);
		} catch (Exception e) {
		}
		
		StockData			sd;
		sd					= new StockData();
		sd.code				= code;
		sd.last				= ilast;
		sd.chg				= ichg;
		sd.pchg				= fpchg;
		sd.tval				= ltval;
		
		a_sdata_list.add(sd);
	}

	/**
	 * Applies one trade to the matching entry and skips codes that are not in the list. With price
	 * 1050, prev 1000 and vol 200, chg becomes 50, pchg 5.0 and tval grows by 210000. A zero prev
	 * gives pchg 0 instead of dividing by zero. Only a_sdata_list changes here, and the rows show
	 * it at the next sort.
	 */
	private void UpdateStockData(String code, String price, String vol, String prev) {
		int				id;
		id				= FindBrokerData(code);
		if(id == -1) return;
		
		int				iprice, iprev;
		long			lvol;
		iprice			= 0;
		iprev			= 0;
		lvol			= 0;
		
		try {
			iprice		= (int)Float.parseFloat(price);
			iprev		= (int)Float.parseFloat(prev);
			lvol		= (long)Double.parseDouble(vol);
		} catch (Exception e) {
		}
		
		int				ichg;
		float			fpchg;
		
		ichg			= iprice - iprev;
		if(iprev == 0) {
			fpchg		= 0;
		} else {
			fpchg		= ((float)ichg / (float)iprev) * 100;
		}
		
		a_sdata_list.get(id).last		= iprice;
		a_sdata_list.get(id).chg		= ichg;
		a_sdata_list.get(id).pchg		= fpchg;
		// iprice is widened to long before it is multiplied by lvol, so the product is computed in
		// long arithmetic.
		a_sdata_list.get(id).tval		+= (iprice * lvol);
	}
	
	/**
	 * Linear, case-insensitive search by code that returns the index of the first match, or -1.
	 */
	private int FindBrokerData(String code) {
		int			i;
			
		for(i=0;i<a_sdata_list.size();i++) {
			if(code.compareToIgnoreCase(a_sdata_list.get(i).code) == 0) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Columns outside 0 to 4 return before the rows are touched. Otherwise every row is blanked
	 * with "-" and refilled from the sorted list, so a row without a matching entry stays "-".
	 */
	private void SortingBrokerData(int col) {
		switch(col) {
		case 0:
			Collections.sort(a_sdata_list,	a_code_comp);
			break;
		case 1:
			Collections.sort(a_sdata_list,	a_last_comp);
			break;
		case 2:
			Collections.sort(a_sdata_list,	a_chg_comp);
			break;
		case 3:
			Collections.sort(a_sdata_list,	a_pchg_comp);
			break;
		case 4:
			Collections.sort(a_sdata_list,	a_tval_comp);
			break;
		default:
			return;
		}
		a_data_adapter.CleanAllRows();
		DisplayTopStock();
	}
	
	/**
	 * Writes a_sdata_list into the existing row views by position and skips rows beyond the list.
	 * The sign of the change picks one colour for change, last, percent change and number. Total
	 * value keeps the colour it got when the row was built. Percent change goes through
	 * String.valueOf(float), so 5.0f becomes "5.0" before DigitGrouping.
	 */
	private void DisplayTopStock() {
		a_number		= 0;
		float			c;
		int				p, fg;
		for(int i=0;i<a_data_adapter.getCount();i++) {
			if(i < a_sdata_list.size()) {
				String		tmp;

				TextView tv = ((DataList)(a_data_adapter.al.get(i))).chg;
				p = a_sdata_list.get(i).chg;
				tv.setText(adGlobal.format_text.DigitGrouping(String.valueOf(p), 0, false, false));
				
				c				= p;
				fg				= 0xFFF2B807;
				if(c > 0) {
					fg			= 0xFF39B54A;
				} else if(c < 0) {
					fg			= 0xFFF00028;
				}
				tv.setTextColor(fg);
			
				tv = ((DataList)(a_data_adapter.al.get(i))).last;
				p = a_sdata_list.get(i).last;
				tv.setText(adGlobal.format_text.DigitGrouping(String.valueOf(p), 0, false, false));
				tv.setTextColor(fg);
			
				tv = ((DataList)(a_data_adapter.al.get(i))).pchg;
				c = a_sdata_list.get(i).pchg;
				tv.setText(adGlobal.format_text.DigitGrouping(String.valueOf(c), 2, true, false));
				tv.setTextColor(fg);
			
				tv = ((DataList)(a_data_adapter.al.get(i))).number;
				tmp	= String.valueOf(++a_number) + ".";
				tv.setText(tmp);
				tv.setTextColor(fg);
				
				tv = ((DataList)(a_data_adapter.al.get(i))).code;
				tmp	= a_sdata_list.get(i).code;
				tv.setText(tmp);
				try {
					fg = a_main_service.GetStockColour(tmp);
					if(fg == -1) fg = 0xFFFFFFFF;
				} catch(Exception e) {
				}
				tv.setTextColor(fg);

				tv = ((DataList)(a_data_adapter.al.get(i))).tval;
				tmp	= String.valueOf(a_sdata_list.get(i).tval);
				tv.setText(adGlobal.format_text.DigitGrouping(tmp, 2, false, true));
			}
		}
	}

	/**
	 * Sortable numeric state for one row; code is the key that FindBrokerData matches on.
	 */
	private class StockData {
		String						code;
		int							last;
		int							chg;
		float						pchg;
		long						tval;
	}

	/**
	 * Choosing a new column resets a_sort_mode to false, and choosing the same one again toggles
	 * it. The spinner calls this only when its position changes, which is why a_click handles
	 * repeated taps itself.
	 */
	private AdapterView.OnItemSelectedListener	a_item_click				= new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
			
			if(a_last_col != pos) {
				a_sort_mode = false;
			} else {
				a_sort_mode = a_sort_mode == true ? false : true;
			}
			a_last_col = pos;
			SortingBrokerData(pos);
		}

		@Override
		public void onNothingSelected(AdapterView<?> av) {
			
		}
	};

	/**
	 * Header taps map to the same column numbers as the spinner. A different column goes through
	 * the spinner, whose listener sorts. The same column toggles the direction here, because
	 * setting the spinner to its current position would not fire the listener.
	 */
	private View.OnClickListener	a_click							= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int									pos, last;
			last								= a_last_col;

			switch(v.getId()) {
			case R.id.TV_TSL_HCODE:
				pos								= 0;
				break;
			case R.id.TV_TSL_HLAST:
				pos								= 1;
				break;
			case R.id.TV_TSL_HCHG:
				pos								= 2;
				break;
			case R.id.TV_TSL_HPCHG:
				pos								= 3;
				break;
			case R.id.TV_TSL_HTVAL:
				pos								= 4;
				break;
			default:
				return;
			}
			
			if(a_last_col != pos) {
				a_sorting.setSelection(pos);
			} else {
				a_sort_mode = a_sort_mode == true ? false : true;
				a_last_col = pos;
				SortingBrokerData(pos);
			}
		}
	};

	/**
	 * getView ignores the recycled view and returns each row's own inflated view, so rows keep
	 * their views for life and can be updated directly by index. getItem and getItemId return null
	 * and 0.
	 */
	private class DataAdapter extends BaseAdapter {
		
		private ArrayList<DataList>				al					= new ArrayList<DataList>();

		@Override
		public int getCount() {
			return al.size();
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View v, ViewGroup vg) {
			DataList					dl;
			dl							= al.get(pos);
			return dl.GetStockView();
		}
		
		/**
		 * Appends the row and posts a_update_adapter, so the list refreshes on the main thread.
		 */
		private void AddInfo(DataList dl) {
			al.add(dl);
    		runOnUiThread(a_update_adapter);
		}

		private void RemoveAllRows() {
			al.clear();
    		runOnUiThread(a_update_adapter);
		}


		/**
		 * Blanks every row's text without removing rows, so the row count still equals the number
		 * of query records.
		 */
		private void CleanAllRows() {
	        for(int i=0;i<getCount();i++) {
	    		al.get(i).number.setText("-");
	    		al.get(i).code.setText("-");
	    		al.get(i).last.setText("-");
	    		al.get(i).chg.setText("-");
	    		al.get(i).pchg.setText("-");
	    		al.get(i).tval.setText("-");
	        }
    		runOnUiThread(a_update_adapter);
		}

		/**
		 * Returns null for positions outside the list.
		 */
		private String GetStockCode(int pos) {
			if(pos >= 0 && pos < getCount()) {
				return al.get(pos).code.getText().toString().trim();
			}
			return null;
		}
	}

	/**
	 * Field initialisers run in declaration order, so the row layout is inflated before its text
	 * views are looked up in it.
	 */
	private class DataList{
		
		private View		v							= LayoutInflater.from(adTopStock.this).inflate(R.layout.top_stock_list, null);

		private TextView	number						= (TextView)v.findViewById(R.id.TV_TSL_NUMBER);
		private TextView	code						= (TextView)v.findViewById(R.id.TV_TSL_CODE);
		private TextView	last						= (TextView)v.findViewById(R.id.TV_TSL_LAST);
		private TextView	chg							= (TextView)v.findViewById(R.id.TV_TSL_CHG);
		private TextView	pchg						= (TextView)v.findViewById(R.id.TV_TSL_PCHG);
		private TextView	tval						= (TextView)v.findViewById(R.id.TV_TSL_TVAL);
		
		DataList() {
		}
		
		private View GetStockView() {
			return v;
		}
	}

	
	/**
	 * Raw Comparator over StockData, fixed to one column when built. The direction comes from
	 * a_sort_mode at compare time, so the same five instances serve both directions. Ties return
	 * 0, and an unknown column treats everything as equal.
	 */
	private class adComparator implements Comparator {

		private int						col								= 0;
		
		public adComparator(int b) {
			col								= b;
		}

		@Override
		public int compare(Object o0, Object o1) {
			StockData			sd0, sd1;
			sd0					= (StockData)o0;
			sd1					= (StockData)o1;

			switch(col) {
			case 0:
				return a_sort_mode==true ? 
						sd1.code.compareToIgnoreCase(sd0.code) : 
						sd0.code.compareToIgnoreCase(sd1.code);
			case 1:
				if(a_sort_mode==true) {
					return sd0.last > sd1.last ? 1 : (sd0.last < sd1.last ? -1 : 0);
				} else {
					return sd1.last > sd0.last ? 1 : (sd1.last < sd0.last ? -1 : 0);
				}
			case 2:
				if(a_sort_mode==true) {
					return sd0.chg > sd1.chg ? 1 : (sd0.chg < sd1.chg ? -1 : 0);
				} else {
					return sd1.chg > sd0.chg ? 1 : (sd1.chg < sd0.chg ? -1 : 0);
				}
			case 3:
				if(a_sort_mode==true) {
					return sd0.pchg > sd1.pchg ? 1 : (sd0.pchg < sd1.pchg ? -1 : 0);
				} else {
					return sd1.pchg > sd0.pchg ? 1 : (sd1.pchg < sd0.pchg ? -1 : 0);
				}
			case 4:
				if(a_sort_mode==true) {
					return sd0.tval > sd1.tval ? 1 : (sd0.tval < sd1.tval ? -1 : 0);
				} else {
					return sd1.tval > sd0.tval ? 1 : (sd1.tval < sd0.tval ? -1 : 0);
				}
			default:
				break;
			}
			return 0;
		}
	}
}
