// Stand-in for the PWA source's preview: serves build/ on this machine (port 4173, or PORT) until
// stopped; "--open" is accepted and nothing is opened.
const http = require('http');
const fs = require('fs');
const path = require('path');

const build = path.resolve(__dirname, '..', 'build');
const port = Number(process.env.PORT || 4173);
const types = { '.html': 'text/html', '.js': 'text/javascript', '.json': 'application/json', '.xml': 'text/xml', '.css': 'text/css' };
http.createServer((req, res) => {
    const url = decodeURIComponent(req.url.split('?')[0]);
    let file = path.join(build, url);
    if (!file.startsWith(build)) { res.writeHead(403); res.end(); return; }
    if (fs.existsSync(file) && fs.statSync(file).isDirectory()) file = path.join(file, 'index.html');
    fs.readFile(file, (err, body) => {
        if (err) { res.writeHead(404); res.end('Not found'); return; }
        res.writeHead(200, { 'Content-Type': types[path.extname(file)] || 'application/octet-stream' });
        res.end(body);
    });
}).listen(port, '127.0.0.1', () => console.log(`Preview: http://127.0.0.1:${port}/`));
