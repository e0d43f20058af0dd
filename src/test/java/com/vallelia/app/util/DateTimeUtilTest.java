/*
 * Checks that DateTimeUtil.get returns text it cannot read as a date unchanged.
 */
package com.vallelia.app.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DateTimeUtilTest {

    @Test
    public void textThatIsNoDateIsShownAsGiven() {
        assertEquals("yesterday", new DateTimeUtil(null, "dd.MM.", "HH:mm", true).get("yesterday"));
    }
}
