/*
 * Checks how the subscription factory handles requests: a missing query name, an unknown query or
 * a delete query for each of the two providers, a type that no provider takes, clean-up, and
 * lookup by id and parameters.
 */
package oracle.toplink.dataservices.livedata;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import oracle.toplink.dataservices.livedata.cache.CacheSubscriptionProvider;

import org.eclipse.persistence.jpa.rs.exceptions.JPARSException;
import org.junit.jupiter.api.Test;

public class SubscriptionFactoryTest extends LiveDataTestUnit {

    @Test
    public void providersRefuseOrRejectRequests() {
        // Each request is checked for the cache provider and for the qcn provider.
        for (String type : new String[]{"cache", "qcn"}) {
            Map<String, Object> noQueryName = request(type, "7");
            noQueryName.remove(CacheSubscriptionProvider.QUERY_NAME);
            // Without a query name the factory is expected to return null rather than throw.
            assertNull(factory.getOrCreateSubscription("none", noQueryName));

            Map<String, Object> unknownQuery = request(type, "7");
            unknownQuery.put(CacheSubscriptionProvider.QUERY_NAME, "Bid.unknown");
            // An unknown named query is expected to fail with a JPARSException.
            assertThrows(JPARSException.class, () -> factory.getOrCreateSubscription("unknown", unknownQuery));

            Map<String, Object> deleteQuery = request(type, "7");
            deleteQuery.put(CacheSubscriptionProvider.QUERY_NAME, "Bid.deleteAll");
            // Bid.deleteAll is a DELETE rather than a read query; only some RuntimeException is
            // required.
            assertThrows(RuntimeException.class, () -> factory.getOrCreateSubscription("delete", deleteQuery));
        }
    }

    @Test
    public void refusedRequestLeavesItsIdUsable() {
        // No provider takes the type "none", so null comes back. The same id then yields a cache
        // subscription, which shows that the refusal kept nothing under that id.
        assertNull(factory.getOrCreateSubscription("Bid.forAuction", request("none", "7")));
        Subscription subscription = factory.getOrCreateSubscription("Bid.forAuction", request("cache", "7"));
        assertNotNull(subscription);
        Recorder recorder = new Recorder();
        subscription.addClientNotifier(recorder);

        // After clean-up, a new bid in auction 7 must not reach the recorder.
        factory.cleanUpSubscriptions();
        inTransaction(em -> em.persist(new Bid(10, 7, 100)));
        assertNull(recorder.changes.poll());
    }

    @Test
    public void getSubscriptionMatchesConvertedParameters() {
        Subscription subscription = factory.getOrCreateSubscription("Bid.forAuction", request("cache", "7"));
        // The same id and request give back the same subscription object, not a new one.
        assertSame(subscription, factory.getOrCreateSubscription("Bid.forAuction", request("cache", "7")));
        // A plain parameter map finds the subscription made from the request's parameters. A
        // different value or a different id finds nothing.
        assertSame(subscription, factory.getSubscription("Bid.forAuction", Map.of("auction", "7")));
        assertNull(factory.getSubscription("Bid.forAuction", Map.of("auction", "8")));
        assertNull(factory.getSubscription("Bid.other", Map.of("auction", "7")));
        // The factory is static and shared by the class's tests, so the subscription is removed
        // here.
        factory.removeSubscription("Bid.forAuction", subscription);
    }
}
