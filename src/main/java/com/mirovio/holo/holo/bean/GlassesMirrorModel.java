/*
 * Plain data holder for one glasses model's mirror images: a name, a description and the list of
 * MirrorImages, stored by reference without validation.
 */
package com.mirovio.holo.holo.bean;

import java.util.List;

/**
 * 实体类-眼镜镜像Bean
 */
public class GlassesMirrorModel {

    private String name;
    private String description;
    private List<MirrorImages> mirrorModels;

    public GlassesMirrorModel() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMirrorModels(List<MirrorImages> mirrorModels) {
        this.mirrorModels = mirrorModels;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<MirrorImages> getMirrorModels() {
        return mirrorModels;
    }

    @Override
    public String toString() {
        // The labels here are glassesMirrorName and mirrorModelList, and description is left out.
        return "GlassesMirrorModel{" +
                "glassesMirrorName='" + name + '\'' +
                ", mirrorModelList=" + mirrorModels +
                '}';
    }
}
