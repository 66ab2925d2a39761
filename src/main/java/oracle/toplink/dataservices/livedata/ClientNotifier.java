package oracle.toplink.dataservices.livedata;

/**
 * Receives the changes that concern a subscription's query. A caller of this library implements it
 * and adds it to the subscription.
 */
public interface ClientNotifier {

    /**
     * An object that has come into the query's result.
     */
    void newObject(Object object);

    /**
     * An object of the query's result that has changed.
     */
    void updatedObject(Object object);

    /**
     * An object that has left the query's result.
     * @param entityName the alias of the object's entity
     * @param primaryKey the primary key of the object
     */
    void removedObject(String entityName, Object primaryKey);
}
