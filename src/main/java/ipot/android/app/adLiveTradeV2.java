/*
 * Shows a rolling board of live trades plus a composite index header, fed by a background service.
 * onCreate builds a fixed number of rows sized to the screen. onStart launches JoinToService,
 * which waits for the service and for user login, then registers for live trades and requests the
 * index command. Callbacks arrive through a_message and reach BroadcastMessage, which routes trade
 * records to rows overwritten in circular order and index records to the header. a_stopped,
 * guarded by the activity lock, keeps a late JoinToService from registering after onStop has
 * cleaned up.
 */
package ipot.android.app;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.List;

public class adLiveTradeV2 extends adBaseActivity
{
 /**
  * Service handle set by JoinToService; it stays null until the service connects, so every use
  * checks it first.
  */
 private adMainService a_main_service;

 private TextView a_jci_val;
 private TextView a_jci_chg;
 private TextView a_jci_pchg;
 private ImageView a_jci_udf;

 private DataAdapter a_data_adapter = new DataAdapter();
 /**
  * Next row to overwrite, from 0 to a_max-1; it wraps back to 0 once it reaches a_max.
  */
 private int a_row_index;
 /**
  * Number of rows built in onCreate; it is 0 before that.
  */
 private int a_max = 0;

 /**
  * Id of the pending index command, or 0 when none is active; onStop removes it and resets it to
  * 0.
  */
 private int a_jci_id = 0;
 /**
  * Set by onStop and cleared by onStart under the activity lock, so a JoinToService that finishes
  * waiting after the screen stopped skips registration.
  */
 private boolean a_stopped = false;

 /**
  * One board row: inflates its layout once and keeps direct references to its text fields, so
  * updates need no lookup.
  */
 private class DataList
 {
  private View v = LayoutInflater.from(adLiveTradeV2.this).inflate(R.layout.live_trade_list_v2,null);

  private TextView time = (TextView)v.findViewById(R.id.TV_LTL_TIME);
  private TextView code = (TextView)v.findViewById(R.id.TV_LTL_CODE);
  private TextView price = (TextView)v.findViewById(R.id.TV_LTL_PRICE);
  private TextView chg = (TextView)v.findViewById(R.id.TV_LTL_CHG);
  private TextView vol = (TextView)v.findViewById(R.id.TV_LTL_VOL);
  private TextView buyBroker = (TextView)v.findViewById(R.id.TV_LTL_B);
  private TextView sellBroker = (TextView)v.findViewById(R.id.TV_LTL_S);

  DataList()
  {
  }

  public View GetView()
  {
   return v;
  }
 }

 /**
  * Adapter over a fixed list of prebuilt rows; getView ignores convertView and returns the row's
  * own view, so each position always shows the same View object that ProcessLiveTradeMessage edits
  * in place.
  */
 private class DataAdapter extends BaseAdapter
 {
  private ArrayList<DataList> al;
   
  DataAdapter()
  {
   super();
   al = new ArrayList<DataList>();
  }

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

  public View getView(int pos, View convertView, ViewGroup parent)
  {
   return al.get(pos).GetView();
  }

  /**
   * Appends a row and notifies the list; onCreate calls it a_max times.
   */
  private void AddStockInfo(DataList dl)
  {
   al.add(dl);
   notifyDataSetChanged();
  }
 }

 /**
  * Command code passed to RequestCommand for the index feed.
  */
 private final int JCI = 10;
 /**
  * Registration id from RegisterLiveTradeMessage; onStop unregisters it when it is non-zero.
  */
 private int a_ltrade_id = 0;

 /**
  * Runs off the UI thread because it sleeps while polling for the service and for login.
  */
 private class JoinToService extends Thread
 {
  @Override
  public void run()
  {
   int count = 0;

   // Polls once a second until the service is up, for about 120 seconds, relaunching StartService
   // every 20 polls; it returns at once if the application exit flag is set.
   while(!GetServiceStatus() == true)
   {
    if( ((adMainApplication)getApplication()).exit_flag )
    {
     return;
    }

    if( count > 120 )
    {
     break;
    }

    try
    {
     Thread.sleep(1000);
     count++;

     if( count % 20 == 0 )
     {
      (new StartService(true)).start();
     }
    }
    catch(Exception e)
    {
    }
   }

   // The handle is fetched even after a timeout; a null result is reported as a failure below.
   a_main_service = GetMainService();

   if( a_main_service != null )
   {
    count = 0;

    try
    {
     boolean status;

     // Waits for login with a 2 second poll; after 120 polls, about four minutes, it gives up with
     // status still false, so nothing is registered.
     while( true )
     {
      if( (status = a_main_service.GetUserLoginStatus()) == true )
      {
       break;
      }

      if( ((adMainApplication)getApplication()).exit_flag )
      {
       return;
      }

      if( count == 0 )
      {
       SendLogMessage("Waiting for service ...");
      }

      Thread.sleep(2000);

      if( ++count >= 120 )
      {
       SendLogMessage("Waiting for service too long ..."+"(" + count + " times)");
       break;
      }
     }

     // Takes the same lock as onStart and onStop, so registration cannot interleave with an onStop
     // that has already set a_stopped.
     synchronized(adLiveTradeV2.this)
     {
     if( status == true && !a_stopped )
     {
      ArrayList<String> al = new ArrayList<String>();

      al.add("*");

      a_ltrade_id = a_main_service.RegisterLiveTradeMessage(a_message, al);

      SendLogMessage("Register live trade ... ");

      // Removes any index command left from an earlier start before requesting a new one, so only
      // one stays active.
      if( a_jci_id != 0 )
      {
       a_main_service.RemoveCommand(a_jci_id);
       a_jci_id = 0;
      }
      
      a_jci_id = a_main_service.RequestCommand(a_message,JCI,null);      
     }
     }
    }
    catch(Exception e)
    {
     SendLogMessage(e.getMessage());
    }
   }
   else
   {
    SendLogMessage("Get service ... [FAILED]");
   }
  }
 }

 private adBaseActivity.MessageHandler a_message_handler = new MessageHandler();

 /**
  * Callback stub handed to the service; remote calls arrive on a binder thread, so it only
  * forwards each record to the message handler instead of touching views.
  */
 private adMessageService a_message = new adMessageService.Stub()
 {
  @SuppressWarnings("unchecked")
  @Override
  public void MessageCallback(List<String> list) throws RemoteException
  {
   a_message_handler.PostMessage((ArrayList<String>)list);
  }
 };

 @Override
 public void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.live_trade_layout_v2);

  LinearLayout ll = (LinearLayout)findViewById(R.id.LL_LTL_MAIN);
 
  if( ll != null )
  {
   ll.setOnTouchListener(this);
  }

  ListView lv = (ListView)findViewById(R.id.LV_LTL_DATA);

  if( lv != null )
  {
   lv.setAdapter(a_data_adapter);
   lv.setOnTouchListener(this);
  }

  float density = getResources().getDisplayMetrics().density;
  float height = GetHeightScreenSize();

  // Rows that fit below 70dp of fixed space at 30dp each; for example, a height of 800px at
  // density 1.5 gives (800-60-45)/45 = 15.4, truncated to 15 rows.
  a_max = (int)( (height-(40*density)-(30*density)) / (30*density) );

  for(int i = 0; i < a_max; i++)
  {
   DataList dl = new DataList();
   a_data_adapter.AddStockInfo(dl);
  }

  InitMenuBar(R.id.VS_LTL_DEFAULT_MENU);
  
  a_jci_val = (TextView)findViewById(R.id.TV_LTL_JCI_VAL);
  
  if( a_jci_val !=null )
  {
   a_jci_val.setText("0");
  }
  
  a_jci_chg = (TextView)findViewById(R.id.TV_LTL_JCI_CHG);
  
  if( a_jci_chg !=null )
  {
   a_jci_chg.setText("0");
  }
  
  a_jci_pchg = (TextView)findViewById(R.id.TV_LTL_JCI_PCHG);
  
  if( a_jci_pchg !=null )
  {
   a_jci_pchg.setText("0");
  }
  
  a_jci_udf = (ImageView)findViewById(R.id.IV_LTL_JCI_UDF);
  
  if( a_jci_udf !=null )
  {
   a_jci_udf.setBackgroundResource(R.drawable.yellowflat);
  }
  
  Init();
 }

 /**
  * Launches StartService if the service is down, passes this screen to SaveAct and resets the row
  * cursor.
  */
 private void Init()
 {
  if( GetServiceStatus() == false )
  {
   (new StartService(true)).start();
  }

  SaveAct(this,35651593);     

  a_row_index = 0;
 }

 @Override
 public void onStart()
 {
  super.onStart();
  synchronized(this)
  {
   // Cleared before the new JoinToService starts, so the fresh thread is allowed to register.
   a_stopped = false;
  }
  (new JoinToService()).start();
 }

 @Override
 public void onStop()
 {
  synchronized(this)
  {
   // Set first, so a JoinToService still waiting cannot register after the cleanup below.
   a_stopped = true;
  }

  try
  {
   // Cleanup only happens while the user is logged in; only a_jci_id is reset afterwards.
   if( a_main_service != null && a_main_service.GetUserLoginStatus() == true )
   {
    if( a_ltrade_id != 0 )
    {
     a_main_service.UnRegisterLiveTradeMessage(a_ltrade_id);
    }

    if( a_jci_id != 0 )
    {
     a_main_service.RemoveCommand(a_jci_id);
     a_jci_id = 0;
    }
   }
  }
  catch(Exception e)
  {
   SendLogMessage(e.getMessage());
  }

  super.onStop();
 }

 protected int GetWindowID()
 {
  return 35651593;
 }

 /**
  * Dispatches on the first character of the record type: 'B' goes to the trade board, 'E' to the
  * index header, and anything else is ignored.
  */
 protected void BroadcastMessage(ArrayList<String> al)
 {
  if( al.size() >= 1 )
  {
   switch(al.get(adDefaultPacketRecord.RECORD_TYPE_HEADER).charAt(0))
   {
    default:
     break;

    case 'B':
     ProcessLiveTradeMessage(al);
     break;

    case 'E':
     ProcessJCIMessage(al);
     break;
   }
  }
 }

 /**
  * Flips each time the row cursor wraps, so the time column alternates colour between passes and
  * shows which rows are from the current pass.
  */
 private boolean a_toggle_time = true;
 /**
  * Caches the last stock code and its colour from the service, so repeated trades in the same
  * stock skip the remote lookup; the buy and sell broker pairs below work the same way.
  */
 private String a_last_stock_code = "";
 private int a_last_stock_colour = -1;
 private String a_last_buy_code = "";
 private int a_last_buy_colour = -1;
 private String a_last_sell_code = "";
 private int a_last_sell_colour = -1;
 /**
  * Scratch value for the latest colour lookup; -1 means no colour is known.
  */
 private int a_tmp_colour = -1;

 /**
  * Only a record whose code is COMPOSITE updates the header. The sign of CHG picks the arrow and
  * the colour for all three values, and an unparsable CHG counts as zero, which gives the flat
  * icon.
  */
 private void ProcessJCIMessage(ArrayList<String> al)
 {
  int len = al.size();

  if( len >= adJCIIndexRecord.LENGTH &&
      al.get(adJCIIndexRecord.RECORD_TYPE_HEADER).charAt(0) == 'E' &&
      al.get(adJCIIndexRecord.CODE).compareTo("COMPOSITE") == 0 )
  {
   String val = al.get(adJCIIndexRecord.LAST);
   String chg = al.get(adJCIIndexRecord.CHG);
   String pchg = al.get(adJCIIndexRecord.PCHG);
   float c = (float)0.0;
   int fg;

   try
   {
    c = Float.parseFloat(chg);
   }
   catch(Exception e)
   {
   }

   if( c > (float)0 )
   {
    if( a_jci_udf != null )
    {
     a_jci_udf.setBackgroundResource(R.drawable.greenarrow);
    }
    fg = 0xFF39B54A;
   }
   else if( c < (float)0 )
   {
    if( a_jci_udf != null )
    {
     a_jci_udf.setBackgroundResource(R.drawable.redarrow);
    }
    fg = 0xFFF00028;
   }
   else
   {
    if( a_jci_udf != null )
    {
     a_jci_udf.setBackgroundResource(R.drawable.yellowflat);
    }
    fg = 0xFFF2B807;
   }

   if( a_jci_val != null )
   {
    a_jci_val.setText(adGlobal.format_text.DigitGrouping(val, 0, false, false));
    a_jci_val.setTextColor(fg);    
   }
   
   if( a_jci_chg != null )
   {
    a_jci_chg.setText(adGlobal.format_text.DigitGrouping(chg, 0, true, false));
    a_jci_chg.setTextColor(fg);
   }
   
   if( a_jci_pchg != null )
   {
    a_jci_pchg.setText(adGlobal.format_text.DigitGrouping(pchg, 2, true, false)+" %");
    a_jci_pchg.setTextColor(fg);
   }
  }
 }

 /**
  * Writes one trade into the row at a_row_index, clears the highlight on the previous row (the
  * last row when the cursor is at 0), highlights the new row and advances the cursor. For example,
  * with a_max of 15, after row 14 the cursor wraps to 0, row 14 loses its highlight and row 0 is
  * overwritten.
  */
 protected void ProcessLiveTradeMessage(ArrayList<String> al)
 {
  if( al.size() >= adTradeRecord.LENGTH )
  {
   // The wrap happens lazily when the next record arrives, and it flips the time colour for the
   // new pass.
   if( a_row_index >= a_max )
   {
    a_row_index = 0;
    a_toggle_time = !a_toggle_time;
   }

   View v;

   if( a_row_index == 0 )
   {
    v = a_data_adapter.getView(a_max-1,null,null);

    if( v == null )
    {
     return;
    }
    
    v.setBackgroundDrawable(null);
    v.invalidate();
   }
   else
   {
    v = a_data_adapter.getView(a_row_index-1,null,null);

    if( v == null )
    {
     return;
    }
    
    v.setBackgroundDrawable(null);
    v.invalidate();
   }

   TextView tm = a_data_adapter.al.get(a_row_index).time;

   if( tm != null )
   {
    String stm = al.get(adTradeRecord.TIME).toString();

    tm.setText(stm);

    if( a_toggle_time == true )
    {
     tm.setTextColor(0xFF8DCBD6);
    }
    else
    {
     tm.setTextColor(0xFFD6CB8D);
    }

    String sprice = al.get(adTradeRecord.PRICE);
    String sprev = al.get(adTradeRecord.PREV);
    int price = 0;
    int prev = 0;
    long vol = 0;

    // Price and previous price are truncated to whole numbers, and volume is divided by
    // adGlobal.LOT to give lots; on a parse failure, values not yet parsed stay 0.
    try
    {
     price = (int)Float.parseFloat(sprice);
     prev = (int)Float.parseFloat(sprev);
     vol = ((long)Double.parseDouble(al.get(adTradeRecord.VOL))) / adGlobal.LOT;
    }
    catch(Exception e)
    {
     // ... Nothing
    }

    // For example, a price of 1250 against a previous 1200 gives +50, and its sign colours the
    // price, change and volume alike.
    int chg = price - prev;

    String s = al.get(adTradeRecord.SEC).trim();
    TextView cd = a_data_adapter.al.get(a_row_index).code;

    if( cd != null )
    {
     cd.setText(s);

     // A matching cached code (ignoring case) reuses its colour. Otherwise the colour is fetched
     // and cached only when it is not -1; white is used when the lookup fails or there is no
     // service.
     if( s.compareToIgnoreCase(a_last_stock_code) == 0 )
     {
      cd.setTextColor(a_last_stock_colour);
     }
     else if( a_main_service != null )
     {
      try
      {
       a_tmp_colour = a_main_service.GetStockColour(s);
      }
      catch(Exception e)
      {
       a_tmp_colour = -1;
      }

      if( a_tmp_colour != -1 )
      {
       cd.setTextColor(a_tmp_colour);
       a_last_stock_code = s;
       a_last_stock_colour = a_tmp_colour;
      }
      else
      {
       cd.setTextColor(0xFFFFFFFF);
       a_tmp_colour = -1;
      }
     }
     else
     {
      cd.setTextColor(0xFFFFFFFF);
      a_tmp_colour = -1;
     }

     TextView pr = a_data_adapter.al.get(a_row_index).price;

     if( pr != null )
     {
      pr.setText(adGlobal.format_text.DigitGrouping(sprice, 0, false, false));

      TextView ch = a_data_adapter.al.get(a_row_index).chg;

      if( ch != null )
      {
       ch.setText(String.valueOf((chg > 0) ? "+"+chg : chg));

       TextView vo = a_data_adapter.al.get(a_row_index).vol;

       if( vo != null )
       {
        vo.setText(String.valueOf(vol));
        vo.setText(adGlobal.format_text.DigitGrouping(String.valueOf(vol), 0, false, false));

        if( chg > 0 )
        {
         pr.setTextColor(0xFF39B54A);
         ch.setTextColor(0xFF39B54A);
         vo.setTextColor(0xFF39B54A);
        }
        else if( chg < 0 )
        {
         pr.setTextColor(0xFFF00028);
         ch.setTextColor(0xFFF00028);
         vo.setTextColor(0xFFF00028);
        }
        else
        {
         pr.setTextColor(0xFFF2B807);
         ch.setTextColor(0xFFF2B807);
         vo.setTextColor(0xFFF2B807);
        }

        String bcs = al.get(adTradeRecord.BUY_CODE);
        TextView bc = a_data_adapter.al.get(a_row_index).buyBroker;

        if( bc != null )
        {
         bc.setText(bcs);

         if( bcs.compareToIgnoreCase(a_last_buy_code) == 0 )
         {
          bc.setTextColor(a_last_buy_colour);
         }
         else if( a_main_service != null )
         {
          try
          {
           a_tmp_colour = a_main_service.GetBrokerColour(bcs);
          }
          catch(Exception e)
          {
           a_tmp_colour = -1;
          }

          if( a_tmp_colour != -1 )
          {
           bc.setTextColor(a_tmp_colour);
           a_last_buy_code = bcs;
           a_last_buy_colour = a_tmp_colour;
          }
          else
          {
           bc.setTextColor(0xFFFFFFFF);
           a_tmp_colour = -1;
          }
         }
         else
         {
          bc.setTextColor(0xFFFFFFFF);
          a_tmp_colour = -1;
         }

         String scs = al.get(adTradeRecord.SELL_CODE);
         TextView sc = a_data_adapter.al.get(a_row_index).sellBroker;

         if( sc != null )
         {
          sc.setText(scs);

          if( scs.compareToIgnoreCase(a_last_sell_code) == 0 )
          {
           sc.setTextColor(a_last_sell_colour);
          }
          else if( a_main_service != null )
          {
           try
           {
            a_tmp_colour = a_main_service.GetBrokerColour(scs);
           }
           catch(Exception e)
           {
            a_tmp_colour = -1;
           }

           if( a_tmp_colour != -1 )
           {
            sc.setTextColor(a_tmp_colour);
            a_last_sell_code = scs;
            a_last_sell_colour = a_tmp_colour;
           }
           else
           {
            sc.setTextColor(0xFFFFFFFF);
            a_tmp_colour = -1;
           }
          }
          else
          {
           sc.setTextColor(0xFFFFFFFF);
           a_tmp_colour = -1;
          }

          // Highlights the row just written; the cursor advances only when this view exists.
          v = a_data_adapter.getView(a_row_index,null,null);

          if( v != null )
          {
           v.setBackgroundColor(0xFF456B81);
           v.invalidate();
           a_row_index++;
          }
         }
        }
       }
      }
     }
    }
   }
  }
 }
}
