package lt.quaroria.kaunas.db.bean;

import java.io.Serializable;

import lt.quaroria.kaunas.common.TheGlobals;

/**
 * Place row whose text fields come in lt/en pairs, each resolved by the current language. Phone,
 * email, url and the coordinates are shared by both languages.
 */
public class ObjectBean implements Serializable {

    /**
     * Deserialisation compares this value with the one in the stream. Changing it makes earlier
     * serialised instances unreadable, while keeping it across field changes relies on the default
     * compatible-change rules. Every field is a String or a primitive, so the whole bean
     * serialises without extra handling.
     */
    private static final long serialVersionUID = 1L;
    private int id;
    private String titleLt = null;
    private String titleEn = null;
    private String descriptionLt = null;
    private String descriptionEn = null;
    private String addressLt = null;
    private String addressEn = null;
    private String phone = null;
    private String email = null;
    private String url = null;
    private String urlInnerLt = null;
    private String urlInnerEn = null;
    private String workingHoursLt = null;
    private String workingHoursEn = null;
    /**
     * Coordinates are float, which holds about 7 significant digits. Between 32 and 64 the gap
     * between adjacent floats is 2^-18 ≈ 3.8e-6 degrees, roughly 0.4 m of latitude. Between 16 and
     * 32 it is 2^-19 ≈ 1.9e-6. A double value needs an explicit cast to be passed in, and the cast
     * drops the extra precision.
     */
    private float longitude;
    private float latitude;
    /**
     * One int per language, stored as given with no range check.
     */
    private int activeLt;
    private int activeEn;

    /**
     * @param id
     * @param titleLt
     * @param titleEn
     * @param descriptionLt
     * @param descriptionEn
     * @param addressLt
     * @param addressEn
     * @param phone
     * @param email
     * @param url
     * @param urlInnerLt
     * @param urlInnerEn
     * @param workingHoursLt
     * @param workingHoursEn
     * @param longitude
     * @param latitude
     * @param activeLt
     * @param activeEn
     */
    public ObjectBean(int id, String titleLt, String titleEn, String descriptionLt, String descriptionEn,
            String addressLt, String addressEn, String phone, String email, String url, String urlInnerLt,
            String urlInnerEn, String workingHoursLt, String workingHoursEn, float longitude, float latitude,
            int activeLt, int activeEn) {
        super();

        // The 18 parameters are positional, with long runs of adjacent Strings and longitude given
        // before latitude. Swapped arguments compile without error and land in the wrong fields.
        this.id = id;
        this.titleLt = titleLt;
        this.titleEn = titleEn;
        this.descriptionLt = descriptionLt;
        this.descriptionEn = descriptionEn;
        this.addressLt = addressLt;
        this.addressEn = addressEn;
        this.phone = phone;
        this.email = email;
        this.url = url;
        this.urlInnerLt = urlInnerLt;
        this.urlInnerEn = urlInnerEn;
        this.workingHoursLt = workingHoursLt;
        this.workingHoursEn = workingHoursEn;
        this.longitude = longitude;
        this.latitude = latitude;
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
        // Reads the global language on each call. Lt and en select the matching field, any other
        // constant returns null, and a null language throws NullPointerException.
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
        // Same selection as getTitle. Separate calls can mix languages if the global setting
        // changes in between.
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
     * @return the address
     */
    public String getAddress() {
        String result = null;
        // Only the address is per-language here. Phone and email are returned the same whatever
        // the language.
        switch (TheGlobals.language) {
        case lt: {
            result = getAddressLt();
            break;
        }
        case en: {
            result = getAddressEn();
            break;
        }
        }
        return result;
    }

    /**
     * @return the addressLt
     */
    public String getAddressLt() {
        return addressLt;
    }

    /**
     * @param addressLt
     *            the addressLt to set
     */
    public void setAddressLt(String addressLt) {
        this.addressLt = addressLt;
    }

    /**
     * @return the addressEn
     */
    public String getAddressEn() {
        return addressEn;
    }

    /**
     * @param addressEn
     *            the addressEn to set
     */
    public void setAddressEn(String addressEn) {
        this.addressEn = addressEn;
    }

    /**
     * @return the phone
     */
    public String getPhone() {
        return phone;
    }

    /**
     * @param phone
     *            the phone to set
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param email
     *            the email to set
     */
    public void setEmail(String email) {
        this.email = email;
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
     * @return the urlInner
     */
    public String getUrlInner() {
        String result = null;
        // Chooses between urlInnerLt and urlInnerEn. The plain url field has no language variant
        // and is not consulted here, even when the chosen field is null.
        switch (TheGlobals.language) {
        case lt: {
            result = getUrlInnerLt();
            break;
        }
        case en: {
            result = getUrlInnerEn();
            break;
        }
        }
        return result;
    }

    /**
     * @return the urlInnerLt
     */
    public String getUrlInnerLt() {
        return urlInnerLt;
    }

    /**
     * @param urlInnerLt
     *            the urlInnerLt to set
     */
    public void setUrlInnerLt(String urlInnerLt) {
        this.urlInnerLt = urlInnerLt;
    }

    /**
     * @return the urlInnerEn
     */
    public String getUrlInnerEn() {
        return urlInnerEn;
    }

    /**
     * @param urlInnerEn
     *            the urlInnerEn to set
     */
    public void setUrlInnerEn(String urlInnerEn) {
        this.urlInnerEn = urlInnerEn;
    }

    /**
     * @return the workingHours
     */
    public String getWorkingHours() {
        String result = null;
        // No fallback to the other language. If the selected working-hours field is null, null is
        // returned even when the other one is set.
        switch (TheGlobals.language) {
        case lt: {
            result = getWorkingHoursLt();
            break;
        }
        case en: {
            result = getWorkingHoursEn();
            break;
        }
        }
        return result;
    }

    /**
     * @return the workingHoursLt
     */
    public String getWorkingHoursLt() {
        return workingHoursLt;
    }

    /**
     * @param workingHoursLt
     *            the workingHoursLt to set
     */
    public void setWorkingHoursLt(String workingHoursLt) {
        this.workingHoursLt = workingHoursLt;
    }

    /**
     * @return the workingHoursEn
     */
    public String getWorkingHoursEn() {
        return workingHoursEn;
    }

    /**
     * @param workingHoursEn
     *            the workingHoursEn to set
     */
    public void setWorkingHoursEn(String workingHoursEn) {
        this.workingHoursEn = workingHoursEn;
    }

    /**
     * @return the longitude
     */
    public float getLongitude() {
        return longitude;
    }

    /**
     * @param longitude
     *            the longitude to set
     */
    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    /**
     * @return the latitude
     */
    public float getLatitude() {
        return latitude;
    }

    /**
     * @param latitude
     *            the latitude to set
     */
    public void setLatitude(float latitude) {
        this.latitude = latitude;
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
        // Lists all eighteen fields, descriptions included in full. Null Strings print as "null"
        // and floats print in their shortest decimal form.
        return "ObjectBean [id=" + id + ", titleLt=" + titleLt + ", titleEn=" + titleEn + ", descriptionLt="
                + descriptionLt + ", descriptionEn=" + descriptionEn + ", addressLt=" + addressLt + ", addressEn="
                + addressEn + ", phone=" + phone + ", email=" + email + ", url=" + url + ", urlInnerLt=" + urlInnerLt
                + ", urlInnerEn=" + urlInnerEn + ", workingHoursLt=" + workingHoursLt + ", workingHoursEn="
                + workingHoursEn + ", longitude=" + longitude + ", latitude=" + latitude + ", activeLt=" + activeLt
                + ", activeEn=" + activeEn + "]";
    }
}
