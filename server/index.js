// Starts the dalvivex local Parse Server: http://localhost:1337/parse (see config.js for options
// and environment overrides). Normally started in the background by start.sh.
'use strict';
const config = require('./config'); // first: it sets where parse-server logs
const { ParseServer } = require('parse-server');

const options = config.parseOptions();
ParseServer.startApp(options)
  .then(() => {
    console.log(`dalvivex Parse Server on ${config.serverURL} (listening ${config.host}:${config.port})`);
    console.log(`database ${config.databaseURI.replace(/:[^:@/]*@/, ':***@')}`);
    console.log(`mails -> ${config.mailFile}, pushes -> ${config.pushFile}`);
  })
  .catch(err => {
    console.error('Parse Server failed to start:', err);
    process.exit(1);
  });
