package com.netease.nimlib.sdk.msg.model;
import java.util.Map;
public interface IMMessage extends java.io.Serializable {
  Map<String, Object> getPushPayload();
}
