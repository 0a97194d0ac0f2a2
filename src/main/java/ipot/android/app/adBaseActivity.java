/*
 * Base screen for the app's activities: it starts and binds a background service on a worker
 * thread, keeps the bound handle, and wraps service calls so they return a default (-1, "", "-",
 * null or false) when unbound or when the call throws. Service log text arrives through a callback
 * stub and is posted to a Handler, which writes it into an optional TextView on the thread that
 * created the activity. A footer bar, horizontal swipes and the back key route to other screens or
 * to an exit dialog, and the order screens are gated on the service's login-pin status.
 * RunStartService must bind before the wrappers return real values; StopService and ExitProgram
 * clear the handle and the bind flag again.
 */
package ipot.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import ipot.android.service.adLogService;
import ipot.android.service.adMainService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class adBaseActivity extends Activity implements View.OnTouchListener,View.OnClickListener {
	/**
	 * Set by StartService and reused by ExitProgram's stopService call; null until a start has
	 * run.
	 */
	private Intent a_service_intent;
	private SimpleDateFormat a_date_format = new SimpleDateFormat("HH:mm:ss.SSS");
	/**
	 * Log target; null until SetLogView is called, and LogHandler drops every line while it is
	 * null.
	 */
	private TextView a_status_log;
	/**
	 * Bound service handle, written on the StartService thread and cleared by StopService and
	 * ExitProgram; every wrapper checks it for null before calling.
	 */
	private adMainService a_main_service;
	/**
	 * Built while the activity is constructed, so the Handler attaches to that thread's looper and
	 * handleMessage runs where the TextView may be touched.
	 */
	private LogHandler a_log_handler = new LogHandler();
	/**
	 * Handed to the service through RegisterLogMessage; binder callbacks arrive off the UI thread,
	 * so it only forwards the text to the handler.
	 */
	private adLogService a_log = new adLogService.Stub()
	{
		@Override
		public void LogCallback(String s) throws RemoteException
		{
			a_log_handler.PostMessage(s);
		}
	};
	/**
	 * StartService polls GetService() on this connection until it returns a binder.
	 */
	private adServiceConnection a_service_connection = new adServiceConnection(this, 0);
	/**
	 * True once bindService succeeded; together with a non-null handle it makes GetServiceStatus
	 * true.
	 */
	private boolean a_bind  = false;
	/**
	 * True appends each line with a time prefix; false shows only the latest line.
	 */
	private boolean a_log_mode = false;

	private View a_footer = null;
	/**
	 * Coordinates from the last ACTION_DOWN and ACTION_UP, compared in onTouch to detect a swipe.
	 */
	private float a_xup = 0,a_yup = 0,a_xdown = 0,a_ydown = 0;
	private final int XDIFF = 100;
	private final int YDIFF = 200;

	/**
	 * The typeface is loaded once per process into adGlobal. requestWindowFeature runs before any
	 * content view is set, as Android requires, and overridePendingTransition(0, 0) turns off the
	 * entry animation.
	 */
	public void onCreate(Bundle savedInstanceState) {
		if (adGlobal.type_face == null)
			adGlobal.type_face = Typeface.createFromAsset(getAssets(), "fonts/droidsans.ttf");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		overridePendingTransition(0, 0);
		super.onCreate(savedInstanceState);
	}

	protected int GetOrientation(){
		return this.getWindowManager().getDefaultDisplay().getOrientation();
	}

	protected int GetHeightScreenSize(){
		return this.getWindowManager().getDefaultDisplay().getHeight();
	}
	
	/**
	 * The CLOSE button has an empty handler; clicking a dialog button dismisses the dialog by
	 * itself.
	 */
	protected void PopupDialogBox(String msg){
		 new AlertDialog.Builder(this)
		        .setCancelable(true)
		        .setMessage(msg)
		        .setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		        }}).create().show();
	}
	
	/**
	 * Only on the task's root screen does back open the exit dialog; other screens keep the
	 * default back behaviour.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The dialog's Yes closes the app; the key itself does not finish the root screen.
		if ((isTaskRoot()) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			CloseApp();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	protected void onPause() {
		overridePendingTransition(0, 0);
		super.onPause();

	}

	protected void onStart() {
		overridePendingTransition(0, 0);
		super.onStart();

	}

	/**
	 * Not cancelable, so the user must answer. Yes runs the same exit sequence as StopProgram; No
	 * only closes the dialog.
	 */
	protected void CloseApp(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Do you want to go to sleeper mode?");
		builder.setCancelable(false);
		builder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int sm) {
						adMainService ms = GetMainService();
						// The pin check is a remote call; if it throws, the logout is skipped but
						// the exit steps below still run.
						if (GetServiceStatus() == true && ms != null){
							try {
								boolean b = ms.GetUserPinStatus();
								if (b == true) 
									new LogoutPinRequest().start();
							} catch (Exception e) {}
						}
						((adMainApplication) getApplication()).start_flag = false;
						CloseAllFragment();
						finish();
					}
				});
		builder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int sm) {
						di.cancel();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Exit without asking: log the pin out on a new thread if bound and logged in, clear
	 * start_flag, remove tracked fragments, finish.
	 */
	protected void StopProgram(){
		adMainService ms = GetMainService();
		if (GetServiceStatus() == true && ms != null){
			try {
				boolean b = ms.GetUserPinStatus();
				if (b == true) 
					new LogoutPinRequest().start();
			} catch (Exception e) {}
		}
		((adMainApplication) getApplication()).start_flag = false;
		CloseAllFragment();
		finish();
	}

	protected void SetLogView(TextView tv){
		a_status_log = tv;
	}

	/**
	 * Stays false between bindService and the connection's arrival, and also when the connection
	 * never arrives.
	 */
	protected boolean GetServiceStatus(){
		return a_bind == true && a_main_service != null ? true : false;
	}

	protected void SendLogMessage(String s){
		a_log_handler.PostMessage(s);
	}

	protected void SendToastMessage(String s){
		a_log_handler.ToastMessage(s);
	}

	protected adMainService GetMainService(){
		return a_main_service;
	}

	/**
	 * Empty hook; MessageHandler calls it on its looper thread with a copied list.
	 */
	protected void BroadcastMessage(ArrayList<String> msg){}

	/**
	 * Returns -1 when unbound or when the remote call throws.
	 */
	protected int GetStockColour(String code) {
		int colour = -1;
		if (a_main_service != null){
			try{
				colour = a_main_service.GetStockColour(code);
			}catch(Exception e){}		
		}
		return colour;
	}

	protected String GetStockName(String code) {
		String name = "";
		// An empty code returns "" without a service call; code must not be null here.
		if (code.compareToIgnoreCase("") == 0) return name;

		if (a_main_service != null){
			try{
				name = a_main_service.GetStockName(code);;
			}catch(Exception e){}		
		}
		return name;
	}

	/**
	 * Worker thread that starts and binds the service, then waits for the connection. A true flag
	 * logs "starting", false logs "restarting".
	 */
	protected class StartService extends Thread {
		private boolean iflag = true;

		public StartService(boolean flag){
			iflag = flag;
		}

		public void run() {

			if (iflag ==true) a_log_handler.PostMessage("IPOT starting ....");
			else a_log_handler.PostMessage("IPOT restarting ....");

			a_service_intent = new Intent(adBaseActivity.this,adServiceControl.class);
			// startService returns null when no matching service is found; the result is only
			// logged, and binding is tried either way.
			ComponentName result = startService(a_service_intent);
			if (result != null)	a_log_handler.PostMessage("Starting IPOT service .... [OK]");
			else a_log_handler.PostMessage("Starting IPOT service .... [FAILED]");

			// Skipped when already bound, so a repeated StartService does not bind a second time.
			if (!a_bind) {
				// Flags of 0 do not ask Android to create the service, so the startService call
				// above is what brings it up.
				a_bind = bindService(a_service_intent,a_service_connection,0);
				if (a_bind){
					a_log_handler.PostMessage("Binding ... [OK]");
					// Gives the connection a second to arrive, then goes on waiting for it a second
					// at a time, for up to 120 seconds as the screens' joins do.
					for (int w = 0; w < 120; w++){
						try{
							sleep(1000);
						}catch(Exception e){}
						if (a_service_connection.GetService() != null) break;
					}

					// If every poll passes without a binder this stores null; the calls below then
					// throw inside the try, are swallowed, and GetServiceStatus stays false.
					a_main_service = (adMainService)a_service_connection.GetService();

					try{
						a_main_service.RegisterLogMessage(a_log);
						// Begin is called only when the service reports it is not yet running, so
						// rebinding to a running service does not restart it.
						if (a_main_service.GetServiceStatus() != true) a_main_service.Begin();

					}catch(Exception e){}

				}else{
					a_log_handler.PostMessage("Binding ... [FAILED]");						
				}
			}
		}
	}

	/**
	 * Unregisters the log callback and unbinds, but unlike ExitProgram does not stop the service.
	 * a_bind is cleared even if those calls throw.
	 */
	protected class StopService extends Thread {

		public void run() {

			if (a_bind && a_main_service != null){
				try {
					a_main_service.UnRegisterLogMessage(a_log);
					a_main_service = null;
					unbindService(a_service_connection);
				}catch(Exception e){}
				a_bind = false;
			}
		}
	}

	protected void SetLogMode(boolean mode){
		a_log_mode = mode;
	}

	/**
	 * Ends the service session, unbinds and stops the service, then pauses; with a false flag it
	 * also clears the application's start_flag.
	 */
	protected class ExitProgram extends Thread {
		private boolean eflag = false;

		public ExitProgram(boolean flag){
			eflag = flag;
		}

		public void run() {

			if (a_bind && a_main_service != null) {
				try {
					a_main_service.End();
				} catch (Exception e) {}

				a_log_handler.PostMessage("Unbinding ....");

				// Cleared before unbinding so GetServiceStatus turns false at once for other
				// threads.
				a_bind = false;
				try {
					a_main_service.UnRegisterLogMessage(a_log);
					unbindService(a_service_connection);

					// stopService returns true only when a running service was stopped.
					boolean result = stopService(a_service_intent);

					if (result)
						a_log_handler.PostMessage("Stopping service ...[OK]");
					else
						a_log_handler.PostMessage("Stopping service ...[FAILED]");

					a_main_service = null;

				} catch (Exception e) {}
			}

			// The pause runs even when nothing was bound; RunExitProgram joins this thread, so its
			// caller blocks at least 3 seconds.
			try{
				sleep(3000);
			}catch(Exception e){}
			if (eflag == false){
				((adMainApplication) getApplication()).start_flag = false;
			}

		}
	}

	/**
	 * rid is the footer's ViewStub id, and -1 means the screen has no footer. Each of the five
	 * buttons is routed to onClick below.
	 */
	protected void InitMenuBar (int rid) {
		if (rid == -1) return;

		a_footer = ((ViewStub) findViewById(rid)).inflate();

		if (a_footer != null) {
			((ImageButton) a_footer.findViewById(R.id.LL_DMB_HOME)).setOnClickListener(this);
			((ImageButton) a_footer.findViewById(R.id.LL_DMB_ORDER_BOOK)).setOnClickListener(this);
			((ImageButton) a_footer.findViewById(R.id.LL_DMB_LIVE_TRADE)).setOnClickListener(this);
			((ImageButton) a_footer.findViewById(R.id.LL_DMB_STOCK_SUMMARY)).setOnClickListener(this);
			((ImageButton) a_footer.findViewById(R.id.LL_DMB_BUY_SELL)).setOnClickListener(this);
		}
	}

	/**
	 * REORDER_TO_FRONT brings an existing instance of the screen forward instead of stacking a new
	 * one. Buy/sell goes through the pin check first.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.LL_DMB_HOME:
		{
			Intent intent = new Intent(this, adMainSubMenu.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		break;
		case R.id.LL_DMB_ORDER_BOOK:{
			Intent intent = new Intent(this, adOrderBookV2.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		break;
		case R.id.LL_DMB_LIVE_TRADE:{
			Intent intent = new Intent(this, adLiveTradeV2.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		break;
		case R.id.LL_DMB_STOCK_SUMMARY:{
			Intent intent = new Intent(this, adStockSummaryV2.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		break;
		case R.id.LL_DMB_BUY_SELL:
			CheckLoginPin();
			break;
		default:
			break;
		}
	}

	/**
	 * Delegates to an application-wide activity registry keyed by id.
	 */
	protected void SaveAct(Activity act,int id){
		((adMainApplication) getApplication()).SaveAct(act,id);
	}

	protected void FinishActAll(){
		((adMainApplication) getApplication()).FinishActAll();
	}

	protected void FinishAct(int id){
		((adMainApplication) getApplication()).FinishAct(id);
	}

	/**
	 * True only when bound, the user is logged in, initial data is ready, feature flag 0 is set
	 * and the pin is logged in; false otherwise or on any remote error.
	 */
	protected boolean GetLoginPinStatus(){
		boolean status = false;
		adMainService ms = GetMainService();
		boolean check_login = GetServiceStatus();
		try{			
			if (check_login) {
				if (ms != null) {
					if (ms.GetUserLoginStatus() && ms.GetInitDataReady()  && ms.GetFeatureFlag(0)){
						status = ms.GetUserPinStatus();
					}
				}
			}

		}catch(Exception e){

		}
		return status;
	}

	/**
	 * fid is the container the portfolio fragment replaces and is also passed to the fragment.
	 * When bound but any of the three checks fails, it returns with no dialog; when unbound or on
	 * a remote error, status stays false and the Login Pin dialog appears.
	 */
	protected void CheckLoginPin(int fid){
		boolean status = false;
		adMainService ms = GetMainService();
		boolean check_login = GetServiceStatus();
		try{			
			if (check_login) {
				if (ms != null) {
					if (ms.GetUserLoginStatus() && ms.GetInitDataReady()  && ms.GetFeatureFlag(0)){
						status = ms.GetUserPinStatus();
					}else{
						return;
					}
				}
			}

		}catch(Exception e){

		}

		if (status){
			adPortfolioFragment pf = new adPortfolioFragment();
			if (pf != null){
				pf.SetFragmentID(fid);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(fid, pf);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// On the back stack, so back removes the fragment again.
				ft.addToBackStack(null);
				ft.commit();						
			}
		}else{
			// One-item list; tapping it sends the pin-login request on a new thread.
			final String[] items = { "Login Pin" };
			new AlertDialog.Builder(this).setTitle("Order").setCancelable(true)
			.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					new LoginPinRequest().start();
				}
			}).show();
		}
	}

	/**
	 * Same gating as CheckLoginPin(int), but a logged-in pin opens the buy/sell screen instead of
	 * a fragment.
	 */
	protected void CheckLoginPin(){
		boolean status = false;
		adMainService ms = GetMainService();
		boolean check_login = GetServiceStatus();
		try{			
			if (check_login) {
				if (ms != null) {
					if (ms.GetUserLoginStatus() && ms.GetInitDataReady()  && ms.GetFeatureFlag(0)){
						status = ms.GetUserPinStatus();
					}else{
						return;
					}
				}
			}

		}catch(Exception e){

		}

		if (status){
			Intent intent = new Intent(this, adOrderBuyV2.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}else{
			final String[] items = { "Login Pin" };
			new AlertDialog.Builder(this).setTitle("Order").setCancelable(true)
			.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					new LoginPinRequest().start();
				}
			}).show();
		}
	}

	private class LoginPinRequest extends Thread{
		public void run(){
			// Binding is checked when the thread runs, not when it is created.
			if (GetServiceStatus()){
				try {
					adMainService ms = GetMainService();
					if (ms != null) ms.LoginPinRequest();
				} catch (Exception e){}
			}
		}
	}

	private class LogoutPinRequest extends Thread{
		// Taken when the request is made, as a StopService that runs first clears the activity's.
		private adMainService ms = GetMainService();

		public void run(){
			try {
				if (ms != null) ms.LogoutPinRequest();
			} catch (Exception e){}
		}
	}

	/**
	 * The view gets the event first so its own handling still runs, and returning true consumes
	 * it. Example: down at (300, 400), up at (150, 450) gives dx 150 > 100 and dy 50 < 200, and
	 * since xdown > xup it moves to the next screen.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent m) {
		view.onTouchEvent(m);

		// Get the action that was done on this touch event
		switch (m.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			{
				// store the X value when the user's finger was pressed down
				a_xup = a_xdown = m.getX();
				a_yup = a_ydown = m.getY();
				break;
			}

		case MotionEvent.ACTION_UP:
			{
				// Get the X value when the user released his/her finger
				a_xup = m.getX();
				a_yup = m.getY();

				if (Math.abs(a_xdown - a_xup) > XDIFF && Math.abs(a_ydown - a_yup) < YDIFF){
					if (a_xdown < a_xup) //prev
					{
						CycleWindow(true);
						
					}else { //next
						CycleWindow(false);
					}
				}

				// The down point is reset to the release point; the next ACTION_DOWN overwrites it
				// anyway.
				a_xdown = a_xup;
				a_ydown = a_yup;
				break;
			}
		}
		return true;
	}

	/**
	 * Subclasses override this to return their function id; -1 disables swiping.
	 */
	protected int GetWindowID() {
		return -1;
	}

	/**
	 * The neighbour id is looked up in adGlobal.safl first, then in adGlobal.mafl; 0 from both
	 * means there is no neighbour and nothing happens.
	 */
	private void CycleWindow(boolean flag){
		int id = GetWindowID();

		if (id == -1) return;

		if (flag){ //Get Prev Screen
			int prev_id = adGlobal.safl.GetPreviousFunction(id);
			if (prev_id == 0) prev_id = adGlobal.mafl.GetPreviousFunction(id);
			if (prev_id == 0) return;
			
			RunActivity(prev_id);
		}else{//Get Next Screen
			int next_id = adGlobal.safl.GetNextFunction(id);
			if (next_id == 0) next_id = adGlobal.mafl.GetNextFunction(id);
			if (next_id == 0) return;

			RunActivity(next_id);
		}
	}

	// id is a function id as returned by GetWindowID()
	private void RunActivity(int id){
		// Each listed id opens its screen with REORDER_TO_FRONT; any other id, 0 included, is
		// ignored.
		switch (id){
		case 35651593:
		{
			Intent intent = new Intent(adBaseActivity.this, adLiveTradeV2.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		break;
	case 35651587:
		{
			Intent intent = new Intent(adBaseActivity.this, adOrderBookV2.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		break;
	case 35651584:
		{
			Intent intent = new Intent(adBaseActivity.this, adStockSummaryV2.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		break;

	case 35651616:
		{
			Intent intent = new Intent(adBaseActivity.this, adTargetPrice.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		break;

	case 35651588:
		{
			Intent intent = new Intent(adBaseActivity.this, adBrokerSummaryV2.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		break;
	case 35651589:
		{
			Intent intent = new Intent(adBaseActivity.this, adDoneSummary.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		break;
	case 35651617:
		{
			Intent intent = new Intent(adBaseActivity.this, adStockActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		break;
	case 35651609:
		{
			Intent intent = new Intent(adBaseActivity.this, adTopStock.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		break;
	case 35651608:
		{
			Intent intent = new Intent(adBaseActivity.this, adTopBroker.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		break;
	case 35651618:
		{
			Intent intent = new Intent(adBaseActivity.this, adMarketStatisticV3.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		break;
	case 35651620:
		{
			Intent intent = new Intent(adBaseActivity.this, adRIPerformance.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		break;
	case 35651600:
		{
			Intent intent = new Intent(adBaseActivity.this, adHomeScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
	break;
	case 35651607:
		{
			Intent intent = new Intent(adBaseActivity.this, adFundamental.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		break;
	case 35651619:
		{
			Intent intent = new Intent(adBaseActivity.this, adChart.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		break;

	default:
		return;
		}
	}

	/**
	 * Returns -1 when unbound or on a remote error.
	 */
	protected int GetPriceColour(String code,int price) {
		int colour = -1;
		if (a_main_service != null){
			try{
				colour = a_main_service.GetPriceColour(code, price);
			}catch(Exception e){}		
		}
		return colour;
	}

	protected int GetBrokerColour(String broker) {
		int colour = -1;
		if (a_main_service != null){
			try{
				colour = a_main_service.GetBrokerColour(broker);
			}catch(Exception e){}		
		}
		return colour;
	}

	protected String GetBrokerName(String code) {
		// Defaults to "-", unlike GetStockName's "".
		String name = "-";
		if (a_main_service != null){
			try{
				name = a_main_service.GetBrokerName(code);;
			}catch(Exception e){}		
		}
		return name;
	}

	/**
	 * No-op when unbound; remote errors are swallowed.
	 */
	protected void UpdateStockData(String code,int last){
		if (a_main_service != null){
			try{
				a_main_service.UpdateStockData(code,last);
			}catch(Exception e){}		
		}
	}

	protected ArrayList<String> GetStockStatistic(){
		ArrayList<String> stat = null;
		if (a_main_service != null){
			try{
				// Recomputes before reading, so the list reflects the current data; null when
				// unbound or when either call throws.
				a_main_service.CalculateStockStatistic();
				stat = (ArrayList<String>)a_main_service.GetStockStatistic();
			}catch(Exception e){}		
		}
			
		return stat;
	}
	
	protected boolean GetDevelopmentStatus(){
		boolean stat = false;
		if (a_main_service != null){
			try{
				stat = a_main_service.GetDevelopmentStatus();
			}catch(Exception e){}		
		}
			
		return stat;
	}
	
	/**
	 * Subclasses create this handler to receive broadcast lists through BroadcastMessage on the
	 * handler's thread.
	 */
	protected class MessageHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// ID_BROADCAST_MESSAGE pairs with PostMessage below. Subclasses override BroadcastMessage to
			// receive the list.
			case adGlobal.ID_BROADCAST_MESSAGE: {
				BroadcastMessage((ArrayList<String>)msg.obj);
				break;
			}
			default:
				super.handleMessage(msg);
			}
		}

		public void PostMessage(ArrayList<String> msg) {
			// The service clears its packet list right after the callback, so post a copy.
			sendMessage(obtainMessage(adGlobal.ID_BROADCAST_MESSAGE, new ArrayList<String>(msg)));
		}
	}

	/**
	 * Non-log mode sets the text twice: first the raw text with invalidate, then the trimmed text,
	 * which is what remains shown. After a login-OK line, a screen whose GetWindowID is 35651625
	 * or 35651632 finishes itself, and only while a log view is set.
	 */
	private class LogHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// ID_LOG_MESSAGE pairs with PostMessage. Lines are dropped when no log view has been
			// set.
			case adGlobal.ID_LOG_MESSAGE: {
				String s;
				if (a_status_log != null) {
					Date d = new Date(System.currentTimeMillis());
					if (a_log_mode) {
						a_status_log.append(a_date_format.format(d) + " LOG: "
								+ msg.obj.toString() + "\n");
					} else {
						a_status_log.setText(msg.obj.toString() + "  ("
								+ a_date_format.format(d) + ")");
						a_status_log.invalidate();
					}

					s = msg.obj.toString().trim();
					if (!a_log_mode) a_status_log.setText(s + "  (" + a_date_format.format(d)
							+ ")");

					if (s.compareToIgnoreCase("Login user OK!") == 0
							|| s.compareToIgnoreCase("Login pin OK!") == 0) {
						int id = GetWindowID();
						if (id == 35651625 || id == 35651632) {
							finish();
						}
					}
				}
				break;
			}
			default:
				super.handleMessage(msg);
			}
		}

		public void PostMessage(String s) {
			sendMessage(obtainMessage(adGlobal.ID_LOG_MESSAGE, s));
		}

		public void ToastMessage(String s) {
			sendMessage(obtainMessage(adGlobal.ID_TOAST_MESSAGE, s));
		}
	}
	
	/**
	 * Blocks the caller until ExitProgram ends, which takes at least its 3-second pause.
	 */
	public void RunExitProgram(boolean flag){
		ExitProgram ep = new ExitProgram(flag);
		ep.start();
		try{
			ep.join();
		}catch(Exception e){}
		
	}
	
	/**
	 * Returns at once; the wrappers return defaults until the thread stores the handle.
	 */
	public void RunStartService(boolean flag){
		StartService ss = new StartService(flag);
		ss.start();
	}
	
	public void RunStopProgram(){
		StopService stop = new StopService();
		// StopProgram looks at the pin while the service is still held. StopService runs after
		// it, so the unregister may finish after finish() has been called.
		StopProgram();
		stop.start();
	}
	
	/**
	 * Removes each fragment the application tracks, one transaction per fragment, on a new thread,
	 * then empties that list.
	 */
	public void CloseAllFragment(){
		CALThread cal = new CALThread();
		cal.start();
	}
	
	private class CALThread extends Thread{
		public void run(){
			ArrayList<adMainApplication.FragmentC> fl = ((adMainApplication)getApplication()).GetFragmentList();
			for (int i = 0; i < fl.size();i++){
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.remove(fl.get(i).fragment);
				ft.commit();
			}
			fl.clear();
		}
	}
	
	/**
	 * Null when unbound or when the remote call throws.
	 */
	protected ArrayList<String> GetOrderInfo(String accno,String code,String price){
		ArrayList<String> list = null;
		if (a_main_service != null){
			try{
				list = (ArrayList<String>)a_main_service.GetOrderInfo(accno, code, price);
			}catch(Exception e){}		
		}
		return list;
	}
	
	/**
	 * Writes the service's lot size into adGlobal.LOT; the value is left unchanged when unbound or
	 * on error.
	 */
	protected void GetNewShareLot(){
		if (a_main_service != null){
			try{
				adGlobal.LOT = a_main_service.GetNewShareLot();
			}catch(Exception e){}		
		}
	}
}
