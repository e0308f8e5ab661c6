/* oztotoframework.js: the page side of the _toto_interface_ bridge that OZTotoWebView adds. */
(function () {
    var bridge = window._toto_interface_;
    var rid = bridge.exec(0, 'init', JSON.stringify({location: location.href, version: '1.4.0.3'}));
    if (rid === 'undefined') return;
    rid = Number(rid);

    var nextId = 0, nextAsyncId = 0, asyncReturns = {}, confirmCallback = null;

    function exec(opcode, args) {
        return bridge.exec(rid, opcode, JSON.stringify(args));
    }

    // The Java side answers with text to evaluate: undefined, "text", (json), [array], 1, true.
    function evaluate(text) {
        try {
            return eval(text);
        } catch (e) {
            return undefined;
        }
    }

    // A page object bound to a Java object; a method it lacks is called on the Java side.
    function TotoObject(className, data) {
        this.__class__ = className;
        this.__id__ = nextId++;
        this.__data__ = data || {};
        this.__listeners__ = {};
        exec('bind', {__class__: className, __id__: this.__id__});
        OZTotoFramework.__ref__[this.__id__] = this;
        return new Proxy(this, {get: function (target, name) {
            if (name in target || typeof name !== 'string') return target[name];
            return function () { return target.call(name, Array.prototype.slice.call(arguments)); };
        }});
    }

    TotoObject.prototype.call = function (name, args) {
        args = args.map(function (arg) {
            return typeof arg === 'function' ? OZTotoFramework.asyncReturn(arg) : arg;
        });
        return evaluate(exec('call', {__class__: this.__class__, __id__: this.__id__, __name__: name, __args__: args}));
    };

    TotoObject.prototype.toJSON = function () {
        var json = {__class__: this.__class__, __id__: this.__id__};
        for (var key in this.__data__) json[key] = this.__data__[key];
        return json;
    };

    TotoObject.prototype.addEventListener = function (name, listener) {
        (this.__listeners__[name] = this.__listeners__[name] || []).push(listener);
    };

    TotoObject.prototype.removeEventListener = function (name, listener) {
        var listeners = this.__listeners__[name] || [];
        var index = listeners.indexOf(listener);
        if (index >= 0) listeners.splice(index, 1);
        if (typeof listener === 'number') exec('event.remove', {handler: listener});
    };

    // Calls the listeners (a number is a Java handler), tells the Java side the event's outcome
    // and returns the event.
    TotoObject.prototype.dispatchEvent = function (name, data) {
        var event = data || {};
        event.__eventName__ = name;
        (this.__listeners__[name] || []).slice().forEach(function (listener) {
            if (typeof listener === 'number') {
                var answer = evaluate(exec('event.callback', {handler: listener, event: event}));
                if (answer && answer.event) for (var key in answer.event) event[key] = answer.event[key];
            } else {
                var result = listener(event);
                if (result !== undefined) event.result = result;
            }
        });
        exec('setLastEvent', {event: event});
        return event;
    };

    window.OZTotoFramework = function () {};
    OZTotoFramework.__ref__ = {};
    var framework = new TotoObject('OZTotoFramework');
    OZTotoFramework.addEventListener = function (name, listener) { framework.addEventListener(name, listener); };
    OZTotoFramework.removeEventListener = function (name, listener) { framework.removeEventListener(name, listener); };
    OZTotoFramework.asyncReturn = function (callback) {
        var id = 'async' + (++nextAsyncId);
        asyncReturns[id] = callback;
        return id;
    };
    OZTotoFramework.applyAsyncReturn = function (id, value) {
        var callback = asyncReturns[id];
        delete asyncReturns[id];
        if (callback) callback(value);
    };
    OZTotoFramework.cancelAsyncReturn = function (id) {
        delete asyncReturns[id];
    };
    OZTotoFramework.prototype.__callConfirm__ = function (index) {
        var callback = confirmCallback;
        confirmCallback = null;
        if (callback) callback(index === 0);
    };

    ['OZTotoDevice', 'OZTotoEnvironment', 'OZTotoStorage', 'OZTotoUtil', 'OZTotoHttpClient'].forEach(function (name) {
        window[name] = new TotoObject(name);
    });
    OZTotoFramework.navigator = new TotoObject('OZTotoNavigator');
    OZTotoUtil.confirm = function (message, caption, trueCaption, falseCaption, callback) {
        confirmCallback = callback;
        return this.call('confirm', [message, caption, trueCaption, falseCaption]);
    };

    window.OZViewer = function () { return new TotoObject('OZViewer'); };
    window.OZViewerDocument = function (viewer) {
        var viewerDocument = new TotoObject('OZViewerDocument');
        viewerDocument.__init__(viewer.__id__);
        return viewerDocument;
    };
    window.OZTotoStorageData = function (category, key) {
        return new TotoObject('OZTotoStorageData', {__class__: 'TotoStorageData', category: category, key: key});
    };
    window.OZExportData = function (filename) {
        return new TotoObject('OZExportData', {filename: filename});
    };

    window.addEventListener('load', function () { exec('pageLoaded', {}); });
    window.addEventListener('unload', function () { exec('pageUnload', {}); });
})();
