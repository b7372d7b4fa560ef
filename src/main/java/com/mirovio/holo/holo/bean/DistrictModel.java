/*
 * Plain data holder for one district of a CityModel, carrying only a name that can be given at
 * construction or set later.
 */
package com.mirovio.holo.holo.bean;

/**
 * 实体类-地区
 */
public class DistrictModel {

    private String name;

    public DistrictModel() {

    }

    public DistrictModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "DistrictModel [name=" + name + "]";
    }

}
