package lt.quaroria.kaunas.db.bean;

/**
 * One object that the user marked as a favourite.
 */
public class UserFavoritesBean {

    private int id;
    private int objectId;

    public UserFavoritesBean(int id, int objectId) {
        super();

        this.id = id;
        this.objectId = objectId;
    }

    @Override
    public String toString() {
        return this.getClass().getName() + "[id=" + id + ", objectId=" + objectId + "]";
    }

}
