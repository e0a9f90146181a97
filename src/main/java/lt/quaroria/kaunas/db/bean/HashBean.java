package lt.quaroria.kaunas.db.bean;

/**
 * Stored hash of one data table, keyed by the table name.
 */
public class HashBean {

    private String title;
    private String hash;

    public HashBean(String title, String hash) {
        super();

        this.title = title;
        this.hash = hash;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the hash
     */
    public String getHash() {
        return hash;
    }

    @Override
    public String toString() {
        return this.getClass().getName() + "[title=" + title + ", hash=" + hash + "]";
    }

}
