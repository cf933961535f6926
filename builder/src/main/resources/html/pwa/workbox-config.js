// workbox-cli generateSW settings for the exported pages (run in the export folder): the service
// worker sw.js precaches the pages, scripts, styles, fonts, images and audio.
module.exports = {
    globDirectory: "./",
    globPatterns: ["**/*.{html,js,css,webmanifest,ttf,otf,woff,woff2,png,jpg,jpeg,gif,svg,mp3,m4a,ogg}"],
    globIgnores: ["sw.js", "workbox-*.js", "workbox-config.js", "*.sh"],
    maximumFileSizeToCacheInBytes: 50 * 1024 * 1024,
    swDest: "sw.js"
};
