/*
 * Shows, for one code and a date range, a list pairing buying and selling entries with their value
 * and average, plus overall totals. The code comes back from the system search through InitIntent,
 * the dates from date pickers and the board and type from spinners. GenerateQueryCommand packs
 * these into a five-item list that CommandHandler sends to the main service on the main looper.
 * Replies arrive through the adMessageService callback, and BroadcastMessage turns each buyer or
 * seller record into a row via FillRowContent, while a short seller record fills the totals. On
 * start a worker thread waits for the service and login, then restores the saved code, which
 * starts the first query; on stop the code is written to shared preferences.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.SearchManager;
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

public class adStockActivityFragment extends adBaseFragment
{
  /**
   * Message code under which CommandHandler queues query requests; handleMessage acts on no other
   * value.
   */
  private static final int ID_COMMAND_REQUEST_QUERY = 2162689; // = 0x210001

  // ##############
  // private member
  // ##############

  private adMainService a_main_service;

  // ##################
  // Add View Container
  // ##################

  private Runnable a_update_adapter = new Runnable()
  {
    // Posted through runOnUiThread after every row change, so the list is told to refresh on the
    // UI thread whichever thread changed the rows.
    public void run()
    {
      a_data_adapter.notifyDataSetChanged();
    }
  };

  private View.OnClickListener a_click = new View.OnClickListener()
  {
    // Code and name taps open the search, date taps open pickers, and the show button sends the
    // query with the current inputs.
    public void onClick(View v)
    {
      switch (v.getId())
      {
        case R.id.TV_SAL_CODE :
        case R.id.TV_SAL_NAME :
        {
          if (a_code != null)
          {
            String t_code = a_code.getText().toString().trim();

            // "CODE" is treated like an empty field, so the search opens blank instead of
            // pre-filled with that text.
            if (t_code.compareToIgnoreCase("") != 0 && (t_code.compareToIgnoreCase("CODE") != 0))
            {
              // The bundle travels back with the search result; InitIntent uses FID to skip
              // results meant for other fragments, and uses CODE to tell a first pick from a
              // replacement.
              Bundle app_data = new Bundle();
              app_data.putString("CODE",t_code);
              app_data.putInt("FID",GetFragmentID());

              getActivity().startSearch(t_code, false, app_data,false);
            }
            else
            {
              // An empty CODE makes InitIntent route the result to HandleNewBroker rather than
              // HandleEditBroker.
              Bundle app_data = new Bundle();
              app_data.putString("CODE","");
              app_data.putInt("FID",GetFragmentID());

              getActivity().startSearch(null, false, app_data,false);
            }
          }

          break;
        }
        case R.id.TV_SAL_SDATE :
        {
          Calendar cal = Calendar.getInstance();
          DatePickerDialog dialog = new DatePickerDialog(getActivity(),
          new DatePickerDialog.OnDateSetListener()
          {
             @Override
             public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
             {
               // monthOfYear is zero-based, so values below 9 are months 1 to 9 and need a leading
               // zero; for example monthOfYear 2 and day 5 give year/03/05.
               String smonth = ((monthOfYear < 9) ? "0" + (monthOfYear + 1) : String.valueOf(monthOfYear + 1));
               String sday = ((dayOfMonth < 10) ? "0" + dayOfMonth : String.valueOf(dayOfMonth));
               String result = year + "/" + smonth + "/" + sday;

               a_sdate.setText(result);
             }
          },
          cal.get(cal.YEAR), cal.get(cal.MONTH), cal.get(cal.DAY_OF_MONTH));

          dialog.show();

          break;
        }
        case R.id.TV_SAL_EDATE :
        {
          Calendar cal = Calendar.getInstance();
          DatePickerDialog dialog = new DatePickerDialog(getActivity(),
          new DatePickerDialog.OnDateSetListener()
          {
             @Override
             public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
             {
               // Same zero-padded year/MM/dd format as the start date, so GenerateQueryCommand
               // sends both dates in one format.
               String smonth = ((monthOfYear < 9) ? "0" + (monthOfYear + 1) : String.valueOf(monthOfYear + 1));
               String sday = ((dayOfMonth < 10) ? "0" + dayOfMonth : String.valueOf(dayOfMonth));
               String result = year + "/" + smonth + "/" + sday;

               a_edate.setText(result);
             }
          },
          cal.get(cal.YEAR), cal.get(cal.MONTH), cal.get(cal.DAY_OF_MONTH));

          dialog.show();

          break;
        }
        case R.id.IB_SAL_SHOW :
        {
          // Sends nothing if the code or a date is empty or the type is not recognised.
          GenerateQueryCommand();

          break;
        }
      }
    }
  };

  private View.OnLongClickListener a_long_click = new View.OnLongClickListener()
  {
    // Only the buyer and seller cells of a row react; returning true consumes the long press so no
    // normal click follows.
    public boolean onLongClick(View v)
    {
      boolean result = false;

      switch (v.getId())
      {
        case R.id.TV_SAL_BUYER:
        case R.id.TV_SAL_SELLER:
        {
          // The cell's own text is the code passed to the popup, so the long press acts on the
          // buyer or seller shown in that row.
          TextView tv_broker = (TextView)v;
          PopUpMenu(tv_broker.getText().toString().trim());

          result = true;
          break;
        }
      }

      return result;
    }
  };

  // #######################################
  // create view on start activity (initial)
  // #######################################

  private DataAdapter a_data_adapter = new DataAdapter();

  /**
   * Totals views, reset to "0" by each new query and filled when the short seller record arrives.
   */
  private TextView a_tv_tlot;
  private TextView a_tv_tval;
  private TextView a_tv_avg;

  Spinner a_value;
  Spinner a_type;
  Spinner a_board;

  /**
   * Holds the selected code; its text is what GenerateQueryCommand sends, what SaveExistingBroker
   * stores and what seeds the search.
   */
  private TextView a_code = null;
  private TextView a_name = null;

  private TextView a_sdate = null;
  private TextView a_edate = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Inflates the layout, wires every listener and fills both dates with today, so a query can be
    // sent as soon as a code is set.
    View stock_view = LayoutInflater.from(getActivity()).inflate(R.layout.stock_activity_layout,null);
    LinearLayout main = (LinearLayout)stock_view.findViewById(R.id.LL_SAL_MAIN);

    if (main != null) main.setOnTouchListener(this);

    InitMenuBar(stock_view,R.id.VS_SAL_DEFAULT_MENU);

    a_code = ((TextView)stock_view.findViewById(R.id.TV_SAL_CODE));

    if (a_code != null)
    {
      a_code.setOnClickListener(a_click);
    }

    a_name = ((TextView)stock_view.findViewById(R.id.TV_SAL_NAME));

    if (a_name != null)
    {
      a_name.setOnClickListener(a_click);
    }

    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.s_bs_value, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    a_value = ((Spinner)stock_view.findViewById(R.id.S_SAL_VAL));

    if (a_value != null)
    {
      a_value.setAdapter(adapter);
    }

    adapter = ArrayAdapter.createFromResource(getActivity(), R.array.s_bs_type, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    a_type = ((Spinner)stock_view.findViewById(R.id.S_SAL_TYPE));

    if (a_type != null)
    {
      a_type.setAdapter(adapter);
    }

    adapter = ArrayAdapter.createFromResource(getActivity(), R.array.s_bs_board, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    a_board = ((Spinner)stock_view.findViewById(R.id.S_SAL_BOARD));

    if (a_board != null)
    {
      a_board.setAdapter(adapter);
      // The board spinner starts on its second entry, not the first, so a fresh screen queries
      // that board by default.
      a_board.setSelection(1);
    }

    ListView lv = (ListView)stock_view.findViewById(R.id.LV_SAL_DATA);

    if (lv != null)
    {
      lv.setAdapter(a_data_adapter);
      lv.setOnTouchListener(this);
    }

    a_sdate = ((TextView)stock_view.findViewById(R.id.TV_SAL_SDATE));

    if (a_sdate != null)
    {
      a_sdate.setOnClickListener(a_click);
    }

    a_edate = ((TextView)stock_view.findViewById(R.id.TV_SAL_EDATE));

    if (a_edate != null)
    {
      a_edate.setOnClickListener(a_click);
    }

    Calendar cal = Calendar.getInstance();

    // Calendar.MONTH is zero-based, hence the +1 before padding; both date fields start as today's
    // date in year/MM/dd form.
    int month = cal.get(cal.MONTH)+1;
    int day = cal.get(cal.DAY_OF_MONTH);
    String smonth = ((month < 10) ? "0" + month : String.valueOf(month));
    String sday = ((day < 10) ? "0" + day : String.valueOf(day));
    String result = cal.get(cal.YEAR) + "/" + smonth + "/" + sday;

    a_sdate.setText(result);
    a_edate.setText(result);

    ImageButton ib = ((ImageButton)stock_view.findViewById(R.id.IB_SAL_SHOW));

    if (ib != null)
    {
      ib.setOnClickListener(a_click);
    }

    a_tv_tlot = (TextView) stock_view.findViewById(R.id.TV_SAL_TLOT);
    a_tv_tval = (TextView) stock_view.findViewById(R.id.TV_SAL_TVAL);
    a_tv_avg = (TextView) stock_view.findViewById(R.id.TV_SAL_AVG);

    return stock_view;
  }

  /**
   * Used when no code was selected before: shows the code and its name in the activity's colour
   * for it, records it as the app-wide last code, then sends a query.
   */
  private void HandleNewBroker(String new_broker)
  {
    if (a_code != null)
    {
      int dp = ((adBaseActivity)getActivity()).GetBrokerColour(new_broker);

      a_code.setText(new_broker);
      a_code.setTextColor(dp);

      ((adMainApplication)getActivity().getApplication()).last_broker = new_broker;

      if (a_name != null)
	  {
    	a_name.setText(((adBaseActivity)getActivity()).GetBrokerName(new_broker));
        a_name.setTextColor(dp);
	  }
      
      GenerateQueryCommand();
    }
  }

  private void HandleEditBroker(String old_broker, String new_broker)
  {
    // Case-insensitive compare, so picking the same code again sends no new query and does not
    // clear the rows.
    if (old_broker.compareToIgnoreCase(new_broker) != 0)
    {
      if (a_code != null)
      {
        int dp = ((adBaseActivity)getActivity()).GetBrokerColour(new_broker);

        a_code.setText(new_broker);
        a_code.setTextColor(dp);

        ((adMainApplication)getActivity().getApplication()).last_broker = new_broker;

        if (a_name != null)
	    {
	  	  a_name.setText(((adBaseActivity)getActivity()).GetBrokerName(new_broker));
          a_name.setTextColor(dp);
	    }
        
        GenerateQueryCommand();
      }
    }
  }

  // ##################
  // initialize ability
  // ##################

  @Override
  public void InitIntent(Intent intent)
  {
    // Handles the search result intent: the chosen code is column SUGGEST_COLUMN_TEXT_1 of the
    // first row of the returned cursor.
    Uri intentUri = intent.getData();

    if (intentUri != null)
    {
      Cursor cursor = getActivity().managedQuery(intentUri, null, null, null, null);

      if (cursor != null)
      {
        cursor.moveToFirst();

        int i_col_txt1 = cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);

        // check if bundle exists

        Bundle app_bundle = intent.getBundleExtra(SearchManager.APP_DATA);

        String last_broker = cursor.getString(i_col_txt1);

        // Results whose FID differs from this fragment, or that carry no app data, are ignored.
        if (app_bundle != null && app_bundle.getInt("FID") == GetFragmentID())
        {
          String old_broker = app_bundle.getString("CODE");

          // An empty CODE means the search was opened without a code, so the pick is handled as
          // new; otherwise only a change of code triggers a query.
          if (old_broker.compareToIgnoreCase("") == 0)
            HandleNewBroker(last_broker);
          else
            HandleEditBroker(old_broker, last_broker);
        }
      }
    }
  }

  /**
   * Stores the current code in a preferences file named by the digits of fragment ID, window ID
   * and workspace, so OpenSavedBroker reads it back for the same window and workspace.
   */
  private void SaveExistingBroker()
  {
    int winid = GetWindowID();

    if (winid != -1)
    {
      int workspace = ((adMainApplication)getActivity().getApplication()).default_workspace;
      // Plain string concatenation: for example fragment ID 12, window 35651653 and workspace 0
      // give "12356516530".
      String file_name = GetFragmentID() + "" + winid + "" + workspace;

      SharedPreferences sp = getActivity().getSharedPreferences(file_name, 0);
      SharedPreferences.Editor spe = sp.edit();

      // The file is emptied first, so an empty or "CODE" field leaves nothing saved and the next
      // start falls back to the global last code.
      spe.clear();
      spe.commit();

      String str = a_code.getText().toString().trim();

      if ((str.compareToIgnoreCase("")!=0) && (str.compareToIgnoreCase("CODE") != 0))
      {
        spe.putString("0",str);
        spe.commit();
      }
    }
  }

  /**
   * Restores the code saved by SaveExistingBroker; keys are read as "0", "1", and so on up to the
   * number of entries, and each non-empty code goes through HandleNewBroker, which also sends a
   * query.
   */
  private void OpenSavedBroker()
  {
    int winid = GetWindowID();

    if (winid != -1)
    {
      int workspace = ((adMainApplication)getActivity().getApplication()).default_workspace;
      String file_name = GetFragmentID() + "" + winid + "" + workspace;
      
      SharedPreferences sp = getActivity().getSharedPreferences(file_name, 0);

      if (sp != null)
      {
        @SuppressWarnings("unchecked")
        HashMap<String,String> hm = (HashMap<String,String>)sp.getAll();

        if (hm != null)
        {
          boolean to_handle = false;
          int s = hm.size();

          for (int i = 0; i < s; ++i)
          {
            String code = hm.get(String.valueOf(i)).trim();

            if (code != null && (code.compareToIgnoreCase("") != 0))
            {
              to_handle = true;
              HandleNewBroker(code);
            }
          }

          /*
           * no saved code found (0 size)
           * then, use last global code (by default)
           */

          if (to_handle == false)
            getActivity().runOnUiThread(a_handle_global_broker);

          // Returns early once the preferences were read; the fallback above has already been
          // posted if no code was found.
          return;
        }
      }
    }
  }

  @Override
  public void onStart()
  {
    // Service work is done off the UI thread because JoinToService sleeps while it waits for the
    // service and login.
    super.onStart();

    new JoinToService(true).start();
    // Registers this fragment under its fragment and window IDs; onStop removes it again.
    KeepFragment(this,GetFragmentID(),GetWindowID());
  }

  @Override
  public void onStop()
  {
    // The code is saved before the fragment is removed and before super.onStop, while the view and
    // activity are still reachable.
    SaveExistingBroker();
    RemoveFragment(GetFragmentID());
    super.onStop();
  }

  @Override
  protected int GetWindowID()
  {
    // Fixed window ID, never -1, so the save and restore paths always run.
    return 35651653;
  }

  // #############################
  // request for initial broadcast
  // #############################

  private class JoinToService extends Thread
  {
    /**
     * true means restore the saved code once logged in; false means send a query straight from
     * this thread.
     */
    private boolean flag = false;

    public JoinToService(boolean f)
    {
      flag = f;
    }

    public void run()
    {
      // Polls the activity's service status once a second and gives up after about 121 seconds,
      // returning at once if the app's exit flag is set or the fragment loses its activity.
      int count = 0;
      adBaseActivity activity;

      while ((activity = (adBaseActivity)getActivity()) != null && !activity.GetServiceStatus())
      {
        if (((adMainApplication) activity.getApplication()).exit_flag == true)
        {
          return;
        }
        else
        {
          if (count > 120) break;
          else
          {
            try
            {
              sleep(1000);
              ++count;
            }
            catch (Exception e)
            {
            }
          }
        }
      }

      // The loop also ends when getActivity returns null, so a detached fragment stops here.
      if (activity == null) return;

      a_main_service = activity.GetMainService();

      // If the service never came up, GetMainService may yield null and nothing further happens.
      if (a_main_service != null)
       {
          try
          {
            // ##############
            // get new lot...
            // ##############

            ((adBaseActivity)getActivity()).GetNewShareLot();

            // ##############
            // wait for login
            // ##############

            count = 0;
            boolean is_login = false;

            // Waits for login in 2-second steps, at most 120 times (about four minutes); is_login
            // keeps the last status, so a timeout skips the restore and the query.
            while ((is_login = a_main_service.GetUserLoginStatus()) == false)
            {
              if ((((adMainApplication) getActivity().getApplication()).exit_flag == true))
              {
                return;
              }
              else
              {
                sleep(2000);

                if (++count >= 120) break;
              }
            }

            if (is_login)
            {
              if (flag)
              {
                // The restore touches views, so it is posted to the UI thread.
                getActivity().runOnUiThread(a_handle_file_broker);
              }
              else
              {
                GenerateQueryCommand();
              }

            }
          }
          catch (Exception e)
          {
          }
       }
     }
  }

  private Runnable a_handle_global_broker = new Runnable()
  {
    // Fallback when nothing was saved for this window: reuses the code last chosen anywhere in the
    // app.
    public void run()
    {
      HandleNewBroker(((adMainApplication)getActivity().getApplication()).last_broker);
    }
  };

  private Runnable a_handle_file_broker = new Runnable()
  {
    public void run()
    {
      OpenSavedBroker();
    }
  };

  // ###########################################
  // Generate query command based on user inputs
  // ###########################################

  private class CommandHandler extends Handler {
    public CommandHandler(Looper looper)
    {
      super(looper);
    }

    /**
     * Runs on the main looper; requests are dropped silently when the service is down or the user
     * is not logged in, and a failing call is only logged.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
      if (((adBaseActivity) getActivity()).GetServiceStatus()) {
        a_main_service = ((adBaseActivity) getActivity()).GetMainService();

        switch (msg.what) {
          case ID_COMMAND_REQUEST_QUERY: {
            try {
              if (a_main_service != null) {
                if (a_main_service.GetUserLoginStatus() == true) {
                  ArrayList<String> al = (ArrayList<String>) msg.obj;

                  // Replies come back asynchronously through a_message, not as a return value.
                  a_main_service.RequestQuery(a_message, 15, al);
                }
              }
            } catch (Exception e) {
              ((adBaseActivity) getActivity()).SendLogMessage("Request query ... [FAILED]");
            }

            break;
          }

          default: {
            super.handleMessage(msg);

            break;
          }
        }
      }
    }

    /**
     * Queues the request rather than sending it, so a caller on the main thread finishes clearing
     * the rows before the request goes out.
     */
    public void RequestQuery(ArrayList<String> query_body) {
      sendMessage(obtainMessage(ID_COMMAND_REQUEST_QUERY, query_body));
    }
  }

  /**
   * Bound to the main looper, so every request is issued on the UI thread whichever thread calls
   * RequestQuery.
   */
  private CommandHandler a_command_handler = new CommandHandler(Looper.getMainLooper());

  /**
   * Running sums over both buyer and seller rows since the last query; each trade is counted once
   * per side, which is why the totals are halved.
   */
  private long a_tlot = 0;
  private double a_tval = 0;

  /**
   * The list order is fixed: index 0 code, 1 start date, 2 end date, 3 board, 4 type. Any empty
   * field returns before anything is sent or cleared.
   */
  private void GenerateQueryCommand()
  {
    String data = null;
    ArrayList<String> query_body = new ArrayList<String>();

    // 0 - Stock Code
    data = a_code.getText().toString().trim();

    if (data != null && (data.compareToIgnoreCase("") != 0))
    {
      query_body.add(0,data);
    }
    else
    {
      return;
    }

    // 1 - Start Date
    data = a_sdate.getText().toString().trim();

    if (data != null && (data.compareToIgnoreCase("") != 0))
    {
      query_body.add(1,data);
    }
    else
    {
      return;
    }

    // 2 - End Date
    data = a_edate.getText().toString().trim();

    if (data != null && (data.compareToIgnoreCase("") != 0))
    {
      query_body.add(2,data);
    }
    else
    {
      return;
    }

    // 3 - Board
    data = a_board.getSelectedItem().toString().trim();

    if (data != null && (data.compareToIgnoreCase("") != 0))
    {
      if (data.compareToIgnoreCase("ALL") == 0)
      {
        // "%" stands for every board; other entries are sent as shown in the spinner.
        data = "%";
      }

      query_body.add(3,data);
    }
    else
    {
      return;

    }

    // 4 - Type
    data = a_type.getSelectedItem().toString().trim();

    // Type entries map "ALL" to "%", "Foreign" to "F" and "Domestic" to "D"; any other text
    // cancels the query.
    if (data != null && (data.compareToIgnoreCase("") != 0))
    {
      if (data.compareToIgnoreCase("ALL") == 0)
      {
        data = "%";
      }
      else if (data.compareToIgnoreCase("Foreign") == 0)
      {
        data = "F";
      }
      else if (data.compareToIgnoreCase("Domestic") == 0)
      {
        data = "D";
      }
      else
      {
        return;
      }

      query_body.add(4,data);
    }
    else
    {
      return;
    }

    // finally...

    a_command_handler.RequestQuery(query_body);

    // ##############
    // remove all row
    // ##############

    a_data_adapter.RemoveAllRows();

    // Rows and totals are reset after the request is queued, so old results never mix with the new
    // reply.
    a_tv_tlot.setText("0");
    a_tv_tval.setText("0");
    a_tv_avg.setText("0");

    a_tlot = 0;
    a_tval = 0;
  }

  // #######################
  // message back from query
  // #######################

  private void FillRowContent(boolean buy_value, int index, String broker_id, long lot, double value, double avg)
  {
    // Row index comes from the record's sequence number; one row holds the buyer and the seller
    // with the same index, each side filled by its own record.
    int dp = -1;
    a_tlot += lot;
    a_tval += value;

    DataList dl;
    int c_size = a_data_adapter.getCount();

    // An index at or past the current count appends one row at the end, so row positions match
    // indexes only when records arrive in sequence order.
    if (index >= c_size)
    {
      dl = new DataList();
      a_data_adapter.AddData(dl);
    }
    else
    {
      dl = a_data_adapter.GetDataList(index);
    }

    if (dl != null)
    {
      if (buy_value) // buyer
      {
        TextView tdata = dl.by;

        if (tdata == null) return;

        tdata.setText(broker_id);

        try
        {
          // The colour comes from the service; if the call throws, dp stays -1.
          dp = a_main_service.GetStockColour(broker_id);

          if (dp == -1)
            dp = -1;
        }
        catch (Exception e)
        {
        }

        tdata.setTextColor(dp);

        tdata = dl.bval;

        if (tdata == null) return;

        // Value and average go through DigitGrouping with different arguments; buyer cells share
        // one fixed text colour and seller cells another.
        tdata.setText(adGlobal.format_text.DigitGrouping(String.valueOf(value),1,false,true));
        tdata.setTextColor(-12995254);

        tdata = dl.bavg;

        if (tdata == null) return;

        tdata.setText(adGlobal.format_text.DigitGrouping(String.valueOf(avg),0,false,false));
        tdata.setTextColor(-12995254);
      }
      else // seller
      {
        TextView tdata = dl.sl;

        if (tdata == null) return;

        tdata.setText(broker_id);

        try
        {
          dp = a_main_service.GetStockColour(broker_id);

          if (dp == -1)
            dp = -1;
        }
        catch (Exception e)
        {
        }

        tdata.setTextColor(dp);

        tdata = dl.sval;

        if (tdata == null) return;

        tdata.setText(adGlobal.format_text.DigitGrouping(String.valueOf(value),1,false,true));
        tdata.setTextColor(-1048536);

        tdata = dl.savg;

        if (tdata == null) return;

        tdata.setText(adGlobal.format_text.DigitGrouping(String.valueOf(avg),0,false,false));
        tdata.setTextColor(-1048536);
      }

      // Cells are updated in place, so the adapter is still notified to redraw.
      getActivity().runOnUiThread(a_update_adapter);
    }
  }

  /**
   * Each row keeps its own inflated view; getView returns that view and ignores convertView, so
   * rows are never recycled.
   */
  private class DataAdapter extends BaseAdapter
  {
    private ArrayList<DataList> rows;

    public DataAdapter()
    {
      rows = new ArrayList<DataList>();
    }

    public int getCount()
    {
      return rows.size();
    }

    /**
     * Items are not exposed; callers reach rows through GetDataList.
     */
    public Object getItem(int arg0)
    {
      return null;
    }

    public long getItemId(int arg0)
    {
      return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
      return rows.get(position).GetView();
    }

    private void AddData(DataList dl)
    {
      rows.add(dl);
      getActivity().runOnUiThread(a_update_adapter);
    }

    private DataList GetDataList(int index)
    {
      // Out-of-range indexes give null rather than an exception.
      return ((index < getCount()) ? rows.get(index) : null);
    }

    private void RemoveAllRows()
    {
      rows.clear();
      getActivity().runOnUiThread(a_update_adapter);
    }
  }

  /**
   * One list row: a buyer column (code, value, average) and a seller column; both code cells open
   * the popup on long press.
   */
  private class DataList
  {
    private View view;

    private TextView by;
    private TextView bval;
    private TextView bavg;

    private TextView sl;
    private TextView sval;
    private TextView savg;

    DataList()
    {
      view = LayoutInflater.from(getActivity()).inflate(R.layout.stock_activity_list, null);
      by = (TextView) view.findViewById(R.id.TV_SAL_BUYER);
      by.setOnLongClickListener(a_long_click);
      bval = (TextView) view.findViewById(R.id.TV_SAL_BVAL);
      bavg = (TextView) view.findViewById(R.id.TV_SAL_BAVG);

      sl = (TextView) view.findViewById(R.id.TV_SAL_SELLER);
      sl.setOnLongClickListener(a_long_click);
      sval = (TextView) view.findViewById(R.id.TV_SAL_SVAL);
      savg = (TextView) view.findViewById(R.id.TV_SAL_SAVG);
    }

    private View GetView()
    {
      return view;
    }
  }

  // ################
  // long press popup
  // ################

  private void PopUpMenu(final String stock)
  {
    // Buy and Sell appear only when the PIN login status is set; otherwise just the first two
    // items are offered.
    String[] item;

    if (((adBaseActivity)getActivity()).GetLoginPinStatus())
    {
      item = new String[] { "OrderBook", "Broker Summary", "Buy", "Sell"};
    }
    else
    {
      item = new String[] { "OrderBook", "Broker Summary"};
    }

    new AlertDialog.Builder(getActivity())
    .setTitle("Launch")
    .setCancelable(true)
    .setItems(item, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int index)
      {
        // Any pick with a non-empty code stores it as the app-wide last code.
        if (stock.compareToIgnoreCase("") != 0)
        {
          ((adMainApplication)getActivity().getApplication()).last_stock = stock;

          switch (index)
          {
            default :
            {
              break;
            }
          }
        }
      }
    })
    .show();
  }

  // #####################
  // receive query message
  // #####################

  private adMessageService a_message = new adMessageService.Stub()
	{
    // Called by the service, through the AIDL stub, with each reply line; the list is handed to
    // a_message_handler, which is bound to the main looper.
    public void MessageCallback(List<String> message) throws RemoteException
    {
      a_message_handler.PostMessage((ArrayList<String>)message);
    }
	};

  private MessageHandler a_message_handler = new MessageHandler(Looper.getMainLooper());

  @Override
  protected void BroadcastMessage(ArrayList<String> message)
  {
    // Only records with more than four fields and record type 'G' are read; the command character
    // then tells a buyer record from a seller record.
    int t_size = message.size();

    if (t_size > 4)
    {
    	char t_type = message.get(adQueryBody.RECORD_TYPE_HEADER).charAt(0);
    	
    	if (t_type == 'G')
    	{
    	      char cmd = message.get(adQueryBody.CMD).charAt(0);

    	      if (cmd == '\u0093')
    	      {
    	        if (t_size >= adStockActivityRecord.LENGTH)
    	        {
    	          long lot;
    	          double value;
    	          double avg;
    	          int index;

    	          String broker_id = message.get(adStockActivityRecord.CODE);

    	          try
    	          {
    	            // Parsed as double and then cast, so numbers sent with decimals are accepted;
    	            // any bad field drops the whole record.
    	            index = (int) Double.parseDouble(message.get(adQueryBody.RESULT_SEQ));
    	            lot = (long) Double.parseDouble(message.get(adStockActivityRecord.TVOL));
    	            value = Double.parseDouble(message.get(adStockActivityRecord.TVAL));
    	            // Average comes from the raw volume before it is turned into lots: a volume of
    	            // 1500 with a value of 150000 gives 100.
    	            avg = value / lot;
    	            // Integer division by adGlobal.LOT; any remainder below one lot is dropped
    	            // from the shown lot count.
    	            lot /= (long) adGlobal.LOT;
    	          } catch (Exception e) {
    	            return;
    	          }

    	          FillRowContent(true,index,broker_id,lot,value,avg);
    	        }
    	      }
    	      else if (cmd == '\u0094')
    	      {
    	        if (t_size >= adStockActivityRecord.LENGTH)
    	        {
    	          long lot;
    	          double value;
    	          double avg;
    	          int index;

    	          String broker_id = message.get(adStockActivityRecord.CODE);

    	          try
    	          {
    	            index = (int) Double.parseDouble(message.get(adQueryBody.RESULT_SEQ));
    	            lot = (long) Double.parseDouble(message.get(adStockActivityRecord.TVOL));
    	            value = Double.parseDouble(message.get(adStockActivityRecord.TVAL));
    	            avg = value / lot;
    	            lot /= (long) adGlobal.LOT;
    	          } catch (Exception e) {
    	            return;
    	          }

    	          FillRowContent(false,index,broker_id,lot,value,avg);
    	        }
    	        else
    	        {
    	          // short record: totals
    	          long tlot = a_tlot / 2;

    	          // Both sides were added into a_tlot and a_tval, so halving gives the traded
    	          // amount: buyer lots of 500 plus seller lots of 500 show 500.
    	          a_tv_tlot.setText(adGlobal.format_text.DigitGrouping(String.valueOf(tlot),1, false, true));

    	          double tval = a_tval / 2;
    	          a_tv_tval.setText(adGlobal.format_text.DigitGrouping(String.valueOf((long)tval), 1, false, true));

    	          // The doubling cancels in the ratio; value per lot divided by adGlobal.LOT gives
    	          // the average per unit, and zero lots show 0 instead of dividing by zero.
    	          double avg = (a_tlot == 0) ? 0 : a_tval / a_tlot / adGlobal.LOT;
    	          a_tv_avg.setText(adGlobal.format_text.DigitGrouping(String.valueOf(avg), 0,false,false));
    	        }
    	      }
    	}
    }
  }
}
