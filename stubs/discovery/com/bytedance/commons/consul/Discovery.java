// Stand-in for the service discovery client: not the real one. It answers from the system
// property consul.<service name>, a comma-separated list of host:port.
package com.bytedance.commons.consul;

import java.util.ArrayList;
import java.util.List;

public class Discovery {

    /**
     * One node per host:port in consul.<serviceName>; none when the property is unset.
     */
    public List<ServiceNode> translateOne(String serviceName) {
        List<ServiceNode> nodes = new ArrayList<>();
        for (String address : System.getProperty("consul." + serviceName, "").split(",")) {
            int colon = address.lastIndexOf(':');
            if (colon > 0) {
                nodes.add(new ServiceNode(address.substring(0, colon).trim(),
                        Integer.parseInt(address.substring(colon + 1).trim())));
            }
        }
        return nodes;
    }
}
