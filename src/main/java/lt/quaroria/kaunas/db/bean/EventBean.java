package lt.quaroria.kaunas.db.bean;

import lt.quaroria.kaunas.common.TheGlobals;

/**
 * Event row with per-language title and description, one shared url and a date. The date is kept
 * as an unparsed String, so no format is checked here.
 */
public class EventBean {

    private int id;
    private String titleLt = null;
    private String titleEn = null;
    private String descriptionLt = null;
    private String descriptionEn = null;
    private String url = null;
    private String date = null;
    /**
     * One int per language, stored as given. No range is enforced, so any int is accepted.
     */
    private int activeLt;
    private int activeEn;

    /**
     * @param id
     * @param titleLt
     * @param titleEn
     * @param descriptionLt
     * @param descriptionEn
     * @param url
     * @param date
     * @param activeLt
     * @param activeEn
     */
    public EventBean(int id, String titleLt, String titleEn, String descriptionLt, String descriptionEn, String url,
            String date, int activeLt, int activeEn) {
        super();

        // The nine parameters are positional and seven of them are Strings. Swapping two String
        // arguments at a call site still compiles and silently stores them in the wrong fields.
        this.id = id;
        this.titleLt = titleLt;
        this.titleEn = titleEn;
        this.descriptionLt = descriptionLt;
        this.descriptionEn = descriptionEn;
        this.url = url;
        this.date = date;
        this.activeLt = activeLt;
        this.activeEn = activeEn;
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
        // Resolved from TheGlobals.language when called, not when built. A null language throws
        // NullPointerException, and an unhandled constant returns null.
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
     * @return the description
     */
    public String getDescription() {
        String result = null;
        // Uses the same rule as getTitle. If the language changes between the two calls, a title
        // and description read one after the other can come from different languages.
        switch (TheGlobals.language) {
        case lt: {
            result = getDescriptionLt();
            break;
        }
        case en: {
            result = getDescriptionEn();
            break;
        }
        }
        return result;
    }

    /**
     * @return the descriptionLt
     */
    public String getDescriptionLt() {
        return descriptionLt;
    }

    /**
     * @param descriptionLt
     *            the descriptionLt to set
     */
    public void setDescriptionLt(String descriptionLt) {
        this.descriptionLt = descriptionLt;
    }

    /**
     * @return the descriptionEn
     */
    public String getDescriptionEn() {
        return descriptionEn;
    }

    /**
     * @param descriptionEn
     *            the descriptionEn to set
     */
    public void setDescriptionEn(String descriptionEn) {
        this.descriptionEn = descriptionEn;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url
     *            the url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return the date
     */
    public String getDate() {
        return date;
    }

    /**
     * @param date
     *            the date to set
     */
    public void setDate(String date) {
        this.date = date;
    }

    public int getActiveLt() {
        return activeLt;
    }

    public void setActiveLt(int activeLt) {
        this.activeLt = activeLt;
    }

    public int getActiveEn() {
        return activeEn;
    }

    public void setActiveEn(int activeEn) {
        this.activeEn = activeEn;
    }

    @Override
    public String toString() {
        // Prints every field, including full descriptions. Null fields appear as the text "null".
        return "EventBean [id=" + id + ", titleLt=" + titleLt + ", titleEn=" + titleEn + ", descriptionLt="
                + descriptionLt + ", descriptionEn=" + descriptionEn + ", url=" + url + ", date=" + date + ", activeLt="
                + activeLt + ", activeEn=" + activeEn + "]";
    }
}
