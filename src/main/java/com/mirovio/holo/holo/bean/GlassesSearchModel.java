/*
 * Serializable search category: a name plus its list of GlassesSearchFilterModel options, which
 * are themselves serializable, so a category can be serialized together with its options.
 */
package com.mirovio.holo.holo.bean;

import java.io.Serializable;
import java.util.List;

public class GlassesSearchModel implements Serializable {
    private String name;
    private List<GlassesSearchFilterModel> listType;

    public List<GlassesSearchFilterModel> getListType() {
        return listType;
    }

    public void setListType(List<GlassesSearchFilterModel> listType) {
        this.listType = listType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
