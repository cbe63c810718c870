/* Open Measurement service stand-in: the OM SDK's service script is not available, so this keeps
   the global the verification scripts look for and records the session events it is sent. */
(function () {
  if (window.omidSessionInterface) return;
  var events = [];
  window.omidSessionInterface = {
    events: events,
    sendEvent: function (type, data) { events.push({ type: type, data: data || null }); }
  };
})();
