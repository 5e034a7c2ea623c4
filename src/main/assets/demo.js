// Reads the demo tags every second and writes the set point; shared by index.html and indexzh.html.
var tags = ["TEMPp1", "PRESSp2", "COUNT", "SETP"];
function request(data, done) {
    var xhr = new XMLHttpRequest();
    xhr.onload = function () { done(xhr.responseText); };
    xhr.open("GET", "/cgibin/icdtrw.php?data=" + encodeURIComponent(data));
    xhr.send();
}
function readTags() {
    request("R127.0.0.1;" + tags.join(";"), function (reply) {
        reply.split(";").forEach(function (item) {
            var pos = item.indexOf("=");
            if (pos <= 0) return;
            var key = item.substring(0, pos);
            var cell = document.getElementById(key === "DT" ? "time" : key);
            if (cell) cell.textContent = item.substring(pos + 1);
        });
    });
}
function writeTag() {
    request("W127.0.0.1;SETP=" + document.getElementById("value").value, readTags);
}
readTags();
setInterval(readTags, 1000);
