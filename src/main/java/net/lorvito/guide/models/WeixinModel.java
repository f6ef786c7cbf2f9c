package net.lorvito.guide.models;

import java.io.Serializable;

/**
 * WeChat app id and secret from url_get_wexin_data, kept by RecPreference under WEIXIN_INFO.
 */
public class WeixinModel implements Serializable{

	private String id;
	private String sec;

	public WeixinModel(String id, String sec) {
		this.id = id;
		this.sec = sec;
	}
	public String getId() {
		return id;
	}
	public String getSec() {
		return sec;
	}
}
