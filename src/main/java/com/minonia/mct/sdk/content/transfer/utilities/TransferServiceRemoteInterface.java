/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.minonia.mct.sdk.content.transfer.utilities;
public interface TransferServiceRemoteInterface extends android.os.IInterface
{
  /** Default implementation for TransferServiceRemoteInterface. */
  public static class Default implements com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface
  {
    @Override public int getPid() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public void broadcast(int port, java.lang.String receiverTag, java.lang.String model, java.lang.String osName, java.lang.String ip, int receiverListintingPort) throws android.os.RemoteException
    {
    }
    @Override public void setClientInActivityTimeOut(long milisecs) throws android.os.RemoteException
    {
    }
    @Override public boolean isFeedbackScoreRetrieved() throws android.os.RemoteException
    {
      return false;
    }
    @Override public void getFeedbackScore() throws android.os.RemoteException
    {
    }
    @Override public java.lang.String getDataCollection(int contentcategories) throws android.os.RemoteException
    {
      return null;
    }
    @Override public void setDataCollection(java.lang.String datacollection) throws android.os.RemoteException
    {
    }
    @Override public boolean isTransferRunning() throws android.os.RemoteException
    {
      return false;
    }
    @Override public void discover(int timeoutMillis, java.lang.String receiverTag, java.lang.String model, java.lang.String osName, java.lang.String ip, java.lang.String sourceServerTag) throws android.os.RemoteException
    {
    }
    @Override public void stopDiscovery() throws android.os.RemoteException
    {
    }
    @Override public boolean startServer(int port, boolean usingTls) throws android.os.RemoteException
    {
      return false;
    }
    @Override public void stopServer() throws android.os.RemoteException
    {
    }
    @Override public void prepareTransfer(java.lang.String protocol, java.lang.String remoteDeviceAddress, int port, boolean usingTls) throws android.os.RemoteException
    {
    }
    @Override public void requestPin(int port, java.lang.String androidId, java.lang.String receiverTag) throws android.os.RemoteException
    {
    }
    @Override public void resetInventory() throws android.os.RemoteException
    {
    }
    @Override public boolean isMediaRetrieved() throws android.os.RemoteException
    {
      return false;
    }
    @Override public int getMediaProgressPercentage() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public boolean isHTTPSused() throws android.os.RemoteException
    {
      return false;
    }
    @Override public void getMedia(int itemsFilter, java.lang.String sourceDevice, int page, boolean conversations) throws android.os.RemoteException
    {
    }
    @Override public void getItemsFromUserInventory(java.lang.String sessionid, int contentCategory, java.lang.String sourceDevice, int os, boolean handsetRestore) throws android.os.RemoteException
    {
    }
    @Override public boolean getSettings(int categories) throws android.os.RemoteException
    {
      return false;
    }
    @Override public void adjustRetry(int flag, int len) throws android.os.RemoteException
    {
    }
    @Override public void auth(int flags, java.lang.String authToken) throws android.os.RemoteException
    {
    }
    @Override public boolean isAuthenticated() throws android.os.RemoteException
    {
      return false;
    }
    @Override public int getServerPort() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public java.lang.String getServerIP() throws android.os.RemoteException
    {
      return null;
    }
    @Override public void testPing(int connectivityFlag, java.lang.String expectedAddress) throws android.os.RemoteException
    {
    }
    @Override public void setBytesPerSecond(long bytesPerSecond) throws android.os.RemoteException
    {
    }
    @Override public long getBytesPerSecond() throws android.os.RemoteException
    {
      return 0L;
    }
    @Override public void startTransfer(java.lang.String lbn, java.lang.String deviceId, java.lang.String sessionId, int resumeCount, boolean download, boolean apploadStatus) throws android.os.RemoteException
    {
    }
    @Override public void stopTransfer() throws android.os.RemoteException
    {
    }
    @Override public void cancelTransfer() throws android.os.RemoteException
    {
    }
    @Override public void pauseTransfer() throws android.os.RemoteException
    {
    }
    @Override public void resumeTransfer() throws android.os.RemoteException
    {
    }
    @Override public void exitApp() throws android.os.RemoteException
    {
    }
    @Override public void userFinished() throws android.os.RemoteException
    {
    }
    @Override public long getTransferSessionTime() throws android.os.RemoteException
    {
      return 0L;
    }
    @Override public void setEncryptionKey(java.lang.String key) throws android.os.RemoteException
    {
    }
    @Override public void storeEncryptionKey(java.lang.String key) throws android.os.RemoteException
    {
    }
    @Override public boolean isEncryptionOn() throws android.os.RemoteException
    {
      return false;
    }
    @Override public void setSecondaryPort(int port) throws android.os.RemoteException
    {
    }
    @Override public void setSessionID(java.lang.String sessionid) throws android.os.RemoteException
    {
    }
    @Override public java.lang.String getSessionID() throws android.os.RemoteException
    {
      return null;
    }
    @Override public java.lang.String getTargetInfoJSONString() throws android.os.RemoteException
    {
      return null;
    }
    @Override public java.lang.String getMySourceInfoJSONString() throws android.os.RemoteException
    {
      return null;
    }
    @Override public java.lang.String getSourceInfoJSONString(int contentCategories) throws android.os.RemoteException
    {
      return null;
    }
    @Override public void getCalls(int categories, int backupCount) throws android.os.RemoteException
    {
    }
    @Override public int getContactsCards(int category, java.lang.String callbackTag) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public void setWifiSSID(java.lang.String ssid) throws android.os.RemoteException
    {
    }
    @Override public void setWifiDirectID(java.lang.String wfdid) throws android.os.RemoteException
    {
    }
    @Override public java.lang.String getWifiDirectID() throws android.os.RemoteException
    {
      return null;
    }
    @Override public void setWifiPassword(java.lang.String password) throws android.os.RemoteException
    {
    }
    @Override public java.lang.String getWifiSSID() throws android.os.RemoteException
    {
      return null;
    }
    @Override public java.lang.String getWifiPassword() throws android.os.RemoteException
    {
      return null;
    }
    @Override public void setWIFICapabilities(java.lang.String capabilities) throws android.os.RemoteException
    {
    }
    @Override public java.lang.String getWIFICapabilities() throws android.os.RemoteException
    {
      return null;
    }
    @Override public void setLocalVersion(java.lang.String localVersion) throws android.os.RemoteException
    {
    }
    @Override public java.lang.String getLocalVersion() throws android.os.RemoteException
    {
      return null;
    }
    @Override public void setRemoteVersion(java.lang.String version) throws android.os.RemoteException
    {
    }
    @Override public void setRemoteVersionAndOs(java.lang.String version, java.lang.String os) throws android.os.RemoteException
    {
    }
    @Override public void setDataCollectionEncrypted(boolean encrypted) throws android.os.RemoteException
    {
    }
    @Override public boolean isDataCollectionEncrypted() throws android.os.RemoteException
    {
      return false;
    }
    @Override public void setContentPairingRetryCount(int retryCount) throws android.os.RemoteException
    {
    }
    @Override public void setContentPairingRetrySleep(int retrySleep) throws android.os.RemoteException
    {
    }
    @Override public int getContentPairingRetryCount() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public int getContentPairingRetrySleep() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public void restoreOnCancel(boolean restoreOnCancel) throws android.os.RemoteException
    {
    }
    @Override public void resumeRestore() throws android.os.RemoteException
    {
    }
    @Override public void resetTransferHandler() throws android.os.RemoteException
    {
    }
    @Override public void stopRestore(int restoreId) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface
  {
    private static final java.lang.String DESCRIPTOR = "com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface interface,
     * generating a proxy if needed.
     */
    public static com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface))) {
        return ((com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface)iin);
      }
      return new com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_getPid:
        {
          data.enforceInterface(descriptor);
          int _result = this.getPid();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_broadcast:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          java.lang.String _arg1;
          _arg1 = data.readString();
          java.lang.String _arg2;
          _arg2 = data.readString();
          java.lang.String _arg3;
          _arg3 = data.readString();
          java.lang.String _arg4;
          _arg4 = data.readString();
          int _arg5;
          _arg5 = data.readInt();
          this.broadcast(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setClientInActivityTimeOut:
        {
          data.enforceInterface(descriptor);
          long _arg0;
          _arg0 = data.readLong();
          this.setClientInActivityTimeOut(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_isFeedbackScoreRetrieved:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.isFeedbackScoreRetrieved();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_getFeedbackScore:
        {
          data.enforceInterface(descriptor);
          this.getFeedbackScore();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getDataCollection:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          java.lang.String _result = this.getDataCollection(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_setDataCollection:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.setDataCollection(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_isTransferRunning:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.isTransferRunning();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_discover:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          java.lang.String _arg1;
          _arg1 = data.readString();
          java.lang.String _arg2;
          _arg2 = data.readString();
          java.lang.String _arg3;
          _arg3 = data.readString();
          java.lang.String _arg4;
          _arg4 = data.readString();
          java.lang.String _arg5;
          _arg5 = data.readString();
          this.discover(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_stopDiscovery:
        {
          data.enforceInterface(descriptor);
          this.stopDiscovery();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_startServer:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          boolean _arg1;
          _arg1 = (0!=data.readInt());
          boolean _result = this.startServer(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_stopServer:
        {
          data.enforceInterface(descriptor);
          this.stopServer();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_prepareTransfer:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          boolean _arg3;
          _arg3 = (0!=data.readInt());
          this.prepareTransfer(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_requestPin:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          java.lang.String _arg1;
          _arg1 = data.readString();
          java.lang.String _arg2;
          _arg2 = data.readString();
          this.requestPin(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_resetInventory:
        {
          data.enforceInterface(descriptor);
          this.resetInventory();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_isMediaRetrieved:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.isMediaRetrieved();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_getMediaProgressPercentage:
        {
          data.enforceInterface(descriptor);
          int _result = this.getMediaProgressPercentage();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_isHTTPSused:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.isHTTPSused();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_getMedia:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          boolean _arg3;
          _arg3 = (0!=data.readInt());
          this.getMedia(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getItemsFromUserInventory:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          int _arg1;
          _arg1 = data.readInt();
          java.lang.String _arg2;
          _arg2 = data.readString();
          int _arg3;
          _arg3 = data.readInt();
          boolean _arg4;
          _arg4 = (0!=data.readInt());
          this.getItemsFromUserInventory(_arg0, _arg1, _arg2, _arg3, _arg4);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getSettings:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          boolean _result = this.getSettings(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_adjustRetry:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          this.adjustRetry(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_auth:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          java.lang.String _arg1;
          _arg1 = data.readString();
          this.auth(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_isAuthenticated:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.isAuthenticated();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_getServerPort:
        {
          data.enforceInterface(descriptor);
          int _result = this.getServerPort();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getServerIP:
        {
          data.enforceInterface(descriptor);
          java.lang.String _result = this.getServerIP();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_testPing:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          java.lang.String _arg1;
          _arg1 = data.readString();
          this.testPing(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setBytesPerSecond:
        {
          data.enforceInterface(descriptor);
          long _arg0;
          _arg0 = data.readLong();
          this.setBytesPerSecond(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getBytesPerSecond:
        {
          data.enforceInterface(descriptor);
          long _result = this.getBytesPerSecond();
          reply.writeNoException();
          reply.writeLong(_result);
          return true;
        }
        case TRANSACTION_startTransfer:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          java.lang.String _arg2;
          _arg2 = data.readString();
          int _arg3;
          _arg3 = data.readInt();
          boolean _arg4;
          _arg4 = (0!=data.readInt());
          boolean _arg5;
          _arg5 = (0!=data.readInt());
          this.startTransfer(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_stopTransfer:
        {
          data.enforceInterface(descriptor);
          this.stopTransfer();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_cancelTransfer:
        {
          data.enforceInterface(descriptor);
          this.cancelTransfer();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_pauseTransfer:
        {
          data.enforceInterface(descriptor);
          this.pauseTransfer();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_resumeTransfer:
        {
          data.enforceInterface(descriptor);
          this.resumeTransfer();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_exitApp:
        {
          data.enforceInterface(descriptor);
          this.exitApp();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_userFinished:
        {
          data.enforceInterface(descriptor);
          this.userFinished();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getTransferSessionTime:
        {
          data.enforceInterface(descriptor);
          long _result = this.getTransferSessionTime();
          reply.writeNoException();
          reply.writeLong(_result);
          return true;
        }
        case TRANSACTION_setEncryptionKey:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.setEncryptionKey(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_storeEncryptionKey:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.storeEncryptionKey(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_isEncryptionOn:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.isEncryptionOn();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_setSecondaryPort:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          this.setSecondaryPort(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setSessionID:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.setSessionID(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getSessionID:
        {
          data.enforceInterface(descriptor);
          java.lang.String _result = this.getSessionID();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getTargetInfoJSONString:
        {
          data.enforceInterface(descriptor);
          java.lang.String _result = this.getTargetInfoJSONString();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getMySourceInfoJSONString:
        {
          data.enforceInterface(descriptor);
          java.lang.String _result = this.getMySourceInfoJSONString();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getSourceInfoJSONString:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          java.lang.String _result = this.getSourceInfoJSONString(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getCalls:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          this.getCalls(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getContactsCards:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _result = this.getContactsCards(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_setWifiSSID:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.setWifiSSID(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setWifiDirectID:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.setWifiDirectID(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getWifiDirectID:
        {
          data.enforceInterface(descriptor);
          java.lang.String _result = this.getWifiDirectID();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_setWifiPassword:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.setWifiPassword(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getWifiSSID:
        {
          data.enforceInterface(descriptor);
          java.lang.String _result = this.getWifiSSID();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getWifiPassword:
        {
          data.enforceInterface(descriptor);
          java.lang.String _result = this.getWifiPassword();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_setWIFICapabilities:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.setWIFICapabilities(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getWIFICapabilities:
        {
          data.enforceInterface(descriptor);
          java.lang.String _result = this.getWIFICapabilities();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_setLocalVersion:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.setLocalVersion(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getLocalVersion:
        {
          data.enforceInterface(descriptor);
          java.lang.String _result = this.getLocalVersion();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_setRemoteVersion:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.setRemoteVersion(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setRemoteVersionAndOs:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          this.setRemoteVersionAndOs(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setDataCollectionEncrypted:
        {
          data.enforceInterface(descriptor);
          boolean _arg0;
          _arg0 = (0!=data.readInt());
          this.setDataCollectionEncrypted(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_isDataCollectionEncrypted:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.isDataCollectionEncrypted();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_setContentPairingRetryCount:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          this.setContentPairingRetryCount(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setContentPairingRetrySleep:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          this.setContentPairingRetrySleep(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getContentPairingRetryCount:
        {
          data.enforceInterface(descriptor);
          int _result = this.getContentPairingRetryCount();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getContentPairingRetrySleep:
        {
          data.enforceInterface(descriptor);
          int _result = this.getContentPairingRetrySleep();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_restoreOnCancel:
        {
          data.enforceInterface(descriptor);
          boolean _arg0;
          _arg0 = (0!=data.readInt());
          this.restoreOnCancel(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_resumeRestore:
        {
          data.enforceInterface(descriptor);
          this.resumeRestore();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_resetTransferHandler:
        {
          data.enforceInterface(descriptor);
          this.resetTransferHandler();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_stopRestore:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          this.stopRestore(_arg0);
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public int getPid() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getPid, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getPid();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void broadcast(int port, java.lang.String receiverTag, java.lang.String model, java.lang.String osName, java.lang.String ip, int receiverListintingPort) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(port);
          _data.writeString(receiverTag);
          _data.writeString(model);
          _data.writeString(osName);
          _data.writeString(ip);
          _data.writeInt(receiverListintingPort);
          boolean _status = mRemote.transact(Stub.TRANSACTION_broadcast, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().broadcast(port, receiverTag, model, osName, ip, receiverListintingPort);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setClientInActivityTimeOut(long milisecs) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(milisecs);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setClientInActivityTimeOut, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setClientInActivityTimeOut(milisecs);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean isFeedbackScoreRetrieved() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isFeedbackScoreRetrieved, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isFeedbackScoreRetrieved();
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void getFeedbackScore() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getFeedbackScore, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().getFeedbackScore();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public java.lang.String getDataCollection(int contentcategories) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(contentcategories);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getDataCollection, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getDataCollection(contentcategories);
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void setDataCollection(java.lang.String datacollection) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(datacollection);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setDataCollection, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setDataCollection(datacollection);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean isTransferRunning() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isTransferRunning, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isTransferRunning();
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void discover(int timeoutMillis, java.lang.String receiverTag, java.lang.String model, java.lang.String osName, java.lang.String ip, java.lang.String sourceServerTag) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(timeoutMillis);
          _data.writeString(receiverTag);
          _data.writeString(model);
          _data.writeString(osName);
          _data.writeString(ip);
          _data.writeString(sourceServerTag);
          boolean _status = mRemote.transact(Stub.TRANSACTION_discover, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().discover(timeoutMillis, receiverTag, model, osName, ip, sourceServerTag);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void stopDiscovery() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_stopDiscovery, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().stopDiscovery();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean startServer(int port, boolean usingTls) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(port);
          _data.writeInt(((usingTls)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_startServer, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().startServer(port, usingTls);
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void stopServer() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_stopServer, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().stopServer();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void prepareTransfer(java.lang.String protocol, java.lang.String remoteDeviceAddress, int port, boolean usingTls) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(protocol);
          _data.writeString(remoteDeviceAddress);
          _data.writeInt(port);
          _data.writeInt(((usingTls)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_prepareTransfer, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().prepareTransfer(protocol, remoteDeviceAddress, port, usingTls);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void requestPin(int port, java.lang.String androidId, java.lang.String receiverTag) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(port);
          _data.writeString(androidId);
          _data.writeString(receiverTag);
          boolean _status = mRemote.transact(Stub.TRANSACTION_requestPin, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().requestPin(port, androidId, receiverTag);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void resetInventory() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_resetInventory, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().resetInventory();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean isMediaRetrieved() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isMediaRetrieved, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isMediaRetrieved();
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int getMediaProgressPercentage() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getMediaProgressPercentage, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getMediaProgressPercentage();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean isHTTPSused() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isHTTPSused, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isHTTPSused();
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void getMedia(int itemsFilter, java.lang.String sourceDevice, int page, boolean conversations) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(itemsFilter);
          _data.writeString(sourceDevice);
          _data.writeInt(page);
          _data.writeInt(((conversations)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_getMedia, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().getMedia(itemsFilter, sourceDevice, page, conversations);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void getItemsFromUserInventory(java.lang.String sessionid, int contentCategory, java.lang.String sourceDevice, int os, boolean handsetRestore) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(sessionid);
          _data.writeInt(contentCategory);
          _data.writeString(sourceDevice);
          _data.writeInt(os);
          _data.writeInt(((handsetRestore)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_getItemsFromUserInventory, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().getItemsFromUserInventory(sessionid, contentCategory, sourceDevice, os, handsetRestore);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean getSettings(int categories) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(categories);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getSettings, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getSettings(categories);
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void adjustRetry(int flag, int len) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(flag);
          _data.writeInt(len);
          boolean _status = mRemote.transact(Stub.TRANSACTION_adjustRetry, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().adjustRetry(flag, len);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void auth(int flags, java.lang.String authToken) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(flags);
          _data.writeString(authToken);
          boolean _status = mRemote.transact(Stub.TRANSACTION_auth, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().auth(flags, authToken);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean isAuthenticated() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isAuthenticated, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isAuthenticated();
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int getServerPort() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getServerPort, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getServerPort();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String getServerIP() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getServerIP, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getServerIP();
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void testPing(int connectivityFlag, java.lang.String expectedAddress) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(connectivityFlag);
          _data.writeString(expectedAddress);
          boolean _status = mRemote.transact(Stub.TRANSACTION_testPing, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().testPing(connectivityFlag, expectedAddress);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setBytesPerSecond(long bytesPerSecond) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(bytesPerSecond);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setBytesPerSecond, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setBytesPerSecond(bytesPerSecond);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public long getBytesPerSecond() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        long _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getBytesPerSecond, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getBytesPerSecond();
          }
          _reply.readException();
          _result = _reply.readLong();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void startTransfer(java.lang.String lbn, java.lang.String deviceId, java.lang.String sessionId, int resumeCount, boolean download, boolean apploadStatus) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(lbn);
          _data.writeString(deviceId);
          _data.writeString(sessionId);
          _data.writeInt(resumeCount);
          _data.writeInt(((download)?(1):(0)));
          _data.writeInt(((apploadStatus)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_startTransfer, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().startTransfer(lbn, deviceId, sessionId, resumeCount, download, apploadStatus);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void stopTransfer() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_stopTransfer, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().stopTransfer();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void cancelTransfer() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_cancelTransfer, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().cancelTransfer();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void pauseTransfer() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_pauseTransfer, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().pauseTransfer();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void resumeTransfer() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_resumeTransfer, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().resumeTransfer();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void exitApp() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_exitApp, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().exitApp();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void userFinished() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_userFinished, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().userFinished();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public long getTransferSessionTime() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        long _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getTransferSessionTime, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getTransferSessionTime();
          }
          _reply.readException();
          _result = _reply.readLong();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void setEncryptionKey(java.lang.String key) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(key);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setEncryptionKey, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setEncryptionKey(key);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void storeEncryptionKey(java.lang.String key) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(key);
          boolean _status = mRemote.transact(Stub.TRANSACTION_storeEncryptionKey, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().storeEncryptionKey(key);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean isEncryptionOn() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isEncryptionOn, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isEncryptionOn();
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void setSecondaryPort(int port) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(port);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setSecondaryPort, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setSecondaryPort(port);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setSessionID(java.lang.String sessionid) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(sessionid);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setSessionID, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setSessionID(sessionid);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public java.lang.String getSessionID() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getSessionID, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getSessionID();
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String getTargetInfoJSONString() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getTargetInfoJSONString, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getTargetInfoJSONString();
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String getMySourceInfoJSONString() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getMySourceInfoJSONString, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getMySourceInfoJSONString();
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String getSourceInfoJSONString(int contentCategories) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(contentCategories);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getSourceInfoJSONString, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getSourceInfoJSONString(contentCategories);
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void getCalls(int categories, int backupCount) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(categories);
          _data.writeInt(backupCount);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getCalls, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().getCalls(categories, backupCount);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public int getContactsCards(int category, java.lang.String callbackTag) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(category);
          _data.writeString(callbackTag);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getContactsCards, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getContactsCards(category, callbackTag);
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void setWifiSSID(java.lang.String ssid) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(ssid);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setWifiSSID, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setWifiSSID(ssid);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setWifiDirectID(java.lang.String wfdid) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(wfdid);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setWifiDirectID, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setWifiDirectID(wfdid);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public java.lang.String getWifiDirectID() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getWifiDirectID, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getWifiDirectID();
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void setWifiPassword(java.lang.String password) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(password);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setWifiPassword, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setWifiPassword(password);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public java.lang.String getWifiSSID() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getWifiSSID, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getWifiSSID();
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String getWifiPassword() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getWifiPassword, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getWifiPassword();
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void setWIFICapabilities(java.lang.String capabilities) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(capabilities);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setWIFICapabilities, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setWIFICapabilities(capabilities);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public java.lang.String getWIFICapabilities() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getWIFICapabilities, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getWIFICapabilities();
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void setLocalVersion(java.lang.String localVersion) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(localVersion);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setLocalVersion, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setLocalVersion(localVersion);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public java.lang.String getLocalVersion() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getLocalVersion, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getLocalVersion();
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void setRemoteVersion(java.lang.String version) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(version);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setRemoteVersion, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setRemoteVersion(version);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setRemoteVersionAndOs(java.lang.String version, java.lang.String os) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(version);
          _data.writeString(os);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setRemoteVersionAndOs, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setRemoteVersionAndOs(version, os);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setDataCollectionEncrypted(boolean encrypted) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(((encrypted)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_setDataCollectionEncrypted, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setDataCollectionEncrypted(encrypted);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean isDataCollectionEncrypted() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isDataCollectionEncrypted, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isDataCollectionEncrypted();
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void setContentPairingRetryCount(int retryCount) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(retryCount);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setContentPairingRetryCount, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setContentPairingRetryCount(retryCount);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setContentPairingRetrySleep(int retrySleep) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(retrySleep);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setContentPairingRetrySleep, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setContentPairingRetrySleep(retrySleep);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public int getContentPairingRetryCount() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getContentPairingRetryCount, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getContentPairingRetryCount();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int getContentPairingRetrySleep() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getContentPairingRetrySleep, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getContentPairingRetrySleep();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void restoreOnCancel(boolean restoreOnCancel) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(((restoreOnCancel)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_restoreOnCancel, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().restoreOnCancel(restoreOnCancel);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void resumeRestore() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_resumeRestore, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().resumeRestore();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void resetTransferHandler() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_resetTransferHandler, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().resetTransferHandler();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void stopRestore(int restoreId) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(restoreId);
          boolean _status = mRemote.transact(Stub.TRANSACTION_stopRestore, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().stopRestore(restoreId);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public static com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface sDefaultImpl;
    }
    static final int TRANSACTION_getPid = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_broadcast = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_setClientInActivityTimeOut = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_isFeedbackScoreRetrieved = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_getFeedbackScore = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_getDataCollection = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_setDataCollection = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_isTransferRunning = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_discover = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_stopDiscovery = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
    static final int TRANSACTION_startServer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
    static final int TRANSACTION_stopServer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
    static final int TRANSACTION_prepareTransfer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
    static final int TRANSACTION_requestPin = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
    static final int TRANSACTION_resetInventory = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
    static final int TRANSACTION_isMediaRetrieved = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
    static final int TRANSACTION_getMediaProgressPercentage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
    static final int TRANSACTION_isHTTPSused = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
    static final int TRANSACTION_getMedia = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
    static final int TRANSACTION_getItemsFromUserInventory = (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
    static final int TRANSACTION_getSettings = (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);
    static final int TRANSACTION_adjustRetry = (android.os.IBinder.FIRST_CALL_TRANSACTION + 21);
    static final int TRANSACTION_auth = (android.os.IBinder.FIRST_CALL_TRANSACTION + 22);
    static final int TRANSACTION_isAuthenticated = (android.os.IBinder.FIRST_CALL_TRANSACTION + 23);
    static final int TRANSACTION_getServerPort = (android.os.IBinder.FIRST_CALL_TRANSACTION + 24);
    static final int TRANSACTION_getServerIP = (android.os.IBinder.FIRST_CALL_TRANSACTION + 25);
    static final int TRANSACTION_testPing = (android.os.IBinder.FIRST_CALL_TRANSACTION + 26);
    static final int TRANSACTION_setBytesPerSecond = (android.os.IBinder.FIRST_CALL_TRANSACTION + 27);
    static final int TRANSACTION_getBytesPerSecond = (android.os.IBinder.FIRST_CALL_TRANSACTION + 28);
    static final int TRANSACTION_startTransfer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 29);
    static final int TRANSACTION_stopTransfer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 30);
    static final int TRANSACTION_cancelTransfer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 31);
    static final int TRANSACTION_pauseTransfer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 32);
    static final int TRANSACTION_resumeTransfer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 33);
    static final int TRANSACTION_exitApp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 34);
    static final int TRANSACTION_userFinished = (android.os.IBinder.FIRST_CALL_TRANSACTION + 35);
    static final int TRANSACTION_getTransferSessionTime = (android.os.IBinder.FIRST_CALL_TRANSACTION + 36);
    static final int TRANSACTION_setEncryptionKey = (android.os.IBinder.FIRST_CALL_TRANSACTION + 37);
    static final int TRANSACTION_storeEncryptionKey = (android.os.IBinder.FIRST_CALL_TRANSACTION + 38);
    static final int TRANSACTION_isEncryptionOn = (android.os.IBinder.FIRST_CALL_TRANSACTION + 39);
    static final int TRANSACTION_setSecondaryPort = (android.os.IBinder.FIRST_CALL_TRANSACTION + 40);
    static final int TRANSACTION_setSessionID = (android.os.IBinder.FIRST_CALL_TRANSACTION + 41);
    static final int TRANSACTION_getSessionID = (android.os.IBinder.FIRST_CALL_TRANSACTION + 42);
    static final int TRANSACTION_getTargetInfoJSONString = (android.os.IBinder.FIRST_CALL_TRANSACTION + 43);
    static final int TRANSACTION_getMySourceInfoJSONString = (android.os.IBinder.FIRST_CALL_TRANSACTION + 44);
    static final int TRANSACTION_getSourceInfoJSONString = (android.os.IBinder.FIRST_CALL_TRANSACTION + 45);
    static final int TRANSACTION_getCalls = (android.os.IBinder.FIRST_CALL_TRANSACTION + 46);
    static final int TRANSACTION_getContactsCards = (android.os.IBinder.FIRST_CALL_TRANSACTION + 47);
    static final int TRANSACTION_setWifiSSID = (android.os.IBinder.FIRST_CALL_TRANSACTION + 48);
    static final int TRANSACTION_setWifiDirectID = (android.os.IBinder.FIRST_CALL_TRANSACTION + 49);
    static final int TRANSACTION_getWifiDirectID = (android.os.IBinder.FIRST_CALL_TRANSACTION + 50);
    static final int TRANSACTION_setWifiPassword = (android.os.IBinder.FIRST_CALL_TRANSACTION + 51);
    static final int TRANSACTION_getWifiSSID = (android.os.IBinder.FIRST_CALL_TRANSACTION + 52);
    static final int TRANSACTION_getWifiPassword = (android.os.IBinder.FIRST_CALL_TRANSACTION + 53);
    static final int TRANSACTION_setWIFICapabilities = (android.os.IBinder.FIRST_CALL_TRANSACTION + 54);
    static final int TRANSACTION_getWIFICapabilities = (android.os.IBinder.FIRST_CALL_TRANSACTION + 55);
    static final int TRANSACTION_setLocalVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 56);
    static final int TRANSACTION_getLocalVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 57);
    static final int TRANSACTION_setRemoteVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 58);
    static final int TRANSACTION_setRemoteVersionAndOs = (android.os.IBinder.FIRST_CALL_TRANSACTION + 59);
    static final int TRANSACTION_setDataCollectionEncrypted = (android.os.IBinder.FIRST_CALL_TRANSACTION + 60);
    static final int TRANSACTION_isDataCollectionEncrypted = (android.os.IBinder.FIRST_CALL_TRANSACTION + 61);
    static final int TRANSACTION_setContentPairingRetryCount = (android.os.IBinder.FIRST_CALL_TRANSACTION + 62);
    static final int TRANSACTION_setContentPairingRetrySleep = (android.os.IBinder.FIRST_CALL_TRANSACTION + 63);
    static final int TRANSACTION_getContentPairingRetryCount = (android.os.IBinder.FIRST_CALL_TRANSACTION + 64);
    static final int TRANSACTION_getContentPairingRetrySleep = (android.os.IBinder.FIRST_CALL_TRANSACTION + 65);
    static final int TRANSACTION_restoreOnCancel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 66);
    static final int TRANSACTION_resumeRestore = (android.os.IBinder.FIRST_CALL_TRANSACTION + 67);
    static final int TRANSACTION_resetTransferHandler = (android.os.IBinder.FIRST_CALL_TRANSACTION + 68);
    static final int TRANSACTION_stopRestore = (android.os.IBinder.FIRST_CALL_TRANSACTION + 69);
    public static boolean setDefaultImpl(com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public int getPid() throws android.os.RemoteException;
  public void broadcast(int port, java.lang.String receiverTag, java.lang.String model, java.lang.String osName, java.lang.String ip, int receiverListintingPort) throws android.os.RemoteException;
  public void setClientInActivityTimeOut(long milisecs) throws android.os.RemoteException;
  public boolean isFeedbackScoreRetrieved() throws android.os.RemoteException;
  public void getFeedbackScore() throws android.os.RemoteException;
  public java.lang.String getDataCollection(int contentcategories) throws android.os.RemoteException;
  public void setDataCollection(java.lang.String datacollection) throws android.os.RemoteException;
  public boolean isTransferRunning() throws android.os.RemoteException;
  public void discover(int timeoutMillis, java.lang.String receiverTag, java.lang.String model, java.lang.String osName, java.lang.String ip, java.lang.String sourceServerTag) throws android.os.RemoteException;
  public void stopDiscovery() throws android.os.RemoteException;
  public boolean startServer(int port, boolean usingTls) throws android.os.RemoteException;
  public void stopServer() throws android.os.RemoteException;
  public void prepareTransfer(java.lang.String protocol, java.lang.String remoteDeviceAddress, int port, boolean usingTls) throws android.os.RemoteException;
  public void requestPin(int port, java.lang.String androidId, java.lang.String receiverTag) throws android.os.RemoteException;
  public void resetInventory() throws android.os.RemoteException;
  public boolean isMediaRetrieved() throws android.os.RemoteException;
  public int getMediaProgressPercentage() throws android.os.RemoteException;
  public boolean isHTTPSused() throws android.os.RemoteException;
  public void getMedia(int itemsFilter, java.lang.String sourceDevice, int page, boolean conversations) throws android.os.RemoteException;
  public void getItemsFromUserInventory(java.lang.String sessionid, int contentCategory, java.lang.String sourceDevice, int os, boolean handsetRestore) throws android.os.RemoteException;
  public boolean getSettings(int categories) throws android.os.RemoteException;
  public void adjustRetry(int flag, int len) throws android.os.RemoteException;
  public void auth(int flags, java.lang.String authToken) throws android.os.RemoteException;
  public boolean isAuthenticated() throws android.os.RemoteException;
  public int getServerPort() throws android.os.RemoteException;
  public java.lang.String getServerIP() throws android.os.RemoteException;
  public void testPing(int connectivityFlag, java.lang.String expectedAddress) throws android.os.RemoteException;
  public void setBytesPerSecond(long bytesPerSecond) throws android.os.RemoteException;
  public long getBytesPerSecond() throws android.os.RemoteException;
  public void startTransfer(java.lang.String lbn, java.lang.String deviceId, java.lang.String sessionId, int resumeCount, boolean download, boolean apploadStatus) throws android.os.RemoteException;
  public void stopTransfer() throws android.os.RemoteException;
  public void cancelTransfer() throws android.os.RemoteException;
  public void pauseTransfer() throws android.os.RemoteException;
  public void resumeTransfer() throws android.os.RemoteException;
  public void exitApp() throws android.os.RemoteException;
  public void userFinished() throws android.os.RemoteException;
  public long getTransferSessionTime() throws android.os.RemoteException;
  public void setEncryptionKey(java.lang.String key) throws android.os.RemoteException;
  public void storeEncryptionKey(java.lang.String key) throws android.os.RemoteException;
  public boolean isEncryptionOn() throws android.os.RemoteException;
  public void setSecondaryPort(int port) throws android.os.RemoteException;
  public void setSessionID(java.lang.String sessionid) throws android.os.RemoteException;
  public java.lang.String getSessionID() throws android.os.RemoteException;
  public java.lang.String getTargetInfoJSONString() throws android.os.RemoteException;
  public java.lang.String getMySourceInfoJSONString() throws android.os.RemoteException;
  public java.lang.String getSourceInfoJSONString(int contentCategories) throws android.os.RemoteException;
  public void getCalls(int categories, int backupCount) throws android.os.RemoteException;
  public int getContactsCards(int category, java.lang.String callbackTag) throws android.os.RemoteException;
  public void setWifiSSID(java.lang.String ssid) throws android.os.RemoteException;
  public void setWifiDirectID(java.lang.String wfdid) throws android.os.RemoteException;
  public java.lang.String getWifiDirectID() throws android.os.RemoteException;
  public void setWifiPassword(java.lang.String password) throws android.os.RemoteException;
  public java.lang.String getWifiSSID() throws android.os.RemoteException;
  public java.lang.String getWifiPassword() throws android.os.RemoteException;
  public void setWIFICapabilities(java.lang.String capabilities) throws android.os.RemoteException;
  public java.lang.String getWIFICapabilities() throws android.os.RemoteException;
  public void setLocalVersion(java.lang.String localVersion) throws android.os.RemoteException;
  public java.lang.String getLocalVersion() throws android.os.RemoteException;
  public void setRemoteVersion(java.lang.String version) throws android.os.RemoteException;
  public void setRemoteVersionAndOs(java.lang.String version, java.lang.String os) throws android.os.RemoteException;
  public void setDataCollectionEncrypted(boolean encrypted) throws android.os.RemoteException;
  public boolean isDataCollectionEncrypted() throws android.os.RemoteException;
  public void setContentPairingRetryCount(int retryCount) throws android.os.RemoteException;
  public void setContentPairingRetrySleep(int retrySleep) throws android.os.RemoteException;
  public int getContentPairingRetryCount() throws android.os.RemoteException;
  public int getContentPairingRetrySleep() throws android.os.RemoteException;
  public void restoreOnCancel(boolean restoreOnCancel) throws android.os.RemoteException;
  public void resumeRestore() throws android.os.RemoteException;
  public void resetTransferHandler() throws android.os.RemoteException;
  public void stopRestore(int restoreId) throws android.os.RemoteException;
}
