package com.lormebex.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that GumpSDK.init starts; it binds nothing and is not restarted.
 */
public class PushService extends Service
{
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }
}
