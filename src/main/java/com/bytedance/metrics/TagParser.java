/*
 * Splits a name of the form "name{k=v|...}" into the bare name and parallel lists of keys and
 * values, and renders those pairs back either joined by '|' or joined by spaces with host, dc and
 * _psm pairs added. Each parsed object caches both renderings on first use.
 */
package com.bytedance.metrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagParser {

    private static final Logger LOG = LoggerFactory.getLogger(TagParser.class);

    private static final String psmKey = "_psm";
    private static final String psmValue = "data.default.alert";
    private static final String dcKey = "dc";
    private static final String hostKey = "host";

    /**
     * ParsedMetricAndTags divides a metric-name string R1
     *   R1 = metric_name{[k1=v1|...|km=vm]}
     * into two data structures:
     *   metricName = metric_name,
     *   tagKeys = k1, ..., km,
     *   tagValues = v1, ..., vm,
     */
    public static class ParsedMetricAndTags {
        final String metricName;
        final List<String> tagKeys;
        final List<String> tagValues;
        /**
         * Null until buildTags runs; TsStore reads this field directly.
         */
        String builtTags = null;
        String kafkaTags = null;

        public ParsedMetricAndTags(String metricName) {
            // Names without tags get immutable empty lists.
            this(metricName, Collections.emptyList(), Collections.emptyList());
        }

        public ParsedMetricAndTags(String metricName, List<String> tagKeys, List<String> tagValues) {
            this.metricName = metricName;
            this.tagKeys = tagKeys;
            this.tagValues = tagValues;
        }

        public String getMetricName() {
            return this.metricName;
        }

        public List<String> getTagKeys() {
            return this.tagKeys;
        }

        public List<String> getTagValues() {
            return this.tagValues;
        }

        public String buildTags() {
            // Computed once and reused, since the lists do not change after parsing.
            if (builtTags != null) {
                return builtTags;
            }

            builtTags = buildTagsWithDelimiter('|', false, null, null);
            return builtTags;
        }

        public String buildKafkaTags(String host, String dc) {
            // Cached on the first call, so later calls with a different host or dc still return
            // the first result.
            if (kafkaTags != null) {
                return kafkaTags;
            }

            kafkaTags = buildTagsWithDelimiter(' ', true, host, dc);
            return kafkaTags;
        }

        private String buildTagsWithDelimiter(
                char delimiter, // '|' for reporter and ' ' for kafka packet
                boolean addTag,
                String host,
                String dc) {
            // Keys [a] and values [1] with host "h" and dc "d" render in the space form as "a=1
            // host=h dc=d _psm=" followed by psmValue, or as just "a=1" in the '|' form.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < tagKeys.size(); ++i) {
                appendPairs(sb, delimiter, tagKeys.get(i), tagValues.get(i));
            }
            if (addTag) {
                // An added pair is skipped when the parsed tags already carry that key, so a
                // caller-supplied host, dc or _psm wins.
                if (!tagKeys.contains(hostKey)) {
                    appendPairs(sb, delimiter, hostKey, host);
                }
                if (!tagKeys.contains(dcKey)) {
                    appendPairs(sb, delimiter, dcKey, dc);
                }
                if (!tagKeys.contains(psmKey)) {
                    appendPairs(sb, delimiter, psmKey, psmValue);
                }
            }

            return sb.toString();
        }

        private void appendPairs(StringBuilder sb, char delimiter, String key, String value) {
            // The delimiter goes only between pairs, so there is none at the start or end.
            if (sb.length() > 0) {
                sb.append(delimiter);
            }
            sb.append(key);
            sb.append('=');
            sb.append(value);
        }
    }

    static ParsedMetricAndTags parse(String name) {
        // The name is everything before the first '{'; with no brace the whole string is the name
        // and there are no tags.
        int pos = name.indexOf('{');
        if (pos < 0) {
            return new ParsedMetricAndTags(name);
        }

        String tagKey = null, tagValue = null;
        int rem = -1;
        ParsedMetricAndTags m = new ParsedMetricAndTags(
                name.substring(0, pos),
                new ArrayList<String>(),
                new ArrayList<String>());
        // rem marks where the current key or value begins: '=' ends a key, ',' or '|' ends a
        // value, and '}' ends the last value and stops the scan, so anything after it is ignored.
        // "cpu{a=1,b=2}" gives keys [a, b] and values [1, 2].
        while (pos < name.length()) {
            char ch = name.charAt(pos);
            if (ch == '{') {
                rem = ++pos;
            } else if (ch == '=') {
                if (rem == -1) {
                    throw new IllegalArgumentException(name);
                }

                tagKey = name.substring(rem, pos);
                rem = ++pos;
            } else if (ch == ',' || ch == '|') {
                if (rem == -1) {
                    throw new IllegalArgumentException(name);
                }

                tagValue = name.substring(rem, pos);
                m.tagKeys.add(tagKey);
                m.tagValues.add(tagValue);

                rem = ++pos;
            } else if (ch == '}') {
                if (rem == -1) {
                    throw new IllegalArgumentException(name);
                }

                tagValue = name.substring(rem, pos);
                m.tagKeys.add(tagKey);
                m.tagValues.add(tagValue);

                break;
            } else {
                ++pos;
            }
        }
        return m;
    }
}
