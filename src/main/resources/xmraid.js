/*
 * Page side of the MRAID bridge. Calls go to the app's MraidAdView (window.MraidBridge);
 * MraidWebView calls the fire* functions to pass the ad's state and size.
 */
(function() {
	if (window.mraid) {
		return;
	}
	var state = 'loading';
	var placementType = 'inline';
	var viewable = false;
	var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };
	var resizeProperties = null;
	var size = { width: 0, height: 0 };
	var listeners = {};

	function bridge() {
		return window.MraidBridge;
	}

	function fire(event, args) {
		var list = (listeners[event] || []).slice();
		for (var i = 0; i < list.length; i++) {
			list[i].apply(null, args || []);
		}
	}

	function error(message, action) {
		fire('error', [message, action]);
	}

	window.mraid = {
		getVersion: function() { return '2.0'; },
		getState: function() { return state; },
		getPlacementType: function() { return placementType; },
		isViewable: function() { return viewable; },
		getSize: function() { return size; },
		addEventListener: function(event, listener) {
			(listeners[event] = listeners[event] || []).push(listener);
		},
		removeEventListener: function(event, listener) {
			var list = listeners[event] || [];
			for (var i = list.length - 1; i >= 0; i--) {
				if (!listener || list[i] === listener) {
					list.splice(i, 1);
				}
			}
		},
		getExpandProperties: function() { return expandProperties; },
		setExpandProperties: function(properties) {
			for (var key in properties) expandProperties[key] = properties[key];
		},
		useCustomClose: function(flag) { expandProperties.useCustomClose = !!flag; },
		getResizeProperties: function() { return resizeProperties; },
		setResizeProperties: function(properties) { resizeProperties = properties; },
		close: function() { bridge().close(); },
		expand: function() {
			if (state !== 'default') {
				return error('Cannot expand in state ' + state, 'expand');
			}
			bridge().expand();
		},
		resize: function() {
			if (!resizeProperties || state === 'expanded' || state === 'loading') {
				return error('Cannot resize now', 'resize');
			}
			var p = resizeProperties;
			bridge().resize(p.width, p.height, p.offsetX || 0, p.offsetY || 0);
		},
		open: function(url) { bridge().open(url); },
		createCalendarEvent: function(event) {
			bridge().createCalendarEvent(event.description || '', Date.parse(event.start) || 0, Date.parse(event.end) || 0);
		},

		fireReadyEvent: function(type, width, height) {
			placementType = type;
			size = { width: width, height: height };
			state = 'default';
			viewable = true;
			fire('stateChange', [state]);
			fire('viewableChange', [viewable]);
			fire('ready', []);
		},
		fireStateChangeEvent: function(newState) {
			state = newState;
			fire('stateChange', [state]);
		},
		fireSizeChangeEvent: function(width, height) {
			size = { width: width, height: height };
			fire('sizeChange', [width, height]);
		}
	};
})();
