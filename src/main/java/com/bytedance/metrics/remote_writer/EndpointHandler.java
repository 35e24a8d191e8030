/*
 * Sends InputBuffers over one non-blocking TCP connection to host:port, one at a time, each as a
 * header and then a compressed body, with a fixed-size reply after each part. process() queues an
 * (InputBuffer, future) pair and, on first use, opens and connects the channel and registers it
 * with the ProducerWriter. onConnect, onWrite and onRead then move sendStatus from IDLE through
 * the header and body states and back to IDLE. Along the way they switch the selection key between
 * OP_WRITE and OP_READ. The head of sendingBuffers is the pair in flight; it is peeked while
 * sending and polled once its outcome is known.
 */
package com.bytedance.metrics.remote_writer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.AbstractMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndpointHandler {
  private static final Logger LOG = LoggerFactory.getLogger(EndpointHandler.class);

  private final String host;
  private final int port;
  private final ByteBuffer header_buf;
  private final ByteBuffer response_buf;
  private final ByteBuffer body_buf;

  private SocketChannel channel;
  /**
   * FIFO of pending work: process offers at the tail under the handler lock, while onRead polls
   * the head without it, hence a concurrent deque.
   */
  private ConcurrentLinkedDeque<AbstractMap.SimpleEntry<InputBuffer,
    CompletableFuture<ProcessResponse>>> sendingBuffers;
  private ProducerWriter producerWriter;
  /**
   * Starts CLOSED and becomes IDLE only in onConnect; readResponse on a peer close and Dispose set
   * it back to CLOSED.
   */
  private State sendStatus;
  /**
   * Null until setKey; onConnect dereferences it, so setKey must be called before onConnect.
   */
  private SelectionKey key;

  public enum State {
    // connected, nothing in flight
    IDLE(0),
    // doing header flush
    SENDING_HEADER(1),
    // waiting for the server reply to the header
    WAITING_HEADER_RESP(2),
    // doing body flush
    SENDING_BODY(3),
    /**
     * waiting for the server reply to the body; an OK reply completes the future and returns to
     * IDLE
     */
    WAITING_BODY_RESP(4),
    // closed
    CLOSED(5);
    short code;

    State(int i) {
      code = (short)i;
    }
  }

  public EndpointHandler(String host, int port, ProducerWriter producerWriter) {
    this.host = host;
    this.port = port;

    this.channel = null;
    this.key = null;
    // The header must fit in 20 bytes. A response is 10 bytes: a 2-byte status at offset 0 and an
    // 8-byte cookie at offset 2. An InputBuffer holds up to InputBufferCapacity chars, each at most
    // 3 bytes in UTF-8, so the body buffer holds three times that.
    this.header_buf = ByteBuffer.allocate(Protocol.HEADER_SIZE_V1);
    this.response_buf = ByteBuffer.allocate(Protocol.RESPONSE_SIZE);
    this.body_buf = ByteBuffer.allocate(3 * WriterBackend.InputBufferCapacity);
    this.sendingBuffers = new ConcurrentLinkedDeque<>();
    this.producerWriter = producerWriter;
    this.sendStatus = State.CLOSED;
  }

  public String getAddr() {
    return host + ":" + port;
  }

  public SocketChannel getChannel() {
    return channel;
  }

  public void setKey(SelectionKey key) {
    this.key = key;
  }

  // queue the buffer and open a channel if there is none yet
  public void process(InputBuffer inputBuffer, CompletableFuture<ProcessResponse> future) {
    if(LOG.isDebugEnabled())
      LOG.debug("Enter the endpoint {} for pack with seq {}", getAddr(), inputBuffer.getSeq());

    // Locked together with Dispose and with onRead's switch to IDLE; see the IDLE check below.
    synchronized (this) {
      sendingBuffers.offer(new AbstractMap.SimpleEntry<>(inputBuffer, future));

      if (this.channel == null) {
        try {
          // A failed open or connect completes the future at once with a PRODUCER_SOCK_* status
          // and leaves channel null, so the next process call tries again from scratch.
          this.channel = SocketChannel.open();
          this.channel.configureBlocking(false);
        } catch (IOException e) {
          // just set the future done
          LOG.error("channel open failed {} {}", getAddr(), e.getMessage());
          // Takes back the pair offered above, so the queue keeps only pairs whose future is still
          // open.
          sendingBuffers.pollLast();
          future.complete(new ProcessResponse(Protocol.ProcessStatusCode.PRODUCER_SOCK_OPEN_FAILED,
            inputBuffer));
          this.channel = null;
          return;
        }

        try {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Connect the Inter socket {}", getAddr());
          }
          // On a non-blocking channel connect may return before the handshake ends, which
          // onConnect then completes with finishConnect; a host that cannot be resolved throws
          // UnresolvedAddressException, caught along with IOException.
          this.channel.connect(new InetSocketAddress(host, port));
        } catch (IOException | UnresolvedAddressException e) {
          LOG.error("channel connect failed {} {}", getAddr(), e.getMessage());
          // the failed buffer leaves the queue, and the channel is closed
          sendingBuffers.pollLast();
          try {
            this.channel.close();
          } catch (IOException closeFailed) {
            LOG.warn("channel close failed {} {}", getAddr(), closeFailed.getMessage());
          }
          future.complete(new ProcessResponse(Protocol.ProcessStatusCode.PRODUCER_SOCK_CONN_FAILED,
            inputBuffer));
          this.channel = null;
          return;
        }

        producerWriter.registerConn(this.channel, this);
        if (LOG.isDebugEnabled()) {
          LOG.debug("Channel {} Start connect with key ready in Seq {}", getAddr(), inputBuffer.getSeq());
        }
      } else if (this.sendStatus == State.IDLE && this.key.interestOps() == SelectionKey.OP_READ) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Start Writing data again for handler {}", getAddr());
        }
        this.key.interestOps(SelectionKey.OP_WRITE);
      }
      if (LOG.isDebugEnabled())
        LOG.debug("Put the buffer seq {} to handler {}", inputBuffer.getSeq(), getAddr());
    }
  }

  /**
   * True in every state but CLOSED, including mid-exchange; false before onConnect and after
   * Dispose or a peer close.
   */
  public boolean hasConnected() {
    return sendStatus != State.CLOSED;
  }

  public boolean queueEmpty() {
    return sendingBuffers.isEmpty();
  }

  /**
   * Runs from onWrite in IDLE: it writes the head pair's header in full, looping when a
   * non-blocking write takes only part, then waits for the reply under OP_READ; an empty queue
   * returns false with no change.
   */
  private boolean WriteHeader() throws IOException {
    AbstractMap.SimpleEntry<InputBuffer, CompletableFuture<ProcessResponse>> pair = sendingBuffers.peek();
    if (pair == null) {
      LOG.warn("No input in buffer for handler {} so close ", getAddr());
      // TODO close & dispose the producerWriter for this channel
      return false;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Write header in handler {} for packet seq {}", getAddr(), pair.getKey().getSeq());
    }
    sendStatus = State.SENDING_HEADER;
    header_buf.clear();
    header_buf.put(pair.getKey().getHeader());
    header_buf.flip();
    while (header_buf.hasRemaining()) {
      channel.write(header_buf);
    }

    sendStatus = State.WAITING_HEADER_RESP;
    key.interestOps(SelectionKey.OP_READ);

    return true;
  }

  /**
   * Runs from onWrite in SENDING_BODY after a CONTINUE reply, writing the same head pair's
   * compressed bytes in full before waiting for the body reply.
   */
  private boolean WriteBody() throws IOException {
    AbstractMap.SimpleEntry<InputBuffer, CompletableFuture<ProcessResponse>> pair = sendingBuffers.peek();
    if(pair == null) {
      LOG.error("No pair in sending buffer for handler {} Checck !!!", getAddr());
      return false;
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Write Body in handler {} for packet seq {}", getAddr(), pair.getKey().getSeq());
    }

    body_buf.clear();
    // limit() throws IllegalArgumentException if the compressed body is longer than body_buf's
    // capacity.
    body_buf.limit(pair.getKey().getCompressedBytes().length);
    body_buf.put(pair.getKey().getCompressedBytes());
    body_buf.flip();

    while (body_buf.hasRemaining()) {
      channel.write(body_buf);
    }

    sendStatus = State.WAITING_BODY_RESP;
    key.interestOps(SelectionKey.OP_READ);
    return true;
  }

  // TODO: remove Channel args
  public boolean onRead(SocketChannel channel) throws IOException {
    // Handles the reply to whichever part was written last, chosen by sendStatus; in any other
    // state nothing is read and false is returned.
    AbstractMap.SimpleEntry<InputBuffer, CompletableFuture<ProcessResponse>> pair = sendingBuffers.peek();
    if (pair == null) {
      LOG.error("Need write first {} with status {} ", getAddr(), sendStatus);
      return false;
    }

    if (LOG.isDebugEnabled())
      LOG.debug("Read response in handler {} for packet seq {} at {} Stage", getAddr(), pair.getKey().getSeq(), sendStatus);

    switch (sendStatus) {
      case WAITING_HEADER_RESP: {
        // Null means the peer closed and readResponse already set CLOSED; the head pair is dropped
        // and its future gets RETRIABLE_ERROR.
        Protocol.PacketResponse resp = readResponse(channel);
        if (resp == null) {
          sendingBuffers.poll();
          LOG.warn("Read Head Status NULL in addr {}", getAddr());
          pair.getValue().complete(new ProcessResponse(Protocol.ProcessStatusCode.PRODUCER_ERROR,
            pair.getKey(), Protocol.ResponseStatusCode.RETRIABLE_ERROR));
          return false;
        }

        // Only CONTINUE lets the body follow; any other code ends this pair's exchange, and that
        // code is passed into its future.
        if (resp.code != Protocol.ResponseStatusCode.CONTINUE) {
          sendingBuffers.poll();
          pair.getValue().complete(new ProcessResponse(Protocol.ProcessStatusCode.PRODUCER_ERROR, pair.getKey(), resp.code));
          return false;
        }
        sendStatus = State.SENDING_BODY;
        key.interestOps(SelectionKey.OP_WRITE);
        return true;
      }
      case WAITING_BODY_RESP: {
        Protocol.PacketResponse resp = readResponse(channel);
        // Polled before the reply is checked, since the body exchange for this pair is over
        // whatever the reply says.
        sendingBuffers.poll();
        if (resp == null) {
          LOG.warn("Read Head Status NULL");
          pair.getValue().complete(new ProcessResponse(Protocol.ProcessStatusCode.PRODUCER_ERROR, pair.getKey(), Protocol.ResponseStatusCode.RETRIABLE_ERROR));
          return false;
        }
        // CONTINUE at this stage also counts as an error; only OK is success.
        if (resp.code != Protocol.ResponseStatusCode.OK) {
          LOG.warn("Error response of code in body reading {}", resp.code);
          pair.getValue().complete(new ProcessResponse(Protocol.ProcessStatusCode.PRODUCER_ERROR, pair.getKey(), resp.code));
          return false;
        }
        // succ
        pair.getValue().complete(new ProcessResponse(Protocol.ProcessStatusCode.OK, pair.getKey()));

        // Shares the lock with process: a pair offered during this switch is either seen by
        // isEmpty here, or process sees IDLE and sets OP_WRITE itself, so no pair waits with
        // OP_READ still set.
        synchronized (this) {
          sendStatus = State.IDLE;
          // more pairs pending, keep writing
          if (!sendingBuffers.isEmpty()) {
            key.interestOps(SelectionKey.OP_WRITE);
          }
        }
        return true;
      }
    }
    return false;
  }

  // TODO: remove Channel args
  public boolean onWrite(SocketChannel channel) throws IOException {
    // Writes only in IDLE (the next header) and SENDING_BODY (the current body); in the waiting
    // states it does nothing and returns false.
    switch (sendStatus) {
      case IDLE:
        return WriteHeader();
      case SENDING_BODY:
        return WriteBody();
    }

    return false;
  }

  // TODO: remove Channel args
  public boolean onConnect(SocketChannel channel) throws IOException {
    // finishConnect throws IOException if the connect failed; when connect already completed
    // inside process, nothing is pending and this is skipped.
    if (channel.isConnectionPending()) {
      channel.finishConnect();
    }

    InetSocketAddress local = (InetSocketAddress)channel.getLocalAddress();
    InetSocketAddress remote = (InetSocketAddress)channel.getRemoteAddress();

    LOG.info("the local address {}:{} with remote address {}:{} connected",
      local.getHostName(), local.getPort(),
      remote.getHostName(), remote.getPort());

    sendStatus = State.IDLE;
    // start writing once connected
    key.interestOps(SelectionKey.OP_WRITE);
    return true;
  }

  /**
   * Fills the reused response_buf with exactly RESPONSE_SIZE bytes, then reads status and cookie
   * with absolute gets at their fixed offsets.
   */
  private Protocol.PacketResponse readResponse(SocketChannel channel) throws IOException {
    response_buf.clear();
    // Status and cookie are decoded in this host's native byte order, not big-endian, so the peer
    // must send them in that order.
    response_buf.order(ByteOrder.nativeOrder());

    // The reply may come in parts, so reads go on until all 10 bytes are in, spinning like the
    // writes; -1 means the peer closed the connection.
    while (response_buf.hasRemaining()) {
      if (channel.read(response_buf) == -1) {
        LOG.error("read error");
        sendStatus = State.CLOSED;
        return null;
      }
    }

    Protocol.ResponseStatusCode code = Protocol.shortToRespMap.get(response_buf.getShort(Protocol.RESPONSE_OFFSET_CODE));

    return new Protocol.PacketResponse(code, response_buf.getLong(Protocol.RESPONSE_OFFSET_COOKIE));
  }

  public void Dispose() {
    synchronized (this) {
      if (channel == null) {
        return;
      }

      try {
        InetSocketAddress local = (InetSocketAddress) channel.getLocalAddress();
        if (local != null) {
          LOG.warn("Start dispose in Handler {} with local socket {}:{}", getAddr(), local.getHostName(), local.getPort());
        } else {
          LOG.warn("Start dispose in Handler {} with local socket not bound", getAddr());
        }
      } catch (IOException e) {
        LOG.warn("Get local address failed for addr {} in Dispose", getAddr());
      }

      // Every pair still queued, including the one in flight, has its future completed with
      // REMOVE_FROM_QUEUE before the channel closes.
      while (!sendingBuffers.isEmpty()) {
        AbstractMap.SimpleEntry<InputBuffer, CompletableFuture<ProcessResponse>> pair = sendingBuffers.poll();
        if (pair != null) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Remove seq {} from handler {}", pair.getKey().getSeq(), getAddr());
          }
          pair.getValue().complete(new ProcessResponse(Protocol.ProcessStatusCode.REMOVE_FROM_QUEUE, pair.getKey()));
        }
      }

      try {
        // The fields are reset and channelCloseCnt(1) is called only when close succeeds.
        channel.close();
        channel = null;
        producerWriter.channelCloseCnt(1);
        sendStatus = State.CLOSED;
        key = null;
        LOG.info("Close the handler {}", getAddr());
      } catch (IOException e) {
        LOG.warn("Close the handler failed {} in Dispose passed", e.getMessage());
      }
    }
  }
}
