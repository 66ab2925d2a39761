package oracle.toplink.dataservices.qcn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.jdbc.dcn.DatabaseChangeEvent;
import oracle.jdbc.dcn.DatabaseChangeListener;
import oracle.jdbc.dcn.DatabaseChangeRegistration;
import oracle.toplink.dataservices.livedata.qcn.QCNSubscription;

import org.eclipse.persistence.descriptors.CacheIndex;
import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.databaseaccess.DatabaseCall;
import org.eclipse.persistence.internal.helper.DatabaseField;
import org.eclipse.persistence.internal.sessions.AbstractRecord;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.queries.ObjectLevelReadQuery;
import org.eclipse.persistence.sessions.DatabaseSession;

/**
 * Registers a query for the database's change notification, and hands each change to its table on
 * to a QCN subscription, by rowid.
 */
public class DataServiceChangeNotificationListener implements DatabaseChangeListener {

    /**
     * The rowid column that the query returns and the objects are found by.
     */
    public static final String ROWID = "ROWID";

    protected ObjectLevelReadQuery query;
    protected DatabaseChangeRegistration registration;
    protected String queryName;
    protected QCNSubscription subscription;

    public DataServiceChangeNotificationListener(ObjectLevelReadQuery query) {
        this.query = query;
    }

    /**
     * Give the query's descriptor a cache index on the rowid, so that the objects read are found by
     * it. The database fills the rowid, so the index is made when an object is read, not when it is
     * inserted or updated.
     */
    public void initialize(AbstractSession session) {
        // The index goes on the descriptor of the query's reference class, which the session
        // shares, so every query on that entity sees it.
        ClassDescriptor descriptor = session.getDescriptor(this.query.getReferenceClass());
        List<DatabaseField> fields = new ArrayList<DatabaseField>();
        fields.add(new DatabaseField(ROWID));
        // The index is added only when none exists on the rowid field yet, so a second
        // subscription on the same entity reuses it.
        if (descriptor.getCachePolicy().getCacheIndex(fields) == null) {
            CacheIndex index = new CacheIndex(fields);
            index.setIsInsertable(false);
            index.setIsUpdateable(false);
            descriptor.getCachePolicy().addCacheIndex(index);
        }
    }

    /**
     * @return a registration on a new connection from the session's login
     */
    public static DatabaseChangeRegistration createDatabaseChangeRegistration(DatabaseSession session) {
        // The connection is opened from the login, not borrowed from the session's pool, so the
        // registration owns it.
        Connection connection = (Connection)session.getLogin().connectToDatasource(null, session);
        return new DatabaseChangeRegistration(connection);
    }

    /**
     * Register the query's SQL, with its arguments bound to the subscription's parameters, and
     * listen for the changes to its table.
     */
    public void registerQuery(DatabaseSession session, String queryName, Map<String, String> parameters, DatabaseChangeRegistration registration, QCNSubscription subscription) {
        AbstractSession abstractSession = (AbstractSession)session;
        AbstractRecord translationRow = subscription.getParameters();
        // prepareCall builds the call for these arguments. The clone is bound and translated, so
        // the query's own call is left unchanged for later runs.
        this.query.prepareCall(session, translationRow);
        DatabaseCall call = (DatabaseCall)this.query.getCall().clone();
        // With binding, the SQL keeps ? markers and the values come as a list, which is the form
        // registerQuery takes.
        call.setUsesBinding(true);
        call.translate(translationRow, null, abstractSession);
        try {
            registration.registerQuery(call.getSQLString(), call.getParameters());
        } catch (SQLException e) {
            // On failure the listener's fields stay unset and it is never added to the
            // registration.
            throw new RuntimeException(e);
        }
        this.registration = registration;
        this.queryName = queryName;
        this.subscription = subscription;
        registration.addListener(this);
    }

    @Override
    public void onDatabaseChangeNotification(DatabaseChangeEvent event) {
        ClassDescriptor descriptor = this.query.getDescriptor();
        // One registration can carry changes to several tables, so events for another table are
        // dropped. Table names are compared ignoring case.
        if (!descriptor.getTableName().equalsIgnoreCase(event.getTableName())) {
            return;
        }
        String entityName = descriptor.getAlias();
        // Any other operation is ignored. Each case passes the row id of the change on, not a
        // primary key.
        switch (event.getOperation()) {
            case INSERT:
                this.subscription.newObject(this.queryName, entityName, event.getTransactionId(), event.getRowId());
                break;
            case UPDATE:
                this.subscription.updatedObject(this.queryName, entityName, event.getTransactionId(), event.getRowId());
                break;
            case DELETE:
                this.subscription.removedObject(this.queryName, entityName, event.getTransactionId(), event.getRowId());
                break;
        }
    }

    /**
     * Stop listening to the registration.
     */
    public void unregister(DatabaseSession session) {
        // This only detaches the listener. The registration stays open until
        // removeDatabaseChangeRegistration closes it.
        this.registration.removeListener(this);
    }

    public static void removeDatabaseChangeRegistration(DatabaseChangeRegistration registration, DatabaseSession session) {
        try {
            // A failure to close is rethrown unchecked.
            registration.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
