/*
 * Turns incoming Parse pushes into Android notifications and handles taps on them. onPushReceive
 * reads the JSON payload, switches on its type field and hands it to one builder per type. Most
 * builders first check that the push is meant for the signed-in user and may run blocking Parse
 * queries or fetches before building anything. Their tap targets are either activity
 * PendingIntents or broadcasts carrying notification_id and classname extras, which onPushOpen
 * uses to mark the stored Notification row as opened and to launch one of the two allowed
 * activities.
 */
package com.dalvivex.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.dalvivex.DefaultApplication;
import com.dalvivex.R;
import com.dalvivex.chat.ChatActivity;
import com.dalvivex.chat.ListUserChatsActivity;
import com.dalvivex.data.keys.ParseColumns.ParseClassNames;
import com.dalvivex.data.keys.ParseColumns.NotificationFields;
import com.dalvivex.data.keys.ParseColumns.PostOfferFields;
import com.dalvivex.data.keys.ParseColumns.UserFields;
import com.dalvivex.post.PostOfferDetailActivity;
import com.dalvivex.post.offer.Offer;
import com.dalvivex.user.UserProfileActivity;
import com.dalvivex.util.activity.LinkExplorerActivity;
import com.dalvivex.util.dialog.Constants;
import com.dalvivex.util.dialog.Utils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides both the receive and the open hooks of the Parse push receiver, and keeps no fields,
 * so every call works only from its Context, Intent and the current ParseUser.
 */
public class PushReceiver extends ParsePushBroadcastReceiver {
    /**
     * Runs when a notification whose tap intent was built by this class is opened; the extras it
     * reads are the ones the notify methods put on their "com.parse.push.intent.OPEN" intents.
     */
    @Override
    public void onPushOpen(Context context, Intent intent) {
        // Refreshes the application's user-ready state from the current user's account type before
        // anything is opened; a ParseException here is swallowed, so the rest of the method still
        // runs.
        try {
            ParseUser u = ParseUser.getCurrentUser();
            boolean business = Utils.isBusinessAccount(u);
            ((DefaultApplication) context.getApplicationContext()).setUserReady(business);
        } catch (ParseException e) {
        }
        // app opened on click
        String notificationId = intent.getExtras().getString("notification_id", null);
        // Only the broadcast tap intents carry notification_id; chat and generic notifications
        // open activities directly and never reach this tracking.
        if (notificationId != null) {
            //track that the notification was opened
            ParseObject notification = ParseObject.create(ParseClassNames.Notification.getJsonName());
            // Setting the objectId on a fresh object lets saveInBackground write just the opened
            // flag onto that existing row without fetching it first.
            notification.setObjectId(notificationId);
            notification.put(NotificationFields.opened.getJsonName(), true);
            notification.saveInBackground();
        }


        // The class name comes from the intent extras, so it is checked against a fixed list
        // before being resolved by reflection; any other value, including null, ends the method
        // here.
        String className = intent.getExtras().getString("classname", null);
        if (!isPushOpenActivity(className)) {
            return;
        }

        try {
            Class activity;
            // After the check only PostOfferDetailActivity or UserProfileActivity can be loaded,
            // so the ClassNotFoundException branch is reached only if one of those names cannot be
            // resolved.
            activity = Class.forName(className);
            Intent launchIntent = new Intent(context, activity);
            // Copying every extra passes on the post id or usr_id that the target activity reads,
            // along with the tracking keys it does not need.
            launchIntent.putExtras(intent.getExtras());
            // NEW_TASK is required because the context here is a receiver context, not an
            // activity; CLEAR_TOP brings an existing instance of the target to the front instead
            // of stacking a copy above it.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(launchIntent);


        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }



    /**
     * Replaces the library's default handling without calling super, so a push produces only what
     * the methods below show.
     */
    @Override
    protected void onPushReceive(Context context, Intent intent) {
        JSONObject pushData = null;

        try {
            // The payload sits under the "com.parse.Data" extra; a missing or malformed payload,
            // or a missing type key, throws JSONException and the push is dropped after the stack
            // trace.
            pushData = new JSONObject(intent.getExtras().getString("com.parse.Data"));
            switch (pushData.getString("type")) {
                case "postcomment":
                    notifyPostComment(pushData, context);
                    break;
                case "chatmessage":
                    notifyChatMessage(pushData, context);
                    break;
                case "tradeoption":
                    notifyTradeOption(pushData, context);
                    break;
                case "newfollower":
                    notifyNewFollower(pushData, context);
                    break;
                case "alertresult":
                    notifyAlertResult(pushData, context);
                    break;
                case "postcommentreply":
                    notifyPostCommentReply(pushData, context);
                    break;
                // Any type not listed, including an unknown or misspelled one, falls through to
                // the generic builder, which needs its own title, message, link and class keys.
                default:
                    notifyGenericPush(pushData, context);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Notifies the post owner of a reply to a comment; it needs both the post title and the
     * replying user's name, so it fetches both objects before building anything.
     */
    private void notifyPostCommentReply(JSONObject pushData, Context context) throws JSONException {
        // Every targeted builder starts with the same guard: nothing is shown when no one is
        // signed in or when the payload's receiver id differs from the current user's objectId.
        if (ParseUser.getCurrentUser() != null) {
            String receiver = pushData.getString("receiver");
            if (ParseUser.getCurrentUser().getObjectId().equals(receiver)) {
                int color = context.getResources().getColor(R.color.colorPrimary);

                // This action together with setPackage keeps the tap as a broadcast inside this
                // app, carrying the post id, the notification row id for tracking and the class
                // name that onPushOpen checks.
                Intent intent = new Intent("com.parse.push.intent.OPEN");
                intent.putExtra(Constants.postIdKey, pushData.getString("postofferid"));
                intent.putExtra("notification_id", pushData.getString("notification"));
                intent.putExtra("classname", PostOfferDetailActivity.class.getName());
                intent.setPackage(context.getPackageName());

                // FLAG_UPDATE_CURRENT lets a matching pending intent take the newest extras; the
                // time-based request code makes each one distinct in practice.
                PendingIntent pi = PendingIntent.getBroadcast(context, generateNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // get the title of the post and the name of the commenting user
                String postTitle;
                String userName;
                // Both objects are built from ids alone and filled by fetch, which blocks until
                // the server answers.
                ParseObject po = ParseObject.create(ParseClassNames.PostOffer.getJsonName());
                po.setObjectId(pushData.getString("postofferid"));
                ParseUser user = new ParseUser();
                user.setObjectId(pushData.getString("commentuser"));

                try {
                    po.fetch();
                    user.fetch();
                    postTitle = po.getString(PostOfferFields.title.getJsonName());
                    userName = user.getString(UserFields.name.getJsonName());

                } catch (ParseException e) {
                    // If either fetch fails, no notification is shown at all, not one with a
                    // missing name or title.
                    return;
                }
                Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

                // The string resource takes the user name as its first format argument and the
                // post title as its second.
                String contentText = context.getString(R.string.post_offer_comment_reply_notification_text, userName, postTitle);
                String contentTitle = context.getString(R.string.post_offer_comment_reply_notification_title);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setContentTitle(contentTitle)
                        .setColor(color)
                        .setContentText(contentText)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                        .setSmallIcon(R.drawable.ic_message)
                        .setLargeIcon(b)
                        .setCategory(Notification.CATEGORY_EVENT)
                        .setGroupSummary(true)
                        .setGroup("group")
                        .setContentIntent(pi)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setAutoCancel(true);

                // defaults is set on the built notification, so default sound, vibration and
                // lights apply whatever the builder held.
                Notification notification = builder.build();
                notification.defaults = Notification.DEFAULT_ALL;

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // A new time-based id per notification means replies stack as separate entries
                // instead of replacing one another.
                notificationManager.notify(generateNotificationId(), notification);
            }
        }
    }

    /**
     * Notifies a user that someone followed them, showing the follower's profile picture when one
     * exists; a tap opens the follower's profile through onPushOpen.
     */
    private void notifyNewFollower(JSONObject pushData, Context context) throws JSONException {
        if (ParseUser.getCurrentUser() != null) {
            String receiver = pushData.getString("receiver");
            if (ParseUser.getCurrentUser().getObjectId().equals(receiver)) {
                int color = context.getResources().getColor(R.color.colorPrimary);
                String title = context.getString(R.string.app_name);

                //get image and user name
                Bitmap b;
                String userName;
                // The fetch and the picture download with getData both block, and any
                // ParseException from either drops the notification.
                ParseUser user = new ParseUser();
                user.setObjectId(pushData.getString("followerid"));

                try {
                    user.fetch();
                    userName = user.getString(UserFields.name.getJsonName());
                    // A follower without a picture gets the app's icon.
                    ParseFile picture = user.getParseFile(UserFields.profilePic.getJsonName());
                    if (picture != null) {
                        byte[] data = picture.getData();
                        // Decodes the whole downloaded byte array, from offset 0 to data.length,
                        // into the large icon.
                        b = BitmapFactory.decodeByteArray(data, 0, data.length);
                    } else {
                        b = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                    }

                } catch (ParseException e) {
                    return;
                }

                // usr_id carries the follower's id so that UserProfileActivity, once launched by
                // onPushOpen with the copied extras, shows that user.
                Intent intent = new Intent("com.parse.push.intent.OPEN");
                intent.putExtra("usr_id", pushData.getString("followerid"));
                intent.putExtra("notification_id", pushData.getString("notification"));
                intent.putExtra("classname", UserProfileActivity.class.getName());
                intent.setPackage(context.getPackageName());

                PendingIntent pi = PendingIntent.getBroadcast(context, generateNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                String contentText = context.getString(R.string.new_follower_notifiaction_text);

                String contentTitle = context.getString(R.string.new_follower_notifiaction_title);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                // In the expanded inbox view the follower's name is bolded ahead of the
                // notification text, with the app name as summary.
                builder.setContentTitle(contentTitle)
                        .setColor(color)
                        .setContentText(contentText)
                        .setStyle(new NotificationCompat.InboxStyle()
                                .addLine(Utils.createBoldPrefixText(userName, contentText))
                                .setSummaryText(title)
                                .setBigContentTitle(contentTitle))
                        .setSmallIcon(R.drawable.ic_add_contact)
                        .setLargeIcon(b)
                        .setCategory(Notification.CATEGORY_EVENT)
                        .setGroupSummary(true)
                        .setGroup("group")
                        .setContentIntent(pi)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setAutoCancel(true);


                Notification notification = builder.build();
                notification.defaults = Notification.DEFAULT_ALL;

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(generateNotificationId(), notification);
            }
        }
    }


    /**
     * Notifies the owner of a post about a trade option; the payload's post id is looked up as an
     * Offer and checked before the tap intent is built.
     */
    private void notifyTradeOption(JSONObject pushData, Context context) throws JSONException {
        if (ParseUser.getCurrentUser() != null) {
            final String receiver = pushData.getString("receiver");

            if (ParseUser.getCurrentUser().getObjectId().equals(receiver)) {

                int color = context.getResources().getColor(R.color.colorPrimary);

                List<Offer> offers;
                Offer offer = null;

                try {
                    // The query matches on objectId, so at most one Offer comes back and only the
                    // first element is used.
                    ParseQuery<Offer> query = new ParseQuery<>(Offer.class);
                    query.whereEqualTo("objectId", pushData.getString("post"));

                    // find blocks until the server replies; a ParseException prints its trace and
                    // shows nothing.
                    offers = query.find();
                    if (offers != null && !offers.isEmpty())
                        offer = offers.get(0);

                    // Nothing is shown when the post no longer exists or when it belongs to the
                    // current user, so a user is never notified about their own offer.
                    if (offer == null || (offer != null && offer.getUser().getObjectId().equals(ParseUser.getCurrentUser().getObjectId()))) {
                        return;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    return;
                }


                // The tap goes back through onPushOpen, which marks the notification opened and
                // launches PostOfferDetailActivity with the post id.
                Intent intent = new Intent("com.parse.push.intent.OPEN");
                intent.putExtra(Constants.postIdKey, pushData.getString("post"));
                intent.putExtra("notification_id", pushData.getString("notification"));
                intent.putExtra("classname", PostOfferDetailActivity.class.getName());
                intent.setPackage(context.getPackageName());
                // Request code and notify id come from two separate calls to
                // generateNotificationId, so they may differ by a millisecond; nothing here relies
                // on them matching.
                PendingIntent pi = PendingIntent.getBroadcast(context, generateNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification notification = new NotificationCompat.Builder(context)
                        .setColor(color)
                        .setSmallIcon(R.drawable.ic_post)
                        .setContentText(context.getString(R.string.trade_option_notifiaction_text))
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .setAutoCancel(true)
                        .setVibrate(new long[]{1000, 1000})
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .build();

                // Applied after build, this sets the notification's defaults field to DEFAULT_ALL.
                notification.defaults = Notification.DEFAULT_ALL;

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(generateNotificationId(), notification);
            }
        }
    }

    /**
     * Same lookup and checks as the trade option builder, but for an alert match, with the alert
     * icon and text; the payload must again carry receiver, post and notification keys or
     * JSONException ends the call.
     */
    private void notifyAlertResult(JSONObject pushData, Context context) throws JSONException {
        if (ParseUser.getCurrentUser() != null) {
            final String receiver = pushData.getString("receiver");

            if (ParseUser.getCurrentUser().getObjectId().equals(receiver)) {
                int color = context.getResources().getColor(R.color.colorPrimary);

                List<Offer> offers;
                Offer offer = null;

                try {
                    ParseQuery<Offer> query = new ParseQuery<>(Offer.class);
                    query.whereEqualTo("objectId", pushData.getString("post"));

                    offers = query.find();
                    if (offers != null && !offers.isEmpty())
                        offer = offers.get(0);

                    // As with trade options, a missing post or one the current user owns produces
                    // no notification.
                    if (offer == null || (offer != null && offer.getUser().getObjectId().equals(ParseUser.getCurrentUser().getObjectId()))) {
                        return;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    return;
                }


                // The tap reuses the post detail route and opened-tracking of the other post
                // notifications.
                Intent intent = new Intent("com.parse.push.intent.OPEN");
                intent.putExtra(Constants.postIdKey, pushData.getString("post"));
                intent.putExtra("notification_id", pushData.getString("notification"));
                intent.putExtra("classname", PostOfferDetailActivity.class.getName());
                intent.setPackage(context.getPackageName());
                // A new time-based request code keeps each alert's pending intent separate from
                // earlier ones.
                PendingIntent pi = PendingIntent.getBroadcast(context, generateNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification notification = new NotificationCompat.Builder(context)
                        .setColor(color)
                        .setSmallIcon(R.drawable.ic_alert_notif)
                        .setContentText(context.getString(R.string.alert_result_notification_text))
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .setAutoCancel(true)
                        .setVibrate(new long[]{1000, 1000})
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .build();

                notification.defaults = Notification.DEFAULT_ALL;

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(generateNotificationId(), notification);

            }
        }
    }

    /**
     * Shows one notification for new chat messages, which a newer chat push replaces; it opens the
     * sender's chat when at most one person has unread messages and the chat list otherwise.
     */
    private void notifyChatMessage(JSONObject pushData, Context context) throws JSONException {
        if (ParseUser.getCurrentUser() != null) {
            Integer num;
            final PendingIntent contentIntent;
            Bitmap b;
            final String receiver = pushData.getString("receiver");

            // The payload's receiver is checked here, and the stored message's receiver is checked
            // again after the query.
            if (ParseUser.getCurrentUser().getObjectId().equals(receiver)) {
                int color = context.getResources().getColor(R.color.colorPrimary);

                ParseObject chatMesssage;
                // Including userSender loads the sender's fields in the same query, so the name
                // and thumbnail below need no further fetch.
                ParseQuery<ParseObject> messageQuery = new ParseQuery<>("ChatMessage");
                messageQuery.include("userSender");
                messageQuery.whereEqualTo("objectId", pushData.getString("chatid"));

                List<ParseObject> messages;
                try {
                    messages = messageQuery.find();
                    // A message that is gone has nothing to show.
                    if (messages.isEmpty()) {
                        // The query matches one objectId, so an empty result means the message no
                        // longer exists.
                        return;
                    }
                    chatMesssage = messages.get(0);
                } catch (ParseException e) {
                    return;
                }

                // The notification is skipped if the stored message is addressed to someone else,
                // or if ChatActivity reports that a chat with this same sender is already open.
                ParseUser sender = chatMesssage.getParseUser("userSender");
                if (!chatMesssage.getParseUser("userReceiver").getObjectId().equals(ParseUser.getCurrentUser().getObjectId()) || (ChatActivity.activeUserId != null && ChatActivity.activeUserId.equals(sender.getObjectId()))) {
                    return;
                }


                // Counts distinct senders of the current user's unread messages; this blocking
                // query runs after the message lookup, and a failure drops the notification.
                try {
                    ParseQuery<ParseObject> query = new ParseQuery<>("ChatMessage");
                    query.whereEqualTo("userReceiver", ParseUser.getCurrentUser());
                    query.whereEqualTo("viewed", false);
                    // Only the sender pointer is requested, which is all the count needs.
                    query.selectKeys(Arrays.asList("userSender"));
                    List<ParseObject> chat = query.find();

                    if (chat != null && !chat.isEmpty()) {
                        // A set counts each sender once: unread messages from A, A and B give num
                        // 2, not 3.
                        Set<String> senderIds = new HashSet<>();
                        for (ParseObject cht : chat) {
                            ParseObject senderOfEachChat = cht.getParseObject("userSender");
                            senderIds.add(senderOfEachChat.getObjectId());

                        }
                        // num is 0 when nothing unread is found, for example if the message has
                        // already been marked viewed, and that case still opens the single-sender
                        // chat.
                        num = senderIds.size();
                    } else
                        num = 0;

                } catch (ParseException e) {
                    return;
                }

                String title = context.getString(R.string.app_name);
                // With num 0 or 1 the tap opens ChatActivity straight at the payload's sender,
                // passing the id, name and thumbnail URL as extras.
                if (num < 2) {
                    Intent intent = new Intent(context, ChatActivity.class);
                    intent.putExtra("usr_id", pushData.getString("usersenderid"));
                    intent.putExtra("user_name", sender.getString("name"));
                    // A sender without a thumbnail leaves the chat's picture empty.
                    ParseFile thumb = sender.getParseFile("profile_pic_thumb");
                    intent.putExtra("user_img_url", thumb != null ? thumb.getUrl() : null);

                    // Request code 2 is fixed, so with FLAG_UPDATE_CURRENT the single chat pending
                    // intent is reused and its extras are overwritten by the latest message.
                    contentIntent = PendingIntent.getActivity(context, 2,
                            intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                else {
                    // With two or more senders the summary line shows the count and the tap opens
                    // the chat list, which needs no extras.
                    title = context.getString(R.string.msg_multiple_messages_not_viewed, num.toString());

                    Intent intent = new Intent(context, ListUserChatsActivity.class);
                    contentIntent = PendingIntent.getActivity(context, 2,
                            intent, PendingIntent.FLAG_UPDATE_CURRENT);

                }

                b = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);


                // The collapsed text is "name: message", while the inbox line below shows the name
                // in bold.
                String contentText = sender.getString("name").concat(": ").concat(chatMesssage.getString("message"));

                String contentTitle = context.getString(R.string.chat_message_notifiaction_text);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setContentTitle(contentTitle)
                        .setColor(color)
                        .setContentText(contentText)
                        .setStyle(new NotificationCompat.InboxStyle()
                                .addLine(Utils.createBoldPrefixText(sender.getString("name"), chatMesssage.getString("message")))
                                .setSummaryText(title)
                                .setBigContentTitle(contentTitle))
                        .setSmallIcon(R.drawable.ic_message)
                        .setLargeIcon(b)
                        .setCategory(Notification.CATEGORY_EVENT)
                        .setGroupSummary(true)
                        .setGroup("group")
                        .setContentIntent(contentIntent)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setAutoCancel(true);


                Notification notification = builder.build();
                notification.defaults = Notification.DEFAULT_ALL;

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 2 means each new chat notification replaces the previous one rather
                // than adding another.
                notificationManager.notify(2, notification);
            }
        }
    }

    /**
     * Notifies a post owner of a new comment using only payload data; unlike the reply builder it
     * fetches nothing, since the post title arrives in the push.
     */
    private void notifyPostComment(JSONObject pushData, Context context) throws JSONException {
        if (ParseUser.getCurrentUser() != null) {
            String receiver = pushData.getString("receiver");
            if (ParseUser.getCurrentUser().getObjectId().equals(receiver)) {
                int color = context.getResources().getColor(R.color.colorPrimary);
                String title = context.getString(R.string.app_name);

                Intent intent = new Intent("com.parse.push.intent.OPEN");
                intent.putExtra(Constants.postIdKey, pushData.getString("postofferid"));
                intent.putExtra("notification_id", pushData.getString("notification"));
                intent.putExtra("classname", PostOfferDetailActivity.class.getName());
                intent.setPackage(context.getPackageName());

                PendingIntent pi = PendingIntent.getBroadcast(context, generateNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);


                String contentText = context.getString(R.string.post_offer_comment_notifiaction_text);

                String contentTitle = context.getString(R.string.post_offer_comment_notifiaction_title);

                // A missing posttitle key throws JSONException before any notification is built.
                String postTitle = pushData.getString("posttitle");
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                // In the expanded view the quoted post title is the bolded prefix, with an empty
                // remainder after it.
                builder.setContentTitle(contentTitle)
                        .setColor(color)
                        .setContentText(contentText)
                        .setStyle(new NotificationCompat.InboxStyle()
                                .addLine(Utils.createBoldPrefixText("'" + postTitle + "'", ""))
                                .setSummaryText(title)
                                .setBigContentTitle(contentTitle))
                        .setSmallIcon(R.drawable.ic_post)
                        .setLargeIcon(b)
                        .setCategory(Notification.CATEGORY_EVENT)
                        .setGroupSummary(true)
                        .setGroup("group")
                        .setContentIntent(pi)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setAutoCancel(true);


                Notification notification = builder.build();
                notification.defaults = Notification.DEFAULT_ALL;

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // A new time-based id keeps each comment notification separate from the others.
                notificationManager.notify(generateNotificationId(), notification);
            }
        }
    }

    // activities that notifications of this receiver open on click
    private static boolean isPushOpenActivity(String className) {
        // onPushOpen launches only these two classes; every broadcast tap intent built above names
        // one of them.
        return PostOfferDetailActivity.class.getName().equals(className)
                || UserProfileActivity.class.getName().equals(className);
    }

    // notification id derived from the current time in milliseconds
    private int generateNotificationId() {
        // The millisecond clock is reduced modulo Integer.MAX_VALUE so the cast keeps a
        // non-negative value: a clock reading of 2147483650 gives 3.
        return (int) (new Date().getTime() % Integer.MAX_VALUE);
    }


    /**
     * Handles pushes with no recognised type and has no receiver check, so every signed-in or
     * signed-out device that gets the push may show it.
     */
    private void notifyGenericPush(JSONObject pushData, Context context) throws JSONException {
        int color = context.getResources().getColor(R.color.colorPrimary);
        String appName = context.getString(R.string.app_name);
        PendingIntent pi = null;

        // getString throws JSONException when a key is absent, so the payload must carry message,
        // title, link and class even when link or class is left empty.
        String message = pushData.getString("message");
        String title = pushData.getString("title");


        // link and class decide what a tap opens; with neither set, no pending intent exists and
        // nothing is shown.
        String link = pushData.getString("link");
        String activityStr = pushData.getString("class");


        // A non-empty link opens LinkExplorerActivity at that URL with ads turned off through the
        // extra_show_ads flag.
        if (!TextUtils.isEmpty(link)) {
            Intent intent = new Intent(context, LinkExplorerActivity.class);
            intent.putExtra("url", link);
            intent.putExtra("extra_show_ads", false);
            pi = PendingIntent.getActivity(context, generateNotificationId(),
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

        }

        // A non-empty class is checked after the link and, when it resolves, replaces the link's
        // pending intent, so a payload with both opens the class.
        if (!TextUtils.isEmpty(activityStr)) {
            try {
                Class activity;
                activity = Class.forName(activityStr);
                Intent i = new Intent(context, activity);
                // The named activity gets no extras; it is started only from the class name.
                pi = PendingIntent.getActivity(context, generateNotificationId(),
                        i, PendingIntent.FLAG_UPDATE_CURRENT);

            } catch (ClassNotFoundException e) {
                // An unresolvable class name ends the method, so nothing is shown even when a
                // valid link was given.
                return;
            }
        }

        // Reached with a pending intent only when at least one target resolved; the payload's own
        // title and message become the notification text.
        if (pi != null) {
            Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(title)
                    .setColor(color)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setSmallIcon(R.drawable.ic_message)
                    .setLargeIcon(b)
                    .setCategory(Notification.CATEGORY_EVENT)
                    .setGroupSummary(true)
                    .setGroup("group")
                    .setContentIntent(pi)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true);


            Notification notification = builder.build();
            notification.defaults = Notification.DEFAULT_ALL;

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(generateNotificationId(), notification);
        }
    }


}
