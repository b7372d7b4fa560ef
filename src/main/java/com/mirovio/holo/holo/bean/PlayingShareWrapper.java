/*
 * Models a response envelope with msg, code and status around one PlayingShareData payload. The
 * payload holds a share's text, its item images, counters, author details and a list of
 * ShareComment entries. All objects are filled through setters, and toPlayingShareBean copies a
 * subset of the payload into a new PlayingShareBean, reading the nested class's private fields
 * directly.
 */
package com.mirovio.holo.holo.bean;

import java.util.List;

public class PlayingShareWrapper {

    /**
     * Of the envelope fields, only code can be read back; msg and status are setter-only.
     */
    private String msg;
    private String code;
    private String status;
    /**
     * Null until setShareData runs, and toPlayingShareBean returns null while it is.
     */
    private PlayingShareData data;

    public PlayingShareData getShareData() {
        return data;
    }

    /**
     * Static nested, so it can be created without a wrapper instance and filled on its own before
     * being passed to setShareData.
     */
    public static class PlayingShareData {

        private String id;
        private String content;
        /**
         * setImages keeps the caller's list reference, so later changes to that list show through
         * getImages; setComments and getComments behave the same way.
         */
        private List<ItemInfo> images;
        private String shareTime;
        private String scale;
        private String resource;
        private String model;
        private String brand;
        private String source;
        private String label;
        private String nickName;
        private String avator;
        /**
         * Counters and the praised flag are strings, so callers must parse them and handle null or
         * non-numeric text before doing arithmetic or tests.
         */
        private String praiseCount;
        private String commentCount;
        private String praised;
        private List<ShareComment> comments;
        private String gender;
        private String tags;
        private String status;
        private String remark;
        private String coverUrl;
        private String shareUrl;
        private String tagline;
        private String bigImage;
        private String userId;
        private String productId;
        private String glassModel;

        /**
         * userId, shareTime, label, source, gender, brand and glassModel have no getter here;
         * toPlayingShareBean reads them directly.
         */
        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setProductId(String productId){
            this.productId = productId;
        }

        public void setGlassModel(String glassModel) {
            this.glassModel = glassModel;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setImages(List<ItemInfo> images) {
            this.images = images;
        }

        public void setShareTime(String shareTime) {
            this.shareTime = shareTime;
        }

        public void setScale(String scale) {
            this.scale = scale;
        }

        public void setResource(String resource) {
            this.resource = resource;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setBrand(String brand) {
            this.brand = brand;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public void setAvator(String avator) {
            this.avator = avator;
        }

        public void setPraiseCount(String praiseCount) {
            this.praiseCount = praiseCount;
        }

        public void setCommentCount(String commentCount) {
            this.commentCount = commentCount;
        }

        public void setPraised(String praised) {
            this.praised = praised;
        }

        public void setComments(List<ShareComment> comments) {
            this.comments = comments;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public void setTags(String tags) {
            this.tags = tags;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
        }

        public void setShareUrl(String shareUrl) {
            this.shareUrl = shareUrl;
        }

        public void setTagline(String tagline) {
            this.tagline = tagline;
        }

        public void setBigImage(String bigImage) {
            this.bigImage = bigImage;
        }

        public String getId() {
            return id;
        }

        public List<ItemInfo> getImages() {
            return images;
        }

        public String getContent() {
            return content;
        }

        public List<ShareComment> getComments() {
            return comments;
        }

        public String getResource() {
            return resource;
        }

        public String getModel() {
            return model;
        }

        /**
         * bigImage can be read here but is not copied by toPlayingShareBean, so code needing it
         * must use the payload.
         */
        public String getBigImage() {
            return bigImage;
        }

        public String getCommentCount() {
            return commentCount;
        }

        public String getPraiseCount() {
            return praiseCount;
        }

        public String getScale() {
            return scale;
        }

        public String getProductId() {
            return productId;
        }

        public String getNickName() {
            return nickName;
        }

        public String getAvator() {
            return avator;
        }

        public String getPraised() {
            return praised;
        }

        public String getTags() {
            return tags;
        }

        /**
         * Each comment exposes only its content, avator and time; targetId, commentId, userId and
         * toUserName can be set but not read back.
         */
        public static class ShareComment {

            private String targetId;
            private String commentId;
            private String userId;
            private String content;
            private String time;
            private String toUserName;
            private String avator;

            public String getContent() {
                return content;
            }

            public void setTargetId(String targetId) {
                this.targetId = targetId;
            }

            public String getAvator() {
                return avator;
            }

            public void setCommentId(String commentId) {
                this.commentId = commentId;
            }

            public void setUserId(String userId) {
                this.userId = userId;
            }

            public String getTime() {
                return time;
            }

            public void setContent(String content) {
                this.content = content;
            }

            public void setTime(String time) {
                this.time = time;
            }

            public void setToUserName(String toUserName) {
                this.toUserName = toUserName;
            }

            public void setAvator(String avator) {
                this.avator = avator;
            }
        }
    }

    public void setShareData(PlayingShareData data) {
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Builds a new bean on each call, filling it with 18 payload fields through 19 setter calls;
     * the values are passed as the same String references.
     */
    public PlayingShareBean toPlayingShareBean(){

        PlayingShareBean shareBean = null;
        PlayingShareData data = getShareData();
        // Returns null rather than an empty bean, so callers must check the result before using
        // it.
        if(data == null)
            return shareBean;

        shareBean = new PlayingShareBean();
        shareBean.setID(data.id);
        shareBean.setUserId(data.userId);
        shareBean.setContent(data.content);
        shareBean.setShareTime(data.shareTime);
        shareBean.setResource(data.resource);
        shareBean.setModel(data.model);
        shareBean.setLabel(data.label);
        shareBean.setCommentCount(data.commentCount);
        shareBean.setPraiseCount(data.praiseCount);
        shareBean.setSource(data.source);
        shareBean.setProductId(data.productId);
        // title receives productId, so the bean's title and product id carry the same string.
        shareBean.setTitle(data.productId);
        shareBean.setPraised(data.praised);
        shareBean.setNickName(data.nickName);
        shareBean.setAvator(data.avator);
        shareBean.setGender(data.gender);
        shareBean.setScale(data.scale);
        shareBean.setBrand(data.brand);
        shareBean.setGlassModel(data.glassModel);

        return shareBean;
    }
}
