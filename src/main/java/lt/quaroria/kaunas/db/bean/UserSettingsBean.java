package lt.quaroria.kaunas.db.bean;

/**
 * One user setting stored as a key and a value.
 */
public class UserSettingsBean {

    private String key;
    private String value;

    public UserSettingsBean(String key, String value) {
        super();

        this.key = key;
        this.value = value;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return this.getClass().getName() + "[key=" + key + ", value=" + value + "]";
    }

}
