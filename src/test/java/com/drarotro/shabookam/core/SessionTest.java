/*
 * Checks how Session keeps the app's uid in Sugar's UIDProperty table. The first getUid generates
 * a value and stores it as the only row. setUid replaces that row instead of adding a second one.
 * A row saved before getUid is called is returned unchanged. storedUids reads every row back, so
 * each test can assert that exactly one uid is stored.
 */
package com.drarotro.shabookam.core;

import static org.junit.Assert.assertEquals;

import com.drarotro.shabookam.dao.UIDProperty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The app's uid as Session keeps it in Sugar's SQLite table. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * The running Robolectric application is cast to Session, so the test talks to the same
     * instance the app uses.
     */
    private final Session session = (Session) RuntimeEnvironment.getApplication();

    @Test
    public void uidIsGeneratedOnceThenReplacedInOneRow() {
        String generated = session.getUid();
        assertEquals(List.of(generated), storedUids());
        session.setUid("signed-in-uid");
        assertEquals("signed-in-uid", session.getUid());
        assertEquals(List.of("signed-in-uid"), storedUids());
    }

    @Test
    public void uidStoredByAnEarlierRunIsKept() {
        UIDProperty earlier = new UIDProperty();
        earlier.setUuid("earlier-run-uid");
        earlier.save();
        assertEquals("earlier-run-uid", session.getUid());
        assertEquals(List.of("earlier-run-uid"), storedUids());
    }

    private static List<String> storedUids() {
        List<String> uids = new ArrayList<>();
        for (UIDProperty p : UIDProperty.listAll(UIDProperty.class)) uids.add(p.getUuid());
        return uids;
    }
}
