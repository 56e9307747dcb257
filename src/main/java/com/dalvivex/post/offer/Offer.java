/*
 * Typed accessors over a post_offer ParseObject. Each getter and setter maps one property to its
 * column through PostOfferFields, except the view counter, which uses the literal key
 * times_viewed. Setters only change the local object; nothing reaches the server until the caller
 * saves it.
 */
package com.dalvivex.post.offer;

import com.dalvivex.data.keys.ParseColumns.PostOfferFields;
import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Date;
import java.util.List;

/**
 * Parse object of the "post_offer" class: one user's offer of items to trade or sell.
 */
@ParseClassName("post_offer")
public class Offer extends ParseObject {

    public ParseUser getUser() {
        return getParseUser(PostOfferFields.user.getJsonName());
    }

    public void setUser(ParseUser user) {
        put(PostOfferFields.user.getJsonName(), user);
    }

    public ParseObject getCity() {
        return getParseObject(PostOfferFields.city.getJsonName());
    }

    public void setCity(ParseObject city) {
        put(PostOfferFields.city.getJsonName(), city);
    }

    public ParseObject getCountry() {
        return getParseObject(PostOfferFields.country.getJsonName());
    }

    public void setCountry(ParseObject country) {
        put(PostOfferFields.country.getJsonName(), country);
    }

    /**
     * Parse returns false for a missing boolean, so an offer without this column reads as
     * inactive.
     */
    public boolean getActive() {
        return getBoolean(PostOfferFields.active.getJsonName());
    }

    public void setActive(boolean active) {
        put(PostOfferFields.active.getJsonName(), active);
    }

    public String getTitle() {
        return getString(PostOfferFields.title.getJsonName());
    }

    public void setTitle(String title) {
        put(PostOfferFields.title.getJsonName(), title);
    }

    public String getDescription() {
        return getString(PostOfferFields.description.getJsonName());
    }

    public void setDescription(String description) {
        put(PostOfferFields.description.getJsonName(), description);
    }

    /**
     * The result is null when the column is absent, as Parse's getList returns, and the same holds
     * for the other list getters.
     */
    public List<ParseObject> getItemsOffer() {
        return getList(PostOfferFields.itemsOffer.getJsonName());
    }

    public void setItemsOffer(List<ParseObject> items) {
        put(PostOfferFields.itemsOffer.getJsonName(), items);
    }

    public List<ParseObject> getItemsRequest() {
        return getList(PostOfferFields.itemsRequest.getJsonName());
    }

    public void setItemsRequest(List<ParseObject> items) {
        put(PostOfferFields.itemsRequest.getJsonName(), items);
    }

    /**
     * Consoles and platforms can be written here but have no getter.
     */
    public void setConsoles(List<ParseObject> consoles) {
        put(PostOfferFields.consoles.getJsonName(), consoles);
    }

    public void setPlatforms(List<ParseObject> platforms) {
        put(PostOfferFields.platforms.getJsonName(), platforms);
    }

    public boolean isInterchangeable() {
        return getBoolean(PostOfferFields.interchangeable.getJsonName());
    }

    public void setInterchangeable(boolean interchangeable) {
        put(PostOfferFields.interchangeable.getJsonName(), interchangeable);
    }

    public void setSalable(boolean salable) {
        put(PostOfferFields.salable.getJsonName(), salable);
    }

    /**
     * A missing price reads as 0.
     */
    public long getPrice() {
        return getLong(PostOfferFields.price.getJsonName());
    }

    public void setPrice(long price) {
        put(PostOfferFields.price.getJsonName(), price);
    }

    public List<ParseFile> getPictures() {
        return getList(PostOfferFields.pictures.getJsonName());
    }

    public void setPictures(List<ParseFile> pictures) {
        put(PostOfferFields.pictures.getJsonName(), pictures);
    }

    public Date getPostDate() {
        return getDate(PostOfferFields.postDate.getJsonName());
    }

    public void setPostDate(Date date) {
        put(PostOfferFields.postDate.getJsonName(), date);
    }

    /**
     * A raw List: the element type is not fixed here.
     */
    public List getThumbs() {
        return getList(PostOfferFields.thumbs.getJsonName());
    }

    public int getTimesViewed() {
        // A missing counter reads as 0.
        return getInt("times_viewed");
    }

    public void setTimesViewed(int timesViewed) {
        put("times_viewed", timesViewed);
    }
}
