package oracle.toplink.dataservices.livedata;

import java.util.ArrayList;
import java.util.List;

import oracle.toplink.dataservices.DataServicePersistenceContext;

/**
 * A live subscription: hands each change it is told of to every receiver added to it.
 */
public abstract class Subscription {

    protected DataServicePersistenceContext context;
    /**
     * Receivers are told in the order they were added. A receiver added twice is told twice.
     */
    protected List<ClientNotifier> clientNotifiers = new ArrayList<>();

    /**
     * @return the parameters the subscription was made with
     */
    public abstract Object getParameters();

    public abstract String getSubscriptionId();

    /**
     * Stop receiving changes.
     */
    public abstract void unsubscribe();

    /**
     * Add a receiver of this subscription's changes.
     */
    public void addClientNotifier(ClientNotifier clientNotifier) {
        this.clientNotifiers.add(clientNotifier);
    }

    /**
     * A receiver that throws stops the loop, so the receivers after it are not told of that
     * change.
     */
    public void newObject(Object object) {
        for (ClientNotifier clientNotifier : this.clientNotifiers) {
            clientNotifier.newObject(object);
        }
    }

    public void updatedObject(Object object) {
        for (ClientNotifier clientNotifier : this.clientNotifiers) {
            clientNotifier.updatedObject(object);
        }
    }

    public void removedObject(String entityName, Object primaryKey) {
        for (ClientNotifier clientNotifier : this.clientNotifiers) {
            clientNotifier.removedObject(entityName, primaryKey);
        }
    }
}
