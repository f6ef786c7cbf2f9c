/*
 * Holds one user's login record as a serializable bean. It stores a phone, a uid and two name
 * fields, plus two timestamps: one for the login time and one for the beacon time. Each timestamp
 * is split into hour, minute and second integers and a separate date string. It also carries a
 * boolean flag and topic, wifi and addr strings. Every field is read and written only through its
 * own getter and setter, with no checks or derived values.
 */
package net.lorvito.guide.models;

import java.io.Serializable;

public class LoginModel implements Serializable{
	
	private String phone;
	private String uid;
	private String name;
	
	/**
	 * Boxed Integer rather than int, so each time part stays null until it is set; unboxing an
	 * unset one into an int throws.
	 */
	private Integer lo_hour; //登录时间小时位
	private Integer lo_min;   //登录时间分钟位
	private Integer lo_sec;   //登录时间秒位
	private String lo_date;     //登录时间日期
	private Integer bei_hour; //信标时间小时位
	private Integer bei_min;  //信标时间分钟位
	private Integer bei_sec;  //信标时间秒
	private String bei_date;    //信标时间日期
	/**
	 * Primitive, so it reads false until setIs_weixin is called.
	 */
	private boolean is_weixin ;
	
	private String topic;

	
	private String wifi;
	
	
	private String addr;
	
	
	private String user_name;
	

	
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Integer getLo_hour() {
		return lo_hour;
	}
	public void setLo_hour(Integer lo_hour) {
		this.lo_hour = lo_hour;
	}
	public Integer getLo_min() {
		return lo_min;
	}
	public void setLo_min(Integer lo_min) {
		this.lo_min = lo_min;
	}
	public Integer getLo_sec() {
		return lo_sec;
	}
	public void setLo_sec(Integer lo_sec) {
		this.lo_sec = lo_sec;
	}
	public String getLo_date() {
		return lo_date;
	}
	public void setLo_date(String lo_date) {
		this.lo_date = lo_date;
	}
	public Integer getBei_hour() {
		return bei_hour;
	}
	public void setBei_hour(Integer bei_hour) {
		this.bei_hour = bei_hour;
	}
	public Integer getBei_min() {
		return bei_min;
	}
	public void setBei_min(Integer bei_min) {
		this.bei_min = bei_min;
	}
	public Integer getBei_sec() {
		return bei_sec;
	}
	public void setBei_sec(Integer bei_sec) {
		this.bei_sec = bei_sec;
	}
	
	public String getBei_date() {
		return bei_date;
	}
	public void setBei_date(String bei_date) {
		this.bei_date = bei_date;
	}
	/**
	 * Named is_weixin rather than isIs_weixin, so JavaBeans introspection does not pair it with
	 * setIs_weixin as one property.
	 */
	public boolean is_weixin() {
		return is_weixin;
	}
	public void setIs_weixin(boolean is_weixin) {
		this.is_weixin = is_weixin;
	}
	public String getTopic() {
		return topic;
	}
	public void setTopic(String topic) {
		this.topic = topic;
	}
	public String getWifi() {
		return wifi;
	}
	public void setWifi(String wifi) {
		this.wifi = wifi;
	}
	public String getAddr() {
		return addr;
	}
	public void setAddr(String addr) {
		this.addr = addr;
	}
	public String getUser_name() {
		return user_name;
	}
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
	
	
}
