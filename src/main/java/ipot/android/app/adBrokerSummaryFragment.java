/*
 * Shows a per-broker buy and sell summary for one stock over a date range, filtered by board and
 * investor type. The stock is picked through the activity's search, and InitIntent routes the
 * result to HandleNewStock or HandleEditStock, which fill the header and call
 * GenerateQueryCommand. That method packs code, dates, board and type into a five-item list, which
 * CommandHandler sends to the main service on the main looper with a_message as the reply
 * callback. BroadcastMessage turns returned records into buyer or seller cells and a totals line,
 * using FillRowContent and the DataAdapter rows. onStart runs a JoinToService thread that waits
 * for the service and login before restoring the stock saved by onStop.
 */
package ipot.android.app;

import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.Context;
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
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * One screen fragment; the stock code it shows is saved per fragment, window and workspace, and is
 * also written to the application's last_stock for other screens.
 */
public class adBrokerSummaryFragment extends adBaseFragment {

  // QUERY
  private final static int ID_COMMAND_REQUEST_QUERY     = 2162689;

  // Stock
  private TextView a_code = null;
  private TextView a_name = null;

  // Combo box.
  Spinner a_value;
  /**
   * The three spinners are read by GenerateQueryCommand; a_value is filled but is not read there.
   */
  Spinner a_type;
  Spinner a_board;

  // List view
  private DataAdapter a_data_adapter = new DataAdapter();
  /**
   * Posted with runOnUiThread by every row change, so notifyDataSetChanged runs on the UI thread
   * whichever thread altered the rows.
   */
  private Runnable    a_update_adapter = new Runnable() {
    public void run () {
      a_data_adapter.notifyDataSetChanged();
    }
  };
  private View.OnClickListener a_click = new View.OnClickListener() {
    public void onClick (View v) {
      switch (v.getId()) {
        case R.id.TV_BSL_CODE :
        case R.id.TV_BSL_NAME :
          // Tapping the code or the name opens the activity's search. The bundle carries this
          // fragment's ID so InitIntent can ignore results meant for other fragments, and the
          // current code so it can tell a new pick from a change.
          if (a_code != null) {
            // Call search function.
            String ss = a_code.getText().toString().trim();
            // An empty field or the placeholder text "CODE" means no stock is shown yet, so the
            // search opens blank and CODE is sent as "", which InitIntent treats as a new stock.
            if (ss.compareToIgnoreCase("") == 0 || ss.compareToIgnoreCase("CODE") == 0) {
              Bundle search = new Bundle();
              search.putString("CODE", "");
              search.putInt   ("FID" , GetFragmentID());
              getActivity().startSearch(null, false, search, false);
            }
            else {
              Bundle search = new Bundle();
              search.putString("CODE", ss);
              search.putInt   ("FID" , GetFragmentID());
              getActivity().startSearch(ss, false, search, false);
            }
          }
          break;
        case R.id.TV_BSL_SDATE :
          final Calendar cs = Calendar.getInstance();
          new DatePickerDialog(
            getActivity(),
            new DatePickerDialog.OnDateSetListener() {
              // DatePicker gives a zero-based month, so one is added before padding to two digits;
              // month 2 and day 5 give "03" and "05", and the text ends in /03/05.
              public void onDateSet (DatePicker dpv, int year, int month, int day) {
                String ms = "";
                String ds = "";
                // Zero-based months 0 to 8 become 01 to 09 with a leading zero; 9 to 11 become 10
                // to 12 unchanged.
                if (month < 9) { ms = "0" + (month + 1); }
                else { ms = String.valueOf(month + 1); }
                if (day   > 9) { ds = String.valueOf(day); }
                else { ds = "0" + day; }
                String as = year + "/" + ms + "/" + ds;
                a_sdate.setText(as);
              }
            },
            cs.get(Calendar.YEAR),
            cs.get(Calendar.MONTH),
            cs.get(Calendar.DATE)
          ).show();
          break;
        case R.id.TV_BSL_EDATE :
          final Calendar ce = Calendar.getInstance();
          new DatePickerDialog(
                            getActivity(),
                            new DatePickerDialog.OnDateSetListener() {
                              public void onDateSet (DatePicker dpv, int year, int month, int day) {
                                String ms = "";
                                String ds = "";
                                if (month < 9) { ms = "0" + (month + 1); }
                                else { ms = String.valueOf(month + 1); }
                                if (day   > 9) { ds = String.valueOf(day); }
                                else { ds = "0" + day; }
                                String as = year + "/" + ms + "/" + ds;
                                a_edate.setText(as);
                              }
                            },
                            ce.get(Calendar.YEAR),
                            ce.get(Calendar.MONTH),
                            ce.get(Calendar.DATE)
          ).show();
          break;
        case R.id.IB_BSL_SHOW :
          GenerateQueryCommand();
          break;
        default :
          break;
      }
    }
  };

  // Service
  private adMainService    a_main_service;
  /**
   * Service reply callback; it may run outside the UI thread, so it only hands the record list to
   * a_message_handler, which is bound to the main looper.
   */
  private adMessageService a_message = new adMessageService.Stub() {
    public void MessageCallback (List<String> data) throws RemoteException {
      a_message_handler.PostMessage((ArrayList<String>)data);
    }
  };
  /**
   * Bound to the main looper, so query requests are sent to the service from the main thread in
   * queue order.
   */
  private CommandHandler      a_command_handler = new CommandHandler(Looper.getMainLooper());
  /**
   * Fallback when no stock was saved for this window: shows the stock last chosen anywhere in the
   * application.
   */
  private Runnable            a_handle_global_stock = new Runnable() {
    public void run() {
      HandleNewStock(((adMainApplication)(getActivity().getApplication())).last_stock);
    }
  };
  private Runnable            a_handle_file_stock = new Runnable() {
    public void run() {
      OpenSavedStock();
    }
  };
  private MessageHandler      a_message_handler = new MessageHandler(Looper.getMainLooper());

  // Date text view
  private TextView a_sdate;
  private TextView a_edate;

  // Bottom area
  private TextView a_tv_tlot;
  private TextView a_tv_tval;
  private TextView a_tv_avg;
  /**
   * Running sums over both buyer and seller rows of the current query; GenerateQueryCommand resets
   * them and the 'Z' total record halves them.
   */
  private long     a_tlot = 0;
  private double   a_tval = 0;

  /**
   * Inflates the layout, wires every tappable view to a_click, fills the spinners from resource
   * arrays and sets both dates to today.
   */
  public View onCreateView (LayoutInflater li, ViewGroup vg, Bundle b) {
    View     v = LayoutInflater.from(getActivity()).inflate(R.layout.broker_summary_layout_v2, null);
    LinearLayout ll = (LinearLayout)v.findViewById(R.id.LL_BSL_MAIN);
    if (ll != null) {
      ll.setOnTouchListener(this);
    }
    InitMenuBar(v, R.id.VS_BSL_DEFAULT_MENU);

    // Stock code
    a_code = (TextView)v.findViewById(R.id.TV_BSL_CODE);
    if (a_code != null) {
      a_code.setOnClickListener(a_click);
    }
    // Stock name
    a_name = (TextView)v.findViewById(R.id.TV_BSL_NAME);
    if (a_name != null) {
      a_name.setOnClickListener(a_click);
    }
    ArrayAdapter <CharSequence> aa = ArrayAdapter.createFromResource(getActivity(), R.array.s_bs_value, android.R.layout.simple_spinner_item);
    aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    a_value = (Spinner)v.findViewById(R.id.S_BSL_VAL);
    if (a_value != null) {
      a_value.setAdapter(aa);
    }
    aa = ArrayAdapter.createFromResource(getActivity(), R.array.s_bs_type, android.R.layout.simple_spinner_item);
    aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    a_type = (Spinner)v.findViewById(R.id.S_BSL_TYPE);
    if (a_type != null) {
      a_type.setAdapter(aa);
    }
    aa = ArrayAdapter.createFromResource(getActivity(), R.array.s_bs_board, android.R.layout.simple_spinner_item);
    aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    a_board = (Spinner)v.findViewById(R.id.S_BSL_BOARD);
    if (a_board != null) {
      a_board.setAdapter(aa);
      // The board spinner starts on its second entry instead of the first.
      a_board.setSelection(1);
    }

    // Data list view
    ListView lv = (ListView)v.findViewById(R.id.LV_BSL_DATA);
    if (lv != null) {
      lv.setAdapter(a_data_adapter);
      lv.setOnTouchListener(this);
    }

    // Date
    a_sdate = (TextView)v.findViewById(R.id.TV_BSL_SDATE);
    if (a_sdate != null) {
      a_sdate.setOnClickListener(a_click);
    }
    a_edate = (TextView)v.findViewById(R.id.TV_BSL_EDATE);
    if (a_edate != null) {
      a_edate.setOnClickListener(a_click);
    }
    // Builds today's date as year/MM/dd with the same zero padding as the date pickers, so
    // GenerateQueryCommand receives one date format.
    final Calendar c = Calendar.getInstance();
    int month = c.get(Calendar.MONTH) + 1;
    int day   = c.get(Calendar.DATE);
    String sm, sd;
    if (month < 10) { sm = "0" + month; }
    else { sm = String.valueOf(month); }
    if (day   < 10) { sd = "0" + day; }
    else { sd = String.valueOf(day); }
    final String as = c.get(Calendar.YEAR) + "/" + sm + "/" + sd;
    // a_sdate and a_edate are used without a null check here and in GenerateQueryCommand, so the
    // layout must contain both views.
    a_sdate.setText(as);
    a_edate.setText(as);

    ImageButton ib = (ImageButton)v.findViewById(R.id.IB_BSL_SHOW);
    if (ib != null) {
      ib.setOnClickListener(a_click);
    }

    // Bottom area
    a_tv_tlot = (TextView)v.findViewById(R.id.TV_BSL_TLOT);
    a_tv_tval = (TextView)v.findViewById(R.id.TV_BSL_TVAL);
    a_tv_avg  = (TextView)v.findViewById(R.id.TV_BSL_AVG);
    return v;
  }

  /**
   * Handles the search result intent: the first cursor row's SUGGEST_COLUMN_TEXT_1 is the chosen
   * code. Only results whose bundle FID equals this fragment's ID are used; an empty CODE means a
   * new pick and anything else is the code shown when the search started.
   */
  public void InitIntent (Intent i) {
    Uri u = i.getData();
    if (u != null) {
      Cursor c = getActivity().managedQuery(u, null, null, null, null);
      if (c != null) {
        c.moveToFirst();
        int    si = c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
        Bundle b  = i.getBundleExtra(SearchManager.APP_DATA);
        String s  = c.getString(si);
        if (b != null) {
          int    fid = b.getInt   ("FID");
          String l   = b.getString("CODE");
          if (fid == GetFragmentID()) {
            if (l.compareToIgnoreCase("") == 0) {
              HandleNewStock(s);
            }
            else {
              HandleEditStock(l, s);
            }
          }
        }
      }
    }
  }

  /**
   * Shows the code in its stock colour with its name, records it as the application's last stock
   * and queries at once; it does nothing if the code view was not found.
   */
  private void HandleNewStock (String s) {
    if (a_code != null) {
      a_code.setText(s);
      a_code.setTextColor(((adBaseActivity)getActivity()).GetStockColour(s));
      ((adMainApplication)(getActivity().getApplication())).last_stock = s;
      if (a_name != null) {
        a_name.setText(((adBaseActivity)getActivity()).GetStockName(s));
      }
      GenerateQueryCommand();
    }
  }

  /**
   * Same as HandleNewStock, but a pick equal to the shown code, ignoring case, is skipped, so
   * reselecting a stock sends no new query.
   */
  private void HandleEditStock (String l, String s) {
    if (l.compareToIgnoreCase(s) != 0) {
      if (a_code != null) {
        a_code.setText(s);
        a_code.setTextColor(((adBaseActivity)getActivity()).GetStockColour(s));
        ((adMainApplication)(getActivity().getApplication())).last_stock = s;
        if (a_name != null) {
          a_name.setText(((adBaseActivity)getActivity()).GetStockName(s));
        }
        GenerateQueryCommand();
      }
    }
  }

  /**
   * The preference file name joins three decimal numbers as text; fragment ID 3, window ID 12 and
   * workspace 1 give "3121", so each workspace keeps its own saved stock.
   */
  private void SaveExistingStock () {
    // Get the Window ID for each data part.
    int id = GetWindowID();
    if (id != -1) {
      // Create special name for preference file.
      int ws = ((adMainApplication)getActivity().getApplication()).default_workspace;
      String name = "" + GetFragmentID() + id + ws;

      // Access shared preference based on this name.
      SharedPreferences sp = getActivity().getSharedPreferences(name, Context.MODE_PRIVATE);
      SharedPreferences.Editor spe = sp.edit();
      // The file is emptied and committed first, so an empty or placeholder code leaves no older
      // stock behind to restore.
      spe.clear();
      spe.commit();

      // Get stock.
      String s = a_code.getText().toString().trim();
      if (s.compareToIgnoreCase("") != 0 && s.compareToIgnoreCase("CODE") != 0) {
        // The code is stored under key "0", the first key OpenSavedStock reads.
        spe.putString("0", s);
        spe.commit();
      }
    }
  }

  /**
   * Reads the file written by SaveExistingStock and shows each stored code under keys "0" up to
   * size minus one; when none is shown, the application's last stock is used instead.
   */
  private void OpenSavedStock () {
    // Get the window ID for each data part.
    int id = GetWindowID();
    if (id != -1) {
      // Create special name for preference file.
      int ws = ((adMainApplication)getActivity().getApplication()).default_workspace;
      String name = "" + GetFragmentID() + id + ws;

      // Access saved preference with this name.
      SharedPreferences sp = getActivity().getSharedPreferences(name, Context.MODE_PRIVATE);
      if (sp != null) {
        HashMap<String, String> m = (HashMap<String,String>)sp.getAll();
        if (m != null) {
          boolean status = false;
          for (int i = 0; i < m.size(); i++) {
            // Get stock code.
            String s = m.get(String.valueOf(i)).trim();
            if (s != null && s.compareToIgnoreCase("") != 0) {
              HandleNewStock(s);
              status = true;
            }
          }
          // status stays false when the file is empty or every stored code is blank.
          if (!status) getActivity().runOnUiThread(a_handle_global_stock);
        }
      }
    }
  }

  /**
   * Fixed window ID, used in the preference file name and in KeepFragment registration.
   */
  protected int GetWindowID () { return 35651640; }

  public void onStart () {
    super.onStart();
    // true tells the thread to restore the saved stock once the service is ready and the user is
    // logged in, not to query the shown fields.
    new JoinToService(true).start();
    KeepFragment(this, GetFragmentID(), GetWindowID());
  }

  public void onStop () {
    // Saving comes first, while the code view still holds the shown stock, before the fragment is
    // unregistered.
    SaveExistingStock();
    ((adMainApplication)(getActivity().getApplication())).bsummary = null;
    RemoveFragment(GetFragmentID());
    super.onStop();
  }

  /**
   * Any empty field stops the method before anything is sent or cleared, so the last results stay
   * on screen.
   */
  private void GenerateQueryCommand () {
    ArrayList<String> al = new ArrayList<String>();
    // Stock's code.
    String s = a_code.getText().toString().trim();
    if (s == null || s.compareToIgnoreCase("") == 0) return;
    else {
      al.add(0, s);
    }

    // From date.
    s = a_sdate.getText().toString().trim();
    if (s == null || s.compareToIgnoreCase("") == 0) return;
    else {
      al.add(1, s);
    }

    // To date.
    s = a_edate.getText().toString().trim();
    if (s == null || s.compareToIgnoreCase("") == 0) return;
    else {
      al.add(2, s);
    }

    // Board.
    s = a_board.getSelectedItem().toString().trim();
    if (s == null || s.compareToIgnoreCase("") == 0) return;
    else {
      // "ALL" becomes "%", a match-anything value for the board field.
      if (s.compareToIgnoreCase("ALL") == 0) s = "%";
      al.add(3, s);
    }

    // Type
    s = a_type.getSelectedItem().toString().trim();
    if (s == null || s.compareToIgnoreCase("") == 0) return;
    else {
      // Type is sent as "%", "F" or "D"; any other spinner text stops the query.
      if (s.compareToIgnoreCase("ALL") == 0) s = "%";
      else if (s.compareToIgnoreCase("Foreign") == 0) s = "F";
      else if (s.compareToIgnoreCase("Domestic") == 0) s = "D";
      else return;
      al.add(4, s);
    }

    // Send command to server.
    a_command_handler.RequestQuery(al);
    // RequestQuery only queues a message, so rows and totals are cleared here to let the new
    // results fill an empty list.
    a_data_adapter.RemoveAllRows();
    a_tv_tlot.setText("0");
    a_tv_tval.setText("0");
    a_tv_avg. setText("0");
    a_tlot = 0;
    a_tval = 0;
  }

  /**
   * Accepts only records with more than four fields and a 'G' header. Command 'Y' is a buyer row;
   * 'Z' is a seller row when it has a full record length and the closing totals record when
   * shorter.
   */
  protected void BroadcastMessage (ArrayList<String> al) {
    int sz = al.size();
    if (sz > 4) {
      char c = al.get(adQueryBody.RECORD_TYPE_HEADER).charAt(0);
      if (c == 'G') {
        c = al.get(adQueryBody.CMD).charAt(0);
        if (c == 'Y') {
          // Buyer row.
          if (sz >= adBasRecord.LENGTH) {
            int    seq;
            long   blot;
            double bval;
            double bavg;
            String by = al.get(adBasRecord.BROKER_CODE);
            try {
              // Numbers arrive as text and may be decimal, so they are parsed as double and
              // truncated; a failed parse drops the whole row.
              seq = (int)Double.parseDouble(al.get(adQueryBody.RESULT_SEQ));
              blot = (long)Double.parseDouble(al.get(adBasRecord.TOTAL_VOL));
              bval = Double.parseDouble(al.get(adBasRecord.TOTAL_VAL));
              // Average price is value over volume in shares, taken before volume becomes lots:
              // volume 1000 and value 500000 give 500, and with a LOT of 100 the row shows 10
              // lots.
              bavg = bval / (double)blot;
              blot /= (long)adGlobal.LOT;
            } catch (Exception e) {
              return;
            }
            FillRowContent(true, seq, by, blot, bval, bavg);
          }
        }
        else if (c == 'Z') {
          if (sz < adBasRecord.LENGTH) {
            // Total area
            long lt = a_tlot / 2;
            a_tv_tlot.setText(adGlobal.format_text.DigitGrouping(String.valueOf(lt), 1, false, true));
            double dv = a_tval / 2;
            a_tv_tval.setText(adGlobal.format_text.DigitGrouping(String.valueOf((long)dv), 1, false, true));
            // Value per lot divided by LOT gives a per-share price; a_tval 1000000 over a_tlot 20
            // with LOT 100 gives 500. Zero lots gives 0 instead of dividing by zero.
            double avg = a_tlot == 0 ? 0 : (a_tval / a_tlot) / adGlobal.LOT;
            a_tv_avg.setText(adGlobal.format_text.DigitGrouping(String.valueOf(avg), 0, false, false));
          }
          else {
            // Seller row.
            int    seq;
            long   slot;
            double sval;
            double savg;
            String sl = al.get(adBasRecord.BROKER_CODE);
            try {
              seq = (int)Double.parseDouble(al.get(adQueryBody.RESULT_SEQ));
              slot = (long)Double.parseDouble(al.get(adBasRecord.TOTAL_VOL));
              sval = Double.parseDouble(al.get(adBasRecord.TOTAL_VAL));
              savg = sval / (double)slot;
              slot /= (long)adGlobal.LOT;
            } catch (Exception e) {
              return;
            }
            FillRowContent(false, seq, sl, slot, sval, savg);
          }
        }
      }
    }
  }

  /**
   * Adds the row's lots and value to the totals, then writes the buyer or seller half of the list
   * line for seq; buyer and seller records with the same seq share one line.
   */
  private void FillRowContent (boolean mode, int seq, String bs, long lot, double val, double avg) {
    a_tlot += lot;
    a_tval += val;
    int trow = a_data_adapter.getCount();
    DataList dl;
    // A seq at or past the row count appends one row at the end, so with no rows a seq of 3 fills
    // row 0.
    if (seq >= trow) {
      dl = new DataList();
      a_data_adapter.AddStockInfo(dl);
    }
    else {
      dl = a_data_adapter.GetDataList(seq);
    }
    if (dl != null) {
      int         fg ;
      TextView    tv ;
      if (mode) {
        tv = dl.buyerText;
        if (tv == null) return;
        tv.setText(bs);
        try {
          // Broker colour comes from the service; any failure, including a service not yet set,
          // falls back to 0xFFFFFFFF.
          fg = a_main_service.GetBrokerColour(bs);
          if (fg == 0xFFFFFFFF) {
            fg = 0xFFFFFFFF;
          }
        } catch (Exception e) {
          fg = 0xFFFFFFFF;
        }
        tv.setTextColor(fg);
        tv = dl.bval;
        if (tv == null) return;
        tv.setText(adGlobal.format_text.DigitGrouping(String.valueOf(val), 1, false, true));
        // Buyer value and average use one fixed colour and seller cells another, so the two sides
        // read apart.
        tv.setTextColor(0xFF39B54A);
        tv = dl.bavg;
        if (tv == null) return;
        tv.setText(adGlobal.format_text.DigitGrouping(String.valueOf(avg), 0, false, false));
        tv.setTextColor(0xFF39B54A);
      }
      else {
        tv = dl.sellerText;
        if (tv == null) return;
        tv.setText(bs);
        try {
          fg = a_main_service.GetBrokerColour(bs);
          if (fg == 0xFFFFFFFF) {
            fg = 0xFFFFFFFF;
          }
        } catch (Exception e) {
          fg = 0xFFFFFFFF;
        }
        tv.setTextColor(fg);
        tv = dl.sval;
        if (tv == null) return;
        tv.setText(adGlobal.format_text.DigitGrouping(String.valueOf(val), 1, false, true));
        tv.setTextColor(0xFFF00028);
        tv = dl.sellAvgText;
        if (tv == null) return;
        tv.setText(adGlobal.format_text.DigitGrouping(String.valueOf(avg), 0, false, false));
        tv.setTextColor(0xFFF00028);
      }
      getActivity().runOnUiThread(a_update_adapter);
    }
  }

  /**
   * Handles query messages only while the activity reports its service ready; otherwise the
   * message is dropped without retry.
   */
  private class CommandHandler extends Handler {
    // QUERY           RequestQuery
    public CommandHandler (Looper l) { super(l); }

    public void handleMessage (Message msg) {
      // Join to service.
      if (((adBaseActivity)getActivity()).GetServiceStatus()) {
        // The service reference is refreshed on each message, so a reconnect made by the activity
        // is used.
        a_main_service = ((adBaseActivity)getActivity()).GetMainService();
        ArrayList<String> al;
        switch (msg.what) {
          case ID_COMMAND_REQUEST_QUERY :
            try {
              if (a_main_service != null) {
                // Queries are sent only for a logged-in user; the reply arrives through a_message.
                if (!a_main_service.GetUserLoginStatus()) break;
                al = (ArrayList<String>)msg.obj;
                a_main_service.RequestQuery(a_message, 0, al);
              }
            } catch (Exception e) {
              Toast.makeText(getActivity(), "Query request failed", Toast.LENGTH_SHORT).show();
            }
            break;
          default :
            super.handleMessage(msg);
            break;
        } // Switch.
      } // Service is ready.
    }

    // QUERY           RequestQuery
    public void RequestQuery (ArrayList<String> al) {
      sendMessage(obtainMessage(ID_COMMAND_REQUEST_QUERY, al));
    }
  } // CommandHandler.

  /**
   * One inflated list line holding the buyer cells on one side and the seller cells on the other,
   * kept for the life of the row.
   */
  private class DataList {
    private View     view     ;
    private TextView buyerText;
    private TextView bval     ;
    private TextView bavg     ;
    private TextView sellerText;
    private TextView sval     ;
    private TextView sellAvgText;

    DataList () {
      view = LayoutInflater.from(getActivity()).inflate(R.layout.broker_summary_list_v2, null);
      // Buyer.
      buyerText = (TextView)view.findViewById(R.id.TV_BSL_BUYER);
      bval      = (TextView)view.findViewById(R.id.TV_BSL_BVAL);
      bavg      = (TextView)view.findViewById(R.id.TV_BSL_BAVG);

      // Seller.
      sellerText= (TextView)view.findViewById(R.id.TV_BSL_SELLER);
      sval      = (TextView)view.findViewById(R.id.TV_BSL_SVAL);
      sellAvgText      = (TextView)view.findViewById(R.id.TV_BSL_SAVG);
    }

    private View GetStockView () { return view; }
  }

  /**
   * Rows hold their own views, so getView returns the stored view for its position and ignores the
   * recycled one.
   */
  private class DataAdapter extends BaseAdapter {
    private ArrayList<DataList> rows = new ArrayList<DataList>();

    public int     getCount  () { return rows.size(); }
    public Object  getItem   (int pos) { return null; }
    public long    getItemId (int pos) { return 0; }
    public View getView (int pos, View v, ViewGroup vg) {
      return rows.get(pos).GetStockView();
    }

    private void AddStockInfo (DataList dl) {
      rows.add(dl);
      getActivity().runOnUiThread(a_update_adapter);
    }

    private DataList GetDataList (int i) {
      // Out-of-range indexes give null rather than throwing; FillRowContent skips a null row.
      return (i < getCount()) ? rows.get(i) : null;
    }

    private void RemoveAllRows () {
      rows.clear();
      getActivity().runOnUiThread(a_update_adapter);
    }
  }

  /**
   * Background thread that waits for the activity's service and then for login before restoring
   * the stock or sending a query.
   */
  private class JoinToService extends Thread {
    // Flag
    private boolean flag = false;

    public JoinToService (boolean f) {
      super();
      flag = f;
    }

    public void run () {
      int i = 0;
      // Polls once a second; it stops when the activity is gone or the application exit flag is
      // set.
      while (true) { // Loop until service connection is established.
        adBaseActivity ba = (adBaseActivity) getActivity();
        if (ba == null) return;
        if (ba.GetServiceStatus()) { break; }
        if (((adMainApplication) (ba.getApplication())).exit_flag) return;
        // After about 120 tries the loop ends and the service is read anyway; a null service ends
        // the thread.
        if (i > 120) break; // Try 2 minute.
        try {
          sleep(1000); // Sleep 1 second to let go of CPU time.
          i++;
        } catch (Exception e) { }
      }
      adBaseActivity act = (adBaseActivity) getActivity();
      if (act == null) return;
      a_main_service = act.GetMainService();
      if (a_main_service != null) {
        try {
          ((adBaseActivity)getActivity()).GetNewShareLot();
          boolean status = false;
          i = 0;
          // Login is polled every two seconds for up to 120 tries; if it never succeeds, status
          // stays false and nothing is restored or queried.
          while ((status = a_main_service.GetUserLoginStatus()) == false) {
            if (((adMainApplication) (getActivity().getApplication()))
                    .exit_flag) return;
            sleep(2000); // sleep 2 seconds.
            i++;
            if (i >= 120) break; // 4 minutes.
          }
          if (status) {
            // The flag picks between restoring the saved stock on the UI thread and querying the
            // shown fields directly from this thread.
            if (flag)
              getActivity().runOnUiThread(a_handle_file_stock);
            else GenerateQueryCommand();
          }
        } catch (Exception e) { }
      }
    }
  }
}
