/*
 * Stand-in for Cordova 2.x's cordova.js (not served): cordova.exec over the container's
 * _cordovaNative bridge, and the two functions the container calls back with a call's answer.
 */
var cordova = window.cordova || (function () {
    var callbacks = {};
    var nextId = 0;

    function finish(callbackId, succeeded, message) {
        var callback = callbacks[callbackId];
        if (callback) {
            delete callbacks[callbackId];
            var handler = succeeded ? callback.success : callback.fail;
            if (handler) {
                handler(message);
            }
        }
    }

    return {
        exec: function (success, fail, service, action, args) {
            var callbackId = service + nextId++;
            callbacks[callbackId] = {success: success, fail: fail};
            _cordovaNative.exec(service, action, callbackId, JSON.stringify(args || []));
        },
        callbackSuccess: function (callbackId, message) {
            finish(callbackId, true, message);
        },
        callbackError: function (callbackId, message) {
            finish(callbackId, false, message);
        }
    };
})();
