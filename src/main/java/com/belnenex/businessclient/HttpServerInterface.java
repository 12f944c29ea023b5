/*
 * Defines a Binder interface for controlling a web server from another component or process. Stub
 * is the service-side base: its constructor registers it under the descriptor string, and
 * onTransact maps each incoming call code to the matching abstract method. Proxy is the
 * client-side half: each method writes the interface token and arguments into a Parcel, transacts
 * with a fixed code, then reads back the exception status and result. asInterface chooses between
 * the local object and a Proxy.
 */
package com.belnenex.businessclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HttpServerInterface extends IInterface
{
	public void stop()
			throws RemoteException;

	public void start(String root)
			throws RemoteException;

	public boolean isRunning()
			throws RemoteException;

	public int getPort()
			throws RemoteException;

	public static abstract class Stub extends Binder
			implements HttpServerInterface
	{
		public Stub()
		{
			attachInterface(this, "com.belnenex.businessclient.IHttpServer");
		}

		/**
		 * In the same process, queryLocalInterface returns the Stub itself, so calls run directly
		 * without parceling. Otherwise a Proxy wraps the remote binder. A null binder yields null.
		 */
		public static HttpServerInterface asInterface(IBinder obj)
		{
			if (obj == null) {
				return null;
			}
			IInterface iin = obj
					.queryLocalInterface("com.belnenex.businessclient.IHttpServer");
			if ((iin != null) && ((iin instanceof HttpServerInterface))) {
				return (HttpServerInterface) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			// Each case reads arguments in the order the Proxy wrote them. enforceInterface
			// rejects parcels whose token is not this descriptor.
			switch (code)
			{
			default:
				return super.onTransact(code, data, reply, flags);

			case INTERFACE_TRANSACTION:
				reply.writeString("com.belnenex.businessclient.IHttpServer");
				return true;

			case TRANSACTION_start:
				data.enforceInterface("com.belnenex.businessclient.IHttpServer");
				String root = data.readString();
				start(root);
				reply.writeNoException();
				return true;

			case TRANSACTION_stop:
				data.enforceInterface("com.belnenex.businessclient.IHttpServer");
				stop();
				reply.writeNoException();
				return true;

			case TRANSACTION_isRunning:
				data.enforceInterface("com.belnenex.businessclient.IHttpServer");
				boolean running = isRunning();
				reply.writeNoException();
				// Booleans travel as ints, 1 or 0, matching the readInt() != 0 test in the Proxy.
				reply.writeInt((running) ? 1 : 0);
				return true;
			case TRANSACTION_getPort:
				data.enforceInterface("com.belnenex.businessclient.IHttpServer");
				int port = getPort();
				reply.writeNoException();
				reply.writeInt(port);
			}
			return true;
		}

		private static class Proxy implements HttpServerInterface {
			@Override
			public void stop() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.belnenex.businessclient.IHttpServer");
					// The literal codes must stay equal to the TRANSACTION_ constants below.
					// FIRST_CALL_TRANSACTION is 1, so start is 1, stop 2, isRunning 3 and getPort
					// 4.
					this.remote.transact(2, _data, _reply, 0);
					_reply.readException();
				} finally {
					// Both Parcels go back to the pool in finally, also when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			@Override
			public void start(String root) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.belnenex.businessclient.IHttpServer");
					_data.writeString(root);
					this.remote.transact(1, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isRunning() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.belnenex.businessclient.IHttpServer");
					this.remote.transact(3, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int getPort() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.belnenex.businessclient.IHttpServer");
					this.remote.transact(4, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Changing any offset here without changing the Proxy's literal codes sends calls to the
		 * wrong method.
		 */
		static final int TRANSACTION_getPort = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_isRunning = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 1;
	}
}
