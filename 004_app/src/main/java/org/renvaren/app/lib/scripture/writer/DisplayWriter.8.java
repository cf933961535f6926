package org.renvaren.app.lib.scripture.writer;
import org.renvaren.app.lib.common.video.Videos;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;

public class DisplayWriter extends TextWriter {

    private AppLibrary mLibrary;

    private Videos mVideosToPlace;

    private boolean mPageHasCollapsibleBlocks = false;

    private void addStylesForHtmlExport(StringBuilder html, BookCollection bc) {
        // A null collection is treated as left-to-right.
        boolean isRtl = (bc != null) && bc.isTextDirectionRTL();
        String statusBarColor = "#FAFAFA";
        String audioBarColor = "#FAFAFA";
        String buttonMargin = "2px";
        String buttonPadding = "2px";
        String selectorOutsideMargin = "12px";
        // For a PWA, bar and page colours come from the config, and button and selector margins
        // are tightened to fit narrow screens.
        if (isPwa()) {
            statusBarColor = mLibrary.getConfig().
                    getStylePropertyColorValue("ui.bar.action", "background-color");
            audioBarColor = mLibrary.getConfig().
                    getStylePropertyColorValue("ui.bar.audio", "background-color");
            String backgroundColor = mLibrary.getConfig().
                    getStylePropertyColorValue("ui.background", "background-color");
            buttonMargin = "0px";
            buttonPadding = "0px";
            selectorOutsideMargin = "4px";
            addLine(html, "");
            // On screens 368 px wide or less, the top navigation text shrinks so the selectors
            // still fit on one line.
            addLine(html, "@media(max-width: 368px) {");
            addLine(html, "    .navigation-top span {");
            addLine(html, "        font-size: 14px;");
            addLine(html, "    }");
            addLine(html, "}");
            // This body rule comes before the shared one below. The later rule sets only margins,
            // so this background colour is kept.
            addLine(html, "body {");
            addLine(html, "    background-color: " + backgroundColor + ";");
            addLine(html, "}");
        }
        addLine(html, "");
        addLine(html, "body {");
        addLine(html, "    margin-left: 0;");
        addLine(html, "    margin-right: 0;");
        addLine(html, "}");
        addLine(html, "#toolbar-top {");
        addLine(html, String.format("    background: %s;", statusBarColor));
        addLine(html, "    border-bottom: 1px solid #DDD;");
        addLine(html, "    -moz-box-shadow: 0 5px 5px -5px #CCC;");
        addLine(html, "    -webkit-box-shadow: 0 5px 5px -5px #CCC;");
        addLine(html, "    box-shadow: 0 5px 5px -5px #CCC;");
        addLine(html, "    top: 0px;");
        addLine(html, "    width: 100%;");
        addLine(html, "    position: fixed;");
        // This is above the 999 used by the book and chapter menus, so the top toolbar stays over
        // an open menu.
        addLine(html, "    z-index: 2000;");
        addLine(html, "    text-align: center;");
        addLine(html, "}");
        addLine(html, "#content {");
        addLine(html, "    max-width: 800px;");
        addLine(html, "    height: auto;");
        addLine(html, "    padding-left: 5%;");
        addLine(html, "    padding-right: 5%;");
        // Both toolbars are position fixed and sit over the page. The top margin clears the top
        // toolbar when it is shown, and the 150px bottom margin keeps the last lines above the
        // bottom bar.
        if (isTopHtmlToolbarDisplayed()) {
            addLine(html, "    margin: 80px auto 150px;");
        } else {
            addLine(html, "    margin: 20px auto 150px;");
        }
        addLine(html, "}");
        addLine(html, "#toolbar-bottom {");
        addLine(html, "    background: " + audioBarColor + ";");
        addLine(html, "    border-top: 1px solid #DDD;");
        addLine(html, "    -moz-box-shadow: 0 -5px 5px -5px #CCC;");
        addLine(html, "    -webkit-box-shadow: 0 -5px 5px -5px #CCC;");
        addLine(html, "    box-shadow: 0 -5px 5px -5px #CCC;");
        addLine(html, "    bottom: 0px;");
        addLine(html, "    width: 100%;");
        addLine(html, "    position: fixed;");
        addLine(html, "    text-align: center;");
        addLine(html, "}");
        addLine(html, ".audio-player {");
        addLine(html, "    padding-top: 20px;");
        addLine(html, "    padding-bottom: 12px;");
        addLine(html, "}");
        addLine(html, ".navigation-top {");
        addLine(html, "    text-align: center;");
        addLine(html, "    padding-top: 16px;");
        addLine(html, "    padding-bottom: 10px;");
        addLine(html, "}");
        addLine(html, ".button {");
        addLine(html, "    -webkit-border-radius: 4px;");
        addLine(html, "    -moz-border-radius: 4px;");
        addLine(html, "    border-radius: 4px;");
        addLine(html, "    border: solid 1px #CCCCCC;");
        addLine(html, "    background: #F0F0F0;");
        addLine(html, "    padding: " + buttonPadding + ";");
        addLine(html, "    margin-left: " + buttonMargin + ";");
        addLine(html, "    margin-right: " + buttonMargin + ";");
        addLine(html, "    text-decoration: none;");
        addLine(html, "    color: #808080;");
        addLine(html, "    font-family: Arial, Helvetica, sans-serif;");
        addLine(html, "    font-weight: bold;");
        addLine(html, "    cursor: pointer;");
        addLine(html, "}");
        addLine(html, ".button:hover {");
        addLine(html, "    background: #DDDDDD;");
        addLine(html, "}");
        addLine(html, ".button a:link, .button a:visited {");
        addLine(html, "    text-decoration: none;");
        addLine(html, "    color: #808080;");
        addLine(html, "\t   font-weight: bold;");
        addLine(html, "}");
        addLine(html, ".selectable {");
        addLine(html, "    cursor: pointer;");
        addLine(html, "}");
        addLine(html, ".txs.selected:hover {");
        addLine(html, "    background-color: #FFFF20;");
        addLine(html, "    cursor: pointer;");
        addLine(html, "}");
        addLine(html, ".txs.selected {");
        addLine(html, "    background-color: #FFFF99;");
        addLine(html, "}");
        addLine(html, ".txs:hover {");
        addLine(html, "    background-color: #EEEEEE;");
        addLine(html, "    cursor: pointer;");
        addLine(html, "}");
        addLine(html, ".tooltipster-theme {");
        addLine(html, "    border-radius: 5px;");
        addLine(html, "    background: #fff;");
        addLine(html, "    box-shadow: 0px 0px 14px rgba(0,0,0,0.3);");
        addLine(html, "    color: #2c2c2c;");
        addLine(html, "}");
        addLine(html, ".tooltipster-theme .tooltipster-content {");
        addLine(html, "    font-family: font1, 'Arial', sans-serif;");
        addLine(html, "    font-size: 15px;");
        addLine(html, "    line-height: 16px;");
        addLine(html, "    padding: 8px 10px;");
        addLine(html, "}");
        addLine(html, "#book-selector {");
        addLine(html, "    -webkit-border-radius: 4px;");
        addLine(html, "    -moz-border-radius: 4px;");
        addLine(html, "    border-radius: 4px;");
        addLine(html, "    border: solid 1px #CCCCCC;");
        addLine(html, "    background: #F0F0F0;");
        addLine(html, "    padding: 2px;");
        // The book and chapter selectors sit side by side with 2px on their shared sides, so there
        // is a 4px gap between them. The wider outer margin faces the edge, and the sides swap for
        // right-to-left. For example, left-to-right outside a PWA gives book 12px/2px and chapter
        // 2px/12px.
        if (isRtl) {
            addLine(html, "    margin-left: 2px;");
            addLine(html, "    margin-right: " + selectorOutsideMargin + ";");
        } else {
            addLine(html, "    margin-left: " + selectorOutsideMargin + ";");
            addLine(html, "    margin-right: 2px;");
        }
        addLine(html, "    text-decoration: none;");
        addLine(html, "    color: #808080;");
        addLine(html, "    font-weight: bold;");
        addLine(html, "    cursor: pointer;\t");
        addLine(html, "}");
        addLine(html, "#book-selector a {");
        addLine(html, "    text-decoration:none;");
        addLine(html, "    color: inherit;");
        addLine(html, "}");
        addLine(html, "#book-selector:hover {");
        addLine(html, "    background-color: #DDDDDD;");
        addLine(html, "    cursor: pointer;");
        addLine(html, "}");
        addLine(html, "#chapter-selector {");
        addLine(html, "    -webkit-border-radius: 4px;");
        addLine(html, "    -moz-border-radius: 4px;");
        addLine(html, "    border-radius: 4px;");
        addLine(html, "    border: solid 1px #CCCCCC;");
        addLine(html, "    background: #F0F0F0;");
        addLine(html, "    padding: 2px;");
        // This mirrors the book selector's margins, so the pair stays symmetric in both
        // directions.
        if (isRtl) {
            addLine(html, "    margin-left: " + selectorOutsideMargin + ";");
            addLine(html, "    margin-right: 2px;");
        } else {
            addLine(html, "    margin-left: 2px;");
            addLine(html, "    margin-right: " + selectorOutsideMargin + ";");
        }
        addLine(html, "    text-decoration: none;");
        addLine(html, "    color: #808080;");
        addLine(html, "    font-weight: bold;");
        addLine(html, "    cursor: pointer;\t");
        addLine(html, "}");
        addLine(html, "#chapter-selector a {");
        addLine(html, "    text-decoration:none;");
        addLine(html, "    color: inherit;");
        addLine(html, "}");
        addLine(html, "#chapter-selector:hover {");
        addLine(html, "    background-color: #DDDDDD;");
        addLine(html, "    cursor: pointer;");
        addLine(html, "}");
        addCssForHtmlBookAndChapterMenus(html);
    }

    /**
     * This is public so the menu styles can be added on their own, without the rest of the export
     * styles.
     */
    public void addCssForHtmlBookAndChapterMenus(StringBuilder html) {
        addLine(html, "#book-menu {");
        // The menus start hidden and absolutely positioned, so they take no space until shown over
        // the content.
        addLine(html, "    position: absolute;");
        addLine(html, "    visibility: hidden;");
        addLine(html, "    overflow: auto;");
        addLine(html, "    border: 1px solid #D0D0D0;");
        addLine(html, "    background-color: #F9F9F9;");
        addLine(html, "    padding: 5px;");
        addLine(html, "    -webkit-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        addLine(html, "    -moz-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        addLine(html, "    box-shadow: 2px 2px 5px 0px #e0e0e0;");
        addLine(html, "    z-index: 999;");
        addLine(html, "}");
        addLine(html, "#chapter-menu {");
        addLine(html, "    position: absolute;");
        addLine(html, "    visibility: hidden;");
        addLine(html, "    overflow: auto;");
        addLine(html, "    border: 1px solid #D0D0D0;");
        addLine(html, "    background-color: #F9F9F9;");
        addLine(html, "    padding: 5px;");
        addLine(html, "    -webkit-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        addLine(html, "    -moz-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        addLine(html, "    box-shadow: 2px 2px 5px 0px #e0e0e0;");
        addLine(html, "    z-index: 999;");
        addLine(html, "}");
        addLine(html, ".book-menu-item {");
        addLine(html, "    color: black;");
        addLine(html, "    padding-left: 6px;");
        addLine(html, "    padding-right: 6px;");
        addLine(html, "    padding-top: 4px;");
        addLine(html, "    padding-bottom: 4px;");
        addLine(html, "}");
        addLine(html, ".book-menu-item a {");
        addLine(html, "    text-decoration:none;");
        addLine(html, "    color: inherit;");
        addLine(html, "    width: 100%;");
        addLine(html, "    display: block;");
        addLine(html, "}");
        addLine(html, ".book-menu-item:hover {");
        addLine(html, "    background-color: #EEEEEE;");
        addLine(html, "    cursor: pointer;");
        addLine(html, "}");
        addLine(html, ".chapter-table {");
        // A fixed layout gives every chapter cell the same width whatever its number's length.
        addLine(html, "    table-layout: fixed;");
        addLine(html, "    width: 100%;");
        addLine(html, "    border: none;");
        addLine(html, "}");
        addLine(html, ".chapter-menu-cell {");
        addLine(html, "    padding-left: 2px;");
        addLine(html, "    padding-right: 2px;");
        addLine(html, "}");
        addLine(html, ".chapter-menu-item {");
        addLine(html, "    text-align: center;");
        addLine(html, "    color: black;");
        addLine(html, "    background-color: #EEEEEE;");
        addLine(html, "    width: 100%;");
        addLine(html, "    display: block;");
        addLine(html, "    border: 1px solid #E0E0E0;");
        addLine(html, "    padding: 6px 0px 6px 0px;");
        addLine(html, "}");
        // A block-level link fills the whole cell, so a click anywhere on the item follows it.
        addLine(html, ".chapter-menu-item a {");
        addLine(html, "    text-decoration:none;");
        addLine(html, "    color: inherit;");
        addLine(html, "    width: 100%;");
        addLine(html, "    display: block;");
        addLine(html, "}");
        addLine(html, ".chapter-menu-item:hover {");
        addLine(html, "    background-color: #DDDDDD;");
        addLine(html, "    cursor: pointer;");
        addLine(html, "}");
        addLine(html, ".intro-menu-item {");
        addLine(html, "    color: black;");
        addLine(html, "    background-color: #EEEEEE;");
        addLine(html, "    text-align: center;");
        addLine(html, "    border: 1px solid #E0E0E0;");
        addLine(html, "    padding: 4px 6px 4px 6px;");
        addLine(html, "    margin: 2px 2px 2px 4px;");
        addLine(html, "}");
        addLine(html, ".intro-menu-item a {");
        addLine(html, "    text-decoration:none;");
        addLine(html, "    color: inherit;");
        addLine(html, "    width: 100%;");
        addLine(html, "    display: block;");
        addLine(html, "}");
        addLine(html, ".intro-menu-item:hover {");
        addLine(html, "    background-color: #DDDDDD;");
        addLine(html, "    cursor: pointer;");
        addLine(html, "}");
    }

    private void writeJavaScript(StringBuilder sb, BookCollection bc, Book book,
            Chapter chapter) {

        addLine(sb, "");
        boolean videoLinksHasHls = false;
        if (chapter != null && chapter.getLinks() != null && chapter.getLinks().getVideos() != null) {
            videoLinksHasHls = chapter.getLinks().getVideos().hasHlsVideo();
        }
        // The hls.js tag is written before startJavaScript, outside the inline block, so the
        // library loads before any inline script runs. It is added only when the placed videos or
        // the chapter's linked videos include HLS. playOnlineVideo touches Hls only for ".m3u8"
        // URLs, so pages without HLS never need it.
        if ((mVideosToPlace != null && mVideosToPlace.hasHlsVideo()) || videoLinksHasHls) {
            addLine(sb, "<script type=\"text/javascript\" " +
                    "src=\"https://cdn.jsdelivr.net/npm/hls.js@latest\"></script>");
        }
        startJavaScript(sb);
        addLine(sb, "");

        switch (mExportType) {
            case APP:
                writeJavaScriptForApp(sb);
                break;
            case HTML:
                // HTML export writes highlighting and chapter scripts only when both book and
                // chapter are set. For any other export type, or when either is null, the page
                // still gets an empty script block. In this branch bc must be non-null, because
                // getBookIndex and getAbbrev dereference it.
                if (book != null && chapter != null) {
                    writeJavaScriptForAudioHighlighting(sb, book, chapter);
                    // Highlighting functions are written at top level. Audio start and footnote
                    // wiring go inside the ready handler so they run only after the DOM they query
                    // exists.
                    addLine(sb, "$(document).ready(function() {");
                    writeJavaScriptForAudioStart(sb, book);
                    if (chapter != null) {
                        writeJavaScriptForFootnotes(sb, bc, chapter.getLinks());
                    }
                    addLine(sb, "});");
                    // This can be 0 when the book is not in the canon, so the chapter script must
                    // accept a zero index.
                    int bookIndex = getBookIndex(bc, book.getBookId());
                    String prefix = bc.getAbbrev().getFirstText();
                    writeJavaScriptForChapters(sb, bc, book, bookIndex, prefix);
                }
                break;
        }

        addLine(sb, "");
        endJavaScript(sb);
    }

    private int getBookIndex(BookCollection bc, String bookId) {
        // One-based book index; 0 when the book is not in the canon
        int bookIndex;
        if (bc.hasCanon()) {
            int bookIndexInCanon = bc.getCanon().getBookIndex(bookId);
            bookIndex = (bookIndexInCanon >= 0 ? bookIndexInCanon + 1 : 0);
        } else {
            // The +1 gives the same one-based numbering as the canon branch above.
            bookIndex = bc.getBookIndex(bookId) + 1;
        }
        return bookIndex;
    }

    protected void writeJavaScriptForApp(StringBuilder sb) {
        writeJavaScriptFadeFunction(sb);
        // The fade helper is always written for the app. The video helpers are written only when
        // the library has videos.
        if (!mLibrary.getVideos().isEmpty()) {
            addLine(sb, "");
            writeJavaScriptVideoFunctions(sb);
        }
    }

    private void writeJavaScriptCollapsible(StringBuilder sb) {
        // Handlers are attached only when the page was flagged as having collapsible blocks.
        // Without the flag, the buttons do nothing.
        if (mPageHasCollapsibleBlocks) {
            // This declares global "var i", as the plan button script does. Redeclaring a var is
            // allowed, and the loops run one after the other, so sharing it is harmless.
            addLine(sb, "var coll = document.getElementsByClassName(\"collapsible-button\");");
            addLine(sb, "var i;");
            addLine(sb, "");
            addLine(sb, "for (i = 0; i < coll.length; i++) {");
            addLine(sb, "    coll[i].addEventListener(\"click\", function() {");
            addLine(sb, "        this.classList.toggle(\"active\");");
            addLine(sb, "        var content = this.nextElementSibling;");
            // This toggles maxHeight between unset and the content's full scroll height. The
            // collapsible content must be the element directly after its button.
            addLine(sb, "        if (content.style.maxHeight) {");
            addLine(sb, "            content.style.maxHeight = null;");
            addLine(sb, "        } else {");
            addLine(sb, "            content.style.maxHeight = content.scrollHeight + \"px\";");
            addLine(sb, "        }");
            addLine(sb, "    });");
            addLine(sb, "}");
        }
    }

    private void writeJavaScriptForPlanButtons(StringBuilder sb) {
        if (mLibrary.hasPlan()) {
            addLine(sb, "var els = document.getElementsByClassName(\"plan-progress-button\");");
            addLine(sb, "var i;");
            addLine(sb, "");
            addLine(sb, "for (i = 0; i < els.length; i++) {");
            addLine(sb, "    els[i].addEventListener(\"click\", function(e) {");
            addLine(sb, "        var target = e.target;");
            // A click may land on a child element of the button, so this walks up to the nearest
            // ancestor with an id. That id holds the URL to navigate to.
            addLine(sb, "        while (target.id == '') { target = target.parentNode; }");
            addLine(sb, "        window.location.href = target.id;");
            addLine(sb, "    });");
            addLine(sb, "}");
            addLine(sb, "");
            addLine(sb, "function hidePlanProgressBlock() {");
            addLine(sb, "    var el = document.getElementById(\"plan-progress\");");
            addLine(sb, "    el.style.display = \"none\";");
            addLine(sb, "}");
        }
    }

    private void writeJavaScriptFadeFunction(StringBuilder sb) {
        addLine(sb, "function fade(element, startcolor, endcolor, finalcolor, time_elapsed) {");
        addLine(sb, "");
        addLine(sb,
                "    var steps = time_elapsed / 50;");
        addLine(sb, "    var red_change   = (startcolor[0] - endcolor[0]) / steps;");
        addLine(sb, "    var green_change = (startcolor[1] - endcolor[1]) / steps;");
        addLine(sb, "    var blue_change  = (startcolor[2] - endcolor[2]) / steps;");
        addLine(sb, "");
        // This aliases the caller's array, which is changed in place on every tick. Pass a fresh
        // array to each call.
        addLine(sb, "    var currentcolor = startcolor;");
        addLine(sb, "    var displaycolor = [0,0,0];");
        addLine(sb, "    var stepcount = 0;");
        addLine(sb, "");
        addLine(sb, "    var timer = setInterval(function(){");
        addLine(sb, "\t    currentcolor[0] -= red_change;");
        addLine(sb, "\t    currentcolor[1] -= green_change;");
        addLine(sb, "\t    currentcolor[2] -= blue_change;");
        addLine(sb, "");
        addLine(sb, "\t    displaycolor[0] = parseInt(currentcolor[0]);");
        addLine(sb, "\t    displaycolor[1] = parseInt(currentcolor[1]);");
        addLine(sb, "\t    displaycolor[2] = parseInt(currentcolor[2]);");
        addLine(sb, "");
        addLine(sb, "\t    element.style.backgroundColor = 'rgb(' + displaycolor.toString() + ')';");
        addLine(sb, "\t    stepcount += 1;");
        addLine(sb, "\t    if (stepcount >= steps) {");
        // This sets the exact final colour, so parseInt truncation and float drift during the fade
        // do not show at the end.
        addLine(sb, "\t        element.style.backgroundColor = finalcolor;");
        addLine(sb, "\t        clearInterval(timer);");
        addLine(sb, "\t    }");
        addLine(sb, "\t}, 50);");
        addLine(sb, "}");
    }

    private void writeJavaScriptVideoFunctions(StringBuilder sb) {
        addLine(sb, "function playOnlineVideo(id, url) {");
        addLine(sb, "    var el = document.getElementById(id);");
        addLine(sb, "    var htmlVideo = \"\";");
        addLine(sb, "    if (url.includes(\".m3u8\")) {");
        // Date.now() makes the id differ from earlier players, so getElementById finds the element
        // just inserted.
        addLine(sb, "        var videoId = \"video-\" + Date.now();");
        addLine(sb, "        htmlVideo = \"<video id='\" + videoId + \"' controls></video>\";");
        addLine(sb, "        el.innerHTML = htmlVideo;");
        addLine(sb, "        var video = document.getElementById(videoId);");
        // hls.js plays the stream where it is supported. Otherwise this falls back to native HLS
        // playback if the browser reports it can play the type. If neither works, the empty video
        // element is left in place.
        addLine(sb, "        if (Hls.isSupported()) {");
        addLine(sb, "            var hls = new Hls();");
        addLine(sb, "            hls.loadSource(url);");
        addLine(sb, "            hls.attachMedia(video);");
        addLine(sb, "            hls.on(Hls.Events.MANIFEST_PARSED, function() { video.play(); });");
        addLine(sb, "        }");
        addLine(sb, "        else if (video.canPlayType(\"application/vnd.apple.mpegurl\")) {");
        addLine(sb, "            video.src = url;");
        addLine(sb, "            video.addEventListener(\"canplay\", function() { video.play(); });");
        addLine(sb, "        }");
        // Any URL without ".m3u8" is treated as an embeddable player page and loaded in an iframe.
        addLine(sb, "    } else {");
        addLine(sb, "        htmlVideo = \"<iframe src=\\\"\" + url + \"\\\" \" +");
        addLine(sb, "            \"frameborder=\\\"0\\\" \" +");
        addLine(sb, "            \"referrerpolicy='strict-origin-when-cross-origin' \" +");
        addLine(sb, "            \"webkitallowfullscreen mozallowfullscreen allowfullscreen allow=\\\"autoplay\\\">\";");
        addLine(sb, "        el.innerHTML = htmlVideo;");
        addLine(sb, "    }");
        addLine(sb, "}");
        addLine(sb, "");
        addLine(sb, "function playVideoFile(id, filename) {");
        addLine(sb, "    var el = document.getElementById(id);");
        addLine(sb, "    var htmlVideo = \"<video controls autoplay>\";");
        addLine(sb,
                "    htmlVideo = htmlVideo + \"<source src=\\\"\" + filename + \"\\\" type=\\\"video/mp4\\\">\";");
        addLine(sb, "    htmlVideo = htmlVideo + \"</video>\";");
        addLine(sb, "    el.innerHTML = htmlVideo;");
        addLine(sb, "}");
        addLine(sb, "");
        addLine(sb, "function resetVideo(id, url) {");
        addLine(sb, "    var el = document.getElementById(id);");
        // Clearing the container removes the video or iframe, which also stops playback.
        addLine(sb, "    el.innerHTML = \"\";");
        addLine(sb, "}");
    }
}
