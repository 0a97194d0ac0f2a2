/*
 * Keeps a registry of which message services follow which stock codes, and which stock list each
 * member asked for. It tells the server when a stock gains its first follower or loses its last
 * one, and passes incoming 'B' records to the matching followers. RegisterMember hands out an id
 * and updates both lists, UnRegisterMember reverses that, and BroadcastMessage only reads the
 * stock list. The public methods are synchronized on the manager, so both lists change under one
 * lock. Outgoing strings go through a Handler to an executor that writes them one at a time, in
 * the order they were posted.
 */
package ipot.android.app;

import android.os.Handler;
import android.os.Message;

import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class adLiveTradeManager
{
	/**
	 * Pairs a member id with the service that receives its broadcasts; each stock entry holds one
	 * of these per subscribing member.
	 */
	final class adMemberId
	{
		int id;
		adMessageService ms;
	}
	
	final class adRegisteredStock
	{
		String stock;
		ArrayList<adMemberId> member = new ArrayList<adMemberId> ();
	}
	
	/**
	 * Holds the stock list a member registered with, so UnRegisterMember knows which stock entries
	 * to detach it from.
	 */
	final class adRegisteredMember
	{
		int id;
		ArrayList<String> stock = new ArrayList<String> ();
	}

	private class SSLWriteThread extends Thread
	{
		private String a_msg;
		
		public SSLWriteThread (String msg)
		{
			a_msg = msg;
		}
		
		public void run ()
		{
			adGlobal.service_control.WriteSSL (a_msg);
		}
	}

	private class WriteSSLHandler extends Handler
	{
		private static final int ID_WRITE_SSL_MESSAGE = 2228225;
		/**
		 * Core size 0 and at most one thread, so the worker thread ends after one idle second and
		 * a new one starts on the next write.
		 */
		private final ExecutorService a_write_executor = new ThreadPoolExecutor (0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable> ());
		
		public void handleMessage (Message msg)
		{
			switch (msg.what)
			{
				case ID_WRITE_SSL_MESSAGE:
					if (adGlobal.service_control != null)
					{
						// Writes run in order on one worker thread, so the SSL write never runs on the
						// handler's thread.
						a_write_executor.execute (new SSLWriteThread (msg.obj.toString ()));
					}
					break;
					
				default:
					super.handleMessage (msg);
					break;
			}
		}
		
		/**
		 * The Handler is built without a Looper argument, so it binds to the thread that created
		 * the manager, and that thread needs a Looper.
		 */
		public void PostMessage (String message)
		{
			sendMessage (obtainMessage (ID_WRITE_SSL_MESSAGE, message));
		}
	}

	private ArrayList<adRegisteredStock> a_stock = new ArrayList<adRegisteredStock> ();
	private ArrayList<adRegisteredMember> a_member = new ArrayList<adRegisteredMember> ();
	private adServiceControl a_sctrl;
	private WriteSSLHandler a_write_ssl_handler = new WriteSSLHandler ();
	/**
	 * Ids start at 111 and go up by one per registration, and no id is reused. ClearAllManager
	 * does not reset the counter.
	 */
	private int a_member_index = 111;

	adLiveTradeManager (adServiceControl sctrl)
	{
		a_sctrl = sctrl;
	}

	public synchronized int RegisterMember (adMessageService ms, ArrayList<String> stock_list)
	{
		// The id is used up before the list is checked, so a list with only blank entries still
		// gets an id and a member entry.
		int member_index = a_member_index;
		a_member_index++;

		// The wildcard path runs only when "*" is the sole entry. A list mixing "*" with codes
		// falls to the loop below, which skips the "*".
		if (stock_list.size () == 1 && stock_list.get (0).toString ().trim ().compareToIgnoreCase ("*") == 0)
		{
			String stock = stock_list.get (0).toString ().trim ();

			if (stock.compareToIgnoreCase ("*") == 0)
			{
				/* Check if this is the first member registering asterisk
				 */
				int stock_member_size = GetStockMemberSize (stock);
				// For the first wildcard member, an unsubscribe is posted for each stock already
				// listed, then one all-stocks request "B|0|RG|1|1". Those stocks keep their
				// entries and members, so name matching in BroadcastMessage still reaches them.
				if (stock_member_size == 0)
				{
					UnRegisterEveryStock ();
					RegisterAllStock ();
				}

				// Later wildcard members only join the existing "*" entry, and no server message
				// is sent.
				AddStockMember (stock, member_index, ms);
			}
		}
		else
		{
			for (int i = 0; i < stock_list.size (); i++)
			{
				String stock = stock_list.get (i).toString ().trim ();
				if (stock == null || stock.compareToIgnoreCase ("") == 0 || stock.compareToIgnoreCase ("*") == 0)
				{
					continue;
				}
				// Matching ignores case. For example, if one member registers "AAA" and another
				// "aaa", only the first posts a register, and the second joins the same entry.
				int stock_index = FindStockIndex (stock);
				if (stock_index == -1)
				{
					/* This is the newcomer stock
					 * Immediately send registering message to server
					 */
					RegisterSingleStock (stock);
				}
				AddStockMember (stock, member_index, ms);
			}
		}

		AddMemberStock (member_index, stock_list);

		return (member_index);
	}

	public synchronized void UnRegisterMember (int member_id)
	{
		// Ids that are unknown or already removed return with no change, which also ensures the
		// list fetched below is not null.
		int index = FindMemberIdIndex (member_id);
		if (index == -1)
		{
			return;
		}

		ArrayList<String> stock_list = GetMemberStockArray (member_id);
		if (stock_list.size () == 1 && stock_list.get (0).toString ().trim ().compareToIgnoreCase ("*") == 0)
		{
			String stock = stock_list.get (0).toString ().trim ();

			if (stock.compareToIgnoreCase ("*") == 0)
			{
				RemoveStockMember (stock, member_id);
				int sz = GetStockMemberSize (stock);
				if (sz == 0)
				{
					// The "*" entry is removed before RegisterEveryStock runs over a_stock, so no
					// subscribe message is built for "*" itself.
					RemoveStock (stock);
					UnRegisterAllStock ();
					RegisterEveryStock ();
				}
			}
		}
		else
		{
			int member_stock_size = GetMemberStockSize (member_id);

			for (int i = 0; i < member_stock_size; i++)
			{
				String stock = stock_list.get (i).toString ().trim ();
				if (stock.compareToIgnoreCase ("") == 0 || stock.compareToIgnoreCase ("*") == 0)
				{
					continue;
				}
				// A stock is removed and unsubscribed on the server only when its member list is
				// empty, so stocks shared with other members stay subscribed.
				RemoveStockMember (stock, member_id);

				int stock_member_size = GetStockMemberSize (stock);
				if (stock_member_size == 0)
				{
					RemoveStock (stock);
					UnRegisterSingleStock (stock);
				}
			}
		}

		RemoveMember (member_id);
	}

	public synchronized void BroadcastMessage (ArrayList<String> msg)
	{
		// Records with fewer than adTradeRecord.LENGTH fields, or whose header field does not
		// start with 'B', are dropped.
		if (msg.size () < adTradeRecord.LENGTH)
		{
			return;
		}
		if (msg.get (adTradeRecord.RECORD_TYPE_HEADER).charAt (0) != 'B')
		{
			return;
		}

		for (int stock_index = 0; stock_index < GetStockSize (); stock_index++)
		{
			String stock = GetStockObject (stock_index);
			if (stock == null || stock.compareToIgnoreCase ("") == 0)
			{
				continue;
			}

			// Wildcard members receive every record. Other entries receive only records whose SEC
			// field equals the stock code, ignoring case.
			if (stock.compareToIgnoreCase ("*") == 0)
			{
				for (int i = 0; i < GetStockMemberSize (stock_index); i++)
				{
					// An exception thrown by one callback is swallowed, so the remaining
					// subscribers still receive the record.
					try
					{
						adMessageService ms = GetStockMemberObject (stock_index, i);
						ms.MessageCallback (msg);
					}
					catch (Exception e)
					{
					}
				}
			}
			else if (stock.compareToIgnoreCase (msg.get (adTradeRecord.SEC)) == 0)
			{
				for (int i = 0; i < GetStockMemberSize (stock_index); i++)
				{
					try
					{
						adMessageService ms = GetStockMemberObject (stock_index, i);
						ms.MessageCallback (msg);
					}
					catch (Exception e)
					{
					}
				}
			}
		}
	}

	private void RegisterSingleStock (String stock)
	{
		// Messages take the form "B|<stock>|RG|<flag>|1". The register methods send flag 1, the
		// unregister methods send flag 0, and the all-stocks forms put "0" in the stock slot.
		String refresh_msg = "B|" + stock.trim () + "|RG|1|1";
		a_write_ssl_handler.PostMessage (refresh_msg);
	}

	private void RegisterEveryStock ()
	{
		for (int i = 0; i < GetStockSize (); i++)
		{
			String stock = GetStockObject (i);
			if (stock == null || stock.compareToIgnoreCase ("") == 0)
			{
				continue;
			}

			String refresh_msg = "B|" + stock.trim () + "|RG|1|1";
			a_write_ssl_handler.PostMessage (refresh_msg);
		}
	}

	private void RegisterAllStock ()
	{
		String refresh_msg = "B|0|RG|1|1";

		a_write_ssl_handler.PostMessage (refresh_msg);
	}

	private void UnRegisterSingleStock (String stock)
	{
		String refresh_msg = "B|" + stock.trim () + "|RG|0|1";
		a_write_ssl_handler.PostMessage (refresh_msg);
	}

	private void UnRegisterEveryStock ()
	{
		for (int i = 0; i < GetStockSize (); i++)
		{
			String stock = GetStockObject (i);
			if (stock == null || stock.compareToIgnoreCase ("") == 0)
			{
				continue;
			}
			String refresh_msg = "B|" + stock.trim () + "|RG|0|1";
			a_write_ssl_handler.PostMessage (refresh_msg);
		}
	}

	private void UnRegisterAllStock ()
	{
		String refresh_msg = "B|0|RG|0|1";

		a_write_ssl_handler.PostMessage (refresh_msg);
	}

	private int GetStockSize ()
	{
		return (a_stock.size ());
	}

	/**
	 * A stock with no entry counts as zero members. Callers rely on this to detect a first
	 * subscriber or a last leaver.
	 */
	private int GetStockMemberSize (String stock)
	{
		int index = FindStockIndex (stock);
		if (index == -1)
		{
			return (0);
		}
		else
		{
			return (GetStockMemberSize (index));
		}
	}

	private int GetStockMemberSize (int stock_index)
	{
		return (a_stock.get (stock_index).member.size ());
	}

	private String GetStockObject (int stock_index)
	{
		return (a_stock.get (stock_index).stock);
	}

	private adMessageService GetStockMemberObject (int stock_index, int member_index)
	{
		return (a_stock.get (stock_index).member.get (member_index).ms);
	}

	private ArrayList<adMemberId> GetStockMemberArray (int stock_index)
	{
		return (a_stock.get (stock_index).member);
	}

	/**
	 * The search is a linear scan that ignores case and returns the first match, or -1 if there is
	 * none.
	 */
	private int FindStockIndex (String stock)
	{
		for (int i = 0; i < GetStockSize (); i++)
		{
			if (a_stock.get (i).stock.compareToIgnoreCase (stock) == 0)
			{
				return (i);
			}
		}

		return (-1);
	}

	private int FindStockMemberIdIndex (int stock_index, int member_id)
	{
		ArrayList<adMemberId> member = GetStockMemberArray (stock_index);
		int sz = GetStockMemberSize (stock_index);

		for (int i = 0; i < sz; i++)
		{
			if (member.get (i).id == member_id)
			{
				return (i);
			}
		}

		return (-1);
	}

	/**
	 * The first member of a stock creates its entry. Adding the same id again to that stock adds a
	 * second entry, not a replacement.
	 */
	private void AddStockMember (String stock, int member_id, adMessageService ms)
	{
		int stock_index = FindStockIndex (stock);
		if (stock_index == -1)
		{
			adRegisteredStock rstock = new adRegisteredStock ();
			rstock.stock = stock;

			adMemberId md = new adMemberId ();
			md.id = member_id;
			md.ms = ms;

			rstock.member.add (md);

			a_stock.add (rstock);
		}
		else
		{
			AddStockMember (stock_index, member_id, ms);
		}
	}

	private void AddStockMember (int stock_index, int member_id, adMessageService ms)
	{
		adMemberId md = new adMemberId ();
		md.id = member_id;
		md.ms = ms;

		a_stock.get (stock_index).member.add (md);
	}

	private boolean RemoveStockMember (String stock, int member_id)
	{
		int stock_index = FindStockIndex (stock);
		if (stock_index == -1)
		{
			return (false);
		}

		int index = FindStockMemberIdIndex (stock_index, member_id);
		if (index == -1)
		{
			return (false);
		}

		a_stock.get (stock_index).member.remove (index);
		return (true);
	}

	private boolean RemoveStock (String stock)
	{
		boolean ret = false;

		for (int i = 0; i < GetStockSize (); i++)
		{
			if (a_stock.get (i).stock.compareToIgnoreCase (stock) == 0)
			{
				a_stock.remove (i);
				ret = true;
				break;
			}
		}

		return (ret);
	}

	private int GetMemberSize ()
	{
		return (a_member.size ());
	}

	private int GetMemberStockSize (int member_id)
	{
		int index = FindMemberIdIndex (member_id);
		if (index == -1)
		{
			return (0);
		}
		else
		{
			return (a_member.get (index).stock.size ());
		}
	}

	private ArrayList<String> GetMemberStockArray (int member_id)
	{
		int index = FindMemberIdIndex (member_id);
		if (index == -1)
		{
			return (null);
		}
		else
		{
			return (a_member.get (index).stock);
		}
	}

	private int FindMemberIdIndex (int member_id)
	{
		for (int i = 0; i < GetMemberSize (); i++)
		{
			if (a_member.get (i).id == member_id)
			{
				return (i);
			}
		}

		return (-1);
	}

	/**
	 * The caller's list object itself is stored, so later changes to it affect what
	 * UnRegisterMember detaches.
	 */
	private void AddMemberStock (int member_id, ArrayList<String> stock)
	{
		int index = FindMemberIdIndex (member_id);
		if (index == -1)
		{
			adRegisteredMember rm = new adRegisteredMember ();
			rm.id = member_id;
			rm.stock = stock;

			a_member.add (rm);
		}
		else
		{
			a_member.get (index).stock = stock;
		}
	}

	/**
	 * Only the first entry with this id is removed.
	 */
	private boolean RemoveMember (int member_id)
	{
		for (int i = 0; i < GetMemberSize (); i++)
		{
			if (a_member.get (i).id == member_id)
			{
				a_member.remove (i);
				return (true);
			}
		}

		return (false);
	}

	/**
	 * Only the local lists are emptied; no unsubscribe messages are posted.
	 */
	public synchronized void ClearAllManager ()
	{
		a_stock.clear ();
		a_member.clear ();
	}
}
