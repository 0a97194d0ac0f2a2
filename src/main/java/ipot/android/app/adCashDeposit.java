/*
 * Shows a cash deposit form for a trading account: the user picks an account and a bank, enters an
 * amount, a date and a message, and sends a confirmation to a fixed recipient. onStart launches
 * JoinToService, which waits for the main service and loads the account list into the account
 * spinner on the UI thread. Picking an account sends portfolio and bank info requests through
 * CommandHandler. Replies arrive as string lists in BroadcastMessage, which dispatches to
 * PortfolioCash (settlement rows) or BankInfo (bank spinner). SendMessage builds the letter body
 * and, after a Yes/No dialog, queues the deposit request and closes the screen.
 */
package ipot.android.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

//<----------------------------------------------------------------------------------------->
//cash deposit: management-portfolio, bank-info
//<----------------------------------------------------------------------------------------->
public class adCashDeposit extends adBaseActivity{

	//<------------------------------- UI variables --------------------------------------->	
	private TextView a_acc_name;                               //<-- nama account id
	private Spinner a_acc_code;                               //<-- nomer account id			
	private Spinner a_acc_bank;							     //<-- bank info
	private TextView a_t0_date;                               //<-- tanggal settlement-t0
	private TextView a_t0_cash;								 //<-- cash settlement-t0
	private TextView a_t1_date;                               //<-- tanggal settlement-t1
	private TextView a_t1_cash;                               //<-- cash settlement-t1
	private TextView a_t2_date;                               //<-- tanggal settlement-t2
	private TextView a_t2_cash;                               //<-- cash settlement-t2
	private TextView a_t3_date;                               //<-- tanggal settlement-t3
	private TextView a_t3_cash;                               //<-- cash settlement-t3	
	private TextView a_dep_date;                              //<-- tanggal deposit
	private EditText a_dep_cash;                        //<-- nominal deposit
	private EditText a_dep_msg;                         //<-- pesan deposit
	/**
	 * Built once in onCreate as zero-padded year-month-day; ClearAll resets the deposit date back
	 * to it.
	 */
	private String a_date;                                    //<-- tanggal sekarang (T+0)
	/**
	 * Refreshed from GetMainService by CommandHandler and JoinToService; it stays null until one
	 * of them finds a bound service.
	 */
	private adMainService a_main_service;                     //<-- running main service
	//<--------------------------------------------------------------------------------->
	/* On Click Listener for Various Resource*/
	private View.OnClickListener a_click = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			// Three views share this listener, so the view id picks the action.
			int id = v.getId();
			switch (id){
				case R.id.TV_CDL_DEPOSIT_DATE:{
					Calendar c = Calendar.getInstance();
	    			new DatePickerDialog(
	    					adCashDeposit.this,
			                new DatePickerDialog.OnDateSetListener(){
			                	// month arrives zero-based, so values 0–8 are months 1–9 and need
			                	// a leading zero: month 8 gives "09", month 9 gives "10"; day is
			                	// one-based and is padded below 10.
			                	public void onDateSet(DatePicker view, int year, int month, int day) {
			            			String m ="";
			            			if (month < 9){
			            				m = "0"+(month + 1);
			            			}
			            			else{
			            				m = String.valueOf(month + 1);
			            			}
			            			String d ="";
			            			if (day < 10){
			            				d = "0"+day;
			            			}
			            			else{
			            				d = String.valueOf(day);
			            			}
			                    	String s = String.valueOf(year)+"-"+m+"-"+d;
			                    	a_dep_date.setText(s);
			                    }
			                },
			                c.get(Calendar.YEAR), // Initial year selection
			                c.get(Calendar.MONTH), // Initial month selection
			                c.get(Calendar.DAY_OF_MONTH) // Initial day selection
			            ).show();
				}
				break;
				// SendMessage validates the selections itself and returns silently when either
				// spinner has no usable row.
				case R.id.B_CDL_SEND:{
					SendMessage();
				}
				break;
				case R.id.B_CDL_CLEAR:{
					// Clear empties what the user typed: the amount and the message.
					if (a_dep_cash != null) a_dep_cash.setText("");
					if (a_dep_msg != null) a_dep_msg.setText("");
				}
				break;
			}
		}
	};
	//<------------------------------------------------------------------>
	//runnable untuk mengisi data account
	private ArrayList<AccountData> a_account_list = new ArrayList<AccountData>();
	/**
	 * Runs on the UI thread after JoinToService has filled a_account_list; it rebuilds the account
	 * spinner from the account numbers and attaches a_item_click, so selection events from then on
	 * drive the portfolio and bank requests.
	 */
	private Runnable a_update_account = new Runnable(){
		@Override
		public void run(){
			int sz = a_account_list.size();
			String[] s = new String[sz];
			for (int i = 0; i < sz; i++){                     
				s[i] = a_account_list.get(i).no;
			}

			ArrayAdapter<String> aa = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_item, s);
			aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			if (a_acc_code != null){
				a_acc_code.setAdapter(aa);
				a_acc_code.setOnItemSelectedListener(a_item_click);                        
			}
			// Shows the first account's name at once; a later selection replaces it via
			// a_item_click.
			if ((a_acc_name != null) && (sz > 0)){
				a_acc_name.setText(a_account_list.get(0).name);
			}
			// The stored account code is applied only when there is a choice to make, that is, two
			// or more accounts; an empty stored code skips the search.
			if (sz > 1){
				String acc_code = ((adMainApplication)getApplication()).acc_code;
				if (acc_code.compareToIgnoreCase("") != 0){
					for (int i = 0; i < sz; i++){
						String ac = a_account_list.get(i).no;
						if (acc_code.compareToIgnoreCase(ac) == 0){                  	
							// The loop does not stop at a match, so if several rows match, the
							// last one stays selected.
							a_acc_code.setSelection(i);
						}
					}
				}
			}
		}
	};
	//<-------------------------------------------------->
	/* On Item Selected for various Resource */
	private AdapterView.OnItemSelectedListener a_item_click = new AdapterView.OnItemSelectedListener(){
		// pos is checked against the list size because the spinner and a_account_list are separate
		// structures.
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
			//account
			if ((a_acc_name != null) && (pos < a_account_list.size())){
				a_acc_name.setText(a_account_list.get(pos).name);
				String acc_no = a_account_list.get(pos).no;
				String acc_id = a_account_list.get(pos).id;
				// The request list is [account number, account id] in that order; the same list
				// object goes to both requests.
				ArrayList<String> al = new ArrayList<String>();
				al.add(0, acc_no);
				al.add(1, acc_id);
				//portfolio-request
				a_command_handler.RequestPortfolio(al);
				//bank_info-request
				a_command_handler.RequestBankInfo(al);																
				//clear all old entry
				ClearAll();
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent){
		}
	};
	//command-handler
	private final int ID_REQUEST_PORTFOLIO = 2162689;   
	private final int ID_REQUEST_BANK_INFO = 2162690;   
	private final int ID_REQUEST_CASH_DEPOSIT = 2162738;   
	//request-id
	private final int PORTFOLIO = 9;
	/**
	 * Request type ids handed to RequestCommand on the main service.
	 */
	private final int BANK_INFO = 23;
	private final int CASH_DEPOSIT = 24;
	//request-service-id
	private adBaseActivity.MessageHandler a_message_handler = new adBaseActivity.MessageHandler();
	/**
	 * Id returned by RequestCommand for the live portfolio request; 0 means none is registered.
	 * a_binfo does the same for bank info and is also compared with the request id carried by bank
	 * info replies.
	 */
	private int a_cpos = 0;
	private int a_binfo = 0;
	//message-callback handler
	private adMessageService a_message = new adMessageService.Stub(){
		// Called by the service with a reply list; it only hands the list to the base class's
		// MessageHandler.
		@Override
		public void MessageCallback(List<String> list)throws RemoteException{
			a_message_handler.PostMessage((ArrayList<String>)list);
		}
	};	
	/*Command Handler for Forwarding the Command to Service*/
	private CommandHandler a_command_handler = new CommandHandler(); 
	/**
	 * Requests are posted to this Handler and sent from handleMessage, so callers such as
	 * a_item_click return before any service call is made.
	 */
	private class CommandHandler extends Handler{
		@Override
		public void handleMessage(Message msg){
			// Without a bound service the message is dropped; nothing retries it.
			if (GetServiceStatus() == false){
				return;
			}
			a_main_service = GetMainService();

			switch (msg.what){      			
				case ID_REQUEST_PORTFOLIO:{
					try{
						if ((a_main_service != null) && (a_main_service.GetUserLoginStatus() == true)){
							// The previous portfolio registration is removed first, so at most one
							// stays live and later replies belong to the newest account.
							if (a_cpos != 0){
								a_main_service.RemoveCommand(a_cpos);
							}	
							ArrayList<String> al = (ArrayList<String>)msg.obj;
	      					// The new id replaces the old one; BankInfo relies on the same pattern
	      					// for a_binfo to ignore replies from a previous account.
	      					a_cpos = a_main_service.RequestCommand(a_message, PORTFOLIO, al);
	      				}
					}
					catch(Exception e){
					}
				}
				break;
				case ID_REQUEST_BANK_INFO:				
					try{
						if ((a_main_service != null) && (a_main_service.GetUserLoginStatus() == true)){
							if (a_binfo != 0){
								a_main_service.RemoveCommand(a_binfo);
							}	
							ArrayList<String> al = (ArrayList<String>)msg.obj;
	      					a_binfo = a_main_service.RequestCommand(a_message, BANK_INFO, al);
	      				}
					}
					catch(Exception e){
					}
				break;
				case ID_REQUEST_CASH_DEPOSIT:				
					try{
						// Unlike the two requests above, the returned id is not stored, and
						// failure, either from no login or an exception, is reported with a toast
						// naming RECIPIENT.
						if ((a_main_service != null) && (a_main_service.GetUserLoginStatus() == true)){
							ArrayList<String> al = (ArrayList<String>)msg.obj;
	      					a_main_service.RequestCommand(a_message, CASH_DEPOSIT, al);
	      				}
						else Toast.makeText(getApplicationContext(), "Send message ("+RECIPIENT+") failed.", Toast.LENGTH_LONG).show();
					}
					catch(Exception e){
						Toast.makeText(getApplicationContext(), "Send message ("+RECIPIENT+") failed.", Toast.LENGTH_LONG).show();
					}
				break;
				default:
					super.handleMessage(msg);
				break;
			}
		}
		/**
		 * These three helpers wrap a list in a Message with the matching what code and queue it on
		 * this handler.
		 */
		public void RequestPortfolio(ArrayList<String> al){
			sendMessage(obtainMessage(ID_REQUEST_PORTFOLIO, al));
		}
		public void RequestBankInfo(ArrayList<String> al){
			sendMessage(obtainMessage(ID_REQUEST_BANK_INFO, al));
		}
		public void RequestCashDeposit(ArrayList<String> al){
			sendMessage(obtainMessage(ID_REQUEST_CASH_DEPOSIT, al));
		}
	}
	//<------------------------------------------------------------------>
	//focus-changed
	private View.OnFocusChangeListener a_focus = new View.OnFocusChangeListener(){
		// Keeps the amount field ungrouped while it is edited and grouped while it is not.
		@Override
		public void onFocusChange(View v, boolean hasFocus){
			if (v == a_dep_cash){
				String s = a_dep_cash.getText().toString().trim().replaceAll(",", "");
				// On focus, the comma-stripped text is written back and fully selected so typing
				// replaces it; on blur, DigitGrouping regroups it with no decimals.
				if (hasFocus == true){
					a_dep_cash.setText(s);
					a_dep_cash.setSelection(0, s.length());
				}
				else{
					a_dep_cash.setText(adGlobal.format_text.DigitGrouping(s, 0, false, false));
				}
			}
		}
	};
	//<------------------------------------------------------------>
	final class AccountData{
		/**
		 * Filled from GetAccountList positions 0 to 3 in the order number, type, name, id; each
		 * value is trimmed.
		 */
		String no;
		String name;
		String type;	
		String id;	
	}
	//<------------------------------------------------------------>
	private ArrayList<String> a_bilist = new ArrayList<String>();
	//message recipient
	private final String RECIPIENT = "FINANCE-1371";    
	/**
	 * Letter header and footer wrapped around the field lines that SendMessage builds.
	 */
	private String DEPOSIT_HEADER = "Kepada:\nBagian Finance Contoh (Deposit)\nDi tempat.\n\nDengan Hormat,\n\nDengan ini kami ingin menginformasikan deposit dana dengan data sebagai berikut:\n";
	private String DEPOSIT_FOOTER = "\nDemikian informasi kami.\n\nAtas perhatian dan kerjasamanya kami ucapkan terima kasih.";

	/*thread to join to running service*/
	private class JoinToService extends Thread{
		/**
		 * Polls once a second for a bound service and leaves at once if the application's
		 * exit_flag is set.
		 */
		@Override
		public void run(){
			int count = 0;
			while (GetServiceStatus() == false){
				if (((adMainApplication)getApplication()).exit_flag == true){
					return;
				}
				// The check runs before each sleep, so the loop gives up after 121 sleeps, about
				// two minutes; execution then falls through to GetMainService, which may return
				// null.
				if (count > 120){
					break;
				}
				try{
					Thread.sleep(1000);
					count++;
					// Every twentieth second the service start is retried, at counts 20, 40 … 120,
					// six times in all.
					if ((count % 20) == 0){
						new StartService(true).start();
					}
				}
				catch(Exception e){
				}
			}
			// Reached both when the service became available and after a timeout, hence the null
			// check.
			a_main_service = GetMainService();
			if (a_main_service != null){
				try{
					// Accounts are loaded only when the PIN status is true; otherwise the spinner
					// stays empty and no requests are sent.
					if (a_main_service.GetUserPinStatus() == true){
						//get-list of account
						int total = a_main_service.GetTotalUserAccount();
						ArrayList<String> al = new ArrayList<String>();
						final ArrayList<AccountData> list = new ArrayList<AccountData>();
						for (int i = 0; i < total; i++){
							al.clear();
							al = (ArrayList<String>)a_main_service.GetAccountList(i);
							AccountData ac = new AccountData();
							// Any missing field or remote error aborts the whole load in the catch
							// below, and no partial list is shown.
							ac.no = al.get(0).toString().trim();
							ac.type = al.get(1).toString().trim();
							ac.name = al.get(2).toString().trim();
							ac.id = al.get(3).toString().trim();
							list.add(ac);
						}
						// The list is collected on this thread; it is copied in and the spinner
						// built on the UI thread.
						runOnUiThread(new Runnable(){
							@Override
							public void run(){
								a_account_list.clear();
								a_account_list.addAll(list);
								a_update_account.run();
							}
						});
					}//end-pin
				}
				catch (Exception e){
				}
			}//end-service
		}
	}
	/*ON-Create Event, main-routine*/	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cash_deposit_layout);
		//acc-spinner
		a_acc_name = (TextView)findViewById(R.id.TV_CDL_ACC_NAME);
		a_acc_code = (Spinner)findViewById(R.id.S_CDL_ACC_CODE);
		a_acc_bank = (Spinner)findViewById(R.id.S_CDL_BANK);		
		//today's
		Calendar c = Calendar.getInstance();
		// Calendar months are zero-based, hence the +1 before padding below 10.
		int m = c.get(Calendar.MONTH) + 1;
		int d = c.get(Calendar.DAY_OF_MONTH);
		String sm = "";
		if (m < 10){
			sm = "0"+m;
		}
		else{
			sm = String.valueOf(m);
		}
		String sd = "";
		if (d < 10){
			sd = "0"+d;
		}
		else{
			sd = String.valueOf(d);
		}
		// Zero-padded so it matches the format the date picker writes into the deposit date.
		a_date = String.valueOf(c.get(Calendar.YEAR))+"-"+sm+"-"+sd;
		//fill-it
		a_t0_date = (TextView)findViewById(R.id.TV_CDL_DATE_T0);
		if (a_t0_date != null){
			a_t0_date.setText(a_date);
		}
        a_t1_date = (TextView)findViewById(R.id.TV_CDL_DATE_T1);
		if (a_t1_date != null){
			a_t1_date.setText(a_date);
		}
        a_t2_date = (TextView)findViewById(R.id.TV_CDL_DATE_T2);
		if (a_t2_date != null){
			a_t2_date.setText(a_date);
		}
        a_t3_date = (TextView)findViewById(R.id.TV_CDL_DATE_T3);
		if (a_t3_date != null){
			a_t3_date.setText(a_date);
		}           
        // The settlement dates start as today and are overwritten by PortfolioCash once a reply
        // arrives.
        a_dep_date = (TextView)findViewById(R.id.TV_CDL_DEPOSIT_DATE);
		if (a_dep_date != null){
			a_dep_date.setText(a_date);
			// Tapping the deposit date opens the date picker through a_click.
			a_dep_date.setOnClickListener(a_click);
		}
        a_t0_cash = (TextView)findViewById(R.id.TV_CDL_CASH_T0);
        a_t1_cash = (TextView)findViewById(R.id.TV_CDL_CASH_T1);
        a_t2_cash = (TextView)findViewById(R.id.TV_CDL_CASH_T2);
        a_t3_cash = (TextView)findViewById(R.id.TV_CDL_CASH_T3);
        a_dep_cash = (EditText)findViewById(R.id.ET_CDL_DEPOSIT_CASH);
        // The focus listener handles grouping; without it the raw typed digits would remain.
        if (a_dep_cash != null){
        	a_dep_cash.setOnFocusChangeListener(a_focus);
        }
        a_dep_msg = (EditText)findViewById(R.id.ET_CDL_DEPOSIT_MESSAGE);
        Button btn = (Button)findViewById(R.id.B_CDL_SEND);
        if (btn != null){
        	btn.setOnClickListener(a_click);
        }
        btn = (Button)findViewById(R.id.B_CDL_CLEAR);
        if (btn != null){
        	btn.setOnClickListener(a_click);
        }
        //init-instance
        Init();
	}
	/**
	 * Starts the service if it is not already running; JoinToService in onStart then waits for it
	 * to become available.
	 */
	private void Init(){
		if (GetServiceStatus() == false){
			new StartService(true).start();
		}
		SaveAct(this, 35651633);
	}
	
	@Override
	public void onStart(){
		// A new JoinToService is started on every onStart, so returning to this screen reloads the
		// account list.
		super.onStart();
		//get running service
		new JoinToService().start();
	}
	
	@Override
	public void onStop(){
		// Unregisters both live requests so the service stops calling back while the screen is
		// hidden; the deposit request is not tracked and so is not removed.
		try{
			if (a_cpos != 0){
				a_main_service.RemoveCommand(a_cpos);
			}
			if (a_binfo != 0){
				a_main_service.RemoveCommand(a_binfo);
			}
		}
		catch(RemoteException e){
		}
		super.onStop();
	}
	
	/**
	 * Blanks everything tied to the previous account: settlement dates become "-", amounts and
	 * inputs empty, the deposit date back to today, and the bank list emptied.
	 */
	private void ClearAll(){
		if (a_t0_date != null){
			a_t0_date.setText("-");
		}
		if (a_t0_cash != null){
			a_t0_cash.setText("");	
		}
		if (a_t1_date != null){
			a_t1_date.setText("-");
		}
		if (a_t1_cash != null){
			a_t1_cash.setText("");
		}
		if (a_t2_date != null){
			a_t2_date.setText("-");
		}
		if (a_t2_cash != null){
			a_t2_cash.setText("");
		}
		if (a_t3_date != null){
			a_t3_date.setText("-");
		}
		if (a_t3_cash != null){
			a_t3_cash.setText("");		
		}				
		if (a_dep_date != null){
			a_dep_date.setText(a_date);
		}			
		if (a_dep_cash != null){
			a_dep_cash.setText("");
		}			
		if (a_dep_msg != null){
			a_dep_msg.setText("");
		}
		a_bilist.clear();	
		// The bank spinner's adapter holds this list: it is told, or its next layout asks for a
		// row that is gone.
		if ((a_acc_bank != null) && (a_acc_bank.getAdapter() != null)){
			((ArrayAdapter<?>)a_acc_bank.getAdapter()).notifyDataSetChanged();
		}
	}
	
	@Override
	protected void BroadcastMessage(ArrayList<String> al){
		// The first character of the first field selects the reply kind: 'e' for portfolio cash
		// and 'T' for bank info; other kinds are ignored.
		if (al.size() >= 1){
			char cmd = al.get(0).charAt(0);
			switch (cmd){
				case 'e':{		//portfolio cash data							
        			PortfolioCash(al);        								
				}
				break;
				case 'T':{		//bank info data
					BankInfo(al);
				}
				break;
			}
		}
	}

	//e
	private void PortfolioCash(ArrayList<String> al){
		// Shorter records are ignored entirely and the rows keep their previous contents.
		if (al.size() >= adPortfolioCashRecord.LENGTH){
			long ct0 = 0;
			long ct1 = 0;
			long ct2 = 0;
			long ct3 = 0;
			boolean valid = false;
			//calculate
			try{
				// Each value is parsed as a double and then cast to long, dropping any fraction,
				// so "1500.75" counts as 1500.
				long cih = (long)Double.parseDouble(al.get(adPortfolioCashRecord.CASH_IN_HAND));
				ct0 = (long)Double.parseDouble(al.get(adPortfolioCashRecord.CASH_UNSETTLED_VALUE_T0)) + cih;
				// Each day carries the previous day's balance forward and is capped at zero, so
				// only a negative running balance shows. Example: cash in hand 1,000,000 plus T0
				// unsettled −1,500,000 gives −500,000; T1 of +200,000 gives −300,000; T2 of
				// +400,000 gives 100,000, shown as 0.
				if (ct0 > 0){
					ct0 = 0;
				}
				ct1 = (long)Double.parseDouble(al.get(adPortfolioCashRecord.CASH_UNSETTLED_VALUE_T1)) + ct0;
				if (ct1 > 0){
					ct1 = 0;
				}
				ct2 = (long)Double.parseDouble(al.get(adPortfolioCashRecord.CASH_UNSETTLED_VALUE_T2)) + ct1;
				if (ct2 > 0){
					ct2 = 0;
				}
				// T3 takes sell done minus buy done added to the capped T2 value, and is capped at
				// zero the same way.
				ct3 = ((long)Double.parseDouble(al.get(adPortfolioCashRecord.SELL_DONE)) - (long)Double.parseDouble(al.get(adPortfolioCashRecord.BUY_DONE))) + ct2;
				if (ct3 > 0){
					ct3 = 0;
				}
				// Reached only when every value parsed; otherwise all four cash cells show "-",
				// even if some totals were computed before the failure.
				valid = true;
			}
			catch (Exception e){
			}
			//a-t-0
			String s = al.get(adPortfolioCashRecord.CASH_UNSETTLED_DATE_T0);
			if (a_t0_date != null){
				// An empty date from the service is shown as "-", and any other value is shown as
				// sent.
				if ((s != null) &&  (s.compareToIgnoreCase("") == 0)){
					a_t0_date.setText("-");
				}
				else{
					a_t0_date.setText(s);
				}
			}
			if (a_t0_cash != null){
				s = Long.toString(ct0);
				a_t0_cash.setText(valid ? adGlobal.format_text.DigitGrouping(s, 0, false, false) : "-");
			}
			//a-t-1
			s = al.get(adPortfolioCashRecord.CASH_UNSETTLED_DATE_T1);
			if (a_t1_date != null){
				if ((s != null) && (s.compareToIgnoreCase("") == 0)){
					a_t1_date.setText("-");
				}
				else{
					a_t1_date.setText(s);
				}
			}
			if (a_t1_cash != null){
				s = Long.toString(ct1);
				a_t1_cash.setText(valid ? adGlobal.format_text.DigitGrouping(s, 0, false, false) : "-");
			}
			//a-t-2
			s = al.get(adPortfolioCashRecord.CASH_UNSETTLED_DATE_T2);
			if (a_t2_date != null){
				if ((s != null) && (s.compareToIgnoreCase("") == 0)){
					a_t2_date.setText("-");
				}
				else{
					a_t2_date.setText(s);
				}
			}
			if (a_t2_cash != null){
				s = Long.toString(ct2);
				a_t2_cash.setText(valid ? adGlobal.format_text.DigitGrouping(s, 0, false, false) : "-");
			}
			//a-t-3
			if (a_t3_date != null){
				// The record carries no T3 date, so this cell always shows "-".
				a_t3_date.setText("-");
			}
			if (a_t3_cash != null){
				s = Long.toString(ct3);
				a_t3_cash.setText(valid ? adGlobal.format_text.DigitGrouping(s, 0, false, false) : "-");
			}
		}
	}
	
	//T
	private void BankInfo(ArrayList<String> al){
		// Four fields are needed before the sub-commands and request id can be read.
		if (al.size() >= 4){
			char sc0 = al.get(adBankInfoRecord.SUB_CMD_0).charAt(0);
			char sc1 = al.get(adBankInfoRecord.SUB_CMD_1).charAt(0);                    
			String rid = al.get(adBankInfoRecord.REQ_ID).trim();

			// Only Q/B replies whose request id equals the current a_binfo are used; replies to an
			// older account's request are dropped.
			if ((sc0 == 'Q') && (sc1 == 'B') && (rid.compareToIgnoreCase(String.valueOf(a_binfo)) == 0)){
				// A reply shorter than a full record marks the end of the list: the spinner
				// adapter is built over a_bilist itself, so ClearAll later empties the same list
				// and notifies this adapter.
				if (al.size() < adBankInfoRecord.LENGTH){
					//bank_list
					ArrayAdapter<String> aa = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_item, a_bilist);
					aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					if (a_acc_bank != null){
						a_acc_bank.setAdapter(aa);
					}
				}
				else{
					//data
					String s = al.get(adBankInfoRecord.BANK_NAME).trim() + ";" + al.get(adBankInfoRecord.BANK_BRANCH) + ";" + al.get(adBankInfoRecord.BANK_ACCOUNT_NO) + ";" + al.get(adBankInfoRecord.BANK_ACCOUNT_NAME);
					// Each bank entry becomes one spinner row of name;branch;account
					// number;account name, and only the name is trimmed.
					a_bilist.add(s);                            					
				}
			}                    
		}
	}
	
	/**
	 * Reads the current selections, formats the letter and asks for confirmation; the request is
	 * queued only when the user answers Yes.
	 */
	private void SendMessage(){
		String acc_name = a_acc_name.getText().toString().trim();
		int apos = a_acc_code.getSelectedItemPosition();
		int bpos = a_acc_bank.getSelectedItemPosition();
		// Both spinners must point at a real row; an unloaded account list or bank list makes the
		// send do nothing.
		if ((apos < 0) || (apos >= a_account_list.size()) || (bpos < 0) || (bpos >= a_bilist.size())){
			return;
		}
		String acc_code = a_account_list.get(apos).no;
		String bank_info = a_bilist.get(bpos);
		String nominal = a_dep_cash.getText().toString();
		String date = a_dep_date.getText().toString();
		String message = a_dep_msg.getText().toString();
		//body-message
		String buffer = DEPOSIT_HEADER+"\n";
		//format-nominal
		String s = nominal.replaceAll(",", "");
		// Commas are stripped and the amount regrouped, so the letter shows the grouped form
		// whether or not the field last lost focus.
		nominal = adGlobal.format_text.DigitGrouping(s, 0, false, false);
		//build
		buffer += "Trading Account\t\t: "+acc_name+"("+acc_code+")\n";
		buffer += "Bank\t\t\t: "+bank_info+"\n";
		buffer += "Nominal\t\t\t: " + nominal +"\n";
		buffer += "Tanggal Deposit Dana\t: " + date + "\n";
		buffer += "Pesan Transfer\t\t: " + message + "\n";
		buffer += DEPOSIT_FOOTER;
		// After formatting, carriage return, newline and '|' in the body are replaced by the
		// characters 17, 18 and 19 respectively.
		buffer = buffer.replace('\r', (char)17);
		buffer = buffer.replace('\n', (char)18);
		buffer = buffer.replace('|', (char)19);
		//Now get-id
		String sb = buffer;
		String uid="";
		try{
			// A null login id from the service ends the send; a null service or an exception
			// leaves uid as the empty string and the send continues.
			if (a_main_service != null){
				uid = a_main_service.GetLoginId();
				if (uid == null){
					return;
				}
			}
		}
		catch(Exception e){
		}
		//command
		final String uid2 = uid;
		final String ac = acc_code;
		// The amount field of the request carries the ungrouped digits, while the letter body
		// keeps the grouped form.
		final String val = nominal.replace(",", "");
		final String bank = bank_info;
		final String dt = date;
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
  		adb.setMessage("Send message ("+RECIPIENT+")?");
  		adb.setCancelable(false);
  		adb.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
				@Override
			    public void onClick(DialogInterface dialog, int id) {
					// The request list has eight positions: recipient, subject, body, login id,
					// account number, amount, bank row and deposit date.
					ArrayList<String> al = new ArrayList<String>();
					al.add(0, RECIPIENT);
					al.add(1, "Konfirmasi Pengiriman Dana. [ANDROID]");
					al.add(2, sb);
					al.add(3, uid2);
					al.add(4, ac);
					al.add(5, val);
					al.add(6, bank);
					al.add(7, dt);
					a_command_handler.RequestCashDeposit(al);
					// The screen closes right after queueing; the toast in CommandHandler is the
					// only failure feedback.
					finish();
				}      	
			});
		adb.setNegativeButton("No", new DialogInterface.OnClickListener(){
				@Override
			    public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
  		AlertDialog ad = adb.create();
		ad.show();
	}
}
