/*
 * Picks the row builder for a feed post from the object id of its category pointer, compared
 * against fixed ids. Each case reads the related objects that kind of row needs from the post and
 * hands them to that builder's constructor; any other id gives null.
 */
package com.dalvivex.newsfeed.list_view_clases.feeditems;

import com.dalvivex.data.keys.ParseColumns;
import com.parse.ParseObject;

public class ItemBuilderFactory extends BaseItemBuilder {

	public ItemBuilder createItemBuilder(ParseObject item) {
		ItemBuilder itemBuilder;
		// Only the pointer's object id is read, so the category object itself need not be fetched.
		String category = item.getParseObject(
				ParseColumns.PostFields.category.getJsonName()).getObjectId();
		switch (category) {
		case "cdX1CGy08t":
			ParseObject postOffer = item
					.getParseObject(ParseColumns.PostFields.postOffer
							.getJsonName());
			ParseObject user = item.getParseObject(ParseColumns.PostFields.user
					.getJsonName());
			ParseObject city = item.getParseObject(ParseColumns.PostFields.city
					.getJsonName());
			ParseObject country = item
					.getParseObject(ParseColumns.PostFields.country
							.getJsonName());
			itemBuilder = new PostOfferFeedItem(postOffer, user, city, country);
			break;
		case "bxmhjU6Te2":
			ParseObject postNew = item
					.getParseObject(ParseColumns.PostFields.postNew
							.getJsonName());
			// All cases share one switch scope, so user and city declared in the first case are
			// reassigned here.
			user = item.getParseObject(ParseColumns.PostFields.user
					.getJsonName());
			city = item.getParseObject(ParseColumns.PostFields.city
					.getJsonName());
			itemBuilder = new PostNewItemBuilder(postNew, user, city);
			break;
		case "XbUOtGumis":
			ParseObject postState = item
					.getParseObject(ParseColumns.PostFields.postState
							.getJsonName());
			user = item.getParseObject(ParseColumns.PostFields.user
					.getJsonName());
			itemBuilder = new PostStateFeedItem(postState, user);
			break;
		case "I68rRu4a87":
			ParseObject postAd = item
					.getParseObject(ParseColumns.PostFields.postAd
							.getJsonName());

			itemBuilder = new PostAdItemBuilder(postAd);
			break;
		default:
			itemBuilder = null;
			break;
		}
		return itemBuilder;
	}

}
