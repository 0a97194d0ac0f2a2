/*
 * Builds pipe-delimited query strings for numbered query types, sends them through a handler that
 * performs each write on one background worker, and routes the server's replies back to the
 * service that asked. Each Request method writes the current a_ID into its query, posts it, then
 * registers that same id with the caller's adMessageService in a_member and advances a_ID, so the
 * id inside the outgoing text and the registered entry agree. BroadcastMessage reads the header
 * and command character of an incoming field list and calls MessageCallback on every member whose
 * id matches the reply's request id. It drops those members once a reply shorter than the full
 * record length arrives. a_ID, a_member and a_index are shared by both directions.
 */
package ipot.android.app;

import android.os.Handler;
import android.os.Message;

import ipot.android.service.adMessageService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class adQueryManager {
	/**
	 * Pairs a request id with the service that should receive replies carrying that id. One entry
	 * is added per query sent, so a request that sends two queries registers the same service
	 * twice, under consecutive ids.
	 */
	final class adMemberId
	{
		int id;
		adMessageService ms;
	}

	/**
	 * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
	 * that constructs this manager. That thread must have a Looper, and every posted query is
	 * dispatched on it before reaching the writer.
	 */
	private WriteSSLHandler a_write_ssl_handler = new WriteSSLHandler();
	/**
	 * Pending requests, appended in send order and removed by BroadcastMessage when their final
	 * reply arrives; an id whose reply never comes stays here.
	 */
	private ArrayList<adMemberId> a_member = new ArrayList<adMemberId>();
	/**
	 * Next request id, starting at 21. It only grows, one step per query sent, and as a Java int
	 * it wraps to negative after Integer.MAX_VALUE.
	 */
	private int a_ID = 21;
	/**
	 * Scratch list of a_member positions to remove, filled during one reply's scan and cleared at
	 * its end so nothing carries over to the next reply.
	 */
	private ArrayList<Integer> a_index = new ArrayList<Integer>();

	public adQueryManager()
	{}

	/**
	 * Dispatches on query_type 0 through 18; any other value sends and registers nothing. Types 1
	 * and 6 both send the same 'h' query, and type 1 also sends an 'i' query and a JCI query, so
	 * it can register up to three ids.
	 */
	public void RequestQuery(adMessageService mss, int query_type, ArrayList<String> params)
	{
		switch(query_type)
		{
			case 0: RequestBrokerSummaryQuery(mss, params); break;
			case 1: RequestMarketStatisticQuery(mss, params); break;
			case 2: RequestChartQuery(mss, params); break;
			case 3: RequestRegionalIndexQuery(mss, params); break;
			case 4: RequestForeignExchangeQuery(mss, params); break;
			case 5: RequestJCIQuery(mss, params); break;
			case 6: RequestFDBuySellQuery(mss, params); break;
			case 7: RequestMarketSummaryQuery(mss, params); break;
			case 8: RequestNewsListQuery(mss, params); break;
			case 9: RequestNewsContentQuery(mss, params); break;
			case 10: RequestFundamentalQuery(mss, params); break;
			case 11: RequestTopBrokerQuery(mss, params); break;
			case 12: RequestTopStockQuery(mss, params); break;
			case 13: RequestTargetPriceQuery(mss, params); break;
			case 14: RequestDoneSummaryQuery(mss, params); break;
			case 15: RequestStockActivityQuery(mss, params); break;
			case 16: RequestTransactionSummaryQuery(mss, params); break;
			case 17: RequestHighLowPerformanceQuery(mss, params); break;
			case 18: RequestSectorChartQuery(mss, params); break;
		}
	}

	/**
	 * Needs five non-blank entries: stock code, start date, end date, board and sequence. params
	 * must be non-null, since size() is called on it, and a blank entry returns before anything is
	 * sent or any id is used. The same fields then go out twice, with command 'Y' and then 'Z'.
	 * Example: with a_ID at 21, the 'Y' query carries 21 and the 'Z' query 22, both registered to
	 * mss, leaving a_ID at 23.
	 */
	private void RequestBrokerSummaryQuery(adMessageService mss, ArrayList<String> params)
	{
		if (params.size() < 5)return;		
		String stock_code = params.get(0).toString().trim();
		if (stock_code == null || (stock_code.compareToIgnoreCase("") == 0))return;	
		String start_date = params.get(1).toString().trim();
		if (start_date == null || (start_date.compareToIgnoreCase("") == 0))return;
		String end_date = params.get(2).toString().trim();
		if (end_date == null || (end_date.compareToIgnoreCase("") == 0))return;
		String board = params.get(3).toString().trim();
		if (board == null || (board.compareToIgnoreCase("") == 0))return;
		String sequence = params.get(4).toString().trim();
		if (sequence == null || (sequence.compareToIgnoreCase("") == 0))return;
		
		String query = "";
		
		query = "G" + "|" + a_ID + "|" + "Y" + 
				"|" + stock_code + "|" + start_date +
				"|" + end_date + "|" + board +
				"|" + sequence + "|" +"val"+
				"|"+"1000"+"|"+"1";
		
		a_write_ssl_handler.PostMessage(query);
		
		adMemberId mem_id = new adMemberId();
		// a_ID++ stores the value already written into the query just built and only then
		// advances, so the next query gets a fresh id.
		mem_id.id = a_ID++;
		mem_id.ms = mss;
		a_member.add(mem_id);
		
		query = "G" + "|" + a_ID + "|" + "Z" + 
				"|" + stock_code + "|" + start_date +
				"|" + end_date + "|" + board +
				"|" + sequence + "|" +"val"+
				"|"+"1000"+"|"+"1";
		
		a_write_ssl_handler.PostMessage(query);
		
		mem_id = new adMemberId();
		mem_id.id = a_ID++;
		mem_id.ms = mss;
		a_member.add(mem_id);
	}

	/**
	 * Sends the same 'h' query as RequestFDBuySellQuery, then an 'i' query with fixed trailing
	 * fields, then delegates to RequestJCIQuery with the same params. The first two are sent
	 * whatever params holds; the JCI query goes out only if params starts with a non-blank date,
	 * so this call registers two or three ids.
	 */
	private void RequestMarketStatisticQuery(adMessageService mss, ArrayList<String> params)
	{
		String query = "";	
		query = "G" + "|" + a_ID + "|" + "h" + 
				"|" +"%"+"|"+"%"+"|"+"1";
		a_write_ssl_handler.PostMessage(query);
		adMemberId mem_id = new adMemberId();
		mem_id.id = a_ID++;
		mem_id.ms = mss;
		a_member.add(mem_id);
		query = "G" + "|" + a_ID + "|" + "i";
		query+= "|RG|1";
		a_write_ssl_handler.PostMessage(query);
		
		mem_id = new adMemberId();
		mem_id.id = a_ID++;
		mem_id.ms = mss;
		a_member.add(mem_id);
		
		RequestJCIQuery(mss, params);		
	}

	/**
	 * Requires a non-blank stock code, start date and end date in the first three slots; later
	 * entries are ignored. Replies are routed by the 'O' branch of BroadcastMessage.
	 */
	private void RequestChartQuery(adMessageService mss, ArrayList<String> params)
	{
		if (params.size() < 3)return;
		String stock_code = params.get(0).toString().trim();
		if (stock_code == null || (stock_code.compareToIgnoreCase("") == 0))return;	
		String start_date = params.get(1).toString().trim();
		if (start_date == null || (start_date.compareToIgnoreCase("") == 0))return;	
		String end_date = params.get(2).toString().trim();
		if (end_date == null || (end_date.compareToIgnoreCase("") == 0))return;		
		String query = "";		
		query = "G" + "|" + a_ID + "|" + "O" + 
				"|" + stock_code + "|" + start_date +
				"|" + end_date+ "|" +"1";
		
		a_write_ssl_handler.PostMessage(query);
		
		adMemberId mem_id = new adMemberId();
		mem_id.id = a_ID++;
		mem_id.ms = mss;
		a_member.add(mem_id);			
	}

	/**
	 * Sends a fixed 'y' query. params is never read, so any value, null included, gives the same
	 * query.
	 */
	private void RequestRegionalIndexQuery(adMessageService mss, ArrayList<String> params)
	{
		String query = "";		
		query = "G" + "|" + a_ID + "|" + "y" + "|"+"1" ;
		a_write_ssl_handler.PostMessage(query);	
		adMemberId mem_id = new adMemberId();
		mem_id.id = a_ID++;
		mem_id.ms = mss;
		a_member.add(mem_id);
	}

	/**
	 * Sends a fixed 'z' query; params is never read.
	 */
	private void RequestForeignExchangeQuery(adMessageService mss, ArrayList<String> params)
	{
		String query = "";		
		query = "G" + "|" + a_ID + "|"+"z" + "|"+"1" ;
		a_write_ssl_handler.PostMessage(query);	
		adMemberId mem_id = new adMemberId();
		mem_id.id = a_ID++;
		mem_id.ms = mss;
		a_member.add(mem_id);			
	}

	/**
	 * Sends an 'S' query for the fixed name COMPOSITE on the date in params[0]; an empty list or
	 * blank date sends nothing and uses no id.
	 */
	private void RequestJCIQuery(adMessageService mss, ArrayList<String> params)
	{
		if (params.size() < 1)return;
		String date = params.get(0).toString().trim();
		if (date == null || (date.compareToIgnoreCase("") == 0))return;	
		
		String query = "";		
		query = "G" + "|" + a_ID + "|" + "S" + 
				"|" + "COMPOSITE" + "|" + 
				date + "|"+"1";
		a_write_ssl_handler.PostMessage(query);
		adMemberId mem_id = new adMemberId();
		mem_id.id = a_ID++;
		mem_id.ms = mss;
		a_member.add(mem_id);	
	}

	/**
	 * Its text matches the first query of RequestMarketStatisticQuery, so replies to both pass
	 * through the 'h' branch of BroadcastMessage and end on the same record length. params is
	 * never read.
	 */
	private void RequestFDBuySellQuery(adMessageService mss, ArrayList<String> params)
	{
		String query = "";		
		query = "G" + "|" + a_ID + "|"+"h" + 
				"|"+"%" + "|"+"%" + "|"+"1" ;
		a_write_ssl_handler.PostMessage(query);	
		adMemberId mem_id = new adMemberId();
		mem_id.id = a_ID++;
		mem_id.ms = mss;
		a_member.add(mem_id);	
	}

	/**
	 * Sends a fixed 'g' query; params is never read.
	 */
	private void RequestMarketSummaryQuery(adMessageService mss, ArrayList<String> params)
	{
		String query = "";		
		query = "G" + "|" + a_ID + "|"+"g"+"|"+"1" ;
		a_write_ssl_handler.PostMessage(query);	
		adMemberId mem_id = new adMemberId();
		mem_id.id = a_ID++;
		mem_id.ms = mss;
		a_member.add(mem_id);	
	}

	/**
	 * Sends a 'j' query with six filter fields. A null list uses every default; otherwise each
	 * present, non-blank entry replaces its default in order, and entries the list does not reach
	 * keep theirs.
	 */
	private void RequestNewsListQuery(adMessageService mss, ArrayList<String> params)
	{
		// The formatter uses the device's default time zone, so both default dates are today's
		// local date in yyyy-MM-dd form.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date(System.currentTimeMillis());
		String date_val = sdf.format(date);		
		String sdate = date_val ;
		String edate = date_val ;		
		String src =  "%";
		String title = "%";
		String keyword = "%";
		String content = "%";
		
		String query = "";		
		
		if (params == null)
		{			
			query = "G" + "|" + a_ID + "|"+"j"+ 
			"|"+sdate+"|"+
			edate + "|"+src+
			"|"+title+"|"+
			keyword + "|"+content+ 
			"|"+"1" ;	
		}else{
			int sz = params.size();
			if (sz > 0)
			{
				sdate = params.get(0).toString().trim();
				if (sdate == null || (sdate.compareToIgnoreCase("") == 0))sdate = date_val;
			}
			if (sz > 1)
			{
				edate = params.get(1).toString().trim();
				if (edate == null || (edate.compareToIgnoreCase("") == 0))edate = date_val;
			}
			if (sz > 2)
			{
				// Text filters are wrapped in % on both sides, so a source of bank is sent as
				// %bank%, and a blank one falls back to the bare wildcard. The two dates above are
				// sent as given, without wildcards.
				src = params.get(2).toString().trim();
				if (src == null || (src.compareToIgnoreCase("") == 0))src = "%";
				else src = "%"+src+"%";
			}
			if (sz > 3)
			{
				title = params.get(3).toString().trim();
				if (title == null || (title.compareToIgnoreCase("") == 0))title = "%";
				else title = "%"+title+"%";
			}
			if (sz > 4)
			{
				keyword = params.get(4).toString().trim();
				if (keyword == null || (keyword.compareToIgnoreCase("") == 0))keyword = "%";
				else keyword = "%"+keyword+"%";
			}
			if (sz > 5)
			{
				content = params.get(5).toString().trim();
				if (content == null || (content.compareToIgnoreCase("") == 0))content = "%";
				else content = "%"+content+"%";
			}
			query = "G" + "|" + a_ID + "|"+"j"+ 
					"|"+sdate+"|"+
					edate + "|"+src+
					"|"+title+"|"+
					keyword + "|"+content+ 
					"|"+"1" ;	
		}

		a_write_ssl_handler.PostMessage(query);	
		adMemberId mem_id = new adMemberId();
		mem_id.id = a_ID++;
		mem_id.ms = mss;
		a_member.add(mem_id);		
	}

	/**
	 * Needs non-blank date, source and number entries in that order; a null or short list, or any
	 * blank entry, sends nothing and uses no id.
	 */
	private void RequestNewsContentQuery(adMessageService mss, ArrayList<String> params)
	{
		if (params == null )return;
		if (params.size() < 3)return;
		String date = params.get(0).toString().trim();
		if (date == null || (date.compareToIgnoreCase("") == 0))return;	
		String src = params.get(1).toString().trim();
		if (src == null || (src.compareToIgnoreCase("") == 0))return;	
		String no = params.get(2).toString().trim();
		if (no == null || (no.compareToIgnoreCase("") == 0))return;	
			
		String query = "G" + "|" + a_ID + "|"+"k"+ 
		"|"+date+"|"+
		src + "|"+no +"|"+"1" ;	
		
		a_write_ssl_handler.PostMessage(query);	
		adMemberId mem_id = new adMemberId();
		mem_id.id = a_ID++;
		mem_id.ms = mss;
		a_member.add(mem_id);	
	}

	/**
	 * Builds a 'Q'-format query instead of the 'G' format used elsewhere, with the id as the
	 * fourth field followed by %. Only the code is required, and it is not checked for blank.
	 * Replies come back through the 'Q' branch of BroadcastMessage.
	 */
	private void RequestFundamentalQuery(adMessageService mss, ArrayList<String> params)
	{
		if (params == null)return;
		int size = params.size();
		if ( size == 0)return;
		String query = "",code,period,full,col1,col2,col3,col4,col5,col6,col7,col8;
		
		code = params.get(0).toString().trim();
		// Absent entries take defaults so every field is always present. Example: a list of ABC
		// and 4 gives period 4, full 1 and eight empty column fields.
		if (size > 1)period=params.get(1).toString().trim();
		else period="1";
		if(size>2)full=params.get(2).toString().trim();
		else full="1";
		if (size > 3)col1 = params.get(3).toString().trim();
		else col1 = "";
		if (size > 4)col2 = params.get(4).toString().trim();
		else col2 = "";
		if (size > 5)col3 = params.get(5).toString().trim();
		else col3 = "";
		if ( size > 6)col4 = params.get(6).toString().trim();
		else col4 = "";
		if( size > 7)col5 = params.get(7).toString().trim();
		else col5 = "";
		if(size > 8)col6 = params.get(8).toString().trim();
		else col6 = "";
		if(size > 9)col7 = params.get(9).toString().trim();
		else col7 = "";
		if(size > 10)col8 = params.get(10).toString().trim();
		else col8 = "";
		
		
		query = "Q|0|0|"+a_ID+"|%|"+code+"|"+period+"|"+full+"|"+col1+"|"+col2+"|"+
				col3+"|"+col4+"|"+col5+"|"+col6+"|"+col7+"|"+col8+"|1";
		a_write_ssl_handler.PostMessage(query);		
		
		adMemberId mem_id = new adMemberId();
		mem_id.id = a_ID++;
		mem_id.ms = mss;
		a_member.add(mem_id);		
	}

	/**
	 * Sends a fixed 'B' query with the field tval; params is never read.
	 */
	private void RequestTopBrokerQuery(adMessageService mss, ArrayList<String> params)
	{
		String query = "G"+"|"+a_ID+"|"+"B"+
						"|"+"tval"+ "|"+"1";
		a_write_ssl_handler.PostMessage(query);
		adMemberId mem_id = new adMemberId();
		mem_id.id = a_ID++;
		mem_id.ms = mss;
		a_member.add(mem_id);	
	}

	/**
	 * Sends a fixed 'D' query with the fields ss.tradeval and DESC; params is never read.
	 */
	private void RequestTopStockQuery(adMessageService mss, ArrayList<String> params)
	{
		String query = "G"+"|"+a_ID+"|"+"D"+
						"|"+"ss.tradeval"+ "|"+"DESC"+"|"+"1";
		a_write_ssl_handler.PostMessage(query);
		adMemberId mem_id = new adMemberId();
		mem_id.id = a_ID++;
		mem_id.ms = mss;
		a_member.add(mem_id);		
	}

	/**
	 * Requires two entries, code then date, but does not reject blank values. The command is a
	 * non-ASCII char sent through PostMessage2, and BroadcastMessage matches replies on that same
	 * char.
	 */
	private void RequestTargetPriceQuery(adMessageService mss, ArrayList<String> params)
	{
		if (params == null || (params.size() < 2))return;
		String code = params.get(0).toString().trim();
		String date = params.get(1).toString().trim();
		
		char cmd = '\u008e';
		
		String query = "G"+ "|"+a_ID + "|" + cmd +
						"|"+code+ "|" + date + "|" +"1";
		
		a_write_ssl_handler.PostMessage2(query);
		adMemberId mem_id = new adMemberId();
		mem_id.id = a_ID++;
		mem_id.ms = mss;
		a_member.add(mem_id);	
	}

	/**
	 * Sends an 'X' query for params[0]. Only a null or empty list is rejected; a blank code is
	 * still sent.
	 */
	private void RequestDoneSummaryQuery(adMessageService mss, ArrayList<String> params)
	{
		if (params == null || (params.size() < 1))return;
		String code = params.get(0).toString().trim();
		
		char cmd = 'X';
		
		String query =  "G"+ "|"+a_ID + "|" + cmd +
		"|"+code+ "|" + "1";
		
		a_write_ssl_handler.PostMessage(query);
		adMemberId mem_id = new adMemberId();
		mem_id.id = a_ID++;
		mem_id.ms = mss;
		a_member.add(mem_id);			
		
	}

	/**
	 * Same five required entries and field layout as RequestBrokerSummaryQuery, but with two
	 * non-ASCII command chars and sent through PostMessage2. Each query gets its own id, and
	 * BroadcastMessage handles both chars in one branch.
	 */
	private void RequestStockActivityQuery(adMessageService mss, ArrayList<String> params)
	{
		if (params.size() < 5)return;		
		String stock_code = params.get(0).toString().trim();
		if (stock_code == null || (stock_code.compareToIgnoreCase("") == 0))return;	
		String start_date = params.get(1).toString().trim();
		if (start_date == null || (start_date.compareToIgnoreCase("") == 0))return;
		String end_date = params.get(2).toString().trim();
		if (end_date == null || (end_date.compareToIgnoreCase("") == 0))return;
		String board = params.get(3).toString().trim();
		if (board == null || (board.compareToIgnoreCase("") == 0))return;
		String sequence = params.get(4).toString().trim();
		if (sequence == null || (sequence.compareToIgnoreCase("") == 0))return;		
		
		String query="";
		char cmd = '\u0093';		
		query = "G"+ "|"+a_ID + "|" + cmd +
				"|"+stock_code+ "|" + start_date + 
				"|" + end_date +"|" + board +
				"|" + sequence + "|"+ "val"+
				"|"+"1000" + "|" +"1";
		a_write_ssl_handler.PostMessage2(query);
		
		adMemberId mem_id = new adMemberId();
		mem_id.id = a_ID++;
		mem_id.ms = mss;
		a_member.add(mem_id);
		
		// The second query keeps every field; only the command char and the now-advanced id
		// differ.
		cmd = '\u0094';		
		query = "G"+ "|"+a_ID + "|" + cmd +
				"|"+stock_code+ "|" + start_date + 
				"|" + end_date +"|" + board +
				"|" + sequence + "|"+ "val"+
				"|"+"1000" + "|" +"1";
		a_write_ssl_handler.PostMessage2(query);
			
		mem_id = new adMemberId();
		mem_id.id = a_ID++;
		mem_id.ms = mss;
		a_member.add(mem_id);
			
	}

	/**
	 * Requires non-blank date, duration type and duration value in the first three slots, sent in
	 * that order through PostMessage2.
	 */
	private void RequestTransactionSummaryQuery(adMessageService mss, ArrayList<String> params)
	{
		if (params.size() < 3)return;	
		String query = ""; 

		String date = params.get(0).toString().trim();
		if (date == null || (date.compareToIgnoreCase("") == 0))return;	
		String dur_type = params.get(1).toString().trim();
		if (dur_type == null || (dur_type.compareToIgnoreCase("") == 0))return;
		String dur_value = params.get(2).toString().trim();
		if (dur_value == null || (dur_value.compareToIgnoreCase("") == 0))return;	
		char cmd = '\u009d';		
		query = "G"+ "|"+a_ID + "|" + cmd +
				"|"+date+"|" + dur_type + 
				"|" + dur_value + "|"+ "1";	
		a_write_ssl_handler.PostMessage2(query);
		adMemberId mem_id = new adMemberId();
		mem_id.id = a_ID++;
		mem_id.ms = mss;
		a_member.add(mem_id);		
		
	}

	/**
	 * Needs a non-blank code in params[0]; the remaining fields are a fixed run of empty ones
	 * before the closing 1.
	 */
	private void RequestHighLowPerformanceQuery(adMessageService mss, ArrayList<String> params)
	{
		if (params.size() < 1)return;
		String code = params.get(0).toString().trim();
		if (code == null || (code.compareToIgnoreCase("") == 0))return;	
		char cmd = '\u0091';
		String query = "G"+ "|"+a_ID + "|" + cmd +
						"|"+ code + "||||||||||||||||||||1";
		a_write_ssl_handler.PostMessage2(query);
		adMemberId mem_id = new adMemberId();
		mem_id.id = a_ID++;
		mem_id.ms = mss;
		a_member.add(mem_id);		
	}

	/**
	 * Requires at least two entries, trimmed and placed in order. Entries past the twenty-first
	 * are ignored. Example: with A and B, the field text is A|B| followed by nineteen empty
	 * fields, then the closing 1.
	 */
	private void RequestSectorChartQuery(adMessageService mss, ArrayList<String> params)
	{
		String query = ""; 
		int size = params.size();
		String temp = "";
		
		if (size < 2)return;
		// Always 21 fields; missing ones are sent empty
		for(int i =0 ; i < 21; i++)
		{
			if  (i < size)temp +=	params.get(i).toString().trim() + "|";
			else temp += "|";
		}

		char cmd = '\u009e';
		
		query = "G"+ "|"+a_ID + "|" + cmd +
		"|"+temp+ "1";
		a_write_ssl_handler.PostMessage2(query);
		adMemberId mem_id = new adMemberId();
		mem_id.id = a_ID++;
		mem_id.ms = mss;
		a_member.add(mem_id);		
	}

	// A reply shorter than a full record ends its request, so the requester is dropped after the callback.
	public void BroadcastMessage(ArrayList<String> msg)
	{
		// msg holds one reply split into fields. The first field's first char picks the format. G
		// replies need at least three fields and are routed by their command char; Q replies need
		// at least five and are routed only for the % command. Any other header, or a G reply with
		// an unlisted command, is ignored.
		int size = msg.size();
		int req_id;
		char type;

		if (size < 1)return;
		
		if (msg.get(adQueryBody.RECORD_TYPE_HEADER).charAt(0)=='G')
		{
			if (size >= 3)
			{
				type = msg.get(adQueryBody.CMD).charAt(0);
				// 'Y' and 'Z' replies share one branch and one record length, as both come from
				// the broker summary request.
				if (type == 'Y' || type == 'Z')
				{
					// A request id that does not parse as an integer ends the whole call, with no
					// callback and no removal.
					try{req_id = Integer.valueOf(msg.get(adQueryBody.REQ_ID).toString().trim());}catch (Exception e){return;}
					// Every entry with the matching id gets the callback. Ids are not reused until
					// a_ID wraps, so this is normally one entry.
					for(int i = 0; i < a_member.size(); i++)
					{
						if (a_member.get(i).id == req_id)
						{	
							// Example: if the record length were 10, a 10-field reply is delivered
							// and the member kept for more, while a 3-field reply is delivered and
							// then marks the member for removal.
							if (size < adBasRecord.LENGTH)a_index.add(new Integer(i));						
							// Exceptions from the callback are swallowed, so one failing service
							// does not stop delivery to the others or the removal below.
							try{a_member.get(i).ms.MessageCallback(msg);}catch (Exception e){}
						}
					}
					// Removal happens only after the scan, so the loop above walks an unchanged
					// list. Clearing a_index leaves no marks for the next reply.
					for ( int  i=0; i< a_index.size(); i++)	a_member.remove(a_index.get(i).intValue());
					a_index.clear();											
				}else if (type == 'h')
				{
					// Serves both the market statistic and the FD buy-sell requests, since both
					// send an 'h' query, and ends either one on adFDBuySellRecord.LENGTH.
					try{req_id = Integer.valueOf(msg.get(adQueryBody.REQ_ID).toString().trim());}catch (Exception e){return;}
					for(int i = 0; i < a_member.size(); i++)
					{
						if (a_member.get(i).id == req_id)
						{
							if (size < adFDBuySellRecord.LENGTH)a_index.add(new Integer(i));
							try{a_member.get(i).ms.MessageCallback(msg);}catch (Exception e){}
						}
					}
					for ( int  i=0; i< a_index.size(); i++)	a_member.remove(a_index.get(i).intValue());
					a_index.clear();
				}else if (type == 'i')
				{
					// Only the market statistic request sends an 'i' query, so only it is answered
					// here.
					try{req_id = Integer.valueOf(msg.get(adQueryBody.REQ_ID).toString().trim());}catch (Exception e){return;}

					for(int i = 0; i < a_member.size(); i++)
					{
						if (a_member.get(i).id == req_id)
						{
							if (size < adStockLastPriceRecord.LENGTH)a_index.add(new Integer(i));
							try{a_member.get(i).ms.MessageCallback(msg);}catch (Exception e){}							
						}
					}
					for ( int  i=0; i< a_index.size(); i++)	a_member.remove(a_index.get(i).intValue());
					a_index.clear();
				}else if(type == 'S')
				{
					// Answers RequestJCIQuery, whether called directly or through the market
					// statistic request.
					try{req_id = Integer.valueOf(msg.get(adQueryBody.REQ_ID).toString().trim());}catch (Exception e){return;}

					for(int i = 0; i < a_member.size(); i++)
					{
						if (a_member.get(i).id == req_id)
						{											
							if (size < adJCITodayRecord.LENGTH)a_index.add(new Integer(i));
							try{a_member.get(i).ms.MessageCallback(msg);}catch (Exception e){}														
						}
					}
					for ( int  i=0; i< a_index.size(); i++)	a_member.remove(a_index.get(i).intValue());
					a_index.clear();					
				}else if (type == 'y')
				{
					// This and the following branches repeat the same parse, match, callback and
					// removal steps. They differ only in the command char and the record length
					// that marks the last reply.
					try{req_id = Integer.valueOf(msg.get(adQueryBody.REQ_ID).toString().trim());}catch (Exception e){return;}

					for(int i = 0; i < a_member.size(); i++)
					{
						if (a_member.get(i).id == req_id)
						{
							if (size < adRegionalIndexRecord.LENGTH)a_index.add(new Integer(i));
							try{a_member.get(i).ms.MessageCallback(msg);}catch (Exception e){}							
						}
					}
					for ( int  i=0; i< a_index.size(); i++)	a_member.remove(a_index.get(i).intValue());
					a_index.clear();					
				}else if(type == 'z')
				{
					try{req_id = Integer.valueOf(msg.get(adQueryBody.REQ_ID).toString().trim());}catch (Exception e){return;}

					for(int i = 0; i < a_member.size(); i++)
					{
						if (a_member.get(i).id == req_id)
						{
							if (size < adForeignExchangeRecord.LENGTH)a_index.add(new Integer(i));
							try{a_member.get(i).ms.MessageCallback(msg);}catch (Exception e){}							
						}
					}
					for ( int  i=0; i< a_index.size(); i++)	a_member.remove(a_index.get(i).intValue());
					a_index.clear();					
				}else if (type == 'g')
				{
					try{req_id = Integer.valueOf(msg.get(adQueryBody.REQ_ID).toString().trim());}catch (Exception e){return;}

					for(int i = 0; i < a_member.size(); i++)
					{
						if (a_member.get(i).id == req_id)
						{
							if (size < adMarketSummaryRecord.LENGTH)a_index.add(new Integer(i));
							try{a_member.get(i).ms.MessageCallback(msg);}catch (Exception e){}							
						}
					}
					for ( int  i=0; i< a_index.size(); i++)	a_member.remove(a_index.get(i).intValue());
					a_index.clear();					
				}else if (type =='j')
				{
					try{req_id = Integer.valueOf(msg.get(adQueryBody.REQ_ID).toString().trim());}catch (Exception e){return;}

					for(int i = 0; i < a_member.size(); i++)
					{
						if (a_member.get(i).id == req_id)
						{
							if (size < adNewsListRecord.LENGTH)a_index.add(new Integer(i));
							try{a_member.get(i).ms.MessageCallback(msg);}catch (Exception e){}							
						}
					}
					for ( int  i=0; i< a_index.size(); i++)	a_member.remove(a_index.get(i).intValue());
					a_index.clear();
				}else if (type == 'k')
				{
					try{req_id = Integer.valueOf(msg.get(adQueryBody.REQ_ID).toString().trim());}catch (Exception e){return;}

					for(int i = 0; i < a_member.size(); i++)
					{
						if (a_member.get(i).id == req_id)
						{
							if (size < adNewsContentRecord.LENGTH)a_index.add(new Integer(i));
							try{a_member.get(i).ms.MessageCallback(msg);}catch(Exception e){}							
						}
					}
					for ( int  i=0; i< a_index.size(); i++)	a_member.remove(a_index.get(i).intValue());
					a_index.clear();
				}else if (type == 'B')
				{
					try{req_id = Integer.valueOf(msg.get(adQueryBody.REQ_ID).toString().trim());}catch (Exception e){return;}

					for(int i = 0; i < a_member.size(); i++)
					{
						if (a_member.get(i).id == req_id)
						{
							if (size < adTopBrokerRecord.LENGTH)a_index.add(new Integer(i));
							try{a_member.get(i).ms.MessageCallback(msg);}catch(Exception e){}
						}
					}
					for ( int  i=0; i< a_index.size(); i++)	a_member.remove(a_index.get(i).intValue());
					a_index.clear();
				}else if(type == 'D')
				{
					try{req_id = Integer.valueOf(msg.get(adQueryBody.REQ_ID).toString().trim());}catch (Exception e){return;}

					for(int i = 0; i < a_member.size(); i++)
					{
						if (a_member.get(i).id == req_id)
						{
							if (size < adTopStockRecord.LENGTH)a_index.add(new Integer(i));
							try{a_member.get(i).ms.MessageCallback(msg);}catch(Exception e){}
						}
					}
					for ( int  i=0; i< a_index.size(); i++)	a_member.remove(a_index.get(i).intValue());
					a_index.clear();				
				}else if (type == '\u008e')
				{
					// Non-ASCII commands are compared with the same chars the request methods put
					// into their queries, so a change on one side must be made on both.
					try{req_id = Integer.valueOf(msg.get(adQueryBody.REQ_ID).toString().trim());}catch (Exception e){return;}

					for(int i = 0; i < a_member.size(); i++)
					{
						if (a_member.get(i).id == req_id)
						{
							if (size < adTargetPriceRecord.LENGTH)a_index.add(new Integer(i));

							try{a_member.get(i).ms.MessageCallback(msg);}catch(Exception e){}
						}
					}
					for ( int  i=0; i< a_index.size(); i++)	a_member.remove(a_index.get(i).intValue());
					a_index.clear();					
				}else if(type == 'X')
				{
					try{req_id = Integer.valueOf(msg.get(adQueryBody.REQ_ID).toString().trim());}catch (Exception e){return;}

					for(int i = 0; i < a_member.size(); i++)
					{
						if (a_member.get(i).id == req_id)
						{
							if (size <  adDoneSummaryRecord.LENGTH)a_index.add(new Integer(i));
							try{a_member.get(i).ms.MessageCallback(msg);}catch(Exception e){}
						}
					}
					for ( int  i=0; i< a_index.size(); i++)	a_member.remove(a_index.get(i).intValue());
					a_index.clear();					
				}else if (type == '\u0093' ||
						  type == '\u0094')
				{	
					try{req_id = Integer.valueOf(msg.get(adQueryBody.REQ_ID).toString().trim());}catch (Exception e){return;}

					for(int i = 0; i < a_member.size(); i++)
					{
						if (a_member.get(i).id == req_id)
						{
							if (size < adStockActivityRecord.LENGTH)a_index.add(new Integer(i));
							try{a_member.get(i).ms.MessageCallback(msg);}catch(Exception e){}							
						}
					}
					for ( int  i=0; i< a_index.size(); i++)	a_member.remove(a_index.get(i).intValue());
					a_index.clear();					
				}else if(type == 'O')
				{	
					try{req_id = Integer.valueOf(msg.get(adQueryBody.REQ_ID).toString().trim());}catch (Exception e){return;}

					for(int i = 0; i < a_member.size(); i++)
					{
						if (a_member.get(i).id == req_id)
						{
							if (size < adChartRecord.LENGTH)
							{	
								a_index.add(new Integer(i));
							}
							try{a_member.get(i).ms.MessageCallback(msg);}catch(Exception e){}							
						}
					}
					for ( int  i=0; i< a_index.size(); i++)	a_member.remove(a_index.get(i).intValue());
					a_index.clear();					
				}else if(type== '\u009d')
				{
					try{req_id = Integer.valueOf(msg.get(adQueryBody.REQ_ID).toString().trim());}catch (Exception e){return;}
					for(int i = 0; i < a_member.size(); i++)
					{
						if (a_member.get(i).id == req_id)
						{
							if (size < adTransactionSummaryRecord.LENGTH)
							{
								a_index.add(new Integer(i));
							}
							try{a_member.get(i).ms.MessageCallback(msg);}catch(Exception e){}							
						}
					}
					for ( int  i=0; i< a_index.size(); i++)	a_member.remove(a_index.get(i).intValue());
					a_index.clear();										
				}else if (type == '\u0091')
				{
					try{req_id = Integer.valueOf(msg.get(adQueryBody.REQ_ID).toString().trim());}catch (Exception e){return;}
					for(int i = 0; i < a_member.size(); i++)
					{
						if (a_member.get(i).id == req_id)
						{
							if (size < adHighLowPerformanceRecord.LENGTH)
							{
								a_index.add(new Integer(i));
							}
							try{a_member.get(i).ms.MessageCallback(msg);}catch(Exception e){}							
						}
					}
					for ( int  i=0; i< a_index.size(); i++)	a_member.remove(a_index.get(i).intValue());
					a_index.clear();										
				}else if (type == '\u009e')
				{	
					try{req_id = Integer.valueOf(msg.get(adQueryBody.REQ_ID).toString().trim());}catch (Exception e){return;}
					for(int i = 0; i < a_member.size(); i++)
					{
						if (a_member.get(i).id == req_id)
						{
							if (size < adSectorChartRecord.LENGTH)
							{
								a_index.add(new Integer(i));
							}
							try{a_member.get(i).ms.MessageCallback(msg);}catch(Exception e){}
						}
					}	
					for ( int  i=0; i< a_index.size(); i++)	a_member.remove(a_index.get(i).intValue());
					a_index.clear();										
				}		
			}
		}else if (msg.get(adQueryBlock.RECORD_TYPE_HEADER).charAt(0)=='Q')
		{
			// Q replies read their header, command and id through adQueryBlock positions rather
			// than adQueryBody's, since Q queries carry extra leading fields before the id.
			if (size >= 5)
			{
			  // Only the % command is handled. RequestFundamentalQuery is the only sender of Q
			  // queries, and it puts % after the id.
			  if (msg.get(adQueryBlock.CMD).charAt(0) == '%')
			  {
				try{req_id = Integer.valueOf(msg.get(adQueryBlock.REQ_ID).toString().trim());}catch (Exception e){return;}

				for(int i = 0; i < a_member.size(); i++)
				{
					if (a_member.get(i).id == req_id)
					{	
						if (size < adFundamentalRecord.LENGTH)a_index.add(new Integer(i));						
						try{a_member.get(i).ms.MessageCallback(msg);}catch(Exception e){}
					}
				}
				for ( int  i=0; i< a_index.size(); i++)	a_member.remove(a_index.get(i).intValue());
				a_index.clear();
			  }					
			}
		}
	}

	/**
	 * Though it extends Thread, it is only handed to the executor, which calls run() on its own
	 * worker, so start() is never called. run() reads adGlobal.service_control when it executes
	 * and forwards the stored query to WriteSSL.
	 */
	private class SSLWriteThread1 extends Thread
	{
		private String a_msg;
		public SSLWriteThread1(String msg)
		{
			a_msg = msg;
		}
		public void run()
		{
			adGlobal.service_control.WriteSSL(a_msg);
		}
	}
	/**
	 * Same as SSLWriteThread1 but forwards to WriteSSL2, the path PostMessage2 feeds.
	 */
	private class SSLWriteThread2 extends Thread
	{
		private String a_msg;
		public SSLWriteThread2(String msg)
		{
			a_msg = msg;
		}
		public void run()
		{
			adGlobal.service_control.WriteSSL2(a_msg);
		}
	}
	/**
	 * This handler queues outgoing queries. They are written one at a time, in order, on a
	 * worker thread, so the network call never runs on the handler's thread.
	 */
	private class WriteSSLHandler extends Handler
	{
		/**
		 * msg.what values that separate the two write paths; any other value falls through to the
		 * base Handler.
		 */
		private static final int ID_WRITE_SSL_MESSAGE = 2228225;
		private static final int ID_WRITE_SSL2_MESSAGE = 2228226;
		/**
		 * Core size 0, one thread at most and an unbounded queue. A worker is started on demand,
		 * later tasks wait behind it, and it exits after one idle second.
		 */
		private final ExecutorService a_writer = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		
		/**
		 * Runs on the Looper thread and only hands the query to the writer. If
		 * adGlobal.service_control is null at that moment the query is dropped, while its id stays
		 * registered in a_member.
		 */
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case ID_WRITE_SSL_MESSAGE:
					if (adGlobal.service_control != null)
					{
						a_writer.execute(new SSLWriteThread1(msg.obj.toString()));			
					}	
					break;
				case ID_WRITE_SSL2_MESSAGE:
					if (adGlobal.service_control != null)
					{
						a_writer.execute(new SSLWriteThread2(msg.obj.toString()));
					}
					break;
				default:
					super.handleMessage(msg);
			}
		}
		/**
		 * Queues the query for the first write path and returns without waiting for the write.
		 */
		public void PostMessage(String query_msg)
		{
			sendMessage(obtainMessage(ID_WRITE_SSL_MESSAGE, query_msg));			
		}
		/**
		 * Same as PostMessage but for the WriteSSL2 path. The requests that use it are exactly
		 * those whose command is a non-ASCII char.
		 */
		public void PostMessage2(String query_msg)
		{			
			sendMessage(obtainMessage(ID_WRITE_SSL2_MESSAGE, query_msg));		
		}		
	}
}
