// Registers the service worker that workbox writes (workbox-config.js: sw.js), so the exported
// pages can be installed and read offline.
if ("serviceWorker" in navigator) {
    window.addEventListener("load", function() {
        navigator.serviceWorker.register("./sw.js");
    });
}
