/*
 * Checks the bundled public suffix list: loading it releases the ready latch, and findMatchingRule
 * finds rules in both the rule and the exception byte lists.
 */
package com.bririvan.sdk.publicsuffix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PublicSuffixDatabaseTest {

    /**
     * Splits a domain on dots into one UTF-8 byte array per label, the form that findMatchingRule
     * takes.
     */
    private static byte[][] labels(String domain) {
        String[] parts = domain.split("\\.");
        byte[][] result = new byte[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            result[i] = parts[i].getBytes(StandardCharsets.UTF_8);
        }
        return result;
    }

    @Test
    public void loadsBundledListAndFindsRules() throws Exception {
        PublicSuffixDatabase database = PublicSuffixDatabase.INSTANCE;
        database.loadPublicSuffixList();
        assertEquals(0, database.readyLatch.getCount());

        byte[] rules = database.publicSuffixList;
        // The last argument is the index of the first label matched: for example.co.uk, starting
        // from 1 matches co.uk, and starting from 2 matches only uk.
        assertEquals("co.uk", PublicSuffixDatabase.findMatchingRule(rules, labels("example.co.uk"), 1));
        assertEquals("uk", PublicSuffixDatabase.findMatchingRule(rules, labels("example.co.uk"), 2));
        assertEquals("www.ck", PublicSuffixDatabase.findMatchingRule(database.publicSuffixExceptionList, labels("www.ck"), 0));
        assertNull(PublicSuffixDatabase.findMatchingRule(rules, labels("example.zz"), 0));
    }
}
