// STAND-IN for Parse Server's Facebook auth adapter (which checks the access token against
// Facebook's Graph API). This is a stand-in: no network. It accepts authData.facebook
// {id, access_token} whenever both are non-empty strings, and rejects anything else.
// Used as `auth: { facebook: { module: <this file> } }`; parse-server 9.10.0 merges the
// validateAuthData/validateAppId functions of this module over its built-in facebook adapter.
'use strict';

function nonEmpty(s) {
  return typeof s === 'string' && s.length > 0;
}

function validateAuthData(authData) {
  if (authData && nonEmpty(authData.id) && nonEmpty(authData.access_token)) {
    return Promise.resolve();
  }
  // Same error as the real adapter: Parse.Error.OBJECT_NOT_FOUND (101). parse-server sets global.Parse.
  const message = 'Facebook auth is invalid for this user.';
  const err = global.Parse ? new global.Parse.Error(101, message) : Object.assign(new Error(message), { code: 101 });
  return Promise.reject(err);
}

function validateAppId() {
  return Promise.resolve();
}

module.exports = { validateAuthData, validateAppId };
