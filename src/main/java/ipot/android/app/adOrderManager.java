/*
 * Collects order-list records from broadcast messages, whose fields are indexed by
 * adOrderListRecord, into an in-memory list, and looks up open or partially filled orders.
 * BroadcastMessage appends records, ClearList empties the list, and GetOrderInfo returns the first
 * open or partial order whose account, security and price match.
 */
package ipot.android.app;

import java.util.ArrayList;

public final class adOrderManager
{    
	private class OrderData
    {
    	String accno;
    	String relid;
    	String code;
    	String bs;
    	String status;
    	String price;
    	String open;
    	String release;
    }
	
	/// order list
	private ArrayList<OrderData> orderList = new ArrayList<OrderData>();
	public void BroadcastMessage(ArrayList<String> al)
	{	
		int sz = al.size();
		// Indexes 0 to 2 (header and both sub-commands) must exist before their first characters
		// are read.
		if(sz < 3) return;
		
		if(al.get(0).charAt(0) != 'T') return;
		
		char cmd0 = al.get(adOrderListRecord.SUB_CMD_0).charAt(0);
		char cmd1 = al.get(adOrderListRecord.SUB_CMD_1).charAt(0);
		
		String accno;
		String relid;
		String code;
		String bs;
		String status;
		String price;
		int open;
		int release;
		
		if( cmd0 == 'Q' )
		{
			if( cmd1 == 'O' )
			{
				// Every field up to USER_INFO must be present.
				if( sz < adOrderListRecord.LENGTH) return;
				
				accno = al.get(adOrderListRecord.ACCOUNT_NO);
				relid = al.get(adOrderListRecord.ID_RELEASE);
				code = al.get(adOrderListRecord.SEC);
				bs   = al.get(adOrderListRecord.BUY_SELL);				
				status = al.get(adOrderListRecord.STATUS);
				price = al.get(adOrderListRecord.PRICE_RELEASE);	

				try
				{
					// Integer division converts shares to lots and drops any remainder below
					// adGlobal.LOT. A non-numeric count throws, so the whole record is skipped.
					release = Integer.parseInt(al.get(adOrderListRecord.SHARE_RELEASE)) / adGlobal.LOT;
					open =  Integer.parseInt(al.get(adOrderListRecord.SHARE_OPEN)) / adGlobal.LOT;
					
					// add it !
					OrderData od = new OrderData();
					od.accno = accno;
					od.relid = relid;
					od.code = code;
					od.bs = bs;
					od.status = status;
					od.price = price;
					od.open = String.valueOf(open);
					od.release = String.valueOf(release);
					
					// Duplicates are not checked, so a repeated release id adds a second entry.
					orderList.add(od);
				}
				catch(Exception e)
				{
					return ;
				}
			}
		}
	}
	
	public void ClearList()
	{
		orderList.clear();
	}
	/**
	 * Matching is case-insensitive and trims only the stored fields. Returns null when no open or
	 * partial order matches.
	 */
	public ArrayList<String> GetOrderInfo( String accno,  String code, String price)
	{
		for(int i = 0; i < orderList.size(); i++)
		{
			String an  = orderList.get(i).accno.trim();
			String c = orderList.get(i).code.trim();
			String p = orderList.get(i).price.trim();
			String status = orderList.get(i).status.trim();
			if( accno.compareToIgnoreCase(an) == 0 && code.compareToIgnoreCase(c) == 0 
					&& price.compareToIgnoreCase(p) == 0)
			{
				// only open or partial orders
				if( status.compareToIgnoreCase("O") == 0 || status.compareToIgnoreCase("P") == 0)
				{
					ArrayList<String> al = new ArrayList<String>();
					al.add(0, orderList.get(i).relid.trim() );		/// 접수번호
					al.add(1, orderList.get(i).bs.trim());		    /// buysell
					al.add(2,orderList.get(i).open.trim());		/// open quantity
					al.add(3,orderList.get(i).release.trim());		/// release quantity
					return al;
				}
			}
		}
		
		return null;
	}
}
