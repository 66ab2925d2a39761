package oracle.toplink.dataservices.livedata;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * A bid in an auction: the entity the tests and the example subscribe to. Its ROWID column is
 * filled by the database and mapped read-only, as QCN subscriptions read objects back by it.
 */
@Entity
@NamedQueries({
    // The auction parameter arrives as the string "7" in requests, and the factory converts it.
    @NamedQuery(name = "Bid.forAuction", query = "SELECT b FROM Bid b WHERE b.auction = :auction"),
    @NamedQuery(name = "Bid.deleteAll", query = "DELETE FROM Bid b")
})
public class Bid {

    @Id
    protected long id;
    protected int auction;
    protected int amount;
    // The default gives every row a ROWID even when plain JDBC inserts it without naming the
    // column, as the tests do.
    @Column(name = "ROWID", insertable = false, updatable = false, columnDefinition = "VARCHAR(36) DEFAULT RANDOM_UUID()")
    protected String rowId;

    public Bid() {
    }

    public Bid(long id, int auction, int amount) {
        this.id = id;
        this.auction = auction;
        this.amount = amount;
    }

    public void setAuction(int auction) {
        this.auction = auction;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    @Override
    public String toString() {
        // The tests compare this text exactly, so a change here changes every expected string.
        return "Bid " + this.id + " auction " + this.auction + " amount " + this.amount;
    }
}
