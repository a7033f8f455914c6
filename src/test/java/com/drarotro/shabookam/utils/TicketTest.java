/*
 * Checks that Ticket.from turns a seller id and a date string into a URL-safe token of letters,
 * digits, underscore and dash, the same for the same inputs and different when only the date
 * changes.
 */
package com.drarotro.shabookam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TicketTest {

    @Test
    public void ticketIsUrlSafeAndStable() {
        String ticket = Ticket.from("seller uid/+&?", "20240501 10:00:00");
        assertTrue(ticket.matches("[A-Za-z0-9_-]+"));
        assertEquals(ticket, Ticket.from("seller uid/+&?", "20240501 10:00:00"));
        assertNotEquals(ticket, Ticket.from("seller uid/+&?", "20240502 10:00:00"));
    }
}
