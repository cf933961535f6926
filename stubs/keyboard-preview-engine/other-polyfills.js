/* Stand-in for the KeymanWeb engine's other-polyfills.js of the keyboard builder's live preview
   (KeyboardPackageManager): the preview's web engine has what it would add, so it adds nothing. */
