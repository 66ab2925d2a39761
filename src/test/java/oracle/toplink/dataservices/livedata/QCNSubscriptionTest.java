/*
 * Checks a QCN subscription to auction 7 against rows changed with plain JDBC on connections of
 * their own, outside any entity manager. Changes arrive on another thread, so each check waits up
 * to five seconds with next().
 */
package oracle.toplink.dataservices.livedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class QCNSubscriptionTest extends LiveDataTestUnit {

    @Test
    public void reportsRowsChangedByAnotherApplication() throws Exception {
        Subscription subscription = factory.getOrCreateSubscription("Bid.forAuction", request("qcn", "7"));
        Recorder recorder = new Recorder();
        subscription.addClientNotifier(recorder);

        // Bid 2 goes in first but is in auction 8. The next message must then be bid 1, so any
        // message for bid 2 would fail the assertion.
        jdbc("INSERT INTO BID (ID, AUCTION, AMOUNT) VALUES (?, ?, ?)", 2, 8, 100);
        jdbc("INSERT INTO BID (ID, AUCTION, AMOUNT) VALUES (?, ?, ?)", 1, 7, 100);
        assertEquals("new Bid 1 auction 7 amount 100", recorder.next());
        jdbc("UPDATE BID SET AMOUNT = ? WHERE ID = ?", 110, 1);
        assertEquals("updated Bid 1 auction 7 amount 110", recorder.next());
        // Leaving auction 7 is expected as a removal, the same as a delete.
        jdbc("UPDATE BID SET AUCTION = ? WHERE ID = ?", 8, 1);
        assertEquals("removed Bid 1", recorder.next());
        jdbc("INSERT INTO BID (ID, AUCTION, AMOUNT) VALUES (?, ?, ?)", 3, 7, 120);
        assertEquals("new Bid 3 auction 7 amount 120", recorder.next());
        jdbc("DELETE FROM BID WHERE ID = ?", 3);
        assertEquals("removed Bid 3", recorder.next());

        // A second subscription, still there, shows when a change has been seen.
        Subscription witness = factory.getOrCreateSubscription("witness", request("qcn", "7"));
        // The id "witness" differs from the first one, so the factory gives a second subscription
        // rather than the removed one.
        Recorder witnessRecorder = new Recorder();
        witness.addClientNotifier(witnessRecorder);
        factory.removeSubscription("Bid.forAuction", subscription);
        // This insert is made through an entity manager, and the witness is expected to report it
        // as well.
        inTransaction(em -> em.persist(new Bid(4, 7, 130)));
        assertEquals("new Bid 4 auction 7 amount 130", witnessRecorder.next());
        // By the time the witness has bid 4, the removed subscription has had its chance, so its
        // recorder is checked without waiting.
        assertNull(recorder.changes.poll());
    }
}
