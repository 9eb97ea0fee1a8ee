cordova.define('cordova/plugin_list', function(require, exports, module) {
    // the plugins have no JavaScript modules: pages call cordova.exec
    module.exports = [];
    module.exports.metadata = {};
});
