// The page's half of the native bridge (NativeBridge.java). Injected at document start on the
// app origin; __RALNONOR_CONFIG__ is replaced with {channel, version, caps, binary}.
// Requests go out on the ralnonorBridge listener object as JSON {id, method, args}; replies come
// back on it as {id, result} or {id, error}. A shared file comes back as {id, blob: true, type,
// name}, with its bytes as the next (ArrayBuffer) message when binary, else as b64 inside it.
(function () {
    'use strict';
    if (typeof ralnonorBridge === 'undefined' || window.ralnonorNative) return;
    var port = ralnonorBridge;
    var config = __RALNONOR_CONFIG__;
    var nextId = 1;
    var calls = {};
    var record = null; // a shared file's record waiting for its bytes

    function settle(id, error, result) {
        var call = calls[id];
        if (!call) return;
        delete calls[id];
        if (error) call.reject(new Error(error));
        else call.resolve(result);
    }

    function file(parts, meta) {
        return new File(parts, meta.name, { type: meta.type });
    }

    function fromBase64(b64) {
        var text = atob(b64);
        var out = new Uint8Array(text.length);
        for (var i = 0; i < text.length; i++) out[i] = text.charCodeAt(i);
        return out;
    }

    function toBase64(buffer) {
        var bytes = new Uint8Array(buffer);
        var text = '';
        for (var i = 0; i < bytes.length; i += 0x8000) {
            text += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000));
        }
        return btoa(text);
    }

    port.onmessage = function (event) {
        var data = event.data;
        if (typeof data !== 'string') {
            var meta = record;
            record = null;
            if (meta) settle(meta.id, null, file([data], meta));
            return;
        }
        var reply;
        try {
            reply = JSON.parse(data);
        } catch (e) {
            return;
        }
        if (reply.blob) {
            if (typeof reply.b64 === 'string') settle(reply.id, null, file([fromBase64(reply.b64)], reply));
            else record = reply;
            return;
        }
        settle(reply.id, reply.error, reply.result);
    };

    function call(method, args, bytes) {
        return new Promise(function (resolve, reject) {
            var id = nextId++;
            calls[id] = { resolve: resolve, reject: reject };
            port.postMessage(JSON.stringify({ id: id, method: method, args: args }));
            if (bytes) port.postMessage(bytes);
        });
    }

    function buffer(data) {
        if (data instanceof ArrayBuffer) return Promise.resolve(data);
        if (ArrayBuffer.isView(data)) return Promise.resolve(data.buffer.slice(data.byteOffset, data.byteOffset + data.byteLength));
        return data.arrayBuffer();
    }

    function history() {
        port.postMessage(JSON.stringify({ method: 'history' }));
    }

    ['pushState', 'replaceState'].forEach(function (name) {
        var original = window.history[name];
        window.history[name] = function () {
            var result = original.apply(this, arguments);
            history();
            return result;
        };
    });
    window.addEventListener('popstate', history);
    window.addEventListener('hashchange', history);

    window.ralnonorNative = Object.freeze({
        config: config,
        pushPermission: function () { return call('pushPermission'); },
        requestPush: function () { return call('requestPush'); },
        appSettings: function () { return call('appSettings'); },
        signOut: function () { return call('signOut'); },
        openExternal: function (url) { return call('openExternal', String(url)); },
        setBadge: function (count) { return call('setBadge', count); },
        pendingShare: function () { return call('pendingShare'); },
        sharedFile: function (id) { return call('sharedFile', id); },
        // data: a Blob, an ArrayBuffer or a typed array.
        download: function (data, name, type) {
            type = type || data.type || 'application/octet-stream';
            return buffer(data).then(function (bytes) {
                if (config.binary) return call('download', { name: name, type: type }, bytes);
                return call('download', { name: name, type: type, b64: toBase64(bytes) });
            });
        }
    });
})();
