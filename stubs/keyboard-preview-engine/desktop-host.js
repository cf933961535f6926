/* Stand-in for the desktop host script (desktop-host.js) of the keyboard builder's live preview
   (KeyboardPackageManager): loads the compiled keyboard (KMW_KBD_SRC) and, once it has registered
   with keymanweb-webview.js, shows its name, its language and the space bar text above the text box. */
(function () {
  function spacebarText(keyboard) {
    switch (KMW_SPACEBAR_MODE) {
      case 'language': return KMW_LANG_NAME;
      case 'custom': return KMW_SPACEBAR_CUSTOM_TEXT;
      case 'blank': return '';
      default: return keyboard.KN;
    }
  }

  keyman.addEventListener('keyboardregistered', function (keyboard) {
    document.getElementById('kmw-keyboard-name').textContent = keyboard.KN + ' (' + KMW_LANG_NAME + ', ' + KMW_LANG_CODE + ')';
    document.getElementById('kmw-spacebar').textContent = spacebarText(keyboard);
  });

  document.addEventListener('DOMContentLoaded', function () {
    var name = document.createElement('div');
    name.id = 'kmw-keyboard-name';
    var spacebar = document.createElement('div');
    spacebar.id = 'kmw-spacebar';
    document.body.insertBefore(name, document.body.firstChild);
    document.body.appendChild(spacebar);
    if (KMW_OSK_FONT_SRC) {
      var style = document.createElement('style');
      style.textContent = "@font-face{font-family:'kmw-osk-font';src:url('" + KMW_OSK_FONT_SRC + "');}" +
        "#kmw-input,#kmw-spacebar{font-family:'kmw-osk-font',sans-serif;}";
      document.head.appendChild(style);
    }
    var script = document.createElement('script');
    script.src = KMW_KBD_SRC;
    script.onerror = function () { name.textContent = 'Unable to load ' + KMW_KBD_SRC; };
    document.head.appendChild(script);
  });
})();
