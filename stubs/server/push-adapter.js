// STAND-IN for real push delivery (FCM / APNs, i.e. @parse/push-adapter) in Parse Server.
// This is a stand-in: it does no network. Each push that Parse Server hands to it is appended as
// one JSON line to a file (by default <data>/push.jsonl) so that tests can read it:
//   {"time":"…","pushStatus":"…","data":{…payload…},
//    "installations":[{"installationId":"…","deviceType":"android","user":"<_User objectId>"|null}]}
// and every installation is reported as transmitted.
// Note: parse-server only hands installations that HAVE a deviceToken to a push adapter, unless the
// push query itself has a deviceToken condition; an app without FCM saves its installation without
// one. To reach those too, add e.g. deviceToken: {$ne: "-"} to the push's where.
'use strict';
const fs = require('fs');
const path = require('path');

function createPushAdapter(options = {}) {
  const file = options.file || path.join(process.cwd(), 'push.jsonl');
  fs.mkdirSync(path.dirname(file), { recursive: true });
  fs.appendFileSync(file, ''); // the file exists (maybe empty) once the server runs

  return {
    file,
    getValidPushTypes() {
      return ['android', 'ios'];
    },
    send(body, installations, pushStatus) {
      const line = {
        time: new Date().toISOString(),
        pushStatus: pushStatus || null,
        data: (body && body.data) || {},
        installations: installations.map(i => ({
          installationId: i.installationId || null,
          deviceType: i.deviceType || null,
          user: (i.user && i.user.objectId) || null,
        })),
      };
      fs.appendFileSync(file, JSON.stringify(line) + '\n');
      return Promise.resolve(
        installations.map(i => ({
          transmitted: true,
          device: { deviceType: i.deviceType, deviceToken: i.deviceToken },
        }))
      );
    },
  };
}

module.exports = createPushAdapter;
