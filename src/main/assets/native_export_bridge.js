// Page half of the file-export protocol in MainActivity.handleExportPrompt. A click on an
// a[download] link to a blob: or data: URL asks the app to open a document ("open"); once the
// user has picked where, the app calls __aryaNativeExport.write(id), which sends the bytes as
// Base64 "chunk" prompts and then "finish", or "abort" when reading them fails.
(function () {
    if (window.__aryaNativeExport) return;
    var PROMPT = 'arya-native-export-v1';
    // 37,500 bytes make exactly 50,000 Base64 characters, the app's limit for one chunk.
    var CHUNK_BYTES = 37500;
    var pending = {};
    var lastId = 0;

    function send(message) {
        return window.prompt(PROMPT, JSON.stringify(message));
    }

    function exportLink(anchor) {
        if (!/^(blob|data):/i.test(anchor.href || '')) return false;
        var id = String(++lastId);
        var name = anchor.getAttribute('download') || 'export.bin';
        // The fetch starts now, before the page can revoke the blob URL.
        fetch(anchor.href).then(function (response) {
            return response.blob();
        }).then(function (blob) {
            pending[id] = blob;
            if (send({ id: id, op: 'open', name: name, mime: blob.type || 'application/octet-stream' }) !== 'ok') {
                delete pending[id];
            }
        });
        return true;
    }

    document.addEventListener('click', function (event) {
        var anchor = event.target && event.target.closest ? event.target.closest('a[download]') : null;
        if (anchor && exportLink(anchor)) event.preventDefault();
    }, true);

    // Pages often click a link that was never attached to the document, so no listener sees it.
    var click = HTMLAnchorElement.prototype.click;
    HTMLAnchorElement.prototype.click = function () {
        if (this.isConnected || !this.hasAttribute('download') || !exportLink(this)) click.call(this);
    };

    Object.defineProperty(window, '__aryaNativeExport', {
        value: Object.freeze({
            write: function (id) {
                var blob = pending[id];
                if (!blob) return;
                blob.arrayBuffer().then(function (buffer) {
                    var bytes = new Uint8Array(buffer);
                    for (var offset = 0; offset < bytes.length; offset += CHUNK_BYTES) {
                        var part = bytes.subarray(offset, offset + CHUNK_BYTES);
                        var binary = '';
                        for (var index = 0; index < part.length; index++) binary += String.fromCharCode(part[index]);
                        if (send({ id: id, op: 'chunk', data: btoa(binary) }) !== 'ok') throw new Error('Chunk refused');
                    }
                    delete pending[id];
                    send({ id: id, op: 'finish' });
                }).catch(function () {
                    delete pending[id];
                    send({ id: id, op: 'abort' });
                });
            },
            cancel: function (id) {
                delete pending[id];
            }
        })
    });
})();
