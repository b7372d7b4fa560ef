package com.mirovio.holo.holo.bean;

/**
 * One label (tab) of the playing feed: its id, its number ("-1" is the share square, whose page
 * and feed differ from the others) and its name, which is shown on the tab and names the label's
 * cache file.
 */
public class PlayingLabelBean {

	private String id;
	private String labelNo;
	private String name;

	public void setId(String id) {
		this.id = id;
	}

	public String getLabelNo() {
		return labelNo;
	}

	public void setLabelNo(String labelNo) {
		this.labelNo = labelNo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
