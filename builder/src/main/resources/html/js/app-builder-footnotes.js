// Footnotes, cross-references and glossary entries of the exported HTML pages. The page calls
// initFootnotes(notes) with notes { "<id>": "<html>" }: the element with that id (the footnote
// caller) shows the note in a tooltip when clicked.

function initFootnotes(notes) {
    $.each(notes, function(id, html) {
        var el = $(document.getElementById(id));
        if (el.length > 0) {
            el.tooltipster({
                content: $("<div></div>").html(html),
                contentAsHTML: true,
                interactive: true,
                trigger: "click",
                theme: "tooltipster-theme",
                maxWidth: 400
            });
        }
    });
}
