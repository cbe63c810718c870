/* CloudX MRAID 3.0 runtime, injected at document start. Creative calls go to the SDK as JSON on
   the CloudXMRAIDBridge channel; the SDK drives state through mraid._internal. */
(function () {
  if (window.mraid) return;
  var bridge = window.CloudXMRAIDBridge;
  function post(msg) { if (bridge && bridge.postMessage) bridge.postMessage(JSON.stringify(msg)); }
  var listeners = {};
  var state = 'loading', viewable = false, ready = false;
  var placementType = '{{PLACEMENT_TYPE}}';
  var screenSize = { width: 0, height: 0 }, maxSize = { width: 0, height: 0 };
  var defaultPosition = { x: 0, y: 0, width: 0, height: 0 }, currentPosition = { x: 0, y: 0, width: 0, height: 0 };
  var exposure = null, audioVolume = null;
  var orientationProperties = { allowOrientationChange: true, forceOrientation: 'none' };
  var features = { sms: false, tel: false, calendar: false, storePicture: false, inlineVideo: {{INLINE_VIDEO}}, vpaid: false, location: false };
  function fire(event) {
    var args = Array.prototype.slice.call(arguments, 1);
    (listeners[event] || []).slice().forEach(function (l) { try { l.apply(null, args); } catch (e) {} });
  }
  var mraid = {
    getVersion: function () { return '3.0'; },
    addEventListener: function (event, listener) {
      (listeners[event] = listeners[event] || []).push(listener);
      if (event === 'ready' && ready) setTimeout(listener, 0);
    },
    removeEventListener: function (event, listener) {
      if (!listeners[event]) return;
      listeners[event] = listener ? listeners[event].filter(function (l) { return l !== listener; }) : [];
    },
    getState: function () { return state; },
    getPlacementType: function () { return placementType; },
    isViewable: function () { return viewable; },
    open: function (url) { post({ command: 'open', url: String(url) }); },
    close: function () { post({ command: 'close' }); },
    unload: function () { post({ command: 'unload' }); },
    expand: function () { post({ command: 'unsupported', feature: 'expand' }); fire('error', 'Expand is not supported', 'expand'); },
    resize: function () { post({ command: 'unsupported', feature: 'resize' }); fire('error', 'Resize is not supported', 'resize'); },
    useCustomClose: function () { post({ command: 'unsupported', feature: 'useCustomClose' }); },
    playVideo: function (url) { post({ command: 'open', url: String(url) }); },
    storePicture: function () { fire('error', 'storePicture is not supported', 'storePicture'); },
    createCalendarEvent: function () { fire('error', 'createCalendarEvent is not supported', 'createCalendarEvent'); },
    supports: function (feature) { return features[feature] === true; },
    getScreenSize: function () { return screenSize; },
    getMaxSize: function () { return maxSize; },
    getDefaultPosition: function () { return defaultPosition; },
    getCurrentPosition: function () { return currentPosition; },
    getCurrentAppOrientation: function () { return { orientation: screenSize.width > screenSize.height ? 'landscape' : 'portrait', locked: false }; },
    getExpandProperties: function () { return { width: maxSize.width, height: maxSize.height, useCustomClose: false, isModal: true }; },
    setExpandProperties: function () {},
    getResizeProperties: function () { return null; },
    setResizeProperties: function () {},
    getOrientationProperties: function () { return orientationProperties; },
    setOrientationProperties: function (p) {
      if (!p) return;
      orientationProperties = { allowOrientationChange: p.allowOrientationChange !== false, forceOrientation: p.forceOrientation || 'none' };
      post({ command: 'setOrientationProperties', allowOrientationChange: orientationProperties.allowOrientationChange, forceOrientation: orientationProperties.forceOrientation });
    },
    getLocation: function () { return -1; },
    getAudioVolume: function () { return audioVolume; },
    getEnvironment: function () {
      return { version: '3.0', sdk: 'CloudX', ifa: '{{IFA}}', limitAdTracking: {{LAT}}, coppa: false };
    },
    _internal: {
      onStateChange: function (s) { state = s; fire('stateChange', s); },
      onViewableChange: function (v) { viewable = !!v; fire('viewableChange', viewable); },
      onExposureChange: function (e) {
        exposure = e;
        fire('exposureChange', e.exposedPercentage, e.visibleRectangle, e.occlusionRectangles);
      },
      setScreenSize: function (w, h) { screenSize = { width: w, height: h }; },
      setMaxSize: function (w, h) { maxSize = { width: w, height: h }; },
      setDefaultPosition: function (x, y, w, h) { defaultPosition = { x: x, y: y, width: w, height: h }; },
      setCurrentPosition: function (x, y, w, h) { currentPosition = { x: x, y: y, width: w, height: h }; },
      onSizeChange: function (w, h) { fire('sizeChange', w, h); },
      markReady: function () {
        if (ready) return;
        ready = true;
        fire('ready');
      },
      onError: function (message, action) { fire('error', message, action); },
      onAudioVolumeChange: function (v) { audioVolume = v; fire('audioVolumeChange', v); },
      dispose: function () { listeners = {}; }
    }
  };
  window.mraid = mraid;
  window.addEventListener('error', function (e) {
    var t = e && e.target;
    if (t && t !== window && (t.tagName === 'IMG' || t.tagName === 'VIDEO' || t.tagName === 'SOURCE')) {
      post({ command: 'contentError', mediaType: t.tagName === 'IMG' ? 'image' : (t.tagName === 'SOURCE' ? 'video-source' : 'video'), src: t.src || '', error: 'load failed' });
    }
  }, true);
})();
