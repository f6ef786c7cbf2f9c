package net.lorvito.guide.models;

import java.io.Serializable;

/**
 * The phone number being registered, kept under Constents.PHONE_INFO between the register steps.
 */
public class PhoneModel implements Serializable{

	private String id;    //服务器区号 ID
	private String code;  //国际区号
	private String phone;

	public PhoneModel(String id, String code, String phone) {
		this.id = id;
		this.code = code;
		this.phone = phone;
	}
	public String getId() {
		return id;
	}
	public String getCode() {
		return code;
	}
	public String getPhone() {
		return phone;
	}
}
