package net.lorvito.guide.models;

import java.io.Serializable;

/**
 * One pushed message: id, mode, data (the total) and msg (answered so far). Kept under
 * Constents.SERVICE_INFO.
 */
public class ServiceModel implements Serializable {
	
	private String id;
	private String mode;
	private String data;
	private String msg;
	
	public ServiceModel(String id, String mode, String data, String msg) {
		this.id = id;
		this.mode = mode;
		this.data = data;
		this.msg = msg;
	}
	
	public String getId() {
		return id;
	}
	public String getMode() {
		return mode;
	}
	public String getData() {
		return data;
	}
	public String getMsg() {
		return msg;
	}
	
}
