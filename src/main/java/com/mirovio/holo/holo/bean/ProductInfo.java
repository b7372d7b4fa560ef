/*
 * Mutable holder for eight string fields of one product; brand, category and name have getters,
 * and the other five can be set but not read from outside.
 */
package com.mirovio.holo.holo.bean;

public class ProductInfo {
	
	private String productId;
	public void setProductId(String productId) {
		this.productId = productId;
	}
	
	private String brand;
	public String getBrand() {
		return brand;
	}
	/**
	 * getCategory reads a field declared further down, which Java allows because field order does
	 * not affect access from methods.
	 */
	public String getCategory() {
		return category;
	}
	
	private String name;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	private String category;
	
	private String model;
	
	private String price;
	
	private String imageUrl;
	
	private String description;

	public void setBrand(String brand) {
		this.brand = brand;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
