package lt.quaroria.kaunas.form.bean;

/**
 * One row of a form list: what it opens, the id it opens and its title, with an optional subtitle.
 */
public class FormListItemBean {

	public enum Type {CATEGORY, EVENT_LIST, EVENT_ITEM, TEXT, OBJECT}

	private Type itemType;
	private int id;
	private String title;
	private String subTitle;

	public FormListItemBean(Type itemType, int id, String title) {
		this(itemType, id, title, null);
	}

	public FormListItemBean(Type itemType, int id, String title, String subTitle) {
		this.itemType = itemType;
		this.id = id;
		this.title = title;
		this.subTitle = subTitle;
	}

	public Type getItemType() {
		return itemType;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getSubTitle() {
		return subTitle;
	}
}
