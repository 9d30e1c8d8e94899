package com.dalnonor.gramster.model;

import java.util.List;

/**
 * A saved set of stories with its title and cover.
 */
public class HighLight {

    private String title;
    private String preview;
    public List<Story> stories;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }
}
