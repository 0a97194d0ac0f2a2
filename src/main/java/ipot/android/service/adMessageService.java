/*
 * Carries a list of strings across a Binder connection in both directions. The receiving side
 * implements MessageCallback in a Stub subclass, and onTransact writes the list back into the
 * reply after the callback returns. Proxy then reads that reply into the caller's own list, so
 * changes the receiver makes to the list show up in the caller's list. asInterface returns the
 * local object when it lives in the same process, where the list is passed directly and no copying
 * happens.
 */
package ipot.android.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface adMessageService extends IInterface {

	public void MessageCallback ( List<String> messages ) throws RemoteException;

	public static abstract class Stub extends Binder implements adMessageService 
	{
		private static final String DESCRIPTOR = "ipot.android.service.adMessageService";
		
		public Stub ( ) {
			// Lets queryLocalInterface find this object, so callers in the same process skip
			// parceling.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		public static adMessageService  asInterface ( IBinder obj )
		{ 	
			if (obj==null)
				return null;
			
			IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
			if ( (iface!=null) && ( iface instanceof adMessageService ) )
				return (adMessageService)iface;
			else
				return new adMessageService.Stub.Proxy(obj);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		/**
		 * Must match the code used by Proxy.MessageCallback for onTransact to dispatch the call.
		 */
		static final int TRANSACTION_MessageCallback = (IBinder.FIRST_CALL_TRANSACTION+0);
		
		@Override
		public boolean onTransact ( int code, Parcel data, Parcel reply, int flags ) 
			throws RemoteException
		{
			boolean result = true;
			
			switch (code)
			{
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					break;
				case TRANSACTION_MessageCallback:
					// Rejects a Parcel whose leading token is not DESCRIPTOR.
					data.enforceInterface(DESCRIPTOR);
					List<String> params = data.createStringArrayList();
					this.MessageCallback(params);
					reply.writeNoException();
					// Written after the no-exception marker because Proxy calls readException
					// before readStringList, and the two reads must follow the same order as these
					// writes.
					reply.writeStringList(params);
					break;
				default:
					result = super.onTransact(code,data,reply,flags);
			}
			
			return result;
		}
		
		private static class Proxy implements adMessageService 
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
			
			public void MessageCallback ( List<String> params ) throws RemoteException
			{
				Parcel data  = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStringList(params);
					this.mRemote.transact(Stub.TRANSACTION_MessageCallback, data, reply, 0);
					// Any exception the receiver reported is rethrown here, before the list is
					// read back.
					reply.readException();
					// Fills the caller's list with the strings the receiver wrote back, so the
					// caller sees any changes made during MessageCallback.
					reply.readStringList(params);
				}
				finally
				{
					// Recycling in finally returns both Parcels to the pool even if transact or a
					// read throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
	
}
