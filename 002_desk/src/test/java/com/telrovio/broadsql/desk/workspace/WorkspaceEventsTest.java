/*
 * Tests the numbered event stream: publish gives each event the next sequence number. since
 * returns the events after a client's number in one batch, or asks for a resync when that number
 * is not covered. A waiting since returns on the next publish or on wakeAll.
 */
package com.telrovio.broadsql.desk.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class WorkspaceEventsTest {

    @Test
    void sinceGivesTheEventsAfterTheClientsNumberInOneBatch() throws Exception {
        WorkspaceEvents events = new WorkspaceEvents();
        // publish takes its data either as key-value pairs or as a map.
        events.publish("output", "id", 1, "text", "a");
        events.publish("block-end", Map.of("id", 1));
        events.publish("kept", "id", 1, "kept", true);
        assertEquals(3, events.last());

        // After number 1, events 2 and 3 come back; with a wait of 0, since(3, 0) at the end of
        // the stream returns an empty batch.
        WorkspaceEvents.Batch batch = events.since(1, 0);
        assertEquals(3, batch.last());
        assertFalse(batch.resync());
        assertEquals(List.of(2L, 3L), batch.events().stream().map(WorkspaceEvents.Event::seq).toList());
        assertEquals(Map.of("id", 1, "kept", true), batch.events().get(1).data());
        assertTrue(events.since(3, 0).events().isEmpty());
    }

    @Test
    void aNumberNotCoveredAsksForAResync() throws Exception {
        WorkspaceEvents events = new WorkspaceEvents();
        events.publish("block", "id", 1);
        // A number beyond the stream, as after a new session.
        WorkspaceEvents.Batch stale = events.since(7, 25_000);
        assertTrue(stale.resync());
        assertTrue(stale.events().isEmpty());
        // After 1 + MAX_EVENTS events only the newest MAX_EVENTS remain, from 2 on. Number 0 is no
        // longer covered, while number 1 is and returns exactly MAX_EVENTS events.
        for (int i = 0; i < WorkspaceEvents.MAX_EVENTS; i++) {
            events.publish("output", "id", 1, "text", "x");
        }
        assertTrue(events.since(0, 0).resync());
        assertFalse(events.since(1, 0).resync());
        assertEquals(WorkspaceEvents.MAX_EVENTS, events.since(1, 0).events().size());
    }

    @Test
    void aWaitingPollEndsWithTheNextEventOrWakeAll() throws Exception {
        WorkspaceEvents events = new WorkspaceEvents();
        CompletableFuture<WorkspaceEvents.Batch> poll = CompletableFuture.supplyAsync(() -> since(events, 0));
        // The pause lets the poll start waiting before the event is published.
        Thread.sleep(100);
        events.publish("context", "connection", "WORLD");
        assertEquals("context", poll.get().events().get(0).type());
        assertTrue(events.polledWithin(1_000));

        CompletableFuture<WorkspaceEvents.Batch> waiting = CompletableFuture.supplyAsync(() -> since(events, 1));
        Thread.sleep(100);
        // wakeAll must end a wait of 25,000 early: the empty batch comes back in under 5 seconds.
        long before = System.currentTimeMillis();
        events.wakeAll();
        assertTrue(waiting.get().events().isEmpty());
        assertTrue(System.currentTimeMillis() - before < 5_000);
    }

    /**
     * Wraps since with a wait of 25,000 so it can run in supplyAsync, whose supplier cannot throw
     * the checked InterruptedException.
     */
    private static WorkspaceEvents.Batch since(WorkspaceEvents events, long after) {
        try {
            return events.since(after, 25_000);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
