/*
 * Extends ObjectBean with a category id and a range value, passing the other eighteen constructor
 * arguments straight to the parent constructor. The class is declared Serializable with a fixed
 * version id, and both added fields have plain getters and setters.
 */
package lt.quaroria.kaunas.form.bean;

import java.io.Serializable;

import lt.quaroria.kaunas.db.bean.ObjectBean;

public class MapObjectBean extends ObjectBean implements Serializable {

	/**
	 * Kept constant so that serialized instances still read back while the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
    
	private int categoryId;
	private int range;

    public MapObjectBean(int id, String titleLt, String titleEn,
			String descriptionLt, String descriptionEn, String addressLt,
			String addressEn, String phone, String email, String url,
			String urlInnerLt, String urlInnerEn, String workingHoursLt,
			String workingHoursEn, float longitude, float latitude,
			int activeLt, int activeEn, int categoryId, int range) {
		super(id, titleLt, titleEn, descriptionLt, descriptionEn, addressLt,
				addressEn, phone, email, url, urlInnerLt, urlInnerEn,
				workingHoursLt, workingHoursEn, longitude, latitude, activeLt,
				activeEn);
		
		this.categoryId = categoryId;
		this.range = range;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public int getRange() {
		return range;
	}

	public void setRange(int range) {
		this.range = range;
	}

	@Override
	public String toString() {
		// Nests the parent's text, for example MapObjectBean [<ObjectBean text>, categoryId=42,
		// range=500].
		return "MapObjectBean [" + super.toString() + ", categoryId=" + categoryId
				+ ", range=" + range + "]";
	}

}
