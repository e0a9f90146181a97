package lt.quaroria.kaunas.form.bean;

/**
 * One map marker: the object it opens, its title, position, icon and distance from my location
 * (-1 when unknown).
 */
public class FormMapBean {

	private int objectId;
	private String objectTitle;
	private float longitude;
	private float latitude;
	private int iconResId;
	private int range;

	public FormMapBean(int objectId, String objectTitle, float longitude, float latitude,
			int iconResId, int range) {
		this.objectId = objectId;
		this.objectTitle = objectTitle;
		this.longitude = longitude;
		this.latitude = latitude;
		this.iconResId = iconResId;
		this.range = range;
	}

	public int getObjectId() {
		return objectId;
	}

	public String getObjectTitle() {
		return objectTitle;
	}

	public float getLongitude() {
		return longitude;
	}

	public float getLatitude() {
		return latitude;
	}

	public int getIconResId() {
		return iconResId;
	}

	public int getRange() {
		return range;
	}
}
