package oracle.toplink.dataservices.livedata;

import java.util.Map;

import oracle.toplink.dataservices.DataServicePersistenceContext;

/**
 * Makes subscriptions of one type. Providers are found through ServiceLoader.
 */
public interface SubscriptionProvider {

    /**
     * @return a new subscription, or null when the properties ask for another type
     */
    Subscription createSubscription(DataServicePersistenceContext context, Map<String, Object> properties);
}
