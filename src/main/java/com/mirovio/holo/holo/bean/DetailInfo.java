/*
 * Mutable record of eight string fields for one detail entry. Setters store the value without
 * checks, copies or defaults, so each field stays null until its setter runs, and a later call
 * simply overwrites it.
 */
package com.mirovio.holo.holo.bean;

/**
 * Only name, type, level, region and remarkName can be read back. tag, code and remark have
 * setters only.
 */
public class DetailInfo {

	private String name;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	private String type;
	public String getType() {
		return type;
	}	
	private String tag;
	public void setTag(String tag) {
		this.tag = tag;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	private String level;
	public String getLevel() {
		return level;
	}	
	public void setLevel(String level) {
		this.level = level;
	}
	
	private String region;
	public String getRegion() {
		return region;
	}	
	public void setRegion(String region) {
		this.region = region;
	}

	private String code;
	public void setCode(String code) {
		this.code = code;
	}

	private String remark;
	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * remarkName is independent of remark, so setting one leaves the other unchanged.
	 */
	private String remarkName;
	public void setRemarkName(String remarkName) {
		this.remarkName = remarkName;
	}
	public String getRemarkName() {
		return remarkName;
	}

}
