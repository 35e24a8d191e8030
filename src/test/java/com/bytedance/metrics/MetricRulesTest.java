/*
 * Unit checks of three helpers: TagParser's split of a name from its braced tags, ParseCache's
 * expiry of unused entries, and the fixed-size reservoir's wrap-around.
 */
package com.bytedance.metrics;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class MetricRulesTest {

    @Test
    public void tagParserSplitsPairsOnBarAndComma() {
        // Pairs may be separated by | or , and buildTags rejoins them all with |. The space-joined
        // form adds _psm and uses its host and dc arguments only where the name has no such tag.
        TagParser.ParsedMetricAndTags parsed = TagParser.parse("cpu{host=a|dc=b,zone=c}");
        assertEquals("cpu", parsed.getMetricName());
        assertEquals(Arrays.asList("host", "dc", "zone"), parsed.getTagKeys());
        assertEquals(Arrays.asList("a", "b", "c"), parsed.getTagValues());
        assertEquals("host=a|dc=b|zone=c", parsed.buildTags());
        assertEquals("host=a dc=b zone=c _psm=data.default.alert", parsed.buildKafkaTags("h", "d"));

        TagParser.ParsedMetricAndTags bare = TagParser.parse("cpu");
        assertEquals("cpu", bare.getMetricName());
        assertEquals(Collections.emptyList(), bare.getTagKeys());
        assertEquals("host=h dc=d _psm=data.default.alert", bare.buildKafkaTags("h", "d"));

        // Without a closing brace, only the first pair is kept.
        TagParser.ParsedMetricAndTags unclosed = TagParser.parse("cpu{a=1|b=2");
        assertEquals(Collections.singletonList("a"), unclosed.getTagKeys());
    }

    @Test
    public void parseCacheExpiresUnusedNames() throws Exception {
        // Entries expire after 500 ms unused. The get at 300 ms refreshes kept, so at 600 ms only
        // idle is past the limit. Each flushExpired call removes and returns one expired entry,
        // and returns null once none is left.
        ParseCache cache = new ParseCache(500);
        TagParser.ParsedMetricAndTags kept = TagParser.parse("kept");
        cache.put("kept", kept);
        cache.put("idle", TagParser.parse("idle"));
        Thread.sleep(300);
        assertSame(kept, cache.get("kept"));
        Thread.sleep(300);
        assertEquals("idle", cache.flushExpired().getName());
        assertNull(cache.flushExpired());
        assertEquals(1, cache.size());
        assertNull(cache.get("idle"));
    }

    @Test
    public void reservoirWrapsAroundItsWindow() {
        // With capacity 4 and values 1 to 6, the two oldest values are overwritten, leaving 3 to 6
        // in order.
        LockFreeSlidingWindowReservoir reservoir = new LockFreeSlidingWindowReservoir(4);
        for (long value = 1; value <= 6; value++) {
            reservoir.update(value);
        }
        assertEquals(4, reservoir.size());
        assertArrayEquals(new long[]{3, 4, 5, 6}, reservoir.getSnapshot().getValues());
    }
}
