/*
 * Sends a single string log message across a Binder connection. The receiving side subclasses Stub
 * and implements LogCallback, and onTransact unpacks incoming calls and passes them to it. Callers
 * use asInterface, which returns either the local object or a Proxy that writes the interface
 * token and the message into a Parcel, transacts synchronously (flags 0), then rethrows any
 * exception the receiver reported. Both sides must agree on DESCRIPTOR and the transaction code.
 */
package ipot.android.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface adLogService extends IInterface 
{
	public void  LogCallback ( String AMsg ) throws RemoteException;
	
	public static abstract class Stub extends Binder 
										   implements adLogService
	{
		private static final String DESCRIPTOR = "ipot.android.service.adLogService";
		
		public Stub ( ) {
			// Registering the descriptor lets queryLocalInterface return this object to callers in
			// the same process.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		public static adLogService  asInterface ( IBinder obj )
		{ 	
			if (obj==null)
				return null;
			
			// A non-null result means the object lives in this process, so it is called directly
			// without a Parcel.
			IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
			if ( (iface!=null) && ( iface instanceof adLogService ) )
				return (adLogService)iface;
			else
				return new adLogService.Stub.Proxy(obj);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		/**
		 * Proxy.LogCallback and onTransact both use this code, so changing it on one side breaks
		 * the match with the other.
		 */
		static final int TRANSACTION_LogCallback = (IBinder.FIRST_CALL_TRANSACTION+0);
		
		@Override
		public boolean onTransact ( int code, Parcel data, Parcel reply, int flags ) 
			throws RemoteException
		{
			boolean result = true;
			
			switch (code)
			{
				// Answers the framework's descriptor query without checking any token.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					break;
				case TRANSACTION_LogCallback:
					// Throws if the token written by Proxy.LogCallback does not match DESCRIPTOR,
					// so calls meant for another interface are rejected.
					data.enforceInterface(DESCRIPTOR);
					String AMsg = data.readString();
					this.LogCallback(AMsg);
					reply.writeNoException();
					break;
				default:
					result = super.onTransact(code,data,reply,flags);
			}
			
			return result;
		}
		
		private static class Proxy implements adLogService
		{
			private IBinder mRemote;
			
			Proxy ( IBinder remote ) {
				this.mRemote = remote;
			}
			
			@Override
			public IBinder asBinder () {
				return this.mRemote;
			}
			
			public String getInterfaceDescriptor ( )
			{
				return DESCRIPTOR;
			}
			
			public void LogCallback ( String AMsg ) throws RemoteException
			{
				Parcel data  = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(AMsg);
					this.mRemote.transact(Stub.TRANSACTION_LogCallback, data, reply, 0);
					// Rethrows on this side any exception the receiver wrote into the reply.
					reply.readException();
				}
				finally
				{
					// Runs in finally so both Parcels go back to the pool even when transact
					// throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
