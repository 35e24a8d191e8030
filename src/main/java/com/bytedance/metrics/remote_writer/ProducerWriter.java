/*
 * Spreads metric buffers across producer endpoints found through service discovery, moving each
 * EndpointHandler between three lists guarded by this object's lock: ready (known, unused),
 * connecting (picked to send) and disconnecting (connected, draining). An update thread rebuilds
 * the endpoint set every minute, and select threads run NIO selectors that register channels
 * queued by registerConn and pass connect, read and write events to the handler attached to each
 * key. process picks an endpoint, compresses the buffer on a small pool, then hands buffer and
 * future to that endpoint. Stop clears the shared running flag that ends every loop.
 */
package com.bytedance.metrics.remote_writer;

import com.bytedance.commons.consul.Discovery;
import com.bytedance.commons.consul.ServiceNode;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProducerWriter implements MetricWriter {
    /**
     * Sizes the selector, thread and registration-queue arrays; registerConn picks an index in [0,
     * SELECT_THREAD_NUM), so with 1 every channel goes to selector 0.
     */
    private static int SELECT_THREAD_NUM = 1;
    /**
     * Once the connecting list holds this many handlers, randomEndpointFromList reuses a
     * connecting handler instead of taking one from ready.
     */
    private static int CONNECTION_LIMITED = 10;
    private static final Logger LOG = LoggerFactory.getLogger(ProducerWriter.class);

    private final String producerName;
    /**
     * The three lists are read and changed only under synchronized(this), because process callers,
     * the update thread and the select threads all move handlers between them.
     */
    private List<EndpointHandler> ready;
    private List<EndpointHandler> connecting;
    private List<EndpointHandler> disconnecting;

    private Discovery discovery;
    private AtomicBoolean running;

    /**
     * Each slot is filled by its own select thread when that thread starts, not by the
     * constructor.
     */
    private Selector[] selectors;

    private final Thread[] select_threads;
    private final Thread update_thread;

    private final ExecutorService compress_threadpool;

    private final WriterBackend backend;
    /**
     * Lets a select thread find the handler for a channel whose key carries no attachment, and
     * lets shutdown dispose every still-registered handler.
     */
    private ConcurrentHashMap<SocketChannel, EndpointHandler> channelHandlerMap;
    /**
     * One queue per selector; registration itself happens on the selector's own thread in
     * selectToRegister.
     */
    private ConcurrentLinkedDeque<AbstractMap.SimpleEntry<SocketChannel, EndpointHandler>>[] handlersToRegisterArray;

    public ProducerWriter(String producerName, WriterBackend backend) {
        this.producerName = producerName;
        this.backend = backend;
        discovery = new Discovery();
        ready = new ArrayList<>();
        connecting = new ArrayList<>();
        disconnecting = new ArrayList<>();
        running = new AtomicBoolean(true);
        // Started at once, so discovery runs before the first process call can find any endpoint;
        // until then process answers PRODUCER_ENDPOINT_NULL.
        update_thread = new Thread(() -> updateProducerList());
        update_thread.setName("Update Producer List");
        update_thread.setDaemon(true);
        update_thread.start();
        selectors = new Selector[SELECT_THREAD_NUM];
        select_threads = new Thread[SELECT_THREAD_NUM];
        // Generic arrays cannot be created directly, hence the raw array and raw deque
        // construction.
        handlersToRegisterArray = new ConcurrentLinkedDeque[SELECT_THREAD_NUM];
        for (int i = 0; i < SELECT_THREAD_NUM; i++) {
            final int idx = i;
            handlersToRegisterArray[i] = new ConcurrentLinkedDeque();
            select_threads[i] = new Thread(() -> selectThreadByIdx(idx));
            select_threads[i].setName(String.format("Select thread %d", i));
            select_threads[i].setDaemon(true);
            select_threads[i].start();
        }

        // Two daemon threads do compression so process returns without compressing on the caller's
        // thread.
        compress_threadpool = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            t.setName("Compress packet to Producer");
            return t;
        });
        channelHandlerMap = new ConcurrentHashMap<>();
    }

    /**
     * Example: ready holds 5 and connecting 3, so 3 < 10 and a random ready handler moves to
     * connecting and is returned; with 10 connecting, a random connecting handler is returned and
     * ready is unchanged. With ready empty it falls back to connecting, then disconnecting, and
     * returns null only when all three are empty.
     */
    private synchronized EndpointHandler randomEndpointFromList() {
        // 选择一个连接
        if (ready != null && !ready.isEmpty()) {
            // 如果正在连接的连接数不满, 那么新建连接
            EndpointHandler endpoint;
            if (connecting.size() < CONNECTION_LIMITED) {
                endpoint = ready.get(ThreadLocalRandom.current().nextInt(ready.size()));
                connecting.add(endpoint);
                // Removal is by equality, so the handler picked above is the one taken out of
                // ready.
                ready.remove(endpoint);
            } else {
                // 连接数已满, 从正在连接的连接中随机选择一个
                if (!connecting.isEmpty()) {
                    return connecting.get(ThreadLocalRandom.current().nextInt(connecting.size()));
                } else {
                    // 选择准备中的连接
                    endpoint = ready.get(ThreadLocalRandom.current().nextInt(ready.size()));
                    connecting.add(endpoint);
                    ready.remove(endpoint);
                }
            }
            // Counts are reported only on paths that moved a handler from ready to connecting.
            backend.runningConnection(ready.size(), connecting.size(), disconnecting.size());
            return endpoint;
        } else if (connecting != null && !connecting.isEmpty()) {
            return connecting.get(ThreadLocalRandom.current().nextInt(connecting.size()));
        } else if (disconnecting != null && !disconnecting.isEmpty()) {
            return disconnecting.get(ThreadLocalRandom.current().nextInt(disconnecting.size()));
        } else {
            return null;
        }
    }


    // 将 registerConn 排队的连接，注册到对应的 selector 中
    private void selectToRegister(int idx) {
        // Runs before each select; a pair queued during a select waits until that select returns,
        // at most about 300 ms later.
        while (!handlersToRegisterArray[idx].isEmpty()) {
            SelectionKey key = null;
            AbstractMap.SimpleEntry<SocketChannel, EndpointHandler> pair = handlersToRegisterArray[idx].poll();
            SocketChannel channel = pair.getKey();
            EndpointHandler handler = pair.getValue();
            try {
                // Interest starts at OP_CONNECT; a closed channel leaves key null and the handler
                // is dropped below.
                key = channel.register(selectors[idx], SelectionKey.OP_CONNECT);
            } catch (ClosedChannelException e) {
                LOG.warn("Register handler {} failed need dispose" , handler.getAddr());
            }

            if (key == null) {
                LOG.warn("Get Selection key failed for handler {}", handler.getAddr());
                synchronized (this) {
                    connecting.remove(handler);
                }
                // Dispose runs outside the lock, after the handler has left the connecting list.
                handler.Dispose();
            } else {
                channelHandlerMap.put(channel, handler);
                LOG.info("INC to channel map size is {} for handler {} with conn {} disconn {} ready {}",
                        channelHandlerMap.size(), handler.getAddr(), connecting.size(), disconnecting.size(), ready.size());
                // socket event from the channel will be attached in
                // the handler.
                // whenever it is writable
                // or connectable
                // or readable
                key.attach(handler);
                // The handler keeps its key alongside the attachment, so the event loop and the
                // handler refer to the same registration.
                handler.setKey(key);
            }
        }
    }

    private void selectThreadByIdx(int idx) {
        try {
            selectors[idx] = Selector.open();
            // A pending wakeup makes the first select return immediately.
            selectors[idx].wakeup();
        } catch (IOException e) {
            LOG.error("Selected open failed {}", e.toString());
        }
        LOG.info("Start select keys");
        while (running.get()) {
            selectToRegister(idx);
            int ready_keys;
            try {
                // The timeout bounds how long the loop goes without rechecking running and
                // draining the registration queue.
                ready_keys = selectors[idx].select(300); // 300ms
            } catch (IOException e) {
                LOG.error("Select failed with exception:", e.getMessage());
                // A select failure ends this thread's loop and goes straight to the shutdown
                // cleanup below.
                break;
            }
            if (ready_keys > 0) {
                Set<SelectionKey> selectedKeys = selectors[idx].selectedKeys();
                Iterator<SelectionKey> iter = selectedKeys.iterator();
                while (iter.hasNext()) {
                    SelectionKey key = iter.next();
                    // Selected keys must be removed by hand; otherwise the same key would be
                    // handled again on the next round.
                    iter.remove();
                    if (!key.isValid()) {
                        continue;
                    }

                    SocketChannel channel = (SocketChannel) key.channel();
                    EndpointHandler handler = (EndpointHandler) (key.attachment());
                    // With no attachment the channel map is the only way to find the handler,
                    // which is then dropped from connecting and the map and disposed.
                    if (handler == null) {
                        LOG.warn("No valid handler for socket " + channel.socket());
                        handler = channelHandlerMap.get(channel);
                        if (handler != null) {
                            LOG.info("Handler {} should remove for not connected socket",
                                    handler.getAddr());
                            synchronized (this) {
                                connecting.remove(handler);
                                channelHandlerMap.remove(channel);
                                LOG.info("DEC 159 channel map size to {} out handler {} with conn {} disc {} ready {}",
                                        channelHandlerMap.size(), handler.getAddr(),
                                        connecting.size(), disconnecting.size(), ready.size());
                            }
                            handler.Dispose();
                        }
                        backend.runningConnection(ready.size(), connecting.size(), disconnecting.size());
                        continue;
                    }
                    String addr = handler.getAddr();
                    boolean keepAlive = false;
                    try {
                        // Only one event is handled per key per round, in the order read, connect,
                        // write; each handler call returns whether the connection should stay
                        // open.
                        if (key.isReadable()) {
                            keepAlive = handler.onRead(channel);
                        } else if (key.isConnectable()) {
                            keepAlive = handler.onConnect(channel);
                            if (keepAlive == true)
                                backend.chConnectionCreated(1);
                        } else if (key.isWritable()) {
                            keepAlive = handler.onWrite(channel);
                        }
                    } catch (IOException | RuntimeException e) {
                        // A handler disposed meanwhile by the update thread gives a cancelled key
                        // or a null channel; it is disposed below and the thread goes on.
                        LOG.warn("On socket Error message {} for socket address {}", e.getMessage(), addr);
                    }
                    // keepAlive stays false when a call throws or when none of the three events
                    // was set, so such handlers are dropped too.
                    if (!keepAlive) {
                        /*
                          Remove from connecting since we are read many error
                         */
                        synchronized (this) {
                            connecting.remove(handler);
                        }
                        if (channel != null) {
                            channelHandlerMap.remove(channel);
                            LOG.info("DEC 189 channel map size is {} handler {} with conn {} disc {} ready {}",
                                    channelHandlerMap.size(), handler.getAddr(), connecting.size(), disconnecting.size(), ready.size());
                        } else {
                            LOG.warn("NO DEC 192 channel map size is {} for handler {} with conn {} disc {} ready {}",
                                    channelHandlerMap.size(), handler.getAddr(),
                                    connecting.size(), disconnecting.size(), ready.size());
                        }
                        handler.Dispose();
                    }
                }

                // This sweep runs only after a round with at least one ready key, so list moves
                // wait for socket activity.
                synchronized (this) {
                    for (Iterator<EndpointHandler> itr = connecting.iterator(); itr.hasNext(); ) {
                        EndpointHandler endpoint = itr.next();
                        // Connected handlers leave connecting, which frees a slot under
                        // CONNECTION_LIMITED for another ready endpoint.
                        if (endpoint.hasConnected()) {
                            itr.remove();
                            LOG.info("Handler Addr {} remove from connecting to disconnecting", endpoint.getAddr());
                            disconnecting.add(endpoint);
                        }
                    }

                    for (Iterator<EndpointHandler> itr = disconnecting.iterator(); itr.hasNext(); ) {
                        EndpointHandler endpoint = itr.next();
                        // A disconnecting handler with nothing queued is disposed and put back in
                        // ready, so the same address can be picked again later.
                        if (endpoint.queueEmpty()) {
                            itr.remove();
                            LOG.info("Disconnect addr {} from disconnecting to ready", endpoint.getAddr());
                            SocketChannel channel = endpoint.getChannel();
                            if (channel != null) {
                                channelHandlerMap.remove(channel);
                                LOG.info("DEC 218 channel map size is {} for handler {} with conn {} disc {} ready {}",
                                        channelHandlerMap.size(), endpoint.getAddr(),
                                        connecting.size(), disconnecting.size(), ready.size());
                            } else {
                                LOG.info("NO DEC 221 channel map size is {} for handler {} with conn {} disc {} ready {}",
                                        channelHandlerMap.size(), endpoint.getAddr(),
                                        connecting.size(), disconnecting.size(), ready.size());
                            }
                            endpoint.Dispose();
                            ready.add(endpoint);
                        }
                    }
                }

                backend.runningConnection(ready.size(), connecting.size(), disconnecting.size());
            }
        }
        // stopped: close the remaining connections and the selector
        for (EndpointHandler handler : channelHandlerMap.values()) {
            handler.Dispose();
        }
        try {
            selectors[idx].close();
        } catch (IOException e) {
            LOG.warn("Selector close failed {}", e.getMessage());
        }
    }

    /**
     * Builds the host:port key that updateProducerList compares with handler addresses.
     */
    private static String getHostName(String host, int port) {
        return host + ":" + port;
    }

    /**
     * Removes from endpoints every handler whose address is in unusedNames and, when
     * to_delete_list is non-null, collects it for disposal outside the lock.
     */
    private void cleanItems(Set<String> unusedNames,
                            List<EndpointHandler> endpoints,
                            List<EndpointHandler> to_delete_list,
                            String list_name) {

        for (Iterator<EndpointHandler> itr = endpoints.iterator(); itr.hasNext(); ) {
            EndpointHandler item = itr.next();
            String addr = item.getAddr();
            if (unusedNames.contains(addr)) {
                itr.remove();
                LOG.info("Handler Addr {} remove in {} list", addr, list_name);
                if (to_delete_list != null)
                    to_delete_list.add(item);
            }
        }
    }

    private Set<String> getNamesByList(List<EndpointHandler> endList) {
        Set<String> res = new HashSet<>();
        for (EndpointHandler item : endList) {
            res.add(item.getAddr());
        }
        return res;
    }

    /**
     * Each cycle, leftNames starts as the addresses in use; reported addresses not in use get new
     * ready handlers, reported in-use ones leave leftNames. Example: connecting {a,b},
     * disconnecting {c}, discovery {b,d}: ready becomes [d], leftNames ends {a,c}, and a and c are
     * removed and disposed.
     */
    private void updateProducerList() {
        while (running.get()) {
            List<ServiceNode> serviceInfo;
            serviceInfo = discovery.translateOne(producerName);
            List<EndpointHandler> to_delete_list = new ArrayList<>();
            synchronized (this) {
                Set<String> leftNames = getNamesByList(connecting);
                leftNames.addAll(getNamesByList(disconnecting));
                // Ready handlers from the previous cycle are dropped and replaced by fresh
                // instances built from the discovery result.
                ready.clear();
                for (ServiceNode item : serviceInfo) {
                    String addr = getHostName(item.getHost(), item.getPort());
                    // If discovery repeats an address that is in use, the first copy removes it
                    // from leftNames and the second gets a new ready handler.
                    if (!leftNames.contains(addr)) {
                        ready.add(new EndpointHandler(item.getHost(), item.getPort(), this));
                    } else {
                        leftNames.remove(addr);
                    }
                }
                cleanItems(leftNames, connecting, to_delete_list, "connecting");
                cleanItems(leftNames, disconnecting, to_delete_list, "disconnecting");
            }
            if (serviceInfo.size() > 0) {
                LOG.info("UpdateProducer Startted with addressNames {} for producer name {}", serviceInfo.size(), producerName);
            } else {
                LOG.info("the producer service name is {}", producerName);
            }
            // Disposal and channel-map removal happen after the lock is released, so a slow
            // Dispose does not block process callers.
            for (EndpointHandler item : to_delete_list) {
                SocketChannel channel = item.getChannel();
                LOG.info("Remove the unused handler {}", item.getAddr());
                if (channel != null) {
                    channelHandlerMap.remove(channel);
                    LOG.info("DEC 291 channel map size is {} for handler {} with conn {} disc {} ready {}",
                            channelHandlerMap.size(), item.getAddr(), connecting.size(), disconnecting.size(),
                            ready.size());
                }
                item.Dispose();
            }
            try {
                // Stop interrupts this sleep, so the loop rechecks running without waiting the
                // full minute.
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                LOG.info("Thread wake by interrupt:{}", e.getMessage());
            }
            backend.runningConnection(ready.size(), connecting.size(), disconnecting.size());
        }
    }

    /**
     * Forwards a count of closed channels to the backend's metrics.
     */
    public void channelCloseCnt(int cnt) {
        backend.chConnectionClosed(cnt);
    }

    @Override
    public CompletableFuture<ProcessResponse> process(InputBuffer inputBuffer) {
        CompletableFuture<ProcessResponse> future = new CompletableFuture<>();
        if (inputBuffer.isEmpty()) {
            LOG.warn("input buffer Empty");
            future.complete(new ProcessResponse(Protocol.ProcessStatusCode.INPUT_EMPTY, inputBuffer));
            return future;
        }

        // get one endpoint
        EndpointHandler endpoint = randomEndpointFromList();
        if (endpoint == null) {
            LOG.warn("end point empty");
            future.complete(new ProcessResponse(Protocol.ProcessStatusCode.PRODUCER_ENDPOINT_NULL, inputBuffer));
            return future;
        }

        compress_threadpool.submit(() -> {
            if (!inputBuffer.isCompressed()) {
                inputBuffer.compressBuf();
                // The header is built after compressing, since its fields describe the compressed
                // content.
                inputBuffer.getHeader();
                // Compression failure is seen only through isCompressed staying false, and the
                // buffer is returned in the response.
                if (!inputBuffer.isCompressed()) {
                    future.complete(new ProcessResponse(Protocol.ProcessStatusCode.PRODUCER_COMPRESS_FAILED, inputBuffer));
                    return;
                }
            }
            // 交给选中的 endpoint 处理
            endpoint.process(inputBuffer, future);
        });
        return future;
    }

    public void registerConn(SocketChannel channel, EndpointHandler handler) {
        // Spreads registrations over the selector threads at random.
        int idx = ThreadLocalRandom.current().nextInt(SELECT_THREAD_NUM);
        // push adds at the head and poll takes from the head, so queued pairs are registered
        // newest first.
        handlersToRegisterArray[idx].push(new AbstractMap.SimpleEntry<>(channel, handler));
    }

    @Override
    public void Stop() {
        // Select threads see the flag at their next loop check, within about one 300 ms select, then
        // dispose their handlers and close their selector.
        running.set(false);
        // Wakes the update thread from its minute-long sleep so it can see the cleared flag.
        update_thread.interrupt();
        // Already-submitted compressions still run; new submissions are refused.
        compress_threadpool.shutdown();
    }
}
