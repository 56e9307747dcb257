// Loads server/seed.json into the running dalvivex backend; safe to run again (start.sh runs it).
// Rows need fixed objectIds, which the main server refuses (no allowCustomObjectId there, since
// with it parse-server demands an objectId on every create). So this script starts a second,
// private Parse Server instance on the same database with allowCustomObjectId, on a random
// loopback port, and writes the rows through its REST API: GET by objectId, then PUT (update)
// or POST (create with that objectId). Files (console thumbs) and Parse Config go through the
// main server (http://localhost:1337/parse), which must be running.
'use strict';
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');
const config = require('./config'); // first: it sets where parse-server logs
const { ParseServer } = require('parse-server');

const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));

function headers(extra = {}) {
  return {
    'X-Parse-Application-Id': config.appId,
    'X-Parse-Master-Key': config.masterKey,
    'Content-Type': 'application/json',
    ...extra,
  };
}

async function call(base, method, route, body, extraHeaders) {
  const res = await fetch(base + route, {
    method,
    headers: headers(extraHeaders),
    body: body === undefined ? undefined : Buffer.isBuffer(body) ? body : JSON.stringify(body),
  });
  const json = await res.json().catch(() => ({}));
  return { status: res.status, json };
}

async function must(base, method, route, body, extraHeaders) {
  const r = await call(base, method, route, body, extraHeaders);
  if (r.status >= 300) throw new Error(`${method} ${route} -> ${r.status} ${JSON.stringify(r.json)}`);
  return r.json;
}

// A width x height PNG of one colour ("#rrggbb").
function solidPng(hex, width = 64, height = 64) {
  const rgb = [1, 3, 5].map(i => parseInt(hex.slice(i, i + 2), 16));
  const crcTable = Array.from({ length: 256 }, (_, n) => {
    let c = n;
    for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
    return c >>> 0;
  });
  const crc = buf => {
    let c = 0xffffffff;
    for (const b of buf) c = crcTable[(c ^ b) & 0xff] ^ (c >>> 8);
    return (c ^ 0xffffffff) >>> 0;
  };
  const chunk = (type, data) => {
    const len = Buffer.alloc(4);
    len.writeUInt32BE(data.length);
    const td = Buffer.concat([Buffer.from(type, 'ascii'), data]);
    const sum = Buffer.alloc(4);
    sum.writeUInt32BE(crc(td));
    return Buffer.concat([len, td, sum]);
  };
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(width, 0);
  ihdr.writeUInt32BE(height, 4);
  ihdr.set([8, 2, 0, 0, 0], 8); // 8-bit RGB
  const row = Buffer.concat([Buffer.from([0]), Buffer.from(Array(width).fill(rgb).flat())]);
  const raw = Buffer.concat(Array(height).fill(row));
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(raw)),
    chunk('IEND', Buffer.alloc(0)),
  ]);
}

async function main() {
  const main = config.serverURL;
  const health = await call(main, 'GET', '/health');
  if (health.json.status !== 'ok') throw new Error(`main server ${main} is not healthy; start it first`);

  // Private instance with allowCustomObjectId (no cloud code, nothing else listens to it).
  // Its start-up deprecation notices are the main server's too (see <data>/parse.log): not repeated here.
  const write = process.stdout.write.bind(process.stdout);
  process.stdout.write = (chunk, ...rest) => (/DeprecationWarning/.test(String(chunk)) ? true : write(chunk, ...rest));
  const seeder = await ParseServer.startApp(
    config.parseOptions({ allowCustomObjectId: true, cloud: undefined, host: '127.0.0.1', port: 0, verifyServerUrl: false, silent: true })
  );
  const base = `http://127.0.0.1:${seeder.server.address().port}${config.mountPath}`;

  const counts = {};
  try {
    // Classes the app queries in ways Postgres needs to know the columns of, before any row exists.
    for (const [className, fields] of Object.entries(seed.schemas || {})) {
      if ((await call(base, 'GET', `/schemas/${className}`)).status !== 200) {
        await must(base, 'POST', `/schemas/${className}`, { className, fields });
      }
    }
    for (const [className, rows] of Object.entries(seed.classes)) {
      counts[className] = { created: 0, updated: 0 };
      for (const row of rows) {
        const { objectId, thumbColor, ...fields } = row;
        const existing = await call(base, 'GET', `/classes/${className}/${objectId}`);
        if (thumbColor && !(existing.status === 200 && existing.json.thumb)) {
          const file = await must(main, 'POST', `/files/${objectId}-thumb.png`, solidPng(thumbColor), {
            'Content-Type': 'image/png',
          });
          fields.thumb = { __type: 'File', name: file.name, url: file.url };
        }
        if (existing.status === 200) {
          await must(base, 'PUT', `/classes/${className}/${objectId}`, fields);
          counts[className].updated++;
        } else {
          await must(base, 'POST', `/classes/${className}`, { objectId, ...fields });
          counts[className].created++;
        }
      }
    }
    await must(main, 'PUT', '/config', { params: seed.config });
  } finally {
    await seeder.handleShutdown();
    seeder.server.close();
  }
  const summary = Object.entries(counts).map(([c, n]) => `${c} +${n.created}/~${n.updated}`).join(', ');
  console.log(`[seed] done (created/updated): ${summary}; config: ${Object.keys(seed.config).join(', ')}`);
}

main().then(
  () => process.exit(0),
  err => {
    console.error('[seed] failed:', err.message || err);
    process.exit(1);
  }
);
