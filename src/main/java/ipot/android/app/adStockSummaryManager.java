/*
 * Tracks clients subscribed to stock summary updates by "stock.board" strings, forwards each
 * incoming summary record to the clients whose stock and board match, and asks the server to start
 * or stop the feed. RegisterMember stores a member, counts it under its key and posts a register
 * line; UnRegisterMember decrements that count and posts an unregister line when it reaches zero.
 * Outgoing lines go through a Handler into a one-worker executor that calls
 * adGlobal.service_control.WriteSSL. The public methods are synchronized on the manager, which
 * guards both lists.
 */
package ipot.android.app;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class adStockSummaryManager {
	
	/**
	 * One subscriber: its raw key, the parsed stock and board, its id and the callback that
	 * receives records.
	 */
	private final class adRegisteredMember
	{
		String			sb;
		String			stock;
		String			board;
		int			id;
		adMessageService	ms;
	}
	
	/**
	 * Number of members currently sharing one key.
	 */
	private final class adRegisteredStock
	{
		String			sb;
		int			count;
	}
	
    /**
     * Ids start at 111 and grow by one per registration; they are never reused.
     */
    private int a_member_id = 111;
	private adServiceControl a_sctrl = null;
	
    private ArrayList<adRegisteredMember> a_reg_member = new ArrayList<adRegisteredMember>();
    private ArrayList<adRegisteredStock> a_reg_stock = new ArrayList<adRegisteredStock>();

    adStockSummaryManager(adServiceControl sc)
    {
    	a_sctrl = sc;
    }
    
    public synchronized int RegisterMember(adMessageService ms, String sec_and_board)
    {
    	int id = a_member_id++;
    	this.AddRegisteredMember(ms, sec_and_board, id);
    	return id;
    }
    
    public synchronized void UnRegisterMember(int id)
    {
    	this.RemoveRegisteredMember(id);
    }
    
    public synchronized void BroadcastMessage(ArrayList<String> msg)
    {
    	// Records shorter than the four header fields are dropped before any index is read.
    	if(msg.size() < adStockSummaryRecord.LENGTH)
    		return;
    	// Only records whose header starts with 'D' are forwarded; an empty header string makes
    	// charAt throw.
    	if(msg.get(adStockSummaryRecord.RECORD_TYPE_HEADER).charAt(0) != 'D')
    		return;
    		
    	String stock = msg.get(adStockSummaryRecord.SEC);
    	String board = msg.get(adStockSummaryRecord.BOARD);
    	
    	for(int i = 0; i < this.GetRegisteredMemberSize(); i++)
    	{
    		// A RemoteException from one member's callback is swallowed so the remaining members
    		// still receive the record.
    		try {
				// Both comparisons ignore case; a member registered without a board holds "RG" and
				// so only matches RG records.
				if (a_reg_member.get(i).stock.compareToIgnoreCase(stock) == 0) {
					if (a_reg_member.get(i).board.compareToIgnoreCase(board) == 0)
						a_reg_member.get(i).ms.MessageCallback(msg);
				}
			} catch (RemoteException e) {
				
			}
    	}
    }
    
    //Private Methods
    
    private int GetRegisteredStockSize()
    {
    	return a_reg_stock.size();
    }
    
    /**
     * Linear, case-insensitive search; returns -1 when the key is absent.
     */
    private int FindRegisteredStockIndex(String sb)
    {
    	for(int i = 0; i < this.GetRegisteredStockSize(); i++)
    	{
    		if(a_reg_stock.get(i).sb.compareToIgnoreCase(sb) == 0)
    			return i;
    	}
    	
    	return -1;
    }
    
    /**
     * Keyed by the untrimmed sec_and_board string, not by the parsed stock and board.
     */
    private int IncreaseStockCounter(String sb)
    {
    	int idx = this.FindRegisteredStockIndex(sb);
    	if(idx == -1)
    	{
    		adRegisteredStock rs = new adRegisteredStock();
    		rs.sb = sb;
    		rs.count = 1;
    		a_reg_stock.add(rs);
    	}
    	else
    		a_reg_stock.get(idx).count++;
    	
    	return -1;
    }
    
    /**
     * Builds the register line, e.g. "ABC" and "RG" give "D|ABC|RG|1|1".
     */
    private void RegisterStock(String stock, String board)
    {
    	String str = "D";
    	str += "|";
    	str += stock;
    	str += "|";
    	str += board;
    	str += "|";
    	str += "1"; //register
    	str += "|";
    	str += "1";
    	
		a_write_ssl_handler.PostMessage(str);
    }
    
	private void AddRegisteredMember(adMessageService ms, String sec_and_board, int id) {
		adRegisteredMember rm = new adRegisteredMember();
		rm.ms = ms;
		rm.sb = sec_and_board;

		// Example: " ABC.NG " trims to "ABC.NG", the dot is at 3, so board is "NG" and stock
		// "ABC"; "ABC" alone keeps the default board "RG".
		int idx = sec_and_board.trim().indexOf('.');
		String stock = sec_and_board.trim();
		String board = "RG";

		if (idx != -1) {
			board = stock.substring(idx + 1, stock.length());
			stock = stock.substring(0, idx);
		}
		else
			stock = sec_and_board.trim();

		rm.stock = stock;
		rm.board = board;
		rm.id = id;

		a_reg_member.add(rm);
		// The register line is posted on every registration, even when the key was already
		// counted.
		this.IncreaseStockCounter(sec_and_board);
		this.RegisterStock(stock, board);
	}
    
    private int GetRegisteredMemberSize()
    {
    	return a_reg_member.size();
    }

    private int FindRegisteredMemberIdIndex(int id) 
    {
    	for(int i = 0; i < this.GetRegisteredMemberSize(); i++)
    	{
    		if(a_reg_member.get(i).id == id)
    			return i;
    	}
    	
    	return -1;
    }
    
    private void UnRegisterStock(String stock, String board)
    {
    	String str = "D";
    	str += "|";
    	str += stock;
    	str += "|";
    	str += board;
    	str += "|";
    	str += "0"; //unregister
    	str += "|";
    	str += "1";

		a_write_ssl_handler.PostMessage(str);
    }
    
	/**
	 * An unknown key does nothing; a count of 1 removes the entry and sends the unregister line,
	 * otherwise the count just drops by one.
	 */
	private int DecreaseStockCounter(String sb, String stock, String board) {
		int idx = this.FindRegisteredStockIndex(sb);
		if (idx != -1) {
			if (a_reg_stock.get(idx).count == 1) {
				a_reg_stock.remove(idx);
				this.UnRegisterStock(stock, board);
			}
			else
				a_reg_stock.get(idx).count--;
		}

		return -1;
	}
    
    /**
     * An unknown id is ignored; the counter is decreased while the member is still in the list,
     * since its fields are read for that call.
     */
    private void RemoveRegisteredMember(int id) {
    	int idx = this.FindRegisteredMemberIdIndex(id);
    	if(idx != -1)
    	{
    		String sb = a_reg_member.get(idx).sb;
    		this.DecreaseStockCounter(sb, a_reg_member.get(idx).stock, a_reg_member.get(idx).board);
    		a_reg_member.remove(idx);
    	}
    }
    
    //SSL
    
	private class SSLWriteThread extends Thread {
		private String a_msg;

		/**
		 * Only ever passed to the executor as a Runnable, so run executes on the pool's worker and
		 * the thread itself is never started.
		 */
		public SSLWriteThread(String msg) {
			a_msg = msg;
		}

		@Override
		public void run() {
			adGlobal.service_control.WriteSSL(a_msg);
		}
	}

	/**
	 * Moves each socket write off the caller's thread; a message is dropped if
	 * adGlobal.service_control is null when it is handled.
	 */
	private class WriteSSLHandler extends Handler {
		private static final int ID_WRITE_SSL_MESSAGE = 2228225; 
		/**
		 * Zero core threads with at most one and an unbounded queue, so the single worker is
		 * started on demand and exits after one idle second.
		 */
		private final ExecutorService a_writer = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ID_WRITE_SSL_MESSAGE:
				if (adGlobal.service_control == null)
					break;

				// Writes run one at a time, in order, on one worker thread.
				a_writer.execute(new SSLWriteThread(msg.obj.toString()));

				break;
			default:
				super.handleMessage(msg);
			}
		}

		/**
		 * The string travels as the Message's obj and is turned back into text with toString in
		 * handleMessage.
		 */
		public void PostMessage(String msg) {
			this.sendMessage(this.obtainMessage(ID_WRITE_SSL_MESSAGE, msg));
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread constructing the manager, so that
	 * thread must have one.
	 */
	private WriteSSLHandler a_write_ssl_handler = new WriteSSLHandler();
}
