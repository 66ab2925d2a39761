/*
 * Builds a CacheSubscription for a named object-level read query when the properties ask for the
 * "cache" subscription type. It returns null for another type or a missing query name, which lets
 * SubscriptionFactory move on to the next provider. A name that is unknown to the session, or that
 * names a query of the wrong kind, throws instead.
 */
package oracle.toplink.dataservices.livedata.cache;

import java.util.Map;

import oracle.toplink.dataservices.DataServicePersistenceContext;
import oracle.toplink.dataservices.livedata.Subscription;
import oracle.toplink.dataservices.livedata.SubscriptionFactory;
import oracle.toplink.dataservices.livedata.SubscriptionProvider;
import oracle.toplink.dataservices.utils.DataServiceLogger;

import org.eclipse.persistence.jpa.rs.exceptions.JPARSException;
import org.eclipse.persistence.jpa.rs.logging.LoggingLocalization;
import org.eclipse.persistence.queries.DatabaseQuery;
import org.eclipse.persistence.queries.ObjectLevelReadQuery;
import org.eclipse.persistence.sessions.DatabaseSession;

public class CacheSubscriptionProvider implements SubscriptionProvider {
    /**
     * These are the same key strings QCNSubscriptionProvider reads, so one properties map can
     * serve either provider.
     */
    public static final String QUERY_PARAMETERS = "eclipselink.live-query.parameters";
    public static final String QUERY_NAME = "eclipselink.live-query.name";

    public static final String CACHE = "cache";

    @Override
    public Subscription createSubscription(DataServicePersistenceContext context, Map<String, Object> properties) {
        DataServiceLogger.fine("cache_subscription_provider_create", new Object[]{context, properties});

        if (!CACHE.equals(properties.get(SubscriptionFactory.SUBSCRIPTION_TYPE))){
            return null;
        }

        String queryName = (String)properties.get(QUERY_NAME);

        if (queryName == null){
            return null;
        }

        Map<String, String> parameters = (Map<String, String>)properties.get(QUERY_PARAMETERS);


        DatabaseSession session = context.getJpaSession();
        // Only queries registered by name in the JPA session are found; the missing case throws
        // JPARSException, the wrong-type case a plain RuntimeException.
        DatabaseQuery query = session.getQuery(queryName);
        if (query == null){
            throw new JPARSException(LoggingLocalization.buildMessage("nonexistant_query_for_qcn", new Object[]{queryName}));
        }
        if (!query.isObjectLevelReadQuery()){
            throw new RuntimeException(LoggingLocalization.buildMessage("wrong_query_type_for_qcn", new Object[]{queryName}));
        }

        return new CacheSubscription(context, (ObjectLevelReadQuery)query, parameters);
    }
}
