package lt.quaroria.kaunas.db.bean;

import lt.quaroria.kaunas.common.TheGlobals;

/**
 * Plain holder for one category row. Nothing is validated, so ids, flags and titles are kept
 * exactly as passed, nulls included.
 */
public class CategoryBean {

    private int id;
    /**
     * The null initialisers run before the constructor body, so the constructor's values always
     * replace them.
     */
    private String titleLt = null;
    private String titleEn = null;
    private int parentId;
    private String icon = null;
    private int showInFilter;
    
    private int filterChecked;

    /**
     * @param id
     * @param titleLt
     * @param titleEn
     * @param parentId
     * @param icon
     * @param showInFilter
     * @param filterChecked 
     */
    public CategoryBean(int id, String titleLt, String titleEn, int parentId, String icon, int showInFilter, int filterChecked) {
        super();

        this.id = id;
        this.titleLt = titleLt;
        this.titleEn = titleEn;
        this.parentId = parentId;
        this.icon = icon;
        this.showInFilter = showInFilter;
        // Unlike the other fields, this one goes through the setter. A subclass that overrides
        // setFilterChecked therefore runs here, before its own fields are initialised.
        setFilterChecked(filterChecked);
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
        // The language is read on every call, not fixed at construction, so the same bean returns
        // a different title after the global setting changes. A null language makes this switch
        // throw NullPointerException. Any constant other than lt or en leaves the result null.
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
     * @return the parentId
     */
    public int getParentId() {
        return parentId;
    }

    /**
     * @param parentId
     *            the parentId to set
     */
    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    /**
     * @return the icon
     */
    public String getIcon() {
        return icon;
    }

    /**
     * @param icon
     *            the icon to set
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getShowInFilter() {
        return showInFilter;
    }

    public void setShowInFilter(int showInFilter) {
        this.showInFilter = showInFilter;
    }

    public int getFilterChecked() {
        return filterChecked;
    }

    public void setFilterChecked(int filterChecked) {
        this.filterChecked = filterChecked;
    }

    @Override
    public String toString() {
        return "CategoryBean [id=" + id + ", titleLt=" + titleLt + ", titleEn=" + titleEn + ", parentId=" + parentId
                + ", icon=" + icon + ", showInFilter=" + showInFilter + ", filterChecked=" + filterChecked + "]";
    }

}
