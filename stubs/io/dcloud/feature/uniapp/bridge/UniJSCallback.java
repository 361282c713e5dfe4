/*
 * Stand-in for the uni-app runtime's callback into a page, which no registry serves. A module
 * hands its result to invoke, and the runtime passes it on to the page's script.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
