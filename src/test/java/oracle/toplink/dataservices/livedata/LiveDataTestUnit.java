package oracle.toplink.dataservices.livedata;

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
import java.util.function.Consumer;

import javax.persistence.EntityManager;
import javax.persistence.Persistence;

import oracle.toplink.dataservices.DataServicePersistenceContext;
import oracle.toplink.dataservices.livedata.cache.CacheSubscriptionProvider;

import org.eclipse.persistence.internal.jpa.EntityManagerFactoryImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Opens the H2 test persistence unit, with a persistence context and a subscription factory over
 * it, for each test class; and records what a subscription's receiver gets.
 */
public abstract class LiveDataTestUnit {

    protected static EntityManagerFactoryImpl emf;
    protected static DataServicePersistenceContext context;
    protected static SubscriptionFactory factory;

    @BeforeAll
    static void open() {
        // Every test class opens its own factory on the same "livedata" unit.
        emf = (EntityManagerFactoryImpl)Persistence.createEntityManagerFactory("livedata");
        context = new DataServicePersistenceContext("livedata", emf, URI.create("http://localhost/"));
        factory = new SubscriptionFactory(context);
    }

    @AfterAll
    static void close() {
        // Subscriptions are cleaned up while the factory is still open, before it closes.
        factory.cleanUpSubscriptions();
        emf.close();
    }

    /**
     * The properties of a request for a subscription to Bid.forAuction.
     */
    protected static Map<String, Object> request(String type, String auction) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(SubscriptionFactory.SUBSCRIPTION_TYPE, type);
        properties.put(CacheSubscriptionProvider.QUERY_NAME, "Bid.forAuction");
        // The auction is given as a string. The factory converts it to match the query.
        properties.put(CacheSubscriptionProvider.QUERY_PARAMETERS, Map.of("auction", auction));
        return properties;
    }

    /**
     * If the work throws, neither commit nor close runs, and the transaction stays open.
     */
    protected static void inTransaction(Consumer<EntityManager> work) {
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        work.accept(em);
        em.getTransaction().commit();
        em.close();
    }

    /**
     * Runs a statement with plain JDBC on a connection of its own, as another application would.
     */
    protected static void jdbc(String sql, Object... values) throws SQLException {
        // This uses the same in-memory database as the unit, so its rows are visible to the
        // subscriptions.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:livedata", "sa", "");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are numbered from 1.
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    /**
     * A receiver that keeps each change it gets as a line of text.
     */
    protected static class Recorder implements ClientNotifier {
        /**
         * A blocking queue lets QCN tests wait for changes that arrive on another thread. Cache
         * tests poll without waiting.
         */
        protected BlockingQueue<String> changes = new LinkedBlockingQueue<>();

        @Override
        public void newObject(Object object) {
            this.changes.add("new " + object);
        }

        @Override
        public void updatedObject(Object object) {
            this.changes.add("updated " + object);
        }

        @Override
        public void removedObject(String entityName, Object primaryKey) {
            this.changes.add("removed " + entityName + " " + primaryKey);
        }

        /**
         * @return the next change, waiting at most five seconds for it
         */
        protected String next() throws InterruptedException {
            // After five seconds without a change this gives null, which then fails an
            // assertEquals.
            return this.changes.poll(5, TimeUnit.SECONDS);
        }
    }
}
