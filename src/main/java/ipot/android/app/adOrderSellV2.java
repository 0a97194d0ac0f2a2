/*
 * Runs a stock sell-order screen: the user picks an account and a stock, enters a price and a
 * quantity in lots, and confirms to send a sell command through the bound main service. Background
 * threads connect to the service and load the accounts (JoinToService), request the chosen
 * account's portfolio (PortfolioCommand) and send the order (SendCommand), while CommandHandler
 * subscribes and unsubscribes the stock's order book on the main thread's queue. Records the
 * service delivers through a_message are dispatched by BroadcastMessage: order book records update
 * a price-sorted list of levels that DisplayData draws into ten fixed rows, and portfolio records
 * fill the portfolio list. Tapping a portfolio row or a price cell copies its values into the
 * form, and key presses, taps and portfolio picks recompute the order value and potential gain or
 * loss. onStop releases the subscription and the portfolio command, and onRestart subscribes
 * again.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.List;

public class adOrderSellV2 extends adBaseOrderActivity
{

   /**
    * a_avgp and a_qavbl are copied as text from the matching portfolio row by GetAvgAndAvailable,
    * while a_val and a_potgl are derived by CalculateValue and CalculateGainLoss from the price
    * and quantity fields.
    */
   private TextView a_code, a_name, a_val, a_avgp, a_qavbl, a_potgl;

   /**
    * Lists only account numbers; a_acc_name is kept in step with the selected position through
    * a_item_click.
    */
   private Spinner a_acc_code;
   private TextView a_acc_name;

   private EditText a_price, a_qty;

   /**
    * Null until the service is connected; refreshed from GetMainService by the handler,
    * JoinToService and SendCommand, and read by onStop and PortfolioCommand.
    */
   private adMainService a_main_service;


   /**
    * One listener serves the form buttons, the code and name labels, every order-book price cell
    * and every portfolio row, told apart only by view id.
    */
   private View.OnClickListener a_click = new View.OnClickListener ()
   {
      public void onClick (View v)
      {
         switch (v.getId ())
         {
            case R.id.TV_OBL_BPRICE:
            case R.id.TV_OBL_OPRICE:
               GetStockPrice (v);
               break;
            // Every portfolio row gets this same id in the PortfolioList constructor, so the row
            // clicked is found from the view passed in, not from the id.
            case ID_PORTFOLIO_LIST:
               SetStockFromPortfolio (v);
               break;
            case R.id.TV_OSL_CODE:
            case R.id.TV_OSL_NAME:
               // Opens the search UI; the chosen suggestion comes back through onNewIntent and
               // InitIntent.
               startSearch (null, false, null, false);
               break;
            case R.id.IB_OSL_ALL_AVAILABLE:
               GetAllAvailable ();
               break;
            // The dialog only asks for confirmation; all checks on price, quantity and account
            // happen later in SendCommand.
            case R.id.IB_OSL_CONFIRM:
            {
               String code = a_code.getText ().toString ().trim ();
               AlertDialog.Builder adb = new AlertDialog.Builder (adOrderSellV2.this);

               adb.setMessage ("Are you sure to sell (" + code + ")?");
               // Not cancelable, so the back key cannot dismiss it and only Yes or No closes it.
               adb.setCancelable (false);
               adb.setPositiveButton ("Yes", new DialogInterface.OnClickListener ()
               {
                  public void onClick (DialogInterface di, int id)
                  {
                     // The order goes out on a background thread because RequestCommand calls into
                     // the service; the screen closes at once, so a rejected order is reported
                     // only through a_not_sent.
                     new SendCommand ().start ();
                     finish ();
                  }
               });
               adb.setNegativeButton ("No", new DialogInterface.OnClickListener ()
               {
                  public void onClick (DialogInterface di, int i)
                  {
                     di.cancel ();
                  }
               });

               AlertDialog ad = adb.create ();
               ad.show ();
               break;
            }
            case R.id.B_OSL_CLOSE:
               finish ();
               break;
         }
      }
   };

   /**
    * True when the intent supplied all four extras; it makes the first InitData keep that supplied
    * price instead of overwriting it with the best offer price, and is then reset.
    */
   private boolean a_iprice = false;
   /**
    * Recalculates on every key event in the price or quantity field; because false is returned the
    * field still handles the key, so the key-up event sees the text with the new digit.
    */
   private View.OnKeyListener a_key = new View.OnKeyListener ()
   {
      public boolean onKey (View v, int c, KeyEvent ke)
      {
         if (v == a_price || v == a_qty)
            CalculateValue ();

         // Enter in the quantity field drops focus, which makes a_focus put the group separators
         // back.
         if (v == a_qty && c == KeyEvent.KEYCODE_ENTER)
            a_qty.clearFocus ();

         return false;
      }
   };

   /**
    * On gaining focus the separators are stripped and the whole text selected so typing replaces
    * it; on losing focus the digits are grouped again, e.g. "12,500" becomes "12500" while editing
    * and "12,500" afterwards.
    */
   private View.OnFocusChangeListener a_focus = new View.OnFocusChangeListener ()
   {
      public void onFocusChange (View v, boolean f)
      {
         if (v == a_price)
         {
            String s = a_price.getText ().toString ().trim ().replaceAll (",", "");

            if (f)
            {
               a_price.setText (s);
               a_price.setSelection (0, s.length ());
            }
            else
               a_price.setText (adGlobal.format_text.GroupSeparator (s));
         }
         else if (v == a_qty)
         {
            String s = a_qty.getText ().toString ().trim ().replaceAll (",", "");

            if (f)
            {
               a_qty.setText (s);
               a_qty.setSelection (0, s.length ());
            }
            else
               a_qty.setText (adGlobal.format_text.GroupSeparator (s));
         }
      }
   };

   /**
    * Filled by JoinToService in the order GetAccountList returns accounts; spinner positions index
    * straight into it.
    */
   private ArrayList<AccountData> a_account_list = new ArrayList<AccountData> ();
   private AdapterView.OnItemSelectedListener a_item_click = new AdapterView.OnItemSelectedListener ()
   {
      public void onItemSelected (AdapterView<?> av, View v, int pos, long id)
      {
         // The size check covers a spinner position left over from a longer list while
         // JoinToService is rebuilding it.
         if (a_acc_name != null && pos < a_account_list.size ())
         {
            a_acc_name.setText (a_account_list.get (pos).name);

            // The number is stored in the application so a_update_account can reselect this
            // account on a later screen; number and id then request the portfolio, and ClearAll
            // drops the previous account's rows and figures.
            String acc_no = a_account_list.get (pos).no, acc_id = a_account_list.get (pos).id;

            ((adMainApplication) getApplication ()).acc_code = acc_no;
            new PortfolioCommand (acc_no, acc_id).start ();

            // clean up
            ClearAll ();
         }
      }

      public void onNothingSelected (AdapterView<?> av)
      {
      }
   };

   /**
    * Runs on the UI thread after JoinToService has filled a_account_list, building the spinner
    * from account numbers and restoring the remembered selection.
    */
   private Runnable a_update_account = new Runnable ()
   {
      public void run ()
      {
         int i, sz = a_account_list.size ();
         String[] s = new String[sz];

         for (i = 0; i < sz; i++)
            s[i] = a_account_list.get (i).no;

         ArrayAdapter aa = new ArrayAdapter<String> (getBaseContext (), android.R.layout.simple_spinner_item, s);
         aa.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);

         if (a_acc_code != null)
         {
            a_acc_code.setAdapter (aa);
            a_acc_code.setOnItemSelectedListener (a_item_click);
         }

         if (a_acc_name != null && sz > 0)
            a_acc_name.setText (a_account_list.get (0).name);

         // With a single account position 0 is already right, so the remembered number is only
         // looked up when there is a choice.
         if (sz > 1)
         {
            String acc_code = ((adMainApplication) getApplication ()).acc_code;

            // An empty stored number means nothing was remembered; for each match setSelection
            // moves the spinner, and a change of position calls a_item_click, which reloads the
            // portfolio.
            if (acc_code.compareToIgnoreCase ("") != 0)
            {
               for (i = 0; i < sz; i++)
               {
                  String ac = a_account_list.get (i).no;

                  if (acc_code.compareToIgnoreCase (ac) == 0)
                     a_acc_code.setSelection (i);
               }
            }
         }
      }
   };

   /**
    * One account as read by JoinToService: fields 0 to 3 of GetAccountList map to no, type, name
    * and id.
    */
   final class AccountData
   {
      String id, no, name, type;
   };

   /**
    * Command code passed to RequestCommand by SendCommand, next to PORTFOLIO below.
    */
   private final int ORDER_SELL = 1;
   /**
    * Service callback passed when registering the order book and requesting the portfolio; it may
    * run off the main thread, so it only hands the list to a_message_handler instead of touching
    * views.
    */
   private adMessageService a_message = new adMessageService.Stub ()
   {
      public void MessageCallback (List<String> ml)
            throws RemoteException
      {
         a_message_handler.PostMessage ((ArrayList) ml);
      }
   };

   private adBaseActivity.MessageHandler a_message_handler = new adBaseActivity.MessageHandler ();

   /**
    * a_stock is the stock last registered and a_id the registration id the service returned for
    * it; -1 means nothing has been registered yet.
    */
   private String a_stock = "";
   private int a_id = -1;
   private CommandHandler a_command_handler = new CommandHandler ();

   private final static int ID_COMMAND_REGISTER_STOCK = 0x210001;
   private final static int ID_COMMAND_UNREGISTER_STOCK = 0x210002;

   /**
    * Created with the activity on the main thread, so its messages run there one by one in the
    * order sent; while the service is not connected every message is dropped without effect.
    */
   private class CommandHandler extends Handler
   {
      public void handleMessage (Message msg)
      {
         if (GetServiceStatus ())
         {
            a_main_service = GetMainService ();

            switch (msg.what)
            {
               // Registration happens only for a logged-in user; a_id is overwritten, so the old
               // registration must be released first, which HandleRegisterStock does by queuing
               // the unregister message ahead of this one.
               case ID_COMMAND_REGISTER_STOCK:
                  try
                  {
                     if (a_main_service != null && a_main_service.GetUserLoginStatus ())
                     {
                        a_stock = msg.obj.toString ().trim ();
                        a_id = a_main_service.RegisterOrderBookMessage (a_message, msg.obj.toString ());
                     }
                  }
                  catch (Exception e)
                  {
                  }
                  break;
               case ID_COMMAND_UNREGISTER_STOCK:
                  try
                  {
                     if (a_main_service != null && a_main_service.GetUserLoginStatus ())
                     {
                        // Uses a_id at handling time; because messages run in order, an unregister
                        // queued before a register still sees the old id.
                        if (a_id != -1)
                           a_main_service.UnRegisterOrderBookMessage (a_id);
                     }
                  }
                  catch (Exception e)
                  {
                  }
                  break;
               default:
                  super.handleMessage (msg);
                  break;
            }
         }
      }

      /**
       * Callable from any thread, such as HandleStock, since it only queues a message for this
       * handler.
       */
      public void RegisterStock (String s)
      {
         sendMessage (obtainMessage (ID_COMMAND_REGISTER_STOCK, s));
      }

      public void UnRegisterStock (String s)
      {
         sendMessage (obtainMessage (ID_COMMAND_UNREGISTER_STOCK, s));
      }
   }

   /**
    * Holds the ten order-book rows; DisplayData writes into their views directly and then notifies
    * it.
    */
   private OBookAdapter a_obook_adapter = new OBookAdapter ();
   private Runnable a_update_adapter = new Runnable ()
   {
      public void run ()
      {
         a_obook_adapter.notifyDataSetChanged ();
      }
   };

   /**
    * Side selectors for AddOrUpdateData and OrderData.
    */
   private final int BID_CMD = 0;
   private final int OFFER_CMD = 1;

   /**
    * DisplayData compares each level's price with a_prevp to pick one of three colors, marks the
    * volume cell of the level at a_lastp, and tints price backgrounds only between a_lowestp and
    * a_highestp.
    */
   private int a_lastp = 0, a_prevp = 0, a_highestp = 0, a_lowestp = 0;
   /**
    * One price level; AddOrUpdateData always sets one side's volume and zeroes the other, so a
    * level holds either a bid or an offer.
    */
   private class adBidOfferData
   {
      int price;
      long bid_vol, offer_vol;
   };
   /**
    * Kept in ascending price order by AddOrUpdateData; DisplayData walks down from the best bid
    * and up from the best offer.
    */
   private ArrayList<adBidOfferData> a_bodv = new ArrayList<adBidOfferData> ();

   /**
    * Command code for the portfolio request made by PortfolioCommand.
    */
   private final int PORTFOLIO = 0x9;

   /**
    * a_ID is the service's id for the running portfolio command, 0 meaning none; a_acc_no is the
    * account whose portfolio records PortfolioStock accepts.
    */
   private int a_ID = 0;
   private String a_acc_no = "";
   private final static int ID_PORTFOLIO_LIST = 0x210010;

   private Runnable a_update_portfolio = new Runnable ()
   {
      public void run ()
      {
         a_portfolio_adapter.notifyDataSetChanged ();
      }
   };

   private PortfolioAdapter a_portfolio_adapter = new PortfolioAdapter ();

   /**
    * The account stub is inflated before Init so a_acc_name and a_acc_code exist before
    * JoinToService fills them.
    */
   @Override
   public void onCreate (Bundle b)
   {
      super.onCreate (b);

      setContentView (R.layout.order_sell_layout_v3);

      ViewStub vs_account = (ViewStub) findViewById (R.id.VS_OSL_ACCOUNT);
      View v = vs_account.inflate ();

      a_acc_name = (TextView) v.findViewById (R.id.TV_AMB_ACC_NAME);
      a_acc_code = (Spinner) v.findViewById (R.id.S_AMB_ACC_CODE);
      InitTabBar (R.id.VS_OSL_TAB_BAR);
      SetTabBackground (35651605);

      Init ();
   }

   private void Init ()
   {
      ImageButton ib;
      // Starting the service here gives HandleStock's delayed registration a chance to find it
      // connected.
      if (!GetServiceStatus ())
         new StartService (true).start ();

      if ((ib = (ImageButton) findViewById (R.id.IB_OSL_CONFIRM)) != null)
         ib.setOnClickListener (a_click);
      if ((ib = (ImageButton) findViewById (R.id.IB_OSL_ALL_AVAILABLE)) != null)
         ib.setOnClickListener (a_click);

      String code = "";
      String name = "";
      String price = "";
      String qty = "";

      // Each extra is trimmed directly, so a missing one throws and skips the rest, including
      // a_iprice; e.g. with CODE and NAME but no PRICE, code and name keep their values, price and
      // quantity stay empty and a_iprice stays false.
      try
      {
         code = getIntent ().getStringExtra ("CODE").trim ();
         name = getIntent ().getStringExtra ("NAME").trim ();
         price = getIntent ().getStringExtra ("PRICE").trim ();
         qty = getIntent ().getStringExtra ("QTY").trim ();

         a_iprice = true;
      }
      catch (Exception e)
      {
      }

      if ((a_code = (TextView) findViewById (R.id.TV_OSL_CODE)) != null)
      {
         a_code.setOnClickListener (a_click);
         if (code != null && code.compareToIgnoreCase ("") != 0)
         {
            a_code.setText (code);
            // Registration is delayed through HandleStock because the handler ignores requests
            // until the service is connected.
            new HandleStock (code).start ();
         }
      }
      if ((a_name = (TextView) findViewById (R.id.TV_OSL_NAME)) != null)
      {
         a_name.setOnClickListener (a_click);
         if (name != null && name.compareToIgnoreCase ("") != 0)
            a_name.setText (name);
      }
      if ((a_price = (EditText) findViewById (R.id.ET_OSL_PRICE)) != null)
      {
         a_price.setOnKeyListener (a_key);
         a_price.setOnFocusChangeListener (a_focus);
         a_price.setText ("0");
         if (price != null && price.compareToIgnoreCase ("") != 0)
         {
            // Separators are removed before regrouping, e.g. "1,250" becomes "1250" and is shown
            // as grouped again.
            price = price.replaceAll (",", "");
            a_price.setText (adGlobal.format_text.DigitGrouping (price, 0, false, false));
         }
      }
      if ((a_qty = (EditText) findViewById (R.id.ET_OSL_QTY)) != null)
      {
         a_qty.setOnKeyListener (a_key);
         a_qty.setOnFocusChangeListener (a_focus);
         a_qty.setText ("0");
         if (qty != null && qty.compareToIgnoreCase ("") != 0)
         {
            qty = qty.replaceAll (",", "");
            a_qty.setText (adGlobal.format_text.DigitGrouping (qty, 0, false, false));
         }
      }
      if ((a_val = (TextView) findViewById (R.id.TV_OSL_VAL)) != null)
         a_val.setText ("0");
      if ((a_avgp = (TextView) findViewById (R.id.TV_OSL_AVGP)) != null)
         a_avgp.setText ("0");
      if ((a_qavbl = (TextView) findViewById (R.id.TV_OSL_QAVAILABLE)) != null)
         a_qavbl.setText ("0");
      if ((a_potgl = (TextView) findViewById (R.id.TV_OSL_PGL)) != null)
         a_potgl.setText ("0");

      ListView lv;
      if ((lv = (ListView) findViewById (R.id.LV_OSL_ORDER_BOOK)) != null)
         lv.setAdapter (a_obook_adapter);

      // DisplayData reads rows 0 to 9 of this adapter unconditionally, so these ten rows must
      // exist before any order book record arrives.
      for (int i = 0; i < 10; i++)
         a_obook_adapter.AddOrderBook (new OBookList ());

      if ((lv = (ListView) findViewById (R.id.LV_OSL_PORTFOLIO)) != null)
         lv.setAdapter (a_portfolio_adapter);

      Button btn;
      if ((btn = (Button) findViewById (R.id.B_OSL_CLOSE)) != null)
         btn.setOnClickListener (a_click);

      CalculateValue ();

      // After SaveAct the activity stores itself in the application's osell field; onStop clears
      // it and onRestart sets it again.
      SaveAct (this, 0x2200015);

      ((adMainApplication) getApplication ()).osell = this;
   }

   @Override
   protected void onNewIntent (Intent i)
   {
      // setIntent keeps later getIntent calls in step with the newest intent.
      setIntent (i);

      InitIntent (i);
   }

   /**
    * Reads the first row of the cursor the intent's data URI points to, taking text column 1 as
    * the stock code and column 2 as the name, then switches the subscription to that stock.
    */
   private void InitIntent (Intent i)
   {
      Uri u = i.getData ();

      if (u != null)
      {
         Cursor c = managedQuery (u, null, null, null, null);

         if (c != null)
         {
            c.moveToFirst ();

            int ci = c.getColumnIndexOrThrow (SearchManager.SUGGEST_COLUMN_TEXT_1);
            int ni = c.getColumnIndexOrThrow (SearchManager.SUGGEST_COLUMN_TEXT_2);

            String code = c.getString (ci).toString ().trim ();
            String name = c.getString (ni).toString ().trim ();

            if (a_code != null)
               a_code.setText (code);
            if (a_name != null)
               a_name.setText (name);

            HandleRegisterStock (code);
         }
      }
   }

   // calculate stock value
   // eg.
   // QTY = 5 and PRICE = 500
   // VALUE = 5 *  500 * LOT
   // VALUE = 2500 * LOT
   private void CalculateValue ()
   {
      // Text that does not parse counts as 0, e.g. an empty field gives a value of 0; decimals are
      // cut by the long cast, so "12.7" counts as 12.
      String s;
      long price = 0, qty = 0, val;

      if (a_price != null)
      {
         try
         {
            s = a_price.getText ().toString ().trim ().replaceAll (",", "");
            price = (long) Double.parseDouble (s);
         }
         catch (Exception e)
         {
         }
      }
      if (a_qty != null)
      {
         try
         {
            s = a_qty.getText ().toString ().trim ().replaceAll (",", "");
            qty = (long) Double.parseDouble (s);
         }
         catch (Exception e)
         {
         }
      }

      val = price * qty * adGlobal.LOT;
      if (a_val != null)
      {
         s = adGlobal.format_text.DigitGrouping (String.valueOf (val), 0, false, false);
         a_val.setText (s);
      }

      // Chained here so the gain or loss always follows the same price and quantity as the value.
      CalculateGainLoss ();
   }

   // calculate potential gain loss
   // eg. ACUR 210 avg price 205
   // QTY = 5 and PRICE = 210
   // POT_GL = (210 - 205)*5*LOT
   private void CalculateGainLoss ()
   {
      // The average price comes from the a_avgp label that GetAvgAndAvailable fills; when no
      // portfolio row matched it stays 0, so price 210 and quantity 5 show 1050 * LOT as gain.
      String s;
      long avg = 0, price = 0, qty = 0, gl;

      if (a_avgp != null)
      {
         try
         {
            s = a_avgp.getText ().toString ().trim ().replaceAll (",", "");
            avg = (long) Double.parseDouble (s);
         }
         catch (Exception e)
         {
         }
      }
      if (a_price != null)
      {
         try
         {
            s = a_price.getText ().toString ().trim ().replaceAll (",", "");
            price = (long) Double.parseDouble (s);
         }
         catch (Exception e)
         {
         }
      }
      if (a_qty != null)
      {
         try
         {
            s = a_qty.getText ().toString ().trim ().replaceAll (",", "");
            qty = (long) Double.parseDouble (s);
         }
         catch (Exception e)
         {
         }
      }

      // A price below the average gives a negative result, shown as a negative number.
      gl = (price - avg) * qty * adGlobal.LOT;
      if (a_potgl != null)
      {
         s = adGlobal.format_text.DigitGrouping (String.valueOf (gl), 0, false, false);
         a_potgl.setText (s);
      }
   }

   @Override
   public void onStart ()
   {
      super.onStart ();

      // Each start connects to the service again in the background and reloads the account list.
      new JoinToService().start();
   }

   /**
    * Back from a stop: the stock that onStop released is registered again, and the application
    * holds this screen again.
    */
   @Override
   protected void onRestart ()
   {
      super.onRestart ();

      String s = a_code.getText ().toString ().trim ();

      // An empty code label means no stock was chosen, so nothing is registered.
      if (s.compareToIgnoreCase ("") != 0)
         a_command_handler.RegisterStock (s);

      ((adMainApplication) getApplication ()).osell = this;
   }

   /**
    * Drops the order book subscription and the portfolio command, and clears the application's
    * reference set in Init.
    */
   @Override
   public void onStop ()
   {
      super.onStop ();

      String s = a_code.getText ().toString ().trim ();

      // The unregister is only queued; the handler runs it after onStop returns, and only if the
      // service is still connected.
      if (s != null && s.compareToIgnoreCase ("") != 0)
         a_command_handler.UnRegisterStock (s);

      if (a_ID != 0 && a_main_service != null)
      {
         try
         {
            a_main_service.RemoveCommand (a_ID);
         }
         catch (RemoteException e)
         {
         }
         // Reset so neither a later PortfolioCommand nor another onStop removes the same command
         // again.
         a_ID = 0;
      }

      ((adMainApplication) getApplication ()).osell = null;
   }

   /**
    * Replaces the form contents without subscribing to the stock, as the sell fragment does.
    */
   public void SetParameter (String code, String name, String price)
   {
      if (a_code != null) a_code.setText (code);
      if (a_name != null) a_name.setText (name);
      if (a_price != null) a_price.setText (price);
      // Unlike ClearAll the portfolio list is kept, and the figures are zeroed rather than
      // recomputed from the new price.
      if (a_qty != null) a_qty.setText ("");
      if (a_val != null) a_val.setText ("0");
      if (a_avgp != null) a_avgp.setText ("0");
      if (a_qavbl != null) a_qavbl.setText ("0");
      if (a_potgl != null) a_potgl.setText ("0");
   }

   /**
    * Switches the order book subscription to a new stock, then refreshes average and available
    * from the portfolio and blanks the order fields.
    */
   private void HandleRegisterStock (String stock)
   {
      // unregister / register stock 
      if (a_stock.compareToIgnoreCase ("") != 0)
         a_command_handler.UnRegisterStock (a_stock);

      // Queued after the unregister, so the old registration is released with its own id before
      // a_id is replaced.
      a_command_handler.RegisterStock (stock);

      // get average price and quantity available based on the stock
      GetAvgAndAvailable ();

      // clear quantity, price and value
      ClearValue ();
   }

   /**
    * Leaves the fields blank rather than "0"; the blank price is filled with the best offer price
    * by the next InitData.
    */
   private void ClearValue ()
   {
      if (a_price != null)
         a_price.setText ("");
      if (a_qty != null)
         a_qty.setText ("");
      if (a_val != null)
         a_val.setText ("");
   }

   /**
    * Field 0's first letter picks the record type: 'C' is an order book record whose SUB_CMD
    * letter picks init, bid, offer or trade, 'e' a cash record and 'd' a portfolio stock record;
    * lists shorter than three fields are ignored.
    */
   @Override
   protected void BroadcastMessage (ArrayList<String> al)
   {
      if (al.size () >= 3)
      {
         switch (al.get (0).charAt (0))
         {
            case 'C':
               switch (al.get (adOrderBookRecord.SUB_CMD).toString ().charAt (0))
               {
                  case 'I':
                     InitData (al);
                     break;
                  case 'B':
                     OrderData (al, BID_CMD);
                     break;
                  case 'S':
                     OrderData (al, OFFER_CMD);
                     break;
                  case 'T':
                     TradeData (al);
                     break;
                  default:
                     break;
               }
               break;
            case 'e':
               PortfolioCash (al);
               break;
            case 'd':
               PortfolioStock (al);
               break;
            default:
               break;
         }
      }
   }

   /**
    * Rebuilds the whole level list from a snapshot whose DATA field is "B"; bid entries follow,
    * then an "S" marker, then offer entries.
    */
   private void InitData (ArrayList<String> al)
   {
      boolean flag = true;
      int price = 0, i, size;
      int bbp = 0, bop = 0;
      long vol = 0;

      size = al.size ();
      if (size >= adOrderBookInitRecord.LENGTH && al.get (adOrderBookInitRecord.DATA).compareTo ("B") == 0)
      {
         // The old levels are dropped only once the snapshot is known to be valid.
         a_bodv.clear ();
         try
         {
            // find best bid price
            bbp = (int) Float.parseFloat (al.get (adOrderBookInitRecord.DATA + 2));
         }
         catch (Exception e)
         {
         }

         // Each entry spans five fields with the price at offset 1 and the volume at offset 3; an
         // "S" field switches to offers, and the price two fields on is the best offer.
         for (i = adOrderBookInitRecord.DATA + 1; i < size; i++)
         {
            if (al.get (i).compareTo ("S") == 0)
            {
               try
               {
                  bop = (int)Float.parseFloat (al.get (i + 2));
               }
               catch (Exception e)
               {
               }
               flag = false;
            }
            else
            {
               try
               {
                  price = (int)Float.parseFloat (al.get (i + 1));
                  // Volumes are kept in whole lots; integer division drops any remainder smaller
                  // than one lot.
                  vol = (long) Double.parseDouble (al.get (i + 3)) / adGlobal.LOT;
               }
               catch (Exception e)
               {
               }

               // Together with the loop's own increment this moves i to the next entry's first
               // field.
               i += 4;
               if (flag)
                  AddOrUpdateData (BID_CMD, price, vol);
               else
                  AddOrUpdateData (OFFER_CMD, price, vol);

               // Stops once fewer than four fields remain after the current entry.
               if (i + 4 > size)
                  break;
            }
         }

         // The price supplied by the caller survives the first snapshot only; every later snapshot
         // prefills the best offer price, and the value is recomputed.
         if (a_iprice)
            a_iprice = false;
         else if (a_price != null)
         {
            a_price.setText (adGlobal.format_text.DigitGrouping (String.valueOf (bop), 0, false, false));
            CalculateValue ();
         }

         DisplayData (bbp, bop);
      }
   }

   /**
    * Applies one order change: the changed level gets its remaining volume on the given side, then
    * the best bid and best offer levels are refreshed before redrawing.
    */
   private void OrderData (ArrayList<String> al, int cmd)
   {
      int price, bbp, bop;
      long vol, bbv, bov;

      if (al.size () >= adOrderBookOrderRecord.LENGTH)
      {
         try
         {
            // Everything is parsed before any level changes, so one bad field skips the whole
            // update.
            price = (int)Float.parseFloat (al.get (adOrderBookOrderRecord.PRICE));
            vol = (long) Double.parseDouble (al.get (adOrderBookOrderRecord.LEFT)) / adGlobal.LOT;
            bbp = (int)Float.parseFloat (al.get (adOrderBookOrderRecord.BEST_BID_PRICE));
            bbv = (long) Double.parseDouble (al.get (adOrderBookOrderRecord.BEST_BID_VOL)) / adGlobal.LOT;
            bop = (int)Float.parseFloat (al.get (adOrderBookOrderRecord.BEST_OFFER_PRICE));
            bov = (long) Double.parseDouble (al.get (adOrderBookOrderRecord.BEST_OFFER_VOL)) / adGlobal.LOT;

            AddOrUpdateData (cmd, price, vol);
            AddOrUpdateData (BID_CMD, bbp, bbv);
            AddOrUpdateData (OFFER_CMD, bop, bov);

            DisplayData (bbp, bop);
         }
         catch (Exception e)
         {
         }
      }
   }

   /**
    * Refreshes only the best bid and best offer levels after a trade; fields that fail to parse
    * stay 0, and a best bid of 0 makes DisplayData blank the bid column.
    */
   private void TradeData (ArrayList<String> al)
   {
      int bbp = 0, bop = 0;
      long bbv = 0, bov = 0;

      if (al.size () >= adOrderBookOrderRecord.LENGTH)
      {
         try
         {
            bbp = (int)Float.parseFloat (al.get (adOrderBookTradeRecord.BEST_BID_PRICE));
            bbv = (long) Double.parseDouble (al.get (adOrderBookTradeRecord.BEST_BID_VOL)) / adGlobal.LOT;
            bop = (int)Float.parseFloat (al.get (adOrderBookTradeRecord.BEST_OFFER_PRICE));
            bov = (long) Double.parseDouble (al.get (adOrderBookTradeRecord.BEST_OFFER_VOL)) / adGlobal.LOT;
         }
         catch (Exception e)
         {
         }

         AddOrUpdateData (BID_CMD, bbp, bbv);
         AddOrUpdateData (OFFER_CMD, bop, bov);

         DisplayData (bbp, bop);
      }
   }

   /**
    * Keeps a_bodv in ascending price order: an equal price is replaced in place, a new price is
    * inserted before the first higher one or appended, e.g. adding 107 to [100, 105, 110] gives
    * [100, 105, 107, 110].
    */
   private void AddOrUpdateData (int cmd, int price, long vol)
   {
      adBidOfferData ebod, nbod = new adBidOfferData ();

      if (a_bodv.size () != 0)
      {
         ebod = new adBidOfferData ();

         for (int i = 0; i < a_bodv.size (); i++)
         {
            ebod = a_bodv.get (i);

            // Replacing a level clears the other side, so a price that moves from bid to offer
            // loses its bid volume.
            if (ebod.price == price)
            {
               switch (cmd)
               {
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

               a_bodv.set (i, ebod);
               return;
            }
            else if (ebod.price > price)
            {
               switch (cmd)
               {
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

               a_bodv.add (i, nbod);
               return;
            }
            else if (i == a_bodv.size () - 1)
            {
               switch (cmd)
               {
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

               a_bodv.add (nbod);
               return;
            }
         }
      }
      else
      {
         // The first level starts the list.
         switch (cmd)
         {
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

         a_bodv.add (nbod);
      }
   }

   /**
    * Finds the best bid and best offer in the sorted levels, then fills the bid column downward
    * and the offer column upward, e.g. levels 495 bid 10, 500 bid 20, 505 offer 5, 510 offer 7
    * with bbp 500 and bop 505 show 500 and 495 in bid rows 0 and 1, 505 and 510 in offer rows 0
    * and 1, and blank the rest.
    */
   private void DisplayData (int bbp, int bop)
   {
      int ir, itr, sz;
      adBidOfferData bod = new adBidOfferData ();
      int ibbp = -1, ibop = -1;

      sz = a_bodv.size ();

      // With duplicate prices the last match wins.
      for (int i = 0; i < sz; i++)
      {
         bod = a_bodv.get (i);
         if (bod != null)
         {
            // When both prices are equal, both indices are found.
            if (bod.price == bbp)
               ibbp = i;
            if (bod.price == bop)
               ibop = i;
         }
      }

      ir = itr = 0;
      // bid
      while (ir < 10)
      {
         TextView bv = a_obook_adapter.al.get (ir).bvol;
         if (bv == null)
         {
            ir++;
            ibbp--;
            continue;
         }
         TextView bp = a_obook_adapter.al.get (ir).bprice;
         if (bp == null)
         {
            ir++;
            ibbp--;
            continue;
         }

         // A best bid missing from the levels, a price of 0 or an index that walked off the list
         // blanks the row.
         if (ibbp > -1 && bbp > 0 && ibbp < sz)
         {
            // use bid offer data
            bod = a_bodv.get (ibbp);
            // A level with no bid volume, such as an offer level, is skipped without using up a
            // row.
            if (bod == null || bod.bid_vol <= 0)
            {
               ibbp--;
               continue;
            }

            if (bod.price == a_lastp)
            {
               if (bod.price > a_prevp)
                  bv.setBackgroundColor (0x3339B54A);
               else if (bod.price < a_prevp)
                  bv.setBackgroundColor (0x33F00028);
               else
                  bv.setBackgroundColor (0x33F2B807);
            }

            bv.setText (adGlobal.format_text.DigitGrouping (String.valueOf (bod.bid_vol), 0, false, false));
            bv.setTextColor (0xFFC3996B);

            if (bod.price > a_prevp)
            {
               if (bod.price >= a_lowestp && bod.price <= a_highestp)
                  bp.setBackgroundColor (0x3339B54A);
               bp.setTextColor (0xFF39B54A);
            }
            else if (bod.price < a_prevp)
            {
               if (bod.price >= a_lowestp && bod.price <= a_highestp)
                  bp.setBackgroundColor (0x33F00028);
               bp.setTextColor (0xFFF00028);
            }
            else
            {
               if (bod.price >= a_lowestp && bod.price <= a_highestp)
                  bp.setBackgroundColor (0x33F2B807);
               bp.setTextColor (0xFFF2B807);
            }

            bp.setText (adGlobal.format_text.DigitGrouping (String.valueOf (bod.price), 0, false, false));
            itr++;
         }
         else
         {
            // Blank rows are reset fully so colors left from earlier updates do not remain.
            bv.setTextColor (0xFFC3996B);
            bv.setText ("");
            bv.setBackgroundColor (0xFF000000);

            bp.setTextColor (0xFFF2B807);
            bp.setText ("");
            bp.setBackgroundColor (0xFF000000);
         }

         ir++;
         ibbp--;
      }

      ir = itr = 0;
      // offer
      while (ir < 10)
      {
         TextView op = a_obook_adapter.al.get (ir).oprice;
         if (op == null)
         {
            ir++;
            ibop++;
            continue;
         }
         TextView ov = a_obook_adapter.al.get (ir).ovol;
         if (ov == null)
         {
            ir++;
            ibop++;
            continue;
         }

         if (ibop > -1 && bop > 0 && ibop < sz)
         {
            // use bid offer data
            bod = a_bodv.get (ibop);
            // Levels without offer volume are skipped without using up a row.
            if (bod == null || bod.offer_vol <= 0)
            {
               ibop++;
               continue;
            }

            if (bod.price > a_prevp)
            {
               if (bod.price >= a_lowestp && bod.price <= a_highestp)
                  op.setBackgroundColor (0x3339B54A);
               op.setTextColor (0xFF39B54A);
            }
            else if (bod.price < a_prevp)
            {
               if (bod.price >= a_lowestp && bod.price <= a_highestp)
                  op.setBackgroundColor (0x33F00028);
               op.setTextColor (0xFFF00028);
            }
            else
            {
               if (bod.price >= a_lowestp && bod.price <= a_highestp)
                  op.setBackgroundColor (0x33F2B807);
               op.setTextColor (0xFFF2B807);
            }

            op.setText (adGlobal.format_text.DigitGrouping (String.valueOf (bod.price), 0, false, false));

            if (bod.price == a_lastp)
            {
               if (bod.price > a_prevp)
                  ov.setBackgroundColor (0x3339B54A);
               else if (bod.price < a_prevp)
                  ov.setBackgroundColor (0x33F00028);
               else
                  ov.setBackgroundColor (0x33F2B807);
            }
            ov.setText (adGlobal.format_text.DigitGrouping (String.valueOf (bod.offer_vol), 0, false, false));
            ov.setTextColor (0xFFC3996B);

            itr++;
         }
         else
         {
            ov.setTextColor (0xFFC3996B);
            ov.setText ("");
            ov.setBackgroundColor (0xFF000000);

            op.setTextColor (0xFFF2B807);
            op.setText ("");
            op.setBackgroundColor (0xFF000000);
         }

         ir++;
         ibop++;
      }

      // Notifying through the UI thread makes the list redraw rows whose views were just changed.
      runOnUiThread (a_update_adapter);
   }

   /**
    * Returns the pre-built row views instead of recycling the view passed in, so each row keeps
    * the TextViews DisplayData writes to.
    */
   private class OBookAdapter extends BaseAdapter
   {
      private ArrayList<OBookList> al = new ArrayList<OBookList> ();

      public int getCount ()
      {
         return al.size ();
      }
      public Object getItem (int pos)
      {
         return null;
      }
      public long getItemId (int pos)
      {
         return 0;
      }
      public View getView (int pos, View v, ViewGroup vg)
      {
         return al.get (pos).GetView ();
      }

      /**
       * Rows are added only in Init; DisplayData assumes there are ten of them.
       */
      private void AddOrderBook (OBookList obl)
      {
         al.add (obl);

         runOnUiThread (a_update_adapter);
      }
   }

   /**
    * One order-book row; its price cells are clickable so a_click can copy a tapped price into the
    * form.
    */
   private class OBookList
   {
      private View v;
      private TextView bprice;
      private TextView bvol;
      private TextView oprice;
      private TextView ovol;

      OBookList ()
      {
         v = (View) LayoutInflater.from (adOrderSellV2.this).inflate (R.layout.order_book_list_v2, null);

         bvol = (TextView) v.findViewById (R.id.TV_OBL_BVOL);

         bprice = (TextView) v.findViewById (R.id.TV_OBL_BPRICE);
         bprice.setOnClickListener (a_click);

         oprice = (TextView) v.findViewById (R.id.TV_OBL_OPRICE);
         oprice.setOnClickListener (a_click);

         ovol = (TextView) v.findViewById (R.id.TV_OBL_OVOL);

         v.setMinimumHeight (20);
      }

      private View GetView ()
      {
         return v;
      }
   }

   /**
    * Same pattern as OBookAdapter for portfolio rows; PortfolioStock edits row views in place and
    * rows are removed only by CleanUp.
    */
   private class PortfolioAdapter extends BaseAdapter
   {
      private ArrayList<PortfolioList> al = new ArrayList<PortfolioList> ();

      public int getCount ()
      {
         return al.size ();
      }
      public Object getItem (int pos)
      {
         return null;
      }
      public long getItemId (int pos)
      {
         return 0;
      }
      public View getView (int pos, View v, ViewGroup vg)
      {
         return al.get (pos).GetView ();
      }

      private void AddPortfolio (PortfolioList pl)
      {
         al.add (pl);

         runOnUiThread (a_update_portfolio);
      }

      private void CleanUp ()
      {
         al.clear ();

         runOnUiThread (a_update_portfolio);
      }
   }

   /**
    * Fills the form from a tapped portfolio row; HandleRegisterStock blanks the quantity, so the
    * available quantity is written after it to survive, then the value is recomputed.
    */
   private void SetStockFromPortfolio (View v)
   {
      String s;
      TextView tv;

      if ((tv = (TextView) v.findViewById (R.id.TV_PL_STOCK)) != null)
      {
         s = tv.getText ().toString ().trim ();

         if (a_code != null)
         {
            a_code.setText (s);

            HandleRegisterStock (s);
         }

         if (a_name != null)
         {
            // The name comes from GetStockName since the row shows only the code.
            s = GetStockName (s);
            a_name.setText (s);
         }
      }

      if ((tv = (TextView) v.findViewById (R.id.TV_PL_AVAILABLE)) != null)
      {
         s = tv.getText ().toString ().trim ();

         if (a_qty != null)
            a_qty.setText (s);
      }

      CalculateValue ();
   }

   private void PortfolioCash (ArrayList<String> al)
   {
   }

   /**
    * Updates or adds the row for one stock of the selected account, with quantities in lots; e.g.
    * taking LOT as 100, BUY_ORDER 1000 and BUY_DONE 400 give a buy open of 10 - 4 = 6.
    */
   private void PortfolioStock (ArrayList<String> al)
   {
      int i, p_avbl = 0, p_bopen = 0, p_sopen = 0;
      String p_accno, p_stock, p_avg, p_potgl, tmp;
      long potgl = 0;

      if (al.size () >= adPortfolioStockRecord.LENGTH)
      {
         p_accno = al.get (adPortfolioStockRecord.ACCOUNT_NO).trim ();
         // Records for any other account, or with an empty account number, are ignored.
         if (p_accno.compareToIgnoreCase ("") != 0 && p_accno.compareToIgnoreCase (a_acc_no) == 0)
         {
            p_stock = al.get (adPortfolioStockRecord.SEC).trim ();
            p_avg = al.get (adPortfolioStockRecord.AVERAGE);
            p_potgl = al.get (adPortfolioStockRecord.GAIN_LOSS);

            try
            {
               // Integer.parseInt accepts only whole numbers; the first field that fails leaves it
               // and every later quantity at 0.
               p_avbl = Integer.parseInt (al.get (adPortfolioStockRecord.AVAILABLE)) / adGlobal.LOT;

               int bo = Integer.parseInt (al.get (adPortfolioStockRecord.BUY_ORDER)) / adGlobal.LOT;
               int bd = Integer.parseInt (al.get (adPortfolioStockRecord.BUY_DONE)) / adGlobal.LOT;
               p_bopen = bo - bd;

               int so = Integer.parseInt (al.get (adPortfolioStockRecord.SELL_ORDER)) / adGlobal.LOT;
               int sd = Integer.parseInt (al.get (adPortfolioStockRecord.SELL_DONE)) / adGlobal.LOT;
               p_sopen = so - sd;
            }
            catch (Exception e)
            {
            }

            // The sign of the potential gain or loss picks one color for the whole row.
            int clr = 0xFFF2B807;
            potgl = (long) Double.parseDouble (p_potgl);
            if (potgl > 0)
               clr = 0xFF39B54A;
            else if (potgl < 0)
               clr = 0xFFF00028;

            if (a_portfolio_adapter.getCount () >= 0)
            {
               // Stock codes are matched without regard to case; a match is updated in place and
               // returns, so each stock keeps one row.
               for (i = 0; i < a_portfolio_adapter.getCount (); i++)
               {
                  tmp = a_portfolio_adapter.al.get (i).stock.getText ().toString ().trim ();
                  if (p_stock.compareToIgnoreCase (tmp) == 0)
                  {
                     // make existing portfolio updated
                     // change stock
                     a_portfolio_adapter.al.get (i).stock.setTextColor (clr);
                     // change avg price
                     a_portfolio_adapter.al.get (i).avg.setText (adGlobal.format_text.DigitGrouping (p_avg, 0, false, false));
                     a_portfolio_adapter.al.get (i).avg.setTextColor (clr);
                     // change quantity available
                     a_portfolio_adapter.al.get (i).available.setText (String.valueOf (p_avbl));
                     a_portfolio_adapter.al.get (i).available.setTextColor (clr);
                     // change buy open quantity
                     a_portfolio_adapter.al.get (i).bopen.setText (String.valueOf (p_bopen));
                     a_portfolio_adapter.al.get (i).bopen.setTextColor (clr);
                     // change sell open quantity
                     a_portfolio_adapter.al.get (i).sopen.setText (String.valueOf (p_sopen));
                     a_portfolio_adapter.al.get (i).sopen.setTextColor (clr);
                     // change potential gain loss
                     a_portfolio_adapter.al.get (i).potgl.setText (adGlobal.format_text.DigitGrouping (p_potgl, 0, false, false));
                     a_portfolio_adapter.al.get (i).potgl.setTextColor (clr);

                     return;
                  }
               }

               // No row matched, so a new row is appended.
               PortfolioList pl = new PortfolioList ();
               // stock
               pl.stock.setText (p_stock);
               pl.stock.setTextColor (clr);
               // average price
               pl.avg.setText (adGlobal.format_text.DigitGrouping (p_avg, 0, false, false));
               pl.avg.setTextColor (clr);
               // quantity available
               pl.available.setText (String.valueOf (p_avbl));
               pl.available.setTextColor (clr);
               // buy open quantity
               pl.bopen.setText (String.valueOf (p_bopen));
               pl.bopen.setTextColor (clr);
               // sell open quantity
               pl.sopen.setText (String.valueOf (p_sopen));
               pl.sopen.setTextColor (clr);
               // potential gain loss
               pl.potgl.setText (adGlobal.format_text.DigitGrouping (p_potgl, 0, false, false));
               pl.potgl.setTextColor (clr);
               a_portfolio_adapter.AddPortfolio (pl);
            }
            else
            {
               PortfolioList pl = new PortfolioList ();
               // stock
               pl.stock.setText (p_stock);
               pl.stock.setTextColor (clr);
               // average price
               pl.avg.setText (adGlobal.format_text.DigitGrouping (p_avg, 0, false, false));
               pl.avg.setTextColor (clr);
               // quantity available
               pl.available.setText (String.valueOf (p_avbl));
               pl.available.setTextColor (clr);
               // buy open quantity
               pl.bopen.setText (String.valueOf (p_bopen));
               pl.bopen.setTextColor (clr);
               // sell open quantity
               pl.sopen.setText (String.valueOf (p_sopen));
               pl.sopen.setTextColor (clr);
               // potential gain loss
               pl.potgl.setText (adGlobal.format_text.DigitGrouping (p_potgl, 0, false, false));
               pl.potgl.setTextColor (clr);
               a_portfolio_adapter.AddPortfolio (pl);
            }
         }
      }
   }

   /**
    * One portfolio row; the whole row is clickable and carries ID_PORTFOLIO_LIST so a_click routes
    * it to SetStockFromPortfolio.
    */
   private class PortfolioList
   {
      private View v;
      private TextView stock;
      private TextView avg;
      private TextView available;
      private TextView bopen;
      private TextView sopen;
      private TextView potgl;

      PortfolioList ()
      {
         v = (View) LayoutInflater.from (adOrderSellV2.this).inflate (R.layout.portfolio_list_v2, null);
         v.setOnClickListener (a_click);
         v.setId (ID_PORTFOLIO_LIST);

         stock = (TextView) v.findViewById (R.id.TV_PL_STOCK);
         avg = (TextView) v.findViewById (R.id.TV_PL_AVERAGE);
         available = (TextView) v.findViewById (R.id.TV_PL_AVAILABLE);
         bopen = (TextView) v.findViewById (R.id.TV_PL_BUY_OPEN);
         sopen = (TextView) v.findViewById (R.id.TV_PL_SELL_OPEN);
         potgl = (TextView) v.findViewById (R.id.TV_PL_POT_GL);
      }

      public View GetView ()
      {
         return v;
      }
   }

   /**
    * Requests the portfolio of one account on a background thread, replacing any earlier portfolio
    * command.
    */
   private class PortfolioCommand extends Thread
   {
      private String no, id;

      PortfolioCommand (String n, String i)
      {
         no = n;
         id = i;
      }

      public void run ()
      {
         ArrayList<String> al = new ArrayList<String> ();

         al.add (0, no);
         al.add (1, id);
         try
         {
            // The old command is removed first so records for the previous account stop arriving.
            if (a_ID != 0)
               a_main_service.RemoveCommand (a_ID);

            // The account number is set before the request so the first records that arrive
            // already match in PortfolioStock.
            a_acc_no = no;
            a_ID = a_main_service.RequestCommand (a_message, PORTFOLIO, al);
         }
         catch (RemoteException e)
         {
         }
      }
   }

   /**
    * Resets the order figures and empties the portfolio list when the account changes; the price,
    * code and name are kept.
    */
   private void ClearAll ()
   {
      if (a_qty != null)
         a_qty.setText ("");
      if (a_val != null)
         a_val.setText ("0");
      if (a_avgp != null)
         a_avgp.setText ("0");
      if (a_qavbl != null)
         a_qavbl.setText ("0");
      if (a_potgl != null)
         a_potgl.setText ("0");

      a_portfolio_adapter.CleanUp ();
   }

   /**
    * Looks up the stock in the code label among the portfolio rows and copies its average price
    * and available quantity as text; if nothing matches, the old values stay.
    */
   private void GetAvgAndAvailable ()
   {
      String s = "", tmp;
      int sz;

      if (a_code != null)
         s = a_code.getText ().toString ().trim ();

      if (s.compareToIgnoreCase ("") != 0)
      {
         sz = a_portfolio_adapter.getCount ();

         for (int i = 0; i < sz; i++)
         {
            tmp = a_portfolio_adapter.al.get (i).stock.getText ().toString ().trim ();

            if (s.compareToIgnoreCase (tmp) == 0)
            {
               tmp = a_portfolio_adapter.al.get (i).avg.getText ().toString ().trim ();
               if (a_avgp != null)
                  a_avgp.setText (tmp);

               tmp = a_portfolio_adapter.al.get (i).available.getText ().toString ().trim ();
               if (a_qavbl != null)
                  a_qavbl.setText (tmp);

               break;
            }
         }
      }
   }

   /**
    * Copies the available quantity label, already in lots, into the quantity field.
    */
   private void GetAllAvailable ()
   {
      String s = "";

      if (a_qavbl != null)
         s = a_qavbl.getText().toString().trim();

      if (a_qty != null)
         a_qty.setText(s);
   }

   /**
    * v is the tapped price cell; its grouped text is copied, and CalculateValue strips the
    * separators again.
    */
   private void GetStockPrice (View v)
   {
      String p;

      p = ((TextView) v).getText ().toString ().trim ();
      if (a_price != null)
      {
         a_price.setText (p);
         CalculateValue ();
      }
   }

   /**
    * Waits a second before queuing the registration, giving the service started in Init time to
    * connect; if it is still not connected the request has no effect.
    */
   private class HandleStock extends Thread
   {
      private String stock = "";

      HandleStock (String s)
      {
         stock = s;
      }

      public void run ()
      {
         try
         {
            sleep (1000);
         }
         catch (Exception e)
         {
         }

         a_command_handler.RegisterStock (stock);
      }
   }

   /**
    * Waits for the service, then loads the account list when the PIN status allows and hands it to
    * a_update_account on the UI thread.
    */
   private class JoinToService extends Thread
   {
      public void run ()
      {
         int i, j = 0;
         int total;

         while (!GetServiceStatus ())
         {
            if (((adMainApplication) getApplication ()).exit_flag)
               return;

            // Gives up after 121 one-second waits or when the application is exiting, though the
            // connection is still checked below.
            if (j > 120) // maximum 120 seconds
               break;

            try
            {
               sleep (1000);

               j++;
               // The service is started again every twenty seconds while waiting.
               if (j % 20 == 0)
                  new StartService (true).start ();
            }
            catch (Exception e)
            {
            }
         }

         a_main_service = GetMainService ();
         if (a_main_service != null)
         {
            try
            {
               if (a_main_service.GetUserPinStatus ())
               {
                  total = a_main_service.GetTotalUserAccount ();

                  ArrayList<String> al = new ArrayList<String> ();
                  AccountData ac;

                  a_account_list.clear ();
                  for (i = 0; i < total; i++)
                  {
                     al.clear ();
                     // Each account comes back as a list whose first four fields are number, type,
                     // name and id.
                     al = (ArrayList<String>) a_main_service.GetAccountList (i);

                     ac = new AccountData ();
                     ac.no = al.get (0).toString ().trim ();
                     ac.type = al.get (1).toString ().trim ();
                     ac.name = al.get (2).toString ().trim ();
                     ac.id = al.get (3).toString ().trim ();

                     a_account_list.add (ac);
                  }

                  runOnUiThread (a_update_account);
               }
            }
            catch (Exception e)
            {
            }
         }
      }
   }

   /**
    * Reads the form and, if price and quantity are set, sends a sell command for the selected
    * account without a reply callback.
    */
   private class SendCommand extends Thread
   {
      public void run ()
      {
         String stock, price, qty, no, id = "", tmp;

         stock = a_code.getText ().toString ().trim ();
         price = a_price.getText ().toString ().trim ().replaceAll (",", "");
         qty = a_qty.getText ().toString ().trim ().replaceAll (",", "");

         Object sel = a_acc_code.getSelectedItem ();
         // With no account selected nothing is sent.
         if (sel == null)
         {
            runOnUiThread (a_not_sent);
            return;
         }
         no = sel.toString ().trim ();
         // The id is taken from the account whose number matches the selected one; with duplicates
         // the last match wins, and no match leaves it empty.
         for (int i = 0; i < a_account_list.size (); i++)
         {
            tmp = a_account_list.get (i).no.toString ().trim ();

            if (tmp != null)
            {
               if (tmp.compareToIgnoreCase (no) == 0)
                  id = a_account_list.get (i).id.toString ().trim ();
            }
         }

         if (price != null && qty != null)
         {
            // Price and quantity must be neither empty nor "0"; separators were already removed,
            // so "1,250" is sent as "1250".
            if (price.compareToIgnoreCase ("") != 0 && price.compareToIgnoreCase ("0") != 0 &&
                  qty.compareToIgnoreCase ("") != 0 && qty.compareToIgnoreCase ("0") != 0)
            {
               ArrayList<String> al = new ArrayList<String> ();
               al.add (0, stock);
               al.add (1, price);
               al.add (2, qty);
               al.add (3, no);
               al.add (4, id);

               a_main_service = GetMainService ();
               if (a_main_service != null)
               {
                  try
                  {
                     // The command is sent only while the PIN status holds; otherwise, or if the
                     // call throws, a_not_sent runs on the UI thread.
                     if (a_main_service.GetUserPinStatus ())
                        a_main_service.RequestCommand (null, ORDER_SELL, al);
                     else
                        runOnUiThread (a_not_sent);
                  }
                  catch (Exception e)
                  {
                     runOnUiThread (a_not_sent);
                  }
               }
               else
                  runOnUiThread (a_not_sent);
            }
            else
               runOnUiThread (a_not_sent);
         }
      }
   }
}
