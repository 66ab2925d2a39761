package oracle.toplink.dataservices.livedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.toplink.dataservices.DataServicePersistenceContext;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.sessions.AbstractRecord;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.queries.ObjectLevelReadQuery;

/**
 * This class represents the registered listener to a query.
 */
public abstract class QuerySubscription extends Subscription {
    /**
     * The query whose arguments, selection criteria and reference class drive parameter building
     * and conformance checks.
     */
    protected ObjectLevelReadQuery query;
    protected AbstractRecord parameters;

    public QuerySubscription(
            DataServicePersistenceContext context,
            ObjectLevelReadQuery query,
            Map<String, String> params) {

        super();
        this.context = context;
        this.query = query;
        // Runs after context and query are set, because buildQueryParameters reads both; moving it
        // above those assignments would fail on null fields.
        this.parameters = buildQueryParameters(params);
    }

    /**
     * QueryParameters as set into the object
     * @return The parameter set built when the subscription was created
     */
    @Override
    public AbstractRecord getParameters() {
        return this.parameters;
    }

    /**
     * Using the name of the query as the ID
     * @return Query name
     */
    @Override
    public String getSubscriptionId() {
        return this.query.getName();
    }

    /**
     * Build up the querys parameters from a list of name values.
     * For each name in the subscription it extracts the values from the calling services query
     * parameters.
     *
     * @param params String name/value pair of parameters passed in
     * @return AbstractRecord fully built parameters for the query
     */
    protected AbstractRecord buildQueryParameters(Map<String, String> params) {
        // Arguments and argument types are read by the same index i, so the query's two lists must
        // have equal length and matching order.
        AbstractSession session = (AbstractSession)this.context.getJpaSession();

        List<Object> queryParameters = new ArrayList<Object>();
        for (int i = 0; i < this.query.getArguments().size(); i++) {
            String argumentName = this.query.getArguments().get(i);
            Class type = this.query.getArgumentTypes().get(i);
            // A missing name leaves a null in its slot, so the row keeps one position per query
            // argument.
            Object parameter = params.get(argumentName);
            if (type != null) {
                if(parameter != null) {
                    // Only a present value with a declared type is converted; conversion errors
                    // from the platform's manager propagate to the caller.
                    parameter = session.getPlatform().getConversionManager().convertObject(parameter, type);
                }
            }
            queryParameters.add(parameter);
        }

        return this.query.rowFromArguments(queryParameters, session);
    }

    /**
     * Returns null for a null object or one with no descriptor in the session, otherwise the
     * primary key built by the descriptor.
     */
    protected Object extractPrimaryKeyFromObject(Object object){
        if (object == null){
            return null;
        }
        AbstractSession session = (AbstractSession)this.context.getJpaSession();
        ClassDescriptor descriptor = session.getDescriptor(object);
        if(descriptor == null) {
            return null;
        }
        return descriptor.getObjectBuilder().extractPrimaryKeyFromObject(object, session);
    }

}
