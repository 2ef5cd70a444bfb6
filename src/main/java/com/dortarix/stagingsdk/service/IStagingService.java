/*
 * Binder interface for driving the staging service across processes. Stub is the service side:
 * onTransact checks the interface token, reads the arguments, calls the matching method and writes
 * the reply. Proxy is the client side: it writes the token and arguments, sends a synchronous
 * transaction with a fixed code, then reads back any exception and the result. Both sides must
 * agree on the TRANSACTION_ codes and on the order in which each call writes and reads its values.
 * Default does nothing and returns zero or null.
 */
package com.dortarix.stagingsdk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface IStagingService extends IInterface {
	/**
	 * Interface token that every proxy call writes and the stub checks; both processes must use
	 * the same string.
	 */
	String DESCRIPTOR = "com.dortarix.stagingsdk.service.IStagingService";

	int getCurrent() throws RemoteException;
	int getTotal() throws RemoteException;
	List<NamedException> getExceptions() throws RemoteException;
	void setCallback(IStagingServiceCallback callback) throws RemoteException;
	void setFlags(int value) throws RemoteException;

	void setCommands(String[] commands) throws RemoteException;
	/**
	 * The service calls the callback set with setCallback during the run, so set the callback
	 * before calling this.
	 */
	void execute() throws RemoteException;
	void cancel() throws RemoteException;

	void setActivityResult(int requestCode, int resultCode) throws RemoteException;
	String[] getServiceCapabilities() throws RemoteException;

	abstract class Stub extends Binder implements IStagingService {

		public Stub() {
			// Registering the local interface lets asInterface in the same process return this
			// object directly instead of a Proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the local object when the binder lives in this process,
		 * and otherwise a Proxy that marshals each call.
		 */
		public static IStagingService asInterface(IBinder obj) {
			if (obj == null)
				return null;

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IStagingService)
				return ((IStagingService) iin);

			return new Proxy(obj);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			int newFlags;

			switch (code) {
				// Answers the framework's descriptor query without an interface check.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_getCurrent: {
					// Throws SecurityException when the caller's token does not match DESCRIPTOR,
					// so a parcel meant for another interface is rejected.
					data.enforceInterface(DESCRIPTOR);

					int result = this.getCurrent();
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case TRANSACTION_getTotal: {
					data.enforceInterface(DESCRIPTOR);

					int result = this.getTotal();
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case TRANSACTION_getExceptions: {
					data.enforceInterface(DESCRIPTOR);

					List<NamedException> exceptions = this.getExceptions();
					reply.writeNoException();
					// List format: the count (-1 for a null list), then for each item a 1 followed
					// by its fields, or a 0 for a null item; the proxy reads this with
					// createTypedArrayList.
					_Parcel.writeTypedList(reply, exceptions, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					return true;
				}
				case TRANSACTION_setCallback: {
					data.enforceInterface(DESCRIPTOR);

					// The callback arrives as a raw binder and is wrapped so that the service can
					// call back into the client.
					this.setCallback(IStagingServiceCallback.Stub.asInterface(data.readStrongBinder()));

					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setFlags: {
					data.enforceInterface(DESCRIPTOR);

					newFlags = data.readInt();
					this.setFlags(newFlags);

					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setCommands: {
					data.enforceInterface(DESCRIPTOR);

					String[] textCommands = data.createStringArray();
					this.setCommands(textCommands);

					reply.writeNoException();
					return true;
				}
				case TRANSACTION_execute: {
					data.enforceInterface(DESCRIPTOR);

					// Runs the whole batch on this binder thread before replying, so the client's
					// execute call blocks until all commands finish or the run stops.
					this.execute();

					reply.writeNoException();
					return true;
				}
				case TRANSACTION_cancel: {
					data.enforceInterface(DESCRIPTOR);

					this.cancel();

					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setActivityResult: {
					data.enforceInterface(DESCRIPTOR);

					int requestCode = data.readInt();
					int resultCode = data.readInt();
					this.setActivityResult(requestCode, resultCode);

					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getServiceCapabilities: {
					data.enforceInterface(DESCRIPTOR);

					String[] result = getServiceCapabilities();
					reply.writeNoException();
					reply.writeStringArray(result);
					return true;
				}
			}
			// Unknown codes go to Binder, which handles the framework's own transactions and
			// returns false for any code it does not know.
			return super.onTransact(code, data, reply, flags);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IStagingService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public int getCurrent() throws RemoteException {
				// Every proxy method follows the same pattern: write the token and arguments,
				// transact with flags 0 so the call waits for the reply, rethrow any remote
				// exception via readException, then read the result. The parcels are recycled in
				// finally even when the call fails.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getCurrent, data, reply, 0);
					reply.readException();
					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			@Override
			public int getTotal() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getTotal, data, reply, 0);
					reply.readException();
					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			@Override
			public List<NamedException> getExceptions() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				List<NamedException> result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getExceptions, data, reply, 0);
					reply.readException();

					// Reads the count-prefixed list written by _Parcel.writeTypedList and builds
					// each element with NamedException.CREATOR.
					result = reply.createTypedArrayList(NamedException.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			@Override
			public void setCallback(IStagingServiceCallback callback) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Sends the callback as a binder object, which the stub unwraps with
					// IStagingServiceCallback.Stub.asInterface.
					data.writeStrongInterface(callback);
					mRemote.transact(TRANSACTION_setCallback, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setFlags(int value) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(value);
					mRemote.transact(TRANSACTION_setFlags, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void setCommands(String[] commands) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The stub reads this with createStringArray, so a null array arrives as null.
					data.writeStringArray(commands);
					mRemote.transact(TRANSACTION_setCommands, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void execute() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_execute, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void cancel() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_cancel, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}


			public void setActivityResult(int requestCode, int resultCode) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(requestCode);
					// The argument order must match the stub, which reads requestCode first.
					data.writeInt(resultCode);
					mRemote.transact(TRANSACTION_setActivityResult, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public String[] getServiceCapabilities() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				String[] result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getServiceCapabilities, data, reply, 0);
					reply.readException();
					result = reply.createStringArray();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
		}

		/**
		 * The stub's switch and the proxy both use these codes, offset from
		 * FIRST_CALL_TRANSACTION, so the client and the service must use the same numbering.
		 */
		static final int TRANSACTION_getCurrent = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getTotal = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getExceptions = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_setCallback = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_setFlags = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_setCommands = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_execute = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 7;

		static final int TRANSACTION_setActivityResult = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_getServiceCapabilities = IBinder.FIRST_CALL_TRANSACTION + 9;
	}


	class _Parcel {
		private static <T> T readTypedObject(Parcel in, Parcelable.Creator<T> c) {
			// Reads the presence marker written by writeTypedObject; 0 stands for a null object.
			if (in.readInt() != 0) {
				return c.createFromParcel(in);
			} else {
				return null;
			}
		}
		private static <T extends Parcelable> void writeTypedObject(Parcel out, T val, int parcelableFlags) {
			if (val != null) {
				out.writeInt(1);
				val.writeToParcel(out, parcelableFlags);
			} else {
				out.writeInt(0);
			}
		}
		private static <T extends Parcelable> void writeTypedList(Parcel out, List<T> val, int parcelableFlags) {
			if (val == null) {
				out.writeInt(-1);
				return;
			}
			final int N = val.size();
			// Elements are written one at a time, so a null entry takes a single int instead of
			// failing.
			out.writeInt(N);
			for (int i=0; i<N; i++) {
				writeTypedObject(out, val.get(i), parcelableFlags);
			}
		}
	}

	// Default implementation for IStagingService.
	class Default implements IStagingService {

		@Override
		public void execute() throws RemoteException {

		}

		@Override
		public void cancel() throws RemoteException {

		}

		@Override
		public void setCommands(String[] commands) throws RemoteException {

		}

		@Override
		public int getCurrent() throws RemoteException {
			return 0;
		}

		@Override
		public int getTotal() throws RemoteException {
			return 0;
		}

		@Override
		public void setCallback(IStagingServiceCallback callback) throws RemoteException {

		}

		@Override
		public void setFlags(int flags) throws RemoteException {

		}

		@Override
		public List<NamedException> getExceptions() throws RemoteException {
			return null;
		}

		@Override
		public void setActivityResult(int requestCode, int resultCode) throws RemoteException {

		}

		@Override
		public String[] getServiceCapabilities() throws RemoteException {
			return null;
		}

		@Override
		public IBinder asBinder() {
			// No binder backs this implementation, so it cannot be passed to another process.
			return null;
		}
	}

}
