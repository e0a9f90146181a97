package lt.quaroria.kaunas.db.bean;

/**
 * One photo of an object, category, event or text; its file is the id plus the extension.
 */
public class ObjectPhotoBean {

    private int id;
    private int objectId;
    private String objectType;
    private int order;
    private String extension;
    private String date;

    public ObjectPhotoBean(int id, int objectId, String objectType, int order, String extension, String date) {
        super();

        this.id = id;
        this.objectId = objectId;
        this.objectType = objectType;
        this.order = order;
        this.extension = extension;
        this.date = date;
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
     * @return the objectType
     */
    public String getObjectType() {
        return objectType;
    }

    /**
     * @return the order
     */
    public int getOrder() {
        return order;
    }

    /**
     * @return the extension
     */
    public String getExtension() {
        return extension;
    }

    /**
     * @return the date
     */
    public String getDate() {
        return date;
    }

    @Override
    public String toString() {
        return this.getClass().getName() + "[id=" + id + ", objectId=" + objectId + ", objectType=" + objectType + ", order=" + order + ", extension=" + extension + ", date=" + date + "]";
    }

}
