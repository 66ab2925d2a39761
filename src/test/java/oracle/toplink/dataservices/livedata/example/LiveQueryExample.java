/*
 * Shows the library in use: opens the livedata unit, builds a persistence context and a
 * subscription factory over it, and subscribes to the bids of auction 7 twice, once as a cache
 * subscription and once as a QCN subscription. Bids are then changed through an entity manager and
 * through plain JDBC, and both receivers print what they get. After each change, main waits for
 * the QCN receiver's message, so each change's output is printed before the next change is made. A
 * message missing for five seconds ends the run with an IllegalStateException. At the end both
 * subscriptions are removed and the factory is closed.
 */
package oracle.toplink.dataservices.livedata.example;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;
import javax.persistence.Persistence;

import oracle.toplink.dataservices.DataServicePersistenceContext;
import oracle.toplink.dataservices.livedata.Bid;
import oracle.toplink.dataservices.livedata.ClientNotifier;
import oracle.toplink.dataservices.livedata.Subscription;
import oracle.toplink.dataservices.livedata.SubscriptionFactory;
import oracle.toplink.dataservices.livedata.cache.CacheSubscriptionProvider;

import org.eclipse.persistence.internal.jpa.EntityManagerFactoryImpl;

/**
 * Uses the library as a data service does: subscribes to the bids of auction 7, once as a cache
 * subscription and once as a QCN subscription, and prints each change that reaches them.
 */
public class LiveQueryExample {

    public static void main(String[] args) throws Exception {
        EntityManagerFactoryImpl emf = (EntityManagerFactoryImpl)Persistence.createEntityManagerFactory("livedata");
        DataServicePersistenceContext context = new DataServicePersistenceContext("livedata", emf, URI.create("http://localhost/"));
        SubscriptionFactory factory = new SubscriptionFactory(context);

        Subscription cache = factory.getOrCreateSubscription("Bid.forAuction", request("cache"));
        // The cache receiver's queue is only filled, never waited on; the waits go by the QCN
        // receiver alone.
        cache.addClientNotifier(new PrintingReceiver("cache", new LinkedBlockingQueue<>()));
        BlockingQueue<String> qcnChanges = new LinkedBlockingQueue<>();
        // The factory keeps one subscription an id and parameters, so the second takes its own id.
        Subscription qcn = factory.getOrCreateSubscription("Bid.forAuction.qcn", request("qcn"));
        qcn.addClientNotifier(new PrintingReceiver("qcn", qcnChanges));

        System.out.println("EntityManager: bid 1 of 100 in auction 7");
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        Bid bid = new Bid(1, 7, 100);
        em.persist(bid);
        em.getTransaction().commit();
        // Bid 1 entering auction 7 is expected to reach the QCN receiver as a new object.
        waitFor(qcnChanges);

        // This connection is separate from the entity manager's, on the same in-memory H2 database
        // named livedata.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:livedata", "sa", "")) {
            System.out.println("JDBC: bid 2 of 120 in auction 7");
            // A plain JDBC connection commits each statement at once by default, so the row can be
            // seen from other connections straight away.
            execute(connection, "INSERT INTO BID (ID, AUCTION, AMOUNT) VALUES (?, ?, ?)", 2, 7, 120);
            waitFor(qcnChanges);
            System.out.println("JDBC: bid 2 raised to 150");
            execute(connection, "UPDATE BID SET AMOUNT = ? WHERE ID = ?", 150, 2);
            waitFor(qcnChanges);
        }

        System.out.println("EntityManager: bid 1 moved to auction 8");
        em.getTransaction().begin();
        // The entity manager is still open and bid is still managed by it, so setting the auction
        // in this new transaction is written on commit. Moving to auction 8 takes the bid out of
        // the query's result.
        bid.setAuction(8);
        em.getTransaction().commit();
        waitFor(qcnChanges);
        em.close();

        // Each subscription is removed under the id it was made with.
        factory.removeSubscription("Bid.forAuction", cache);
        factory.removeSubscription("Bid.forAuction.qcn", qcn);
        emf.close();
    }

    /**
     * The same request the tests build, with the auction fixed at "7".
     */
    static Map<String, Object> request(String type) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(SubscriptionFactory.SUBSCRIPTION_TYPE, type);
        properties.put(CacheSubscriptionProvider.QUERY_NAME, "Bid.forAuction");
        properties.put(CacheSubscriptionProvider.QUERY_PARAMETERS, Map.of("auction", "7"));
        return properties;
    }

    /**
     * Values are bound in order to the 1-based parameter positions.
     */
    static void execute(Connection connection, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    /**
     * Waits at most five seconds for the database's change notification to reach the receiver.
     */
    static void waitFor(BlockingQueue<String> changes) throws InterruptedException {
        // poll returns null when nothing arrives in time.
        if (changes.poll(5, TimeUnit.SECONDS) == null) {
            throw new IllegalStateException("no QCN change within five seconds");
        }
    }

    /**
     * Prints each change it gets, and keeps it.
     */
    static class PrintingReceiver implements ClientNotifier {
        /**
         * The label that shows which subscription a printed change came from.
         */
        protected String type;
        protected BlockingQueue<String> changes;

        PrintingReceiver(String type, BlockingQueue<String> changes) {
            this.type = type;
            this.changes = changes;
        }

        /**
         * Prints the change and queues it, so that waitFor can go on.
         */
        protected void received(String change) {
            System.out.println("  [" + this.type + "] " + change);
            this.changes.add(change);
        }

        @Override
        public void newObject(Object object) {
            received("new " + object);
        }

        @Override
        public void updatedObject(Object object) {
            received("updated " + object);
        }

        @Override
        public void removedObject(String entityName, Object primaryKey) {
            received("removed " + entityName + " " + primaryKey);
        }
    }
}
