/*
 * Holds plain String-only value classes for friend data: friends or contacts who have an account,
 * contacts who don't, friend requests and search hits. Nothing is parsed or checked; a field stays
 * null until its setter runs, and each getter returns exactly what was stored. The classes are
 * static and independent, so each is built alone without a FriendsInfo instance.
 */
package com.velderix.reid.bean;

/**
 * Friend data the screens fill by hand from the server's JSON.
 */
public class FriendsInfo {
    /** A friend, or a contact who has an account. */
    public static class FriendsBean {
        /**
         * Fields start as null; a bean filled from a partial reply keeps the missing ones null.
         */
        private String nickName;
        private String id;
        private String portraitUrl;
        /**
         * Raw text; no date format is imposed or checked here.
         */
        private String birthday;
        /**
         * Held as text so leading zeros and a leading plus sign survive, which storing the number
         * as a number would lose.
         */
        private String phone;
        /**
         * Free text; SearchBean has a field of the same name, and no set of allowed values is
         * enforced here.
         */
        private String friendStatus;

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPortraitUrl() {
            return portraitUrl;
        }

        public void setPortraitUrl(String portraitUrl) {
            this.portraitUrl = portraitUrl;
        }

        public String getBirthday() {
            return birthday;
        }

        public void setBirthday(String birthday) {
            this.birthday = birthday;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getFriendStatus() {
            return friendStatus;
        }

        public void setFriendStatus(String friendStatus) {
            this.friendStatus = friendStatus;
        }
    }

    /** A contact without an account. */
    public static class PhonesBean {
        /**
         * With no id field, one PhonesBean can only be told from another by its nickName and phone
         * text.
         */
        private String nickName;
        private String phone;

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }
    }

    /** A friend request. */
    public static class MessagesBean {
        /**
         * Carries the same three fields as ContestantBean in ChallengeInfo, but the types are
         * unrelated and cannot be assigned to each other.
         */
        private String nickName;
        private String id;
        private String portraitUrl;

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPortraitUrl() {
            return portraitUrl;
        }

        public void setPortraitUrl(String portraitUrl) {
            this.portraitUrl = portraitUrl;
        }
    }

    /** A user found by a search. */
    public static class SearchBean {
        private String id;
        /**
         * Held as given, with no format check.
         */
        private String email;
        private String nickName;
        private String portraitUrl;
        /**
         * Same free-text status as in FriendsBean; nothing keeps the two consistent.
         */
        private String friendStatus;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public String getPortraitUrl() {
            return portraitUrl;
        }

        public void setPortraitUrl(String portraitUrl) {
            this.portraitUrl = portraitUrl;
        }

        public String getFriendStatus() {
            return friendStatus;
        }

        public void setFriendStatus(String friendStatus) {
            this.friendStatus = friendStatus;
        }
    }
}
