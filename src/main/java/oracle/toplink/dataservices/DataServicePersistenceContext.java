package oracle.toplink.dataservices;

import java.net.URI;

import org.eclipse.persistence.internal.jpa.EntityManagerFactoryImpl;
import org.eclipse.persistence.jpa.rs.PersistenceContext;
import org.eclipse.persistence.sessions.DatabaseSession;

/**
 * The data service's persistence context: a JPA-RS persistence context over one persistence unit,
 * giving the subscriptions its server session.
 */
public class DataServicePersistenceContext extends PersistenceContext {

    /**
     * The name is the persistence unit's name; the tests and the example pass "livedata" here and
     * to Persistence.createEntityManagerFactory.
     */
    public DataServicePersistenceContext(String emfName, EntityManagerFactoryImpl emf, URI defaultURI) {
        super(emfName, emf, defaultURI);
    }

    /**
     * @return the server session of the persistence unit
     */
    public DatabaseSession getJpaSession() {
        // Subscriptions reach the session through this; for example, the QCN listener opens its
        // registration's connection from this session's login.
        return getServerSession();
    }
}
