/*
 * Serializable record of one shared post, holding its text, image, author details, counters and
 * comments. Most members are plain getters and setters. getContentModel converts the bean into a
 * PlayingShareWrapper.PlayingShareData. The score string is broken into gold, silver and copper
 * counts and a whole-number score through TextHelper each time one of those getters is called.
 * Counters stay strings, so callers parse them when they need numbers.
 */
package com.mirovio.holo.holo.bean;

import com.mirovio.holo.holo.helper.TextHelper;

import java.io.Serializable;
import java.util.List;

public class PlayingShareBean implements Serializable{
	/**
	 * Every field here, including counts and flags such as commentCount, praised and isReverse, is
	 * kept as raw text, and null means unset.
	 */
	private String ID, userId, content, shareTime, scale,
			resource, glassModel, model, brand, label, commentCount, praiseCount, source, url, title, productId,
			isReverse, vote, praised,nickName,avator,gender,PKScore, score,shareTopics, commented;
	private String image;
	private List<ItemInfo> comments;

	public String getAvator() {
		return avator;
	}
	public String getBrand() {
		return brand;
	}
	
	public String getCommentCount() {
		return commentCount;
	}

	public String getCommented() {
		return commented;
	}

	public List<ItemInfo> getComments(){return comments;}

	public String getContent() {
		return content;
	}

	/**
	 * Builds a new PlayingShareData on each call by copying a subset of fields; title, url, image,
	 * vote, comments, score, PKScore, isReverse, shareTopics and commented are not carried over.
	 */
	public PlayingShareWrapper.PlayingShareData getContentModel() {

		PlayingShareWrapper.PlayingShareData shareData = new PlayingShareWrapper.PlayingShareData();
		shareData.setId(ID);
		shareData.setUserId(userId);
		shareData.setContent(content);
		shareData.setShareTime(shareTime);
		shareData.setResource(resource);
		shareData.setModel(model);
		shareData.setLabel(label);
		shareData.setCommentCount(commentCount);
		shareData.setPraiseCount(praiseCount);
		shareData.setSource(source);
		shareData.setProductId(productId);
		shareData.setTags(productId);
		shareData.setPraised(praised);
		shareData.setNickName(nickName);
		shareData.setAvator(avator);
		shareData.setGender(gender);
		shareData.setScale(scale);
		shareData.setBrand(brand);
		shareData.setGlassModel(glassModel);
		return shareData;
	}

	/**
	 * Copper is the third value of the score string, gold the first and silver the second, all
	 * parsed by TextHelper on every call with nothing cached.
	 */
	public int getCopperCount() {
		return TextHelper.parseThirdValue(score);
	}

	public String getGender() {
		return gender;
	}

	public String getGlassModel() {
		return glassModel;
	}

	public int getGoldCount() {
		return TextHelper.parseFirstValue(score);
	}

	public String getID() {
		return ID;
	}
	
	public String getImage() {
		return image;
	}

	public String getIsReverse() {
		return isReverse;
	}

	public String getLabel() {
		return label;
	}

	public String getModel() {
		return model;
	}
	
	public String getNickName() {
		return nickName;
	}
	
	public String getPKScore() {
		return PKScore;
	}

	public String getPraiseCount() {
		return praiseCount;
	}

	public String getPraised() {
		return praised;
	}

	public String getProductId() {
		return productId;
	}

	public String getResource() {
		return resource;
	}
	
	public String getScale(){
		return scale;
	}
	
	public String getScore() {
		return score;
	}

	/**
	 * Whole-number part of score, parsed separately from the medal counts.
	 */
	public int getScoreInt(){return TextHelper.parseWholePart(this.score);}
	
	public String getShareTime() {
		return shareTime;
	}
	
	public String getShareTopics(){
		return shareTopics;
	}
	
	public int getSilverCount() {
		return TextHelper.parseSecondValue(score);
	}

	public String getSource() {
		return source;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getUserId() {
		return userId;
	}

	public String getVote() {
		return vote;
	}

	public void setAvator(String avator) {
		this.avator = avator;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public void setCommentCount(String commentCount) {
		this.commentCount = commentCount;
	}

	public void setCommented(String commented) {
		this.commented = commented;
	}

	public void setComments(List<ItemInfo> comments) {this.comments = comments;}

	public void setContent(String content) {
		this.content = content;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setGlassModel(String glassModel) {
		this.glassModel = glassModel;
	}

	/**
	 * Assigns the parameter iD to the field ID, which is what getID returns.
	 */
	public void setID(String iD) {
		ID = iD;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setIsReverse(String isReverse) {
		this.isReverse = isReverse;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	public void setModel(String model){
		this.model = model;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	
	/**
	 * Despite the parameter name, this sets PKScore and leaves the score field unchanged.
	 */
	public void setPKScore(String score) {
		PKScore = score;
	}

	public void setPraiseCount(String praiseCount) {
		this.praiseCount = praiseCount;
	}

	public void setPraised(String praised) {
		this.praised = praised;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}
	
	public void setScale(String scale){
		this.scale = scale;
	}

	/**
	 * Changing score changes every derived count, since those counts are recomputed from it each
	 * time.
	 */
	public void setScore(String score) {
		this.score = score;
	}

	public void setShareTime(String shareTime) {
		this.shareTime = shareTime;
	}
	
	public void setShareTopics(String shareTopics){
		this.shareTopics = shareTopics;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setVote(String vote) {
		this.vote = vote;
	}
	
	
}
