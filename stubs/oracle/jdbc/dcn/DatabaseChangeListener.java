/*
 * Stand-in for the database's query change notification, which can't be had here: see
 * DatabaseChangeRegistration. Not part of the library's jar.
 */
package oracle.jdbc.dcn;

/**
 * Told of each change to the rows of a query registered on a DatabaseChangeRegistration.
 */
public interface DatabaseChangeListener {

    void onDatabaseChangeNotification(DatabaseChangeEvent event);
}
