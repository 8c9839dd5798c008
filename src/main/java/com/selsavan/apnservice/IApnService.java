/*
 * Carries the APN service's sixteen calls across a binder. Stub turns incoming transactions back
 * into calls on the implementing service, and Proxy turns a caller's method calls into
 * transactions on a remote binder. Each call is one synchronous round trip: the Proxy writes the
 * interface token and any arguments, Stub.onTransact checks the token, runs the method and writes
 * an exception header followed by any result, and the Proxy reads them back in that same order.
 * Both sides read the shared DESCRIPTOR and TRANSACTION_ constants, so they must stay in step for
 * every method. Callers get the right side through asInterface, which skips parceling entirely
 * when the service lives in the same process.
 */
package com.selsavan.apnservice;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The APN service's binder interface: ActivationListenerService implements it, and the screens,
 * widgets and states reach it through APNServiceHelper (in process, or through the service manager
 * on rooted devices).
 */
public interface IApnService extends IInterface {
	public abstract int getStatus() throws RemoteException;
	public abstract int getStateMachineStatus() throws RemoteException;
	public abstract int getStateMachineFinalStatus() throws RemoteException;
	public abstract int getLastKnowConnectStatus() throws RemoteException;
	public abstract String getLastKnownApnName() throws RemoteException;
	public abstract void addListener(IBinder callbackMessengerBinder) throws RemoteException;
	public abstract void update(int widgetSize) throws RemoteException;
	public abstract void forceRefresh() throws RemoteException;
	public abstract void removeListener(IBinder callback) throws RemoteException;
	public abstract void doCommand(int commandId) throws RemoteException;
	public abstract void clearLocalStatistics() throws RemoteException;
	public abstract void clearPromoStatistics() throws RemoteException;
	public abstract void ActivatePromoMode() throws RemoteException;
	public abstract void DisablePromoMode() throws RemoteException;
	public abstract Bundle getStatistics() throws RemoteException;
	public abstract void ReStartModuleRadio() throws RemoteException;

	public static abstract class Stub extends Binder implements IApnService {
		/**
		 * Token written at the start of every request and checked by the Stub, and the name
		 * returned for INTERFACE_TRANSACTION; a Proxy whose token differs fails that check on
		 * every call.
		 */
		private static final String DESCRIPTOR = "com.selsavan.apnservice.IApnService";
		/**
		 * Codes are FIRST_CALL_TRANSACTION plus 0 to 15, one per method; onTransact and every
		 * Proxy method use these same constants, so each must stay unique, and renumbering changes
		 * which method a given code reaches.
		 */
		static final int TRANSACTION_getStatus = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getStateMachineStatus = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getStateMachineFinalStatus = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getLastKnowConnectStatus = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_getLastKnownApnName = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_addListener = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_update = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_forceRefresh = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_removeListener = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_doCommand = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_clearLocalStatistics = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_clearPromoStatistics = IBinder.FIRST_CALL_TRANSACTION + 11;
		static final int TRANSACTION_ActivatePromoMode = IBinder.FIRST_CALL_TRANSACTION + 12;
		static final int TRANSACTION_DisablePromoMode = IBinder.FIRST_CALL_TRANSACTION + 13;
		static final int TRANSACTION_getStatistics = IBinder.FIRST_CALL_TRANSACTION + 14;
		static final int TRANSACTION_ReStartModuleRadio = IBinder.FIRST_CALL_TRANSACTION + 15;

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface on it returns
			// this, which is how asInterface recognises a same-process service.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IApnService interface,
		 * generating a proxy if needed.
		 */
		public static IApnService asInterface(final IBinder obj) {
			// A null binder yields null instead of a proxy, so callers must check the result.
			if (obj == null) {
				return null;
			}

			// Non-null only when the binder is a local Stub attached with this DESCRIPTOR; calls
			// on it then run directly on the caller's thread with no parceling.
			final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IApnService) {
				return (IApnService) iin;
			} else {
				// A binder from another process gets a Proxy that marshals each call; a new Proxy
				// is made on every call to asInterface.
				return new Proxy(obj);
			}
		}

		@Override
		public IBinder asBinder() {
			// Stub is its own binder, so the object handed out is the service itself.
			return this;
		}

		@Override
		public boolean onTransact(final int code, final Parcel data, final Parcel reply,
				final int flags) throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query, which is what getInterfaceDescriptor on a
			// remote binder returns, without checking a token.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getStatus: {
				// Throws SecurityException before the service method runs when the request does
				// not start with this DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				final int _result = this.getStatus();
				// The exception header must come before the result, because the Proxy calls
				// readException before readInt.
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getStateMachineStatus: {
				data.enforceInterface(DESCRIPTOR);
				final int _result = this.getStateMachineStatus();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getStateMachineFinalStatus: {
				data.enforceInterface(DESCRIPTOR);
				final int _result = this.getStateMachineFinalStatus();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getLastKnowConnectStatus: {
				data.enforceInterface(DESCRIPTOR);
				final int _result = this.getLastKnowConnectStatus();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getLastKnownApnName: {
				data.enforceInterface(DESCRIPTOR);
				// writeString accepts null, so a null name reaches the Proxy as null.
				final String _result = this.getLastKnownApnName();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_addListener: {
				data.enforceInterface(DESCRIPTOR);
				// readStrongBinder yields the caller's binder, or the caller's own local object
				// when it is in this process, which the service can later call back through.
				this.addListener(data.readStrongBinder());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_update: {
				data.enforceInterface(DESCRIPTOR);
				// The int is passed on unchanged; any range check is up to the implementation.
				this.update(data.readInt());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_forceRefresh: {
				data.enforceInterface(DESCRIPTOR);
				this.forceRefresh();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_removeListener: {
				data.enforceInterface(DESCRIPTOR);
				this.removeListener(data.readStrongBinder());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_doCommand: {
				data.enforceInterface(DESCRIPTOR);
				// commandId is forwarded as is; its meaning is decided only by the implementing
				// service.
				this.doCommand(data.readInt());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_clearLocalStatistics: {
				data.enforceInterface(DESCRIPTOR);
				this.clearLocalStatistics();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_clearPromoStatistics: {
				data.enforceInterface(DESCRIPTOR);
				this.clearPromoStatistics();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_ActivatePromoMode: {
				data.enforceInterface(DESCRIPTOR);
				this.ActivatePromoMode();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_DisablePromoMode: {
				data.enforceInterface(DESCRIPTOR);
				this.DisablePromoMode();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getStatistics: {
				data.enforceInterface(DESCRIPTOR);
				final Bundle _result = this.getStatistics();
				reply.writeNoException();
				// writeBundle accepts a null Bundle, which readBundle returns as null on the Proxy
				// side.
				reply.writeBundle(_result);
				return true;
			}
			case TRANSACTION_ReStartModuleRadio: {
				data.enforceInterface(DESCRIPTOR);
				this.ReStartModuleRadio();
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes fall through to Binder's own handling, which covers system
			// transactions such as ping and dump and otherwise returns false.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IApnService {
			/**
			 * The remote service's binder; every method sends its transaction to it.
			 */
			private IBinder mRemote;

			Proxy(final IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				// Returns the remote binder, so passing a proxy back over binder sends the
				// original service reference.
				return mRemote;
			}

			@Override
			public int getStatus() throws RemoteException {
				// Both parcels come from the platform pool and go back in finally, even when
				// transact or readException throws.
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 make the call synchronous: this thread blocks until the service has
					// replied, and a dead service surfaces as a RemoteException.
					mRemote.transact(Stub.TRANSACTION_getStatus, _data, _reply, 0);
					// Rethrows in this process an exception the service side recorded in the
					// reply; on success it only consumes the header.
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int getStateMachineStatus() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getStateMachineStatus, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int getStateMachineFinalStatus() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getStateMachineFinalStatus, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int getLastKnowConnectStatus() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getLastKnowConnectStatus, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public String getLastKnownApnName() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getLastKnownApnName, _data, _reply, 0);
					_reply.readException();
					return _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void addListener(final IBinder callbackMessengerBinder) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// writeStrongBinder passes a live reference, so the service receives the
					// caller's binder and can call into the caller's process through it.
					_data.writeStrongBinder(callbackMessengerBinder);
					mRemote.transact(Stub.TRANSACTION_addListener, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void update(final int widgetSize) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(widgetSize);
					mRemote.transact(Stub.TRANSACTION_update, _data, _reply, 0);
					// Even void calls wait for the reply and read its header, so they return only
					// after the service method has finished.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void forceRefresh() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_forceRefresh, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void removeListener(final IBinder callback) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Binder keeps object identity across processes, so the service receives the
					// same IBinder object that addListener received for this caller's binder and
					// can match the two.
					_data.writeStrongBinder(callback);
					mRemote.transact(Stub.TRANSACTION_removeListener, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void doCommand(final int commandId) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(commandId);
					mRemote.transact(Stub.TRANSACTION_doCommand, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void clearLocalStatistics() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_clearLocalStatistics, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void clearPromoStatistics() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_clearPromoStatistics, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void ActivatePromoMode() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_ActivatePromoMode, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void DisablePromoMode() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_DisablePromoMode, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public Bundle getStatistics() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getStatistics, _data, _reply, 0);
					_reply.readException();
					// Must mirror writeBundle on the Stub side; the Bundle is rebuilt in this
					// process from the reply parcel.
					return _reply.readBundle();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void ReStartModuleRadio() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_ReStartModuleRadio, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
