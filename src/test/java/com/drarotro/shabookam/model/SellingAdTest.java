/*
 * Checks SellingAd as an Observable, its share link and the map it produces for storage.
 */
package com.drarotro.shabookam.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Set;

public class SellingAdTest {

    @Test
    public void bookAndMaxCopiesChangesReachObservers() {
        SellingAd ad = new SellingAd();
        List<Observable> changed = new ArrayList<>();
        ad.addObserver((o, arg) -> changed.add(o));
        ad.setBook(new Book());
        ad.setMaxCopies(3);
        // setBook and setMaxCopies each notify once, so two changes give two entries.
        assertEquals(Arrays.asList(ad, ad), changed);
    }

    @Test
    public void shareLinkIsTheOneTheDetailScreenOpens() {
        SellingAd ad = new SellingAd();
        ad.setAdUid("0b5e-42");
        String url = ad.generateUrl();
        // as SellingAdDetailActivity reads a link
        assertTrue(url.startsWith("http://www.booksale.example/ads"));
        // The uid follows "?uid=", which is five characters long, so the substring starts five
        // characters after its index.
        assertEquals("0b5e-42", url.substring(url.indexOf("?uid=") + 5));
    }

    @Test
    public void storedKeysAreTheBeanProperties() throws Exception {
        Set<String> writable = new HashSet<>();
        // Collects every bean property that has a setter.
        for (PropertyDescriptor p : Introspector.getBeanInfo(SellingAd.class).getPropertyDescriptors()) {
            if (p.getWriteMethod() != null) writable.add(p.getName());
        }
        SellingAd ad = new SellingAd();
        ad.setBook(new Book());
        // toMap's keys must be exactly these properties, so adding a setter without a map entry,
        // or a key without a setter, fails the test.
        assertEquals(writable, ad.toMap().keySet());
    }
}
