// Parse Server options for the dalvivex local backend. Shared by index.js (the server) and
// seed.js (which starts a second, private instance on the same database to write fixed objectIds).
// Environment overrides: DALVIVEX_DATA, DALVIVEX_HOST, PORT, DATABASE_URI (or DALVIVEX_PG_PORT),
// PARSE_MASTER_KEY, PARSE_SERVER_URL, PARSE_PUBLIC_SERVER_URL.
'use strict';
const fs = require('fs');
const path = require('path');

const dataDir = path.resolve(process.env.DALVIVEX_DATA || path.join(__dirname, '.data'));
const logsFolder = path.join(dataDir, 'logs');
// parse-server sets up its file logger when first required: point it at <data>/logs before that.
process.env.PARSE_SERVER_LOGS_FOLDER = process.env.PARSE_SERVER_LOGS_FOLDER || logsFolder;

const stubs = path.join(__dirname, '..', 'stubs', 'server');
const createMailAdapter = require(path.join(stubs, 'mail-adapter.js'));
const createPushAdapter = require(path.join(stubs, 'push-adapter.js'));
const { FileSystemAdapter } = require('parse-server');

const host = process.env.DALVIVEX_HOST || '127.0.0.1';
const port = Number(process.env.PORT || 1337);
const mountPath = '/parse';
const serverURL = process.env.PARSE_SERVER_URL || `http://localhost:${port}${mountPath}`;

function pgPort() {
  if (process.env.DALVIVEX_PG_PORT) return process.env.DALVIVEX_PG_PORT;
  try {
    return fs.readFileSync(path.join(dataDir, 'pg.port'), 'utf8').trim();
  } catch {
    return '54329';
  }
}
const databaseURI = process.env.DATABASE_URI || `postgres://postgres@127.0.0.1:${pgPort()}/dalvivex`;

const appId = 'YOUR_PARSE_APPLICATION_ID';
const clientKey = 'YOUR_PARSE_CLIENT_KEY';
const masterKey = process.env.PARSE_MASTER_KEY || 'dalvivex-master-key';
const mailFile = path.join(dataDir, 'mail.jsonl');
const pushFile = path.join(dataDir, 'push.jsonl');

function parseOptions(extra = {}) {
  fs.mkdirSync(dataDir, { recursive: true });
  process.chdir(dataDir); // the files adapter keeps uploads in ./files, i.e. <data>/files
  return {
    appId,
    clientKey,
    masterKey,
    databaseURI,
    databaseOptions: { enableSchemaHooks: true }, // seed.js writes through a second instance
    filesAdapter: new FileSystemAdapter(),
    serverURL,
    publicServerURL: process.env.PARSE_PUBLIC_SERVER_URL || serverURL,
    mountPath,
    logsFolder: process.env.PARSE_SERVER_LOGS_FOLDER,
    host,
    port,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    allowClientClassCreation: true,
    enforcePrivateUsers: false, // the app shows other users (profiles, comments, chats)
    verifyUserEmails: true,
    appName: 'dalvivex',
    emailAdapter: createMailAdapter({ file: mailFile }),
    push: { adapter: createPushAdapter({ file: pushFile }) },
    auth: { facebook: { module: path.join(stubs, 'facebook-auth.js') } },
    ...extra,
  };
}

module.exports = { dataDir, host, port, mountPath, serverURL, databaseURI, appId, clientKey, masterKey, mailFile, pushFile, parseOptions };
