// Common scripts of the framework.

// Sends an asynchronous GET request, then calls callback(responseText) if it succeeds.
function Common_get(url, callback) {
	var req = new XMLHttpRequest();
	req.onreadystatechange = function() {
		if (req.readyState == 4 && req.status == 200) {
			callback(req.responseText);
		}
	};
	req.open("GET", url, true);
	req.send(null);
}
