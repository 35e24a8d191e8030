/*
 * Encodes one metric sample as a msgpack array of six strings and hands the bytes to a single
 * send. The six strings are the word emit, a kind such as counter, timer, store or ts_store, the
 * full name, the value, the tags and an optional timestamp. The emit* helpers format the double
 * with String.valueOf and add the prefix through getFullName, and all of them end in
 * emit_with_timestamp. That method builds the bytes and passes them to the synchronized
 * emit(byte[]). It sends over the DatagramSocket to the default host and port set in the
 * constructor, or through UnixSocketUtils when useDomainSock is set.
 */
package com.bytedance.metrics;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpMetricsClient {
  private static final Logger LOG = LoggerFactory.getLogger(UdpMetricsClient.class);

  public static final String DEFAULT_HOST = "localhost";
  public static final int DEFAULT_PORT = 9123;

  // when set, every emit is also counted in dryRunEmitted
  public static boolean dryRun = false;
  /**
   * The count grows before encoding, so it includes samples whose send later fails; dryRun only
   * adds this count and the sample is still encoded and sent.
   */
  public static AtomicLong dryRunEmitted = new AtomicLong(0);
  /**
   * Picks the branch in emit(byte[]); the DatagramSocket is created in the constructor whichever
   * value this has.
   */
  public boolean useDomainSock = false;

  public static class TagKv {
    String name = null;
    String value = null;

    public TagKv() {

    }

    public TagKv(String name, String value) {
      this.name = name;
      this.value = value;
    }
  }

  /**
   * Joins each pair as name=value with '|' between pairs, so (env, prod) and (dc, a) give
   * "env=prod|dc=a"; an empty list gives "" and a null name or value is appended as the text null;
   * no escaping is done.
   */
  public static String makeTags(List<TagKv> tags) {
    StringBuilder sb = new StringBuilder();
    for (TagKv tag : tags) {
      if (sb.length() > 0) {
        sb.append('|');
      }
      sb.append(tag.name);
      sb.append('=');
      sb.append(tag.value);
    }
    return sb.toString();
  }

  String host = DEFAULT_HOST;
  int port = DEFAULT_PORT;
  SocketAddress address;
  DatagramSocket socket = null;
  String prefix;

  /**
   * Synchronized so concurrent callers send one whole buffer at a time over the shared socket; the
   * domain-socket branch returns the native call's result, while the UDP branch returns 0 and
   * signals failure only by throwing.
   */
  synchronized int emit(byte[] buf) throws IOException {
    if (useDomainSock) {
      return UnixSocketUtils.sendDatagramPacket(buf);
    } else {     DatagramPacket packet = new DatagramPacket(buf, buf.length, address);
      socket.send(packet);
      return 0;
    }
  }

  /**
   * The header depends on the length of s in UTF-8 bytes: below 32 it is the single byte 0xa0 +
   * length, so "emit" gets 0xa4. Below 256 it is 0xd9 plus one length byte, below 65536 it is 0xda
   * plus two bytes, and otherwise it is 0xdb plus four.
   */
  void writeMsgpackString(DataOutputStream out, String s) throws IOException {
    // The header counts UTF-8 bytes, not chars: "é" is one char but two bytes, so its header is
    // 0xa2.
    byte[] bytes = s.getBytes("UTF-8");
    if (bytes.length < 32) {
      out.writeByte(0xa0 + bytes.length);
    } else if (bytes.length < 256) {
      out.writeByte(0xd9);
      out.writeByte(bytes.length);
    } else if (bytes.length < 65536) {
      out.writeByte(0xda);
      // DataOutputStream writes short and int big-endian, the byte order msgpack length fields
      // use.
      out.writeShort(bytes.length);
    } else {
      out.writeByte(0xdb);
      out.writeInt(bytes.length);
    }
    out.write(bytes);
  }

  public void emitCounter(String name, double value) throws IOException {
    emit("counter", getFullName(name), String.valueOf(value), "");
  }

  public void emitCounterWithTag(String name, double value, String tags) throws IOException {
    emit("counter", getFullName(name), String.valueOf(value), tags);
  }

  public void emitTimer(String name, double value) throws IOException {
    emit("timer", getFullName(name), String.valueOf(value), "");
  }

  public void emitTimerWithTag(String name, double value, String tags) throws IOException {
    emit("timer", getFullName(name), String.valueOf(value), tags);
  }

  public void emitStore(String name, double value) throws IOException {
    emit("store", getFullName(name), String.valueOf(value), "");
  }

  public void emitStoreWithTag(String name, double value, String tags) throws IOException {
    emit("store", getFullName(name), String.valueOf(value), tags);
  }

  public void emitStoreWithTimestamp(String name, double value, long timestamp) throws IOException {
    emit_with_timestamp("ts_store", getFullName(name), String.valueOf(value), "", timestamp);
  }

  public void emitStoreWithTsAndTag(String name, double value, String tags, long timestamp) throws
          IOException {
    emit_with_timestamp("ts_store", getFullName(name), String.valueOf(value), tags, timestamp);
  }

  /**
   * A timestamp of -1 marks the sample as untimed, which makes the sixth element an empty string.
   */
  public void emit(String type, String fullName, String value, String tags) throws IOException {
    emit_with_timestamp(type, fullName, value, tags, -1);
  }

  private boolean emit_with_timestamp(String type, String fullName, String value, String tags,
                                      long timestamp) throws IOException {
    if (dryRun) {
      dryRunEmitted.incrementAndGet();
    }

    // the data is marshalled with msgpack
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(out);
    try {
      // msgpack array header
      dataOut.writeByte(0x96);

      // For emitCounter("qps", 2) with prefix "app.", the elements are emit, counter, app.qps,
      // 2.0, "", "".
      writeMsgpackString(dataOut, "emit");
      writeMsgpackString(dataOut, type);
      writeMsgpackString(dataOut, fullName);
      writeMsgpackString(dataOut, value);
      writeMsgpackString(dataOut, tags);
      // Only negative timestamps become empty; 0 is sent as the string 0.
      if (timestamp < 0) {
        writeMsgpackString(dataOut, "");
      } else {
        writeMsgpackString(dataOut, String.valueOf(timestamp));
      }
      dataOut.flush();

      byte[] buf = out.toByteArray();
      // Anything thrown while encoding or sending, including an IOException from the socket, is
      // caught below and not passed on to the caller.
      emit(buf);
    } catch (Throwable e) {
      return false;
    } finally {
      try {
        dataOut.close();
        out.close();
      } catch (IOException e) {
      }
    }

    return false;
  }

  /**
   * With prefix "app.", "qps" becomes "app.qps" and ":qps" becomes "qps".
   */
  public String getFullName(String name) {
    if (name.startsWith(":")) {
      // ":" is escape for no prefix;
      return name.substring(1);
    } else {
      return prefix + name;
    }
  }

  public UdpMetricsClient(String prefix) {
    this.host = DEFAULT_HOST;
    this.port = DEFAULT_PORT;
    
    // Makes a non-empty prefix end in a dot so getFullName can concatenate directly: "app" becomes
    // "app.", while "app." and "" stay as they are; a null prefix throws NullPointerException
    // here.
    if (prefix.isEmpty() || prefix.endsWith(".")) {
      this.prefix = prefix;
    } else {
      this.prefix = prefix + ".";
    }

    // The address is resolved once here and reused by every send; a socket that cannot be created
    // surfaces as an unchecked RuntimeException.
    this.address = new InetSocketAddress(host, port);
    try {
      this.socket = new DatagramSocket();
    } catch (SocketException e) {
      throw new RuntimeException(e);
    }
  }

  public boolean isUseDomainSock() {
    return useDomainSock;
  }

  public void setUseDomainSock(boolean useDomainSock) {
    this.useDomainSock = useDomainSock;
  }

}
