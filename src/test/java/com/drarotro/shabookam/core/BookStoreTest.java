/*
 * Expects BookStore observers to receive a notified value unchanged and an error as 1001, and
 * expects setError(false) to send nothing.
 */
package com.drarotro.shabookam.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class BookStoreTest {

    @Test
    public void errorsReachObserversAsEvent1001() {
        List<Object> events = new ArrayList<>();
        BookStore store = BookStore.getInstance();
        store.addObserver((o, arg) -> events.add(arg));
        store.setError(false);
        store.notify(3);
        store.setError(true);
        store.deleteObservers();
        assertEquals(List.of(3, 1001), events);
    }
}
