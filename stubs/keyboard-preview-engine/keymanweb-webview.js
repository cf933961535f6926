/* Stand-in for the KeymanWeb engine (keymanweb-webview.js) of the keyboard builder's live preview
   (KeyboardPackageManager): it draws no keyboard. It registers the compiled keyboards that call
   KeymanWeb.KR and tells the listeners of "keyboardregistered" (desktop-host.js). */
var keyman = {
  keyboards: [],
  listeners: [],
  KR: function (keyboard) {
    keyman.keyboards.push(keyboard);
    keyman.listeners.forEach(function (listener) { listener(keyboard); });
  },
  addEventListener: function (event, listener) {
    if (event === 'keyboardregistered') keyman.listeners.push(listener);
  }
};
var KeymanWeb = keyman;
