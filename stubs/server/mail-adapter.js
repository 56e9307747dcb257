// STAND-IN for a real e-mail service (e.g. a Mailgun/SMTP mail adapter for Parse Server).
// This is a stand-in: it sends nothing. Every mail Parse Server would send is appended as one
// JSON line to a file (by default <data>/mail.jsonl) so that tests can read it:
//   {"time":"…","type":"verifyEmail"|"passwordReset"|"mail","to":"…","subject":"…","text":"…","link":"…"}
// "link" is parse-server's own link; a GET on a verification link verifies the address through
// parse-server's own route, a GET on a reset link opens parse-server's password reset page.
'use strict';
const fs = require('fs');
const path = require('path');

function createMailAdapter(options = {}) {
  const file = options.file || path.join(process.cwd(), 'mail.jsonl');
  fs.mkdirSync(path.dirname(file), { recursive: true });
  fs.appendFileSync(file, ''); // the file exists (maybe empty) once the server runs

  function record(type, mail) {
    const text = mail.text || '';
    const found = text.match(/https?:\/\/\S+/);
    const line = {
      time: new Date().toISOString(),
      type,
      to: mail.to,
      subject: mail.subject,
      text,
      link: mail.link || (found ? found[0] : null),
    };
    fs.appendFileSync(file, JSON.stringify(line) + '\n');
    return Promise.resolve();
  }

  function userText(kind, { link, appName, user }) {
    const email = user.get('email') || user.get('username');
    if (kind === 'verify') {
      return {
        to: email,
        subject: 'Please verify your e-mail for ' + appName,
        text: 'Hi,\n\nYou are being asked to confirm the e-mail address ' + email + ' with ' +
          appName + '\n\nClick here to confirm it:\n' + link,
        link,
      };
    }
    return {
      to: email,
      subject: 'Password Reset for ' + appName,
      text: 'Hi,\n\nYou requested to reset your password for ' + appName + '.\n\nClick here to reset it:\n' + link,
      link,
    };
  }

  return {
    file,
    sendMail: mail => record('mail', mail),
    sendVerificationEmail: opts => record('verifyEmail', userText('verify', opts)),
    sendPasswordResetEmail: opts => record('passwordReset', userText('reset', opts)),
  };
}

module.exports = createMailAdapter;
