/*
 * Serializable search filter option with a display name and an int flag that stays 0 until setFlag
 * changes it.
 */
package com.mirovio.holo.holo.bean;

import java.io.Serializable;

public class GlassesSearchFilterModel implements Serializable {
    private int flag = 0;
    private String filterName;

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
