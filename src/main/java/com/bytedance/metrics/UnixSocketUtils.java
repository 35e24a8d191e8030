/*
 * Hands a byte array to the native sendDatagramPacket; the unix_sock_utils library loads once,
 * when this class first initializes.
 */
package com.bytedance.metrics;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UnixSocketUtils {
  private static final Logger LOG =
          LoggerFactory.getLogger(UnixSocketUtils.class);

  static {
    System.loadLibrary("unix_sock_utils");
    LOG.info("load library unix_sock_utils succ");
  }

  public static int sendDatagramPacket(byte[] buf) {
    // Copies into a direct buffer, whose memory native code can reach.
    ByteBuffer bb = ByteBuffer.allocateDirect(buf.length);
    bb.put(buf);
    return sendDatagramPacket(bb, buf.length);
  }

  private native static int sendDatagramPacket(ByteBuffer bb, long length);
}
