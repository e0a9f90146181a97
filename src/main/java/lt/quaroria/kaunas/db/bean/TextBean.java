package lt.quaroria.kaunas.db.bean;

import lt.quaroria.kaunas.common.TheGlobals;

/**
 * Text row with an id, a String key, lt/en title and body, and an order value. Nothing is
 * validated, and nulls are kept as passed.
 */
public class TextBean {

    private int id;
    private String key = null;
    private String titleLt = null;
    private String titleEn = null;
    private String textLt = null;
    private String textEn = null;
    /**
     * Stored as given. Nothing in this class sorts by it or rejects duplicates or negatives.
     */
    private int order;

    /**
     * @param id
     * @param key
     * @param titleLt
     * @param titleEn
     * @param textLt
     * @param textEn
     * @param order
     */
    public TextBean(int id, String key, String titleLt, String titleEn, String textLt, String textEn, int order) {
        super();

        this.id = id;
        // The key is kept exactly as passed, null or empty included. Its uniqueness is not checked
        // here.
        this.key = key;
        this.titleLt = titleLt;
        this.titleEn = titleEn;
        this.textLt = textLt;
        this.textEn = textEn;
        this.order = order;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @param key
     *            the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        String result = null;
        // Picks the title for the global language at call time. An unhandled constant yields null,
        // and a null language throws NullPointerException.
        switch (TheGlobals.language) {
        case lt: {
            result = getTitleLt();
            break;
        }
        case en: {
            result = getTitleEn();
            break;
        }
        }
        return result;
    }

    /**
     * @return the titleLt
     */
    public String getTitleLt() {
        return titleLt;
    }

    /**
     * @param titleLt
     *            the titleLt to set
     */
    public void setTitleLt(String titleLt) {
        this.titleLt = titleLt;
    }

    /**
     * @return the titleEn
     */
    public String getTitleEn() {
        return titleEn;
    }

    /**
     * @param titleEn
     *            the titleEn to set
     */
    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    /**
     * @return the text
     */
    public String getText() {
        String result = null;
        // Same rule as getTitle. If the language changes between two calls, a title and text read
        // separately can come from different languages.
        switch (TheGlobals.language) {
        case lt: {
            result = getTextLt();
            break;
        }
        case en: {
            result = getTextEn();
            break;
        }
        }
        return result;
    }

    /**
     * @return the textLt
     */
    public String getTextLt() {
        return textLt;
    }

    /**
     * @param textLt
     *            the textLt to set
     */
    public void setTextLt(String textLt) {
        this.textLt = textLt;
    }

    /**
     * @return the textEn
     */
    public String getTextEn() {
        return textEn;
    }

    /**
     * @param textEn
     *            the textEn to set
     */
    public void setTextEn(String textEn) {
        this.textEn = textEn;
    }

    /**
     * @return the order
     */
    public int getOrder() {
        return order;
    }

    /**
     * @param order
     *            the order to set
     */
    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public String toString() {
        // Prints the full text bodies. Null fields appear as "null".
        return "TextBean [id=" + id + ", key=" + key + ", titleLt=" + titleLt + ", titleEn=" + titleEn + ", textLt="
                + textLt + ", textEn=" + textEn + ", order=" + order + "]";
    }
}
