// Videos of the exported HTML pages: the play button of a video calls playVideoFile(id, filename)
// for a video file or an online mp4, playOnlineVideo(id, url) for an embeddable player page; the
// video is shown inside the element with that id.

function playVideoFile(id, filename) {
    var el = document.getElementById(id);
    el.innerHTML = "<video controls autoplay><source src=\"" + filename + "\" type=\"video/mp4\"></video>";
}

function playOnlineVideo(id, url) {
    var el = document.getElementById(id);
    el.innerHTML = "<iframe src=\"" + url + "\" frameborder=\"0\" " +
        "webkitallowfullscreen mozallowfullscreen allowfullscreen allow=\"autoplay\"></iframe>";
}

function resetVideo(id) {
    document.getElementById(id).innerHTML = "";
}
