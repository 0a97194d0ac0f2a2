/*
 * Shows buy and sell activity for one broker code over a date range, fetched from the bound main
 * service, as a two-sided table with totals for lot, value and average. The user picks the code
 * through the platform search dialog and the dates through date pickers. GenerateQueryCommand
 * packs the filters into a list, and CommandHandler forwards it to the service with a_message as
 * the callback. Each result record reaches BroadcastMessage, which has FillRowContent fill the
 * buyer or seller half of a DataAdapter row; a short record of the second command type prints the
 * totals. JoinToService runs on every start, waits for the service and login, then chooses which
 * broker to load, and onStop saves the shown code so a later start can restore it.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Screen tied to window id 35651617; the same number names the preferences file used by
 * SaveExistingBroker and OpenSavedBroker and is passed to SaveAct in Init.
 */
public class adStockActivity extends adBaseActivity
{
    /**
     * The what code of the only message CommandHandler handles itself; any other code goes to the
     * Handler default.
     */
    private static final int ID_COMMAND_REQUEST_QUERY = 2162689;
    /**
     * Refreshed by CommandHandler and JoinToService from GetMainService, and read by
     * FillRowContent for stock colours, so it can be null until one of them has run.
     */
    private adMainService a_main_service;

    /**
     * The three filter spinners are read by GenerateQueryCommand, which turns their selected text
     * into query fields 3 and 4.
     */
    Spinner a_value;
    Spinner a_type;
    Spinner a_board;
    private TextView a_tv_tlot;
    private TextView a_tv_tval;
    private TextView a_tv_avg;
    /**
     * Posted through runOnUiThread by every row change, because FillRowContent and the adapter
     * methods can run off the UI thread, while notifyDataSetChanged must run on it.
     */
    private Runnable a_update_adapter = new Runnable()
    {
        @Override
        public void run()
        {
            a_data_adapter.notifyDataSetChanged();
        }
    };
    private DataAdapter a_data_adapter = new DataAdapter();
    /**
     * Shared by the code and name labels, both date labels and the show button; onCreate attaches
     * it only to views it actually finds.
     */
    private View.OnClickListener a_click = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
            case R.id.TV_SAL_CODE:
            case R.id.TV_SAL_NAME:
                // The current code seeds the search dialog, and the same value travels in the
                // APP_DATA bundle under "CODE" so InitIntent can tell a fresh pick from an edit.
                // An empty label or the "CODE" placeholder opens the search with no query and an
                // empty "CODE", which InitIntent then treats as a new broker.
                if (a_code != null)
                {
                    String s = a_code.getText().toString().trim();
                    if (s.compareToIgnoreCase("") != 0
                            && s.compareToIgnoreCase("CODE") != 0)
                    {
                        Bundle b = new Bundle();
                        b.putString("CODE", s);
                        startSearch(s, false, b, false);
                    }
                    else
                    {
                        Bundle b = new Bundle();
                        b.putString("CODE", "");
                        startSearch(null, false, b, false);
                    }
                }
                break;

            case R.id.TV_SAL_SDATE:
                {
                    // The picker opens on today's date, not on the date already shown in the
                    // label.
                    Calendar c = Calendar.getInstance();
                    DatePickerDialog dg = new DatePickerDialog(
                            adStockActivity.this, new DatePickerDialog.OnDateSetListener()
                    {
                        @Override
                        public void onDateSet(DatePicker dpv, int year,
                                int month, int day)
                        {
                            String m, d;
                            // DatePicker months run from 0, so month < 9 means the shown month is
                            // one digit: month 8 gives "09", month 9 gives "10". Days come from 1
                            // and are padded below 10, so the label always reads yyyy/MM/dd, the
                            // same form onCreate writes.
                            if (month < 9)
                                m = "0" + (month + 1);
                            else
                                m = String.valueOf(month + 1);
                            if (day < 10)
                                d = "0" + day;
                            else
                                d = String.valueOf(day);
                            String s = year + "/" + m + "/" + d;
                            a_sdate.setText(s);
                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                            c.get(Calendar.DAY_OF_MONTH));
                    dg.show();
                }
                break;

            case R.id.TV_SAL_EDATE:
                {
                    // Same as the start-date picker, but the result goes to the end-date label.
                    Calendar c = Calendar.getInstance();
                    DatePickerDialog dg = new DatePickerDialog(
                            adStockActivity.this, new DatePickerDialog.OnDateSetListener()
                    {
                        @Override
                        public void onDateSet(DatePicker dpv, int year,
                                int month, int day)
                        {
                            String m, d;
                            if (month < 9)
                                m = "0" + (month + 1);
                            else
                                m = String.valueOf(month + 1);
                            if (day < 10)
                                d = "0" + day;
                            else
                                d = String.valueOf(day);
                            String s = year + "/" + m + "/" + d;
                            a_edate.setText(s);
                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                            c.get(Calendar.DAY_OF_MONTH));
                    dg.show();
                }
                break;

            // The show button re-runs the query with whatever filters are currently on screen.
            case R.id.IB_SAL_SHOW:
                GenerateQueryCommand();
                break;
            }
        }
    };
    /**
     * Rows are created in DataList, which attaches this listener to both name cells. Returning
     * true consumes the long press only for those two cells.
     */
    private View.OnLongClickListener a_long_click = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            boolean result = false;
            switch (v.getId())
            {
            case R.id.TV_SAL_BUYER:
            case R.id.TV_SAL_SELLER:
                TextView tv = (TextView) v;
                PopUpMenu(tv.getText().toString().trim());
                result = true;
                break;
            }
            return result;
        }
    };
    private TextView a_code = null;
    private TextView a_name = null;
    private TextView a_sdate = null;
    private TextView a_edate = null;
    private MessageHandler a_message_handler = new MessageHandler();
    /**
     * Callback the service calls with each result record; it may arrive on a binder thread, so the
     * list is only handed to a_message_handler here. The cast assumes the service sends an
     * ArrayList.
     */
    private adMessageService a_message = new adMessageService.Stub()
    {
        @Override
        public void MessageCallback(List<String> l) throws RemoteException
        {
            a_message_handler.PostMessage((ArrayList<String>) l);
        }
    };
    private CommandHandler a_command_handler = new CommandHandler();
    /**
     * Lets the background JoinToService pass a code to a_handle_new_broker, which then runs on the
     * UI thread.
     */
    private String a_broker_code = "";
    private Runnable a_handle_new_broker = new Runnable()
    {
        @Override
        public void run()
        {
            HandleNewBroker(a_broker_code);
        }
    };
    /**
     * Loads the broker last chosen anywhere in the app, kept in adMainApplication.last_broker.
     */
    private Runnable a_handle_global_broker = new Runnable()
    {
        @Override
        public void run()
        {
            HandleNewBroker(((adMainApplication) getApplication()).last_broker);
        }
    };
    private Runnable a_handle_file_broker = new Runnable()
    {
        @Override
        public void run()
        {
            OpenSavedBroker();
        }
    };
    /**
     * Running sums over every buyer and seller row of the current result, in lots and in value.
     * GenerateQueryCommand resets them, and BroadcastMessage reads them for the totals line.
     */
    private long a_tlot = 0;
    private double a_tval = 0;

    // -----------------------------------------------------

    private void PopUpMenu(final String s)
    {
        // The menu has four items when GetLoginPinStatus is true and two otherwise. Menu positions
        // line up with the switch cases below, so Buy and Sell (2 and 3) can only be picked after
        // PIN login.
        String m[] = null;
        if (GetLoginPinStatus() == true)
        {
            m = new String[4];
            int i = 0;
            m[i++] = "OrderBook";
            m[i++] = "Broker Summary";
            m[i++] = "Buy";
            m[i++] = "Sell";
        }
        else
        {
            m = new String[2];
            int i = 0;
            m[i++] = "OrderBook";
            m[i++] = "Broker Summary";
        }
        new AlertDialog.Builder(this).setTitle("Launch").setCancelable(true)
                .setItems(m, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface arg0, int p)
            {
                // An empty name does nothing. Any other name is first stored as last_stock, which
                // the launched screens can read.
                if (s.compareToIgnoreCase("") != 0)
                {
                    ((adMainApplication) getApplication()).last_stock = s;
                    switch (p)
                    {
                    case 0:
                        {
                            // If the order book screen already exists, it is told to load the new
                            // stock in place. Otherwise a new one is started; REORDER_TO_FRONT
                            // brings an existing task entry forward instead of stacking a copy.
                            adOrderBookV2 ob = ((adMainApplication) getApplication()).obook;
                            if (ob != null)
                                ob.RunNewStock();
                            else
                            {
                                Intent i = new Intent(adStockActivity.this, adOrderBookV2.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(i);
                            }
                        }
                        break;

                    case 1:
                        {
                            adBrokerSummaryV2 bs = ((adMainApplication) getApplication()).bsummary;
                            if (bs != null)
                                bs.RunNewStock();
                            else
                            {
                                Intent i = new Intent(adStockActivity.this, adBrokerSummaryV2.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(i);
                            }
                        }
                        break;

                    case 2:
                        {
                            // The buy form opens with price "0" and an empty quantity. A live
                            // instance gets the values through SetParameter and is brought back by
                            // its own intent, and a new one gets them as CODE, NAME, PRICE and QTY
                            // extras.
                            adOrderBuyV2 ob = ((adMainApplication) getApplication()).obuy;
                            String code = s;
                            String name = "";
                            String price = "0";
                            if (code.compareToIgnoreCase("") != 0)
                                name = GetStockName(code);
                            if (ob != null)
                            {
                                ob.SetParameter(code, name, price);
                                startActivity(ob.getIntent());
                            }
                            else
                            {
                                Intent i = new Intent(adStockActivity.this, adOrderBuyV2.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                i.putExtra("CODE", code);
                                i.putExtra("NAME", name);
                                i.putExtra("PRICE", price);
                                i.putExtra("QTY", "");
                                startActivity(i);
                            }
                        }
                        break;

                    case 3:
                        {
                            // Same flow as Buy, with the sell form.
                            adOrderSellV2 os = ((adMainApplication) getApplication()).osell;
                            String code = s;
                            String name = "";
                            String price = "0";
                            if (code.compareToIgnoreCase("") != 0)
                                name = GetStockName(code);
                            if (os != null)
                            {
                                os.SetParameter(code, name, price);
                                startActivity(os.getIntent());
                            }
                            else
                            {
                                Intent i = new Intent(adStockActivity.this, adOrderSellV2.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                i.putExtra("CODE", code);
                                i.putExtra("NAME", name);
                                i.putExtra("PRICE", price);
                                i.putExtra("QTY", "");
                                startActivity(i);
                            }
                        }
                        break;
                    }
                }
            }
        }).show();
    }

    // -----------------------------------------------------

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
        setContentView(R.layout.stock_activity_layout);
        {
            LinearLayout ll = (LinearLayout) findViewById(R.id.LL_SAL_MAIN);
            if (ll != null)
                ll.setOnTouchListener(this);
        }
        // onCreate only wires views and sets defaults; no query is sent until a broker is loaded,
        // through JoinToService or a search.
        InitMenuBar(R.id.VS_SAL_DEFAULT_MENU);
        a_code = (TextView) findViewById(R.id.TV_SAL_CODE);
        if (a_code != null)
            a_code.setOnClickListener(a_click);
        a_name = (TextView) findViewById(R.id.TV_SAL_NAME);
        if (a_name != null)
            a_name.setOnClickListener(a_click);
        {
            // Each spinner reads its entries from a string-array resource. GenerateQueryCommand
            // compares the selected text against "ALL", "Foreign" and "Domestic", so those words
            // must stay in the arrays for the mapping to apply.
            ArrayAdapter<CharSequence> aa = ArrayAdapter.createFromResource(this, R.array.s_bs_value,
                    android.R.layout.simple_spinner_item);
            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            a_value = (Spinner) findViewById(R.id.S_SAL_VAL);
            if (a_value != null)
                a_value.setAdapter(aa);
        }
        {
            ArrayAdapter<CharSequence> aa = ArrayAdapter.createFromResource(this, R.array.s_bs_type,
                    android.R.layout.simple_spinner_item);
            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            a_type = (Spinner) findViewById(R.id.S_SAL_TYPE);
            if (a_type != null)
                a_type.setAdapter(aa);
        }
        {
            ArrayAdapter<CharSequence> aa = ArrayAdapter.createFromResource(this, R.array.s_bs_board,
                    android.R.layout.simple_spinner_item);
            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            a_board = (Spinner) findViewById(R.id.S_SAL_BOARD);
            if (a_board != null)
            {
                a_board.setAdapter(aa);
                // Preselects the second board entry instead of the first.
                a_board.setSelection(1);
            }
        }
        {
            ListView lv = (ListView) findViewById(R.id.LV_SAL_DATA);
            if (lv != null)
            {
                // Each row supplies its own view, so the adapter is set once here and only
                // notified afterwards.
                lv.setAdapter(a_data_adapter);
                lv.setOnTouchListener(this);
            }
        }
        a_sdate = (TextView) findViewById(R.id.TV_SAL_SDATE);
        if (a_sdate != null)
            a_sdate.setOnClickListener(a_click);
        a_edate = (TextView) findViewById(R.id.TV_SAL_EDATE);
        if (a_edate != null)
            a_edate.setOnClickListener(a_click);
        {
            // Both date labels start at today in yyyy/MM/dd, with Calendar's 0-based month shifted
            // by one. The result is a one-day range until the user changes it.
            Calendar c = Calendar.getInstance();
            int m = c.get(Calendar.MONTH) + 1;
            int d = c.get(Calendar.DAY_OF_MONTH);
            String sm, sd, s;
            if (m < 10)
                sm = "0" + m;
            else
                sm = String.valueOf(m);
            if (d < 10)
                sd = "0" + d;
            else
                sd = String.valueOf(d);
            s = c.get(Calendar.YEAR) + "/" + sm + "/" + sd;
            a_sdate.setText(s);
            a_edate.setText(s);
        }
        {
            ImageButton ib = (ImageButton) findViewById(R.id.IB_SAL_SHOW);
            if (ib != null)
                ib.setOnClickListener(a_click);
        }
        a_tv_tlot = (TextView) findViewById(R.id.TV_SAL_TLOT);
        a_tv_tval = (TextView) findViewById(R.id.TV_SAL_TVAL);
        a_tv_avg = (TextView) findViewById(R.id.TV_SAL_AVG);
        // Init goes last, so that every view is in place before the service is started and the
        // activity is registered.
        Init();
    }

    @Override
    protected void onNewIntent(Intent i)
    {
        // Replacing the stored intent lets a later JoinToService run read the new CODE extra
        // through getIntent.
        setIntent(i);
        InitIntent(i);
    }

    /**
     * Handles the intent the search dialog sends back. The picked broker is column
     * SUGGEST_COLUMN_TEXT_1 of the first row of the suggestion URI. An empty "CODE" in the
     * APP_DATA bundle loads the pick as a new broker; otherwise it goes through HandleEditBroker
     * with the old code. Without the bundle, nothing happens.
     */
    private void InitIntent(Intent i)
    {
        Uri u = i.getData();
        if (u != null)
        {
            Cursor c = managedQuery(u, null, null, null, null);
            if (c != null)
            {
                c.moveToFirst();
                int ci = c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
                Bundle b = i.getBundleExtra(SearchManager.APP_DATA);
                String s = c.getString(ci);
                if (b != null)
                {
                    String l = b.getString("CODE");
                    if (l.compareToIgnoreCase("") == 0)
                        HandleNewBroker(s);
                    else
                        HandleEditBroker(l, s);
                }
            }
        }
    }

    /**
     * Shows the code and its name in the broker colour and records it app-wide as last_broker. It
     * then queries at once with the current dates and filters, so every broker load refreshes the
     * table.
     */
    private void HandleNewBroker(String s)
    {
        if (a_code != null)
        {
            int fg = GetBrokerColour(s);
            a_code.setText(s);
            a_code.setTextColor(fg);
            ((adMainApplication) getApplication()).last_broker = s;
            if (a_name != null)
            {
                a_name.setText(GetBrokerName(s));
                a_name.setTextColor(fg);
            }
            GenerateQueryCommand();
        }
    }

    private void HandleEditBroker(String l, String s)
    {
        // A new pick that equals the old code, ignoring case, is ignored, so repeating the same
        // choice sends no query.
        if (l.compareToIgnoreCase(s) != 0 && a_code != null)
        {
            int fg = GetBrokerColour(s);
            a_code.setText(s);
            a_code.setTextColor(fg);
            ((adMainApplication) getApplication()).last_broker = s;
            if (a_name != null)
            {
                a_name.setText(GetBrokerName(s));
                a_name.setTextColor(fg);
            }
            GenerateQueryCommand();
        }
    }

    /**
     * The file is cleared and committed before the put, so after a stop it holds at most one
     * entry, key "0". An empty code or the "CODE" placeholder leaves it empty, and the next
     * OpenSavedBroker then finds nothing to load.
     */
    private void SaveExistingBroker()
    {
        SharedPreferences sp = getSharedPreferences(String.valueOf(35651617),
                0);
        SharedPreferences.Editor spe = sp.edit();
        spe.clear();
        spe.commit();
        String c = a_code.getText().toString().trim();
        if (c.compareToIgnoreCase("") != 0 && c.compareToIgnoreCase("CODE") != 0)
        {
            spe.putString("0", c);
            spe.commit();
        }
    }

    @SuppressWarnings("unchecked")
    private void OpenSavedBroker()
    {
        SharedPreferences sp = getSharedPreferences(String.valueOf(35651617),
                0);
        if (sp != null)
        {
            // Keys are read as "0", "1", … up to the entry count. SaveExistingBroker writes only
            // "0", so in practice one broker is restored, and it runs the full HandleNewBroker
            // path, query included.
            HashMap<String, String> m = (HashMap<String, String>) sp.getAll();
            if (m != null)
            {
                for (int i = 0; i < m.size(); i++)
                {
                    String s = m.get(String.valueOf(i)).trim();
                    if (s != null && s.compareToIgnoreCase("") != 0)
                        HandleNewBroker(s);
                }
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // A new join thread starts on every onStart, so coming back to the screen re-checks the
        // service and login and reselects the broker.
        new JoinToService(true).start();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Saving on every stop keeps the preferences file matching the last code shown.
        SaveExistingBroker();
    }

    @Override
    protected int GetWindowID()
    {
        return 35651617;
    }

    protected void Init()
    {
        // Starts the service only if it is not already running; JoinToService later waits for it
        // to become ready.
        if (GetServiceStatus() == false)
        {
            StartService r = new StartService(true);
            r.start();
        }
        SaveAct(this, 35651617);
    }

    /**
     * Builds the five-field query in a fixed order: code, start date, end date, board, type. The
     * first empty field stops the method without sending anything. "ALL" becomes "%" for both
     * board and type, and type "Foreign" becomes "F" and "Domestic" becomes "D". Any other type
     * text aborts as well. For example, code "XY", one day, board "ALL" and type "Foreign" gives
     * [XY, d, d, %, F].
     */
    private void GenerateQueryCommand()
    {
        ArrayList<String> al = new ArrayList<String>();
        String s = a_code.getText().toString().trim();
        if (s != null && s.compareToIgnoreCase("") != 0)
        {
            al.add(0, s);
            s = a_sdate.getText().toString().trim();
            if (s != null && s.compareToIgnoreCase("") != 0)
            {
                al.add(1, s);
                s = a_edate.getText().toString().trim();
                if (s != null && s.compareToIgnoreCase("") != 0)
                {
                    al.add(2, s);
                    s = a_board.getSelectedItem().toString().trim();
                    if (s != null && s.compareToIgnoreCase("") != 0)
                    {
                        if (s.compareToIgnoreCase("ALL") == 0)
                            s = "%";
                        al.add(3, s);
                        s = a_type.getSelectedItem().toString().trim();
                        if (s != null && s.compareToIgnoreCase("") != 0)
                        {
                            if (s.compareToIgnoreCase("ALL") == 0)
                                s = "%";
                            else if (s.compareToIgnoreCase("Foreign") == 0)
                                s = "F";
                            else if (s.compareToIgnoreCase("Domestic") == 0)
                                s = "D";
                            else
                                return;
                            al.add(4, s);
                            // The request is only queued to CommandHandler, so the rows and totals
                            // below are cleared before any result can come back. This keeps old
                            // rows from mixing with the new result.
                            a_command_handler.RequestQuery(al);
                            a_data_adapter.RemoveAllRows();
                            a_tv_tlot.setText("0");
                            a_tv_tval.setText("0");
                            a_tv_avg.setText("0");
                            a_tlot = 0;
                            a_tval = 0;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void BroadcastMessage(ArrayList<String> al)
    {
        int sz = al.size();
        if (sz > 4
                && al.get(adQueryBody.RECORD_TYPE_HEADER).charAt(0) == 'G')
        {
            if (al.get(adQueryBody.CMD).charAt(0) == '\u0093')
            {
                if (sz >= adStockActivityRecord.LENGTH)
                {
                    String by = al.get(adStockActivityRecord.CODE);
                    int seq;
                    long blot;
                    double bval, bavg;
                    try
                    {
                        // Numbers are parsed as doubles and then truncated, so a value such as
                        // "3.0" is accepted as a sequence number.
                        seq = (int) Double.parseDouble(al.get(adQueryBody.RESULT_SEQ));
                        blot = (long) Double.parseDouble(al.get(adStockActivityRecord.TVOL));
                        bval = Double.parseDouble(al.get(adStockActivityRecord.TVAL));
                        // The average is worked out from raw volume before conversion to lots, so
                        // it is value per unit: volume 50000 and value 25000000 give 500. Because
                        // bval is a double, a zero volume gives Infinity or NaN here rather than
                        // an exception.
                        bavg = bval / blot;
                        blot /= (long) adGlobal.LOT;
                    }
                    catch (Exception e)
                    {
                        return;
                    }
                    FillRowContent(true, seq, by, blot, bval, bavg);
                }
            }
            else if (al.get(adQueryBody.CMD).charAt(0) == '\u0094')
            {
                // A short seller record is taken as the end of the result. The sums hold every
                // buyer and every seller row, so they are halved to give one side's total. The
                // average does not need halving, since value over lots divided by LOT gives value
                // per unit directly.
                if (sz < adStockActivityRecord.LENGTH)
                {
                    long tlot = a_tlot / 2;
                    a_tv_tlot.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tlot), 1, false, true));
                    double tval = a_tval / 2;
                    a_tv_tval.setText(adGlobal.format_text.DigitGrouping(String.valueOf((long) tval), 1, false, true));
                    double d;
                    // An empty result leaves a_tlot at zero, so the average shows 0 instead of
                    // dividing by zero.
                    if (a_tlot == 0)
                        d = 0;
                    else
                        d = a_tval / a_tlot / adGlobal.LOT;
                    a_tv_avg.setText(adGlobal.format_text.DigitGrouping(String.valueOf(d), 0, false, false));
                }
                else
                {
                    String sl = al.get(adStockActivityRecord.CODE);
                    int seq;
                    long slot;
                    double sval, savg;
                    try
                    {
                        seq = (int) Double.parseDouble(al.get(adQueryBody.RESULT_SEQ));
                        slot = (long) Double.parseDouble(al.get(adStockActivityRecord.TVOL));
                        sval = Double.parseDouble(al.get(adStockActivityRecord.TVAL));
                        savg = sval / slot;
                        slot /= (long) adGlobal.LOT;
                    }
                    catch (Exception e)
                    {
                        return;
                    }
                    FillRowContent(false, seq, sl, slot, sval, savg);
                }
            }
        }
    }

    /**
     * mode true fills the buyer cells, and false fills the seller cells. seq is the row index, so
     * a buyer record and a seller record with the same seq share a row. A seq at or past the row
     * count appends one new row at the end, so with 3 rows a seq of 5 lands in row 3. Totals are
     * added before any cell check, so they include records whose row could not be shown.
     */
    private void FillRowContent(boolean mode, int seq, String bs, long lot,
            double val, double avg)
    {
        a_tlot += lot;
        a_tval += val;
        TextView tv = null;
        int trow = a_data_adapter.getCount();
        DataList dl;
        if (seq >= trow)
        {
            dl = new DataList();
            a_data_adapter.AddData(dl);
        }
        else
            dl = a_data_adapter.GetDataList(seq);
        if (dl != null)
        {
            int fg = Color.WHITE;
            if (mode == true)
            {
                tv = dl.by;
                if (tv == null)
                    return;
                tv.setText(bs);
                try
                {
                    // The service gives the colour for the name. A -1 reply, or any failure
                    // (a_main_service still null included), leaves the text white.
                    fg = a_main_service.GetStockColour(bs);
                    if (fg == -1)
                        fg = Color.WHITE;
                }
                catch (Exception e)
                {
                }
                tv.setTextColor(fg);
                tv = dl.bval;
                if (tv == null)
                    return;
                tv.setText(adGlobal.format_text.DigitGrouping(String.valueOf(val), 1, false, true));
                // Buyer value and average use one fixed colour, and seller cells use another, so
                // the two sides stay apart.
                tv.setTextColor(-12995254);
                tv = dl.bavg;
                if (tv == null)
                    return;
                tv.setText(adGlobal.format_text.DigitGrouping(String.valueOf(avg), 0, false, false));
                tv.setTextColor(-12995254);
            }
            else
            {
                tv = dl.sl;
                if (tv == null)
                    return;
                tv.setText(bs);
                try
                {
                    fg = a_main_service.GetStockColour(bs);
                    if (fg == -1)
                        fg = Color.WHITE;
                }
                catch (Exception e)
                {
                }
                tv.setTextColor(fg);
                tv = dl.sval;
                if (tv == null)
                    return;
                tv.setText(adGlobal.format_text.DigitGrouping(String.valueOf(val), 1, false, true));
                tv.setTextColor(-1048536);
                tv = dl.savg;
                if (tv == null)
                    return;
                tv.setText(adGlobal.format_text.DigitGrouping(String.valueOf(avg), 0, false, false));
                tv.setTextColor(-1048536);
            }
            // The row views are changed in place; the notify is posted to the UI thread so the
            // list redraws them.
            runOnUiThread(a_update_adapter);
        }
    }

    // -----------------------------------------------------

    private class DataAdapter extends BaseAdapter
    {
        /**
         * Rows in display order. Each DataList owns its inflated view for the life of the result.
         */
        private ArrayList<DataList> al = new ArrayList<DataList>();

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

        /**
         * The recycled view v is ignored and each row's own view is returned. That is why
         * FillRowContent can update cells through DataList without rebinding.
         */
        @Override
        public View getView(int pos, View v, ViewGroup vg)
        {
            return al.get(pos).GetView();
        }

        private void AddData(DataList dl)
        {
            al.add(dl);
            runOnUiThread(a_update_adapter);
        }

        /**
         * Returns null for an index past the end, and FillRowContent then skips the record.
         */
        private DataList GetDataList(int i)
        {
            return i < getCount() ? al.get(i) : null;
        }

        /**
         * Clearing drops the row views too, so the next result inflates fresh rows.
         */
        private void RemoveAllRows()
        {
            al.clear();
            runOnUiThread(a_update_adapter);
        }
    }

    // -----------------------------------------------------

    private class DataList
    {
        private View v;
        private TextView by, bval, bavg;
        private TextView sl, sval, savg;

        /**
         * Inflates one list row and keeps its six cells. Only the two name cells get the
         * long-press menu.
         */
        DataList()
        {
            v = LayoutInflater.from(adStockActivity.this).inflate(R.layout.stock_activity_list, null);
            by = (TextView) v.findViewById(R.id.TV_SAL_BUYER);
            by.setOnLongClickListener(a_long_click);
            bval = (TextView) v.findViewById(R.id.TV_SAL_BVAL);
            bavg = (TextView) v.findViewById(R.id.TV_SAL_BAVG);
            sl = (TextView) v.findViewById(R.id.TV_SAL_SELLER);
            sl.setOnLongClickListener(a_long_click);
            sval = (TextView) v.findViewById(R.id.TV_SAL_SVAL);
            savg = (TextView) v.findViewById(R.id.TV_SAL_SAVG);
        }

        private View GetView()
        {
            return v;
        }
    }

    // -----------------------------------------------------

    private class CommandHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The service and the login are checked on every request, and a_main_service is
            // fetched again. A request made before the service is ready is logged and dropped, not
            // retried.
            if (GetServiceStatus() == false)
            {
                SendLogMessage("Service not ready ...!");
                return;
            }
            a_main_service = GetMainService();
            switch (msg.what)
            {
            case ID_COMMAND_REQUEST_QUERY:
                // Any failure in the remote call is logged, and the query then yields no data.
                try
                {
                    if (a_main_service != null)
                    {
                        if (a_main_service.GetUserLoginStatus() == true)
                        {
                            ArrayList<String> al = (ArrayList<String>) msg.obj;
                            // The request goes out with a_message as the callback, so results come
                            // back through MessageCallback.
                            a_main_service.RequestQuery(a_message,
                                    15, al);
                        }
                        else
                            SendLogMessage("Service not ready ...!");
                    }
                    else
                        SendLogMessage("Get service ... [FAILED]");
                }
                catch (Exception e)
                {
                    SendLogMessage("Request query ... [FAILED]");
                }
                break;

            default:
                super.handleMessage(msg);
                break;
            }
        }

        public void RequestQuery(ArrayList<String> al)
        {
            // The query list is sent as the message object, and handleMessage runs later on this
            // handler's thread.
            sendMessage(obtainMessage(ID_COMMAND_REQUEST_QUERY, al));
        }
    }

    // -----------------------------------------------------

    private class JoinToService extends Thread
    {
        /**
         * When true, the thread picks and loads a broker once login is confirmed; when false, it
         * just reruns the current query.
         */
        private boolean flag = false;

        public JoinToService(boolean f)
        {
            flag = f;
        }

        @Override
        public void run()
        {
            // Checks the service once a second and gives up after about 121 checks. A new
            // StartService is launched at every 20th check (20, 40, … 120). The app exit flag ends
            // the thread at once. Leaving the loop by the limit still goes on to GetMainService.
            int count = 0;
            while (GetServiceStatus() == false)
            {
                if (((adMainApplication) getApplication()).exit_flag == true)
                    return;
                if (count > 120)
                    break;
                try
                {
                    Thread.sleep(1000);
                    if (++count % 20 == 0)
                    {
                        StartService r = new StartService(true);
                        r.start();
                    }
                }
                catch (Exception e)
                {
                }
            }
            a_main_service = GetMainService();
            if (a_main_service != null)
            {
                count = 0;
                try
                {
                    boolean status;
                    // Then checks login every two seconds. The wait message is logged only before
                    // the first sleep, and after 120 sleeps (about four minutes) it logs and stops
                    // waiting without loading anything.
                    while (true)
                    {
                        status = a_main_service.GetUserLoginStatus();
                        if (status == true)
                            break;
                        if (((adMainApplication) getApplication()).exit_flag == true)
                            return;
                        if (count == 0)
                            SendLogMessage("Waiting for service ...");
                        Thread.sleep(2000);
                        if (++count >= 120)
                        {
                            SendLogMessage("Waiting for service too long ..."
                                    + "(" + count + " times)");
                            break;
                        }
                    }
                    if (status == true)
                    {
                        if (flag == true)
                        {
                            // Broker order of choice: a CODE extra in the intent; if none and no
                            // app-wide last_broker, the saved preferences file; otherwise
                            // last_broker. last_broker is loaded when the code label is empty, or
                            // when the label shows a different code. If it shows the same code,
                            // nothing is reloaded. Each load is posted to the UI thread because
                            // this runs in the background.
                            Intent i = getIntent();
                            a_broker_code = i.getStringExtra("CODE");
                            String ls = ((adMainApplication) getApplication()).last_broker;
                            if (a_broker_code != null
                                    && a_broker_code.compareToIgnoreCase("") != 0)
                                runOnUiThread(a_handle_new_broker);
                            else if (ls == null
                                    || ls.compareToIgnoreCase("") == 0)
                                runOnUiThread(a_handle_file_broker);
                            else
                            {
                                String s = "";
                                if (a_code != null)
                                    s = a_code.getText().toString();
                                if (s.compareToIgnoreCase("") != 0)
                                {
                                    if (s.compareToIgnoreCase(ls) != 0)
                                    {
                                        a_broker_code = ls;
                                        runOnUiThread(a_handle_new_broker);
                                    }
                                }
                                else
                                    runOnUiThread(a_handle_global_broker);
                            }
                        }
                        else
                            GenerateQueryCommand();
                    }
                }
                catch (Exception e)
                {
                }
            }
            else
                SendLogMessage("Get service ... [FAILED]");
        }
    }
}
