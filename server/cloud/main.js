// Cloud Code for the dalvivex Parse Server (loaded by server/index.js as `cloud`).
// Cloud functions the app calls (CreateNewUserData, createUserThumb, createPostThumbs,
// createPostForPostOffer, notifyOfferUsersRelated, notifyOfferAlertsRelated) and the afterSave
// triggers that notify users (UserFollow, PostOfferComment, ChatMessage) or keep a feed post's title.
// Push payloads carry the keys notifications/PushReceiver.java reads for each "type".
// Seeded ids to know about: see server/seed.json (e.g. the regular AccountCategory "RegularAcc1").
'use strict';
const { Jimp } = require('jimp');

const master = { useMasterKey: true };
const THUMB_WIDTH = 100;
const OFFERS_CATEGORY = 'cdX1CGy08t';
const REGULAR_ACCOUNT = 'RegularAcc1';

async function thumbOf(file) {
  const image = await Jimp.read(Buffer.from(await file.getData(), 'base64'));
  image.resize({ w: THUMB_WIDTH });
  const data = await image.getBuffer(image.mime);
  return new Parse.File('thumb.' + image.mime.split('/')[1], { base64: data.toString('base64') }).save(master);
}

// The UserSettings switch that turns each push type off; newfollower has none.
const SWITCHES = { chatmessage: 'notifyChatsMessages', postcomment: 'notifyPostOfferComments',
  postcommentreply: 'notifyPostOfferComments', tradeoption: 'notifyPosts', alertresult: 'notifyPosts' };

// No push when the receiver's newest settings turn its type off.
// The app's installations have no deviceToken (no push service); parse-server skips those unless
// the push's where names deviceToken itself, hence the deviceToken clause.
async function push(user, data) {
  const settings = await new Parse.Query('UserSettings').equalTo('user', user).descending('createdAt').first(master);
  if (settings && settings.get(SWITCHES[data.type]) === false) return;
  const where = new Parse.Query(Parse.Installation).equalTo('user', user).notEqualTo('deviceToken', '-');
  return Parse.Push.send({ where, data }, master);
}

async function notify(userId, type, columns, data) {
  const user = Parse.User.createWithoutData(userId);
  const notification = await new Parse.Object('Notification').save({ user, type, opened: false, ...columns }, master);
  await push(user, { type, receiver: userId, notification: notification.id, ...data });
}

// Notifies, once each, the owners (other than the offer's) of the active rows of className whose
// itemsColumn holds an item the offer offers.
async function notifyOwnersOfMatches(offerId, className, itemsColumn, type) {
  const offer = await new Parse.Query('post_offer').get(offerId, master);
  const users = new Set();
  await new Parse.Query(className)
    .containedIn(itemsColumn, offer.get('items_offer'))
    .equalTo('active', true)
    .notEqualTo('user', offer.get('user'))
    .each(row => users.add(row.get('user').id), master);
  for (const userId of users) {
    await notify(userId, type, { postOffer: offer }, { post: offer.id });
  }
  return users.size;
}

// A Facebook account's email counts as verified; only the master key may set that flag.
Parse.Cloud.define('CreateNewUserData', async request => {
  const user = await new Parse.Query(Parse.User).get(request.params.userid, master);
  if ((user.get('authData') || {}).facebook && !user.get('emailVerified')) {
    await user.save({ emailVerified: true }, master);
  }
  if (!(await new Parse.Query('UserAccount').equalTo('user', user).first(master))) {
    await new Parse.Object('UserAccount').save({
      user,
      accountCategory: Parse.Object.extend('AccountCategory').createWithoutData(REGULAR_ACCOUNT),
    }, master);
  }
  return 'ok';
});

Parse.Cloud.define('createUserThumb', async request => {
  const user = await new Parse.Query(Parse.User).get(request.params.userid, master);
  if (user.get('profile_pic')) {
    user.set('profile_pic_thumb', await thumbOf(user.get('profile_pic')));
    await user.save(null, master);
  }
  return 'ok';
});

Parse.Cloud.define('createPostThumbs', async request => {
  const offer = await new Parse.Query('post_offer').get(request.params.postofferid, master);
  offer.set('thumbs', await Promise.all((offer.get('pictures') || []).map(thumbOf)));
  await offer.save(null, master);
  return 'ok';
});

Parse.Cloud.define('createPostForPostOffer', async request => {
  const offer = await new Parse.Query('post_offer').get(request.params.postofferid, master);
  const post = await new Parse.Object('post').save({
    title: offer.get('title'),
    post_date: offer.get('post_date'),
    category: Parse.Object.extend('post_category').createWithoutData(OFFERS_CATEGORY),
    post_offer: offer,
    items_related: offer.get('items_offer'),
    user: offer.get('user'),
    city: offer.get('city'),
    country: offer.get('country'),
    consoles: offer.get('consoles'),
    platforms: offer.get('platforms'),
    active: true,
  }, master);
  return post.id;
});

// An edited offer's title reaches its feed post, which "My posts" and search read.
Parse.Cloud.afterSave('post_offer', async request => {
  if (!request.original || request.original.get('title') === request.object.get('title')) return;
  const posts = await new Parse.Query('post').equalTo('post_offer', request.object).find(master);
  await Parse.Object.saveAll(posts.map(post => post.set('title', request.object.get('title'))), master);
});

Parse.Cloud.define('notifyOfferUsersRelated', async request =>
  String(await notifyOwnersOfMatches(request.params.postofferid, 'post_offer', 'items_request', 'tradeoption')));

Parse.Cloud.define('notifyOfferAlertsRelated', async request =>
  String(await notifyOwnersOfMatches(request.params.postofferid, 'Alert', 'items', 'alertresult')));

Parse.Cloud.afterSave('UserFollow', async request => {
  if (request.original) return;
  const follower = request.object.get('userFollower');
  await notify(request.object.get('userFollowing').id, 'newfollower', { follower }, { followerid: follower.id });
});

Parse.Cloud.afterSave('PostOfferComment', async request => {
  if (request.original) return;
  const comment = request.object;
  const commenter = comment.get('user');
  const postOffer = comment.get('postOffer');
  if (comment.get('isReply')) {
    const replied = await new Parse.Query('PostOfferComment').get(comment.get('postOfferCommentReply').id, master);
    if (replied.get('user').id === commenter.id) return;
    await notify(replied.get('user').id, 'postcommentreply',
      { postOffer, postOfferComment: comment, respondingUser: commenter },
      { postofferid: postOffer.id, commentuser: commenter.id });
  } else {
    const offer = await new Parse.Query('post_offer').get(postOffer.id, master);
    if (offer.get('user').id === commenter.id) return;
    await notify(offer.get('user').id, 'postcomment',
      { postOffer, postOfferComment: comment },
      { postofferid: offer.id, posttitle: offer.get('title') });
  }
});

Parse.Cloud.afterSave('ChatMessage', async request => {
  if (request.original) return;
  const receiver = request.object.get('userReceiver');
  await push(receiver, {
    type: 'chatmessage',
    receiver: receiver.id,
    chatid: request.object.id,
    usersenderid: request.object.get('userSender').id,
  });
});
