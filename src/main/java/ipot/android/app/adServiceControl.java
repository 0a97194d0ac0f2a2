/*
 * Runs as an Android bound service that keeps one connection to a quote and trading server and
 * exposes it to client processes through an AIDL binder. Startup first opens a plain socket. A
 * NEXT|host|port record on that socket sets the SSL target, closes the plain socket and opens the
 * SSL link, after which a reader thread and a keep-alive thread start and either a re-login is
 * sent or the login screen is shown. The SSL reader splits incoming bytes into CR LF terminated
 * records of '|' separated fields. Login, PIN, account and initial stock-data replies update the
 * shared adGlobal state, and records that arrive after user login are also passed to the
 * registered managers. Connection and login state lives in adGlobal flags that many threads read
 * and write, and each open, close or reopen step runs on its own thread that joins the threads it
 * replaces before acting.
 */
package ipot.android.app;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import ipot.android.service.adLogService;
import ipot.android.service.adMainService;
import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class adServiceControl extends Service {

    /**
     * These four managers are built in onCreate, not at field initialisation, and the binder's
     * register, unregister and command methods use them directly, so they must exist before any
     * client makes those calls.
     */
    private adCommandManager a_command_manager;
    private adLiveTradeManager a_live_trade_manager;
    private adOrderBookManager a_order_book_manager;
    private adStockSummaryManager a_stock_summary_manager;

    /**
     * Each connection step runs on its own thread. These fields let a later step join the thread
     * it depends on; for example, CloseSSLThread joins the open, event and idle threads before it
     * closes a_ssl.
     */
    private OpenSocketThread a_open_socket_thread = null;
    private OpenSSLThread a_open_ssl_thread = null;
    private SocketEventThread a_socket_event_thread = null;
    private SSLEventThread a_ssl_event_thread = null;
    private IdleEventThread a_idle_event_thread = null;
    private ReopenSocketThread a_reopen_socket_thread = null;
    private ReopenSSLThread a_reopen_ssl_thread = null;
    private CloseSocketThread a_close_socket_thread = null;
    private CloseSSLThread a_close_ssl_thread = null;

    /**
     * These hold the live connections. Constructing an Open*Thread sets the field, and the
     * matching close thread sets it back to null after its reader threads have finished.
     */
    private adSocket a_socket = null;
    private adSSL a_ssl = null;

    /**
     * ReopenSSL counts consecutive SSL reconnect attempts here. Once the count reaches
     * adGlobal.RECONNECT_TIMES it is reset to 0, and the service falls back to a full reconnect
     * through the plain socket, which can supply a different SSL address.
     */
    private int a_connect_time = 0;
    /**
     * Guards Begin and End so that InitService and CleanUp each run once per start and stop cycle.
     * A repeated Begin is ignored until End has run.
     */
    private boolean a_service_started = false;
    /**
     * Holds the clients that receive BroadcastLog text. RemoteCallbackList drops entries whose
     * hosting process has died.
     */
    private final RemoteCallbackList<adLogService> a_log_list = new RemoteCallbackList<adLogService>();

    /**
     * Unlike the four managers above, these two exist from construction. Both still receive every
     * record that BroadcastMessage passes on.
     */
    private adQueryManager a_query_manager = new adQueryManager();
    private adOrderManager a_order_manager = new adOrderManager();

    /**
     * While true, InitSSL opens the user login activity when no session id is stored. Clients
     * change it through SetPushLogin, and the new value takes effect at the next InitSSL.
     */
    private boolean a_push_login = true;

    /**
     * This is the AIDL implementation handed to bound clients, and its methods run on binder
     * threads. Most of them read or check adGlobal state and return a default (-1, "-", null, 0 or
     * false) until the SSL link or the stock data is ready.
     */
    private final adMainService.Stub a_binder = new adMainService.Stub() {

        // These are reused return buffers. Each call clears and refills the same list, so the next
        // call on this binder overwrites a result that was returned earlier.
        private ArrayList<String> a_summary = new ArrayList<String>();
        private ArrayList<String> a_account = new ArrayList<String>();

        public void Begin() throws RemoteException {
            if(a_service_started == false) {
                a_service_started = true;
                InitService();
            }
        }

        public void End() throws RemoteException {
            if(a_service_started) {
                CleanUp();
                a_service_started = false;
            }
        }

        public void LoginUserRequest() throws RemoteException {
            LoginUserDialog();
        }

        public void SendUserLogin(String uid, String pwd) throws RemoteException {

            String cmd="",epwd="";
            // The password is hashed before the login check. The hash, not the plain text, is both
            // sent and kept in adGlobal.user_password, and InitSSL reuses it later in the K|H
            // re-login after a reconnect.
            epwd = adGlobal.md5_hash.Hashing(pwd);

            // The command is sent only while no user is logged in. login_user_status is set later,
            // by ProcessUserLogin when the server's K|C reply arrives, not here.
            if(adGlobal.login_user_status == false) {
                cmd = "K|C|1|"+uid+"|"+epwd+"|ANDROID|5.2.9.1331|2013-12-10 22:22:22|ANDROID|1";
                WriteSSL(cmd);
                // The user id and hash are stored even when the write fails, because WriteSSL
                // reports failure only through a log message.
                adGlobal.user_id = uid;
                adGlobal.user_password = epwd;
            }
        }

        public void LogoutUserRequest() throws RemoteException {
            // Local login state is cleared as soon as the logout command is written, without
            // waiting for a reply. The empty session id stops InitSSL from attempting an automatic
            // re-login after the next reconnect.
            if(adGlobal.login_user_status) {
                String cmd = "K|D|0|1";
                WriteSSL(cmd);
                adGlobal.user_id="";
                adGlobal.user_password="";
                adGlobal.login_user_status = false;
                adGlobal.login_pin_status = false;
                adGlobal.trading_flag = false;
                adGlobal.login_session_id = "";
            }
        }

        public void LoginPinRequest() throws RemoteException {
            LoginPinDialog();
        }

        public void SendPinLogin(String pin) throws RemoteException {

            String cmd="",epin="";
            // Sends K|F with the hashed PIN and the session id returned by the user login.
            // login_pin_status becomes true only when ProcessUserLoginPin sees a successful reply.
            epin = adGlobal.md5_hash.Hashing(pin);

            if(adGlobal.login_pin_status == false) {
                cmd = "K|F|1|"+epin+"|"+adGlobal.login_session_id+"|1";
                WriteSSL(cmd);
            }
        }

        public void LogoutPinRequest() throws RemoteException {
            if(adGlobal.login_pin_status) {
                String cmd = "K|I|0|1";
                WriteSSL(cmd);
            }
        }

        public void ClearCache() throws RemoteException {
            // Clears the stock data and marks it not loaded. From then on the stock getters return
            // their defaults, and ForwardPacket passes stock-data records to ProcessStockDataQuery
            // again.
            if(adGlobal.login_user_status) {
                adGlobal.stock_info.ClearData();
                adGlobal.stock_info_flag = false;
            }
        }

        public List<String> GetStatusSummary() throws RemoteException {
            // Clients read this list by position. The order is the client version string, the
            // build timestamp, the SSL address, service started, SSL connected, user logged in,
            // PIN logged in, and the user id.
            a_summary.clear();
            a_summary.add("5.2.9.1331");
            a_summary.add("2013-12-10 22:22:22");
            a_summary.add(adGlobal.SSL_ADDRESS);
            a_summary.add(String.valueOf(GetServiceStatus()));
            a_summary.add(String.valueOf(adGlobal.ssl_status));
            a_summary.add(String.valueOf(adGlobal.login_user_status));
            a_summary.add(String.valueOf(adGlobal.login_pin_status));
            a_summary.add(adGlobal.user_id);
            return (a_summary);
        }

        public boolean GetServiceStatus() throws RemoteException {
            return(a_service_started);
        }

        public boolean GetServiceReady() throws RemoteException {
            return(adGlobal.ssl_status);
        }

        // Becomes true only after the initial stock data has been fully received, or reloaded from
        // the cache at login. Both paths set stock_info_flag.
        public boolean GetInitDataReady() throws RemoteException {
            if(adGlobal.stock_info_flag && adGlobal.stock_info!=null) {
                return(true);
            } else return(false);
        }

        public boolean GetUserLoginStatus() throws RemoteException {
            // While the SSL link is down these report false, whatever the stored login flags hold.
            if(adGlobal.ssl_status) return(adGlobal.login_user_status);
            else return(false);
        }

        public boolean GetUserPinStatus() throws RemoteException {
            if(adGlobal.ssl_status) return(adGlobal.login_pin_status);
            else return(false);
        }

        public int GetBrokerColour(String b) throws RemoteException {
            // A return of -1 means no broker data has been created yet.
            if(adGlobal.broker_info==null) return(-1);
            else return(adGlobal.broker_info.GetBrokerColour(b));
        }

        public int GetStockColour(String s) throws RemoteException {
            if(adGlobal.stock_info_flag && adGlobal.stock_info!=null) {
                return(adGlobal.stock_info.GetStockColour(s));
            } else return(-1);
        }

        public String GetStockName(String s) throws RemoteException {
            if(adGlobal.stock_info_flag && adGlobal.stock_info!=null) {
                return(adGlobal.stock_info.GetStockName(s));
            } else return("-");
        }

        // Null callbacks are ignored on both register and unregister.
        public void RegisterLogMessage(adLogService c) throws RemoteException {
            if(c != null) a_log_list.register(c);
        }

        public void UnRegisterLogMessage(adLogService c) throws RemoteException {
            if(c != null) a_log_list.unregister(c);
        }

        public int RegisterLiveTradeMessage(adMessageService c, List<String> l) throws RemoteException {
            // The returned id is the handle that UnRegisterLiveTradeMessage later takes. The
            // order-book and stock-summary pairs below follow the same pattern.
            return(a_live_trade_manager.RegisterMember(c, (ArrayList<String>)l));
        }

        public void UnRegisterLiveTradeMessage(int id) throws RemoteException {
            a_live_trade_manager.UnRegisterMember(id);
        }

        public int RegisterOrderBookMessage(adMessageService c, String code) throws RemoteException {
            return(a_order_book_manager.RegisterMember(c, code));
        }

        public void UnRegisterOrderBookMessage(int id) throws RemoteException {
            a_order_book_manager.UnRegisterMember(id);
        }

        public int RegisterStockSummaryMessage(adMessageService c, String code) throws RemoteException {
            return(a_stock_summary_manager.RegisterMember(c, code));
        }

        public void UnRegisterStockSummaryMessage(int id) throws RemoteException {
            a_stock_summary_manager.UnRegisterMember(id);
        }

        public void RequestQuery(adMessageService c, int n, List<String> p) throws RemoteException {
            a_query_manager.RequestQuery(c, n, (ArrayList<String>)p);
        }

        public List<String> GetAccountList(int index) throws RemoteException {
            // Returns the account's no, type, name and id, in that order, for the given index,
            // which must be below GetTotalUserAccount(). Returns null until at least one T|Q|A
            // record has been added by ProcessAccountList after a PIN login.
            if(adGlobal.account_list!=null && adGlobal.account_list.size()>0) {
                a_account.clear();
                a_account.add(0, adGlobal.account_list.get(index).no);
                a_account.add(1, adGlobal.account_list.get(index).type);
                a_account.add(2, adGlobal.account_list.get(index).name);
                a_account.add(3, adGlobal.account_list.get(index).id);
                return(a_account);
            } else return(null);
        }

        public int GetTotalUserAccount() throws RemoteException{
            if(adGlobal.account_list != null) return(adGlobal.account_list.size());
            else return(0);
        }

        // The id returned here is the handle that RemoveCommand takes.
        public int RequestCommand(adMessageService c, int n, List<String> p) throws RemoteException {
            return(a_command_manager.RequestCommand(c, n,(ArrayList<String>)p));
        }

        public void RemoveCommand(int id) throws RemoteException {
            a_command_manager.RemoveCommand(id);
        }

        public List<String> GetStockData(int index) throws RemoteException {
            if(adGlobal.stock_info_flag && adGlobal.stock_info!=null) {
                return(adGlobal.stock_info.GetStockData(index));
            } else return(null);
        }

        public int GetTotalData() throws RemoteException {
            if(adGlobal.stock_info_flag && adGlobal.stock_info!=null) {
                return(adGlobal.stock_info.TotalStockData());
            } else return(0);
        }

        public List<String> GetConnection() throws RemoteException {
            return(GetConnectionInfo());
        }

        public void SetConnection(List<String> c) throws RemoteException {
            SaveConnectionInfo((ArrayList<String>)c);
        }

        // Index 0 is the trading flag, taken from the ability bits of the login reply. Every other
        // index returns false.
        public boolean GetFeatureFlag(int index) throws RemoteException {
            switch(index) {
                case 0:
                    return(adGlobal.trading_flag);
                default:
                    return(false);
            }
        }

        public void CalculateStockStatistic() throws RemoteException {
            if(adGlobal.stock_info_flag && adGlobal.stock_info!=null) {
                adGlobal.stock_info.CalculateStockStatistic();
            }
        }

        public void CheckStockData(String code, int mode) throws RemoteException {
            if(adGlobal.stock_info_flag && adGlobal.stock_info!=null) {
                adGlobal.stock_info.CheckData(code,mode);
            }
        }

        public void UpdateStockData(String code, int mode) throws RemoteException {
            if(adGlobal.stock_info_flag && adGlobal.stock_info!=null) {
                adGlobal.stock_info.UpdateData(code,mode);
            }
        }

        public List<String> GetStockStatistic() throws RemoteException {
            if(adGlobal.stock_info_flag && adGlobal.stock_info!=null) {
                return(adGlobal.stock_info.GetStockStatistic());
            } else return(null);
        }

        // Sends a raw command through WriteSSL2, but only while SSL is connected. Otherwise the
        // command is dropped here without any log message.
        public void DirectCommand(String command) throws RemoteException {
            if(adGlobal.ssl_status) {
                adGlobal.service_control.WriteSSL2(command);
            }
        }

        public int GetPriceColour(String sec, int price) throws RemoteException {
            if(adGlobal.stock_info_flag && adGlobal.stock_info!=null) {
                return(adGlobal.stock_info.GetPriceColour(sec, price));
            } else return(-1);
        }

        public String GetBrokerName(String broker_code) throws RemoteException {
            if(adGlobal.broker_info !=null) {
                return(adGlobal.broker_info.GetBrokerName(broker_code));
            } else return("-");
        }

        public boolean GetDevelopmentStatus() throws RemoteException {
            return(false);
        }

        public void SetPushLogin(boolean flag) throws RemoteException {
            a_push_login = flag;
        }

        // Returns null when no user is logged in, so callers can tell a missing login apart from a
        // user id.
        public String GetLoginId() throws RemoteException {
            if(adGlobal.login_user_status) return(adGlobal.user_id);
            else return(null);
        }

        public List<String> GetOrderInfo(String m, String s, String f) throws RemoteException {
            return(a_order_manager.GetOrderInfo(m,s,f));
        }

        public int GetNewShareLot() throws RemoteException {
            return(adGlobal.LOT);
        }
    };

    /**
     * Publishes this instance through the application object and adGlobal.service_control, which
     * other classes use to reach the service. Also creates the shared broker, stock and hash
     * helpers that the binder and the reader thread rely on.
     */
    public adServiceControl() {
        adMainApplication app = (adMainApplication)getApplication();
        app.service_control = this;
        adGlobal.service_control = this;
        adGlobal.broker_info = new BrokerInfo();
        adGlobal.stock_info = new StockInfo(this);
        adGlobal.md5_hash = new MD5Hash();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return a_binder;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each manager receives this service instance as a reference.
        a_command_manager = new adCommandManager(this);
        a_live_trade_manager = new adLiveTradeManager(this);
        a_order_book_manager = new adOrderBookManager(this);
        a_stock_summary_manager = new adStockSummaryManager(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Every record received after user login goes to all six managers, in this order. The list is
     * the reader's own buffer and ResetPacket clears it once ForwardPacket returns, so anything a
     * manager keeps has to be copied.
     */
    private void BroadcastMessage(ArrayList<String> l) {
        a_live_trade_manager.BroadcastMessage(l);
        a_order_book_manager.BroadcastMessage(l);
        a_stock_summary_manager.BroadcastMessage(l);
        a_query_manager.BroadcastMessage(l);
        a_command_manager.BroadcastMessage(l);
        a_order_manager.BroadcastMessage(l);
    }

    /**
     * Only the live-trade manager is reset. This runs once login has finished and the stock data
     * is ready.
     */
    private void ClearAllManager() {
        a_live_trade_manager.ClearAllManager();
    }

    public void BroadcastLog(String m) {
        // beginBroadcast and finishBroadcast must be paired and cannot be nested on one
        // RemoteCallbackList, and log messages come from many threads, so the whole broadcast is
        // serialised on the list.
        synchronized(a_log_list) {
            final int l;
            l = a_log_list.beginBroadcast();
            for(int i=0; i<l; i++) {
                // An exception from one client is swallowed, so a failing callback does not stop
                // delivery to the clients after it.
                try { a_log_list.getBroadcastItem(i).LogCallback(m); }
                catch(Exception e) {}
            }
            a_log_list.finishBroadcast();
        }
    }

    /**
     * Starts the connection chain: OpenSocketThread, then SocketEventThread, then
     * CloseSocketThread on NEXT, then OpenSSLThread, and finally InitSSL.
     */
    private void InitService() {
        BroadcastLog("Connecting process ...!");
        try {
            a_open_socket_thread = new OpenSocketThread();
            a_open_socket_thread.start();
        } catch(Exception e) {}
    }

    private void InitSocket() {
        try {
            a_socket_event_thread = new SocketEventThread();
            a_socket_event_thread.start();
        } catch(Exception e) {}
    }

    private void InitSSL() {

        String cmd="";

        try {
            a_ssl_event_thread = new SSLEventThread();
            a_idle_event_thread = new IdleEventThread();
            // The SSL reader gets maximum priority so that incoming bytes are drained ahead of the
            // other worker threads.
            a_ssl_event_thread.setPriority(Thread.MAX_PRIORITY);
            a_ssl_event_thread.start();
            a_idle_event_thread.start();
        } catch(Exception e) {}

        // A non-empty session id means an earlier login outlived a reconnect. In that case K|H is
        // sent with the stored user id, password hash and session id, and ProcessUserLogin's H
        // branch handles the reply. With no session id, the login screen opens unless shutdown is
        // in progress or push login is off.
        if(adGlobal.login_session_id.compareTo("") != 0) {
            cmd = "K|H|1|"+ adGlobal.user_id +"|"+adGlobal.user_password +"|"+ adGlobal.login_session_id +"|1";
            WriteSSL(cmd);
        } else {
            if(!adGlobal.exit_flag) {
                if(a_push_login) LoginUserDialog();
            }
        }
    }

    public void WriteSSL(String str) {
        // A write is refused, with a log message, while SSL is down. A -1 result from
        // adSSL.WriteSSL is also only logged, so callers never learn that a command failed.
        if(adGlobal.ssl_status && a_ssl != null) {
            if(a_ssl.WriteSSL(str) == -1) {
                BroadcastLog("Failed to write on SSL ...");
            }
        } else BroadcastLog("Failed to write (SSL unconnected) ...");
    }

    public void WriteSSL2(String str) {
        // Same checks as WriteSSL, except that the lower-level call reports failure as a boolean
        // instead of -1.
        if(adGlobal.ssl_status && a_ssl != null) {
            if(a_ssl.WriteSSL2(str) == false) {
                BroadcastLog("Failed to write on SSL2 ...");
            }
        } else BroadcastLog("Failed to write (SSL unconnected) ...");
    }

    private void ReopenSocket() {
        // The 5 second wait happens on the calling thread, which is the plain socket reader,
        // before InitService rebuilds the socket through ReopenSocketThread.
        if(!adGlobal.exit_flag) {
            try {
                Thread.sleep(5000);
                a_reopen_socket_thread = new ReopenSocketThread();
                a_reopen_socket_thread.start();
            } catch(Exception e) {}
            BroadcastLog("Reconnecting (PLAIN) ... ");
        }
    }

    private void ReopenSSL() {
        if(!adGlobal.exit_flag) {
            // Suppose RECONNECT_TIMES were 3. The first three calls raise a_connect_time to 1, 2
            // and 3, and each retries SSL on the same address. The fourth call sees 3 >= 3, resets
            // the count to 0 and starts CloseSSLThread(true), which goes back to the plain socket.
            if(a_connect_time >= adGlobal.RECONNECT_TIMES ) {
                a_connect_time = 0;
                try {
                    a_close_ssl_thread = new CloseSSLThread(true);
                    a_close_ssl_thread.start();
                } catch(Exception e) {}
            } else {
                a_connect_time++;
                try {
                    a_reopen_ssl_thread = new ReopenSSLThread();
                    a_reopen_ssl_thread.start();
                } catch(Exception e) {}
                BroadcastLog("Reconnecting(SSL) ...");
            }
        }
    }

    public void CleanUp () {

        CleanUpThread cleanup_thread = null;

        BroadcastLog("Cleanup process ... ");

        try {
            adGlobal.exit_flag = true;
            cleanup_thread = new CleanUpThread();
            cleanup_thread.start();
            cleanup_thread.join();
        } catch(Exception e) {}
    }

    private void LoginUserDialog() {
        Intent i = new Intent(this,adLoginUser.class);
        // A Service is not an Activity context, so starting an activity from it requires
        // FLAG_ACTIVITY_NEW_TASK.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private void LoginPinDialog() {
        Intent i = new Intent(this,adLoginPin.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private void SaveConnectionInfo(ArrayList<String> addr) {

        SharedPreferences.Editor spe;

        // Mode 0 is private storage. All old entries are removed first, then each non-empty
        // address is stored under its list index as the key, so skipped blanks leave gaps in the
        // keys.
        SharedPreferences sp = getSharedPreferences("CONNINFO",0);
        spe = sp.edit();
        spe.clear();
        spe.commit();

        for(int i=0;i<addr.size();i++) {
            String s = addr.get(i);
            if(s!=null && s.compareToIgnoreCase("")!=0) {
                spe.putString(String.valueOf(i),s);
                spe.commit();
            }
        }
    }

    public ArrayList<String> GetConnectionInfo() {

        SharedPreferences sp;

        sp = getSharedPreferences("CONNINFO",0);

        if(sp == null) return(DefaultConnectionInfo());
        else {

            // Keys "0" up to size-1 are looked up, each value is trimmed, and blanks are dropped.
            // If fewer than six usable values remain, the defaults are returned, so a saved set
            // needs six entries.
            HashMap<String,String> hm = (HashMap<String,String>)sp.getAll();

            if(hm!=null) {
                ArrayList<String> al = new ArrayList<String>();
                for(int i=0;i<hm.size();i++) {
                    String s = hm.get(String.valueOf(i));
                    if(s!=null) s = s.trim();
                    if(s!=null && s.compareToIgnoreCase("")!=0) al.add(s);
                }
                if(al.size()<6) return(DefaultConnectionInfo());
                else return(al);
            } else return(DefaultConnectionInfo());
        }
    }

    private ArrayList<String> DefaultConnectionInfo() {
        // Holds three host and port pairs, with hosts at even indices and ports at the odd index
        // after each host.
        ArrayList<String> al = new ArrayList<String>();
        al.add(0,"203.0.113.1");
        al.add(1,"1682");
        al.add(2,"203.0.113.2");
        al.add(3,"1682");
        al.add(4,"203.0.113.3");
        al.add(5,"1682");
        return(al);
    }

    /**
     * Closes the SSL link. With connect_socket true, it then restarts from the plain socket so
     * that a fresh NEXT record can supply the server address.
     */
    class CloseSSLThread extends Thread {

        private boolean connect_socket = false;

        public CloseSSLThread(boolean cs) {
            connect_socket = cs;
        }

        public void run() {

            if(a_ssl!=null) {

                // The flags are cleared before the joins because the reader, idle and open loops
                // test ssl_status, and those threads must stop for the joins to return.
                // login_session_id is kept so that the next InitSSL can re-login with K|H.
                adGlobal.ssl_status = false;
                adGlobal.login_user_status = false;
                adGlobal.login_pin_status = false;
                adGlobal.trading_flag = false;

                try {
                    if(a_open_ssl_thread!=null && a_open_ssl_thread.isAlive()) {
                        a_open_ssl_thread.join();
                        a_open_ssl_thread = null;
                    }
                    if(a_ssl_event_thread!=null && a_ssl_event_thread.isAlive()) {
                        a_ssl_event_thread.join();
                        a_ssl_event_thread = null;
                    }
                    if(a_idle_event_thread!=null && a_idle_event_thread.isAlive()) {
                        a_idle_event_thread.join();
                        a_idle_event_thread = null;
                    }
                } catch (Exception e) {}
                a_ssl.CloseSSL();
                a_ssl = null;
            }

            BroadcastLog("Close SSL ...");

            // The fallback is skipped during shutdown, so CleanUp never triggers a new connection.
            if(connect_socket==true && !adGlobal.exit_flag) {
                BroadcastLog("Reconnecting to another server ... ");
                try {
                    a_open_socket_thread = new OpenSocketThread();
                    a_open_socket_thread.start();
                } catch(Exception e) {}
                connect_socket = false;
            }
        }
    }

    /**
     * Performs the shutdown that CleanUp waits on. It notifies the command manager, pauses, drops
     * all SSL and login state, joins the SSL threads, closes the link, and finally clears
     * exit_flag.
     */
    private class CleanUpThread extends Thread {

        public void run() {

            // command 17: cleanup notice to the command manager
            a_command_manager.RequestCommand(null,17,null);

            try {
                // ssl_status is cleared only after this pause. Once it is false, WriteSSL refuses
                // to send anything.
                sleep(2000);
            } catch(Exception e) {}

            if(adGlobal.ssl_status) {
                adGlobal.ssl_status = false;
                adGlobal.login_user_status = false;
                adGlobal.login_pin_status = false;
                adGlobal.trading_flag = false;
                // Unlike CloseSSLThread, this wipes the session id, so the next start performs a
                // fresh login instead of a K|H re-login.
                adGlobal.login_session_id = "";
            }

            if(a_ssl!=null) {
                try {
                    if(a_open_ssl_thread!=null && a_open_ssl_thread.isAlive()) {
                        a_open_ssl_thread.join();
                        a_open_ssl_thread = null;
                    }
                    if(a_ssl_event_thread!=null && a_ssl_event_thread.isAlive()) {
                        a_ssl_event_thread.join();
                        a_ssl_event_thread = null;
                    }
                    if(a_idle_event_thread!=null && a_idle_event_thread.isAlive()) {
                        a_idle_event_thread.join();
                        a_idle_event_thread = null;
                    }
                } catch (Exception e) {}
                a_ssl.CloseSSL();
                a_ssl = null;
            }

            // Clearing exit_flag allows a later Begin to start the connection chain again.
            adGlobal.exit_flag = false;

            BroadcastLog("Finished cleanup process ...");
        }
    }

    private class OpenSSLThread extends Thread {

        /**
         * The adSSL object is created on the thread that constructs this one, so a_ssl is already
         * non-null when run starts.
         */
        OpenSSLThread() {
            a_ssl = new adSSL();
        }

        public void run() {

            try {
                // Waits for a plain-socket close that is still running before the SSL connection
                // is attempted.
                if(a_close_socket_thread!=null && a_close_socket_thread.isAlive()) {
                    a_close_socket_thread.join();
                    a_close_socket_thread = null;
                }
            } catch (Exception e) {}

            // Retries every 5 seconds until OpenSSL reports success. exit_flag or a null a_ssl
            // ends the loop without a connection, and only a success goes on to InitSSL. The sleep
            // also follows a successful attempt, which delays InitSSL by 5 seconds.
            while((adGlobal.ssl_status!=true)) {

                if(!adGlobal.exit_flag) {

                    if(a_ssl!=null) {

                        BroadcastLog("Connecting (SSL) ...!");
                        adGlobal.ssl_status = a_ssl.OpenSSL();
                        try {
                            Thread.sleep(5000);
                        } catch(Exception e) {}

                    } else {
                        BroadcastLog("Failed to create SSL (null) !!!");
                        break;
                    }

                } else break;
            }

            if(adGlobal.ssl_status) {
                BroadcastLog("Connected (SSL) ...!");
                InitSSL();
            }
        }
    }

    private class OpenSocketThread extends Thread {

        OpenSocketThread() {
            // The adSocket object is created on the constructing thread, before run starts.
            a_socket = new adSocket();
        }

        public void run() {

            // Uses the same retry pattern as the SSL opener: one attempt every 5 seconds until
            // connected, shutdown begins, or a_socket is null.
            while((adGlobal.socket_status!=true)) {

                if(!adGlobal.exit_flag) {

                    if(a_socket!=null) {
                        BroadcastLog("Connecting (PLAIN) ...!");
                        adGlobal.socket_status = a_socket.OpenSocket();
                        try {
                            Thread.sleep(5000);
                        } catch(Exception e) {}
                    } else {
                        BroadcastLog("Failed to access socket(null) !!!");
                        break;
                    }

                } else break;
            }

            if(adGlobal.socket_status) {
                BroadcastLog("Connected (PLAIN) ...!");
                InitSocket();
            }
        }
    }

    /**
     * Reads the SSL link one byte at a time, assembles records, and hands each complete record to
     * ForwardPacket. It also escalates repeated read failures to ReopenSSL.
     */
    private class SSLEventThread extends Thread {

        private char now = 0;
        private String element = "";
        private ArrayList<String> element_list = new ArrayList<String>();
        private int read = -1;
        private char prev = 0;
        private int read_fails = 0;

        public void run() {

            while(adGlobal.ssl_status && (!adGlobal.exit_flag)) {

                if(a_ssl!=null) {

                    read = a_ssl.ReadSSL2();

                    // A failed read is retried every 500 ms, up to adGlobal.READ_MAX times in a
                    // row. The next failure, while SSL is still marked up or a_ssl still exists,
                    // calls ReopenSSL and ends this thread. Any successful byte resets the count.
                    if(read == -1) {
                        if(read_fails < adGlobal.READ_MAX) {
                            read_fails++;
                            try {
                                sleep(500);
                            } catch(InterruptedException ie) {}
                            continue;
                        } else if(adGlobal.ssl_status || a_ssl != null) {
                            ReopenSSL();
                            read_fails=0;
                            break;
                        }
                    }
                    now = (char)read;
                    read_fails = 0;

                    // Records end with CR LF. An LF without a preceding CR, or a CR followed by
                    // anything but LF, discards the partial record. Only fields closed by '|' are
                    // kept, so the bytes "K|C|1|\r\n" yield [K, C, 1], and any text between the
                    // last '|' and the CR is dropped.
                    if((prev!='\r' && now=='\n') || (prev=='\r' && now!='\n')) {
                        ResetPacket();
                        prev = 0;
                    } else {
                        if(prev=='\r' && now=='\n') {
                            ForwardPacket(element_list);
                            ResetPacket();
                            prev = 0;
                        } else {
                            prev = now;
                            if(now=='|') {
                                element_list.add(element);
                                element="";
                            } else element+=now;
                        }
                    }

                } else {
                    BroadcastLog("Failed to access SSL(null) !!!");
                    break;
                }
            }
        }

        private void ResetPacket() {
            element_list.clear();
            element="";
        }

        /**
         * Before user login, records go only to ProcessUserLogin. After it, the PIN and account
         * handlers run only when trading is enabled, stock-data parsing runs only until
         * stock_info_flag is set, and every record is broadcast to the managers.
         */
        private void ForwardPacket(ArrayList<String> e) {
            if(!adGlobal.login_user_status) {
                ProcessUserLogin(e);
            } else {
                if(adGlobal.trading_flag) {
                    if(!adGlobal.login_pin_status) ProcessUserLoginPin(e);
                    ProcessUserLogoutPin(e);
                    ProcessAccountList(e);
                }
                if(!adGlobal.stock_info_flag) ProcessStockDataQuery(e);
                ProcessClientVersionInfo(e);
                BroadcastMessage(e);
            }
        }

        private void ProcessClientVersionInfo(ArrayList<String> aa) {
            if(aa.size()>=3 && aa.get(adVersionInfoRecord.RTH).charAt(0)=='K' && aa.get(adVersionInfoRecord.SC0).charAt(0)=='V' && aa.get(adVersionInfoRecord.SC1).charAt(0)=='I') {

                if (aa.size() >= adVersionInfoRecord.LENGTH) {
                    try {
                        String s = aa.get(adVersionInfoRecord.NEW_SHARE);
                        int num = (int)Float.parseFloat(s);
                        if(num>1) adGlobal.LOT = 100;
                    } catch(Exception e) { BroadcastLog(e.toString()); }
                }
            }
        }

        private void ProcessUserLogin(ArrayList<String> a) {
            long tf;
            if(a.size()>=3) {
                // A K|C reply is accepted only if the last ability, the session id and the new
                // ability all differ from the literal "0". A shorter record is ignored without any
                // message.
                if(a.get(adLoginUserRecord.RECORD_TYPE_HEADER).charAt(0)=='K' && a.get(adLoginUserRecord.SUB_CMD_0).charAt(0)=='C') {
                    if(a.size()>=adLoginUserRecord.LENGTH) {
                        if( (a.get(adLoginUserRecord.LAST_ABILITY).compareTo("0")!=0) &&
                                (a.get(adLoginUserRecord.SESSION_ID).compareTo("0")!=0) &&
                                (a.get(adLoginUserRecord.NEW_ABLITY).compareTo("0")!=0) ) {

                            // The ability field is parsed as a double and truncated to a long
                            // before the bit tests. For example, "12" becomes 12, which is 8 + 4,
                            // so the value-4 bit is set and trading is enabled.
                            tf = (long)Double.parseDouble(a.get(adLoginUserRecord.NEW_ABLITY));
                            // ability bit 4: trading enabled
                            if( (tf & 4L) == 4L ) {
                                adGlobal.trading_flag = true;
                            }
                            adGlobal.login_session_id = a.get(adLoginUserRecord.SESSION_ID);
                            adGlobal.login_user_status = true;

                            // With no cached stock data, a G query for STOCK_DATA is sent and
                            // stock_info_flag stays false, so ProcessStockDataQuery collects the
                            // reply rows. Otherwise the cache is reloaded and the data is marked
                            // ready at once.
                            if(adGlobal.stock_info.CheckCache()==false) {
                                adGlobal.stock_info.ClearData();
                                BroadcastLog("Cache is empty, request for data...");
                                String cmd = "G|"+adQueryNumber.STOCK_DATA+"|J|1";
                                WriteSSL(cmd);
                                adGlobal.stock_info_flag = false;
                            } else {
                                BroadcastLog("Reloading cache ...");
                                adGlobal.stock_info.ReloadCache();
                                adGlobal.stock_info_flag = true;
                                BroadcastLog("Reload cache completed ...");
                            }

                            BroadcastLog("Login user OK!");

                            // Managers are cleared here only when the data came from the cache.
                            // For the query path, ProcessStockDataQuery clears them when the end
                            // record arrives.
                            if(adGlobal.stock_info_flag) {
                                ClearAllManager();
                                BroadcastLog("IPOT ready now ...");
                            }

                            // LoginCompleted runs on a separate thread so that its one-second
                            // pause does not stall this reader.
                            LoginCompleted task = new LoginCompleted();
                            task.start();

                        } else BroadcastLog("Login user FAILED!");
                    }
                } else if (a.get(adLoginUserRecord.RECORD_TYPE_HEADER).charAt(0)=='K' && a.get(adLoginUserRecord.SUB_CMD_0).charAt(0)=='H') {
                    // K|H is the reply to InitSSL's re-login. Unlike K|C, it never re-requests
                    // stock data, and it clears the managers straight away.
                    if(a.size()>=adLoginUserRecord.LENGTH) {

                        if( (a.get(adLoginUserRecord.LAST_ABILITY).compareTo("0")!=0) &&
                                (a.get(adLoginUserRecord.SESSION_ID).compareTo("0")!=0) &&
                                (a.get(adLoginUserRecord.NEW_ABLITY).compareTo("0")!=0) ) {

                            // Both bit tests run in sequence, so when both bits are set the later
                            // one wins. For example, "12" first sets the PIN flag false through
                            // bit 4, then sets it true through bit 8, and trading is enabled
                            // either way.
                            tf = (long)Double.parseDouble(a.get(adLoginUserRecord.NEW_ABLITY));
                            if( (tf & 4L) == 4L ) {
                                adGlobal.login_pin_status = false;
                                adGlobal.trading_flag = true;
                            }
                            if( (tf & 8L) == 8L ) {
                                adGlobal.login_pin_status = true;  //bypass pin
                                adGlobal.trading_flag = true;
                            }
                            adGlobal.login_session_id = a.get(adLoginUserRecord.SESSION_ID);
                            adGlobal.login_user_status = true;

                            ClearAllManager();
                            BroadcastLog("Re-login OK!");
                            BroadcastLog("IPOT ready now ...");

                            LoginCompleted task = new LoginCompleted();
                            task.start();

                        } else {
                            // Clearing the session id means the next InitSSL shows the login
                            // screen instead of repeating a failed K|H.
                            adGlobal.login_session_id = "";
                            BroadcastLog("Login user FAILED!");
                        }
                    }
                }
            }
        }

        private void ProcessUserLoginPin(ArrayList<String> a) {
            if(a.size()>=3) {
                // A successful K|F reply sets the PIN flag, then requests the account list with
                // T|Q|A and empties the old list so the incoming T|Q|A records rebuild it.
                // adGlobal.account_list must already exist at this point.
                if (a.get(adLoginPinRecord.RECORD_TYPE_HEADER).charAt(0) == 'K' && a.get(adLoginPinRecord.SUB_CMD_0).charAt(0) == 'F') {
                    if (a.size() >= adLoginPinRecord.LENGTH) {
                        if ((a.get(adLoginPinRecord.LAST_ABILITY).compareTo("0") != 0) && (a.get(adLoginPinRecord.NEW_ABLITY).compareTo("0") != 0)) {

                            adGlobal.login_pin_status = true;

                            String cmd = "T|Q|A|&|1";
                            WriteSSL(cmd);

                            if(adGlobal.account_list.size()>0) adGlobal.account_list.clear();

                            BroadcastLog("Login pin OK!");

                        } else BroadcastLog("Login pin FAILED!");
                    }
                }
            }
        }

        private void ProcessUserLogoutPin(ArrayList<String> a) {
            if(a.size()>=3) {
                if (a.get(adLoginPinRecord.RECORD_TYPE_HEADER).charAt(0) == 'K' && a.get(adLoginPinRecord.SUB_CMD_0).charAt(0) == 'I') {
                    adGlobal.login_pin_status = false;
                    adGlobal.account_list.clear();
                    BroadcastLog("Logout pin OK!");
                }
            }
        }

        private void ProcessAccountList(ArrayList<String> a) {
            if(a.size()>=4) {
                // Each full-length T|Q|A record appends one account. The records are not checked
                // for duplicates, so the list relies on being emptied at PIN login.
                if(a.get(adAccountListRecord.RECORD_TYPE_HEADER).charAt(0)=='T' && a.get(adAccountListRecord.SUB_CMD_0).charAt(0)=='Q' && a.get(adAccountListRecord.SUB_CMD_1).charAt(0)=='A') {
                    if(a.size()>=adAccountListRecord.LENGTH) {

                        AccountData ad = new AccountData();
                        ad.no = a.get(adAccountListRecord.ACCOUNT_NO);
                        ad.type = a.get(adAccountListRecord.ACCOUNT_TYPE);
                        ad.name = a.get(adAccountListRecord.ACCOUNT_NAME);
                        ad.id = a.get(adAccountListRecord.ACCOUNT_ID);
                        adGlobal.account_list.add(ad);
                    }
                }
            }
        }

        /**
         * G records for the STOCK_DATA request arrive in two shapes. Full-length rows are each
         * added to stock_info. A shorter record, with more than 4 fields but below the row length,
         * ends the load: it starts the cache save on its own thread, marks the data ready and
         * resets the managers.
         */
        private void ProcessStockDataQuery(ArrayList<String> a) {

            int max = a.size();
            float percent;

            if((max) >= 1) {
                if(a.get(adQueryBody.RECORD_TYPE_HEADER).charAt(0)=='G') {
                    if((max) > 4 && max < adStockDataRecord.LENGTH) {
                        if(a.get(adQueryBody.REQ_ID).charAt(0)==adQueryNumber.STOCK_DATA && a.get(adQueryBody.CMD).charAt(0)=='J') {
                            BroadcastLog("Storing init data ...");
                            SaveToSQLite task = new SaveToSQLite();
                            // stock_info_flag is set without waiting for the save thread, so the
                            // data counts as ready while StoreCache may still be running.
                            task.start();
                            adGlobal.stock_info_flag = true;
                            BroadcastLog("Initialize data completed ...");
                            ClearAllManager();
                        }
                    } else if(max >= adStockDataRecord.LENGTH) {
                        if(a.get(adQueryBody.REQ_ID).charAt(0)==adQueryNumber.STOCK_DATA && a.get(adQueryBody.CMD).charAt(0)=='J') {
                            // Prices and the sector are parsed as doubles and truncated to int.
                            // For example, "1250.0" becomes 1250.
                            adGlobal.stock_info.AddData(a.get(adStockDataRecord.SEC),a.get(adStockDataRecord.NAME),(int)Double.parseDouble(a.get(adStockDataRecord.PREV_PRICE)),
                                                        (int)Double.parseDouble(a.get(adStockDataRecord.LAST_PRICE)),(int)Double.parseDouble(a.get(adStockDataRecord.SECTOR)));
                            // Logs progress on every tenth row, when RESULT_SEQ mod 10 is zero.
                            // For example, 30 gives 0 and logs, while 31 gives 1 and stays silent.
                            percent = Float.parseFloat(a.get(adQueryBody.RESULT_SEQ)) % 10;
                            if(percent==0.0f) BroadcastLog("Loading init data ...");
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the plain socket. Each ReadSocket string is parsed as one '|' separated record, and
     * the only record acted on is NEXT|host|port, which hands the connection over to the SSL side.
     */
    private class SocketEventThread extends Thread {

        private String str= "";
        private char now = (char)0;
        private String element = "";
        private ArrayList<String> element_list = new ArrayList<String>();
        private int index = 0;
        private boolean status = false;
        private int counter = 0;

        public void run() {

            while(adGlobal.socket_status && (!adGlobal.exit_flag)) {

                if(a_socket!=null) {

                   str = a_socket.ReadSocket();

                    // Failed reads are counted only until a NEXT record sets status. After
                    // READ_RETRY_TIMES failures in a row the socket is rebuilt through
                    // ReopenSocket and this loop ends. A non-empty read resets the count.
                    if((str == null || str=="-1") && status==false) {
                        counter++;
                        if(counter >= adGlobal.READ_RETRY_TIMES) {
                            ReopenSocket();
                            break;
                        }
                    } else {
                        if(str.compareTo("")!=0) {
                            counter=0;
                            Parser(str);
                        }
                    }
                } else {
                    BroadcastLog("Failed to access socket (null) !!!");
                    break;
                }
            }
        }

        private void Parser(String str) {
            // Unlike the SSL reader, this keeps the text after the last '|' as a final field, so
            // "NEXT|h|p" becomes [NEXT, h, p].
            for(int i=0;i<str.length();i++) {
                now = str.charAt(i);
                if(now=='|') {
                    element_list.add(index++,element);
                    element="";
                } else element+=now;
            }
            element_list.add(element);
            InitPacket(element_list);
            ResetPacket();
        }

        private void ResetPacket() {
            element_list.clear();
            element="";
            index=0;
        }

        private void InitPacket(ArrayList<String> e) {

            if(e.size()>=3) {
                // Setting socket_status false ends this reader loop at its next check.
                // CloseSocketThread(true) joins this thread, closes the socket and then opens SSL
                // to the host and port just stored.
                if(e.get(0).compareTo("NEXT")==0) {
                    adGlobal.SSL_ADDRESS = e.get(1);
                    adGlobal.SSL_PORT = Integer.parseInt(e.get(2));
                    adGlobal.socket_status = false;
                    status = true;
                    try {
                        a_close_socket_thread = new CloseSocketThread(true);
                        a_close_socket_thread.start();
                    } catch(Exception ex) {}
                }
            }
        }
    }

    /**
     * Rebuilds the plain socket from the start of the chain unless shutdown has begun.
     */
    private class ReopenSocketThread extends Thread {
        public void run() {
            if(!adGlobal.exit_flag) InitService();
        }
    }

    private class ReopenSSLThread extends Thread {
        public void run() {
            // Closes SSL with no socket fallback, waits for that close to finish, and then opens
            // SSL again on the same address. The stored session id is left untouched, so InitSSL
            // sends K|H.
            if(!adGlobal.exit_flag) {
                try {
                    a_close_ssl_thread = new CloseSSLThread(false);
                    a_close_ssl_thread.start();
                    if(a_close_ssl_thread!=null && a_close_ssl_thread.isAlive()) {
                        a_close_ssl_thread.join();
                        a_close_ssl_thread = null;
                    }
                    a_open_ssl_thread = new OpenSSLThread();
                    a_open_ssl_thread.start();
                } catch(Exception e) {}
            }
        }
    }

    /**
     * Closes the plain socket, and with connect_ssl true, goes on to open SSL to the address that
     * NEXT supplied.
     */
    private class CloseSocketThread extends Thread {

        private boolean connect_ssl = false;

        public CloseSocketThread(boolean cs) {
            connect_ssl = cs;
        }

        public void run() {

            if(a_socket!=null) {
                // socket_status is cleared before the joins so that the open and reader loops,
                // which test it, can end and the joins can return.
                adGlobal.socket_status = false;
                try {
                    if(a_open_socket_thread!=null && a_open_socket_thread.isAlive()) {
                        a_open_socket_thread.join();
                        a_open_socket_thread = null;
                    }
                    if(a_socket_event_thread!=null && a_socket_event_thread.isAlive()) {
                        a_socket_event_thread.join();
                        a_socket_event_thread = null;
                    }
                } catch(Exception e) {}
                a_socket.CloseSocket();
                a_socket = null;
            }

            if(connect_ssl==true) {
                // During shutdown it returns before opening SSL, so the close is not logged in
                // that case.
                if(adGlobal.exit_flag) return;
                try {
                    a_open_ssl_thread = new OpenSSLThread();
                    a_open_ssl_thread.start();
                } catch(Exception e) {}
                connect_ssl = false;
            }

            BroadcastLog("Close plain socket ...");
        }
    }

    /**
     * Acts as a keep-alive, writing the idle record every adGlobal.IDLE_TIMER milliseconds. It
     * stops once ssl_status goes false or exit_flag is set, which the close threads depend on when
     * they join it.
     */
    private class IdleEventThread extends Thread {

        String idle = "I|0|0|1";

        public void run() {

            while(!adGlobal.exit_flag && adGlobal.ssl_status) {
                WriteSSL(idle);
                try {
                    sleep(adGlobal.IDLE_TIMER);
                } catch(Exception e) {}
            }
        }
    }

    /**
     * Runs StoreCache on a separate thread so the SSL reader keeps consuming records while the
     * stock data is saved.
     */
    private class SaveToSQLite extends Thread {
        public void run() {
            adGlobal.stock_info.StoreCache();
        }
    }

    /**
     * Sends command 16 and then command 18 to the command manager, each with no client and no
     * parameters, one second apart.
     */
    private class LoginCompleted extends Thread {
        public void run() {
            a_command_manager.RequestCommand(null,16,null);
            try {
                sleep(1000);
            } catch(InterruptedException e) {}
            a_command_manager.RequestCommand(null,18,null);
        }
    }
}
