/*
 * Groups plain value classes for challenge data: contestants, invitations, ranking rows, running
 * challenges and the user's placings in finished challenges. Every field is a String with no
 * parsing or checks, so a field stays null until its setter runs, and numbers such as scores,
 * counts and ranks stay text that callers must convert. The nested classes are static and share
 * nothing, so each is built on its own without a ChallengeInfo instance, and the outer class holds
 * no state.
 */
package com.velderix.reid.bean;

/**
 * Challenge data the screens fill by hand from the server's JSON.
 */
public class ChallengeInfo {
    /** A player in a challenge. */
    public static class ContestantBean {
        /**
         * Fields start as null, and each getter hands back exactly the reference its setter
         * stored, with no trimming or validation.
         */
        private String nickName;
        private String id;
        /**
         * The portrait address is kept as plain text; nothing here checks or resolves it.
         */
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

    /** An invitation to a challenge. */
    public static class ChallengeMessages {
        /**
         * Three of its fields, nickName, id and portraitUrl, match ContestantBean's, but the types
         * are unrelated, so moving data between them means copying field by field.
         */
        private String nickName;
        private String id;
        private String cid;
        private String mid;
        /**
         * Stored as free text; the same field name appears in ChallengesBean and MyRanking, and no
         * set of allowed values is enforced here.
         */
        private String challengeType;
        private String portraitUrl;

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getCid() {
            return cid;
        }

        public void setCid(String cid) {
            this.cid = cid;
        }

        public String getMid() {
            return mid;
        }

        public void setMid(String mid) {
            this.mid = mid;
        }

        public String getChallengeType() {
            return challengeType;
        }

        public void setChallengeType(String challengeType) {
            this.challengeType = challengeType;
        }

        public String getPortraitUrl() {
            return portraitUrl;
        }

        public void setPortraitUrl(String portraitUrl) {
            this.portraitUrl = portraitUrl;
        }
    }

    /** A row of a challenge's ranking. */
    public static class RankingBean {
        /**
         * Fields start as null; a row with only some setters called keeps the rest null.
         */
        private String nickName;
        private String id;
        private String portraitUrl;
        /**
         * Kept as text, so comparing two scores with String.compareTo orders "10" before "9";
         * parse before sorting by score.
         */
        private String score;
        /**
         * As a String, the car number keeps leading zeros that a numeric type would drop.
         */
        private String carNumber;
        /**
         * The rank is text too; a value such as "12" has to be parsed before any arithmetic or
         * numeric ordering.
         */
        private String ranking;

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

        public String getScore() {
            return score;
        }

        public void setScore(String score) {
            this.score = score;
        }

        public String getCarNumber() {
            return carNumber;
        }

        public void setCarNumber(String carNumber) {
            this.carNumber = carNumber;
        }

        public String getRanking() {
            return ranking;
        }

        public void setRanking(String ranking) {
            this.ranking = ranking;
        }
    }

    /** A running challenge. */
    public static class ChallengesBean {
        /**
         * Fields start as null until set; nothing here ties a running challenge to its ranking
         * rows.
         */
        private String id;
        private String challengeType;
        private String initiatorId;
        private String initiatorName;
        private String longTime;
        /**
         * An unset count stays null rather than zero, and Integer.parseInt(null) throws
         * NumberFormatException, so callers must check for null before parsing.
         */
        private String count;
        /**
         * Kept as the raw text; no unit or time format is imposed here.
         */
        private String surplusTime;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getChallengeType() {
            return challengeType;
        }

        public void setChallengeType(String challengeType) {
            this.challengeType = challengeType;
        }

        public void setInitiatorId(String initiatorId) {
            this.initiatorId = initiatorId;
        }

        public String getInitiatorName() {
            return initiatorName;
        }

        public void setInitiatorName(String initiatorName) {
            this.initiatorName = initiatorName;
        }

        public void setLongTime(String longTime) {
            this.longTime = longTime;
        }

        public String getCount() {
            return count;
        }

        public void setCount(String count) {
            this.count = count;
        }

        public String getSurplusTime() {
            return surplusTime;
        }

        public void setSurplusTime(String surplusTime) {
            this.surplusTime = surplusTime;
        }
    }

    /** A finished challenge and the user's rank in it. */
    public static class MyRanking {
        /**
         * Same field name as in ChallengeMessages, but nothing in these classes links the two
         * objects.
         */
        private String cid;
        private String name;
        private String challengeType;
        /**
         * Stored as given with no date parsing, so sorting rows by it follows the text's
         * characters, not its time value.
         */
        private String createTime;
        /**
         * Another rank held as text; parse it before comparing numerically.
         */
        private String ranking;

        public String getCid() {
            return cid;
        }

        public void setCid(String cid) {
            this.cid = cid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getChallengeType() {
            return challengeType;
        }

        public void setChallengeType(String challengeType) {
            this.challengeType = challengeType;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public String getRanking() {
            return ranking;
        }

        public void setRanking(String ranking) {
            this.ranking = ranking;
        }
    }
}
