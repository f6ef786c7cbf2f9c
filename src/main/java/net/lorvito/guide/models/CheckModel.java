/*
 * A member row filled by one of two constructors and read through getters; only is_link can change
 * after construction.
 */
package net.lorvito.guide.models;

/**
 * One member row: CheckUserActivity fills id, name, phone, img and is_link, NoCheckListActivity
 * fills name, phone, img and dist.
 */
public class CheckModel {
	
	private String id;
	private String name;
	private String phone;
	private String img;
	private boolean is_link;
	private String dist;
	
	/**
	 * This form leaves dist null.
	 */
	public CheckModel(String id, String name, String phone, String img, boolean is_link) {
		this.id = id;
		this.name = name;
		this.phone = phone;
		this.img = img;
		this.is_link = is_link;
	}
	
	/**
	 * This form leaves id null and is_link false.
	 */
	public CheckModel(String name, String phone, String img, String dist) {
		this.name = name;
		this.phone = phone;
		this.img = img;
		this.dist = dist;
	}
	
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getPhone() {
		return phone;
	}
	public String getImg() {
		return img;
	}
	public boolean is_link() {
		return is_link;
	}
	public void setIs_link(boolean is_link) {
		this.is_link = is_link;
	}
	public String getDist() {
		return dist;
	}
	
}
