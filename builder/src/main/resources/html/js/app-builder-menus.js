// Book and chapter menus of the exported HTML pages and the fine-tuning pages.
// The pages call toggleBookMenu() (books from js/book-names.js: [{ name, ref }]) and
// toggleChapterMenu(chapters, hasIntro, baseRef) (chapters: [{ start, end }] runs; chapter files
// are baseRef + three-digit chapter number + ".html", the introduction is chapter 000).

function padChapterNumber(n) {
    var s = String(n);
    while (s.length < 3) {
        s = "0" + s;
    }
    return s;
}

function hideMenus() {
    $("#book-menu").hide().empty();
    $("#chapter-menu").hide().empty();
}

function toggleBookMenu() {
    var menu = $("#book-menu");
    if (menu.is(":visible")) {
        hideMenus();
        return;
    }
    hideMenus();
    var list = (typeof books !== "undefined") ? books : [];
    for (var i = 0; i < list.length; i++) {
        var item = $("<div class='book-menu-item'></div>");
        item.append($("<a></a>").attr("href", list[i].ref).text(list[i].name));
        menu.append(item);
    }
    menu.show();
}

function toggleChapterMenu(chapters, hasIntro, baseRef) {
    var menu = $("#chapter-menu");
    if (menu.is(":visible")) {
        hideMenus();
        return;
    }
    hideMenus();
    if (hasIntro) {
        var intro = $("<div class='intro-menu-item'></div>");
        intro.append($("<a></a>").attr("href", baseRef + "000.html").text("i"));
        menu.append(intro);
    }
    var table = $("<table class='chapter-table'></table>");
    var row = null;
    var count = 0;
    for (var r = 0; r < chapters.length; r++) {
        for (var c = chapters[r].start; c <= chapters[r].end; c++) {
            if (count % 5 === 0) {
                row = $("<tr></tr>");
                table.append(row);
            }
            var cell = $("<td class='chapter-menu-cell'></td>");
            var item = $("<div class='chapter-menu-item'></div>");
            item.append($("<a></a>").attr("href", baseRef + padChapterNumber(c) + ".html").text(c));
            row.append(cell.append(item));
            count++;
        }
    }
    menu.append(table);
    menu.show();
}

$(document).ready(function() {
    $("#book-menu, #chapter-menu").hide();
    // A click outside the menus and their selectors closes them.
    $(document).on("click", function(e) {
        if ($(e.target).closest("#book-menu, #chapter-menu, #book-selector, #chapter-selector").length === 0) {
            hideMenus();
        }
    });
});
