/*
 * Shows a trading account's projected cash over the settlement days T0 to T3, lists that account's
 * bank accounts, and sends a cash withdrawal request letter. onStart starts JoinToService, which
 * waits for the service, loads the accounts and fills the account spinner on the UI thread.
 * Choosing an account posts portfolio and bank-info requests through CommandHandler, which
 * registers them with the service using a_message as the callback. Replies reach BroadcastMessage,
 * which routes each one by its first character. a_cpos and a_binfo hold the ids of the live
 * commands so they can be replaced, and removed in onStop.
 */
package ipot.android.app;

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
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class adCashWithdrawFragment extends adBaseFragment {
	/**
	 * One account as loaded by JoinToService from the first four strings the service returns for
	 * it; no is shown in the spinner and sent in the request, and id is sent as the second element
	 * of the portfolio and bank-info requests.
	 */
	final class AccountData {
		String no;
		String type;
		String name;
		String id;
	}
	
	/**
	 * The literal case values in CommandHandler.handleMessage must match these three ids, so a
	 * change to one must be made in both places.
	 */
	public adCashWithdrawFragment() {
		ID_REQUEST_PORTFOLIO = 2162689;
		ID_REQUEST_BANK_INFO = 2162690;
		ID_REQUEST_CASH_WITHDRAW = 2162738;
		
		// WITHDRAW_HEADER is an instance field that starts empty, so each fragment instance builds
		// its own copy of the letter header here.
		WITHDRAW_HEADER += "Kepada:\n"; 
		WITHDRAW_HEADER += "Bagian Finance Contoh (Withdraw)\n"; 
		WITHDRAW_HEADER += "Di tempat.\n\n";	
		WITHDRAW_HEADER += "Dengan Hormat,\n\n";
		WITHDRAW_HEADER += "Dengan ini kami ingin melakukan penarikan dana dengan data sebagai berikut:\n"; 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.cash_withdraw_layout, null);
		
		a_acc_name = (TextView) v.findViewById(R.id.TV_CWL_ACC_NAME);
		
		a_acc_code = (Spinner) v.findViewById(R.id.S_CWL_ACC_CODE);
		a_acc_bank = (Spinner) v.findViewById(R.id.S_CWL_BANK);
		
		// Today's date as year-MM-dd; Calendar.MONTH is zero-based, so month index 2 becomes 3 and
		// is padded to "03", and day 5 becomes "05".
		Calendar c = Calendar.getInstance();
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		String mstr = month < 10 ? "0" + month : String.valueOf(month);
		String dstr = day < 10 ? "0" + day : String.valueOf(day);
		a_date = c.get(Calendar.YEAR) + "-" + mstr + "-" + dstr;
		
		// Each date field starts as today, and ClearAll later resets only the withdrawal date back
		// to a_date.
		a_t0_date = (TextView) v.findViewById(R.id.TV_CWL_DATE_T0);
		if (a_t0_date != null)
			a_t0_date.setText(a_date);
		a_t1_date = (TextView) v.findViewById(R.id.TV_CWL_DATE_T1);
		if (a_t1_date != null)
			a_t1_date.setText(a_date);
		a_t2_date = (TextView) v.findViewById(R.id.TV_CWL_DATE_T2);
		if (a_t2_date != null)
			a_t2_date.setText(a_date);
		a_t3_date = (TextView) v.findViewById(R.id.TV_CWL_DATE_T3);
		if (a_t3_date != null)
			a_t3_date.setText(a_date);
		a_with_date = (TextView) v.findViewById(R.id.TV_CWL_WITHDRAW_DATE);
		// Tapping the withdrawal date opens a date picker through a_click.
		if (a_with_date != null) {
			a_with_date.setText(a_date);
			a_with_date.setOnClickListener(a_click);
		}
		a_t0_cash = (TextView) v.findViewById(R.id.TV_CWL_CASH_T0);
		a_t1_cash = (TextView) v.findViewById(R.id.TV_CWL_CASH_T1);
		a_t2_cash = (TextView) v.findViewById(R.id.TV_CWL_CASH_T2);
		a_t3_cash = (TextView) v.findViewById(R.id.TV_CWL_CASH_T3);
		a_with_cash = (EditText) v.findViewById(R.id.ET_CWL_WITHDRAW_CASH);
		// The focus listener switches the amount between plain digits while editing and grouped
		// digits afterwards.
		if (a_with_cash != null)
			a_with_cash.setOnFocusChangeListener(a_focus);
		
		Button bsend = (Button) v.findViewById(R.id.B_CWL_SEND);
		if (bsend != null)
			bsend.setOnClickListener(a_click);
		
		Button bclear = (Button) v.findViewById(R.id.B_CWL_CLEAR);
		if (bclear != null)
			bclear.setOnClickListener(a_click);
		
		return v;
	}
	
	@Override
	public void onStart() {
		// The join runs on its own thread because it can sleep for about two minutes while waiting
		// for the service.
		super.onStart();
		(new JoinToService()).start();
	}
	
	@Override
	public void onStop() {
		// Both registered commands are dropped so the service no longer reports to a_message after
		// the fragment stops; an id of 0 means nothing is registered, and remote failures are
		// ignored.
		try {
			if (a_cpos != 0)
				a_main_service.RemoveCommand(a_cpos);		
			if (a_binfo != 0)
				a_main_service.RemoveCommand(a_binfo);
		} catch (RemoteException e) {}
		super.onStop();
	}
	
	/**
	 * Resets the T0 to T3 rows to "-" and empty cash, resets the withdrawal date to today and the
	 * amount to empty, and empties the bank list so bank replies for the next request start from
	 * nothing.
	 */
	private void ClearAll() {
		if (a_t0_date != null)
			a_t0_date.setText("-");
		if (a_t0_cash != null)
			a_t0_cash.setText("");
		if (a_t1_date != null)
			a_t1_date.setText("-");
		if (a_t1_cash != null)
			a_t1_cash.setText("");
		if (a_t2_date != null)
			a_t2_date.setText("-");
		if (a_t2_cash !=null)
			a_t2_cash.setText("");
		if (a_t3_date != null)
			a_t3_date.setText("-");
		if (a_t3_cash != null)
			a_t3_cash.setText("");
		if (a_with_date != null)
			a_with_date.setText(a_date);
		if (a_with_cash != null) 
			a_with_cash.setText("");
		a_bilist.clear();
	}
	
	@Override
	protected void BroadcastMessage(ArrayList<String> msg) {
		// The first character of the first element picks the record type: 'e' is portfolio cash
		// and 'T' is bank info; any other reply is ignored.
		if (msg.size() >= 1) {
			char c = msg.get(0).charAt(0);
			switch(c) {
				case 'e':
					PortfolioCash(msg);
					break;
				case 'T':
					BankInfo(msg);
					break;
			}
		}
	}
	
	private void PortfolioCash(ArrayList<String> msg) {
		// Totals are cumulative, each day adding its unsettled value to the previous day's total
		// and clamping below zero. Example: cash in hand 1000 and T0 value -300 give 700; T1 value
		// -900 gives -200, clamped to 0; T2 value 500 gives 500. T3 adds sell done minus buy done.
		// A parse failure stops the chain, leaving later totals at 0.
		if (msg.size() >= adPortfolioCashRecord.LENGTH) {
			long ct0 = 0, ct1 = 0, ct2 = 0, ct3 = 0;
			try {
				long cih = (long) Double.parseDouble(msg.get(adPortfolioCashRecord.CASH_IN_HAND));
				ct0 = (long) Double.parseDouble(msg.get(adPortfolioCashRecord.CASH_UNSETTLED_VALUE_T0)) + cih;
				if (ct0 < 0)
					ct0 = 0;
				ct1 = (long) Double.parseDouble(msg.get(adPortfolioCashRecord.CASH_UNSETTLED_VALUE_T1)) + ct0;
				if (ct1 < 0)
					ct1 = 0;
				ct2 = (long) Double.parseDouble(msg.get(adPortfolioCashRecord.CASH_UNSETTLED_VALUE_T2)) + ct1;
				if (ct2 < 0)
					ct2 = 0;
				ct3 = (long) Double.parseDouble(msg.get(adPortfolioCashRecord.SELL_DONE)) - (long) Double.parseDouble(msg.get(adPortfolioCashRecord.BUY_DONE)) + ct2;
				if (ct3 < 0)
					ct3 = 0;
			} catch (Exception e) {}
			
			// An empty date is displayed as "-"; the T3 date is always "-".
			String value = msg.get(adPortfolioCashRecord.CASH_UNSETTLED_DATE_T0);
			if (a_t0_date != null) {
				if (value != null && value.compareToIgnoreCase("") == 0)
					a_t0_date.setText("-");
				else
					a_t0_date.setText(value);
			}
			if (a_t0_cash != null) {
				value = Long.toString(ct0);
				a_t0_cash.setText(adGlobal.format_text.DigitGrouping(value, 0, false, false));
			}
			
			value = msg.get(adPortfolioCashRecord.CASH_UNSETTLED_DATE_T1);
			if (a_t1_date != null) {
				if (value != null && value.compareToIgnoreCase("") == 0)
					a_t1_date.setText("-");
				else
					a_t1_date.setText(value);
			}
			if (a_t1_cash != null) {
				value = Long.toString(ct1);
				a_t1_cash.setText(adGlobal.format_text.DigitGrouping(value, 0, false, false));
			}
			
			value = msg.get(adPortfolioCashRecord.CASH_UNSETTLED_DATE_T2);
			if (a_t2_date != null) {
				if (value != null && value.compareToIgnoreCase("") == 0)
					a_t2_date.setText("-");
				else
					a_t2_date.setText(value);
			}
			if (a_t2_cash !=null) {
				value = Long.toString(ct2);
				a_t2_cash.setText(adGlobal.format_text.DigitGrouping(value, 0, false, false));
			}
			if (a_t3_date != null)
				a_t3_date.setText("-");
			if (a_t3_cash != null) {
				value = Long.toString(ct3);
				a_t3_cash.setText(adGlobal.format_text.DigitGrouping(value, 0, false, false));
			}
		}
	}
	
	private void BankInfo(ArrayList<String> msg) {
		// Only replies with sub-commands 'Q' and 'B' and a request id equal to a_binfo are used,
		// so replies to an earlier, replaced request are dropped. A full-length reply appends
		// "name;branch;account no;account name" to a_bilist; a shorter reply ends the list and
		// puts an adapter over a_bilist on the bank spinner.
		if (msg.size() >= 4) {
			char c0 = msg.get(adBankInfoRecord.SUB_CMD_0).charAt(0);
			char c1 = msg.get(adBankInfoRecord.SUB_CMD_1).charAt(0);
			String rid = msg.get(adBankInfoRecord.REQ_ID).trim();
			if (c0 == 'Q' && c1 == 'B' && rid.compareToIgnoreCase(String.valueOf(a_binfo)) == 0) {
				if (msg.size() < adBankInfoRecord.LENGTH) {
					ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, a_bilist);
			        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	        
			        if (a_acc_bank != null)
			        	a_acc_bank.setAdapter(aa);
				} else {
					String cbank = msg.get(adBankInfoRecord.BANK_NAME).trim();
					cbank += ";" + msg.get(adBankInfoRecord.BANK_BRANCH);
					cbank += ";" + msg.get(adBankInfoRecord.BANK_ACCOUNT_NO);
					cbank += ";" + msg.get(adBankInfoRecord.BANK_ACCOUNT_NAME);
					
					a_bilist.add(cbank);
				}
			}
		}
	}
	
	/**
	 * Returns without any message unless both spinners have a selection within their lists, since
	 * the account number and bank text are looked up by the selected positions.
	 */
	private void SendMessage() {		
		String accname, accno, nominal, date, bankinfo, message;
		
		accname = a_acc_name.getText().toString().trim();
		int accpos = a_acc_code.getSelectedItemPosition();
		int bankpos = a_acc_bank.getSelectedItemPosition();
		if (accpos < 0 || accpos >= a_account_list.size() || bankpos < 0 || bankpos >= a_bilist.size())
			return;
		accno = a_account_list.get(accpos).no;
		bankinfo = a_bilist.get(bankpos);
		nominal = a_with_cash.getText().toString();
		date = a_with_date.getText().toString();
		
		message = WITHDRAW_HEADER + "\n";
		
		// Commas are stripped and the digits regrouped, so a typed "1,500000" becomes "1500000"
		// and is then grouped again for the letter.
		String cash = nominal.replaceAll(",", "");
		nominal = adGlobal.format_text.DigitGrouping(cash, 0, false, false);
		
		message += "Trading Account\t\t: " + accname + "(" + accno + ")\n";
		message += "Bank\t\t\t: " + bankinfo + "\n";
		message += "Nominal\t\t\t: " + nominal + "\n";
		message += "Tanggal Penarikan Dana\t: " + date + "\n";
		message += WITHDRAW_FOOTER;
		
		// line breaks and the field separator are sent as control characters
		message = message.replace('\r', '\u0011');
		message = message.replace('\n', '\u0012');
		message = message.replace('|', '\u0013');
		
		// A null login id stops the send; if the service is null, uid stays empty and the send
		// still goes ahead, and a failed call also leaves it empty.
		String uid = "";
		try {
			if (a_main_service != null) {
				uid = a_main_service.GetLoginId();
				if (uid == null)
					return;
			}
		} catch (Exception e) {}
		// Final copies let the dialog's button listener use these values after SendMessage
		// returns.
		final String fuid = uid;
		final String fmessage = message;
		final String faccno = accno;
		// The amount is sent as plain digits without grouping commas, while the letter keeps the
		// grouped form.
		final String fcash = nominal.replace(",", "");
		final String fbiinfo = bankinfo;
		final String fdate = date;
		
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity()); 
		adb.setMessage("Send message (FINANCE-1371)?");
		adb.setCancelable(false);
		adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				ArrayList<String> al = new ArrayList<String>();
				al.add(0, "FINANCE-1371");
				al.add(1, "Permohonan Penarikan Dana. [ANDROID]");
				al.add(2, fmessage);
				al.add(3, fuid);
				al.add(4, faccno);
				al.add(5, fcash);
				al.add(6, fbiinfo);
				al.add(7, fdate);
				a_command_handler.RequestCashWithdraw(al);
				ClearAll();
				int pos = a_acc_code.getSelectedItemPosition();
				if (pos >= 0)
					a_item_click.onItemSelected(a_acc_code, null, pos, pos);
			}
		});
		adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.cancel();
			}
		});
		
		AlertDialog ad = adb.create();
		ad.show();
	}
	
	private class CommandHandler extends Handler {
		public CommandHandler (Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Requests are dropped while the service is not ready, and the service reference is
			// fetched again each time so a new binding is used.
			if(((adBaseActivity) getActivity()).GetServiceStatus() == false)
				return;
			
			a_main_service = ((adBaseActivity) getActivity()).GetMainService();
			switch(msg.what) {
				case 2162689: //ID_REQUEST_PORTFOLIO 
					try {
						if (a_main_service != null && a_main_service.GetUserLoginStatus() == true) {
							// The previous portfolio command is removed before a new one is
							// registered, so only one stays active; its id is kept in a_cpos for
							// the next replacement and for onStop.
							if (a_cpos != 0)
								a_main_service.RemoveCommand(a_cpos);
							ArrayList<String> cmd = (ArrayList<String>) msg.obj;
							a_cpos = a_main_service.RequestCommand(a_message, PORTFOLIO, cmd);
						}
					} catch (Exception e) {}
					break;
				case 2162690: //ID_REQUEST_BANK_INFO 
					try {
						if (a_main_service != null && a_main_service.GetUserLoginStatus() == true) {
							if (a_binfo != 0)
								a_main_service.RemoveCommand(a_binfo);
							ArrayList<String> cmd = (ArrayList<String>) msg.obj;
							a_binfo = a_main_service.RequestCommand(a_message, BANK_INFO, cmd);
						}
					} catch (Exception e) {}
					break;
				// The withdrawal command's id is not kept, so it is never removed. The failure
				// dialog appears only when a call throws; when the user is not logged in nothing
				// is sent and nothing is shown.
				case 2162738: //ID_REQUEST_CASH_WITHDRAW
					try {
						if (a_main_service != null && a_main_service.GetUserLoginStatus() == true) {
							ArrayList<String> cmd = (ArrayList<String>) msg.obj;
							a_main_service.RequestCommand(a_message, CASH_WITHDRAW, cmd);
						}
					} catch (Exception e) {
						AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
						adb.setMessage("Send message ("+RECIPIENT+") failed.");
						adb.setPositiveButton("OK", null);
						adb.create().show();
					}
					break;
				default:
					super.handleMessage(msg);
			}
		}
		
		/**
		 * These methods post to the main looper, so service calls run on the UI thread in the
		 * order they were posted.
		 */
		public void RequestPortfolio(ArrayList<String> cmd) {
			sendMessage(obtainMessage(ID_REQUEST_PORTFOLIO, cmd));		
		}
		
		public void RequestBankInfo(ArrayList<String> cmd) {
			sendMessage(obtainMessage(ID_REQUEST_BANK_INFO, cmd));

		}
		
		public void RequestCashWithdraw(ArrayList<String> message) {
			sendMessage(obtainMessage(ID_REQUEST_CASH_WITHDRAW, message));
		}
	}
	
	private class JoinToService extends Thread {
		@Override
		public void run() {
			// Polls once a second until the service is ready, and stops if the activity is gone or
			// the application exit flag is set. After 121 sleeps i exceeds 120 and the loop moves
			// on anyway, in which case the service may still be null.
			int i = 0;
			for(;;) {
				adBaseActivity act = (adBaseActivity) getActivity();
				if (act == null)
					return;
				if (act.GetServiceStatus() == true)
					break;
				if (((adMainApplication)act.getApplication()).exit_flag)
					return;
				if (i > 120)
					break;
				try {sleep(1000); i++;} catch (Exception e) {}
			}
			
			adBaseActivity act = (adBaseActivity) getActivity();
			if (act == null)
				return;
			a_main_service = act.GetMainService();
			if (a_main_service != null) {
				try {
					// Accounts are loaded only when the service reports a PIN status of true.
					if (a_main_service.GetUserPinStatus() == true) {
						int total = a_main_service.GetTotalUserAccount();
						ArrayList<String> al = new ArrayList<String>();
						final ArrayList<AccountData> accounts = new ArrayList<AccountData>();
						
						for (i=0; i<total; i++) {
							al.clear();
							// Each account's list is read at indexes 0 to 3 as number, type, name
							// and id.
							al = (ArrayList<String>) a_main_service.GetAccountList(i);
							AccountData ac = new AccountData();
							ac.no = al.get(0).toString().trim();
							ac.type = al.get(1).toString().trim();
							ac.name = al.get(2).toString().trim();
							ac.id = al.get(3).toString().trim();
							accounts.add(ac);
						}
						
						// The list is built on this worker thread and swapped in on the UI thread,
						// which alone touches the account list and the spinner.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								a_account_list.clear();
								a_account_list.addAll(accounts);
								// Rebuilds the account spinner from the list that was just swapped
								// in.
								a_update_account.run();
							}
						});
					}
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Shared by the withdrawal date field, the send button and the clear button, told apart by
	 * view id.
	 */
	private View.OnClickListener a_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.TV_CWL_WITHDRAW_DATE:
				Calendar c = Calendar.getInstance();
				(new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker arg0, int yyyy, int mm, int dd) {
						// The picker's month is zero-based, so mm below 9 is month 1 to 9 and gets
						// a leading zero: mm 8 gives "09" and mm 9 gives "10".
						String month = (mm < 9) ? "0" + (mm + 1) : String.valueOf(mm + 1);
						String day = (dd < 10) ? "0" + dd : String.valueOf(dd);
						String chosenDate = yyyy + "-" + month + "-" + day;
						a_with_date.setText(chosenDate);
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))).show();
				break;
			case R.id.B_CWL_SEND:
				SendMessage();
				break;
			case R.id.B_CWL_CLEAR:
				// Clear empties only the amount, leaving the account, bank and date as they are.
				if (a_with_cash != null)
					a_with_cash.setText("");
				break;
			}
		}
	};
	
	/**
	 * Changed only on the UI thread; positions match the account spinner's items.
	 */
	private ArrayList<AccountData> a_account_list = new ArrayList<AccountData>();
	
	private Runnable a_update_account = new Runnable() {
		@Override
		public void run() {
			// The spinner shows account numbers and the name field shows the first account. With
			// more than one account, the entry whose number matches the application's acc_code,
			// ignoring case, is preselected, and if several match the last one wins.
			int i, sz = a_account_list.size();
			
	        String[] acc = new String[sz];
	        for (i=0; i<sz; i++)
	        	acc[i] = a_account_list.get(i).no;
	        
	        ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, acc);
	        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        
	        if (a_acc_code != null) {
	        	a_acc_code.setAdapter(aa);
	        	a_acc_code.setOnItemSelectedListener(a_item_click);
			}
	        
			if (a_acc_name != null && sz > 0)
				a_acc_name.setText(a_account_list.get(0).name);
			
			if (sz > 1) {
				adMainApplication ma = ((adMainApplication) getActivity().getApplication());
				String account = ma.acc_code;
				if (account.compareToIgnoreCase("") != 0) {
					for (i=0; i<sz; i++) {
						String v = a_account_list.get(i).no;
						if (account.compareToIgnoreCase(v) == 0)
							a_acc_code.setSelection(i);
					}
				}
			}
		}
	};
	
	private AdapterView.OnItemSelectedListener a_item_click = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> spinner, View v, int index, long id) {
			// The portfolio and bank-info requests are only posted here, so ClearAll runs before
			// they reach the service and the bank list is already empty when the replies arrive.
			if (a_acc_name != null && index < a_account_list.size()) {
				a_acc_name.setText(a_account_list.get(index).name);
				String accountno = a_account_list.get(index).no;
				String accounttype = a_account_list.get(index).id;
				
				ArrayList<String> al = new ArrayList<String>();
				al.add(0, accountno);
				al.add(1, accounttype);
				a_command_handler.RequestPortfolio(al);
				a_command_handler.RequestBankInfo(al);
				ClearAll();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> spinner) {}
	};
	
	/**
	 * Receives service replies that a_message forwards, on the main looper.
	 */
	private MessageHandler a_message_handler = new MessageHandler(Looper.getMainLooper());
		
	private adMainService a_main_service;
	/**
	 * Ids returned by RequestCommand for the live portfolio and bank-info commands; 0 means none
	 * is registered.
	 */
	private int a_cpos = 0, a_binfo = 0;
	private TextView a_acc_name, a_t0_date, a_t1_date, a_t2_date, a_t3_date, a_t0_cash, a_t1_cash, a_t2_cash, a_t3_cash, a_with_date;
	private Spinner a_acc_code, a_acc_bank;
	private EditText a_with_cash;
	private String a_date;
	/**
	 * Binder callback passed with every RequestCommand; it hands each reply list on to
	 * a_message_handler.
	 */
	private adMessageService a_message = new adMessageService.Stub() {
		@Override
		public void MessageCallback(List<String> msg) throws RemoteException {
			a_message_handler.PostMessage((ArrayList<String>) msg);
		}
	};
	private CommandHandler a_command_handler = new CommandHandler(Looper.getMainLooper());
	
	private View.OnFocusChangeListener a_focus = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// On gaining focus the amount is shown as plain digits and fully selected so typing
			// replaces it; on losing focus it is grouped again.
			if (v == a_with_cash) {
				String nominal = a_with_cash.getText().toString().trim().replaceAll(",", "");
				if (hasFocus) {
					a_with_cash.setText(nominal);
					a_with_cash.setSelection(0, nominal.length());
				} else {
					a_with_cash.setText(adGlobal.format_text.DigitGrouping(nominal, 0, false, false));
				}
			}
		}
	};
	
	/**
	 * Bank entries as "name;branch;account no;account name"; SendMessage reads them by the bank
	 * spinner's position.
	 */
	private ArrayList<String> a_bilist = new ArrayList<String>();

	private final int ID_REQUEST_PORTFOLIO;
	private final int ID_REQUEST_BANK_INFO;
	private final int ID_REQUEST_CASH_WITHDRAW;
	
	/**
	 * Command kinds passed to RequestCommand for the three request types.
	 */
	private final int PORTFOLIO = 9;
	private final int BANK_INFO = 23;
	private final int CASH_WITHDRAW = 25;
	
	/**
	 * Used only in the failure dialog; the dialog prompt and the request list repeat the same text
	 * literally.
	 */
	private final String RECIPIENT = "FINANCE-1371";
	
	private String WITHDRAW_HEADER = "";
	/**
	 * Appended after the account, bank, amount and date lines, before the control-character
	 * encoding.
	 */
	private static String WITHDRAW_FOOTER = 
			"\nSaya bertanggung jawab penuh atas penarikan dana ini dan membebaskan Contoh Sekuritas " +
			"dari segala tuntutan atau gugatan hukum apapun dan / atau kerugian-kerugian yang mungkin timbul / " +
			"diajukan oleh saya dan pihak ketiga di kemudian hari sebagai akibat dikeluarkannya permohonan ini.\n\n" +
			"Demikian permohonan ini kami buat, atas perhatian dan kerja sama yang diberikan kami ucapkan terima kasih.";
}
