// Enables the stylesheet <link> with the given title and disables the other titled ones.
function setActiveStyleSheet(title) {
  var links = document.getElementsByTagName('link');
  for (var i = 0; i < links.length; i++) {
    var t = links[i].getAttribute('title');
    if (t) links[i].disabled = (t != title);
  }
}
