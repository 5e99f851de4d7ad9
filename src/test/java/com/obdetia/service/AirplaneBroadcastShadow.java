/*
 * Robolectric shadow for the context implementation. It throws SecurityException when the
 * airplane-mode action is broadcast and passes every other broadcast to ShadowContextImpl. A test
 * turns it on through its Config shadows list.
 */
package com.obdetia.service;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** Refuses the airplane-mode broadcast with a SecurityException, as Android does to apps since 4.2. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class AirplaneBroadcastShadow extends ShadowContextImpl {

	@Implementation
	@Override
	protected void sendBroadcast(Intent intent) {
		if ("android.intent.action.AIRPLANE_MODE".equals(intent.getAction())) {
			throw new SecurityException("Permission Denial: not allowed to send broadcast " + intent.getAction());
		}
		super.sendBroadcast(intent);
	}
}
