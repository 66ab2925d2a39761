package oracle.toplink.dataservices.livedata.cache;

import org.eclipse.persistence.descriptors.DescriptorEvent;
import org.eclipse.persistence.descriptors.DescriptorEventAdapter;

/**
 * Hands the descriptor's insert, update and delete events to one cache subscription.
 */
public class CacheSubscriptionListener extends DescriptorEventAdapter {

    /**
     * Each listener serves exactly one subscription, so each cache subscription needs a listener
     * of its own.
     */
    protected CacheSubscription subscription;

    public CacheSubscriptionListener(CacheSubscription subscription) {
        this.subscription = subscription;
    }

    @Override
    public void postInsert(DescriptorEvent event) {
        // An inserted object has no earlier state, so null is passed as the original.
        this.subscription.processUpdateOrInsert(event.getObject(), null);
    }

    /**
     * The original object is the one in the shared cache, which still holds the values from
     * before the update.
     */
    @Override
    public void postUpdate(DescriptorEvent event) {
        this.subscription.processUpdateOrInsert(event.getObject(), event.getOriginalObject());
    }

    @Override
    public void postDelete(DescriptorEvent event) {
        // A delete passes only the object. The subscription decides whether receivers hear of it.
        this.subscription.processDelete(event.getObject());
    }
}
