/*
 * Stand-in for the database's query change notification, which can't be had here: see
 * DatabaseChangeRegistration. Not part of the library's jar.
 */
package oracle.jdbc.dcn;

/**
 * One changed row of a registered query's result.
 */
public class DatabaseChangeEvent {

    public enum Operation { INSERT, UPDATE, DELETE }

    protected String tableName;
    protected Operation operation;
    protected String rowId;
    protected String transactionId;

    public DatabaseChangeEvent(String tableName, Operation operation, String rowId, String transactionId) {
        this.tableName = tableName;
        this.operation = operation;
        this.rowId = rowId;
        this.transactionId = transactionId;
    }

    public String getTableName() {
        return this.tableName;
    }

    public Operation getOperation() {
        return this.operation;
    }

    public String getRowId() {
        return this.rowId;
    }

    /**
     * @return the id of the transaction that made the change, or null where it is not known
     */
    public String getTransactionId() {
        return this.transactionId;
    }
}
