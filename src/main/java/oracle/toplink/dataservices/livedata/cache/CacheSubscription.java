/*
 * Turns entity change events on a named read query's reference class into notifications, using the
 * query's selection criteria and parameters to decide whether a changed object enters, stays in or
 * leaves the result. The constructor registers a CacheSubscriptionListener with that class
 * descriptor's event manager, and unsubscribe removes it again. Delete events are forwarded only
 * after setSendDeletes(true).
 */
package oracle.toplink.dataservices.livedata.cache;

import java.util.Map;

import oracle.toplink.dataservices.DataServicePersistenceContext;
import oracle.toplink.dataservices.livedata.QuerySubscription;
import oracle.toplink.dataservices.utils.DataServiceLogger;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.queries.InMemoryQueryIndirectionPolicy;
import org.eclipse.persistence.queries.ObjectLevelReadQuery;
import org.eclipse.persistence.sessions.DatabaseSession;

public class CacheSubscription extends QuerySubscription {

    protected CacheSubscriptionListener listener;
    protected boolean sendDeletes = false;

    public CacheSubscription(DataServicePersistenceContext context, ObjectLevelReadQuery query, Map<String, String> params){
        super(context, query, params);
        DatabaseSession session = context.getJpaSession();
        ClassDescriptor descriptor = session.getDescriptor(query.getReferenceClass());

        this.listener = new CacheSubscriptionListener(this);
        // The listener is added after the superclass constructor has built the parameters, which
        // the conformance checks below read.
        descriptor.getEventManager().addListener(this.listener);

    }
    /**
     * Process an update or insert event for the object
     * @param object the updated object
     * @param oldObject the object as it before it was updated
     */
    void processUpdateOrInsert(Object object, Object oldObject) {
        DataServiceLogger.finest("cache_subscription_processing_insert_update", new Object[]{object, oldObject});
        boolean doesNewObjectConform = false;
        boolean doesOldObjectConform = false;
        AbstractSession session = (AbstractSession)context.getJpaSession();

        // Conformance is checked in memory against the built parameters, and the indirection
        // policy makes any exception count as not conforming. Without selection criteria every
        // object conforms, and the old object conforms whenever it exists.
        if (this.query.getSelectionCriteria() != null){
            doesNewObjectConform = query.getSelectionCriteria().doesConform(object, session, parameters, InMemoryQueryIndirectionPolicy.SHOULD_IGNORE_EXCEPTION_RETURN_NOT_CONFORMED);
            if(oldObject != null){
                doesOldObjectConform = query.getSelectionCriteria().doesConform(oldObject, session, parameters, InMemoryQueryIndirectionPolicy.SHOULD_IGNORE_EXCEPTION_RETURN_NOT_CONFORMED);
            }
        } else {
            doesNewObjectConform = true;
            doesOldObjectConform = oldObject != null;
        }

        // A conforming new object with no old state goes to newObject. An object that stopped
        // conforming is removed by alias and the old object's primary key. A conforming object
        // with old state is an update, and when neither conforms nothing is sent. For example,
        // with criteria salary > 1000, old 1500 and new 800, the new object fails and the old
        // passes, so a removal is sent.
        if (doesNewObjectConform && (oldObject == null)) {
            super.newObject(object);
        }  else if (!doesNewObjectConform && doesOldObjectConform) {
            super.removedObject(session.getDescriptor(query.getReferenceClass()).getAlias(), this.extractPrimaryKeyFromObject(oldObject));
        } else if (doesNewObjectConform) {
            super.updatedObject(object);
        }
    }

    /**
     * A delete event occured.  If we are tracking deletes for this subscription then
     * delete this object
     * @param object the deleted object
     */
    void processDelete(Object object) {
        // Deletes are ignored unless setSendDeletes(true) was called; the field starts as false.
        if (this.sendDeletes){
            DataServiceLogger.finest("cache_subscription_processing_delete", new Object[]{object});
            if (this.query.getSelectionCriteria() != null){
                AbstractSession session = (AbstractSession)this.context.getJpaSession();
                // Only deleted objects that match the query under the stored parameters are
                // announced as removed.
                if (query.getSelectionCriteria().doesConform(object, session, parameters, InMemoryQueryIndirectionPolicy.SHOULD_IGNORE_EXCEPTION_RETURN_NOT_CONFORMED)){
                    super.removedObject(session.getDescriptor(query.getReferenceClass()).getAlias(), this.extractPrimaryKeyFromObject(object));
                }
            } else {
                super.removedObject(this.context.getJpaSession().getDescriptor(this.query.getReferenceClass()).getAlias(), this.extractPrimaryKeyFromObject(object));
            }
        }
    }

    public boolean shouldSendDeletes(){
        return this.sendDeletes;
    }

    public void setSendDeletes(boolean sendDeletes){
        this.sendDeletes = sendDeletes;
    }

    @Override
    public void unsubscribe(){
        DatabaseSession session = context.getJpaSession();
        ClassDescriptor descriptor = session.getDescriptor(query.getReferenceClass());
        // Removes the same listener instance the constructor added to this descriptor's event
        // manager.
        descriptor.getEventManager().removeListener(listener);
    }
}
