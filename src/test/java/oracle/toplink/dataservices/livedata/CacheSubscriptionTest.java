/*
 * Drives a cache subscription to the bids of auction 7 with changes made through entity managers,
 * and checks through a Recorder which inserts, updates and deletes reach its receiver, and in what
 * order.
 */
package oracle.toplink.dataservices.livedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import oracle.toplink.dataservices.livedata.cache.CacheSubscription;

import org.junit.jupiter.api.Test;

public class CacheSubscriptionTest extends LiveDataTestUnit {

    @Test
    public void reportsChangesMadeThroughTheSession() {
        CacheSubscription subscription = (CacheSubscription)factory.getOrCreateSubscription("Bid.forAuction", request("cache", "7"));
        Recorder recorder = new Recorder();
        subscription.addClientNotifier(recorder);

        inTransaction(em -> {
            em.persist(new Bid(1, 7, 100));
            // Only bid 1 is in auction 7, so bid 2 must record nothing. The polls do not wait, so
            // the test expects each change to be recorded by the time inTransaction returns.
            em.persist(new Bid(2, 8, 100));
        });
        assertEquals("new Bid 1 auction 7 amount 100", recorder.changes.poll());
        assertNull(recorder.changes.poll());

        inTransaction(em -> em.find(Bid.class, 1L).setAmount(110));
        inTransaction(em -> em.find(Bid.class, 2L).setAmount(110));
        assertEquals("updated Bid 1 auction 7 amount 110", recorder.changes.poll());
        // Moving bid 1 to auction 8 takes it out of the query's result, which is expected as a
        // removal by entity alias and primary key.
        inTransaction(em -> em.find(Bid.class, 1L).setAuction(8));
        assertEquals("removed Bid 1", recorder.changes.poll());
        assertNull(recorder.changes.poll());

        inTransaction(em -> em.persist(new Bid(3, 7, 120)));
        // Clears the message for new bid 3, so that only what its delete sends is checked.
        recorder.changes.clear();
        inTransaction(em -> em.remove(em.find(Bid.class, 3L)));
        // Before setSendDeletes(true) a delete is expected to send nothing; afterwards it is
        // expected as a removal.
        assertNull(recorder.changes.poll());
        inTransaction(em -> em.persist(new Bid(4, 7, 130)));
        recorder.changes.clear();
        subscription.setSendDeletes(true);
        inTransaction(em -> em.remove(em.find(Bid.class, 4L)));
        assertEquals("removed Bid 4", recorder.changes.poll());
        assertNull(recorder.changes.poll());

        // Once the subscription is removed, a new matching bid must not reach the recorder.
        factory.removeSubscription("Bid.forAuction", subscription);
        inTransaction(em -> em.persist(new Bid(5, 7, 140)));
        assertNull(recorder.changes.poll());
    }
}
