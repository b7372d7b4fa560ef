/*
 * Plain holder for ten string attributes of one item, used as the element type of the images list
 * in PlayingShareWrapper.PlayingShareData; type and name can only be set, while each of the other
 * eight has a getter.
 */
package com.mirovio.holo.holo.bean;

public class ItemInfo {

	private String type;
	public void setType(String type) {
		this.type = type;
	}

	private String name;
	public void setName(String name) {
		this.name = name;
	}

	private String image;
	public void setImage(String image) {
		this.image = image;
	}

	private String icon;
	public void setIcon(String icon) {
		this.icon = icon;
	}

	private String code;
	public void setCode(String code) {
		this.code = code;
	}

	private String color;
	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * size, height and value are kept as text, so a caller needing numbers must parse them and
	 * handle null or non-numeric input itself.
	 */
	private String size;
	public void setSize(String size) {
		this.size = size;
	}

	private String height;
	public void setHeight(String height) {
		this.height = height;
	}

	private String value;
	public void setValue(String value) {
		this.value = value;
	}

	private String extra;
	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getImage() {
		return image;
	}

	public String getCode() {
		return code;
	}

	public String getIcon() {
		return icon;
	}

	public String getColor() {
		return color;
	}

	public String getSize() {
		return size;
	}

	public String getHeight() {
		return height;
	}

	public String getExtra() {
		return extra;
	}

	public String getValue() {
		return value;
	}

}
