package lt.quaroria.kaunas.db.bean;

/**
 * Video URL of an object in one language.
 */
public class RecordsVideoBean {

    private int id;
    private int objectId;
    private String url;
    private String language;

    public RecordsVideoBean(int id, int objectId, String url, String language) {
        super();

        this.id = id;
        this.objectId = objectId;
        this.url = url;
        this.language = language;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @return the objectId
     */
    public int getObjectId() {
        return objectId;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the language
     */
    public String getLanguage() {
        return language;
    }

    @Override
    public String toString() {
        return this.getClass().getName() + "[id=" + id + ", objectId=" + objectId + ", url=" + url + ", language=" + language + "]";
    }

}
