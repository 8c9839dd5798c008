/*
 * Binder plumbing for a listener that receives an int activation status across processes. Stub
 * decodes incoming transactions and calls onSimActivationStatusChanged on the implementation.
 * Proxy is returned by asInterface for remote binders; it writes the descriptor token and the int,
 * then waits for the reply.
 */
package com.selsavan.apnservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IApnServiceListener extends IInterface {
	public abstract void onSimActivationStatusChanged(int activationstatus) throws RemoteException;
	
	public static abstract class Stub extends Binder implements IApnServiceListener {
		private static final String DESCRIPTOR = "com.selsavan.apnservice.IApnServiceListener";
		/**
		 * Proxy and onTransact must use this same code for the call to be routed.
		 */
		static final int TRANSACTION_onSimActivationStatusChanged = IBinder.FIRST_CALL_TRANSACTION + 0;

		public Stub() {
			this.attachInterface(this,
					"com.selsavan.apnservice.IApnServiceListener");
		}

		/**
		 * Cast an IBinder object into an IApnServiceListener interface,
		 * generating a proxy if needed.
		 */
		public static IApnServiceListener asInterface(final IBinder obj) {
			if (obj == null) {
				return null;
			}

			// A binder from the same process returns the Stub itself, so calls skip parceling.
			final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IApnServiceListener) {
				return (IApnServiceListener) iin;
			} else {
				return new Proxy(obj);
			}
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(final int code, final Parcel data, final Parcel reply,
				final int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onSimActivationStatusChanged: {
				// Throws SecurityException if the token written by the Proxy does not match
				// DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				final int _arg0 = data.readInt();
				this.onSimActivationStatusChanged(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IApnServiceListener {
			private IBinder mRemote;

			Proxy(final IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}
			
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void onSimActivationStatusChanged(final int activationstatus) throws RemoteException{
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(activationstatus);
					// Flags 0 make the call synchronous, and readException rethrows any exception
					// the Stub reported.
					mRemote.transact(Stub.TRANSACTION_onSimActivationStatusChanged, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}

}
