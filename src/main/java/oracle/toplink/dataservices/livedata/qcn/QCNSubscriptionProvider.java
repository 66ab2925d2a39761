/*
 * Builds a QCNSubscription for a named object-level read query when the properties ask for the
 * "qcn" subscription type, then wires it to database change notification. It creates a
 * DataServiceChangeNotificationListener for the query and opens a database change registration. It
 * then registers the query with the listener, passing the parameters and the subscription. As with
 * the cache provider, it returns null when the type or query name does not apply so
 * SubscriptionFactory can try another provider.
 */
package oracle.toplink.dataservices.livedata.qcn;

import java.util.Map;

import oracle.toplink.dataservices.DataServicePersistenceContext;
import oracle.toplink.dataservices.livedata.Subscription;
import oracle.toplink.dataservices.livedata.SubscriptionFactory;
import oracle.toplink.dataservices.livedata.SubscriptionProvider;
import oracle.toplink.dataservices.qcn.DataServiceChangeNotificationListener;
import oracle.toplink.dataservices.utils.DataServiceLogger;

import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.jpa.rs.exceptions.JPARSException;
import org.eclipse.persistence.jpa.rs.logging.LoggingLocalization;
import org.eclipse.persistence.queries.DatabaseQuery;
import org.eclipse.persistence.queries.ObjectLevelReadQuery;
import org.eclipse.persistence.sessions.DatabaseSession;

public class QCNSubscriptionProvider implements SubscriptionProvider {

    public static final String QUERY_PARAMETERS = "eclipselink.live-query.parameters";
    public static final String QUERY_NAME = "eclipselink.live-query.name";

    public static final String QCN = "qcn";

    @Override
    public Subscription createSubscription(DataServicePersistenceContext context, Map<String, Object> properties) {
        DataServiceLogger.fine("qcn_subscription_provider_create", new Object[]{context, properties});

        if (!QCN.equals(properties.get(SubscriptionFactory.SUBSCRIPTION_TYPE))){
            return null;
        }

        String queryName = (String)properties.get(QUERY_NAME);

        if (queryName == null){
            return null;
        }

        QCNSubscription subscription = null;
        Map<String, String> parameters = (Map<String, String>)properties.get(QUERY_PARAMETERS);

        DatabaseSession session = context.getJpaSession();
        DatabaseQuery query = session.getQuery(queryName);
        if (query == null){
            throw new JPARSException(LoggingLocalization.buildMessage("nonexistant_query_for_qcn", new Object[]{queryName}));
        }
        if (!query.isObjectLevelReadQuery()){
            throw new RuntimeException(LoggingLocalization.buildMessage("wrong_query_type_for_qcn", new Object[]{queryName}));
        }

        // The subscription is built before the listener work so it can hold the registration and
        // be passed to registerQuery.
        subscription = new QCNSubscription(context, (ObjectLevelReadQuery)query, parameters);

        DataServiceChangeNotificationListener databaseEventListener = new DataServiceChangeNotificationListener((ObjectLevelReadQuery)query);
        databaseEventListener.initialize((AbstractSession)session);
        // The registration must be stored on the subscription before registerQuery, which reads it
        // back from there; unsubscribe later removes this same registration.
        subscription.setDatabaseChangeRegistration(DataServiceChangeNotificationListener.createDatabaseChangeRegistration(session));
        try {
            databaseEventListener.registerQuery(session, queryName, parameters, subscription.getDatabaseChangeRegistration(), subscription);
        } catch (RuntimeException e) {
            // The subscription is not handed out, so its registration is closed here.
            DataServiceChangeNotificationListener.removeDatabaseChangeRegistration(subscription.getDatabaseChangeRegistration(), session);
            throw e;
        }
        // The listener is attached only after registration succeeds, so every subscription this
        // method returns has a listener for unsubscribe to unregister.
        subscription.setDatabaseEventListener(databaseEventListener);

        return subscription;
    }
}
