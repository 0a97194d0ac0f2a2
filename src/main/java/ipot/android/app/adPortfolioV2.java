/*
 * Shows one trading account's cash totals and its per-stock holdings, using data sent by a remote
 * main service. On start, a background thread waits for the service, reads the user's accounts and
 * fills the account spinner on the UI thread. Picking an account clears the screen, and a
 * PortfolioCommand thread replaces the service subscription with one for that account. Lists from
 * the service reach a_message, which hands them to a_message_handler. BroadcastMessage sends 'e'
 * records to the cash totals and 'd' records to the stock rows. a_ID and a_stopped change only
 * under a lock on the activity, so stopping cancels the live request and a late command thread
 * cannot subscribe again.
 */
package ipot.android.app;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.List;

public class adPortfolioV2 extends adBaseOrderActivity
{
	/**
	 * Command code passed to RequestCommand to subscribe to portfolio data for one account.
	 */
	private static final int PORTFOLIO						= 9;
	/**
	 * One account as read from GetAccountList: number, type, name and id, taken from positions 0
	 * to 3 and trimmed.
	 */
	final class AccountData
	{
		String no;
		String type;
		String name;
		String id;
	}

	private TextView 		a_bopen;
	private TextView 		a_bdone;
	private TextView 		a_sopen;
	private TextView 		a_sdone;
	private TextView 		a_rcash;
	private TextView 		a_rlimit;
	private TextView 		a_acc_name;
	private Spinner			a_acc_code;
	
	private adBaseActivity.MessageHandler	a_message_handler	= new adBaseActivity.MessageHandler();
	/**
	 * Handle returned by RequestCommand for the live subscription; 0 means there is none.
	 */
	private int					a_ID				= 0;
	/**
	 * Set in onStop. A PortfolioCommand thread that takes the lock after this removes any old
	 * request and returns without subscribing.
	 */
	private boolean				a_stopped			= false;

	/**
	 * Stub handed to the service as the message callback. It only forwards the list to the handler
	 * and touches no views.
	 */
	private adMessageService.Stub a_message = new adMessageService.Stub()
	{
		@Override
		public void MessageCallback(List<String> sl) throws RemoteException
		{
			a_message_handler.PostMessage((ArrayList<String>)sl);
		}
	};	
	
	/**
	 * Posted through runOnUiThread after the row list changes, so the ListView is refreshed on the
	 * UI thread.
	 */
	private Runnable a_update_portfolio = new Runnable()
	{
		public void run()
		{
			a_portfolio_adapter.notifyDataSetChanged();
		}
	};	

	private PortfolioAdapter a_portfolio_adapter = new PortfolioAdapter();
	
	/**
	 * Holds one PortfolioList per stock. Each row keeps its own inflated view, so getView returns
	 * that view and ignores the recycled one, and getItem and getItemId carry no data.
	 */
	private class PortfolioAdapter extends BaseAdapter
	{
		private ArrayList<PortfolioList> al = new ArrayList<PortfolioList>();

		public int getCount()
		{
			return al.size();
		}

		public Object getItem(int pos)
		{
			return null;
		}

		public long getItemId(int pos)
		{
			return 0;
		}

		public View getView(int pos, View v, ViewGroup vg)	
		{
			return al.get(pos).GetView();
		}

		private void AddPortfolio(PortfolioList pl)
		{
			al.add(pl);
			runOnUiThread(a_update_portfolio); 	
		}

		private void CleanUp()	
		{
			al.clear();
			runOnUiThread(a_update_portfolio); 	
		}
	}		
	
	/**
	 * One list row. It inflates portfolio_list_v2 when constructed and keeps its text views, which
	 * PortfolioStock rewrites in place when the same stock code arrives again.
	 */
	private class PortfolioList
	{
		private View		v = LayoutInflater.from(adPortfolioV2.this).inflate(R.layout.portfolio_list_v2, null);
		private TextView	stock = (TextView)v.findViewById(R.id.TV_PL_STOCK);
		private TextView	avg = (TextView)v.findViewById(R.id.TV_PL_AVERAGE);
		private TextView	avbl = (TextView)v.findViewById(R.id.TV_PL_AVAILABLE);
		private TextView	bopen = (TextView)v.findViewById(R.id.TV_PL_BUY_OPEN);
		private TextView	sopen = (TextView)v.findViewById(R.id.TV_PL_SELL_OPEN);
		private TextView	potgl = (TextView)v.findViewById(R.id.TV_PL_POT_GL);

		PortfolioList()
		{
		}

		public View GetView()
		{
			return v;
		}
	}
	
	/**
	 * Account whose stock records are shown; stock records for any other account number are
	 * ignored.
	 */
	private String a_acc_no = "";
	private ArrayList<AccountData> a_account_list = new ArrayList<AccountData>();
	
	private adMainService a_main_service;
		
	public void onCreate(Bundle b) 
	{
		super.onCreate(b);
		
		setContentView(R.layout.portfolio_layout_v2);
		
		// The account header comes from a stub, so its name label and spinner are looked up in the
		// inflated view and not in the activity layout.
		ViewStub vs = (ViewStub)findViewById(R.id.VS_PL_ACCOUNT);
		View view = vs.inflate();
		a_acc_name = (TextView)view.findViewById(R.id.TV_AMB_ACC_NAME);
		a_acc_code = (Spinner)view.findViewById(R.id.S_AMB_ACC_CODE);
		
		InitTabBar(R.id.VS_PL_TAB_BAR);
		InitMenuBar(R.id.VS_PL_DEFAULT_MENU);
		SetTabBackground(35651592);
		Init();
	}

	/**
	 * Clears the stop flag so that a later PortfolioCommand may subscribe, then blanks the screen.
	 * The service join runs on its own thread because it may sleep for up to about two minutes.
	 */
	public void onStart()
	{
		super.onStart();
		synchronized (this)
		{
			a_stopped = false;
		}
		ClearAll();
		new JoinToService().start();
	}

	public void onStop()
	{
		try
		{
			// Cancels the live request under the lock so it cannot interleave with a
			// PortfolioCommand thread. A RemoteException is swallowed, and super.onStop still
			// runs.
			synchronized (this)
			{
				a_stopped = true;
				if (a_ID != 0)
				{
					a_main_service.RemoveCommand(a_ID);
				}
				a_ID = 0;
			}
		}
		catch (RemoteException re) {};
		super.onStop();		
	}

	private void Init()
	{
		// Starts the service if it is not running, then zeroes each cash total found in the layout
		// and attaches the row adapter to the list.
		if (!GetServiceStatus()) new StartService(true).start();
				
		a_bopen = (TextView)findViewById(R.id.TV_PL_BUY_OPEN);
		if (a_bopen != null) a_bopen.setText("0");
		a_bdone = (TextView)findViewById(R.id.TV_PL_BUY_DONE);
		if (a_bdone != null) a_bdone.setText("0");
		a_sopen = (TextView)findViewById(R.id.TV_PL_SELL_OPEN);
		if (a_sopen != null) a_sopen.setText("0");
		a_sdone = (TextView)findViewById(R.id.TV_PL_SELL_DONE);
		if (a_sdone != null) a_sdone.setText("0");
		a_rcash = (TextView)findViewById(R.id.TV_PL_REAL_CASH);
		if (a_rcash != null) a_rcash.setText("0");
		a_rlimit = (TextView)findViewById(R.id.TV_PL_REM_LIMIT);
		if (a_rlimit != null) a_rlimit.setText("0");

		ListView lv = (ListView)findViewById(R.id.LV_PL_PORTFOLIO);
		if (lv != null) lv.setAdapter(a_portfolio_adapter);

		SaveAct(this, 35651592);
	}

	@Override
	protected void BroadcastMessage(ArrayList<String> al)
	{
		if (al.size() >= 1)
		{
			// The first character of element 0 selects the record kind; any kind other than 'e' or
			// 'd' is ignored.
			switch (al.get(0).charAt(0))
			{
			case 'e':
				PortfolioCash(al);
				break;
			case 'd':
				PortfolioStock(al);
				break;
			}
		}
	}		
	
	/**
	 * Requires at least adPortfolioCashRecord.LENGTH fields. Open counts are orders minus done,
	 * e.g. 10 buy orders with 4 done shows 6 open. Real cash is shown with its sign flipped, so
	 * 250000 is shown as -250000. If a field fails to parse, values parsed before it are kept and
	 * the rest stay 0.
	 */
	private void PortfolioCash(ArrayList<String> al)
	{
		if (al.size() >= adPortfolioCashRecord.LENGTH)
		{
			int bop = 0;
			int bd = 0;
			int sop = 0;
			int sd = 0;
			long rc = 0;
			long rl = 0;
			
			try
			{
				int bo = Integer.parseInt(al.get(adPortfolioCashRecord.BUY_ORDER));
				bd = Integer.parseInt(al.get(adPortfolioCashRecord.BUY_DONE));
				bop = bo - bd;
				int so = Integer.parseInt(al.get(adPortfolioCashRecord.SELL_ORDER));
				sd = Integer.parseInt(al.get(adPortfolioCashRecord.SELL_DONE));
				sop = so - sd;
				rc = Long.parseLong(al.get(adPortfolioCashRecord.REAL_CASH_BALANCE))*-1;
				rl = Long.parseLong(al.get(adPortfolioCashRecord.REMAINING_LIMIT));
			}
			catch(Exception e) {};
			
			if (a_bopen != null) a_bopen.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bop), 0, false, false));
			if (a_bdone != null) a_bdone.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bd), 0, false, false));
			if (a_rcash != null) a_rcash.setText(adGlobal.format_text.DigitGrouping(String.valueOf(rc), 0, false, false));
			if (a_sopen != null) a_sopen.setText(adGlobal.format_text.DigitGrouping(String.valueOf(sop), 0, false, false));
			if (a_sdone != null) a_sdone.setText(adGlobal.format_text.DigitGrouping(String.valueOf(sd), 0, false, false));
			if (a_rlimit != null) a_rlimit.setText(adGlobal.format_text.DigitGrouping(String.valueOf(rl), 0, false, false));
		}
	}
	
	/**
	 * Only uses records for the currently selected, non-empty account. Quantities are divided by
	 * adGlobal.LOT with integer division, e.g. with LOT 100, 1050 available shows as 10.
	 */
	private void PortfolioStock(ArrayList<String> al)
	{
		if (al.size() >= adPortfolioStockRecord.LENGTH)
		{	
			String accno = al.get(adPortfolioStockRecord.ACCOUNT_NO).trim();
			
			if ((accno.compareToIgnoreCase("") != 0) && (accno.compareToIgnoreCase(a_acc_no) == 0))
			{	
				String stock = al.get(adPortfolioStockRecord.SEC).trim();
				String avg = al.get(adPortfolioStockRecord.AVERAGE);
				String potgl = al.get(adPortfolioStockRecord.GAIN_LOSS);
				int avbl = 0;
				int bop = 0;
				int sop = 0;
				
				try
				{
					avbl = Integer.parseInt(al.get(adPortfolioStockRecord.AVAILABLE))/adGlobal.LOT;
					int bo = Integer.parseInt(al.get(adPortfolioStockRecord.BUY_ORDER))/adGlobal.LOT;
					int bd = Integer.parseInt(al.get(adPortfolioStockRecord.BUY_DONE))/adGlobal.LOT;
					bop = bo - bd;
					int so = Integer.parseInt(al.get(adPortfolioStockRecord.SELL_ORDER))/adGlobal.LOT;
					int sd = Integer.parseInt(al.get(adPortfolioStockRecord.SELL_DONE))/adGlobal.LOT;
					sop = so - sd;
				}
				catch (Exception e) {};
				
				// The default colour covers a zero or unparseable gain/loss. The value is
				// truncated to a whole number first, so 0.7 or -0.5 counts as zero and keeps the
				// default colour.
				int clr = -870393;
				long pgl = 0;
				try
				{
					pgl = (long)Double.parseDouble(potgl);
				}
				catch (NumberFormatException e) {};
				if (pgl > 0) clr = -12995254;
				else
					if (pgl < 0) clr = -1048536;

				// Finds the row whose shown stock code matches, ignoring case and surrounding
				// spaces. If one matches, it is rewritten and the method returns; if none matches,
				// a new row is appended. The displayed text acts as the key, so two records with
				// the same code share one row.
				if (a_portfolio_adapter.getCount() >= 0)
				{
					for (int i=0; i<a_portfolio_adapter.getCount(); i++)
					{
						String s = a_portfolio_adapter.al.get(i).stock.getText().toString().trim();
						if (stock.compareToIgnoreCase(s) == 0)
						{
							a_portfolio_adapter.al.get(i).stock.setTextColor(clr);
							a_portfolio_adapter.al.get(i).avg.setText(adGlobal.format_text.DigitGrouping(avg, 0, false, false));
							a_portfolio_adapter.al.get(i).avg.setTextColor(clr);
							a_portfolio_adapter.al.get(i).avbl.setText(String.valueOf(avbl));
							a_portfolio_adapter.al.get(i).avbl.setTextColor(clr);
							a_portfolio_adapter.al.get(i).bopen.setText(String.valueOf(bop));
							a_portfolio_adapter.al.get(i).bopen.setTextColor(clr);
							a_portfolio_adapter.al.get(i).sopen.setText(String.valueOf(sop));
							a_portfolio_adapter.al.get(i).sopen.setTextColor(clr);
							a_portfolio_adapter.al.get(i).potgl.setText(adGlobal.format_text.DigitGrouping(potgl, 0, false, false));
							a_portfolio_adapter.al.get(i).potgl.setTextColor(clr);
							return;
						}
					}
					PortfolioList pl = new PortfolioList();
					pl.stock.setText(stock);
					pl.stock.setTextColor(clr);
					pl.avg.setText(adGlobal.format_text.DigitGrouping(avg, 0, false, false));
					pl.avg.setTextColor(clr);
					pl.avbl.setText(String.valueOf(avbl));
					pl.avbl.setTextColor(clr);
					pl.bopen.setText(String.valueOf(bop));
					pl.bopen.setTextColor(clr);
					pl.sopen.setText(String.valueOf(sop));
					pl.sopen.setTextColor(clr);
					pl.potgl.setText(adGlobal.format_text.DigitGrouping(potgl, 0, false, false));
					pl.potgl.setTextColor(clr);
					a_portfolio_adapter.AddPortfolio(pl);
				}
				else
				{
					PortfolioList pl = new PortfolioList();
					pl.stock.setText(stock);
					pl.stock.setTextColor(clr);
					pl.avg.setText(adGlobal.format_text.DigitGrouping(avg, 0, false, false));
					pl.avg.setTextColor(clr);
					pl.avbl.setText(String.valueOf(avbl));
					pl.avbl.setTextColor(clr);
					pl.bopen.setText(String.valueOf(bop));
					pl.bopen.setTextColor(clr);
					pl.sopen.setText(String.valueOf(sop));
					pl.sopen.setTextColor(clr);
					pl.potgl.setText(adGlobal.format_text.DigitGrouping(potgl, 0, false, false));
					pl.potgl.setTextColor(clr);
					a_portfolio_adapter.AddPortfolio(pl);
				}
			}
		}
	}

	/**
	 * Zeroes the cash totals and empties the row list. Called on start and on each account switch,
	 * so rows from the previous account do not stay on screen.
	 */
	private void ClearAll()
	{
		if (a_bopen != null) a_bopen.setText("0");
		if (a_bdone != null) a_bdone.setText("0");
		if (a_sopen != null) a_sopen.setText("0");
		if (a_sdone != null) a_sdone.setText("0");
		if (a_rcash != null) a_rcash.setText("0");
		if (a_rlimit != null) a_rlimit.setText("0");
		a_portfolio_adapter.CleanUp();
	}

	/**
	 * Makes remote calls, so it runs off the UI thread. Under the activity lock it removes the
	 * previous request, returns if the activity has stopped, and otherwise records the account and
	 * stores the new request handle. The request arguments are the account number and then the
	 * account id.
	 */
	private class PortfolioCommand extends Thread
	{
		private String no;
		private String id;
		
		PortfolioCommand(String n, String i)
		{
			no = n;
			id = i;
		}

		public void run()
		{
			ArrayList<String> al = new ArrayList<String>();
			al.add(0, no);
			al.add(1, id);
			
			synchronized (adPortfolioV2.this)
			{
				try
				{
					if (a_ID != 0)
					{
						a_main_service.RemoveCommand(a_ID);
					}
					a_ID = 0;
					if (a_stopped)
						return;
					a_acc_no = no;
					a_ID = a_main_service.RequestCommand(a_message, PORTFOLIO, al);
				}
				catch (RemoteException re) {};
			}
		}
	}
	
	/**
	 * Runs on the UI thread. It rebuilds the spinner from the account numbers and shows the first
	 * account's name. When there are two or more accounts, it selects the one whose number matches
	 * the application's saved acc_code, ignoring case.
	 */
	private Runnable a_update_account = new Runnable()
	{
		public void run()
		{
			int sz = a_account_list.size();
			String[] s = new String[sz];
			for (int i=0; i<sz; i++)
			{
				s[i] = a_account_list.get(i).no;
			}
			ArrayAdapter<String> aa = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_item, s);
			aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			if (a_acc_code != null)
			{
				a_acc_code.setAdapter(aa);
				a_acc_code.setOnItemSelectedListener(a_item_click);
			}
			if (a_acc_name != null) 
			{
				if (sz > 0) a_acc_name.setText(a_account_list.get(0).name);
			}
			if (sz > 1)
			{
				String acc_code = ((adMainApplication)getApplication()).acc_code;
				if (acc_code.compareToIgnoreCase("") != 0)
				{
					for (int i=0; i<sz; i++)
					{
						String ac = a_account_list.get(i).no;
						if (acc_code.compareToIgnoreCase(ac) == 0)
						{
							a_acc_code.setSelection(i);
						}
					}
				}
			}
		}
	};
	
	/**
	 * Shows the chosen account's name and saves its number in the application so the same account
	 * is selected next time. It then starts a PortfolioCommand for that account.
	 */
	private AdapterView.OnItemSelectedListener a_item_click = new AdapterView.OnItemSelectedListener()
	{
		public void onItemSelected(AdapterView<?> av, View v, int pos, long id)
		{	
			if ((a_acc_name != null) && (pos < a_account_list.size()))
			{
				a_acc_name.setText(a_account_list.get(pos).name);
				String acc_no = a_account_list.get(pos).no;
				String acc_id = a_account_list.get(pos).id;
				((adMainApplication)getApplication()).acc_code = acc_no;
				// Set before the command thread runs, so stock records for the previous account
				// are dropped from this point on.
				a_acc_no = acc_no;
				new PortfolioCommand(acc_no, acc_id).start();
				ClearAll();
			}
		}
		public void onNothingSelected(AdapterView<?> av)
		{
		}
	};
	
	/**
	 * Polls once a second for the service and starts it again on every 20th try. The count > 120
	 * check runs before each sleep, so the thread sleeps at most 121 times, with restarts at 20,
	 * 40 and so on up to 120. It still asks for the service after a timeout, but returns at once
	 * if the application is exiting.
	 */
	private class JoinToService extends Thread
	{
		public void run()
		{
			int count = 0;
			for (;;)
			{
				if (GetServiceStatus())
				{
					break;
				}
				if (((adMainApplication)getApplication()).exit_flag) 
				{
					return;
				}
				if (count > 120) break;
				try
				{
					sleep(1000);
					count++;
					if (count%20 == 0) new StartService(true).start();
				}
				catch (Exception e) {};
			}
			
			a_main_service = GetMainService();
			
			if (a_main_service != null)
			{
				try
				{
					// Accounts are read only when the PIN status is true. The list is built on
					// this thread and handed to the UI thread in one step, so a_account_list only
					// changes there. Any failure leaves the account list as it was.
					if (a_main_service.GetUserPinStatus())
					{
						int total = a_main_service.GetTotalUserAccount();
						ArrayList<String> al = new ArrayList<String>();
						final ArrayList<AccountData> list = new ArrayList<AccountData>();
						for (int i=0; i<total; i++)
						{
							al.clear();
							al = (ArrayList<String>)a_main_service.GetAccountList(i);
							AccountData ac = new AccountData();
							ac.no = al.get(0).toString().trim();
							ac.type = al.get(1).toString().trim();
							ac.name = al.get(2).toString().trim();
							ac.id = al.get(3).toString().trim();
							list.add(ac);
						}
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								a_account_list.clear();
								a_account_list.addAll(list);
								a_update_account.run();
							}
						});
					}
				}
				catch(Exception e) {};
			}
		}
	}
}
