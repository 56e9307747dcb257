/*
 * Maps Java constants to the exact Parse class and column names that the app reads and writes.
 * Each nested enum covers one Parse class and keeps the stored name in a field returned by
 * getJsonName(), so queries use that string rather than the constant's own name. The two can
 * differ: UserFields.informationFilled returns "information_filled" and ParseClassNames.PostOffer
 * returns "post_offer".
 */
package com.dalvivex.data.keys;

/**
 * This class consolidates all Parse class names and column names
 *
 */

public final class ParseColumns {

    /**
     * Columns of ChatMessage rows; here each constant's string equals its name, so name() and
     * getJsonName() give the same text.
     */
    public enum ChatMessageFields {
        userSender("userSender"),
        viewed("viewed"),
        message("message"),
        chat("chat"),
        userReceiver("userReceiver");

        /**
         * Each constant passes its stored column name here; the field is set once and only read
         * through getJsonName.
         */
        ChatMessageFields(String jsonName) {
            this.jsonName = jsonName;
        }

        private String jsonName;

        /**
         * Returns the Parse column string; for example, userSender gives "userSender".
         */
        public String getJsonName() {
            return jsonName;
        }
    }

    public enum NotificationFields {
        postOfferComment("postOfferComment"),
        opened("opened"),
        user("user"),
        respondingUser("respondingUser"),
        type("type"),
        postOffer("postOffer"),
        follower("follower");

        NotificationFields(String jsonName) {
            this.jsonName = jsonName;
        }

        private String jsonName;

        public String getJsonName() {
            return jsonName;
        }
    }

    /**
     * Shares words such as name, active and platform with other groups; enum scoping keeps each
     * group's constants apart, so the same word can appear in several enums.
     */
    public enum ConsoleFilterFields {
        name("name"),
        active("active"),
        console("console"),
        platform("platform"),
        category("category");


        ConsoleFilterFields(String jsonName) {
            this.jsonName = jsonName;
        }

        private String jsonName;

        public String getJsonName() {
            return jsonName;
        }
    }

    /**
     * ISO is upper case in both the constant and the stored string, so a lookup of this column
     * must match that case.
     */
    public enum CurrencyFields {
        name("name"),
        coin("coin"),
        ISO("ISO"),
        coinSymbol("coinSymbol");


        CurrencyFields(String jsonName) {
            this.jsonName = jsonName;
        }

        private String jsonName;

        public String getJsonName() {
            return jsonName;
        }
    }

    public enum PostCommentFields {
        content("content"),
        urlAttached("urlAttached"),
        imageAttached("imageAttached");


        PostCommentFields(String jsonName) {
            this.jsonName = jsonName;
        }

        private String jsonName;

        public String getJsonName() {
            return jsonName;
        }
    }

    public enum GameFields {
        name("name"),
        platform("platform"),
        thumb("thumb"),
        active("active"),
        releaseDate("releaseDate");


        GameFields(String jsonName) {
            this.jsonName = jsonName;
        }

        private String jsonName;

        public String getJsonName() {
            return jsonName;
        }
    }

    public enum LinkFields {
        link("link"),
        image("image"),
        content("content");

        LinkFields(String jsonName) {
            this.jsonName = jsonName;
        }

        private String jsonName;

        public String getJsonName() {
            return jsonName;
        }
    }


    public enum ChatFields {
        user("user"),
        postAttached("postAttached"),
        date("date"),
        content("content"),
        postOffer("postOffer"),
        imageAttached("imageAttached");

        ChatFields(String jsonName) {
            this.jsonName = jsonName;
        }

        private String jsonName;

        public String getJsonName() {
            return jsonName;
        }
    }

    public enum UserSettingsFields {
        user("user"),
        notifyPosts("notifyPosts"),
        notifyPostOfferComments("notifyPostOfferComments"),
        notifyChatsMessages("notifyChatsMessages");

        UserSettingsFields(String jsonName) {
            this.jsonName = jsonName;
        }

        private String jsonName;

        public String getJsonName() {
            return jsonName;
        }
    }


    /**
     * Several constants map to snake_case columns: postDate gives "post_date", itemsRequest gives
     * "items_request" and itemsOffer gives "items_offer", so name() cannot stand in for
     * getJsonName() here.
     */
    public enum PostOfferFields {
        price("price"),
        user("user"),
        postDate("post_date"),
        itemsRequest("items_request"),
        pictures("pictures"),
        salable("salable"),
        interchangeable("interchangeable"),
        title("title"),
        description("description"),
        itemsOffer("items_offer"),
        thumbs("thumbs"),
        active("active"),
        city("city"),
        country("country"),
        platforms("platforms"),
        consoles("consoles");

        PostOfferFields(String jsonName) {
            this.jsonName = jsonName;
        }

        private String jsonName;

        public String getJsonName() {
            return jsonName;
        }
    }

    public enum UserAccountFields {
        user("user"),
        accountCategory("accountCategory"),
        endDate("endDate");

        UserAccountFields(String jsonName) {
            this.jsonName = jsonName;
        }

        private String jsonName;

        public String getJsonName() {
            return jsonName;
        }
    }


    public enum UserFollowFields {
        userFollowing("userFollowing"),
        userFollower("userFollower");

        UserFollowFields(String jsonName) {
            this.jsonName = jsonName;
        }

        private String jsonName;

        public String getJsonName() {
            return jsonName;
        }
    }


    /**
     * Columns on the Parse user. informationFilled, profilePic, profilePicThumb and preferencesSet
     * map to snake_case names such as "profile_pic", while the rest keep their constant names.
     * informationFilled and active match the literals "information_filled" and "active" that
     * AutActivity writes.
     */
    public enum UserFields {
        emailVerified("emailVerified"),
        informationFilled("information_filled"),
        name("name"),
        phone("phone"),
        profilePic("profile_pic"),
        profilePicThumb("profile_pic_thumb"),
        city("city"),
        country("country"),
        /**
         * The stored column name is "preferences_setted"; queries must use this exact string.
         */
        preferencesSet("preferences_setted"),
        postOfferTutorialSeen("postOfferTutorialSeen"),
        lastEntry("lastEntry"),
        active("active");



        UserFields(String jsonName) {
            this.jsonName = jsonName;
        }

        private String jsonName;

        public String getJsonName() {
            return jsonName;
        }
    }


    /**
     * postDate, itemsRelated, postOffer and postState map to snake_case columns, while postAd and
     * postNew keep camel case.
     */
    public enum PostFields {
        title("title"),
        postDate("post_date"),
        category("category"),
        itemsRelated("items_related"),
        postOffer("post_offer"),
        postState("post_state"),
        postAd("postAd"),
        postNew("postNew"),
        user("user"),
        city("city"),
        active("active"),
        country("country"),
        consoles("consoles"),
        platforms("platforms");


        PostFields(String jsonName) {
            this.jsonName = jsonName;
        }

        private String jsonName;

        public String getJsonName() {
            return jsonName;
        }
    }


    public enum PostNewFields {
        content("content"),
        user("user"),
        urlAttached("urlAttached"),
        imageAttached("imageAttached"),
        consoles("consoles"),
        platforms("platforms");


        PostNewFields(String jsonName) {
            this.jsonName = jsonName;
        }

        private String jsonName;

        public String getJsonName() {
            return jsonName;
        }
    }


    public enum CityFields {
        name("name"),
        country("country");


        CityFields(String jsonName) {
            this.jsonName = jsonName;
        }

        private String jsonName;

        public String getJsonName() {
            return jsonName;
        }
    }


    public enum AccountFields {
        items("items"),
        city("city"),
        user("user"),
        active("active");

        AccountFields(String jsonName) {
            this.jsonName = jsonName;
        }

        private String jsonName;

        public String getJsonName() {
            return jsonName;
        }
    }


    /**
     * Columns that Parse keeps on every object, so they apply to any class named in
     * ParseClassNames.
     */
    public enum BaseObjectFields {
        objectId("objectId"),
        createdAt("createdAt");

        BaseObjectFields(String jsonName) {
            this.jsonName = jsonName;
        }

        private String jsonName;

        public String getJsonName() {
            return jsonName;
        }

    }




    /**
     * Class names are stored in mixed styles: City, Post, Console and Country map to lowercase
     * names, PostCategory and PostOffer map to snake_case, and the rest keep their constant names.
     */
    public enum ParseClassNames {
        Alert("Alert"),
        City("city"),
        PostState("PostState"),
        Post("post"),
        PostCategory("post_category"),
        UserFollow("UserFollow"),
        UserAccount("UserAccount"),
        AccountCategory("AccountCategory"),
        PostOffer("post_offer"),
        UserSettings("UserSettings"),
        PostOfferComment("PostOfferComment"),
        PostAd("PostAd"),
        Console("console"),
        PostNew("PostNew"),
        Country("country"),
        Item("Item"),
        Notification("Notification"),
        ChatMessage("ChatMessage");

        ParseClassNames(String jsonName) {
            this.jsonName = jsonName;
        }

        private String jsonName;

        /**
         * Used wherever a Parse class name is needed; for example, Post gives "post", not "Post".
         */
        public String getJsonName() {
            return jsonName;
        }

    }


}
