package lt.quaroria.kaunas.db.bean;

import lt.quaroria.kaunas.common.TheGlobals;

/**
 * Holds an id with lt and en titles and nothing else. Values are stored as passed, with no null or
 * empty checks.
 */
public class CategoryEventBean {

    private int id;
    private String titleLt = null;
    private String titleEn = null;

    /**
     * @param id
     * @param titleLt
     * @param titleEn
     */
    public CategoryEventBean(int id, String titleLt, String titleEn) {
        super();

        this.id = id;
        this.titleLt = titleLt;
        this.titleEn = titleEn;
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
     * @return the title
     */
    public String getTitle() {
        String result = null;
        // Picks titleLt or titleEn from the global language at call time. A language outside lt
        // and en gives null, and a null language throws NullPointerException.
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

    @Override
    public String toString() {
        return "CategoryEventBean [id=" + id + ", titleLt=" + titleLt + ", titleEn=" + titleEn + "]";
    }
}
