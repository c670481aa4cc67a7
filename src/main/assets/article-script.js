/* Script of the article page; the page calls fix(document) at the end of its body. */

/* Makes embedded media fit the screen width and opens links outside the article in the browser. */
function fix(doc) {
    var media = doc.querySelectorAll('img, video, iframe');
    for (var i = 0; i < media.length; i++) {
        media[i].removeAttribute('width');
        media[i].removeAttribute('height');
        media[i].style.maxWidth = '100%';
    }
    var links = doc.getElementsByTagName('a');
    for (var j = 0; j < links.length; j++) {
        links[j].setAttribute('target', '_blank');
    }
}

/* Called by CenteredWebView when its page has loaded and when the screen turns: fits the media again. */
function resize() {
    fix(document);
}
