// Audio highlighting of the exported HTML pages. A page with timings calls
// initAudioTimings(pop, timings) with pop = Popcorn("#audio") and timings [{ label, start, end }]
// in seconds; the text section of a timing is the element with id "T" + label.

function initAudioTimings(pop, timings) {
    for (var i = 0; i < timings.length; i++) {
        (function(timing) {
            var id = "#T" + timing.label;
            pop.code({
                start: timing.start,
                end: timing.end,
                onStart: function() {
                    $(id).addClass("highlighting");
                },
                onEnd: function() {
                    $(id).removeClass("highlighting");
                }
            });
            // A click on a section plays the audio from its start.
            $(id).on("click", function() {
                pop.currentTime(timing.start);
                pop.play();
            });
        })(timings[i]);
    }
}
