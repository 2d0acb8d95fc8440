// Charts (needs Common.js).

// Reloads a chart: the map URL rebuilds the chart on the server, which keeps the new image
// waiting and returns its <map>; that map replaces the image's one, then the image is asked
// again (a new parameter defeats the browser cache) so that the waiting image is served.
function Chart_reload(imgName, mapUrl) {
	Common_get(mapUrl, function(html) {
		var img = document.images[imgName];
		var old = document.getElementsByName(img.getAttribute("usemap").substring(1))[0];
		var div = document.createElement("div");
		div.innerHTML = html;
		old.parentNode.replaceChild(div.getElementsByTagName("map")[0], old);
		img.src = img.src.replace(/&_reload=\d+$/, "") + "&_reload=" + new Date().getTime();
	});
}
