/*
 * Plain data holder for a city: a name plus its list of districts, exposed through getters and
 * setters that store references without validation or copying.
 */
package com.mirovio.holo.holo.bean;

import java.util.List;

/**
 * 实体类-城市
 */
public class CityModel {

    private String name;
    private List<DistrictModel> districts;

    public CityModel() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDistricts(List<DistrictModel> districts) {
        this.districts = districts;
    }

    public List<DistrictModel> getDistricts() {
        return districts;
    }

    @Override
    public String toString() {
        // The districts field is labelled districtList here, and each DistrictModel is rendered
        // through its own toString.
        return "CityModel [name=" + name + ", districtList=" + districts + "]";
    }

}
