/*
 * Lets a logged-in user request a cash withdrawal. A background thread waits for the main service,
 * loads the user's accounts and fills the account spinner on the UI thread. Choosing an account
 * queues portfolio-cash and bank-info requests through CommandHandler. BroadcastMessage routes the
 * returned records to PortfolioCash, which shows cumulative T0–T3 balances, or to BankInfo, which
 * collects bank rows. SendMessage builds a letter from the chosen values, asks for confirmation,
 * queues the withdrawal command and closes the screen. The request ids kept in a_cpos and a_binfo
 * let each new request replace the previous one and let onStop remove both.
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

public class adCashWithdraw extends adBaseActivity
{
	/**
	 * Goes out as the first field of the withdrawal request and appears in the confirmation and
	 * failure texts.
	 */
	private final String RECIPIENT = "FINANCE-1371";
	/**
	 * Opening text of the letter; SendMessage puts it before the account, bank, amount and date
	 * lines, with WITHDRAW_FOOTER after them.
	 */
	private String WITHDRAW_HEADER =
	"Kepada:\n"
	+"Bagian Finance Contoh Maju (Withdraw)\n"
	+"Di tempat.\n"
	+"\n"
	+"Dengan Hormat,\n"
	+"\n"
	+"Dengan ini kami ingin melakukan penarikan dana dengan data sebagai berikut:\n";

	private static String WITHDRAW_FOOTER =
	"\n"
	+"Saya bertanggung jawab penuh atas penarikan dana ini dan membebaskan Contoh Maju dari segala tuntutan atau gugatan hukum apapun dan / atau kerugian-kerugian yang mungkin timbul / diajukan oleh saya dan pihak ketiga di kemudian hari sebagai akibat dikeluarkannya permohonan ini.\n"
	+"\n"
	+"Demikian permohonan ini kami buat, atas perhatian dan kerja sama yang diberikan kami ucapkan terima kasih.";

	private TextView a_acc_name;
	private Spinner a_acc_code;
	private Spinner a_acc_bank;
	/**
	 * The t0–t3 labels show each settlement date with its running cash balance; ClearAll resets
	 * them to "-" and blank.
	 */
	private TextView a_t0_date;
	private TextView a_t0_cash;
	private TextView a_t1_date;
	private TextView a_t1_cash;
	private TextView a_t2_date;
	private TextView a_t2_cash;
	private TextView a_t3_date;
	private TextView a_t3_cash;
	private TextView a_with_date;
	private EditText a_with_cash;

	/**
	 * Set again from GetMainService in CommandHandler and JoinToService; it stays null if the
	 * service never connects, which SendMessage allows for.
	 */
	private adMainService a_main_service;

	/**
	 * Today's date as year-MM-dd, set in onCreate; ClearAll puts it back into the withdrawal date.
	 */
	private String a_date;

	private View.OnClickListener a_click = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.TV_CWL_WITHDRAW_DATE:
				{
					// The picker always opens at today, not at the date currently shown.
					Calendar c = Calendar.getInstance();
					DatePickerDialog dp = new DatePickerDialog(adCashWithdraw.this,
						new DatePickerDialog.OnDateSetListener()
						{
							public void onDateSet(DatePicker view, int year, int month, int day) 
							{
								String m;
								String d;
								String s;

								// DatePicker months are zero-based, so month 2 becomes "03" and
								// month 10 becomes "11"; only shown months 1–9 get a leading zero.
								if (month < 9)
									m = "0"+(month+1);
								else
									m = String.valueOf(month+1);

								if (day < 10)
									d = "0"+day;
								else
									d = String.valueOf(day);

								s = year+"-"+m+"-"+d;
								a_with_date.setText(s);
							}
						}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

					dp.show();
				}
				break;
				case R.id.B_CWL_SEND:
				{
					SendMessage();
				}
				break;
				case R.id.B_CWL_CLEAR:
				{
					// Clear empties the amount the user typed.
					if (a_with_cash != null)
						a_with_cash.setText("");
				}
				break;
			}
		}
	};

	/**
	 * One user account, filled in JoinToService from positions 0–3 of GetAccountList: number,
	 * type, name, id.
	 */
	final class AccountData
	{
		String type;
		String no;
		String name;
		String id;
	}

	/**
	 * Replaced only on the UI thread; account spinner positions index straight into it.
	 */
	private ArrayList<AccountData> a_account_list = new ArrayList<AccountData>();
	private Runnable a_update_account = new Runnable()
	{
		@Override
		public void run()
		{
			int i;
			int sz;
			String ac;
			String acc_code;
			String s[];

			// Copies the account numbers into an array, so the spinner needs this runnable to run
			// again after the list changes.
			sz = a_account_list.size();
			s = new String[sz];

			for (i = 0; i < sz; ++i)
				s[i] = a_account_list.get(i).no;

			ArrayAdapter<String> aa = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_item, s);
			aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			if (a_acc_code != null)
			{
				a_acc_code.setAdapter(aa);
				// The spinner reports its first selection to a_item_click, which sends the first
				// portfolio and bank requests.
				a_acc_code.setOnItemSelectedListener(a_item_click);
			}

			if (a_acc_name != null && sz > 0)
				a_acc_name.setText(a_account_list.get(0).name);

			// With more than one account, the one matching app.acc_code (ignoring case) is
			// preselected; an empty code skips this, and because the loop does not stop early, the
			// last match wins.
			if (sz > 1)
			{
				adMainApplication app;
				app = (adMainApplication)getApplication();
				acc_code = app.acc_code;

				if (acc_code.compareToIgnoreCase("") != 0)
				{
					for (i = 0; i < sz; ++i)
					{
						ac = a_account_list.get(i).no;
						if (acc_code.compareToIgnoreCase(ac) == 0)
							a_acc_code.setSelection(i);
					}
				}
			}
		}
	};

	private AdapterView.OnItemSelectedListener a_item_click = new AdapterView.OnItemSelectedListener()
	{
		@Override 
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			ArrayList<String> req;

			// The bounds check keeps a stale position from indexing past a list that was just
			// replaced.
			if (a_acc_name != null && pos < a_account_list.size())
			{
				String acc_no;
				String acc_id;

				a_acc_name.setText(a_account_list.get(pos).name);

				acc_no = a_account_list.get(pos).no;
				acc_id = a_account_list.get(pos).id;
	
				// Both requests carry the same two fields: account number, then account id.
				req = new ArrayList<String>();
				req.add(0, acc_no);
				req.add(1, acc_id);
				a_command_handler.RequestPortfolio(req);
				a_command_handler.RequestBankInfo(req);
				// The requests are only queued on the handler, so this clear runs before they are
				// sent and old values vanish before new replies arrive.
				ClearAll();
			}
		}

		@Override 
		public void onNothingSelected(AdapterView<?> parent) {}
	};

	private final int ID_REQUEST_PORTFOLIO = 0x210001;
	private final int ID_REQUEST_BANK_INFO = 0x210002;
	private final int ID_REQUEST_CASH_WITHDRAW = 0x210032;

	private final int PORTFOLIO = 0x09;
	private final int BANK_INFO = 0x17;
	private final int CASH_WITHDRAW = 0x19;

	private MessageHandler a_message_handler = new MessageHandler();
	/**
	 * Ids returned by RequestCommand, with 0 meaning none outstanding; BankInfo also matches
	 * a_binfo against each record's request id.
	 */
	private int a_cpos = 0;
	private int a_binfo = 0;

	private adMessageService a_message = new adMessageService.Stub()
	{
		@Override
		public void MessageCallback(List<String> bl) throws RemoteException
		{
			// May be called off the UI thread, so it only hands the list on and touches no views.
			a_message_handler.PostMessage((ArrayList<String>)bl);
		}
	};

	private CommandHandler a_command_handler = new CommandHandler();

	/**
	 * Bank rows as "name;branch;account no;account name", filled by BankInfo and emptied by
	 * ClearAll; bank spinner positions index into it.
	 */
	private ArrayList<String> a_bilist = new ArrayList<String>();

	private View.OnFocusChangeListener a_focus = new View.OnFocusChangeListener()
	{
		@Override 
		public void onFocusChange(View v, boolean hasFocus)
		{
			String s;

			if (v == a_with_cash)
			{
				// Commas are stripped on focus so the user edits raw digits ("1,500,000" becomes
				// "1500000"), and digit grouping is applied again when focus leaves.
				s = a_with_cash.getText().toString().trim().replaceAll(",", "");

				if (hasFocus == true)
				{
					a_with_cash.setText(s);
					a_with_cash.setSelection(0, s.length());
				}
				else
					a_with_cash.setText(adGlobal.format_text.DigitGrouping(s, 0, false, false));
			}
		}
	};

	@Override
	public void onCreate(Bundle bu)
	{
		super.onCreate(bu);
		setContentView(R.layout.cash_withdraw_layout);

		a_acc_name = (TextView)findViewById(R.id.TV_CWL_ACC_NAME);
		a_acc_code = (Spinner)findViewById(R.id.S_CWL_ACC_CODE);
		a_acc_bank = (Spinner)findViewById(R.id.S_CWL_BANK);

		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1 before padding.
		int m = c.get(Calendar.MONTH)+1;
		int d = c.get(Calendar.DAY_OF_MONTH);
		String sm;
		String sd;

		if (m < 10)
			sm = "0"+m;
		else
			sm = String.valueOf(m);

		if (d < 10)
			sd = "0"+d;
		else
			sd = String.valueOf(d);

		a_date = ""+c.get(Calendar.YEAR)+"-"+sm+"-"+sd;

		a_t0_date = (TextView)findViewById(R.id.TV_CWL_DATE_T0);
		if (a_t0_date != null)
			a_t0_date.setText(a_date);

		a_t1_date = (TextView)findViewById(R.id.TV_CWL_DATE_T1);
		if (a_t1_date != null)
			a_t1_date.setText(a_date);

		a_t2_date = (TextView)findViewById(R.id.TV_CWL_DATE_T2);
		if (a_t2_date != null)
			a_t2_date.setText(a_date);

		a_t3_date = (TextView)findViewById(R.id.TV_CWL_DATE_T3);
		if (a_t3_date != null)
			a_t3_date.setText(a_date);

		a_with_date = (TextView)findViewById(R.id.TV_CWL_WITHDRAW_DATE);
		if (a_with_date != null)
		{
			a_with_date.setText(a_date);
			a_with_date.setOnClickListener(a_click);
		}

		a_t0_cash = (TextView)findViewById(R.id.TV_CWL_CASH_T0);
		a_t1_cash = (TextView)findViewById(R.id.TV_CWL_CASH_T1);
		a_t2_cash = (TextView)findViewById(R.id.TV_CWL_CASH_T2);
		a_t3_cash = (TextView)findViewById(R.id.TV_CWL_CASH_T3);

		a_with_cash = (EditText)findViewById(R.id.ET_CWL_WITHDRAW_CASH);
		if (a_with_cash != null)
			a_with_cash.setOnFocusChangeListener(a_focus);

		Button btn;

		btn = (Button)findViewById(R.id.B_CWL_SEND);
		if (btn != null)
			btn.setOnClickListener(a_click);

		btn = (Button)findViewById(R.id.B_CWL_CLEAR);
		if (btn != null)
			btn.setOnClickListener(a_click);

		Init();
	}

	/**
	 * Starts the service if it is not running, then registers this activity under a fixed code.
	 */
	private void Init()
	{
		if (GetServiceStatus() == false)
			new StartService(true).start();

		SaveAct(this, 35651634);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Runs on every start, so the account list reloads each time the screen becomes visible.
		new JoinToService().start();
	}

	@Override
	public void onStop()
	{
		try
		{
			// Removing the outstanding commands stops the service from sending replies to this
			// screen; a RemoteException is ignored so super.onStop still runs.
			if (a_cpos != 0)
				a_main_service.RemoveCommand(a_cpos);

			if (a_binfo != 0)
				a_main_service.RemoveCommand(a_binfo);
		}
		catch(RemoteException e){}

		super.onStop();
	}

	private void ClearAll()
	{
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

		if (a_t2_cash != null)
			a_t2_cash.setText("");

		if (a_t3_date != null)
			a_t3_date.setText("-");

		if (a_t3_cash != null)
			a_t3_cash.setText("");

		if (a_with_date != null)
			a_with_date.setText(a_date);

		if (a_with_cash != null)
			a_with_cash.setText("");

		// The list is emptied in place because the bank adapter wraps this same list object.
		a_bilist.clear();
		// The bank spinner's adapter holds this list: it is told, or its next layout asks for a
		// row that is gone.
		if ((a_acc_bank != null) && (a_acc_bank.getAdapter() != null))
			((ArrayAdapter<?>)a_acc_bank.getAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void BroadcastMessage(ArrayList<String> bl)
	{
		// Records are routed by the first character of their first field: 'e' goes to portfolio
		// cash, 'T' to bank info, and anything else is ignored.
		if (bl.size() < 1)
			return;

		switch(bl.get(0).charAt(0))
		{
			case 'e': PortfolioCash(bl); break;
			case 'T': BankInfo(bl); break;
		}
	}

	/**
	 * Each balance adds one period's unsettled value to the one before it and is clamped at zero.
	 * Example: cash 1000 and T0 -300 give 700; T1 -900 gives -200, clamped to 0; T2 +500 gives
	 * 500; T3 adds sell 200 minus buy 100, giving 600. The long cast truncates fractions.
	 */
	private void PortfolioCash(ArrayList<String> bl)
	{
		if (bl.size() < adPortfolioCashRecord.LENGTH)
			return;

		long cih = 0;
		long ct0 = 0;
		long ct1 = 0;
		long ct2 = 0;
		long ct3 = 0;

		String s;
		try
		{
			cih = (long)Double.parseDouble(bl.get(adPortfolioCashRecord.CASH_IN_HAND));
			ct0 = (long)Double.parseDouble(bl.get(adPortfolioCashRecord.CASH_UNSETTLED_VALUE_T0)) + cih;
			if (ct0 < 0)
				ct0 = 0;

			ct1 = (long)Double.parseDouble(bl.get(adPortfolioCashRecord.CASH_UNSETTLED_VALUE_T1)) + ct0;
			if (ct1 < 0)
				ct1 = 0;

			ct2 = (long)Double.parseDouble(bl.get(adPortfolioCashRecord.CASH_UNSETTLED_VALUE_T2)) + ct1;
			if (ct2 < 0)
				ct2 = 0;

			ct3 = (long)Double.parseDouble(bl.get(adPortfolioCashRecord.SELL_DONE)) - (long)Double.parseDouble(bl.get(adPortfolioCashRecord.BUY_DONE)) + ct2;
			if (ct3 < 0)
				ct3 = 0;
		}
		catch(Exception e){ return; }

		s = bl.get(adPortfolioCashRecord.CASH_UNSETTLED_DATE_T0);
		if (a_t0_date != null)
		{
			// An empty date shows as "-"; a null is passed to setText as it is.
			if (s != null && s.compareToIgnoreCase("") == 0)
				a_t0_date.setText("-");
			else
				a_t0_date.setText(s);
		}

		if (a_t0_cash != null)
		{
			s = Long.toString(ct0);
			a_t0_cash.setText(adGlobal.format_text.DigitGrouping(s, 0, false, false));
		}

		s = bl.get(adPortfolioCashRecord.CASH_UNSETTLED_DATE_T1);
		if (a_t1_date != null)
		{
			if (s != null && s.compareToIgnoreCase("") == 0)
				a_t1_date.setText("-");
			else
				a_t1_date.setText(s);
		}

		if (a_t1_cash != null)
		{
			s = Long.toString(ct1);
			a_t1_cash.setText(adGlobal.format_text.DigitGrouping(s, 0, false, false));
		}

		s = bl.get(adPortfolioCashRecord.CASH_UNSETTLED_DATE_T2);
		if (a_t2_date != null)
		{
			if (s != null && s.compareToIgnoreCase("") == 0)
				a_t2_date.setText("-");
			else
				a_t2_date.setText(s);
		}

		if (a_t2_cash != null)
		{
			s = Long.toString(ct2);
			a_t2_cash.setText(adGlobal.format_text.DigitGrouping(s, 0, false, false));
		}

		// The record carries no T3 date, so it always shows "-".
		if (a_t3_date != null)
			a_t3_date.setText("-");

		if (a_t3_cash != null)
		{
			s = Long.toString(ct3);
			a_t3_cash.setText(adGlobal.format_text.DigitGrouping(s, 0, false, false));
		}
	}

	private void BankInfo(ArrayList<String> bl)
	{
		if (bl.size() < 4)
			return;

		char sc0;
		char sc1;

		String rid;

		sc0 = bl.get(adBankInfoRecord.SUB_CMD_0).charAt(0);
		sc1 = bl.get(adBankInfoRecord.SUB_CMD_1).charAt(0);
		rid = bl.get(adBankInfoRecord.REQ_ID).trim();

		// Only records with sub-commands 'Q','B' whose request id equals the current a_binfo are
		// kept, so replies to a replaced request are dropped.
		if (sc0 != 'Q' || sc1 != 'B')
			return;

		if (rid.compareToIgnoreCase(String.valueOf(a_binfo)) != 0)
			return;

		// a short record ends the list: show the collected bank accounts
		if (bl.size() < adBankInfoRecord.LENGTH)
		{
			// ArrayAdapter wraps a_bilist itself rather than a copy, which is why ClearAll
			// notifies it.
			ArrayAdapter<String> aa = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_item, a_bilist);
			aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			if (a_acc_bank != null)
				a_acc_bank.setAdapter(aa);
		}
		else
		{
			String s;
			// Each full-length record adds one bank row; the spinner shows nothing new until the
			// short closing record arrives.
			s = bl.get(adBankInfoRecord.BANK_NAME).trim()+";";
			s += bl.get(adBankInfoRecord.BANK_BRANCH)+";";
			s += bl.get(adBankInfoRecord.BANK_ACCOUNT_NO)+";";
			s += bl.get(adBankInfoRecord.BANK_ACCOUNT_NAME);
			a_bilist.add(s);
		}
	}

	private class CommandHandler extends Handler
	{
		public void RequestPortfolio(ArrayList<String> bl) { sendMessage(obtainMessage(ID_REQUEST_PORTFOLIO, bl)); }
		public void RequestBankInfo(ArrayList<String> bl) { sendMessage(obtainMessage(ID_REQUEST_BANK_INFO, bl)); }
		public void RequestCashWithdraw(ArrayList<String> bl) { sendMessage(obtainMessage(ID_REQUEST_CASH_WITHDRAW, bl)); }

		@Override
		public void handleMessage(Message msg)
		{
			// Every request is dropped silently while the service is down, except that a
			// withdrawal shows a failure toast once its own checks run.
			if (GetServiceStatus() == false)
				return;

			a_main_service = GetMainService();
			switch(msg.what)
			{
				case ID_REQUEST_PORTFOLIO:
				{
					try
					{
						if (a_main_service == null)
							return;

						if (a_main_service.GetUserLoginStatus() == false)
							return;

						// The previous portfolio command is removed first, so only one stays
						// registered and a_cpos tracks it.
						if (a_cpos != 0)
							a_main_service.RemoveCommand(a_cpos);

						ArrayList<String> req = (ArrayList<String>)msg.obj;
						a_cpos = a_main_service.RequestCommand(a_message, PORTFOLIO, req);
					}
					catch(Exception e){}
				}
				break;
				case ID_REQUEST_BANK_INFO:
				{
					try
					{
						if (a_main_service == null)
							return;
						
						if (a_main_service.GetUserLoginStatus() == false)
							return;

						if (a_binfo != 0)
							a_main_service.RemoveCommand(a_binfo);

						ArrayList<String> req = (ArrayList<String>)msg.obj;
						a_binfo = a_main_service.RequestCommand(a_message, BANK_INFO, req);
					}
					catch(Exception e){}
				}
				break;
				case ID_REQUEST_CASH_WITHDRAW:
				{
					try
					{
						if (a_main_service == null || a_main_service.GetUserLoginStatus() == false)
						{
							Toast.makeText(getApplicationContext(), "Send message ("+RECIPIENT+") failed.", Toast.LENGTH_LONG).show();
							return;
						}

						ArrayList<String> req = (ArrayList<String>)msg.obj;
						// The returned id is not kept, so onStop never removes a withdrawal
						// command.
						a_main_service.RequestCommand(a_message, CASH_WITHDRAW, req);
					}
					catch(Exception e){ Toast.makeText(getApplicationContext(), "Send message ("+RECIPIENT+") failed.", Toast.LENGTH_LONG).show(); }
				}
				break;
				default: super.handleMessage(msg); break;
			}
		}
	}

	private class JoinToService extends Thread
	{
		public void run()
		{
			adMainApplication app;
			int cc = 0;

			// Polls once a second and gives up after about 121 seconds, restarting the service
			// every 20 seconds; it stops at once if the application is exiting. After a timeout it
			// still tries GetMainService and returns if that is null.
			while(GetServiceStatus() == false)
			{
				app = (adMainApplication)getApplication();
				if (app.exit_flag == true)
					return;

				if (cc > 120)
					break;

				try
				{
					Thread.sleep(1000);
					cc++;
					if (cc%20 == 0)
						new StartService(true).start();
				}
				catch(Exception e){}
			}

			a_main_service = GetMainService();
			if (a_main_service == null)
				return;

			try
			{
				// Accounts load only when the PIN status is true; the list is built off the UI
				// thread and swapped in on it.
				if (a_main_service.GetUserPinStatus() == false)
					return;

				ArrayList<String> al;
				AccountData ac_data;
				int i, total;

				total = a_main_service.GetTotalUserAccount();
				al = new ArrayList<String>();
				final ArrayList<AccountData> list = new ArrayList<AccountData>();

				for (i = 0; i < total; ++i)
				{
					al.clear();
					al = (ArrayList<String>)a_main_service.GetAccountList(i);

					ac_data = new AccountData();
					ac_data.no = al.get(0).toString().trim();
					ac_data.type = al.get(1).toString().trim();
					ac_data.name = al.get(2).toString().trim();
					ac_data.id = al.get(3).toString().trim();

					list.add(ac_data);
				}

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						a_account_list.clear();
						a_account_list.addAll(list);
						a_update_account.run();
					}
				});
			}
			catch(Exception e){}
		}
	}

	private void SendMessage()
	{
		String tmp;
		String acc_name;
		String acc_code;
		String nominal;
		String date;
		String bank_info;

		acc_name = a_acc_name.getText().toString().trim();
		// A position of -1 (nothing selected, such as before bank rows arrive) aborts before
		// indexing either list.
		if (a_acc_code.getSelectedItemPosition() < 0 || a_acc_bank.getSelectedItemPosition() < 0)
			return;
		acc_code = a_account_list.get(a_acc_code.getSelectedItemPosition()).no;
		bank_info = a_bilist.get(a_acc_bank.getSelectedItemPosition());

		nominal = a_with_cash.getText().toString();
		date = a_with_date.getText().toString();

		AlertDialog.Builder adb;
		AlertDialog ad;

		String buffer = WITHDRAW_HEADER+"\n";
		String s;

		// The letter shows the amount with grouping ("1500000" becomes "1,500,000"), while val
		// below sends the plain digits.
		s = nominal.replaceAll(",", "");
		nominal = adGlobal.format_text.DigitGrouping(s, 0, false, false);
		buffer += "Trading Account\t\t: "+acc_name+"("+acc_code+")\n";
		buffer += "Bank\t\t\t: "+bank_info+"\n";
		buffer += "Nominal\t\t\t: "+nominal+"\n";
		buffer += "Tanggal Penarikan Dana\t: "+date+"\n";
		buffer += WITHDRAW_FOOTER;
		// line breaks and field separators are replaced by control characters
		buffer = buffer.replace('\r', '\u0011');
		buffer = buffer.replace('\n', '\u0012');
		buffer = buffer.replace('|', '\u0013');

		final String sb = buffer;

		tmp = "";
		try
		{
			// Without a service the login id stays empty; a null id from the service aborts the
			// send.
			if (a_main_service != null)
			{
				tmp = a_main_service.GetLoginId();
				if (tmp == null)
					return;
			}
		}
		catch(Exception e){}

		final String uid = tmp;
		final String ac = acc_code;
		final String val = nominal.replace(",", "");
		final String bank = bank_info;
		final String dt = date;

		adb = new AlertDialog.Builder(this);
		adb.setMessage("Send message ("+RECIPIENT+")?");
		adb.setCancelable(false);
		adb.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				ArrayList<String> al = new ArrayList<String>();
				// Eight fields in fixed order: recipient, subject, letter, login id, account
				// number, amount, bank row and withdrawal date.
				al.add(0, RECIPIENT);
				al.add(1, "Permohonan Penarikan Dana. [ANDROID]");
				al.add(2, sb);

				al.add(3, uid);
				al.add(4, ac);
				al.add(5, val);
				al.add(6, bank);
				al.add(7, dt);

				a_command_handler.RequestCashWithdraw(al);
				// The screen closes right after queuing, without waiting for the outcome; a
				// failure toast uses the application context, so it can still appear.
				finish();
			}
		});

		adb.setNegativeButton("No", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		ad = adb.create();
		ad.show();
	}
}
