/*
 * Pairs a name with a list of CityModel entries; toString includes the list's own toString, so
 * printing a province prints every city in it.
 */
package com.mirovio.holo.holo.bean;

import java.util.List;

/**
 * 省份的Model类
 *
 */
public class ProvinceModel {

	/**
	 * 省的名称
	 */
	private String name;

	/**
	 * 省中包含的城市集合
	 */
	private List<CityModel> cityList;

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The list reference is kept as passed, so later changes to it show through getCityList.
	 */
	public void setCityList(List<CityModel> cityList) {
		this.cityList = cityList;
	}
	
	public List<CityModel> getCityList() {
		return cityList;
	}

	@Override
	public String toString() {
		return "ProvinceModel [name=" + name + ", cityList=" + cityList + "]";
	}
}
