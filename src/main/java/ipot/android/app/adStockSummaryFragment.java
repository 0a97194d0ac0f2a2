/*
 * A fragment that shows a watch list of stock codes, each row with last price, change, percent
 * change, low and high, kept current by per-code subscriptions to the activity's main service.
 * User adds and edits go out through the search dialog and come back into InitIntent, which routes
 * them to HandleNewStock or HandleEditStock; both change a DataList row in DataAdapter and queue a
 * register or unregister command on CommandHandler. The service calls back through a_message, and
 * BroadcastMessage sends each record to InitData or TradeData, which write into the matching row's
 * views. onStart runs JoinToService to wait for the service and login, then restores the saved
 * list or registers the rows again; onStop saves the list to SharedPreferences and queues an
 * unregister of every subscription.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class adStockSummaryFragment extends adBaseFragment
{
    private ListView a_list_view;
    private DataAdapter a_data_adapter = new DataAdapter();
    /**
     * Assigned both by CommandHandler on the main looper and by the JoinToService worker, each
     * time fetched fresh from the activity.
     */
    private adMainService a_main_service;

    /**
     * Reused buffer that GetStockList clears and refills on each call, so a list a caller still
     * holds changes on the next call.
     */
    private ArrayList<String> a_stock_list = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with no parent because the view is returned to the framework, which attaches it
        // itself.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.stock_summary_layout_v2, null);

        LinearLayout ll = (LinearLayout) v.findViewById(R.id.LL_SSL_MAIN);
        if (ll != null)
        {
           // Touches on the root area and on the list both go to this fragment; a long press on
           // the root only offers Add.
           ll.setOnTouchListener(this);
           ll.setOnLongClickListener(a_long_click);
        }

        a_list_view = (ListView) v.findViewById(R.id.LV_SSL_STOCK);
        if (a_list_view != null)
        {
            a_list_view.setAdapter(a_data_adapter);
            a_list_view.setOnLongClickListener(a_long_click);
            // A long press on a row opens the full action menu built in a_item_long_click.
            a_list_view.setOnItemLongClickListener(a_item_long_click);
            a_list_view.setOnTouchListener(this);
        }

        Button btn = (Button) v.findViewById(R.id.B_SSL_ADD);
        if (btn != null) btn.setOnClickListener(a_click);

        InitMenuBar(v, R.id.VS_SSL_DEFAULT_MENU);

        return v;
    }

    /**
     * ID 0 marks an add and FID names this fragment, so InitIntent can ignore results meant for
     * other fragments; the bundle is passed to startSearch as app data and returns in the
     * "app_data" extra.
     */
    protected void AddStock()
    {
        final Bundle b = new Bundle();
        b.putInt("ID", 0);
        b.putInt("FID", GetFragmentID());
        b.putString("STOCK", "");
        getActivity().startSearch(null, false, b, false);      
    }

    /**
     * tv must be a row's own code TextView, because GetPosStockInfo matches by reference; if no
     * row matches, i is -1, ID becomes 0 and InitIntent treats the result as an add.
     */
    private void EditStock(View tv)
    {
        final String s = ((TextView) tv).getText().toString().trim();
        final int i = a_data_adapter.GetPosStockInfo(tv);
        final Bundle b = new Bundle();
        // ID carries the row position plus one (0 is an add) so InitIntent can replace that row's code.
        b.putInt("ID", i + 1);
        b.putInt("FID", GetFragmentID());
        b.putString("STOCK", s);
        // The search opens prefilled with the current code.
        getActivity().startSearch(s, false, b, false);
    }

    /**
     * The subscription is dropped by the displayed code before the row is removed; a view that is
     * not a row's code view changes nothing.
     */
    private void RemoveStock(View tv)
    {
        final int i = a_data_adapter.GetPosStockInfo(tv);
        if (i != -1)
        {
            a_command_handler.UnRegisterStock(((TextView) tv).getText().toString().trim());
            a_data_adapter.RemoveStockInfo(i);
        }
    }

    /**
     * Takes the chosen code from the first row's suggest_text_1 column of the suggestion Uri and
     * acts only when FID matches this fragment. ID 0 adds a row; any other ID edits row ID-1, with
     * STOCK as the old code to unsubscribe. Example: editing the third row sends ID 3, which
     * becomes HandleEditStock(2, new, old).
     */
    @Override
    public void InitIntent(Intent i)
    {
        final Uri u = i.getData();
        if (u != null)
        {
            // managedQuery leaves the cursor's lifecycle to the activity.
            final Cursor c = getActivity().managedQuery(u, null, null, null, null);
            if (c != null)
            {
                c.moveToFirst();

                final int si = c.getColumnIndexOrThrow("suggest_text_1");
                final Bundle b = i.getBundleExtra("app_data");
                final String s = c.getString(si);

                if (b != null)
                {
                    final int id  = b.getInt("ID");
                    final int fid = b.getInt("FID");
                    final String ls = b.getString("STOCK");

                    if (fid == GetFragmentID())
                    {
                        if (id == 0) HandleNewStock(s);
                        else         HandleEditStock(id - 1, s, ls);
                    }
                }
            }
        }
    }

    /**
     * Used both for user adds and for restoring the saved list. Codes already listed, compared
     * trimmed and ignoring case, are dropped, so restoring never creates duplicates. Each new row
     * gets its own inflated view, the code coloured by the activity, and a queued register
     * command.
     */
    protected void HandleNewStock(String s)
    {
        if (!a_data_adapter.CheckExistingStock(s))
        {
            final DataList dl = new DataList();
            dl.code.setText(s);
            dl.code.setTextColor(((adBaseActivity) getActivity()).GetStockColour(s));

            a_data_adapter.AddStockInfo(dl);
            a_command_handler.RegisterStock(s);
        }
    }

    /**
     * Refused when the new code is already listed or id is past the last row. Otherwise the row is
     * changed in place, keeping its position. The unregister of ls is queued before the register
     * of s, and CommandHandler handles them in that order.
     */
    protected void HandleEditStock(int id, String s, String ls)
    {
        if (!a_data_adapter.CheckExistingStock(s) && id < a_data_adapter.rows.size())
        {
            final TextView tv = a_data_adapter.rows.get(id).code;
            if (tv != null)
            {
                tv.setText(s);
                tv.setTextColor(((adBaseActivity) getActivity()).GetStockColour(s));
            }

            a_command_handler.UnRegisterStock(ls);
            a_command_handler.RegisterStock(s);
        }
    }

    /**
     * The preference file name joins fragment id, window id and workspace as plain decimal digits,
     * e.g. fragment 3, window 35651638 and workspace 1 give "3356516381". The file is cleared
     * first so removed rows do not come back. Codes are stored under their list index "0", "1",
     * and so on, and empty codes are skipped.
     */
    protected void SaveExistingStock()
    {
        final int id = GetWindowID();
        if (id != -1)
        {
            final int ws = ((adMainApplication) getActivity().getApplication()).default_workspace;
            final String name = "" + GetFragmentID() + id + ws;

            final SharedPreferences sp = getActivity().getSharedPreferences(name, 0);
            final SharedPreferences.Editor spe = sp.edit();
            spe.clear(); spe.commit();

            final ArrayList<String> al = a_data_adapter.GetStockList();
            for (int i=0; i<al.size(); i++)
            {
                final String s = al.get(i);
                if (s != null && s.compareToIgnoreCase("") != 0) { spe.putString(String.valueOf(i), s); spe.commit(); }
            }
        }
    }

    /**
     * Reads the same file name as SaveExistingStock and looks up keys "0" up to the entry count
     * minus one in order, so the saved row order is kept. Each code goes through HandleNewStock,
     * which also registers it.
     */
    protected void OpenSavedStock()
    {
        final int id = GetWindowID();
        if (id != -1)
        {
            final int ws = ((adMainApplication) getActivity().getApplication()).default_workspace;
            final String name = "" + GetFragmentID() + id + ws;

            final SharedPreferences sp = getActivity().getSharedPreferences(name, 0);
            if (sp != null)
            {
                final HashMap<String, String> m = (HashMap<String, String>) sp.getAll();
                if (m != null)
                {
                    for (int i=0; i<m.size(); i++)
                    {
                        final String s = m.get(String.valueOf(i));
                        if (s != null && s.trim().compareToIgnoreCase("") != 0) HandleNewStock(s.trim());
                    }

                    // When nothing was restored, the list is seeded with a fixed set of thirteen
                    // codes.
                    if (GetTotalStockOnList() <= 0)
                    {
                        this.HandleNewStock("BUMI");
                        this.HandleNewStock("ENRG");
                        this.HandleNewStock("ELTY");
                        this.HandleNewStock("UNSP");
                        this.HandleNewStock("INCO");
                        this.HandleNewStock("INTP");
                        this.HandleNewStock("BMRI");
                        this.HandleNewStock("BBNI");
                        this.HandleNewStock("ASII");
                        this.HandleNewStock("UNTR");
                        this.HandleNewStock("ADRO");
                        this.HandleNewStock("BSDE");
                        this.HandleNewStock("CTRA");
                    }

                }
            }
        }
    }

    /**
     * Part of the preference file name; any value other than -1 enables saving and restoring.
     */
    @Override
    protected int GetWindowID()
    {
        return 35651638;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // With no rows yet the worker restores the saved list once the user is logged in; rows
        // already listed (a start after a stop) are registered again.
        new JoinToService(GetTotalStockOnList() == 0).start();

        KeepFragment(this, GetFragmentID(), GetWindowID());
    }

    @Override
    public void onStop()
    {
        // Saving runs first because it reads the row codes; the unregister-all is only queued and
        // runs later on the main looper.
        SaveExistingStock();
        a_command_handler.UnRegisterAllStock();

        RemoveFragment(GetFragmentID());

        super.onStop();
    }

    /**
     * Zero here at onStart means the rows must be restored rather than registered again.
     */
    protected int GetTotalStockOnList()
    {
        return a_data_adapter.getCount();
    }
    
    protected ArrayList<String> GetStockOnList()
    {
        return a_data_adapter.GetStockList();
    }
    
    /**
     * The first character of the SUB_CMD field picks the handler: 'I' goes to InitData and 'T' to
     * TradeData; any other character is ignored.
     */
    @Override
    protected void BroadcastMessage(ArrayList<String> al)
    {
        final char subcmd = al.get(adStockSummaryRecord.SUB_CMD).toString().charAt(0);
        switch (subcmd)
        {
            case 'I': { InitData(al);   break; }
            case 'O': { OrderData(al);  break; }
            case 'T': { TradeData(al);  break; }
        }
    }
    
    /**
     * Needs at least adStockSummaryInitRecord.LENGTH fields and updates only the first row whose
     * code and board both match SEC and BOARD. Values are parsed as doubles and truncated to int,
     * and pchg is chg over prev times 100: prev 1000 and chg 25 give 2.5. All five cells take one
     * colour chosen by the sign of chg.
     */
    private void InitData(ArrayList<String> al)
    {
        final int sz = al.size();
        int last = 0, chg = 0, prev = 0, low = 0, high = 0; float pchg = 0.0F;
        int clr = -870393;
        if (sz >= adStockSummaryInitRecord.LENGTH)
        {
           for (int i=0; i<a_data_adapter.getCount(); i++)
           {
                TextView tv2 = a_data_adapter.rows.get(i).code;
                if (tv2 != null)
                {
                   final String stock = tv2.getText().toString().trim();
                   final String code; final String board;
                   // A row text "ABCD.NG" splits at the first dot into code "ABCD" and board "NG";
                   // a text with no dot is taken as board "RG".
                   int idx = stock.indexOf('.');
                   if (idx != -1)
                   {
                      code = stock.substring(0, idx); idx++;
                      board = stock.substring(idx, stock.length());
                   }
                   else
                   {
                      code  = stock;
                      board = "RG";
                   }

                   if (al.get(adStockSummaryRecord.SEC).compareTo(code) == 0 && al.get(adStockSummaryRecord.BOARD).compareTo(board) == 0)
                   {
                       // Fields parsed before a failing one keep their values, the rest stay 0,
                       // and the row is still written.
                       try
                       {
                            prev = (int) Double.parseDouble(al.get(adStockSummaryInitRecord.PREV));
                             chg = (int) Double.parseDouble(al.get(adStockSummaryInitRecord.CHG));
                            pchg = ((float) chg / prev) * 100.0F;
                            last = (int) Double.parseDouble(al.get(adStockSummaryInitRecord.LAST));
                             low = (int) Double.parseDouble(al.get(adStockSummaryInitRecord.LOW));
                            high = (int) Double.parseDouble(al.get(adStockSummaryInitRecord.HIGH));
                       }
                       catch (Exception e) {}

                       // A change of zero keeps the initial colour; only a positive or negative
                       // change replaces it.
                       if (chg > 0)
                           clr = -12995254;
                       else if (chg < 0)
                           clr = -1048536;

                       tv2 = a_data_adapter.rows.get(i).last;
                       if (tv2 != null)
                       {
                           tv2.setText(adGlobal.format_text.DigitGrouping(String.valueOf(last), 0, false, false));
                           tv2.setTextColor(clr);
                       }

                       tv2 = a_data_adapter.rows.get(i).chg;
                       if (tv2 != null)
                       {
                           tv2.setText(adGlobal.format_text.DigitGrouping(String.valueOf(chg), 0, true, false));
                           tv2.setTextColor(clr);
                       }

                       tv2 = a_data_adapter.rows.get(i).pchg;
                       if (tv2 != null)
                       {
                           tv2.setText(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false));
                           tv2.setTextColor(clr);
                       }

                       tv2 = a_data_adapter.rows.get(i).low;
                       if (tv2 != null)
                       {
                           tv2.setText(adGlobal.format_text.DigitGrouping(String.valueOf(low), 0, false, false));
                           tv2.setTextColor(clr);
                       }

                       tv2 = a_data_adapter.rows.get(i).high;
                       if (tv2 != null)
                       {
                           tv2.setText(adGlobal.format_text.DigitGrouping(String.valueOf(high), 0, false, true));
                           tv2.setTextColor(clr);
                       }

                       break;
                   }
                }
           }

           // Redraws the list once after the loop, not once per cell.
           a_list_view.invalidate();
        }
    }

    private void OrderData(ArrayList<String> al)
    {

    }

    /**
     * Index of the row highlighted for the most recent trade, so the next trade can clear it.
     */
    private int a_row_index = 0;
    /**
     * Needs at least adStockSummaryTradeRecord.LENGTH fields and a row whose trimmed code equals
     * SEC. The highlight moves from the row at a_row_index to the matching row. Change is worked
     * out here as price minus prev: prev 1000 and price 975 give chg -25 and pchg -2.5, which
     * selects the negative colour.
     */
    private void TradeData(ArrayList<String> al)
    {
        final int sz = al.size();
        int last = 0, chg = 0, prev = 0, low = 0, high = 0; float pchg = 0.0F;
        int clr = -870393;

        if (sz >= adStockSummaryTradeRecord.LENGTH)
        {
           for (int i=0; i<a_data_adapter.getCount(); i++)
           {
               final TextView tv = a_data_adapter.rows.get(i).code;
               if (tv != null)
               {
                   if (al.get(adStockSummaryRecord.SEC).compareTo(tv.getText().toString().trim()) == 0)
                   {
                       // the previously highlighted row may have been removed since
                       if (a_row_index >= a_data_adapter.getCount()) a_row_index = i;

                       // getView returns the row's stored view, so changing its background changes
                       // the row on screen.
                       View v = a_data_adapter.getView(a_row_index, null, null);
                       if (v == null) return;
                       v.setBackgroundDrawable(null); v.invalidate();

                       v = a_data_adapter.getView(i, null, null);
                       if (v == null) return;
                       v.setBackgroundColor(-12227711); v.invalidate(); a_row_index = i;

                       // Parsed as integers, unlike InitData; a value with a decimal point throws,
                       // and the fields after it stay 0.
                       try
                       {
                          prev  = Integer.parseInt(al.get(adStockSummaryTradeRecord.PREV));
                          last  = Integer.parseInt(al.get(adStockSummaryTradeRecord.PRICE));
                          chg   = last - prev;
                          pchg  = ((float) chg / prev) * 100.0F;
                             low  = Integer.parseInt(al.get(adStockSummaryTradeRecord.LOW));
                             high = Integer.parseInt(al.get(adStockSummaryTradeRecord.HIGH));
                       }
                       catch (Exception e) {}

                       if (chg > 0)
                           clr = -12995254;
                       else if (chg < 0)
                           clr = -1048536;

                       final TextView tv2 = a_data_adapter.rows.get(i).last;
                       if (tv2 != null)
                       {
                           tv2.setText(adGlobal.format_text.DigitGrouping(String.valueOf(last), 0, false, false));
                           tv2.setTextColor(clr);
                       }

                       final TextView tv3 = a_data_adapter.rows.get(i).chg;
                       if (tv3 != null)
                       {
                           tv3.setText(adGlobal.format_text.DigitGrouping(String.valueOf(chg), 0, true, false));
                           tv3.setTextColor(clr);
                       }

                       final TextView tv4 = a_data_adapter.rows.get(i).pchg;
                       if (tv4 != null)
                       {
                           tv4.setText(adGlobal.format_text.DigitGrouping(String.valueOf(pchg), 1, true, false));
                           tv4.setTextColor(clr);
                       }

                       final TextView tv5 = a_data_adapter.rows.get(i).low;
                       if (tv5 != null)
                       {
                           tv5.setText(adGlobal.format_text.DigitGrouping(String.valueOf(low), 0, false, false));
                           tv5.setTextColor(clr);
                       }

                       final TextView tv6 = a_data_adapter.rows.get(i).high;
                       if (tv6 != null)
                       {
                           tv6.setText(adGlobal.format_text.DigitGrouping(String.valueOf(high), 0, false, true));
                           tv6.setTextColor(clr);
                       }

                       break;
                   }
               }
           }
        }
    }

    /**
     * Pairs each subscribed code with the id the service returned, so a code can later be
     * unsubscribed; only CommandHandler touches it, on the main looper.
     */
    private ArrayList<StockID> a_si_list = new ArrayList<StockID>();
    /**
     * Binder stub the service calls on a binder thread; it only forwards the record list to
     * a_message_handler, which is built on the main looper.
     */
    private adMessageService a_message = new adMessageService.Stub()
    {
        @Override
        public void MessageCallback(List<String> list) throws RemoteException
        {
            a_message_handler.PostMessage((ArrayList<String>) list);
        }
    };

    private MessageHandler a_message_handler = new MessageHandler(Looper.getMainLooper());
    /**
     * Commands go through the main looper one at a time, in the order they were sent, so an
     * unregister queued before a register runs first.
     */
    private CommandHandler a_command_handler = new CommandHandler(Looper.getMainLooper());

    /**
     * Each message is dropped with no retry unless the activity reports the service ready and the
     * user is logged in. The service reference is fetched from the activity again for every
     * message.
     */
    private class CommandHandler extends Handler
    {
        public CommandHandler(Looper lp)
        {
            super(lp);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (((adBaseActivity) getActivity()).GetServiceStatus())
            {
               a_main_service = ((adBaseActivity) getActivity()).GetMainService();

               switch (msg.what)
               {
                   case ID_COMMAND_REGISTER_STOCK:
                   {
                       try
                       {
                          if (a_main_service != null && a_main_service.GetUserLoginStatus())
                          {
                              final String code = msg.obj.toString().trim();
                              // The id is stored with the trimmed code so that a later unregister
                              // by trimmed code finds it.
                              final int id = a_main_service.RegisterStockSummaryMessage(a_message, msg.obj.toString());
                              final StockID si = new StockID();
                                    si.code = code;
                                    si.id = id;
                              a_si_list.add(si);
                          }
                       }
                       catch (Exception e) {}

                       break;
                   }

                   // Removes only the first entry with the same code (case-sensitive) and
                   // unregisters its id; with no entry, nothing is sent to the service.
                   case ID_COMMAND_UNREGISTER_STOCK:
                   {
                       try
                       {
                           if (a_main_service != null && a_main_service.GetUserLoginStatus())
                           {
                               final String code = msg.obj.toString();
                               int id = -1;
                               for (int i=0; i<a_si_list.size(); i++)
                               {
                                   try
                                   {
                                       if (a_si_list.get(i).code.compareTo(code) == 0)
                                       {
                                           id = a_si_list.get(i).id;
                                           a_si_list.remove(i); break;
                                       }
                                   }
                                   catch (Exception e) {}
                               }

                               if (id != -1)
                                   a_main_service.UnRegisterStockSummaryMessage(id);
                           }
                       }
                       catch (Exception e) {}

                       break;
                   }

                   case ID_COMMAND_UNREGISTER_ALL_STOCK:
                   {
                       try
                       {
                           if (a_main_service != null && a_main_service.GetUserLoginStatus())
                           {
                               // Ids of -1 are skipped; the list is cleared only when this branch
                               // runs, so when the service is not ready or not logged in the
                               // entries stay.
                               for (int i=0; i<a_si_list.size(); i++)
                               {
                                   try
                                   {
                                       int id = a_si_list.get(i).id;
                                       if (id != -1)
                                           a_main_service.UnRegisterStockSummaryMessage(id);
                                   }
                                   catch (Exception e) {}
                               }

                               a_si_list.clear();
                           }
                       }
                       catch (Exception e) {}

                       break;
                   }

                   case ID_COMMAND_REGISTER_ALL_STOCK:
                   {
                       try
                       {
                           if (a_main_service != null && a_main_service.GetUserLoginStatus())
                           {
                               // Registers every code now in the rows; used when rows survived a
                               // stop and only their subscriptions were dropped.
                               final ArrayList<String> al = GetStockOnList();
                               for (int i = 0; i < al.size(); i++)
                               {
                                   final String code = al.get(i).toString().trim();
                                   final int id = a_main_service.RegisterStockSummaryMessage(a_message, code);
                                   final StockID si = new StockID();
                                   si.code = code;
                                   si.id = id;
                                   a_si_list.add(si);
                               }
                           }
                       }
                       catch (Exception e) {}

                       break;
                   }

                   default:
                   {
                       super.handleMessage(msg);
                       break;
                   }
               }
           }
        }
        
        /**
         * Each call only queues a message; the work happens later on the main looper.
         */
        public void RegisterStock(String sec) { sendMessage(obtainMessage(ID_COMMAND_REGISTER_STOCK, sec)); }
        public void UnRegisterStock(String sec) { sendMessage(obtainMessage(ID_COMMAND_UNREGISTER_STOCK, sec)); }
        public void RegisterAllStock() { sendMessage(obtainMessage(ID_COMMAND_REGISTER_ALL_STOCK)); }
        public void UnRegisterAllStock() { sendMessage(obtainMessage(ID_COMMAND_UNREGISTER_ALL_STOCK)); }
        
    }

    private class StockID
    {
        int id;
        String code;

        StockID() {}
    }

    /**
     * Background wait run from onStart. It first polls service status once a second and gives up
     * after about 121 tries, or returns when the activity is gone or the app exit flag is set. It
     * then polls login every two seconds for up to 120 tries, about four minutes. Once logged in
     * it restores the saved list when constructed with true, and otherwise registers the current
     * rows.
     */
    private class JoinToService extends Thread
    {
        private boolean flag = false;

        public JoinToService(boolean keepSaved) { flag = keepSaved; }

        @Override
        public void run()
        {
            int count = 0;

            while (true)
            {
                final adBaseActivity act = (adBaseActivity) getActivity();
                if (act == null) return;
                if (act.GetServiceStatus()) break;
                if (((adMainApplication) act.getApplication()).exit_flag) return;
                // Past the try limit the loop breaks rather than returns, so the worker goes on
                // with whatever service the activity holds.
                if (count > 120) break;
                try { sleep(1000); ++count; } catch (Exception e) {}
            }

            final adBaseActivity ba = (adBaseActivity) getActivity();
            if (ba == null) return;
            a_main_service = ba.GetMainService();
            if (a_main_service != null)
            {
                boolean status; count = 0;

                try
                {
                    do
                    {
                        status = a_main_service.GetUserLoginStatus();
                        if (status) break; if (((adMainApplication) getActivity().getApplication()).exit_flag) return;
                        sleep(2000); ++count;
                    }
                    while (count < 120);

                    if (status)
                    {
                        // OpenSavedStock builds row views, so it is posted to the main-looper
                        // handler instead of running on this thread, and it runs after any
                        // commands already queued.
                        if (flag) a_command_handler.post(new Runnable()
                        {
                            @Override
                            public void run() { if (getActivity() != null) OpenSavedStock(); }
                        });
                        else a_command_handler.RegisterAllStock();
                    }
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Rows hold whole inflated views rather than data; getItem and getItemId carry no information.
     */
    private class DataAdapter extends BaseAdapter
    {
        private ArrayList<DataList> rows = new ArrayList<DataList>();

        @Override
        public int getCount() { return rows.size(); }

        @Override
        public Object getItem(int pos) { return null; }

        @Override
        public long getItemId(int pos) { return 0; }

        /**
         * convertView is ignored and each row's own view is returned, so values written into a row
         * survive scrolling.
         */
        @Override
        public View getView(int pos, View v, ViewGroup vg) { return rows.get(pos).GetStockView(); }
      
        /**
         * The worker posts a list restore to the main thread, so rows change there.
         * notifyDataSetChanged is always posted to the UI thread.
         */
        private void AddStockInfo(DataList dl)
        {
            rows.add(dl);
            getActivity().runOnUiThread(a_update_adapter);
        }
        
        /**
         * pos must be a valid row index; the adapter change is posted to the UI thread.
         */
        private void RemoveStockInfo(int pos)
        {
            rows.remove(pos);
            getActivity().runOnUiThread(a_update_adapter);
        }
        
        /**
         * Matches by object identity against each row's code view, not by text; returns -1 when
         * none match.
         */
        private int GetPosStockInfo(View v)
        {
            for (int i=0; i<getCount(); i++)
            {
                if ((TextView) v == rows.get(i).code) return i;
            }
            
            return -1;
        }

        /**
         * Compares trimmed row text with s ignoring case; s itself is not trimmed here.
         */
        private boolean CheckExistingStock(String s)
        {
           for (int i=0; i<getCount(); i++)
           {
               if (rows.get(i).code.getText().toString().trim().compareToIgnoreCase(s) == 0) return true;
           }

           return false;
        }

        private ArrayList<String> GetStockList()
        {
            a_stock_list.clear();
            
            for (int i=0; i<getCount(); i++)
            {
                final String s = rows.get(i).code.getText().toString().trim();
                a_stock_list.add(s);
            }
            
            return a_stock_list;
        }

        /**
         * Returns null for an index outside the rows.
         */
        private String GetStockCode(int i)
        {
            if (i >= 0 && i < getCount())
                return rows.get(i).code.getText().toString().trim();
            else
                return null;
        }
    }
    
    /**
     * One row: its own inflated layout and the six TextViews InitData and TradeData write into.
     * Built only while the fragment has an activity.
     */
    private class DataList
    {
        private View rowView;
        private TextView code;
        private TextView last;
        private TextView chg;
        private TextView pchg;
        private TextView low;
        private TextView high;
        
        DataList()
        {
            rowView = LayoutInflater.from(getActivity()).inflate(R.layout.stock_summary_list_v2, null);
            code = (TextView) rowView.findViewById(R.id.TV_SSL_CODE);
            last = (TextView) rowView.findViewById(R.id.TV_SSL_LAST);
            chg  = (TextView) rowView.findViewById(R.id.TV_SSL_CHG);
            pchg = (TextView) rowView.findViewById(R.id.TV_SSL_PCHG);
            low  = (TextView) rowView.findViewById(R.id.TV_SSL_LOW);
            high = (TextView) rowView.findViewById(R.id.TV_SSL_HIGH);
        }
        
        private View GetStockView()
        {
            return rowView;
        }
    }

    /**
     * Shared runnable that AddStockInfo and RemoveStockInfo post so notifyDataSetChanged runs on
     * the UI thread.
     */
    private Runnable a_update_adapter =  new Runnable()
    {
        @Override
        public void run()
        {
            a_data_adapter.notifyDataSetChanged();
        }
    };
    
    private View.OnClickListener a_click = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            AddStock();
        }
    };

    private View.OnLongClickListener a_long_click = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View view)
        {
            // The only option is Add at index 0; returning true consumes the long press.
            final String[] s = {"Add"};
            new AlertDialog.Builder(getActivity()).setTitle("Stock").setCancelable(true).setItems(s, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface i, int p)
                {
                    switch (p)
                    {
                        case 0: { AddStock(); break; }
                    }
                }
            }).show();

            return true;
        }
    };

    /**
     * Distinct message codes that CommandHandler switches on; other codes fall to the default
     * handler.
     */
    private static final int ID_COMMAND_REGISTER_STOCK       = 0x210001;
    private static final int ID_COMMAND_UNREGISTER_STOCK     = 0x210002;
    private static final int ID_COMMAND_UNREGISTER_ALL_STOCK = 0x210003;
    private static final int ID_COMMAND_REGISTER_ALL_STOCK   = 0x210004;

    private AdapterView.OnItemLongClickListener a_item_long_click = new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> av, final View view, final int pos, long l)
        {
            final String[] m;
            
            // Buy and Sell are offered only when the activity reports the login PIN done; the menu
            // order fixes the switch indexes 0 to 6.
            if (((adBaseActivity) getActivity()).GetLoginPinStatus())
                m = new String[] { "Add", "Edit", "Remove", "Order Book", "Broker Summary", "Buy", "Sell" };
            else
                m = new String[] { "Add", "Edit", "Remove", "Order Book", "Broker Summary" };
                        
            // The code is read at press time and captured for the dialog; it is stored on the
            // application as last_stock before any action runs.
            final String s = a_data_adapter.GetStockCode(pos);
            new AlertDialog.Builder(getActivity()).setTitle("Launch").setCancelable(true).setItems(m, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface i, int p)
                {
                    if (s.compareToIgnoreCase("") == 0) return;
                    ((adMainApplication) getActivity().getApplication()).last_stock = s;

                    switch (p)
                    {
                        case 0: { AddStock(); break; }

                        case 1:
                        {
                            final TextView tv = (TextView) view.findViewById(R.id.TV_SSL_CODE);
                            EditStock(tv);
                            break;
                        }

                        case 2:
                        {
                            final TextView tv = (TextView) view.findViewById(R.id.TV_SSL_CODE);
                            RemoveStock(tv);
                            break;
                        }

                        case 3:
                        {
                            // An existing order book instance is told to load the new stock;
                            // otherwise one is started, and REORDER_TO_FRONT brings an existing
                            // activity forward instead of stacking a new one.
                            adOrderBookV2 ob = ((adMainApplication) getActivity().getApplication()).obook;
                            if (ob != null) { ob.RunNewStock(); break; }

                            final Intent intent = new Intent(getActivity(), adOrderBookV2.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                            break;
                        }
                        
                        case 4:
                        {
                            adBrokerSummaryV2 bs = ((adMainApplication) getActivity().getApplication()).bsummary;
                            if (bs != null) { bs.RunNewStock(); break; }
                            
                            final Intent intent = new Intent(getActivity(), adBrokerSummaryV2.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                            break;
                        }

                        case 5:
                        {
                            // Code, name from the activity, and price taken from the row's
                            // displayed last value go to an existing buy screen through
                            // SetParameter, or otherwise as CODE, NAME and PRICE extras with an
                            // empty QTY.
                            final adOrderBuyV2 ob = ((adMainApplication) getActivity().getApplication()).obuy;
                            final TextView tv = (TextView) view.findViewById(R.id.TV_SSL_CODE);
                            String code = "", name = "", price = "";
                            if (tv != null) code = tv.getText().toString().trim();
                            if (code.compareToIgnoreCase("") != 0) name = ((adBaseActivity) getActivity()).GetStockName(code);
                            final TextView tv2 = (TextView) view.findViewById(R.id.TV_SSL_LAST);
                            if (tv2 != null) price = tv2.getText().toString().trim();

                            if (ob != null)
                            {
                                ob.SetParameter(code, name, price);
                                startActivity(ob.getIntent()); break;
                            }
                            final Intent intent = new Intent(getActivity(), adOrderBuyV2.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("CODE", code);
                            intent.putExtra("NAME", name);
                            intent.putExtra("PRICE", price);
                            intent.putExtra("QTY", "");
                            startActivity(intent);
                            break;
                        }

                        case 6:
                        {
                            // Same flow as Buy, aimed at the sell screen.
                            final adOrderSellV2 os = ((adMainApplication) getActivity().getApplication()).osell;
                            final TextView tv = (TextView) view.findViewById(R.id.TV_SSL_CODE);
                            String code = "", name = "", price = "";
                            if (tv != null) code = tv.getText().toString().trim();
                            if (code.compareToIgnoreCase("") != 0) name = ((adBaseActivity) getActivity()).GetStockName(code);
                            final TextView tv2 = (TextView) view.findViewById(R.id.TV_SSL_LAST);
                            if (tv2 != null) price = tv2.getText().toString().trim();

                            if (os != null)
                            {
                                os.SetParameter(code, name, price);
                                startActivity(os.getIntent()); break;
                            }
                            final Intent intent = new Intent(getActivity(), adOrderSellV2.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("CODE", code);
                            intent.putExtra("NAME", name);
                            intent.putExtra("PRICE", price);
                            intent.putExtra("QTY", "");
                            startActivity(intent);
                            break;
                        }
                    }
                }
            }).show();
            
            // Returning false reports the long press as not handled.
            return false;
        }
    };
}
