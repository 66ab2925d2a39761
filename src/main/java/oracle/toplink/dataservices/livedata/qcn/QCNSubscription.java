package oracle.toplink.dataservices.livedata.qcn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.jdbc.dcn.DatabaseChangeRegistration;
import oracle.toplink.dataservices.DataServicePersistenceContext;
import oracle.toplink.dataservices.livedata.QuerySubscription;
import oracle.toplink.dataservices.qcn.DataServiceChangeNotificationListener;
import oracle.toplink.dataservices.utils.DataServiceLogger;

import org.eclipse.persistence.descriptors.CacheIndex;
import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.expressions.Expression;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.internal.helper.DatabaseField;
import org.eclipse.persistence.internal.identitymaps.CacheId;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.queries.InMemoryQueryIndirectionPolicy;
import org.eclipse.persistence.queries.ObjectLevelReadQuery;
import org.eclipse.persistence.queries.ReadObjectQuery;

/**
 * Tracks a query through database change notifications, turning row-level events into new, updated
 * or removed objects.
 */
public class QCNSubscription extends QuerySubscription {

    protected DataServiceChangeNotificationListener databaseEventListener = null;
    protected DatabaseChangeRegistration databaseChangeRegistration = null;
    protected boolean ignoreOwnTransactions = true;

    public QCNSubscription(DataServicePersistenceContext context, ObjectLevelReadQuery query, Map<String, String> params){
        super(context, query, params);
        // Gives each instance its own fresh notifier list.
        this.clientNotifiers = new ArrayList<>();
    }

    public DataServiceChangeNotificationListener getDatabaseEventListener() {
        return databaseEventListener;
    }

    public boolean isIgnoreOwnTransactions() {
        return ignoreOwnTransactions;
    }

    public void setDatabaseEventListener(DataServiceChangeNotificationListener databaseEventListener) {
        this.databaseEventListener = databaseEventListener;
    }

    public void setIgnoreOwnTransactions(boolean ignoreOwnTransactions) {
        this.ignoreOwnTransactions = ignoreOwnTransactions;
    }

    /**
     * Simply forward the DCN event
     * @param queryName
     * @param entityName
     * @param transactionId
     * @param rowId
     */
    public void newObject(String queryName, String entityName, String transactionId, String rowId){
        Object updatedObject = this.retrieveChangedObject(entityName, transactionId, rowId);
        if (updatedObject != null){
            this.newObject(updatedObject);
        }
    }

    /**
     * Simply forward the DCN event
     * @param queryName
     * @param entityName
     * @param transactionId
     * @param rowId
     */
    public void removedObject(String queryName, String entityName, String transactionId, String rowId){
        // Looks up the cached object by rowid, because the row is already deleted and cannot be
        // read back.
        AbstractSession session = (AbstractSession)context.getJpaSession();
        ClassDescriptor descriptor = session.getDescriptorForAlias(entityName);
        CacheKey key = this.getCacheKeyForObjectForRowId(rowId, descriptor, session);
        Object updatedObject = null;
        if (key != null){
            // A cache entry written by the same transaction as the event is skipped; unlike
            // retrieveChangedObject this ignores the ignoreOwnTransactions flag.
            if ((key.getTransactionId() == null) || !key.getTransactionId().equals(transactionId)){
                updatedObject = key.getObject();
            } else {
                return;
            }
        }

        // When no cache entry is found, updatedObject is null and the primary key passed on is
        // null.
        this.removedObject(entityName, this.extractPrimaryKeyFromObject(updatedObject));
    }

    /**
     * Forward the DCN event as an update if the changed object still conforms
     * to the query, otherwise as a removal
     * @param queryName
     * @param entityName
     * @param transactionId
     * @param rowId
     */
    public void updatedObject(String queryName, String entityName, String transactionId, String rowId){
        Object updatedObject = this.retrieveChangedObject(entityName, transactionId, rowId);
        if (updatedObject != null){
            boolean doesNewObjectConform = true;

            if (this.query.getSelectionCriteria() != null){
                AbstractSession session = (AbstractSession)context.getJpaSession();
                // Conformance is checked only against the current object, so an update that moves
                // a row into the result set is still sent as an update.
                doesNewObjectConform = query.getSelectionCriteria().doesConform(updatedObject, session, parameters, InMemoryQueryIndirectionPolicy.SHOULD_IGNORE_EXCEPTION_RETURN_NOT_CONFORMED);
            }
            if (doesNewObjectConform) {
                this.updatedObject(updatedObject);
            } else {
                this.removedObject(entityName, this.extractPrimaryKeyFromObject(updatedObject));
            }
        }
    }

    /**
     * retrieveChangedObject is called from the context of a DCN event
     * The entityName and rowId describe the changed object.  The entityName
     * is the "alias" of the changed object.
     *
     * Changes made by the cached object's own transaction are skipped
     * unless ignoreOwnTransactions is false.
     *
     * @param entityName
     * @param transactionId
     * @param rowId
     *
     * @return modified object to send across the wire
     */
    public Object retrieveChangedObject(String entityName, String transactionId, String rowId){
        DataServiceLogger.finest("qcn_retrieved_changed", new Object[]{entityName, transactionId, rowId});
        AbstractSession session = (AbstractSession)context.getJpaSession();
        ClassDescriptor descriptor = session.getDescriptorForAlias(entityName);
        CacheKey key = this.getCacheKeyForObjectForRowId(rowId, descriptor, session);
        Object updatedObject = null;
        // The row is re-read unless own-transaction filtering is on and the cached entry carries
        // this event's transaction id.
        if (!this.ignoreOwnTransactions || (key == null) || (key.getTransactionId() == null) || !key.getTransactionId().equals(transactionId)){
            // add the rowId expression into the query to read the right object,
            // since the query is assumed to return the rowId
            ExpressionBuilder builder = new ExpressionBuilder();
            Expression expression = builder.getField(DataServiceChangeNotificationListener.ROWID).equal(rowId);
            ReadObjectQuery query=new ReadObjectQuery(descriptor.getJavaClass(),expression);
            // Forces the read to overwrite the cached copy, so the forwarded object reflects the
            // database change and not stale cache state.
            query.refreshIdentityMapResult();
            updatedObject = session.executeQuery(query);
        }

        return updatedObject;
    }

    /**
     * Using an index definition on the rowid column, quickly find out what object is represented
     * by this rowID
     * @param rowId RowId column representing the object
     * @param descriptor for the class represented by the rowId
     * @param session
     * @return the cache key of the object for this rowId
     */
    protected CacheKey getCacheKeyForObjectForRowId(String rowId, ClassDescriptor descriptor, AbstractSession session) {
        // Assumes the descriptor's cache policy has an index on the rowid field; the lookup
        // depends on that index.
        List<DatabaseField> fields = new ArrayList<DatabaseField>();
        fields.add(new DatabaseField(DataServiceChangeNotificationListener.ROWID));
        CacheIndex index = descriptor.getCachePolicy().getCacheIndex(fields);
        CacheId id = new CacheId(new Object[]{rowId});
        return session.getIdentityMapAccessorInstance().getIdentityMapManager().getCacheKeyByIndex(index, id, true, descriptor);
    }


    @Override
    public void unsubscribe(){
        // Both the listener and the registration must already be set, as the provider does;
        // otherwise this throws NullPointerException.
        this.databaseEventListener.unregister(context.getJpaSession());
        DataServiceChangeNotificationListener.removeDatabaseChangeRegistration(this.databaseChangeRegistration, context.getJpaSession());
    }

    public DatabaseChangeRegistration getDatabaseChangeRegistration() {
        return databaseChangeRegistration;
    }

    public void setDatabaseChangeRegistration(DatabaseChangeRegistration databaseChangeRegistration) {
        this.databaseChangeRegistration = databaseChangeRegistration;
    }
}
