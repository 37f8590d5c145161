// A PhantomJS script: renders the sample page into an image and writes the manifest of the
// regions to slice, {"slices": [{"name", "x", "y", "width", "height"}]}, one for each element
// with a data-slice attribute. Arguments, as ThemeSlicer passes them: the host page, the image
// path, the manifest path, then the theme's config files.
var system = require('system');
var fs = require('fs');
var page = require('webpage').create();

var hostPage = system.args[1];
var imagePath = system.args[2];
var manifestPath = system.args[3];
var configFiles = system.args.slice(4);

page.viewportSize = { width: 400, height: 300 };
page.open(hostPage, function (status) {
  if (status !== 'success') {
    console.error('Unable to load ' + hostPage);
    phantom.exit(1);
    return;
  }
  var slices = page.evaluate(function () {
    var regions = [];
    var elements = document.querySelectorAll('[data-slice]');
    for (var i = 0; i < elements.length; i++) {
      var box = elements[i].getBoundingClientRect();
      regions.push({
        name: elements[i].getAttribute('data-slice'),
        x: Math.round(box.left), y: Math.round(box.top),
        width: Math.round(box.width), height: Math.round(box.height)
      });
    }
    return regions;
  });
  page.render(imagePath);
  fs.write(manifestPath, JSON.stringify({ slices: slices }), 'w');
  console.log('Captured ' + slices.length + ' regions of ' + hostPage + ' for ' + configFiles.join(' '));
  phantom.exit(0);
});
