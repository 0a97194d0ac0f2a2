/*
 * Shows the user's accounts, cash totals and per-stock holdings. On start, JoinToService waits for
 * the main service, loads the account list when the PIN status is set, and fills the account
 * spinner on the UI thread. Choosing an account starts PortfolioCommand, which registers command
 * PORTFOLIO with the service under the fragment's lock. The service answers through a_message and
 * a_message_handler into BroadcastMessage. That method routes 'e' records to the cash totals and
 * 'd' records to the holdings list. a_ID and a_stopped are guarded by the fragment's monitor, so
 * onStop and a late command thread cannot both leave a command registered.
 */
package ipot.android.app;

import android.os.Bundle;
import android.os.Looper;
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

public class adPortfolioFragment extends adBaseOrderFragment
{
	/**
	 * Passed to RequestCommand as the command code.
	 */
	private final int PORTFOLIO = 9;
	
	private adMainService a_main_service;
	private TextView a_acc_name;
	private Spinner a_acc_code;
	private TextView a_bopen;
	private TextView a_bdone;
	private TextView a_sopen;
	private TextView a_sdone;
	private TextView a_rcash;
	private TextView a_rlimit;
	private TextView a_equity;
	
	/**
	 * Posted to the UI thread by PortfolioAdapter each time its row list changes.
	 */
	private Runnable a_update_portfolio = new Runnable ()
	{
		@Override
		public void run()
		{
			a_portfolio_adapter.notifyDataSetChanged();
		}
	};
	
	private PortfolioAdapter a_portfolio_adapter = new PortfolioAdapter();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
	{
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.portfolio_layout_v2, null);
		
		View vs = ((ViewStub)v.findViewById(R.id.VS_PL_ACCOUNT)).inflate();
		a_acc_name = (TextView)vs.findViewById(R.id.TV_AMB_ACC_NAME);
		a_acc_code = (Spinner)vs.findViewById(R.id.S_AMB_ACC_CODE);
		
		InitTabBar(v, R.id.VS_PL_TAB_BAR);
		InitMenuBar(v, R.id.VS_PL_DEFAULT_MENU);
		// The totals start at "0" until the first cash record arrives.
		SetTabBackground(35651592);
		
		a_bopen = (TextView)v.findViewById(R.id.TV_PL_BUY_OPEN);
		if (a_bopen != null)
			a_bopen.setText("0");
		a_bdone = (TextView)v.findViewById(R.id.TV_PL_BUY_DONE);
		if (a_bdone != null)
			a_bdone.setText("0");
		a_sopen = (TextView)v.findViewById(R.id.TV_PL_SELL_OPEN);
		if (a_sopen != null)
			a_sopen.setText("0");
		a_sdone = (TextView)v.findViewById(R.id.TV_PL_SELL_DONE);
		if (a_sdone != null)
			a_sdone.setText("0");
		a_rcash = (TextView)v.findViewById(R.id.TV_PL_REAL_CASH);
		if (a_rcash != null)
			a_rcash.setText("0");
		a_rlimit = (TextView)v.findViewById(R.id.TV_PL_REM_LIMIT);
		if (a_rlimit != null)
			a_rlimit.setText("0");
		a_equity = (TextView)v.findViewById(R.id.TV_PL_EQUITY);
		if (a_equity != null)
			a_equity.setText("0");
		
		ListView lv = (ListView)v.findViewById(R.id.LV_PL_PORTFOLIO);
		if (lv != null)
			lv.setAdapter(a_portfolio_adapter);
		
		return v;
	}
	
	@Override
	public void onStart()
	{
		// Clears a_stopped before JoinToService runs; otherwise a PortfolioCommand started by the
		// account selection would return without registering.
		super.onStart();
		synchronized (this)
		{
			a_stopped = false;
		}
		ClearAll();
		new JoinToService().start();
	}
	
	@Override
	public void onStop()
	{
		try
		{
			// Uses the same lock as PortfolioCommand.run. A command thread that gets the lock
			// after this block sees a_stopped and registers nothing. A RemoteException here is
			// ignored, and onStop still finishes.
			synchronized (this)
			{
				a_stopped = true;
				if (a_ID != 0)
					a_main_service.RemoveCommand(a_ID);
				a_ID = 0;
			}
		}
		catch (RemoteException e) {}
		super.onStop();
	}
	
	@Override
	protected void BroadcastMessage(ArrayList<String> msg)
	{
		// The record type is the first character of the first field; any type other than 'e' or
		// 'd' is dropped.
		if (msg.size() >= 1)
		{
			switch (msg.get(0).charAt(0))
			{
				case 'e':
					PortfolioCash(msg);
					break;
				case 'd':
					PortfolioStock(msg);
					break;
			}
		}
	}
	
	/**
	 * Runs on its own thread because the service calls are remote. Each run removes the previous
	 * command before registering a new one, so at most one command ID is held in a_ID.
	 */
	private class PortfolioCommand extends Thread
	{
		private String no;
		private String id;
		
		PortfolioCommand(String acc_no, String acc_id)
		{
			no = acc_no;
			id = acc_id;
		}
		
		@Override
		public void run()
		{
			ArrayList<String> arg = new ArrayList<String>();
			arg.add(0, no);
			arg.add(1, id);
			try
			{
				synchronized (adPortfolioFragment.this)
				{
					if (a_ID != 0)
						a_main_service.RemoveCommand(a_ID);
					a_ID = 0;
					if (a_stopped)
						return;
					a_acc_no = no;
					a_ID = a_main_service.RequestCommand(a_message, PORTFOLIO, arg);
				}
			}
			catch (RemoteException e) {}
		}
	}
	
	private void PortfolioCash(ArrayList<String> msg)
	{
		// Each int or long is parsed in order. If one parse fails, the values already parsed are
		// kept and the rest stay 0, and all seven views are still written.
		if (msg.size() >= adPortfolioCashRecord.LENGTH)
		{
			int bo = 0;
			int bd = 0;
			int bop = 0;
			int so = 0;
			int sd = 0;
			int sop = 0;
			long rc = 0;
			long rl = 0;
			long rmtm = 0;
			long eq = 0;
			try
			{
				bo = Integer.parseInt(msg.get(adPortfolioCashRecord.BUY_ORDER));
				bd = Integer.parseInt(msg.get(adPortfolioCashRecord.BUY_DONE));
				// The open count is orders minus done. For example, 10 buy orders with 4 done
				// shows 6 open.
				bop = bo - bd;
				
				so = Integer.parseInt(msg.get(adPortfolioCashRecord.SELL_ORDER));
				sd = Integer.parseInt(msg.get(adPortfolioCashRecord.SELL_DONE));
				sop = so - sd;
				
				// The balance is shown with its sign flipped. Equity adds market-to-market to it:
				// a balance of "-500" and market-to-market of 200 gives 500 and 700.
				rc = Long.parseLong(msg.get(adPortfolioCashRecord.REAL_CASH_BALANCE)) * -1;
				rl = Long.parseLong(msg.get(adPortfolioCashRecord.REMAINING_LIMIT));
				rmtm = Long.parseLong(msg.get(adPortfolioCashRecord.REAL_MARKET_TO_MARKET));
				eq = rc + rmtm;
			}
			catch (Exception e) {}
			
			if (a_bopen != null)
				a_bopen.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bop), 0, false, false));
			if (a_bdone != null)
				a_bdone.setText(adGlobal.format_text.DigitGrouping(String.valueOf(bd), 0, false, false));
			if (a_rcash != null)
				a_rcash.setText(adGlobal.format_text.DigitGrouping(String.valueOf(rc), 0, false, false));
			if (a_sopen != null)
				a_sopen.setText(adGlobal.format_text.DigitGrouping(String.valueOf(sop), 0, false, false));
			if (a_sdone != null)
				a_sdone.setText(adGlobal.format_text.DigitGrouping(String.valueOf(sd), 0, false, false));
			if (a_rlimit != null)
				a_rlimit.setText(adGlobal.format_text.DigitGrouping(String.valueOf(rl), 0, false, false));
			if (a_equity != null)
				a_equity.setText(adGlobal.format_text.DigitGrouping(String.valueOf(eq), 0, false, false));
		}
	}
	
	private void PortfolioStock(ArrayList<String> msg)
	{
		if (msg.size() >= adPortfolioStockRecord.LENGTH)
		{
			int avbl = 0;
			// Holdings for a blank account number, or for an account other than the selected
			// a_acc_no, are ignored. Both comparisons ignore case.
			String accno = msg.get(adPortfolioStockRecord.ACCOUNT_NO).trim();
			if (accno.compareToIgnoreCase("") != 0)
			{
				if (accno.compareToIgnoreCase(a_acc_no) == 0)
				{
					String stock = msg.get(adPortfolioStockRecord.SEC).trim();
					String avg = msg.get(adPortfolioStockRecord.AVERAGE);
					String potgl = msg.get(adPortfolioStockRecord.GAIN_LOSS);
					
					int bop = 0;
					int sop = 0;
					try
					{
						// Quantities are divided by adGlobal.LOT with integer division, which
						// truncates. For example, with a LOT of 100, 250 becomes 2.
						avbl = Integer.parseInt(msg.get(adPortfolioStockRecord.AVAILABLE)) / adGlobal.LOT;
						int bo = Integer.parseInt(msg.get(adPortfolioStockRecord.BUY_ORDER)) / adGlobal.LOT;
						int bd = Integer.parseInt(msg.get(adPortfolioStockRecord.BUY_DONE)) / adGlobal.LOT;
						bop = bo - bd;
						int so = Integer.parseInt(msg.get(adPortfolioStockRecord.SELL_ORDER)) / adGlobal.LOT;
						int sd = Integer.parseInt(msg.get(adPortfolioStockRecord.SELL_DONE)) / adGlobal.LOT;
						sop = so - sd;
					}
					catch (Exception e) {}
					
					int clr = 0xfff2b807; // yellow
					long pgl = 0;
					try
					{
						// The cast drops the fraction toward zero. "12.7" gives 12 and green,
						// while "-0.4" gives 0 and keeps yellow.
						pgl = (long)Double.parseDouble(potgl);
					}
					catch (Exception e) {}
					if (pgl > 0)
						clr = 0xff39b54a; // green
					else if (pgl < 0)
						clr = 0xfff00028; // red
					
					if (a_portfolio_adapter.getCount() >= 0)
					{
						// Rows are matched on stock code, ignoring case. A match is updated in
						// place and the method returns, so each stock has at most one row.
						for (int i = 0; i < a_portfolio_adapter.getCount(); i++)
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
						// If no row matched, a new row is built and appended; AddPortfolio then
						// schedules the list refresh.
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
	}
	
	/**
	 * Resets every total to "0" and empties the holdings list. It is called on start and on each
	 * account change, so rows from another account do not remain.
	 */
	private void ClearAll()
	{
		if (a_bopen != null)
			a_bopen.setText("0");
		if (a_bdone != null)
			a_bdone.setText("0");
		if (a_sopen != null)
			a_sopen.setText("0");
		if (a_sdone != null)
			a_sdone.setText("0");
		if (a_rcash != null)
			a_rcash.setText("0");
		if (a_rlimit != null)
			a_rlimit.setText("0");
		if (a_equity != null)
			a_equity.setText("0");
		a_portfolio_adapter.CleanUp();
	}
	
	/**
	 * Holds one entry from GetAccountList: index 0 is the number, 1 the type, 2 the name and 3 the
	 * ID.
	 */
	final class AccountData
	{
		String no;
		String type;
		String name;
		String id;
	}
	
	private ArrayList<AccountData> a_account_list = new ArrayList<AccountData>();
	
	private AdapterView.OnItemSelectedListener a_item_click = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			if (a_acc_name != null)
			{
				if (position < a_account_list.size())
				{
					a_acc_name.setText(a_account_list.get(position).name);
					String acc_no = a_account_list.get(position).no;
					String acc_id = a_account_list.get(position).id;
					((adMainApplication)getActivity().getApplication()).acc_code = acc_no;
					a_acc_no = acc_no;
					new PortfolioCommand(acc_no, acc_id).start();
					ClearAll();
				}
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};
	
	private Runnable a_update_account = new Runnable ()
	{
		@Override
		public void run()
		{
			// Runs on the UI thread and fills the spinner with account numbers in list order.
			int sz = a_account_list.size();
			
			String[] s = new String[sz];
			for (int i = 0; i < sz; i++)
				s[i] = a_account_list.get(i).no;
			ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, s);
			aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			if (a_acc_code != null)
			{
				a_acc_code.setAdapter(aa);
				a_acc_code.setOnItemSelectedListener(a_item_click);
			}
			if (a_acc_name != null)
			{
				if (sz > 0)
					a_acc_name.setText(a_account_list.get(0).name);
			}
			
			// Only with more than one account does it restore the account saved in acc_code; with
			// one account, position 0 is the only choice.
			if (sz > 1)
			{
				String acc_code = ((adMainApplication)getActivity().getApplication()).acc_code;
				if (acc_code.compareToIgnoreCase("") != 0)
				{
					for (int i = 0; i < sz; i++)
					{
						String ac = a_account_list.get(i).no;
						if (acc_code.compareToIgnoreCase(ac) == 0)
							a_acc_code.setSelection(i);
					}
				}
			}
		}
	};
	
	private class JoinToService extends Thread
	{
		public void run()
		{
			// Polls once a second until the service reports ready, the application sets exit_flag,
			// or more than 120 checks have passed. The activity is fetched again each time, and a
			// null activity ends the thread.
			int time_elapsed = 0;
			adBaseActivity act = (adBaseActivity)getActivity();
			while (act != null && ! act.GetServiceStatus())
			{
				adMainApplication application = (adMainApplication)act.getApplication();
				if (application.exit_flag)
					return;
				// After the time limit it still goes on to ask for the main service.
				if (time_elapsed > 120)
					break;
				try
				{
					sleep(1000);
					time_elapsed++;
				}
				catch (Exception e) {}
				act = (adBaseActivity)getActivity();
			}
			
			if (act == null)
				return;
			a_main_service = act.GetMainService();
			if (a_main_service != null)
			{
				try
				{
					((adBaseActivity)getActivity()).GetNewShareLot();
					boolean status = a_main_service.GetUserPinStatus();
					// Accounts are loaded only when GetUserPinStatus returns true; otherwise the
					// spinner stays empty.
					if (status)
					{
						int total = a_main_service.GetTotalUserAccount(); 
						
						ArrayList<String> al = new ArrayList<String>();
						// Built off the UI thread into a local list. The shared a_account_list is
						// replaced only inside the posted runnable, where the spinner code reads
						// it.
						final ArrayList<AccountData> list = new ArrayList<AccountData>();
						for (int i = 0; i < total; i++)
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
						getActivity().runOnUiThread(new Runnable()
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
				catch (Exception e) {}
			}
		}
	}
	
	/**
	 * One inflated row and its six TextViews, created once per stock. getView returns this same
	 * view each time and ignores convertView.
	 */
	private class PortfolioList
	{
		private View v = LayoutInflater.from(getActivity()).inflate(R.layout.portfolio_list_v2, null);
		private TextView stock = (TextView)v.findViewById(R.id.TV_PL_STOCK);
		private TextView avg = (TextView)v.findViewById(R.id.TV_PL_AVERAGE);
		private TextView avbl = (TextView)v.findViewById(R.id.TV_PL_AVAILABLE);
		private TextView bopen = (TextView)v.findViewById(R.id.TV_PL_BUY_OPEN);
		private TextView sopen = (TextView)v.findViewById(R.id.TV_PL_SELL_OPEN);
		private TextView potgl = (TextView)v.findViewById(R.id.TV_PL_POT_GL);
		
		PortfolioList() {}
		
		public View GetView()
		{
			return this.v;
		}
	}
	
	private class PortfolioAdapter extends BaseAdapter
	{
		private ArrayList<PortfolioList> al = new ArrayList<PortfolioList>();
		
		@Override
		public int getCount()
		{
			return al.size();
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
			// Rows are kept in arrival order; getItem and getItemId carry no data.
			PortfolioList s = al.get(position);
			return s.GetView();
		}
		
		private void AddPortfolio(PortfolioList pl)
		{
			al.add(pl);
			getActivity().runOnUiThread(a_update_portfolio);
		}
		
		private void CleanUp()
		{
			al.clear();
			getActivity().runOnUiThread(a_update_portfolio);
		}
	}
	
	/**
	 * Bound to the main looper, so the service callback hands each message over rather than
	 * handling it on the binder thread.
	 */
	private MessageHandler a_message_handler = new MessageHandler(Looper.getMainLooper());
	/**
	 * Zero means no command is registered with the service.
	 */
	private int a_ID = 0;
	private boolean a_stopped = false;
	private adMessageService a_message = new adMessageService.Stub()
	{
		@Override
		public void MessageCallback(List<String> msg) throws RemoteException
		{
			a_message_handler.PostMessage((ArrayList<String>)msg);
		}
	};
	/**
	 * The account whose stock records are accepted; it is set on selection and again when a
	 * command is registered.
	 */
	private String a_acc_no = "";
}
