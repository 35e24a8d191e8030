// Stand-in for the service discovery client's node: not the real one. One host:port of a service.
package com.bytedance.commons.consul;

public class ServiceNode {
    private final String host;
    private final int port;

    ServiceNode(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
