// The controls that Operations injects into the web screen: the sharing state and a settings link.
(function () {
    var labels = {off: '共有オフ', wait: '再接続待ち', start: '共有を開始中', on: '共有中'};
    if (!document.getElementById('monitor-controls')) {
        var bar = document.createElement('div');
        bar.id = 'monitor-controls';
        bar.style.cssText = 'position:fixed;right:12px;bottom:12px;z-index:9;padding:6px 12px;'
            + 'border-radius:8px;background:#101c32;color:#f4f7ff;font:14px sans-serif';
        bar.innerHTML = '<span id="monitor-sharing"></span> '
            + '<a href="https://appassets.androidplatform.net/settings" style="color:#65c5ff;margin-left:10px">運用設定</a>';
        document.body.appendChild(bar);
    }
    window.monitorControls = function (state) {
        var sharing = document.getElementById('monitor-sharing');
        sharing.textContent = labels[state] || state;
        sharing.setAttribute('data-state', state);
    };
})();
