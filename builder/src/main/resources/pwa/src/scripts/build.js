// Stand-in for the PWA source's build: copies the data the builder wrote (data/) into build/ and
// writes build/index.html, a page naming the app and linking its data files. BUILD_BASE_PATH (a
// sub-directory of a web site) becomes the page's base.
const fs = require('fs');
const path = require('path');

const root = path.resolve(__dirname, '..');
const data = path.join(root, 'data');
const build = path.join(root, 'build');
if (!fs.existsSync(data)) {
    console.error('No data folder: ' + data);
    process.exit(1);
}
fs.rmSync(build, { recursive: true, force: true });
fs.mkdirSync(build, { recursive: true });
fs.cpSync(data, path.join(build, 'data'), { recursive: true });

const files = [];
(function list(dir) {
    for (const entry of fs.readdirSync(dir, { withFileTypes: true })) {
        const file = path.join(dir, entry.name);
        if (entry.isDirectory()) list(file); else files.push(path.relative(build, file).split(path.sep).join('/'));
    }
})(path.join(build, 'data'));

const escape = (s) => s.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/"/g, '&quot;');
let name = 'App';
const appdef = path.join(data, 'appdef.xml');
if (fs.existsSync(appdef)) {
    const m = fs.readFileSync(appdef, 'utf8').match(/<app-name[^>]*>([^<]*)<\/app-name>/);
    if (m) name = m[1];
}
const base = process.env.BUILD_BASE_PATH ? '/' + process.env.BUILD_BASE_PATH.replace(/^\/+|\/+$/g, '') + '/' : './';
const html = `<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<base href="${escape(base)}">
<title>${escape(name)}</title>
</head>
<body>
<h1>${escape(name)}</h1>
<p>Built ${escape(process.env.VITE_BUILD_DATE || new Date().toISOString())}</p>
<ul>
${files.map((f) => `<li><a href="${escape(f)}">${escape(f)}</a></li>`).join('\n')}
</ul>
</body>
</html>
`;
fs.writeFileSync(path.join(build, 'index.html'), html);
console.log(`Built ${name}: ${files.length} data files, build/index.html`);
