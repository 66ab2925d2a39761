/*
 * Keeps live-query subscriptions grouped by subscription id and hands them out. It reuses a stored
 * subscription whose parameters match the requested ones before creating a new one. Creation is
 * delegated to SubscriptionProvider implementations found through ServiceLoader, and each provider
 * returns null for properties it does not handle. Every read or change of the map happens while
 * holding the map's monitor. A subscription is unsubscribed before it is dropped from its list.
 */
package oracle.toplink.dataservices.livedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import oracle.toplink.dataservices.DataServicePersistenceContext;
import oracle.toplink.dataservices.livedata.cache.CacheSubscriptionProvider;

import org.eclipse.persistence.exceptions.ConversionException;
import org.eclipse.persistence.internal.helper.ConversionManager;
import org.eclipse.persistence.sessions.DatabaseRecord;

public class SubscriptionFactory {

    public static final String SUBSCRIPTION_TYPE = "eclipselink.live-query.subscription-type";

    /**
     * Guarded by synchronizing on this map.
     */
    protected Map<String, List<Subscription>> liveQuerySubscriptions = new HashMap<String, List<Subscription>>();
    protected DataServicePersistenceContext context = null;

    public SubscriptionFactory(DataServicePersistenceContext context){
        this.context = context;
    }

    /**
     * Reuses an existing subscription whose parameters match the query parameters in the properties,
     * else asks each provider in turn and stores the first non-null result.
     */
    public Subscription getOrCreateSubscription(String subscriptionId, Map<String, Object> properties) {
        Subscription subscription = null;
        // getSubscription below locks the same map again; Java monitors are reentrant, so the
        // nested lock does not block.
        synchronized(this.liveQuerySubscriptions) {
            List<Subscription> subscriptions = this.liveQuerySubscriptions.get(subscriptionId);

            // An empty list is stored for a new id even if no provider later creates a
            // subscription, so the id stays as a key.
            if (subscriptions == null){
                subscriptions = new ArrayList<Subscription>();
                this.liveQuerySubscriptions.put(subscriptionId, subscriptions);
            }

            // The requested parameters are read from the properties under the cache provider's
            // key; a null map only matches a stored subscription whose parameters are also null.
            Subscription existingSubscription = getSubscription(subscriptionId, (Map<String, String>)properties.get(CacheSubscriptionProvider.QUERY_PARAMETERS));
            if (existingSubscription != null){
                return existingSubscription;
            }

            // only when all the subscriptions are exhausted will it proceed to create a new one
            ServiceLoader<SubscriptionProvider> subscriptionProvider = ServiceLoader.load(SubscriptionProvider.class);
            // Providers are tried in the order ServiceLoader yields them; the first non-null
            // result wins and later providers are not asked.
            for(SubscriptionProvider provider : subscriptionProvider) {
                if((subscription = provider.createSubscription(this.context, properties)) != null) {
                    break;
                }
            }

            // If no provider accepts the properties, subscription is still null here, and null is
            // returned but not stored.
            if (subscription != null) {
                subscriptions.add(subscription);
            }
        }

        return subscription;
    }

    public Subscription getSubscription(String subscriptionId, Map<String, String> parameters){
        synchronized(this.liveQuerySubscriptions) {
            List<Subscription> subscriptions = this.liveQuerySubscriptions.get(subscriptionId);

            // Return the first subscription under this id whose parameters match
            if (subscriptions != null) {
                for(Subscription existingSubscription : subscriptions) {
                    // Parameters come back as AbstractRecord and are cast to DatabaseRecord for
                    // the comparison.
                    if (!compareParameters(parameters, (DatabaseRecord)existingSubscription.getParameters())){
                        continue;
                    }
                    return existingSubscription;
                }
            }
        }
        return null;
    }

    /**
     * Clean up all existing subscriptions that may be hanging around
     */
    public void cleanUpSubscriptions(){
        synchronized(this.liveQuerySubscriptions) {
            for(List<Subscription> subscriptions : this.liveQuerySubscriptions.values()){
                // Iterating over a copy lets each subscription be removed from the live list
                // without a ConcurrentModificationException; the emptied lists stay in the map
                // under their ids.
                List<Subscription> tempSubscriptions = new ArrayList<Subscription>();
                tempSubscriptions.addAll(subscriptions);
                for(Subscription subscription : tempSubscriptions){
                    subscription.unsubscribe();
                    subscriptions.remove(subscription);
                }
            }
        }

    }

    public void removeSubscription(String subscriptionId, Subscription subscription){
        synchronized(this.liveQuerySubscriptions) {
            List<Subscription> subscriptions = this.liveQuerySubscriptions.get(subscriptionId);

            if (subscriptions != null) {
                // Unsubscribe happens only when the id has a list; removal from that list uses
                // equals on the subscription.
                subscription.unsubscribe();
                subscriptions.remove(subscription);
            }
        }
    }

    protected static boolean compareParameters(Map<String, String> parametersToCompare, DatabaseRecord existingParameters){
        if ((parametersToCompare == null) && (existingParameters == null)){
            return true;
        }
        if ((parametersToCompare != null)&&(existingParameters != null))
        {
            // A match needs the same number of entries and, for each requested key, an equal
            // stored value; the first mismatch returns false at once.
            if (parametersToCompare.size() != existingParameters.size()){
                return false;
            }

            for(Object key : parametersToCompare.keySet()){
                Object value = parametersToCompare.get(key);
                Object existingValue = existingParameters.get(key);

                if ((value == null) && (existingValue == null)){
                    continue;
                }
                if (existingValue == null)
                {
                    return false;
                }
                if (existingValue != null) {
                    try {
                        // The incoming String is converted to the stored value's class before
                        // equals, so "5" against a stored Integer 5 becomes Integer 5 and matches.
                        // If conversion fails, the raw String is compared instead.
                        value = ConversionManager.getDefaultManager().convertObject(value, existingValue.getClass());
                    } catch (ConversionException e) {
                        // do nothing
                    }
                }
                if ((existingParameters.get(key) != null) && existingValue.equals(value)){
                    continue;
                }
                return false;
            }
            return true;
        }
        // Exactly one side being null counts as no match.
        return false;
    }

}
