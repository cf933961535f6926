// The audio timing fine-tuning page (FineTuningFileWriter). The page defines timingFilename,
// header [{ marker, content }] and timings [{ label, start, end, phrase }] (seconds), then calls
// initFineTuneTimingsTable(timings) and initPopcorn(pop, timings) with pop = Popcorn("#audio").
// Each phrase's start and end can be moved by 0.1 s or set to the playing time; Save writes the
// timing file (header lines "\marker content", then "start<TAB>end<TAB>label").

var STEP = 0.1;
var fineTunePop = null;
var selectedRow = -1;

function formatTime(t) {
    return (Math.round(t * 1000) / 1000).toFixed(2);
}

function decodeHtml(text) {
    return $("<textarea/>").html(text).val();
}

function timingButton(text, tooltip, action) {
    var b = $("<button class='timing-button'></button>").text(text);
    b.append($("<span class='button-tooltip'></span>").text(tooltip));
    b.on("click", function(e) {
        e.stopPropagation();
        action();
    });
    return b;
}

function updateTimingRow(i) {
    var row = $("#timing-row-" + i);
    row.find(".timing-start").text(formatTime(timings[i].start));
    row.find(".timing-end").text(formatTime(timings[i].end));
}

function moveTiming(i, field, delta) {
    var t = Math.max(0, timings[i][field] + delta);
    timings[i][field] = t;
    // The previous phrase ends where this one starts, and the next starts where this one ends.
    if (field === "start" && i > 0) {
        timings[i - 1].end = t;
        updateTimingRow(i - 1);
    } else if (field === "end" && i < timings.length - 1) {
        timings[i + 1].start = t;
        updateTimingRow(i + 1);
    }
    updateTimingRow(i);
}

function selectTimingRow(i) {
    if (selectedRow === i) {
        return;
    }
    $(".timing-row").removeClass("selected");
    selectedRow = i;
    if (i >= 0) {
        $("#timing-row-" + i).addClass("selected");
    }
}

function playTiming(i) {
    selectTimingRow(i);
    if (fineTunePop !== null) {
        fineTunePop.currentTime(timings[i].start);
        fineTunePop.play();
    }
}

function initFineTuneTimingsTable(timings) {
    var content = $("#content");
    var table = $("<table class='timings'></table>");
    var header = $("<tr class='timing-row-header'></tr>");
    $.each(["Label", "Phrase", "Start", "", "End", ""], function(n, title) {
        header.append($("<th class='timing-cell-header'></th>").text(title));
    });
    table.append(header);
    $.each(timings, function(i, timing) {
        var row = $("<tr class='timing-row'></tr>").attr("id", "timing-row-" + i);
        row.append($("<td class='timing-cell'></td>").text(timing.label));
        row.append($("<td class='timing-cell'></td>").html(timing.phrase));
        row.append($("<td class='timing-cell timing-start'></td>"));
        row.append($("<td class='timing-cell timing-buttons'></td>")
            .append(timingButton("-", "Start earlier", function() { moveTiming(i, "start", -STEP); }).addClass("decrease"))
            .append(timingButton("+", "Start later", function() { moveTiming(i, "start", STEP); }).addClass("increase")));
        row.append($("<td class='timing-cell timing-end'></td>"));
        row.append($("<td class='timing-cell timing-buttons'></td>")
            .append(timingButton("-", "End earlier", function() { moveTiming(i, "end", -STEP); }).addClass("decrease"))
            .append(timingButton("+", "End later", function() { moveTiming(i, "end", STEP); }).addClass("increase")));
        row.on("click", function() { playTiming(i); });
        table.append(row);
    });
    content.append(table);
    for (var i = 0; i < timings.length; i++) {
        updateTimingRow(i);
    }
    content.append($("<span id='button-save' class='button'>Save</span>").on("click", saveTimings));

    if (typeof Mousetrap !== "undefined") {
        // space: play or pause; s / e: set the selected phrase's start / end to the playing time
        Mousetrap.bind("space", function() {
            if (fineTunePop.paused()) { fineTunePop.play(); } else { fineTunePop.pause(); }
            return false;
        });
        Mousetrap.bind("s", function() {
            if (selectedRow >= 0) { moveTiming(selectedRow, "start", fineTunePop.currentTime() - timings[selectedRow].start); }
        });
        Mousetrap.bind("e", function() {
            if (selectedRow >= 0) { moveTiming(selectedRow, "end", fineTunePop.currentTime() - timings[selectedRow].end); }
        });
    }
}

function initPopcorn(pop, timings) {
    fineTunePop = pop;
    // The phrase playing is selected; the timings are read as they are now, so moved times count.
    pop.on("timeupdate", function() {
        var t = pop.currentTime();
        for (var i = 0; i < timings.length; i++) {
            if (t >= timings[i].start && t < timings[i].end) {
                selectTimingRow(i);
                return;
            }
        }
    });
}

function onAudioSpeedChange() {
    var speed = parseFloat($("#audio-speed").val());
    if (fineTunePop !== null) {
        fineTunePop.playbackRate(speed);
    } else {
        document.getElementById("audio").playbackRate = speed;
    }
}

function getTimingFileLines() {
    var lines = [];
    $.each(header, function(n, el) {
        lines.push("\\" + el.marker + " " + decodeHtml(el.content));
    });
    $.each(timings, function(n, timing) {
        lines.push(formatTime(timing.start) + "\t" + formatTime(timing.end) + "\t" + timing.label);
    });
    return lines;
}

function saveTimings() {
    var blob = new Blob([getTimingFileLines().join("\n") + "\n"], { type: "text/plain;charset=utf-8" });
    saveAs(blob, timingFilename);
}
