package lt.quaroria.kaunas.db.bean;

/**
 * Audio guide file of an object in one language.
 */
public class RecordsAudioBean {

    private int id;
    private int objectId;
    private String fileName;
    private String language;

    public RecordsAudioBean(int id, int objectId, String fileName, String language) {
        super();

        this.id = id;
        this.objectId = objectId;
        this.fileName = fileName;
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
     * @return the fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return the language
     */
    public String getLanguage() {
        return language;
    }

    @Override
    public String toString() {
        return this.getClass().getName() + "[id=" + id + ", objectId=" + objectId + ", fileName=" + fileName + ", language=" + language + "]";
    }

}
