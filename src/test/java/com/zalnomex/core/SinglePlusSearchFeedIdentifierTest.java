/*
 * Tests that a single-plus-search identifier survives toUniqueIdentifier followed by create,
 * keeping a search text that holds spaces and an ampersand, and that create rejects malformed
 * strings.
 */
package com.zalnomex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SinglePlusSearchFeedIdentifierTest {

    @Test
    public void roundTripsThroughItsUniqueIdentifierAndRefusesOtherSchemes() {
        FeedIdentifier identifier = SinglePlusSearchFeedIdentifier.singlePlusSearch("gfy-1", "cats & dogs");
        SinglePlusSearchFeedIdentifier back = SinglePlusSearchFeedIdentifier.create(identifier.toUniqueIdentifier());
        assertEquals(identifier, back);
        assertEquals("cats & dogs", back.toName());

        try {
            SinglePlusSearchFeedIdentifier.create("search://single_plus_search?gfyId=1&search=x");
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            // The right scheme with no gfyId parameter fails with NullPointerException instead.
            SinglePlusSearchFeedIdentifier.create("single_plus_search://single_plus_search?search=x");
            fail();
        } catch (NullPointerException expected) {
        }
    }
}
