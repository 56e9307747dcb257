// Cloud Code for the dalvivex Parse Server (loaded by server/index.js as `cloud`).
// Cloud functions the app calls (CreateNewUserData, createUserThumb, createPostThumbs,
// createPostForPostOffer, notifyOfferUsersRelated, notifyOfferAlertsRelated, ...) go here.
// Seeded ids to know about: see server/seed.json (e.g. the regular AccountCategory "RegularAcc1").
'use strict';
