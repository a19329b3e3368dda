/*
 * Binder interface with one remote call that returns a list. The service side extends Stub and
 * answers transaction code 1. Clients call asInterface to get either the local Stub or a Proxy
 * that marshals the call. Both sides must use the same DESCRIPTOR, which the proxy writes as an
 * interface token and the stub checks first.
 */
package com.vallevel.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IDeviceService extends IInterface {

	public List getListApiLauncherClass() throws RemoteException;

	public abstract class Stub extends Binder implements IDeviceService {

		static final int TRANSACTION_getListApiLauncherClass = 1;

		private static final String DESCRIPTOR = "com.vallevel.service.IDeviceService";

		/**
		 * In the same process, queryLocalInterface returns the Stub itself, so calls skip
		 * parceling; otherwise a Proxy wraps the remote binder. A null binder gives null.
		 */
		public static IDeviceService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof IDeviceService)) {
				return (IDeviceService) iin;
			}
			return new Proxy(obj);
		}

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_getListApiLauncherClass:
				data.enforceInterface(DESCRIPTOR);
				List list = getListApiLauncherClass();
				// The no-exception header has to come before the list, because the proxy calls
				// readException before reading the list.
				reply.writeNoException();
				reply.writeList(list);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IDeviceService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public List getListApiLauncherClass() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getListApiLauncherClass,
							_data, _reply, 0);
					_reply.readException();
					// The elements are read with the proxy's class loader, and the finally block
					// recycles both parcels even when transact or readException throws.
					return _reply
							.readArrayList(getClass().getClassLoader());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

	}

}
