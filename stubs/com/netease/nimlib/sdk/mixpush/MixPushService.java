// Stand-in for the NetEase push SDK's MixPushService: tells and reads an FCM notification intent.
package com.netease.nimlib.sdk.mixpush;

import android.content.Intent;
import android.os.Bundle;
import com.google.gson.Gson;
import java.util.HashMap;
import java.util.Map;

public class MixPushService {
  /** FCM puts its message id on every intent of a notification it shows. */
  public boolean isFCMIntent(Intent intent) {
    return intent.hasExtra("google.message_id");
  }

  /** The JSON of the intent's data extras, those that are not FCM's own. */
  public String parseFCMPayload(Intent intent) {
    Bundle extras = intent.getExtras();
    Map<String, Object> data = new HashMap<>();
    if (extras != null) {
      for (String key : extras.keySet()) {
        if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from") || key.equals("collapse_key")) continue;
        data.put(key, extras.get(key));
      }
    }
    return new Gson().toJson(data);
  }
}
