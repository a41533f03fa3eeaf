// Stand-in for the NetEase IM/push SDK's entry point: its mode (set by whoever configures the SDK)
// and its services.
package com.netease.nimlib.sdk;

import com.netease.nimlib.sdk.mixpush.MixPushService;

public class NIMClient {
  private static Mode mode = new Mode(0);

  public static Mode getMode() { return mode; }

  /** Set by whoever configures the SDK. */
  public static void setMode(int value) { mode = new Mode(value); }

  /**
   * Serves only MixPushService and throws for any other class, while the SDK serves many services.
   */
  public static <T> T getService(Class<T> c) {
    if (c == MixPushService.class) return c.cast(new MixPushService());
    throw new IllegalArgumentException("no service " + c.getName());
  }

  public static final class Mode {
    private final int value;

    Mode(int value) { this.value = value; }

    public int getValue() { return value; }
  }
}
