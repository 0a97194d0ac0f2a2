/*
 * Shows a ranked top-stock list that is filled once from a query reply and then kept current from
 * live trades. On start a background thread waits for the service and the user's login. It then
 * posts to the main looper a reset, a query request through CommandHandler and a live-trade
 * registration. BroadcastMessage routes incoming records: query rows become rows, and trade
 * records update stock numbers. Each stock lives both as a kept row view in DataAdapter and as a
 * StockData entry in a_sdata_list at the same index. Live trades change only the StockData, so the
 * screen shows them after the next sort, which reorders a_sdata_list and rewrites the views in
 * that order.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

public class adTopStockFragment extends adBaseFragment {
  /**
   * The what-code CommandHandler uses for a query request; handleMessage passes any other
   * what-code to the base Handler.
   */
  private static final int ID_COMMAND_REQUEST_QUERY = 0x210001;
    
  private adMainService a_main_service;
  
  
  private Spinner a_sorting;
  private Spinner a_type;

  /**
   * Every DataAdapter change posts this through runOnUiThread, so the ListView is always notified
   * on the UI thread.
   */
  private Runnable a_update_adapter = new Runnable() {
    public void run() {
      a_data_adapter.notifyDataSetChanged();
    }
  };

  
  /**
   * The entries offered depend on whether the PIN login is active, so indexes 2 and 3 (Buy, Sell)
   * can only be picked while it is.
   */
  private AdapterView.OnItemLongClickListener a_item_long_click =
    new AdapterView.OnItemLongClickListener() {
      public boolean onItemLongClick (AdapterView<?> parent,
      View v, int position, long id) {
        String items []; {
          if (((adBaseActivity)getActivity()).GetLoginPinStatus()) {
            items = new String [] {
              "OrderBook",
              "Broker Summary",
              "Buy",
              "Sell"
            };
          } else {
            items = new String [] {
              "OrderBook",
              "Broker Summary"
            };
          }
        }

        // Read from the row's code cell, so after a re-sort it names the stock now shown at that
        // position, not the one first loaded there.
        final String stock_code =
          a_data_adapter.GetStockCode(position);
        AlertDialog dialog = (new AlertDialog.Builder(getActivity()))
          .setTitle("Launch")
          .setCancelable(true)
          .setItems(
            items,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // An empty code does nothing; otherwise the code is stored as the application's
                // last stock before any screen is run or started.
                if (stock_code.compareToIgnoreCase("") != 0) {
                  adMainApplication appl =
                    (adMainApplication)getActivity().getApplication();
                  appl.last_stock = stock_code;
                  switch (which) {
                  case 0: {
                    // An order-book screen the application already holds is told to run the new
                    // stock; otherwise REORDER_TO_FRONT brings an existing instance forward or
                    // starts one.
                    if (appl.obook != null) {
                      appl.obook.RunNewStock();
                    } else {
                      Intent intent = new Intent(getActivity(), adOrderBookV2.class);
                      intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                      startActivity(intent);
                    }
                  } break;
                  case 1: {
                    if (appl.bsummary != null) {
                      appl.bsummary.RunNewStock();
                    } else {
                      Intent intent = new Intent(getActivity(), adBrokerSummaryV2.class);
                      intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                      startActivity(intent);
                    }
                  } break;
                  case 2:
                  case 3: {
                    // Buy and Sell take the row's code, its name, and the last price from the
                    // clicked row's view.
                    String code = stock_code, price = "";
                    String name = ((adBaseActivity)getActivity()).GetStockName(code);
                    TextView tv = (TextView)v.findViewById(R.id.TV_TSL_LAST);
                    if (tv != null) price = tv.getText().toString().trim();

                    // A buy or sell screen the application holds gets the values through
                    // SetParameter and is restarted from its own intent; without one, a new
                    // activity gets them as extras with an empty QTY.
                    if ((which == 2) && (appl.obuy != null)) {
                      appl.obuy.SetParameter(code, name, price);
                      startActivity(appl.obuy.getIntent());
                    } else if ((which == 3) && (appl.osell != null)) {
                      appl.osell.SetParameter(code, name, price);
                      startActivity(appl.osell.getIntent());
                    } else {
                      Intent intent = new Intent(getActivity(),
                        (which == 2) ? adOrderBuyV2.class : adOrderSellV2.class);
                      intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                      intent.putExtra("CODE", code);
                      intent.putExtra("NAME", name);
                      intent.putExtra("PRICE", price);
                      intent.putExtra("QTY", "");
                      startActivity(intent);
                    }
                  } break;
                  }
                }
              }
            })
          .create();
        dialog.show();
        // Returning false leaves the long-press unconsumed.
        return false;
      }
    };
  
  private DataAdapter a_data_adapter = new DataAdapter();
  /**
   * Registration id of the live-trade feed, 0 meaning none; the setup posted by JoinToService
   * registers only while it is 0, and onStop unregisters and resets it.
   */
  int a_ltrade_id;
  /**
   * True between onStart and onStop; the deferred setup checks it so nothing is registered after
   * the fragment has stopped.
   */
  private boolean a_started = false;
  
  public adTopStockFragment () {
    a_ltrade_id = 0;
  }
  
  /**
   * Built on the main looper, like the command handler, so both handle their messages on the UI
   * thread where the row views are changed.
   */
  private MessageHandler a_message_handler =
    new MessageHandler(Looper.getMainLooper());
  /**
   * Service callback: each received record list is handed to a_message_handler.
   */
  private adMessageService a_message =
    new adMessageService.Stub() {
      public void MessageCallback(List<String> al) throws
      RemoteException {
        a_message_handler.PostMessage((ArrayList<String>)al);
      }
    };
  private CommandHandler a_command_handler =
    new CommandHandler(Looper.getMainLooper());
  
  private class CommandHandler extends Handler {
    public CommandHandler (Looper looper) {
      super(looper);
    }

    /**
     * Commands are dropped unless the activity reports the service running, and the service
     * reference is re-read each time. A query is sent only while the user is logged in, and any
     * exception is swallowed, so a failed request just leaves nothing to display.
     */
    public void handleMessage (Message m) {
      if (((adBaseActivity)getActivity()).GetServiceStatus()) {
        a_main_service =
          ((adBaseActivity)getActivity()).GetMainService();
        switch (m.what) {
        case ID_COMMAND_REQUEST_QUERY: {
          try {
            if (a_main_service != null &&
            a_main_service.GetUserLoginStatus()) {
              ArrayList<String> al = (ArrayList<String>)m.obj;
              a_main_service.RequestQuery(a_message, 12, al);
            }
          } catch (Exception e) {
          }
        } break;
        default: {
          super.handleMessage(m);
        } break;
        }
      }
    }
  
    /**
     * Queues the request instead of calling the service directly, so callers on any thread send it
     * from the main looper.
     */
    public void RequestQuery (ArrayList<String> al) {
      sendMessage(obtainMessage(ID_COMMAND_REQUEST_QUERY, al));
    }
  };
  
  /**
   * Set when a query reply is shorter than a full top-stock record, which ends the list; live
   * trades are applied only after that, so they never update a half-loaded list.
   */
  private boolean a_tstok_flag;
  /**
   * Running row number, raised once per row built or rewritten, giving "1.", "2." and so on.
   */
  private int a_number;
  /**
   * Sort direction read by every adComparator: false gives codes A to Z but numbers largest first;
   * true reverses both.
   */
  private boolean a_sort_mode;

  
  /**
   * Numeric copy of each row, matching the adapter's views index for index after each sort; live
   * trades update only these values.
   */
  private ArrayList<StockData> a_sdata_list = new ArrayList<StockData>();
  
  /**
   * One comparator per sort column, indexed like the sorting spinner and the five header cells: 0
   * code, 1 last, 2 change, 3 percent change, 4 traded value.
   */
  private adComparator a_code_comp = new adComparator(0);
  private adComparator a_last_comp = new adComparator(1);
  private adComparator a_chg_comp = new adComparator(2);
  private adComparator a_pchg_comp = new adComparator(3);
  private adComparator a_tval_comp = new adComparator(4);
  
  /**
   * Column of the last sort; starting at 4 makes a new view open sorted by traded value.
   */
  private int a_last_col = 4;
  
  {
    a_tstok_flag = false;

    a_number = 0;
    a_sort_mode = false;
  }
  
  public View onCreateView (
    LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state) {
    View v = LayoutInflater.from(getActivity())
    .inflate(R.layout.top_stock_layout, null);
    {
      LinearLayout ll = (LinearLayout)v.findViewById(R.id.LL_TSL_MAIN);
      if (ll != null) {
        ll.setOnTouchListener(this);
      }
      InitMenuBar(v, R.id.VS_TSL_DEFAULT_MENU);    
    }

    ArrayAdapter<CharSequence> adapter = null;
    
    adapter = ArrayAdapter.createFromResource(
      getActivity(), R.array.s_ts_sorting, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    a_sorting = (Spinner)v.findViewById(R.id.S_TSL_SORTING);
    if (a_sorting != null) {
      a_sorting.setAdapter(adapter);
      a_sorting.setOnItemSelectedListener(a_item_click);
    }
    // The column is set to -1 before being selected so the listener sees a change and resets the
    // direction rather than flipping it; with a_last_col 4 the view sorts traded value largest
    // first.
    int col = a_last_col;
    a_last_col = -1;
    a_sorting.setSelection(col);
    
    
    adapter = ArrayAdapter.createFromResource(
      getActivity(), R.array.s_ts_type, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    a_type = (Spinner)v.findViewById(R.id.S_TSL_TYPE);
    if (a_type != null) {
      a_type.setAdapter(adapter);
    }

    {
      ListView lv = (ListView)v.findViewById(R.id.LV_TSL_DATA);
      if (lv != null) {
        lv.setAdapter(a_data_adapter);
        lv.setOnItemLongClickListener(a_item_long_click);
        lv.setOnTouchListener(this);
      }
    }

    // Each header cell shares a_click, which maps its id to a sort column.
    TextView _tv = null;
    
    _tv = (TextView)v.findViewById(R.id.TV_TSL_HCODE);
    if (_tv != null) {
      _tv.setOnClickListener(a_click);
    }
    _tv = (TextView)v.findViewById(R.id.TV_TSL_HLAST);
    if (_tv != null) {
      _tv.setOnClickListener(a_click);
    }
    _tv = (TextView)v.findViewById(R.id.TV_TSL_HCHG);
    if (_tv != null) {
      _tv.setOnClickListener(a_click);
    }
    _tv = (TextView)v.findViewById(R.id.TV_TSL_HPCHG);
    if (_tv != null) {
      _tv.setOnClickListener(a_click);
    }
    _tv = (TextView)v.findViewById(R.id.TV_TSL_HTVAL);
    if (_tv != null) {
      _tv.setOnClickListener(a_click);
    }
    return v;
  }

  /**
   * Fixed id handed with the fragment id to KeepFragment in onStart.
   */
  protected int GetWindowID () {
    return 35651650;
  }
  
  /**
   * Each start runs a new JoinToService thread; its setup is skipped if the fragment has stopped
   * or is already registered by the time it runs.
   */
  public void onStart () {
    super.onStart();
    a_started = true;
    (new JoinToService()).start();
    
    KeepFragment(this, GetFragmentID(), GetWindowID());
  }

  /**
   * Clearing a_started first makes a still-pending setup return without registering. The feed is
   * unregistered only while logged in, but the id is reset either way, so the next start registers
   * anew.
   */
  public void onStop () {
    a_started = false;
    if (a_ltrade_id != 0) {
      try {
        if (a_main_service != null &&
        a_main_service.GetUserLoginStatus()) {
          a_main_service.UnRegisterLiveTradeMessage(a_ltrade_id);
        }
      } catch (Exception _e) {
      }
      a_ltrade_id = 0;
    }
    
    RemoveFragment(GetFragmentID());
    super.onStop();
  }
  
  /**
   * Routes a record by the first character of its header field: 'B' goes to the live-trade path,
   * 'G' with more than four fields and a command starting with 'D' is a top-stock query row, and
   * anything else is ignored.
   */
  protected void BroadcastMessage (ArrayList<String> al) {
    if (al.size() >= 1) {
      char c0 = (al.get(adLiveNewsRecord.RECORD_TYPE_HEADER)).charAt(0);
      switch (c0) {
      case 'B': {
        ProcessLiveTradeMessage(al);
      } break;
      case 'G': {
        if (al.size() > 4) {
          char cmd0 = al.get(adQueryBody.CMD).charAt(0);
          if (cmd0 == 'D') {
            ProcessTopStockQuery(al);
          }
        }
      } break;
      }
    }
  }

  /**
   * Builds one row per full query record, in arrival order, and records its numbers for sorting; a
   * record with fewer than LENGTH fields ends the list.
   */
  private void ProcessTopStockQuery (ArrayList<String> al) {
    int sz = al.size();
    if (sz < adTopStockRecord.LENGTH) {
      a_tstok_flag = true;
    } else {
      String code = al.get(adTopStockRecord.CODE);
      String last = al.get(adTopStockRecord.LAST);
      String chg = al.get(adTopStockRecord.CHG);
      String pchg = al.get(adTopStockRecord.PCHG);
      String tval = al.get(adTopStockRecord.TVAL);
      
      // The change picks the colour of the number, last, change and percent cells: one value above
      // zero, another below, and this initial one for zero or an unparseable change.
      int colour = 0xfff2b807;
      {
        float f0 = 0;
        try {
          f0 = Float.parseFloat(chg);
        } catch (Exception e) {
        }
        if (f0 > 0) {
          colour = 0xff39b54a;
        } else if (f0 < 0) {
          colour = 0xfff00028;
        }
      }


      DataList dl = new DataList();
      {
        String number = String.valueOf(++a_number) + ".";
        dl.number.setText(number);
        dl.number.setTextColor(colour);
        
        dl.last.setText(adGlobal.format_text.DigitGrouping(last, 0, false, false));
        dl.last.setTextColor(colour);

        dl.chg.setText(adGlobal.format_text.DigitGrouping(chg, 0, true, false));
        dl.chg.setTextColor(colour);

        dl.pchg.setText(adGlobal.format_text.DigitGrouping(pchg, 2, true, false));
        dl.pchg.setTextColor(colour);

        dl.code.setText(code);
        // The code cell takes the colour the service reports for the stock; if the call throws,
        // for instance with no service reference yet, the change-based colour is kept.
        try {
          colour = a_main_service.GetStockColour(code);
          if (colour == -1) {
            colour = 0xffffffff;
          }
        } catch (Exception _e) {
        }
        dl.code.setTextColor(colour);


        dl.tval.setText(adGlobal.format_text.DigitGrouping(tval, 2, false, true));
        dl.tval.setTextColor(0xffc3996b);
      }
      // The view and the StockData are appended together, so index i of the adapter and of
      // a_sdata_list describe the same stock; sorting keeps this by rewriting the views.
      a_data_adapter.AddInfo(dl);
      
      InitStockData(code, last, chg, pchg, tval);
    }
  }
  
  /**
   * Ignored until the query list is complete, or when the record is shorter than a full trade
   * record; the stock is then found by its SEC field.
   */
  private void ProcessLiveTradeMessage (ArrayList<String> trade) {
    if (a_tstok_flag && trade.size() >= adTradeRecord.LENGTH) {
      char c0 = trade.get(adTradeRecord.RECORD_TYPE_HEADER).charAt(0);
      if (c0 == 'B') {
        String code = trade.get(adTradeRecord.SEC);
        String price = trade.get(adTradeRecord.PRICE);
        String vol = trade.get(adTradeRecord.VOL);
        String prev = trade.get(adTradeRecord.PREV);
        
        UpdateStockData(code, price, vol, prev);
      }
    }
  }
  
  /**
   * One list row: the inflated view and its six cells, built once per record; sorting changes
   * their text, not which view sits at a position.
   */
  private class DataList {
    private View v = LayoutInflater.from(getActivity())
      .inflate(R.layout.top_stock_list, null);
    private TextView number = (TextView)v.findViewById(R.id.TV_TSL_NUMBER);
    private TextView code = (TextView)v.findViewById(R.id.TV_TSL_CODE);
    private TextView last = (TextView)v.findViewById(R.id.TV_TSL_LAST);
    private TextView chg = (TextView)v.findViewById(R.id.TV_TSL_CHG);
    private TextView pchg = (TextView)v.findViewById(R.id.TV_TSL_PCHG);
    private TextView tval = (TextView)v.findViewById(R.id.TV_TSL_TVAL);
    
    DataList () {}
    
    private View GetStockView () {
      return v;
    }
  }

  /**
   * Adapter over kept row views; getItem and getItemId carry no data, so the fragment reaches rows
   * through al directly.
   */
  private class DataAdapter extends BaseAdapter {
    private ArrayList<DataList> al = new ArrayList<DataList>();

    public int getCount () {
      return al.size();
    }

    public Object getItem (int position) {
      return null;
    }

    public long getItemId (int position) {
      return 0;
    }

    /**
     * Returns the stored view and ignores the recycled one, so every row keeps its own view.
     */
    public View getView (int position, View v, ViewGroup parent) {
      return al.get(position).GetStockView();
    }

    /**
     * Needs an attached activity, since getActivity() is dereferenced for the refresh.
     */
    private void AddInfo (DataList dl) {
      al.add(dl);
      getActivity().runOnUiThread(a_update_adapter);
    }
    
    private void RemoveAllRows () {
      al.clear();
      getActivity().runOnUiThread(a_update_adapter);
    }
    
    /**
     * Blanks every row to "-" before DisplayTopStock rewrites them; rows beyond the size of
     * a_sdata_list stay blank.
     */
    private void CleanAllRows () {
      for (int i = 0; i < getCount(); ++i) {
        al.get(i).number.setText("-");
        al.get(i).code.setText("-");
        al.get(i).last.setText("-");
        al.get(i).chg.setText("-");
        al.get(i).pchg.setText("-");
        al.get(i).tval.setText("-");
      }
      getActivity().runOnUiThread(a_update_adapter);
    }
    
    /**
     * Returns null for an out-of-range position, else the trimmed text of the row's code cell.
     */
    private String GetStockCode (int position) {
      String code = null;
      if (position >= 0 && position < getCount()) {
        code = al.get(position).code.getText().toString().trim();
      }
      return code;
    }
  }
  
  /**
   * Converts the record's text to numbers, with last and change truncated to int, e.g. "1050.0"
   * becomes 1050. Parsing stops at the first failure, so fields after a bad one stay 0 while
   * earlier ones keep their values.
   */
  private void InitStockData (
    String code, String last, String chg, String pchg, String tval) {
    int ilast = 0, ichg = 0;
    float fpchg = 0;
    long ltval = 0;
    
    try {
      ilast = (int)Float.parseFloat(last);
      ichg = (int)Float.parseFloat(chg);
      fpchg = Float.parseFloat(pchg);
      ltval = (long)Double.parseDouble(tval);
    } catch (Exception e) {
    }
    
    StockData sd = new StockData();
    sd.code = code;
    sd.last = ilast;
    sd.chg = ichg;
    sd.pchg = fpchg;
    sd.tval = ltval;
    
    a_sdata_list.add(sd);
  }
  
  /**
   * Applies a trade to the matching stock: the price becomes the last price, change is measured
   * against prev, and price times volume is added to the traded value. Unknown codes are ignored,
   * and no view is touched.
   */
  private void UpdateStockData (
    String code, String price, String vol, String prev) {
    int id = FindBrokerData(code);
    if (id != -1) {
      int iprice = 0, iprev = 0;
      long lvol = 0;
      
      try {
        iprice = (int)Float.parseFloat(price);
        iprev = (int)Float.parseFloat(prev);
        lvol = (long)Double.parseDouble(vol);
      } catch (Exception e) {
      }
      
      // E.g. price 1050 and prev 1000 give change 50 and percent 50 / 1000 * 100 = 5.0, and 200
      // shares add 210000 to the traded value; a prev of 0 gives 0 percent instead of an infinite
      // or NaN result.
      int ichg = iprice - iprev;
      float fpchg;
      if (iprev == 0) {
        fpchg = 0;
      } else {
        fpchg = (float)ichg / (float)iprev * 100;
      }
      
      a_sdata_list.get(id).pchg = fpchg;
      a_sdata_list.get(id).last = iprice;
      a_sdata_list.get(id).chg = ichg;
      a_sdata_list.get(id).tval += (iprice * lvol);
    }
  }
  
  /**
   * Linear, case-insensitive search for the first stock with this code; returns its index or -1.
   */
  private int FindBrokerData (String code) {
    int id;
    for (id = 0; id < a_sdata_list.size(); ++id) {
      if (code.compareToIgnoreCase(a_sdata_list.get(id).code) == 0) {
        break;
      }
    }
    if (id >= a_sdata_list.size()) {
      id = -1;
    }
    return id;
  }
  
  /**
   * Sorts the stock data by the chosen column, doing nothing outside 0 to 4, then blanks and
   * rewrites all rows from it.
   */
  private void SortingBrokerData (int col) {
    switch (col) {
    case 0: {
      Collections.sort(a_sdata_list, a_code_comp);
    } break;
    case 1: {
      Collections.sort(a_sdata_list, a_last_comp);
    } break;
    case 2: {
      Collections.sort(a_sdata_list, a_chg_comp);
    } break;
    case 3: {
      Collections.sort(a_sdata_list, a_pchg_comp);
    } break;
    case 4: {
      Collections.sort(a_sdata_list, a_tval_comp);
    } break;
    default: {
      return;
    }
    }
    a_data_adapter.CleanAllRows();
    DisplayTopStock();
  }
  
  /**
   * Rewrites row i from entry i of a_sdata_list and renumbers from 1; only as many rows as both
   * lists have are filled.
   */
  private void DisplayTopStock () {
    a_number = 0;
    float c = 0;
    {
      for (int i = 0; i < a_data_adapter.getCount(); ++i) {
        if (i < a_sdata_list.size()) {
          TextView tv = null;
          String tmp = null;
          int fg = 0xfff2b807;
          {
            tv = a_data_adapter.al.get(i).chg;

            {
              int value = a_sdata_list.get(i).chg;
              tv.setText(adGlobal.format_text.DigitGrouping(
                String.valueOf(value), 0, false, false));
            }

            {
              // Here the colour follows the percent change rather than the change, and also
              // colours the last, percent and number cells; c keeps the percent for the percent
              // cell.
              c = a_sdata_list.get(i).pchg;
              if (c > 0) {
                fg = 0xff39b54a;
              } else if (c < 0) {
                fg = 0xfff00028;
              }
            }
            tv.setTextColor(fg);
          }

          {
            tv = a_data_adapter.al.get(i).last;
            
            {
              int value = a_sdata_list.get(i).last;

              tv.setText(adGlobal.format_text.DigitGrouping(
                String.valueOf(value), 0, false, false));
            }

            tv.setTextColor(fg);
          }
          
          {
            tv = a_data_adapter.al.get(i).pchg;
            
            tv.setText(adGlobal.format_text.DigitGrouping(
              String.valueOf(c), 2, true, false));

            tv.setTextColor(fg);
          }

          {
            tv = a_data_adapter.al.get(i).number;
            
            tmp = String.valueOf(++a_number) + ".";
            tv.setText(tmp);
            tv.setTextColor(fg);
          }
          {
            tv = a_data_adapter.al.get(i).code;
            tmp = a_sdata_list.get(i).code;
            tv.setText(tmp);
            {
              // As when the row was built, the code cell uses the service's stock colour and keeps
              // fg if the call throws.
              try {
                fg = a_main_service.GetStockColour(tmp);
                if (fg == -1) {
                  fg = 0xffffffff;
                }
              } catch (Exception e) {
              }
            }
            tv.setTextColor(fg);
          }
          {
            tv = a_data_adapter.al.get(i).tval;
            
            // The traded-value cell keeps the colour it was given when built.
            tmp = String.valueOf(a_sdata_list.get(i).tval);
            tv.setText(adGlobal.format_text.DigitGrouping(
              tmp, 2, false, true));
          }
        }
      }
    }
  }
  
  /**
   * A newly selected column resets to the default direction, re-selecting the current column flips
   * it, and the column is then sorted.
   */
  private AdapterView.OnItemSelectedListener a_item_click = 
      new AdapterView.OnItemSelectedListener() {
    public void onItemSelected (
      AdapterView<?> parent, View v, int position, long id) {
      {
        if (a_last_col != position) {
          a_sort_mode = false;
        } else {
          a_sort_mode = a_sort_mode ? false : true;
        }  
      }
      a_last_col = position;
      
      SortingBrokerData(position);
    }
    
    public void onNothingSelected (AdapterView<?> parent) {
    }
  };
  
  private class StockData {
    String code;
    int last;
    int chg;
    float pchg;
    long tval;
  }
  
  /**
   * Compares two StockData by col, with equal values giving 0; the direction is read from
   * a_sort_mode at each comparison, so one instance serves both directions.
   */
  private class adComparator implements Comparator {
    private int col = 0;
    
    public adComparator (int c) {
      col = c;
    }
    
    public int compare (Object object0, Object object1) {
      StockData sd0 = (StockData)object0;
      StockData sd1 = (StockData)object1;
      
      int result = 0;
      switch (col) {
      case 0: {
        if (a_sort_mode) {
          result = sd1.code.compareToIgnoreCase(sd0.code);
        } else {
          result = sd0.code.compareToIgnoreCase(sd1.code);
        }
      } break;
      case 1: {
        if (a_sort_mode) {
          if (sd0.last > sd1.last) {
            result = 1;
          } else if (sd0.last < sd1.last) {
            result = -1;
          }
        } else {
          if (sd1.last > sd0.last) {
            result = 1;
          } else if (sd1.last < sd0.last) {
            result = -1;
          }
        }
      } break;
      case 2: {
        if (a_sort_mode) {
          if (sd0.chg > sd1.chg) {
            result = 1;
          } else if (sd0.chg < sd1.chg) {
            result = -1;
          }
        } else {
          if (sd1.chg > sd0.chg) {
            result = 1;
          } else if (sd1.chg < sd0.chg) {
            result = -1;
          }
        }
      } break;
      case 3: {
        if (a_sort_mode) {
          if (sd0.pchg > sd1.pchg) {
            result = 1;
          } else if (sd0.pchg < sd1.pchg) {
            result = -1;
          }
        } else {
          if (sd1.pchg > sd0.pchg) {
            result = 1;
          } else if (sd1.pchg < sd0.pchg) {
            result = -1;
          }
        }
      } break;
      case 4: {
        if (a_sort_mode) {
          if (sd0.tval > sd1.tval) {
            result = 1;
          } else if (sd0.tval < sd1.tval) {
            result = -1;
          }
        } else {
          if (sd1.tval > sd0.tval) {
            result = 1;
          } else if (sd1.tval < sd0.tval) {
            result = -1;
          }
        }
      } break;
      }
      return result;
    }
  }
  
  /**
   * A different column is selected on the spinner, whose listener sorts it; tapping the current
   * column flips the direction and re-sorts directly, since re-selecting the current spinner item
   * does not call the listener.
   */
  private View.OnClickListener a_click = new View.OnClickListener() {
    public void onClick (View v) {
      {
        int id = 0;
        switch (v.getId()) {
        case R.id.TV_TSL_HCODE: {
          id = 0;
        } break;
        case R.id.TV_TSL_HLAST: {
          id = 1;
        } break;
        case R.id.TV_TSL_HCHG: {
          id = 2;
        } break;
        case R.id.TV_TSL_HPCHG: {
          id = 3;
        } break;
        case R.id.TV_TSL_HTVAL: {
          id = 4;
        } break;
        default: {
          return;
        }
        }

        if (a_last_col != id) {
          a_sorting.setSelection(id);
        } else {
          a_sort_mode = a_sort_mode ? false : true;
          a_last_col = id;
          SortingBrokerData(id);
        }
      }
    }
  };
  
  /**
   * Both waits return early when the application's exit flag is set. The service wait stops after
   * 121 one-second sleeps and still goes on to fetch the service; the login wait gives up after
   * 120 two-second polls and then sets nothing up.
   */
  private class JoinToService extends Thread {
    public void run () {
      adBaseActivity act = (adBaseActivity)getActivity();
      if (act == null) {
        return;
      }
      {
        int count = 0;
        while (true) {
          if (act.GetServiceStatus()) {
            break;
          }
          if (((adMainApplication)act.getApplication()).exit_flag) {
            return;
          }
          
          if (count > 120) {
            break;
          }
          
          try {
            sleep(1000);
            ++count;
          } catch (Exception e) {
          }
        }
      }
      
      a_main_service = act.GetMainService();
      if (a_main_service != null) {
        try {
          boolean is_login = false;
          {
            int count = 0;
            while (true) {
              if ((is_login = a_main_service.GetUserLoginStatus()) == true) {
                break;
              }
              if (((adMainApplication)act.getApplication()).exit_flag) {
                return;
              }
              sleep(2000);
              ++count;
              if (count >= 120) {
                break;
              }
            }
          }
          
          if (is_login) {
            // After login, the rows and stock data are reset, the query requested and live trades
            // registered on the main looper, unless onStop came first.
            final ArrayList<String> all_sec = new ArrayList<String>();
            all_sec.add("*");
            a_command_handler.post(new Runnable() {
              public void run() {
                // The a_started and a_ltrade_id checks stop setup after onStop, and stop a second
                // setup when threads from several starts finish.
                if (!a_started || a_ltrade_id != 0) {
                  return;
                }
                a_data_adapter.RemoveAllRows();
                a_sdata_list.clear();
                a_tstok_flag = false;
                a_number = 0;
                // The query goes out with a null list, while the live-trade registration covers
                // every security through "*".
                a_command_handler.RequestQuery(null);
                try {
                  a_ltrade_id = a_main_service.RegisterLiveTradeMessage(a_message, all_sec);
                } catch (Exception _e) {
                }
              }
            });
          }
        } catch (Exception _e) {
        }
      }
    }
  }
}
