/*
 * Mutable holder for seventeen string attributes of one lens record, each set separately with no
 * validation; only name, coating, material, templeLength and size can be read back from outside
 * the class.
 */
package com.mirovio.holo.holo.bean;

public class LensInfo 	{
	private String name;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	private String lensType;
	public void setLensType(String lensType) {
		this.lensType = lensType;
	}
	
	private String coating;
	public String getCoating() {
		return coating;
	}
	public void setCoating(String coating) {
		this.coating = coating;
	}
	
	private String frame;
	public void setFrame(String frame) {
		this.frame = frame;
	}

	private String colorCode;
	public void setColorCode(String colorCode) {
		this.colorCode = colorCode;
	}

	private String material;
	public String getMaterial() {
		return material;
	}
	public void setMaterial(String material) {
		this.material = material;
	}
	
	/**
	 * Dimensions such as weight, width, height, bridgeWidth, templeLength and lensWidth are stored
	 * as text without units, so nothing here checks that they are numeric.
	 */
	private String weight;
	public void setWeight(String weight) {
		this.weight = weight;
	}

	private String width;
	public void setWidth(String width) {
		this.width = width;
	}

	private String height;
	public void setHeight(String height) {
		this.height = height;
	}

	private String bridgeWidth;
	public void setBridgeWidth(String bridgeWidth) {
		this.bridgeWidth = bridgeWidth;
	}

	private String templeLength;
	public String getTempleLength() {
		return templeLength;
	}
	public void setTempleLength(String templeLength) {
		this.templeLength = templeLength;
	}

	private String lensWidth;
	public void setLensWidth(String lensWidth) {
		this.lensWidth = lensWidth;
	}

	private String shape;
	public void setShape(String shape) {
		this.shape = shape;
	}

	/**
	 * price is kept exactly as the caller supplied it; no rounding or parsing happens here.
	 */
	private String price;
	public void setPrice(String price) {
		this.price = price;
	}

	private String size;
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}

	/**
	 * imageUrl is stored verbatim and is never fetched or checked by this class.
	 */
	private String imageUrl;
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	private String description;
	public void setDescription(String description) {
		this.description = description;
	}
}
