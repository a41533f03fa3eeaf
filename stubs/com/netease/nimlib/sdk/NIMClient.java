package com.netease.nimlib.sdk;
public class NIMClient {
  public static Mode getMode() { throw new UnsupportedOperationException(); }
  public static <T> T getService(Class<T> c) { throw new UnsupportedOperationException(); }
  public static class Mode { public int getValue() { return 0; } }
}
