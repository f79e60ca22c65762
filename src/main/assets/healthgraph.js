/* Draws a series on the page's canvas, then tells the app (JSInterface.run) that the graph shows. */
function plot(values, options) {
  var canvas = document.getElementById('graph');
  var ctx = canvas.getContext('2d');
  var w = canvas.width = window.innerWidth || 320, h = canvas.height = window.innerHeight || 200;
  var lo = options.min, hi = options.max;
  if (lo === undefined) { lo = Math.min.apply(null, values.concat([0])); }
  if (hi === undefined) { hi = Math.max.apply(null, values.concat([lo + 1])); }
  if (hi <= lo) { hi = lo + 1; }
  var pad = 24, step = (w - 2 * pad) / Math.max(1, values.length);
  var y = function (v) { return h - pad - (Math.max(lo, Math.min(hi, v)) - lo) * (h - 2 * pad) / (hi - lo); };
  ctx.clearRect(0, 0, w, h);
  ctx.fillStyle = options.color;
  ctx.strokeStyle = options.color;
  ctx.lineWidth = 2;
  for (var i = 0; i < values.length; i++) {
    var x = pad + i * step;
    if (options.bars) {
      ctx.fillRect(x + 1, y(values[i]), Math.max(1, step - 2), h - pad - y(values[i]));
    } else if (i > 0) {
      ctx.beginPath();
      ctx.moveTo(x - step, y(values[i - 1]));
      ctx.lineTo(x, y(values[i]));
      ctx.stroke();
    }
    if (options.labels && options.labels[i]) {
      ctx.fillStyle = '#666';
      ctx.fillText(options.labels[i], x, h - 6);
      ctx.fillStyle = options.color;
    }
  }
  if (options.band) {
    ctx.strokeStyle = '#999';
    ctx.lineWidth = 1;
    for (var k = 0; k < options.band.length; k++) {
      ctx.beginPath();
      ctx.moveTo(pad, y(options.band[k]));
      ctx.lineTo(w - pad, y(options.band[k]));
      ctx.stroke();
    }
  }
  if (window.JSInterface) {
    JSInterface.run();
  }
}
