/*
 * Declares the binder interface through which screens reach the main background service: starting
 * and ending a session, login and PIN, status checks, market data lookups, and callback
 * registration. The live trade, order book and stock summary registrations and RequestCommand
 * return an int id, and the matching unregister or RemoveCommand call takes that id back. Log
 * listeners are instead registered and unregistered by their callback object. The nested Stub
 * gives the service object its binder identity and turns an IBinder back into this interface.
 */
package ipot.android.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface adMainService extends IInterface {

	public void Begin() throws RemoteException;
	public void End() throws RemoteException;
	public void LoginUserRequest() throws RemoteException;
	public void SendUserLogin(String uid, String pwd) throws RemoteException;
	public void LogoutUserRequest() throws RemoteException;
	public void LoginPinRequest() throws RemoteException;
	public void SendPinLogin(String pin) throws RemoteException;
	public void LogoutPinRequest() throws RemoteException;
	public void ClearCache() throws RemoteException;
	public List<String> GetStatusSummary() throws RemoteException;
	public boolean GetServiceStatus() throws RemoteException;
	public boolean GetServiceReady() throws RemoteException;
	public boolean GetInitDataReady() throws RemoteException;
	public boolean GetUserLoginStatus() throws RemoteException;
	public boolean GetUserPinStatus() throws RemoteException;
	public int GetBrokerColour(String b) throws RemoteException;
	public int GetStockColour(String s) throws RemoteException;
	public String GetStockName(String s) throws RemoteException;
	public void RegisterLogMessage(adLogService c) throws RemoteException;
	public void UnRegisterLogMessage(adLogService c) throws RemoteException;
	/**
	 * Returns the id to pass to UnRegisterLiveTradeMessage.
	 */
	public int RegisterLiveTradeMessage(adMessageService c, List<String> l) throws RemoteException;
	public void UnRegisterLiveTradeMessage(int id) throws RemoteException;
	public int RegisterOrderBookMessage(adMessageService c, String code) throws RemoteException;
	public void UnRegisterOrderBookMessage(int id) throws RemoteException;
	public int RegisterStockSummaryMessage(adMessageService c, String code) throws RemoteException;
	public void UnRegisterStockSummaryMessage(int id) throws RemoteException;
	/**
	 * Unlike RequestCommand, this returns no id, so nothing is removed afterwards.
	 */
	public void RequestQuery(adMessageService c, int n, List<String> p) throws RemoteException;
	public List<String> GetAccountList(int index) throws RemoteException;
	public int GetTotalUserAccount() throws RemoteException;
	/**
	 * n selects the command; the message screen uses 15 for its listener and 19 to send, with a
	 * null callback when no reply is wanted. The returned id is what RemoveCommand takes.
	 */
	public int RequestCommand(adMessageService c, int n, List<String> p) throws RemoteException;
	public void RemoveCommand(int id) throws RemoteException;
	public List<String> GetStockData(int index) throws RemoteException;
	public int GetTotalData() throws RemoteException;
	public List<String> GetConnection() throws RemoteException;
	public void SetConnection(List<String> c) throws RemoteException;
	public boolean GetFeatureFlag(int index) throws RemoteException;
	public void CalculateStockStatistic() throws RemoteException;
	public void CheckStockData(String code, int mode) throws RemoteException;
	public void UpdateStockData(String code, int mode) throws RemoteException;
	public List<String> GetStockStatistic() throws RemoteException;
	public void DirectCommand(String command) throws RemoteException;
	public int GetPriceColour(String sec, int price) throws RemoteException;
	public String GetBrokerName(String broker_code) throws RemoteException;
	public boolean GetDevelopmentStatus() throws RemoteException;
	public void SetPushLogin(boolean flag) throws RemoteException;
	public String GetLoginId() throws RemoteException;
	public List<String> GetOrderInfo(String m, String s, String f) throws RemoteException;
	public int GetNewShareLot() throws RemoteException;

	/**
	 * Same pattern as adLogService. The service runs in the app's own process, so asInterface
	 * always finds the local object and no Proxy is needed.
	 */
	public static abstract class Stub extends Binder implements adMainService
	{
		/**
		 * Must be the same string in attachInterface and queryLocalInterface; otherwise
		 * asInterface finds nothing and returns null.
		 */
		private static final String DESCRIPTOR = "ipot.android.service.adMainService";

		public Stub ( ) {
			// Registers this object under the descriptor, so queryLocalInterface on this binder
			// returns the object itself.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null both for a null binder and for a binder that has no local object under the
		 * descriptor, so callers must check the result.
		 */
		public static adMainService  asInterface ( IBinder obj )
		{
			if (obj==null)
				return null;

			IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
			// The instanceof check rejects a local object registered under this descriptor that
			// does not implement this interface.
			if ( (iface!=null) && ( iface instanceof adMainService ) )
				return (adMainService)iface;
			else
				return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
