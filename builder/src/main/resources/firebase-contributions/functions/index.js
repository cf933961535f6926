/*
 * Online contributions server of a dictionary app (a Cloud Function for Firebase, "contributions").
 *
 *   GET  /health  200 {"status":"ok"} when the project's Storage is set up;
 *                 503 {"error":"storage-missing"} when it is not.
 *   POST /upload  a contributions package as the app sends it (a zip, Content-Type
 *                 application/zip, holding contributions.json and its media): stored in Storage
 *                 as contributions/<time>-<id>.zip; 200 {"stored":"<name>"}, 400 when the body is
 *                 no zip.
 *
 * Deployed with "firebase deploy --only functions" it stores into the project's default Storage
 * bucket. Run directly ("node index.js") it needs no packages and stores into a folder: see
 * README.md.
 */
'use strict';

const crypto = require('crypto');
const fs = require('fs');
const path = require('path');

const ZIP_SIGNATURE = 0x04034b50;

function send(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function sendStorageMissing(res) {
  send(res, 503, {
    error: 'storage-missing',
    message: 'Storage is not set up for this Firebase project: open Storage in the Firebase console and click Get started.'
  });
}

async function handle(req, res, store) {
  const route = (req.path || req.url.split('?')[0]).replace(/\/+$/, '');
  if (route === '/health' && req.method === 'GET') {
    if (await store.ready()) {
      send(res, 200, { status: 'ok' });
    } else {
      sendStorageMissing(res);
    }
  } else if (route === '/upload' && req.method === 'POST') {
    const body = req.rawBody;
    if (!body || body.length < 4 || body.readUInt32LE(0) !== ZIP_SIGNATURE) {
      send(res, 400, { error: 'not-a-zip' });
    } else if (!(await store.ready())) {
      sendStorageMissing(res);
    } else {
      const name = 'contributions/' + new Date().toISOString().replace(/[-:.]/g, '') + '-' + crypto.randomUUID() + '.zip';
      await store.save(name, body);
      send(res, 200, { stored: name });
    }
  } else if (route === '/health' || route === '/upload') {
    send(res, 405, { error: 'method-not-allowed' });
  } else {
    send(res, 404, { error: 'not-found' });
  }
}

/** The Firebase project's default Storage bucket. */
function bucketStore() {
  const admin = require('firebase-admin');
  let bucket = null;
  const getBucket = () => {
    if (!bucket) {
      if (admin.apps.length === 0) admin.initializeApp();
      bucket = admin.storage().bucket();
    }
    return bucket;
  };
  return {
    ready: async () => {
      try {
        return (await getBucket().exists())[0];
      } catch (e) {
        return false;
      }
    },
    save: (name, data) => getBucket().file(name).save(data, { contentType: 'application/zip', resumable: false })
  };
}

/** A folder on this computer, for running the server locally. */
function folderStore(dir) {
  return {
    ready: async () => fs.existsSync(dir),
    save: async (name, data) => {
      const file = path.join(dir, name);
      fs.mkdirSync(path.dirname(file), { recursive: true });
      fs.writeFileSync(file, data);
    }
  };
}

function fail(res, e) {
  console.error(e);
  send(res, 500, { error: 'failed', message: String(e.message || e) });
}

if (require.main === module) {
  const dir = path.resolve(process.env.CONTRIBUTIONS_DIR || path.join(__dirname, 'storage'));
  fs.mkdirSync(dir, { recursive: true });
  const store = folderStore(dir);
  const serve = (req, res) => {
    const chunks = [];
    req.on('data', (chunk) => chunks.push(chunk));
    req.on('end', () => {
      req.rawBody = Buffer.concat(chunks);
      handle(req, res, store).catch((e) => fail(res, e));
    });
  };
  // The builder's Test function takes https addresses only: TLS_PFX (a PKCS#12 key store) and
  // TLS_PASSPHRASE serve https.
  const server = process.env.TLS_PFX
    ? require('https').createServer({ pfx: fs.readFileSync(process.env.TLS_PFX), passphrase: process.env.TLS_PASSPHRASE }, serve)
    : require('http').createServer(serve);
  server.listen(Number(process.env.PORT || 8080), process.env.HOST || '127.0.0.1', () => {
    const scheme = process.env.TLS_PFX ? 'https' : 'http';
    console.log('Contributions server at ' + scheme + '://localhost:' + server.address().port + ', storing into ' + dir);
  });
} else {
  const functions = require('firebase-functions/v1');
  const store = bucketStore();
  exports.contributions = functions.https.onRequest((req, res) => handle(req, res, store).catch((e) => fail(res, e)));
}
