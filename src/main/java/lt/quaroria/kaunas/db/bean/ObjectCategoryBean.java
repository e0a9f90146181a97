/*
 * Holds one pairing of an object id with a category id as a mutable value, with getters, setters
 * and a text form for logging.
 */
package lt.quaroria.kaunas.db.bean;

public class ObjectCategoryBean {

    private int objectId;
    private int categoryId;

    /**
     * Stores both ids exactly as given, with no range check, so zero or negative ids are kept.
     */
    public ObjectCategoryBean(int objectId, int categoryId) {
        super();

        this.objectId = objectId;
        this.categoryId = categoryId;
    }

    /**
     * @return the objectId
     */
    public int getObjectId() {
        return objectId;
    }

    /**
     * @param objectId
     *            the objectId to set
     */
    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    /**
     * @return the categoryId
     */
    public int getCategoryId() {
        return categoryId;
    }

    /**
     * @param categoryId
     *            the categoryId to set
     */
    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    @Override
    public String toString() {
        // The prefix uses the runtime class's fully qualified name, so a subclass prints its own
        // name instead of a fixed label.
        return this.getClass().getName() + "[objectId=" + objectId + ", categoryId=" + categoryId + "]";
    }

}
