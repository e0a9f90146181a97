package lt.quaroria.kaunas.form.bean;

/**
 * One row of the home list: what it opens, the category id (-1 for the other types), its icon
 * and its name.
 */
public class HomeListItemBean {

	public enum Type {CATEGORY, EVENT, FAV, TEXT, ABOUT}

	private Type itemType;
	private int id;
	private int icon;
	private String name;

	public HomeListItemBean(Type itemType, int id, int icon, String name) {
		this.itemType = itemType;
		this.id = id;
		this.icon = icon;
		this.name = name;
	}

	public Type getItemType() {
		return itemType;
	}

	public int getId() {
		return id;
	}

	public int getIcon() {
		return icon;
	}

	public String getName() {
		return name;
	}
}
