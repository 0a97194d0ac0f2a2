/*
 * Shows a cash deposit form for the user's trading accounts and sends the filled-in deposit notice
 * to a remote service. A background thread waits for the service, loads the account list and fills
 * the account spinner on the UI thread. Picking an account posts portfolio and bank-info requests
 * through a main-looper handler. Replies come back through a binder callback and are dispatched by
 * their first character to fill the settlement rows and the bank spinner. Sending builds a
 * formatted letter and, after a yes/no confirmation, posts it as a cash deposit command.
 */
package ipot.android.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class adCashDepositFragment extends adBaseFragment
{
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout is inflated without a parent, so its root layout parameters are not taken
		// from the container.
		View v = LayoutInflater.from(getActivity()).
    			inflate(R.layout.cash_deposit_layout, null);
		
		// init dialog component
		a_acc_name = (TextView)v.findViewById(R.id.TV_CDL_ACC_NAME);
		a_acc_code = (Spinner)v.findViewById(R.id.S_CDL_ACC_CODE);
		a_acc_bank = (Spinner)v.findViewById(R.id.S_CDL_BANK);
		
		// init date
		Calendar c = Calendar.getInstance();
		// Calendar months count from zero, so index 2 becomes 3. Month and day are padded to two
		// digits, giving a year-MM-dd string such as one ending in "-03-07".
		int m = c.get(Calendar.MONTH)+1;
		int d = c.get(Calendar.DAY_OF_MONTH);
		
		String sm = "";
		if(m < 10) { sm = "0"+m; } else { sm = String.valueOf(m); }
		String sd = "";
		if(d < 10) { sd = "0"+d; } else { sd = String.valueOf(d); }

		// The same string is kept in a_date so ClearAll can reset the deposit date to today.
		a_date = c.get(Calendar.YEAR)+"-"+sm+"-"+sd;
		String dt = a_date;
		
		a_t0_date = (TextView)v.findViewById(R.id.TV_CDL_DATE_T0);
		if(a_t0_date != null) {
			a_t0_date.setText(dt);
		}
		a_t1_date = (TextView)v.findViewById(R.id.TV_CDL_DATE_T1);
		if(a_t1_date != null) {
			a_t1_date.setText(dt);
		}
		a_t2_date = (TextView)v.findViewById(R.id.TV_CDL_DATE_T2);
		if(a_t2_date != null) {
			a_t2_date.setText(dt);
		}
		a_t3_date = (TextView)v.findViewById(R.id.TV_CDL_DATE_T3);
		if(a_t3_date != null) {
			a_t3_date.setText(dt);
		}
		a_dep_date = (TextView)v.findViewById(R.id.TV_CDL_DEPOSIT_DATE);
		if(a_dep_date != null) {
			a_dep_date.setText(dt);
			// Tapping the deposit date opens a picker through the shared click listener instead of
			// allowing free text.
			a_dep_date.setOnClickListener(a_click);
		}
		
		// init component only
		a_t0_cash = (TextView)v.findViewById(R.id.TV_CDL_CASH_T0);
		a_t1_cash = (TextView)v.findViewById(R.id.TV_CDL_CASH_T1);
		a_t2_cash = (TextView)v.findViewById(R.id.TV_CDL_CASH_T2);
		a_t3_cash = (TextView)v.findViewById(R.id.TV_CDL_CASH_T3);
		
		a_dep_cash = (EditText)v.findViewById(R.id.ET_CDL_DEPOSIT_CASH);
		if(a_dep_cash != null) {
			// The focus listener toggles the amount between raw digits while editing and grouped
			// digits when not.
			a_dep_cash.setOnFocusChangeListener(a_focus);
		}
		
		a_dep_msg = (EditText)v.findViewById(R.id.ET_CDL_DEPOSIT_MESSAGE);
		
		// init button
		Button btn;
		btn = (Button)v.findViewById(R.id.B_CDL_SEND);
		if(btn != null) { btn.setOnClickListener(a_click); }

		btn = (Button)v.findViewById(R.id.B_CDL_CLEAR);
		if(btn != null) { btn.setOnClickListener(a_click); }
		
		return v;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// join to service
		new JoinToService().start();
	}
	
    @Override
    public void onStop()
    {
        // remove command
    	try
    	{
    		// Cancels the portfolio and bank-info requests whose ids the handler stored. A zero id
    		// means nothing was requested, and a RemoteException is ignored so super.onStop still
    		// runs.
    		if(a_cpos != 0) { a_main_service.RemoveCommand(a_cpos); }
    		if(a_binfo != 0) { a_main_service.RemoveCommand(a_binfo); }

    	} catch(RemoteException e) { }
        
        super.onStop();
    }
	

	/**
	 * One listener serves the date field and both buttons, branching on the view id. The clear
	 * button's case takes no action.
	 */
	private OnClickListener a_click = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
			case R.id.TV_CDL_DEPOSIT_DATE:
				Calendar c = Calendar.getInstance();
				
				DatePickerDialog dp_dialog = new DatePickerDialog(getActivity(),
						new DatePickerDialog.OnDateSetListener()
						{
							// call back
							@Override
							public void onDateSet(DatePicker view, int year, int month, int day)
							{
								String m = "";
								// The picker's month is zero-based too, so month < 9 means the
								// shown month is below 10 and needs a leading zero.
								if(month < 9) { m = "0"+(month+1); } else { m = String.valueOf(month+1); }
								String d = "";
								if(day < 10) { d = "0"+day; } else { d = String.valueOf(day); }
								
								String s = year+"-"+m+"-"+d;
								a_dep_date.setText(s);
							}
						},
						c.get(Calendar.YEAR),
						c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH));
				
				dp_dialog.show();
				break;
				
			case R.id.B_CDL_SEND:
				SendMessage();
				break;
				
			case R.id.B_CDL_CLEAR:
				break;
				
				
			}
		}
	};
	
	/**
	 * Holds one account as read from the service: no is shown in the spinner and sent in requests,
	 * id is sent alongside it, and name fills the label.
	 */
	final class AccountData
	{
		String id;
		String name;
		String no;
		String type;
	}
	/**
	 * Filled by JoinToService on a background thread and read on the UI thread, with the spinner
	 * positions matching list indexes.
	 */
	private ArrayList<AccountData> a_account_list = new ArrayList<AccountData>();
	
	/**
	 * Runs on the UI thread once the account list is loaded.
	 */
	private Runnable a_update_account = new Runnable()
	{
		public void run()
		{
			// The spinner shows only account numbers, so a spinner position maps straight to an
			// index in a_account_list.
			int sz = a_account_list.size();
			String s[] = new String[sz];
			int i;
			for(i=0; i<sz; i++)
			{
				s[i] = a_account_list.get(i).no;
			}
			
			ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, s);
			aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// assign adapter
			if(a_acc_code != null) {
				a_acc_code.setAdapter(aa);
				
				// set listener for item click
				a_acc_code.setOnItemSelectedListener(a_item_click);
			}

			// The label starts with the first account's name, matching the spinner's default first
			// position.
			if(a_acc_name != null && sz > 0)
			{
				a_acc_name.setText(a_account_list.get(0).name);
			}
			
	   		// select the account stored in the application
    		if(sz > 1)
    		{
    			// With more than one account, the account saved in the application is preselected.
    			// An empty saved code leaves position 0 selected.
    			String acc_code = ((adMainApplication)getActivity().getApplication()).acc_code;
    			if(acc_code.compareToIgnoreCase("") != 0)
    			{
    				for(i=0; i<sz; i++)
    				{
    					String ac = a_account_list.get(i).no;
    					
    					if(acc_code.compareToIgnoreCase(ac) == 0)
    					{
    						// The match is case-insensitive. If several entries match, the last
    						// one found is the one left selected.
    						a_acc_code.setSelection(i);
    					}
    				}
    			}
    		}
		}
	};
	private OnItemSelectedListener a_item_click = new OnItemSelectedListener()
	{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// The size check ignores positions with no loaded account behind them.
			if(a_acc_name != null && position < a_account_list.size())
			{
				a_acc_name.setText(a_account_list.get(position).name);

				String acc_no = a_account_list.get(position).no;
				String acc_id = a_account_list.get(position).id;
				ArrayList<String> al = new ArrayList<String>();
				// Both requests take the same two-item list: account number at index 0 and account
				// id at index 1.
				al.add(0, acc_no);
				al.add(1, acc_id);
				a_command_handler.RequestPortfolio(al);
				a_command_handler.RequestBankInfo(al);
				
				// The handler uses the main looper, so the two requests are only queued here.
				// ClearAll runs before they are handled and empties a_bilist before new bank rows
				// can arrive.
				ClearAll();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	};
	
	/**
	 * Handler message codes, used only inside CommandHandler. They are distinct from the service
	 * command codes below.
	 */
	private final int ID_REQUEST_PORTFOLIO = (0x21<<16)+1;
	private final int ID_REQUEST_BANK_INFO = (0x21<<16)+2;
	private final int ID_REQUEST_CASH_DEPOSIT = (0x21<<16)+50;

	/**
	 * Command codes passed to the service's RequestCommand.
	 */
	private final int PORTFOLIO = 9;
	private final int BANK_INFO = 23;
	private final int CASH_DEPOSIT = 24;
	
	// message handler
	@SuppressLint("HandlerLeak")
	private class CommandHandler extends Handler
	{
		
		public CommandHandler(Looper looper)
		{
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
        	// When the service is not ready, the message is dropped with no retry.
        	if(((adBaseActivity)getActivity()).GetServiceStatus())
        	{
				// Refreshes the cached service reference on every message, because the activity
				// may have rebound it.
				a_main_service = ((adBaseActivity)getActivity()).GetMainService();
				
        		int id = msg.what;
        		switch(id)
        		{
        		case ID_REQUEST_PORTFOLIO:
        			try
        			{
        				if(a_main_service != null && a_main_service.GetUserLoginStatus())
        				{
        	        		// Only one portfolio request is kept open: the previous one is removed
        	        		// before a new one is made.
        	        		if(a_cpos != 0) { a_main_service.RemoveCommand(a_cpos); }
        	        		
        					@SuppressWarnings("unchecked")
							ArrayList<String> al = (ArrayList<String>)msg.obj;
        					// The returned id is stored so onStop can remove the request later.
        					a_cpos = a_main_service.RequestCommand(a_message, PORTFOLIO, al);
        				}
        			} catch(Exception e) { }
        			break;
        			
        		case ID_REQUEST_BANK_INFO:
        			try
        			{
        				if(a_main_service != null && a_main_service.GetUserLoginStatus())
        				{
        	        		if(a_binfo != 0) { a_main_service.RemoveCommand(a_binfo); }
        	        		
        					@SuppressWarnings("unchecked")
							ArrayList<String> al = (ArrayList<String>)msg.obj;
	        		        // a_binfo also serves as the request id that BankInfo compares
	        		        // against, so replies to older bank requests are ignored.
	        		        a_binfo = a_main_service.RequestCommand(a_message, BANK_INFO, al);
        				}
        			} catch(Exception e) { }
        			break;
        			
        		case ID_REQUEST_CASH_DEPOSIT:
        			try
        			{
        				if(a_main_service != null && a_main_service.GetUserLoginStatus())
        				{
        					@SuppressWarnings("unchecked")
							ArrayList<String> al = (ArrayList<String>)msg.obj;
        					// The deposit command's id is not stored, so onStop does not remove
        					// it.
        					a_main_service.RequestCommand(a_message, CASH_DEPOSIT, al);
        				}
        			} catch(Exception e) { }
        			break;
        			
        		default:
        			super.handleMessage(msg);
        			break;
        		}
        	}
		}
		
		// external method
		public void RequestPortfolio(ArrayList<String> al)
		{
			// obtainMessage carries the list in msg.obj, where handleMessage reads it back.
			this.sendMessage(this.obtainMessage(ID_REQUEST_PORTFOLIO, al));
		}
		
		public void RequestBankInfo(ArrayList<String> al)
		{
			this.sendMessage(this.obtainMessage(ID_REQUEST_BANK_INFO, al));
		}
		
		public void RequestCashDeposit(ArrayList<String> al)
		{
			this.sendMessage(this.obtainMessage(ID_REQUEST_CASH_DEPOSIT, al));
		}
		
	}

	// join to service
	private class JoinToService extends Thread
	{
		public void run()
		{
			// wait until service is ready
			int count = 0;
			// Polls once a second. Once count passes 120 the loop stops waiting and goes on, so a
			// service that never becomes ready still falls through to the null check below.
			while(!((adBaseActivity)getActivity()).GetServiceStatus())
			{
            	// check exit flag
            	if(((adMainApplication)getActivity().getApplication()).exit_flag)
             	{
             		return; // exiting application
             	}

				// timeout
            	if(count > 120)
            	{
            		// On timeout it still tries to get the service. A null service skips loading.
            		break;
            	}

            	// sleep
            	try
           		{
            		sleep(1000);
            		count++;
            	} catch(Exception e) { }
			}
				
			// join to service
			a_main_service = ((adBaseActivity)getActivity()).GetMainService();
			if(a_main_service != null)
			{
				try
				{
					// Accounts are loaded only when the PIN status is true. Otherwise the spinner
					// stays empty.
					if(a_main_service.GetUserPinStatus())
					{
						// get account list
						int total = a_main_service.GetTotalUserAccount();
						ArrayList<String> al = new ArrayList<String>();
						AccountData ac;
						
						// The list is rebuilt from scratch, so repeated starts do not duplicate
						// accounts. runOnUiThread then hands the finished list to
						// a_update_account.
						a_account_list.clear();
						for(int i=0; i<total; i++)
						{
							al.clear();
							al = (ArrayList<String>)a_main_service.GetAccountList(i);
							ac = new AccountData();
							// Each account row lists number, type, name and id at positions 0 to
							// 3.
							ac.no = al.get(0).toString().trim();
							ac.type = al.get(1).toString().trim();
							ac.name = al.get(2).toString().trim();
							ac.id = al.get(3).toString().trim();
							a_account_list.add(ac);
						}

						// update gui
						getActivity().runOnUiThread(a_update_account);
					}
	    		} catch(Exception e) { }
			}
		}
	};
	
	// message
	private MessageHandler a_message_handler = new MessageHandler(Looper.getMainLooper());
	/**
	 * Ids of the open portfolio and bank-info requests. Zero means none is open.
	 */
	private int a_cpos = 0;
	private int a_binfo = 0;
	private adMessageService.Stub a_message = new adMessageService.Stub()
	{
		public void MessageCallback(List<String> msg) throws RemoteException
		{
			// The callback arrives on a binder thread, so the data is handed to a handler built on
			// the main looper rather than touching views here.
			a_message_handler.PostMessage((ArrayList<String>)msg);
		}
	};
	
	@Override
	protected void BroadcastMessage(ArrayList<String> msg)
	{
		// An empty message is skipped. Otherwise the first character of field 0 selects the record
		// type, and other types are ignored.
		if(msg.size() < 1)
		{
			return;
		}
		
		// check data type
		switch(msg.get(0).charAt(0))
		{
		case 'T': // bank info
			BankInfo(msg);
			break;
			
		case 'e': // portfolio cash
			PortfolioCash(msg);
			break;
		}
	}
	
	private CommandHandler a_command_handler = new CommandHandler(Looper.getMainLooper());

	private void PortfolioCash(ArrayList<String> msg)
	{
		// Records shorter than the expected layout are dropped before any field is read.
		if(msg.size() < adPortfolioCashRecord.LENGTH)
		{
			return;
		}
		
		// The row values are running balances that start at cash in hand and are capped at 0, so
		// only shortfalls show. Example: cash 1000 with T0 -3000 gives -2000, then T1 +500 gives
		// -1500, then T2 +2000 gives 500, which is capped to 0.
		long cih = 0;
		long ct0 = 0, ct1 = 0, ct2 = 0, ct3 = 0;
		try
		{
			cih = (long)(Double.parseDouble(msg.get(adPortfolioCashRecord.CASH_IN_HAND)));
			ct0 = (long)(Double.parseDouble(msg.get(adPortfolioCashRecord.CASH_UNSETTLED_VALUE_T0))) + cih;
			// Each cap is applied before the next day is added, so a surplus on one day never
			// offsets a later day's shortfall.
			if(ct0 > 0) {
				ct0 = 0;
			}
			ct1 = (long)(Double.parseDouble(msg.get(adPortfolioCashRecord.CASH_UNSETTLED_VALUE_T1))) + ct0;
			if(ct1 > 0) {
				ct1 = 0;
			}
			ct2 = (long)(Double.parseDouble(msg.get(adPortfolioCashRecord.CASH_UNSETTLED_VALUE_T2))) + ct1;
			if(ct2 > 0) {
				ct2 = 0;
			}
			// The T+3 row uses completed sells minus completed buys, added to the capped T+2
			// balance.
			ct3 = (long)(Double.parseDouble(msg.get(adPortfolioCashRecord.SELL_DONE))) -
					(long)(Double.parseDouble(msg.get(adPortfolioCashRecord.BUY_DONE))) + ct2;
			if(ct3 > 0) {
				ct3 = 0;
			}
		} catch(Exception e) { }

		// t +0
		String s = msg.get(adPortfolioCashRecord.CASH_UNSETTLED_DATE_T0);
		if(a_t0_date != null) {
			// An empty date string is shown as "-".
			if(s != null && s.compareToIgnoreCase("") == 0) {
				a_t0_date.setText("-");
			} else {
				a_t0_date.setText(s);
			}
		}
		if(a_t0_cash != null) {
			s = Long.toString(ct0);
			a_t0_cash.setText(adGlobal.format_text.DigitGrouping(s, 0, false, false));
		}
		
		// t +1
		s = msg.get(adPortfolioCashRecord.CASH_UNSETTLED_DATE_T1);
		if(a_t1_date != null) {
			if(s != null && s.compareToIgnoreCase("") == 0) {
				a_t1_date.setText("-");
			} else {
				a_t1_date.setText(s);
			}
		}
		if(a_t1_cash != null) {
			s = Long.toString(ct1);
			a_t1_cash.setText(adGlobal.format_text.DigitGrouping(s, 0, false, false));
		}
		
		// t +2
		s = msg.get(adPortfolioCashRecord.CASH_UNSETTLED_DATE_T2);
		if(a_t2_date != null) {
			if(s != null && s.compareToIgnoreCase("") == 0) {
				a_t2_date.setText("-");
			} else {
				a_t2_date.setText(s);
			}
		}
		if(a_t2_cash != null) {
			s = Long.toString(ct2);
			a_t2_cash.setText(adGlobal.format_text.DigitGrouping(s, 0, false, false));
		}
		
		// t +3
		if(a_t3_date != null) {
			// The record has no T+3 date, so that row always shows "-".
			a_t3_date.setText("-");
		}
		if(a_t3_cash != null) {
			s = Long.toString(ct3);
			a_t3_cash.setText(adGlobal.format_text.DigitGrouping(s, 0, false, false));
		}
		
		return;
	}
	
	private void BankInfo(ArrayList<String> msg)
	{
		// Checks that the sub-command and request-id fields exist before they are read.
		if(msg.size() < 4)
		{
			return;
		}
		
		char sc0 = msg.get(adBankInfoRecord.SUB_CMD_0).charAt(0);
		char sc1 = msg.get(adBankInfoRecord.SUB_CMD_1).charAt(0);
		String rid = msg.get(adBankInfoRecord.REQ_ID).trim();
		
		if(sc0 != 'Q')
		{
			return;
		}

		if(sc1 != 'B')
		{
			return;
		}
		
		// Rows whose request id differs from the current a_binfo belong to an older request and
		// are dropped.
		if(rid.compareToIgnoreCase(String.valueOf(a_binfo)) != 0)
		{
			return;
		}
		
		// msg format ok, so process now...
		if(msg.size() < adBankInfoRecord.LENGTH)
		{
			// A short record ends the list. The bank spinner is then rebuilt from all rows
			// gathered since ClearAll.
			ArrayAdapter<String> aa = new ArrayAdapter<String>(
					getActivity(),
					android.R.layout.simple_spinner_item,
					a_bilist);
			
			aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// assign adapter
			if(a_acc_bank != null) {
				a_acc_bank.setAdapter(aa);
			}
		}
		else
		{
			// A full record adds one semicolon-joined entry: bank name, branch, account number and
			// account name. Only the name is trimmed.
			String s = msg.get(adBankInfoRecord.BANK_NAME).trim() + ";" +
					msg.get(adBankInfoRecord.BANK_BRANCH) + ";" +
					msg.get(adBankInfoRecord.BANK_ACCOUNT_NO) + ";" +
					msg.get(adBankInfoRecord.BANK_ACCOUNT_NAME);
			
			a_bilist.add(s);
		}
	}
	
	// bank info list
	private ArrayList<String> a_bilist = new ArrayList<String>();
	
	private TextView a_acc_name;
	private Spinner a_acc_code;
	private Spinner a_acc_bank;
	/**
	 * Today's date as built in onCreateView, used to reset the deposit date field.
	 */
	private String a_date;
	private TextView a_t0_date, a_t1_date, a_t2_date, a_t3_date, a_dep_date;
	private TextView a_t0_cash, a_t1_cash, a_t2_cash, a_t3_cash;
	private EditText a_dep_cash, a_dep_msg;
	private adMainService a_main_service;

	private OnFocusChangeListener a_focus = new OnFocusChangeListener()
	{

		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			// Commas are stripped so the field always holds plain digits while edited. Example:
			// "1,500" becomes "1500" on focus and is grouped again on blur.
			if(v == a_dep_cash)
			{
				String s = a_dep_cash.getText().toString().trim().
						replaceAll(",", "");
				
				if(hasFocus)
				{
					a_dep_cash.setText(s);
					// Selects the whole amount so typing replaces it.
					a_dep_cash.setSelection(0, s.length());
				}
				else
				{
					a_dep_cash.setText(adGlobal.format_text.DigitGrouping(s, 0, false, false));
				}
			}
		}
	};
	
	/**
	 * Resets the settlement rows, the deposit inputs and the gathered bank list. Called on account
	 * change and after a confirmed send.
	 */
	private void ClearAll()
	{
		if(a_t0_date != null) { a_t0_date.setText("-"); }
		if(a_t0_cash != null) { a_t0_cash.setText(""); }
		if(a_t1_date != null) { a_t1_date.setText("-"); }
		if(a_t1_cash != null) { a_t1_cash.setText(""); }
		if(a_t2_date != null) { a_t2_date.setText("-"); }
		if(a_t2_cash != null) { a_t2_cash.setText(""); }
		if(a_t3_date != null) { a_t3_date.setText("-"); }
		if(a_t3_cash != null) { a_t3_cash.setText(""); }
		
		if(a_dep_date != null) { a_dep_date.setText(a_date); }
		if(a_dep_cash != null) { a_dep_cash.setText(""); }
		if(a_dep_msg != null) { a_dep_msg.setText(""); }
		a_bilist.clear();
	}
	
	/**
	 * Recipient id put first in the deposit request and shown in the confirmation prompt.
	 */
	private final String RECIPIENT = "FINANCE-1371";
	private String DEPOSIT_HEADER = "Kepada:\n" +
			"Bagian Finance ACME (Deposit)\n" +
			"Di tempat.\n" +
			"\n" +
			"Dengan Hormat,\n" +
			"\n" +
			"Dengan ini kami ingin menginformasikan deposit dana dengan data " +
			"sebagai berikut:\n";
	private String DEPOSIT_FOOTER = "\n" +
			"Demikian informasi kami.\n" +
			"\n" +
			"Atas perhatian dan kerjasamanya kami ucapkan terima kasih.";
	private void SendMessage()
	{
		String acc_name = a_acc_name.getText().toString().trim();
		int idx = a_acc_code.getSelectedItemPosition();
		// Sending stops silently when no account or no bank row is selected, for example before
		// bank info has arrived.
		if(idx < 0 || idx >= a_account_list.size()) { return; }
		String acc_code = a_account_list.get(idx).no;
		int bidx = a_acc_bank.getSelectedItemPosition();
		if(bidx < 0 || bidx >= a_bilist.size()) { return; }
		String bank_info = a_bilist.get(bidx);
		String nominal = a_dep_cash.getText().toString();
		String date = a_dep_date.getText().toString();
		String message = a_dep_msg.getText().toString();
		
		String buffer = DEPOSIT_HEADER + "\n";

		// Commas are stripped and the digits grouped again, so typed "1500" and "1,500" both read
		// the same in the letter.
		nominal = nominal.replaceAll(",", "");
		nominal = adGlobal.format_text.DigitGrouping(nominal, 0, false, false);
		
		buffer += "Trading Account\t\t: " + acc_name +
				"(" + acc_code + ")" + "\n";
		buffer += "Bank\t\t\t: " + bank_info + "\n";
		buffer += "Nominal\t\t\t: " + nominal + "\n";
		buffer += "Tanggal Deposit Dana\t: " + date + "\n";
		buffer += "Pesan Transfer\t\t: " + message + "\n";
		buffer += DEPOSIT_FOOTER;

		// replace return character with special character
		buffer = buffer.replace('\r', (char)0x11);
		// Each carriage return, line feed and pipe in the letter is replaced by its own control
		// character, so the body carries none of those three characters.
		buffer = buffer.replace('\n', (char)0x12);
		buffer = buffer.replace('|', (char)0x13);
		
		// final buffer
		final String sb = buffer;
		
		String tmp = "";
		try
        {
			// When the service is missing or throws, uid stays an empty string. Only a null login
			// id cancels the send.
			if(a_main_service != null)
			{
	        	tmp = a_main_service.GetLoginId();
    			if(tmp == null)
    			{
    				return;
    			}
			}
        } catch(Exception e) { }
		
		// final data
		final String uid = tmp;
		final String ac = acc_code;
		// The amount field sent separately carries bare digits, without the grouping used in the
		// letter.
		final String val = nominal.replace(",", "");
		final String bank = bank_info;
		final String dt = date;

		// ask for confirmation
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		// Nothing is sent until the user confirms. The dialog cannot be dismissed by tapping
		// outside it.
		adb.setMessage("Send message ("+RECIPIENT+")?");
        adb.setCancelable(false);
        adb.setPositiveButton("Yes", new DialogInterface.OnClickListener()
        {
			public void onClick(DialogInterface dialog, int which)
			{
				// Positions are fixed: recipient, subject, letter body, login id, account number,
				// amount, bank entry and deposit date.
				ArrayList<String> al = new ArrayList<String>();
				al.add(0, RECIPIENT);
				al.add(1, "Konfirmasi Pengiriman Dana. [ANDROID]");
				al.add(2, sb);
				al.add(3, uid);
				al.add(4, ac);
				al.add(5, val);
				al.add(6, bank);
				al.add(7, dt);

				a_command_handler.RequestCashDeposit(al);
				// The form is cleared right after queuing the request, without waiting for any
				// reply.
				ClearAll();
			}
        	
        });
        
        adb.setNegativeButton("No", new DialogInterface.OnClickListener()
        {
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
        });

        AlertDialog ad = adb.create();
        ad.show();
	}
}
