/*
 * Stand-in for the database's query change notification, which can't be had here. It works over
 * any JDBC connection: each registered query is run again about every 100 ms on the
 * registration's own connection, and its rows are compared by their ROWID column. Not part of the
 * library's jar.
 */
package oracle.jdbc.dcn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Watches the results of the queries registered on it and tells its listeners of each row that
 * is inserted into, updated in or deleted from them.
 */
public class DatabaseChangeRegistration {

    public static final String ROWID = "ROWID";
    public static final long POLL_MILLIS = 100;

    protected Connection connection;
    protected List<DatabaseChangeListener> listeners = new CopyOnWriteArrayList<>();
    protected List<RegisteredQuery> queries = new CopyOnWriteArrayList<>();
    protected ScheduledExecutorService poller;

    /**
     * @param connection a connection of the registration's own, closed with it
     */
    public DatabaseChangeRegistration(Connection connection) {
        // This stub builds a registration over any connection, unlike Oracle's driver, where
        // OracleConnection.registerDatabaseChangeNotification creates it.
        this.connection = connection;
        this.poller = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "database-change-registration");
            thread.setDaemon(true);
            return thread;
        });
        // This stub re-reads each query every 100 ms over its own connection. Oracle's
        // notifications are sent by the database server instead.
        this.poller.scheduleWithFixedDelay(this::poll, POLL_MILLIS, POLL_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the query once and watches its result from then on. The query must return a ROWID
     * column.
     * @param sql the query, with a ? for each value
     * @param values the values bound to the query
     */
    public void registerQuery(String sql, List<Object> values) throws SQLException {
        RegisteredQuery query = new RegisteredQuery(sql, values);
        query.rows = query.read();
        this.queries.add(query);
    }

    public void addListener(DatabaseChangeListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(DatabaseChangeListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Stops watching and closes the registration's connection.
     */
    public void close() throws SQLException {
        this.poller.shutdown();
        try {
            this.poller.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        this.connection.close();
    }

    protected void poll() {
        for (RegisteredQuery query : this.queries) {
            try {
                query.compare();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    protected void fireChange(String tableName, DatabaseChangeEvent.Operation operation, String rowId) {
        DatabaseChangeEvent event = new DatabaseChangeEvent(tableName, operation, rowId, null);
        for (DatabaseChangeListener listener : this.listeners) {
            listener.onDatabaseChangeNotification(event);
        }
    }

    /**
     * A registered query and its rows, by rowid, as last read.
     */
    protected class RegisteredQuery {
        protected String sql;
        protected List<Object> values;
        protected String tableName;
        protected Map<String, List<Object>> rows;

        protected RegisteredQuery(String sql, List<Object> values) {
            this.sql = sql;
            this.values = values;
        }

        protected Map<String, List<Object>> read() throws SQLException {
            Map<String, List<Object>> result = new HashMap<>();
            try (PreparedStatement statement = connection.prepareStatement(this.sql)) {
                for (int i = 0; i < this.values.size(); i++) {
                    statement.setObject(i + 1, this.values.get(i));
                }
                try (ResultSet resultSet = statement.executeQuery()) {
                    ResultSetMetaData metaData = resultSet.getMetaData();
                    int rowIdColumn = resultSet.findColumn(ROWID);
                    this.tableName = metaData.getTableName(rowIdColumn);
                    while (resultSet.next()) {
                        List<Object> row = new ArrayList<>();
                        for (int column = 1; column <= metaData.getColumnCount(); column++) {
                            row.add(resultSet.getObject(column));
                        }
                        result.put(resultSet.getString(rowIdColumn), row);
                    }
                }
            }
            return result;
        }

        protected void compare() throws SQLException {
            Map<String, List<Object>> current = read();
            for (Map.Entry<String, List<Object>> row : current.entrySet()) {
                List<Object> before = this.rows.get(row.getKey());
                if (before == null) {
                    fireChange(this.tableName, DatabaseChangeEvent.Operation.INSERT, row.getKey());
                } else if (!Objects.equals(before, row.getValue())) {
                    fireChange(this.tableName, DatabaseChangeEvent.Operation.UPDATE, row.getKey());
                }
            }
            for (String rowId : this.rows.keySet()) {
                if (!current.containsKey(rowId)) {
                    fireChange(this.tableName, exists(rowId) ? DatabaseChangeEvent.Operation.UPDATE : DatabaseChangeEvent.Operation.DELETE, rowId);
                }
            }
            this.rows = current;
        }

        protected boolean exists(String rowId) throws SQLException {
            try (PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM " + this.tableName + " WHERE " + ROWID + " = ?")) {
                statement.setString(1, rowId);
                try (ResultSet resultSet = statement.executeQuery()) {
                    return resultSet.next();
                }
            }
        }
    }
}
