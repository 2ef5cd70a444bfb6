package com.dortarix.stagingsdk.service;

import android.content.Intent;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Callback interface for the StagingService. Client should implement this interface, so it can receive
 * executed command progress and global progress information.
 */
public interface IStagingServiceCallback extends android.os.IInterface {
  String DESCRIPTOR = "com.dortarix.stagingsdk.service.IStagingServiceCallback";

  /**
   * Report global progress information. This function is called if client has added commands into service
   * for execution.
   *
   * @param globalProgress   Global progress (0 to number of commands)
   * @param globalDescription Global progress description
   * @param sender           The descriptive name of the sending command
   */
  void onGlobalProgress(int globalProgress, String globalDescription, String sender) throws android.os.RemoteException;

  /**
   * Report progress information. This function is called if client has added commands into service
   * for execution. The returned information contains information of the current executed command.
   *
   * @param currentProgress  Current command execution progress (0-100)
   * @param currentDescription Current command description
   * @param sender			The descriptive name of the sending command
   */
  void onCommandProgress(int currentProgress, String currentDescription, String sender) throws android.os.RemoteException;

  /**
   * Report number of commands added to the service. This function is called if client has added
   * commands into service for execution. The returned information contains number of commands in the
   * queue and how many commands can be added (subject to quota, if configured) before trying to process
   * the commands already in the queue. If the queue is full, the service will always add new commands
   * into the queue, but execution will time out / fail after waiting a defined number of seconds.
   * If the client won't be able to continue after that, it should remove some commands by using the
   * removeCommands call. By default, the quota is not in use and client should try to add new commands
   * each time.
   *
   * @param numberOfCommands number of commands added/already in the queue
   * @param numberOfCommandsLeft number of commands left to be added before processing the commands in the queue
   */
  void onCommandsAdded(int numberOfCommands, int numberOfCommandsLeft) throws android.os.RemoteException;

  /**
   * Start a different activity and return after activity returns with result.
   *
   * @param requestCode Request code sent to startActivityForResult
   * @param intent Intent to fire
   */
  void startActivityForResult(android.content.Intent intent, int requestCode) throws android.os.RemoteException;

  /**
   * Report execution error. This function is called if execution of the commands in the queue is
   * stopped because of an error. The callback is called the first time there is an error. The callback
   * is not being called anymore until the function startProcessing has been called.
   */
  void onError() throws android.os.RemoteException;

  /**
   * Report end of execution. This function is called when service has processed all commands of
   * the last startProcessing() function call.
   *
   * @param commandsProcessed Number of commands processed
   */
  void onCompleted(int commandsProcessed) throws android.os.RemoteException;

  abstract class Stub extends android.os.Binder implements com.dortarix.stagingsdk.service.IStagingServiceCallback {
    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    public static com.dortarix.stagingsdk.service.IStagingServiceCallback asInterface(android.os.IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
      if (iface != null && iface instanceof com.dortarix.stagingsdk.service.IStagingServiceCallback)
      {
        return ((com.dortarix.stagingsdk.service.IStagingServiceCallback) iface);
      }
      return new com.dortarix.stagingsdk.service.IStagingServiceCallback.Stub.Proxy(obj);
    }

    public android.os.IBinder asBinder() {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_onGlobalProgress:
          int globalProgress = data.readInt();
          String globalDescription = data.readString();
          String globalSender = data.readString();
          this.onGlobalProgress(globalProgress, globalDescription, globalSender);
          reply.writeNoException();
          return true;
        case TRANSACTION_onCommandProgress:
          int currentProgress = data.readInt();
          String currentDescription = data.readString();
		  String currentSender = data.readString();
          this.onCommandProgress(currentProgress, currentDescription, currentSender);
          reply.writeNoException();
          return true;
        case TRANSACTION_onCommandsAdded:
          int numberOfCommands = data.readInt();
          int numberOfCommandsLeft = data.readInt();
          this.onCommandsAdded(numberOfCommands, numberOfCommandsLeft);
          reply.writeNoException();
          return true;
        case TRANSACTION_startActivityForResult:
          Intent intent;
          if (0 != data.readInt()) {
            intent = Intent.CREATOR.createFromParcel(data);
          }
          else {
            intent = null;
          }
          int requestCode = data.readInt();
          this.startActivityForResult(intent, requestCode);
          reply.writeNoException();
          return true;
        case TRANSACTION_onError:
          this.onError();
          reply.writeNoException();
          return true;
        case TRANSACTION_onCompleted:
          int commandsProcessed = data.readInt();
          this.onCompleted(commandsProcessed);
          reply.writeNoException();
          return true;
      }
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements com.dortarix.stagingsdk.service.IStagingServiceCallback {
      private android.os.IBinder mRemote;

      Proxy(android.os.IBinder remote) {
        mRemote = remote;
      }

      public android.os.IBinder asBinder() {
        return mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      public void onGlobalProgress(int globalProgress, String globalDescription, String sender) throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(globalProgress);
          data.writeString(globalDescription);
          data.writeString(sender);
          mRemote.transact(Stub.TRANSACTION_onGlobalProgress, data, reply, 0);
          reply.readException();
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }

      public void onCommandProgress(int currentProgress, String currentDescription, String sender) throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(currentProgress);
          data.writeString(currentDescription);
		  data.writeString(sender);
          mRemote.transact(Stub.TRANSACTION_onCommandProgress, data, reply, 0);
          reply.readException();
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }

      public void onCommandsAdded(int numberOfCommands, int numberOfCommandsLeft) throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(numberOfCommands);
          data.writeInt(numberOfCommandsLeft);
          mRemote.transact(Stub.TRANSACTION_onCommandsAdded, data, reply, 0);
          reply.readException();
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }

      public void startActivityForResult(android.content.Intent intent, int requestCode) throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          if ((null != intent)) {
            data.writeInt(1);
            intent.writeToParcel(data, 0);
          }
          else {
            data.writeInt(0);
          }
          data.writeInt(requestCode);
          mRemote.transact(Stub.TRANSACTION_startActivityForResult, data, reply, 0);
          reply.readException();
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }

      public void onError() throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_onError, data, reply, 0);
          reply.readException();
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }

      public void onCompleted(int commandsProcessed) throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(commandsProcessed);
          mRemote.transact(Stub.TRANSACTION_onCompleted, data, reply, 0);
          reply.readException();
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }
    }

    static final int TRANSACTION_onGlobalProgress = (FIRST_CALL_TRANSACTION + 1);

    static final int TRANSACTION_onCommandProgress = (FIRST_CALL_TRANSACTION);

    static final int TRANSACTION_onCommandsAdded = (FIRST_CALL_TRANSACTION +2);

    static final int TRANSACTION_startActivityForResult = (FIRST_CALL_TRANSACTION+3);

    static final int TRANSACTION_onError = (FIRST_CALL_TRANSACTION + 4);

    static final int TRANSACTION_onCompleted = (FIRST_CALL_TRANSACTION + 5);
  }

  public static class _Parcel {
    private static <T> T readTypedObject(Parcel in, Parcelable.Creator<T> c) {
      if (in.readInt() != 0) {
        return c.createFromParcel(in);
      }
      else {
        return null;
      }
    }

    private static <T extends android.os.Parcelable> void writeTypedObject(Parcel parcel, T value, int parcelableFlags) {
      if (value != null) {
        parcel.writeInt(1);
        value.writeToParcel(parcel, parcelableFlags);
      }
      else
      {
        parcel.writeInt(0);
      }
    }
  }

  class Default implements com.dortarix.stagingsdk.service.IStagingServiceCallback {

    /**
     * Report global progress information. This function is called if client has added commands into service
     * for execution.
     *
     * @param globalProgress   Global progress (0 to number of commands)
     * @param globalDescription Global progress description
     * @param sender           The descriptive name of the sending command
     */
    @Override
    public void onGlobalProgress(int globalProgress, String globalDescription, String sender) throws android.os.RemoteException {

    }

    /**
     * Report progress information. This function is called if client has added commands into service
     * for execution. The returned information contains information of the current executed command.
     *
     * @param currentProgress  Current command execution progress (0-100)
     * @param currentDescription Current command description
     * @param sender			The descriptive name of the sending command
     */
    @Override
    public void onCommandProgress(int currentProgress, String currentDescription, String sender) throws android.os.RemoteException {

    }

    /**
     * Report number of commands added to the service. This function is called if client has added
     * commands into service for execution. The returned information contains number of commands in the
     * queue and how many commands can be added (subject to quota, if configured) before trying to process
     * the commands already in the queue. If the queue is full, the service will always add new commands
     * into the queue, but execution will time out / fail after waiting a defined number of seconds.
     * If the client won't be able to continue after that, it should remove some commands by using the
     * removeCommands call. By default, the quota is not in use and client should try to add new commands
     * each time.
     *
     * @param numberOfCommands number of commands added/already in the queue
     * @param numberOfCommandsLeft number of commands left to be added before processing the commands in the queue
     */
    @Override
    public void onCommandsAdded(int numberOfCommands, int numberOfCommandsLeft) throws android.os.RemoteException {

    }

    /**
     * Start a different activity and return after activity returns with result.
     *
     * @param requestCode Request code sent to startActivityForResult
     * @param intent Intent to fire
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) throws android.os.RemoteException {

    }

    /**
     * Report execution error. This function is called if execution of the commands in the queue is
     * stopped because of an error. The callback is called the first time there is an error. The callback
     * is not being called anymore until the function startProcessing has been called.
     */
    @Override
    public void onError() throws android.os.RemoteException {

    }

    /**
     * Report end of execution. This function is called when service has processed all commands of
     * the last startProcessing() function call.
     *
     * @param commandsProcessed Number of commands processed
     */
    @Override
    public void onCompleted(int commandsProcessed) throws android.os.RemoteException {

    }

    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
}
