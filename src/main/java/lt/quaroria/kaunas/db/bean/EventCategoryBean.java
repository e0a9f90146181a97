package lt.quaroria.kaunas.db.bean;

/**
 * Links one event id to one event category id.
 */
public class EventCategoryBean {

    private int eventId;
    private int categoryId;

    public EventCategoryBean(int eventId, int categoryId) {
        super();

        this.eventId = eventId;
        this.categoryId = categoryId;
    }

    /**
     * @return the eventId
     */
    public int getEventId() {
        return eventId;
    }

    /**
     * @return the categoryId
     */
    public int getCategoryId() {
        return categoryId;
    }

    @Override
    public String toString() {
        return this.getClass().getName() + "[eventId=" + eventId + ", categoryId=" + categoryId + "]";
    }

}
