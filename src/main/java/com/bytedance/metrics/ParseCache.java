/*
 * Caches parsed metric names with an expiry for each entry: a HashMap finds an item by name and a
 * PriorityQueue ordered by deadline lets flushExpired evict the earliest. Both get and put set an
 * entry's deadline to now plus expired_ms, so an entry lives expired_ms after its last use. The
 * class adds no locking of its own.
 */
package com.bytedance.metrics;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

public class ParseCache {
    private final long expired_ms;

    private Map<String, Item> name_tag_map;

    private PriorityQueue<Item> pQueue;

    class Item {
        private long expired_ts;
        private final String name;
        private final TagParser.ParsedMetricAndTags tags;

        public Item(String name, TagParser.ParsedMetricAndTags tags, long expired_ts) {
            this.name = name;
            this.tags = tags;
            this.expired_ts = expired_ts;
        }

        public void setExpired_ts(long expired_ts) {
            this.expired_ts = expired_ts;
        }

        public boolean isExpired() {
            return System.currentTimeMillis() > expired_ts;
        }

        public String getName() {
            return name;
        }

        public TagParser.ParsedMetricAndTags getTags() {
            return tags;
        }
    }


    public ParseCache(long expired_ms) {
        this.expired_ms = expired_ms;
        name_tag_map = new HashMap<>();
        // Ascending deadline order keeps the entry that expires first at the head of the queue.
        pQueue = new PriorityQueue<>(10000, new Comparator<ParseCache.Item>() {
            @Override
            public int compare(ParseCache.Item o1, ParseCache.Item o2) {
                return Long.compare(o1.expired_ts, o2.expired_ts);
            }
        });
    }

    public TagParser.ParsedMetricAndTags get(String m) {
        if (name_tag_map.get(m) == null) {
            return null;
        }
        Item item = name_tag_map.get(m);
        // The item is taken out and put back because a PriorityQueue does not reorder an element
        // whose deadline changes while it is queued.
        pQueue.remove(item);
        item.setExpired_ts(System.currentTimeMillis() + this.expired_ms);
        pQueue.add(item);
        return item.getTags();
    }

    public void put(String m, TagParser.ParsedMetricAndTags parsed) {
        if (name_tag_map.get(m) != null) {
            Item item = name_tag_map.get(m);
            // The old item leaves the queue here, and the map entry is replaced below, so a name
            // never has two queued items.
            pQueue.remove(item);
        }
        Item n_item = new Item(m, parsed, System.currentTimeMillis() + this.expired_ms);
        pQueue.add(n_item);
        name_tag_map.put(m, n_item);
    }

    /**
     * Evicts at most one item per call and returns null once the head has not expired or the queue
     * is empty, so callers loop until null to drain.
     */
    public Item flushExpired() {
        if (pQueue.peek() != null && pQueue.peek().isExpired()) {
            name_tag_map.remove(pQueue.peek().getName());
            return pQueue.poll();
        }
        return null;
    }

    public int size() {
        return name_tag_map.size();
    }

}
