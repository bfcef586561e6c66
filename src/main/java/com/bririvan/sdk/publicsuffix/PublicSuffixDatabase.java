/*
 * Holds the public-suffix rule lists read from the bundled resource publicsuffixes.gz and searches
 * them by domain labels. loadPublicSuffixList reads two length-prefixed byte arrays, assigns both
 * under the instance lock, then releases readyLatch so waiting readers can proceed. If the
 * resource is absent it returns without counting down. findMatchingRule is a static binary search
 * over one sorted, newline-separated list.
 */
package com.bririvan.sdk.publicsuffix;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.internal.Util;
import okio.BufferedSource;
import okio.GzipSource;
import okio.Okio;

public final class PublicSuffixDatabase {
    public static final byte[] WILDCARD_RULE = new byte[]{(byte) 42};
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
    public static final String[] WILDCARD_LABELS = new String[]{"*"};
    public static final PublicSuffixDatabase INSTANCE = new PublicSuffixDatabase();
    public final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Counted down once, after both lists are assigned. It stays closed when the resource is
     * missing or reading throws.
     */
    public final CountDownLatch readyLatch = new CountDownLatch(1);
    public byte[] publicSuffixExceptionList;
    public byte[] publicSuffixList;

    public final void loadPublicSuffixList() throws IOException {
        InputStream openStream = PublicSuffixDatabase.class.getResourceAsStream("publicsuffixes.gz");
        if (openStream == null) {
            return;
        }
        GzipSource source = new GzipSource(Okio.source(openStream));
        BufferedSource byteReader = Okio.buffer(source);
        byte[] suffixList;
        byte[] exceptionList;
        try {
            // Each list is stored as a length prefix followed by its bytes.
            suffixList = new byte[byteReader.readInt()];
            byteReader.readFully(suffixList);
            exceptionList = new byte[byteReader.readInt()];
            byteReader.readFully(exceptionList);
        } finally {
            // Runs even when a read fails. The IOException then propagates, and the lists and
            // latch are left untouched.
            Util.closeQuietly(byteReader);
        }
        // Both arrays are assigned in one locked block, so a reader synchronizing on this instance
        // sees both or neither.
        synchronized (this) {
            this.publicSuffixList = suffixList;
            this.publicSuffixExceptionList = exceptionList;
        }
        this.readyLatch.countDown();
    }

    /**
     * Binary search over the newline-separated rules in {@code trie} for the rule matching the
     * domain labels starting at {@code labelIndex}.
     */
    public static String findMatchingRule(byte[] trie, byte[][] domainLabels, int labelIndex) {
        // trieLength is the exclusive upper bound of the search window and start its lower bound.
        // Each pass either returns or narrows one of them.
        int trieLength = trie.length;
        int start = 0;
        while (start < trieLength) {
            int trieMark;
            // Move back to the start of the rule containing the midpoint.
            for (trieMark = (start + trieLength) / 2; trieMark > -1 && trie[trieMark] != 10; trieMark--) {
            }
            int trieStart = trieMark + 1;
            int i = 1;
            int trieOffset;
            // Scans forward to the newline ending the rule. This relies on every rule, including
            // the last, being terminated by a newline.
            while (true) {
                trieOffset = trieStart + i;
                if (trie[trieOffset] == 10) {
                    break;
                }
                i++;
            }
            // Rule length without its newline.
            int trieLimit = trieOffset - trieStart;
            int domainLabelIndex = labelIndex;
            boolean skipDot = false;
            int charIndex = 0;
            int trieIndex = 0;
            int compareResult;
            // Compares the labels joined by '.' (46) with the rule bytes as unsigned values. It
            // stops at the first difference, at the rule's end, or at the end of the last label.
            while (true) {
                int byteA;
                if (skipDot) {
                    byteA = 46;
                    skipDot = false;
                } else {
                    byteA = domainLabels[domainLabelIndex][charIndex] & 255;
                }
                compareResult = byteA - (trie[trieStart + trieIndex] & 255);
                if (compareResult != 0) {
                    break;
                }
                trieIndex++;
                charIndex++;
                if (trieIndex == trieLimit) {
                    break;
                }
                if (domainLabels[domainLabelIndex].length != charIndex) {
                    continue;
                }
                if (domainLabelIndex == domainLabels.length - 1) {
                    break;
                }
                // Continue with the next label, comparing the separating dot first.
                domainLabelIndex++;
                // Set to -1 because the increment after comparing the dot brings it to 0 for the
                // new label's first byte.
                charIndex = -1;
                skipDot = true;
            }
            // A negative result means the domain sorts before this rule, so the window shrinks
            // downward at the end of the loop. A positive result moves the search past this rule.
            if (compareResult >= 0) {
                if (compareResult > 0) {
                    start = trieOffset + 1;
                    continue;
                }
                // A prefix match counts as a hit only if no bytes are left on either side. For
                // labels {"co","uk"} and rule "co.uk" both counts are 0, so "co.uk" is returned.
                // For labels {"co"} the rule has 3 bytes left, so the search moves down.
                int trieBytesLeft = trieLimit - trieIndex;
                int labelBytesLeft = domainLabels[domainLabelIndex].length - charIndex;
                while (true) {
                    domainLabelIndex++;
                    if (domainLabelIndex >= domainLabels.length) {
                        break;
                    }
                    labelBytesLeft += domainLabels[domainLabelIndex].length;
                }
                if (labelBytesLeft >= trieBytesLeft) {
                    if (labelBytesLeft <= trieBytesLeft) {
                        return new String(trie, trieStart, trieLimit, Util.UTF_8);
                    }
                    start = trieOffset + 1;
                    continue;
                }
            }
            trieLength = trieStart - 1;
        }
        // Null when no rule equals the joined labels, including for an empty list.
        return null;
    }
}
