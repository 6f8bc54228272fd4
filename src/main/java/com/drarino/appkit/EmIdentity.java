package com.drarino.appkit;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.drarino.appkit.enums.EmDeviceIdType;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Class representing the identity of the user.
 */
public class EmIdentity {

  /**
   * Class used to encapsulate Google Play ad info.
   */
  public final static class AdInfo {

    // Data members
    private final String advertisingId;
    /**
     * Both values are fixed at construction time.
     */
    private final boolean limitAdTrackingEnabled;

    /**
     * Initialize a new instance of an AdInfo.
     *
     * @param advertisingId          The Android Advertising ID (AAID), according
     *                               to the Google Play service.
     * @param limitAdTrackingEnabled True if limit ad tracking is enabled for this device.
     */
    AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
      this.advertisingId = advertisingId;
      this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    /**
     * Gets the Android Advertising ID (AAID).
     *
     * @return The Android Advertising ID (AAID).
     */
    public String getId() {
      return advertisingId;
    }

    /**
     * Method used to retrieve the value of limitAdTrackingEnabled.
     *
     * @return Returns the value of limitAdTrackingEnabled.
     */
    public boolean isLimitAdTrackingEnabled() {
      return limitAdTrackingEnabled;
    }

  }

  // Data members
  @SerializedName("ap")
  private String _appId;

  @SerializedName("de")
  private String _drarinoGeneratedDeviceID;

  @SerializedName("da")
  private String _androidGeneratedDeviceID;

  @SerializedName("dp")
  private String _appGeneratedDeviceID;

  @SerializedName("apv")
  private String _appVersion;

  @SerializedName("di")
  private EmDeviceIdType _deviceIdType;

  /**
   * Initialize a new instance of an EmIdentity.
   *
   * @param appId             The identifier for the app.
   * @param appDeviceId       The identifier for the device specific to the app.
   * @param appVersion        The version of the app.
   * @param activity          The activity linked to this application.
   */
  EmIdentity(String appId, String appDeviceId, String appVersion, Activity activity) {

    // Initialize the data members.
    _appId = appId;
    _appGeneratedDeviceID = appDeviceId;
    _appVersion = appVersion;

    // Starts an async lookup, so getAAID returns null until it finishes.
    storeAdvertisingID(activity);
  }

  /**
   * Gets Google Play ad info for this device.
   *
   * @return The Google Play ad info for this device.
   * @throws Exception If there was a problem retrieving the Google Play ad info.
   */
  public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {

    // Throw an error if the method was executed from the main thread.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      // The binder arrives through onServiceConnected on the main thread. Waiting for it there
      // would block forever.
      throw new IllegalStateException("Cannot be called from the main thread");
    }

    try {
      // Throws when the Play Store package is missing, before any bind is attempted.
      context.getPackageManager().getPackageInfo("com.android.vending", 0);
    }

    // Throw the exception up the stack.
    catch (Exception e) {
      throw e;
    }

    AdvertisingConnection connection = new AdvertisingConnection();
    Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
    intent.setPackage("com.google.android.gms");

    try {
      // BIND_AUTO_CREATE starts the service if it is not already running.
      if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
        // Blocks with no timeout until onServiceConnected hands over the binder.
        AdvertisingInterface adInterface = new AdvertisingInterface(connection.getBinder());

        // Passes true, which is written as 1 in the request.
        return new AdInfo(adInterface.getId(), adInterface.isLimitAdTrackingEnabled(true));
      }
      else {
        throw new IOException("Google Play connection failed");
      }
    }

    // Throw the exception up the callstack.
    catch (Exception e) {
      throw e;
    }

    // Unbind from the connection.
    finally {
      context.unbindService(connection);
    }
  }

  /**
   * Asychronously attempt to retrieve and store the advertising ID.
   *
   * @param activity The activity reference.
   */
  private void storeAdvertisingID(final Activity activity) {
    // Does nothing when an ID is already stored or there is no activity; the ID then stays null.
    if ((_androidGeneratedDeviceID != null) || (activity == null))
      return;

    try {

      // Setup the new task.
      new AsyncTask<String, Integer, String>() {

        // Retrieve the advertising ID in the background.
        @Override
        protected String doInBackground(String... params) {
          try {

            // Attempt to pull the advertising ID from Google Play.
            _androidGeneratedDeviceID = getAdvertisingIdInfo(activity).getId();
            // Both fields are set only on success; on failure the device ID type stays unset.
            _deviceIdType = EmDeviceIdType.AAID;
          }

          // An error occurred retrieving the advertising ID; go on without it.
          catch (Exception e) {
          }
          return null;
        }

        // Resume the service after the background task has completed.
        @Override
        protected void onPostExecute(String result) {
          // Runs on the main thread and resumes the service whether or not an ID was found.
          EmKit.getInstance().unpauseService();
        }
      }.execute();
    }

    // An error occurred starting the task; go on without the advertising ID.
    catch (Exception e) {
    }
  }

  /**
   * Method used to retrieve the Android Advertising ID (AAID).
   *
   * @return The Android Advertising ID (AAID).
   */
  public String getAAID() {
    return _androidGeneratedDeviceID;
  }

  /**
   * Gets the device ID supplied by the app.
   *
   * @return The device ID supplied by the app.
   */
  public String getAppDeviceID() {
    return _appGeneratedDeviceID;
  }

  /**
   * Gets the app's unique identifier.
   *
   * @return The app's unique identifier.
   */
  public String getAppId() {
    return _appId;
  }

  /**
   * Gets the app's version.
   *
   * @return The app's version.
   */
  public String getAppVersion() {
    return _appVersion;
  }

  /**
   * Gets the represented user's identifier.
   *
   * @return The represented user's identifier.
   */
  String getDrarinoGeneratedDeviceID() {
    return _drarinoGeneratedDeviceID;
  }

  /**
   * Sets the app generated device id.
   *
   * @param appDeviceId The app generated device id.
   */
  public void setAppDeviceID(String appDeviceId) {
    _appGeneratedDeviceID = appDeviceId;
  }

  /**
   * Sets the app's unique identifier.
   *
   * @param appId The app's unique identifier.
   */
  public void setAppId(String appId) {
    _appId = appId;
  }

  /**
   * Sets the app's version.
   *
   * @param appVersion The app's version.
   */
  public void setAppVersion(String appVersion) {
    _appVersion = appVersion;
  }

  /**
   * Sets the represented user's identifier.
   *
   * @param drarinoGeneratedDeviceID The represented user's identifier.
   */
  void setDrarinoGeneratedDeviceID(String drarinoGeneratedDeviceID) {
    _drarinoGeneratedDeviceID = drarinoGeneratedDeviceID;
  }

  // Class to retrieve the advertising ID from Google Play.
  private static final class AdvertisingConnection implements ServiceConnection {

    // Data members
    boolean retrieved = false;

    /**
     * Capacity one is enough to hand the single binder from the callback to the waiting thread.
     */
    private final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<>(1);

    public IBinder getBinder() throws InterruptedException {
      // Single use: a second call throws instead of waiting for a binder that never comes.
      if (retrieved)
        throw new IllegalStateException();

      retrieved = true;
      // Blocks until onServiceConnected puts the binder in the queue.
      return queue.take();
    }

    // Ignore this method.
    public void onServiceDisconnected(ComponentName name) {
      // Do nothing.
    }

    // Hand over the binder when the service is connected to Google Play.
    public void onServiceConnected(ComponentName name, IBinder service) {
      try {
        // An interruption here means the waiting thread never gets the binder.
        queue.put(service);
      }

      // Interrupted exception thrown.
      catch (InterruptedException localInterruptedException) {
        // Do nothing.
      }
    }
  }

  // Class used to interface with the advertising ID service packaged with Google Play.
  private static final class AdvertisingInterface implements IInterface {

    // Data members
    private IBinder binder;

    public AdvertisingInterface(IBinder pBinder) {
      binder = pBinder;
    }

    public IBinder asBinder() {
      return binder;
    }

    public String getId() throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      String id;
      try {
        // The interface token must match the remote descriptor or the call is rejected.
        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        binder.transact(1, data, reply, 0);
        // Rethrows any exception from the remote side before the reply is read.
        reply.readException();
        id = reply.readString();
      } finally {
        // Recycling in finally returns both parcels to the pool even when the call throws.
        reply.recycle();
        data.recycle();
      }
      return id;
    }

    public boolean isLimitAdTrackingEnabled(boolean paramBoolean) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      boolean limitAdTracking;
      try {
        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        data.writeInt(paramBoolean ? 1 : 0);
        binder.transact(2, data, reply, 0);
        reply.readException();
        // Any nonzero int means limit ad tracking is on.
        limitAdTracking = 0 != reply.readInt();
      } finally {
        reply.recycle();
        data.recycle();
      }
      return limitAdTracking;
    }
  }
}
