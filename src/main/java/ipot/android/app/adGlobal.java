/*
 * Holds constants and mutable static state shared across the app: protocol delimiters, feature bit
 * flags, and the number scales DigitGrouping compares against. It also holds ARGB colours, timer
 * values, server endpoints, login and connection state, shared helper instances and running
 * totals. Every field is public static, so any class reads and writes it directly, and nothing
 * here synchronizes that access.
 */
package ipot.android.app;

import android.graphics.Typeface;

import java.net.Socket;
import java.util.Vector;

public class adGlobal {
	
	// constant
	
	public static final String VERSION = "5.2.9.1331";
	public static final String DEVICE = "ANDROID";
	public static final String BUILT_TIME = "2013-12-10 22:22:22";
	public static final int VERBOSE = 0;
	public static final boolean DEBUG_MODE = false;
	public static final boolean SERVICE_FLAG = true;
	public static final boolean TOAST_MODE = false;
	public static final boolean WAWAW = false;
	public static final boolean DEVELOPMENT = false; 
	public static final boolean DEMO = false;
	
	public static final String CRLF = "\r\n";
	public static final char CR = '\r';
	public static final char LF = '\n';
	
	public static final String MORE = "|";
	/**
	 * END starts with the MORE character, so a test for MORE alone also matches the start of END.
	 */
	public static final String END = "|1";
	
	/**
	 * Each flag is a distinct single bit (1, 2, 4, 8, 16, 32), so the flags can be OR'd into one
	 * long mask and tested with &. Each FEATURE bit sits directly below its STATUS bit.
	 */
	public static final long MARKET_INFO_FEATURE = 0x0000000000000001;
	public static final long MARKET_INFO_STATUS = 0x0000000000000002;
	public static final long REMOTE_TRADING_FEATURE = 0x0000000000000004;
	public static final long REMOTE_TRADING_STATUS = 0x0000000000000008;
	public static final long CHAT_FEATURE = 0x0000000000000010;
	public static final long CHAT_STATUS = 0x0000000000000020;
	
	
	public static final int DIGIT = 2;
	public static final int THOUSAND = 1000;
	public static final int MILLION = 1000 * THOUSAND;
	/**
	 * BILLION is 1,000,000,000, which still fits in an int (max 2,147,483,647). One more factor of
	 * 1000 would overflow, and DigitGrouping casts these values to double before dividing.
	 */
	public static final int BILLION = 1000 * MILLION;
	public static final int FREQ = -128;
	/**
	 * Colours are ARGB ints, and the FF top byte means full opacity. Such literals are negative as
	 * Java ints but keep their bits.
	 */
	public static final int VOL = 0xFFC3996B;
	public static final int BUY = 0xFF008040;
	public static final int SELL = 0xFFFF0000;
	
	public static final int MAX_ORDER_BOOK_ROW = 10;
	public static final int MAX_TEXT_WINDOW_LIST = 30;
	
	// message ids
	
	public static final int ID_LOG_MESSAGE = 1114113;
	public static final int ID_BROADCAST_MESSAGE = 1114114;
	public static final int ID_TOAST_MESSAGE = 1114115;
	public static final int ID_WRITE_SSL = 1114116;
	
	// timers, timeouts and retries (milliseconds / counts)
	
	public static final int START_TIMER = 1000;
	public static final int IDLE_TIMER = 5000;
	public static final int EXIT_TIMER = 3000;
	public static final int FINISH_TIMER = 3000;
	public static final int DELAY_CONNECT = 5000;
	public static final int DELAY_JOIN = 5000;
	public static final int DELAY_RETRY = 1000;
	public static final int SOCKET_TIMEOUT = 1000;
	public static final int SSL_TIMEOUT = 5000;
	public static final int WAIT_RETRY = 2000;
	public static final int WAIT_RETRY_TIMES = 120;
	public static final int READ_RETRY_TIMES = 100;
	public static final int RECONNECT_TIMES = 3;
		
    public static final String PLAIN_PUBLIC_ADDRESS = "203.0.113.2";
    public static final String PLAIN_DEVELOPMENT_ADDRESS = "192.168.1.213";
    public static final int PLAIN_PORT = 1682;
	
	/**
	 * Unlike the final plain address and port, the SSL endpoint is not final and can be reassigned
	 * at runtime.
	 */
	public static String SSL_ADDRESS = "203.0.113.101";
    public static int SSL_PORT = 1681;
	
	/**
	 * These instances are created once when the class initializes and are shared by every user of
	 * adGlobal.
	 */
	public static adSAFunctionList safl = new adSAFunctionList();
	public static adMAFunctionList mafl = new adMAFunctionList();
	public static adOrderFunctionList ofl = new adOrderFunctionList();

	// global stuff
	public static Typeface type_face = null;
	public static adFormatText format_text = new adFormatText();	
	public static adSAFragment saf = new adSAFragment();
	public static adMAFragment maf = new adMAFragment();	
	/**
	 * LOT is not final, so its value of 100 can be changed at runtime.
	 */
	public static int LOT = 100;
	public static final int READ_MAX = 5;
	
	public static Socket socket = null;
	public static adServiceControl service_control = null;	
	public static MD5Hash md5_hash = null;

	
    /**
     * Session state starts empty or false and is static, so one login is shared by the whole
     * process.
     */
    public static String login_session_id = "";
    public static String user_id = "";
    public static String user_password = "";
    public static boolean login_user_status = false;
    public static boolean login_pin_status = false;
    public static boolean trading_flag = false;
	public static boolean ssl_status = false;
	public static boolean socket_status = false;
	public static boolean exit_flag = false;
	
	public static boolean stock_info_flag = false; 
	public static StockInfo stock_info = null; 	
	public static BrokerInfo broker_info = null;
	/**
	 * Vector synchronizes each call, but a multi-step sequence such as check-then-add still needs
	 * outside locking.
	 */
	public static Vector<AccountData> account_list = new Vector<AccountData>();
	
	// constant for time
	
    public static final String START_SESSION_I = "09:00:00";        
    public static final String END_SESSION_I_ALL = "12:00:00";
    public static final String START_SESSION_II_ALL = "13:30:00";
    public static final String START_SESSION_II_FRIDAY = "14:00:00";
    public static final String END_SESSION_I_FRIDAY = "11:30:00";
    public static final String END_SESSION_II = "16:15:00";
	
	// constant for color

	public static final int BULL = 0xFF39B54A;
	public static final int FLAT = 0xFFF2B807;
	public static final int BEAR = 0xFFF00028;	
	public static final int HIGHLIGHT = 0xFF456B81;
	/**
	 * The highlight variants reuse the RGB of BULL, FLAT and BEAR with alpha 0x33, about 20%
	 * opacity.
	 */
	public static final int BULL_HIGHLIGHT = 0x3339B54A;
	public static final int FLAT_HIGHLIGHT = 0x33F2B807;
	public static final int BEAR_HIGHLIGHT = 0x33F00028;		
	public static final int EQUITY_BROKER = 0xFF00FF00;
	public static final int FOREIGN_BROKER = 0xFFFF0000;
	public static final int UNDERWRITER_BROKER = 0xFFA858A8;	
	public static final int TOGGLE_COLOUR_0 = 0xFF8DCBD6;
	public static final int TOGGLE_COLOUR_1 = 0xFFD6CB8D;
	public static final int BACKGROUND = 0xFF000000;
	public static final int FOREGROUND = 0xFFFFFFFF;
		
	// totals for brief list representation
	
	public static long fbfreq;
	public static long fbval;
	public static long fbvol;
	public static long fsfreq;
	public static long fsval;
	public static long fsvol;
	public static long fbfreq2;
	public static long fbval2;
	public static long fbvol2;
	public static long fsfreq2;
	public static long fsval2;
	public static long fsvol2;
	public static long ms_tfreq;
	public static long ms_tval;
	public static long ms_tvol;
	public static long ms_rfreq;
	public static long ms_rval;
	public static long ms_rvol;
	public static long ms_nfreq;
	public static long ms_nval;
	public static long ms_nvol;

}
