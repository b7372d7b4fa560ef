/*
 * Serializable description of one image folder: its path, display name, selection state and the
 * photos it contains.
 */
package com.mirovio.holo.holo.bean;

import java.io.Serializable;
import java.util.List;

public class PhotoFloder implements Serializable {

	/**
     * 图片的文件夹路径
     */
    private String dirPath;

    /**
     * Selection state, false until setIsSelected changes it.
     */
    private boolean isSelected;

    /**
     * 文件夹的名称
     */
    private String name;

    public boolean isSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	/**
	 * Stored by reference; serializing a folder also serializes this list, so its Photo elements
	 * must be serializable too.
	 */
	private List<Photo> photoList;

    public List<Photo> getPhotoList() {
		return photoList;
	}

	public void setPhotoList(List<Photo> photoList) {
		this.photoList = photoList;
	}

	public String getDirPath() {
        return dirPath;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
