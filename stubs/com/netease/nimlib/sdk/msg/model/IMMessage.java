// Stand-in for the NetEase IM SDK's message: only its push payload.
package com.netease.nimlib.sdk.msg.model;

import java.util.HashMap;
import java.util.Map;

public interface IMMessage extends java.io.Serializable {
  Map<String, Object> getPushPayload();

  static IMMessage withPushPayload(Map<String, Object> pushPayload) {
    HashMap<String, Object> payload = pushPayload == null ? null : new HashMap<>(pushPayload);
    return (IMMessage) () -> payload;
  }
}
