/*
 * Empty interface that declares no methods, so implementing it adds no behaviour.
 */
package com.mirovio.holo.holo.helper.callback;

public interface ListenerMarker {
}
