/*
 * Shows a list of target-price rows for one stock code from a start date, fetched from the main
 * service. Tapping the code or name opens the system search with this fragment's ID in the app
 * data, and InitIntent later applies the picked stock. The date field opens a date picker, and the
 * show button starts a query. Each query passes through CommandHandler on the main looper to the
 * service, and reply bodies become rows that DataAdapter shows newest first. On start a worker
 * thread waits for the service and for login, then reloads the stock saved for this fragment,
 * window and workspace; on stop the current code is saved.
 */
package ipot.android.app;

import android.app.DatePickerDialog;
import android.app.SearchManager;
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
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class adTargetPriceFragment extends adBaseFragment
{
   /**
    * Message code CommandHandler uses to tell a query request from other messages.
    */
   private static final int ID_COMMAND_REQUEST_QUERY = 2162689;

   private adMainService a_main_service;
   
   private TextView a_code, a_name;
   private TextView a_date;
   /**
    * DataAdapter posts this to the UI thread after each change to its rows. The list may only be
    * refreshed there, and RemoveAllRows can be reached from the JoinToService worker thread.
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
   private View.OnClickListener a_click = new View.OnClickListener()
   {
      @Override
      public void onClick(View v)
      {
         int id = v.getId();
         
         switch (id)
         {
            case R.id.TV_TPL_CODE:
            case R.id.TV_TPL_NAME:
               if (a_code != null)
               {
                  // An empty field or the placeholder text CODE counts as no stock. The search
                  // then opens blank with CODE set to "", so InitIntent treats the result as a new
                  // stock. Otherwise the search is prefilled and the old code travels along so
                  // InitIntent can compare it.
                  String code = a_code.getText().toString().trim();
                  
                  if (code.compareToIgnoreCase("") == 0 || code.compareToIgnoreCase("CODE") == 0)
                  {
                     Bundle bundle = new Bundle();
                     
                     bundle.putString("CODE", "");
                     bundle.putInt("FID", GetFragmentID());
                     
                     getActivity().startSearch(null, false, bundle, false);
                  }
                  else
                  {
                     Bundle bundle = new Bundle();
                     
                     bundle.putString("CODE", code);
                     bundle.putInt("FID", GetFragmentID());
                     
                     getActivity().startSearch(code, false, bundle, false);
                  }
               }
            break;
            case R.id.TV_TPL_DATE:
               Calendar cal = Calendar.getInstance();
               
               DatePickerDialog.OnDateSetListener mDateSetListener =
                     new DatePickerDialog.OnDateSetListener()
               {
                  // monthOfYear is zero-based, so it is shifted by one and padded below 9:
                  // monthOfYear 8 gives "09" and 9 gives "10". Days are padded below 10, giving
                  // the year/MM/dd text that GenerateQueryCommand sends.
                  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                  {
                     String month = "";
                     String day = "";
                     
                     if (monthOfYear < 9)
                        month = "0" + (monthOfYear + 1);
                     else
                        month = String.valueOf(monthOfYear + 1);
                     
                     if (dayOfMonth < 10)
                        day = "0" + dayOfMonth;
                     else
                        day = String.valueOf(dayOfMonth);

                     String df = year + "/" + month + "/" + day;
                     
                     a_date.setText(df);
                  }
               };
               
               new DatePickerDialog(getActivity(), mDateSetListener, cal.get(Calendar.YEAR),
                     cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
            break;
            case R.id.IB_TPL_SHOW:
               GenerateQueryCommand();
            break;
         }
      }
   };

   private adBaseFragment.MessageHandler a_message_handler = new MessageHandler(Looper.getMainLooper());
   /**
    * Callback passed to the service with each query; it forwards every reply body to
    * a_message_handler, which is bound to the main looper.
    */
   private adMessageService a_message = new adMessageService.Stub()
   {
      public void MessageCallback(List <String> body) throws RemoteException
      {
         a_message_handler.PostMessage((ArrayList <String>) body);
      }
   };

   @Override
   public View onCreateView(LayoutInflater li, ViewGroup vg, Bundle b)
   {
      LayoutInflater inflator = LayoutInflater.from(getActivity());
      View v = inflator.inflate(R.layout.target_price_layout, null);

      InitMenuBar(v, R.id.VS_TPL_DEFAULT_MENU);
      
      LinearLayout ll_main = (LinearLayout) v.findViewById(R.id.LL_TPL_MAIN);

      if (ll_main != null)
         ll_main.setOnTouchListener(this);

      ListView lv_data = (ListView) v.findViewById(R.id.LV_TPL_DATA);
      
      if (lv_data != null)
      {
         lv_data.setAdapter(a_data_adapter);
         lv_data.setOnTouchListener(this);
      }
      
      a_code = (TextView) v.findViewById(R.id.TV_TPL_CODE);
      
      if (a_code != null)
         a_code.setOnClickListener(a_click);

      a_name = (TextView) v.findViewById(R.id.TV_TPL_NAME);
      
      if (a_name != null)
         a_name.setOnClickListener(a_click);

      a_date = (TextView) v.findViewById(R.id.TV_TPL_DATE);

      if (a_date != null)
      {
         a_date.setOnClickListener(a_click);
         
         // The start date defaults to 90 days before now (7776000000 ms = 90 × 86400000) in the
         // same year/MM/dd form the picker writes. Here the month is already one-based, so it is
         // padded below 10.
         Calendar cal = Calendar.getInstance();
         long time = cal.getTimeInMillis() - 7776000000L; // 90 days back
         int month, day;
         String m = "";
         String d = "";
         
         cal.setTimeInMillis(time);
         month = 1 + cal.get(Calendar.MONTH);
         day = cal.get(Calendar.DAY_OF_MONTH);
         
         if (month < 10)
            m = "0" + month;
         else
            m = String.valueOf(month);
         
         if (day < 10)
            d = "0" + day;
         else
            d = String.valueOf(day);

         String date = cal.get(Calendar.YEAR) + "/" + m + "/" + d;
         
         a_date.setText(date);
      }
      
      ImageButton ib_show = (ImageButton) v.findViewById(R.id.IB_TPL_SHOW);
      
      if (ib_show != null)
         ib_show.setOnClickListener(a_click);

      return v;
   }

   /**
    * Applies a search suggestion: the first cursor row's SUGGEST_COLUMN_TEXT_1 is the new stock,
    * and the APP_DATA bundle is the one the click handler put in. Results carrying another
    * fragment's FID are ignored, so several fragments can share the activity's search. An empty
    * CODE means a new pick; otherwise the old code goes to HandleEditStock.
    */
   @Override
   public void InitIntent(Intent i)
   {
      Uri uri = i.getData();

      if (uri != null)
      {
         Cursor cursor = getActivity().managedQuery(uri, null, null, null, null);
         
         if (cursor != null)
         {
            cursor.moveToFirst();
            
            int stock_index = cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
            Bundle bundle = i.getBundleExtra(SearchManager.APP_DATA);
            String new_stock = cursor.getString(stock_index);

            if (bundle != null)
            {
               int fid = bundle.getInt("FID");
               String stock = bundle.getString("CODE");

               if (fid == GetFragmentID())
               {
                  if (stock.compareToIgnoreCase("") == 0)
                     HandleNewStock(new_stock);
                  else
                     HandleEditStock(stock, new_stock);
               }
            }
         }
      }
   }

   /**
    * Fallback used by OpenSavedStock when nothing was saved; it shows the stock last chosen
    * anywhere in the application.
    */
   private Runnable a_handle_global_stock = new Runnable()
   {
      @Override
      public void run()
      {
         adMainApplication app = (adMainApplication) getActivity().getApplication();
         
         HandleNewStock(app.last_stock);
      }
   };
   
   /**
    * Shows the code in its stock colour along with its name and records it as the application's
    * last stock. It then always starts a new query, even if the code is unchanged.
    */
   private void HandleNewStock(String new_stock)
   {
      if (a_code != null)
      {
         a_code.setText(new_stock);
         a_code.setTextColor(((adBaseActivity) getActivity()).GetStockColour(new_stock));
         ((adMainApplication) getActivity().getApplication()).last_stock = new_stock;

         if (a_name != null)
            a_name.setText(((adBaseActivity) getActivity()).GetStockName(new_stock));
      }
      
      GenerateQueryCommand();
   }

   /**
    * Works like HandleNewStock but does nothing when the picked code equals the old one, ignoring
    * case, so re-picking the shown stock sends no query.
    */
   private void HandleEditStock(String old_stock, String new_stock)
   {
      if (old_stock.compareToIgnoreCase(new_stock) != 0)
      {
         if (a_code != null)
         {
            a_code.setText(new_stock);
            a_code.setTextColor(((adBaseActivity) getActivity()).GetStockColour(new_stock));
            ((adMainApplication) getActivity().getApplication()).last_stock = new_stock;

            if (a_name != null)
               a_name.setText(((adBaseActivity) getActivity()).GetStockName(new_stock));
         }
         
         GenerateQueryCommand();
      }
   }

   /**
    * Stores the shown code under key "0" in preferences named by fragment ID, window ID and
    * workspace ID joined without separators; for example, fragment 7 and workspace 2 give
    * "7356516512". The file is cleared first, so an empty or CODE field leaves it empty, and
    * OpenSavedStock then falls back to the last global stock.
    */
   private void SaveExistingStock()
   {
      int window_id = GetWindowID();
      
      if (window_id != -1)
      {
         int workspace_id = ((adMainApplication) getActivity().getApplication()).default_workspace;
         String save_name = "" + GetFragmentID() + window_id + workspace_id;
         SharedPreferences preference = getActivity().getSharedPreferences(save_name, 0);
         SharedPreferences.Editor editor = preference.edit();

         editor.clear();
         editor.commit();

         String stock = a_code.getText().toString().trim();

         if (stock.compareToIgnoreCase("CODE") != 0 && stock.compareToIgnoreCase("") != 0)
         {
            String key = "0";

            editor.putString(key, stock);
            editor.commit();
         }
      }
   }
   
   /**
    * Reads keys "0" up to size-1 from the same preference file SaveExistingStock writes and
    * applies each non-empty code through HandleNewStock. If no code was saved, the application's
    * last stock is used instead.
    */
   private void OpenSavedStock()
   {
      int window_id = GetWindowID();
      
      if (window_id != -1)
      {
         int workspace_id = ((adMainApplication) getActivity().getApplication()).default_workspace;
         String save_name = "" + GetFragmentID() + window_id + workspace_id;
         SharedPreferences preference = getActivity().getSharedPreferences(save_name, 0);
         
         if (preference != null)
         {
            HashMap <String, String> map = (HashMap <String, String>) preference.getAll();
            
            if (map != null)
            {
               boolean is_exist = false;
               
               for (int i = 0; i < map.size(); i++)
               {
                  String key = String.valueOf(i);
                  String stock = map.get(key).trim();
                  
                  if (stock != null && stock.compareToIgnoreCase("") != 0)
                  {
                     HandleNewStock(stock);
                     is_exist = true;
                  }
               }

               if (!is_exist)
                  getActivity().runOnUiThread(a_handle_global_stock);
            }
         }
      }
   }
   
   /**
    * Fixed window ID. It is also part of the preference file name, so changing it makes earlier
    * saved stocks unreachable.
    */
   @Override
   protected int GetWindowID()
   {
      return 35651651;
   }
   
   @Override
   public void onStart()
   {
      super.onStart();
      
      // The worker starts with flag true, so once logged in it restores the saved stock instead of
      // querying directly.
      a_join_thread = new JoinToService(true);
      a_join_thread.start();
      KeepFragment(this, GetFragmentID(), GetWindowID());
   }

   @Override
   public void onStop()
   {
      // The interrupt cuts the worker's sleep short, and because a_join_thread is cleared, its
      // next check sees it is no longer current and returns.
      if (a_join_thread != null)
         a_join_thread.interrupt();
      a_join_thread = null;
      RemoveFragment(GetFragmentID());
      SaveExistingStock();
      
      super.onStop();
   }

   /**
    * volatile because the worker thread reads it to see whether it is still the current join
    * thread.
    */
   private volatile JoinToService a_join_thread;

   private Runnable a_handle_file_stock = new Runnable()
   {
      @Override
      public void run()
      {
         OpenSavedStock();
      }
   };
   
   /**
    * Waits for the service in two stages. First it polls GetServiceStatus each second until the
    * service is up or the count passes 120 (about two minutes). Then it polls login every two
    * seconds for up to 120 tries. It stops early once the application exit flag is set or a newer
    * thread has replaced it, and exceptions are swallowed.
    */
   private class JoinToService extends Thread
   {
      /**
       * true restores the saved stock on the UI thread; false queries straight from this thread.
       */
      private boolean flag = false;
      private adBaseActivity activity;
      
      public JoinToService(boolean f)
      {
         super();
         flag = f;
         activity = (adBaseActivity) getActivity();
      }
      
      @Override
      public void run()
      {
         int count = 0;
         
         while (!activity.GetServiceStatus())
         {
            if (a_join_thread != this || ((adMainApplication) activity.getApplication()).exit_flag)
               return;

            if (count > 120) // 2 minutes
               break;
            
            try
            {
               sleep(1000);
               ++count;
            }
            catch (Exception e)
            {
            }
         }

         // This point is also reached after a timeout, so the service may still be unavailable;
         // only a non-null service goes on to the login wait.
         a_main_service = activity.GetMainService();
         
         if (a_main_service != null)
         {
            try
            {
               boolean status = false;
               
               count = 0;

               do
               {
                  status = a_main_service.GetUserLoginStatus();
                  
                  if (status)
                     break;

                  if (a_join_thread != this || ((adMainApplication) activity.getApplication()).exit_flag)
                     return;
                  
                  sleep(2000);
               }
               while (++count < 120);

               // Acts only if login succeeded and no newer join thread has taken over, so a
               // stopped fragment does not reload.
               if (status && a_join_thread == this)
               {
                  if (flag)
                     activity.runOnUiThread(a_handle_file_stock);
                  else
                     GenerateQueryCommand();
               }
            }
            catch (Exception exception)
            {
            }
         }
      }
   }

   /**
    * Sends [code, date] to CommandHandler and clears the list for the new reply rows. Nothing
    * happens when either field is empty.
    */
   private void GenerateQueryCommand()
   {
      String code;
      String date;
      ArrayList<String> list = new ArrayList<String>();

      code = a_code.getText().toString().trim();
      date = a_date.getText().toString().trim();

      if (code != null && code.compareToIgnoreCase("") != 0 && date != null && date.compareToIgnoreCase("") != 0)
      {
         list.add(0, code);
         list.add(1, date);

         a_command_handler.RequestQuery(list);
         a_data_adapter.RemoveAllRows();
      }
   }

   /**
    * Turns one reply body into a list row; bodies shorter than adTargetPriceRecord.LENGTH are
    * dropped. Fields are read at the record's positions. One colour for the whole row is picked
    * from the recommendation code: "B" and "S" each get their own, and anything else gets the
    * default. The suggestion shows as code-text, so code B with text X gives "B-X".
    */
   @Override
   protected void BroadcastMessage(ArrayList<String> body)
   {
   	int size = body.size();
   	
   	if (size >= adTargetPriceRecord.LENGTH)
   	{
   		String date = body.get(adTargetPriceRecord.DATE);
   		String f_name = body.get(adTargetPriceRecord.BROKER);
   		String rcode = body.get(adTargetPriceRecord.REC_CODE);
   		String suggest = body.get(adTargetPriceRecord.RECOMENDATION);
   		String tprice = body.get(adTargetPriceRecord.TARGET_PRICE);
   		DataList list = new DataList();
   		int colour = 0xFFF2B807;

   		if (rcode.compareToIgnoreCase("B") == 0)
   			colour = 0xFF39B54A;
   		else if (rcode.compareToIgnoreCase("S") == 0)
   			colour = 0xFFF00028;

   		list.date.setText(date);
   		list.date.setTextColor(colour);
   		list.fname.setText(f_name);
   		list.fname.setTextColor(colour);
   		list.suggest.setText(rcode + "-" + suggest);
   		list.suggest.setTextColor(colour);
   		list.tprice.setText(adGlobal.format_text.DigitGrouping(tprice, 0, false, false));
   		list.tprice.setTextColor(colour);

   		a_data_adapter.AddInfo(list);
   	}
   }

   /**
    * Built on the main looper, so service requests are made from the main thread whichever thread
    * called RequestQuery.
    */
   private CommandHandler a_command_handler = new CommandHandler(Looper.getMainLooper());
   private class CommandHandler extends Handler
   {
      public CommandHandler(Looper looper)
      {
         super(looper);
      }

      /**
       * Does nothing while the service is down. Otherwise it refreshes a_main_service and, if the
       * user is logged in, sends the body with 13 and a_message as the reply callback. Failures
       * are swallowed, so a lost request just yields no rows.
       */
      public void handleMessage(Message message)
      {
         if (((adBaseActivity) getActivity()).GetServiceStatus())
         {
            a_main_service = ((adBaseActivity) getActivity()).GetMainService();

            switch (message.what)
            {
               // Request Query
               case ID_COMMAND_REQUEST_QUERY:
                  try
                  {
                     if (a_main_service != null && a_main_service.GetUserLoginStatus())
                     {
                        ArrayList<String> body = (ArrayList<String>) message.obj;
                        
                        a_main_service.RequestQuery(a_message, 13, body);
                     }
                  }
                  catch (Exception ex)
                  {
                  }
               break;
               default:
                  super.handleMessage(message);
               break;
            }
         }
      }
      
      public void RequestQuery(ArrayList<String> body)
      {
         sendMessage(obtainMessage(ID_COMMAND_REQUEST_QUERY, body));
      }
   }
   
   private class DataAdapter extends BaseAdapter
   {
      private ArrayList<DataList> items = new ArrayList<DataList>();

      @Override
      public int getCount()
      {
         return items.size();
      }

      @Override
      public Object getItem(int position)
      {
         return null;
      }

      @Override
      public long getItemId(int position)
      {
         return 0;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         return items.get(position).GetStockView();
      }

      /**
       * New rows go to index 0, so the last reply received shows at the top.
       */
      private void AddInfo(DataList info)
      {
         items.add(0, info);
         getActivity().runOnUiThread(a_update_adapter);
      }

      private void RemoveAllRows()
      {
         items.clear();
         getActivity().runOnUiThread(a_update_adapter);
      }
   }

   /**
    * One inflated row view kept alive with its text fields; getView returns it as it is and
    * ignores convertView.
    */
   private class DataList
   {
   	private View view = LayoutInflater.from(getActivity()).inflate(R.layout.target_price_list, null);
   	private TextView date = (TextView) view.findViewById(R.id.TV_TPL_DATE);
   	private TextView fname = (TextView) view.findViewById(R.id.TV_TPL_FNAME);
   	private TextView suggest = (TextView) view.findViewById(R.id.TV_TPL_SUGGESTION);
   	private TextView tprice = (TextView) view.findViewById(R.id.TV_TPL_TPRICE);

      private View GetStockView()
      {
         return view;
      }
   }
}
