/*
 * Keeps order book subscribers, each with its callback and a stock.board key, alongside a count
 * per key. RegisterMember hands out ids counting up from 111, records the member, raises the key's
 * count and queues a subscribe text. BroadcastMessage passes each 'C' record to every member whose
 * stock and board match. The public methods are synchronized, and the private ones are reached
 * only through them, so both lists change under the manager's lock.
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

/**
 * Tracks members subscribed to stock/board order books. It reference-counts subscriptions per
 * stock and board and writes subscribe/unsubscribe messages through WriteSSL.
 */
public class adOrderBookManager 
{
	/**
	 * Next id to hand out; ids only grow, so an unregistered id is not handed out again.
	 */
	private int a_member_id=111;
	final private class adRegisteredStock
	{
		String sb;
		int count;
	}
	
	final private class adRegisteredMember
	{
		adMessageService ms;
		String sb;
		String stock;
		String board;
		int id;
	}
	
	private ArrayList<adRegisteredMember> a_reg_member=new ArrayList<adOrderBookManager.adRegisteredMember>();
	private ArrayList<adRegisteredStock> a_reg_stock=new ArrayList<adOrderBookManager.adRegisteredStock>();
	private adServiceControl a_sctrl;
	
	adOrderBookManager(adServiceControl sctrl)
	{
		a_sctrl=sctrl;
	}
	
	public synchronized int RegisterMember(adMessageService caller,String sb)
	{
		int id=a_member_id;
		
		a_member_id++;
		AddRegisteredMember(caller,sb,id);
		
		return(id);
	}
	
	public synchronized void UnRegisterMember(int id)
	{
		RemoveRegisteredMember(id);
	}
	
	public synchronized void BroadcastMessage(ArrayList<String> al)
	{
		// Records shorter than the four header fields are ignored; a 'C' record with SEC abc and
		// BOARD rg reaches a member registered as ABC.RG, since case is ignored.
		if(al.size()>=adOrderBookRecord.LENGTH)
		{
			char ch=al.get(adOrderBookRecord.RECORD_TYPE_HEADER).charAt(0);
		
			if(ch=='C')
			{
				String stock=al.get(adOrderBookRecord.SEC);
				String board=al.get(adOrderBookRecord.BOARD);
				
				for(int n=0;n<GetRegisteredMemberSize();n++)
				{
					try
					{
						if(a_reg_member.get(n).stock.compareToIgnoreCase(stock)==0 && a_reg_member.get(n).board.compareToIgnoreCase(board)==0)
						{
							adMessageService caller = a_reg_member.get(n).ms;
						
							// A RemoteException from one member is caught inside the loop, so the
							// remaining members still get the record.
							caller.MessageCallback(al);
						}
					}
					catch(RemoteException e)
					{
					}
				}
			}
		}
	}
	
	private int GetRegisteredStockSize()
	{
		return(a_reg_stock.size());
	}
	
	private int FindRegisteredStockIndex(String sb)
	{
		for(int n=0;n<GetRegisteredStockSize();n++)
		{
			if(a_reg_stock.get(n).sb.compareToIgnoreCase(sb)==0)
			{
				return(n);
			}
		}
		
		return(-1);
	}
	
	/**
	 * Counts are kept per stock and board, as "stock.board", ignoring case, so "ABC" and "ABC.RG"
	 * share one count.
	 */
	private int IncreaseStockCounter(String sb)
	{
		int idx=FindRegisteredStockIndex(sb);
		
		if(idx==-1)
		{
			adRegisteredStock rs=new adRegisteredStock();
			
			rs.sb=sb;
			rs.count=1;
			
			a_reg_stock.add(rs);
		}
		else
		{
			a_reg_stock.get(idx).count++;
		}
		
		return(-1);
	}
	
	private void RegisterStock(String stock,String board)
	{
		// Queued on every registration, even when the key is already counted; for ABC.RG the text
		// is C|ABC|RG|1|1.
		String msg="C|"+stock+"|"+board+"|1|1";
		 
		a_write_ssl_handler.PostMessage(msg);
	}
	
	private void AddRegisteredMember(adMessageService ms,String sb,int id)
	{
		adRegisteredMember rm=new adRegisteredMember();
		
		rm.ms=ms;
		rm.sb=sb;
		
		String stock,board;
		
		// Text before the first dot is the stock and text after it the board: ABC.NG gives ABC and
		// NG, and without a dot the board becomes RG.
		int n=sb.trim().indexOf('.');
        String s=sb.trim();
        
        if(n!=-1)
        {
        	stock=s.substring(0,n).trim();
        	board=s.substring(n+1,s.length()).trim();
        }
        else
        {
        	stock=sb.trim();
        	board="RG";
        }
        
        rm.stock=stock;
        rm.board=board;
        rm.id=id;
		
		a_reg_member.add(rm);
		
		// rm.sb keeps the raw text, while the count key is rebuilt from the parsed stock and
		// board.
		IncreaseStockCounter(stock+"."+board);
		
		RegisterStock(stock,board);
	}
	
	private int GetRegisteredMemberSize()
	{
		return(a_reg_member.size());
	}
	
	private int FindRegisteredMemberIdIndex(int id)
	{
		for(int n=0;n<GetRegisteredMemberSize();n++)
		{
			if(a_reg_member.get(n).id==id)
			{
				return(n);
			}
		}
		
		return(-1);
	}
	
	private void UnRegisterStock(String stock,String board)
	{
		String msg="C|"+stock+"|"+board+"|0|1";
		 
		a_write_ssl_handler.PostMessage(msg);
	}
	
	/**
	 * Only the last holder of a stock and board removes its entry and sends the unsubscribe.
	 * An unknown one is ignored.
	 */
	private int DecreaseStockCounter(String sb,String stock,String board)
	{
		int idx=FindRegisteredStockIndex(sb);
		
		if(idx!=-1)
		{
			if(a_reg_stock.get(idx).count==1)
			{
				a_reg_stock.remove(idx);
				
				UnRegisterStock(stock,board);
			}
			else
			{
				a_reg_stock.get(idx).count--;
			}
		}
		
		return(-1);
	}
	
	private void RemoveRegisteredMember(int id)
	{
		int idx=FindRegisteredMemberIdIndex(id);
		
		if(idx!=-1)
		{
			String sb=a_reg_member.get(idx).stock+"."+a_reg_member.get(idx).board;
			
			// The key is rebuilt from the parsed parts, so it matches the one counted at
			// registration, and the count is lowered before the member entry goes.
			DecreaseStockCounter(sb,a_reg_member.get(idx).stock,a_reg_member.get(idx).board);
			a_reg_member.remove(idx);
		}
	}
	
	/**
	 * Created with the no-argument Handler constructor, so the manager must be built on a thread
	 * with a Looper, and messages are handled on that thread.
	 */
	private WriteSSLHandler a_write_ssl_handler=new WriteSSLHandler();

	/**
	 * Queued texts are written one at a time, in order, on a worker thread, so the network write
	 * never blocks the handler's thread.
	 */
	private class WriteSSLHandler extends Handler
	{
		private static final int ID_WRITE_SSL_MESSAGE=2228225;
		/**
		 * No core threads, at most one worker that ends after one idle second, and an unbounded
		 * queue for waiting texts.
		 */
		private final ExecutorService a_writer=new ThreadPoolExecutor(0,1,1,TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>());
		
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case ID_WRITE_SSL_MESSAGE:
					// adGlobal.service_control is checked when a text is queued; if it is null at
					// that moment, the text is discarded.
					if(adGlobal.service_control!=null)
					{
						a_writer.execute(new SSLWriteThread(msg.obj.toString()));
					}
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
			
		public void PostMessage(String msg)
		{
			sendMessage(obtainMessage(ID_WRITE_SSL_MESSAGE,msg));
		}
	}

	/**
	 * The executor only calls run, so this Thread object is never started itself.
	 */
	private class SSLWriteThread extends Thread
	{
		private String a_msg;
		
		public SSLWriteThread(String msg)
		{
			a_msg=msg;
		}
		
		@Override
		public void run()
		{
			adGlobal.service_control.WriteSSL(a_msg);
		}
	}
}
