/*
 * Extends NetStatusCallback with onProcessFetched, which receives an int process value.
 */
package com.selravia.sdk.callbacks;

public interface RenderCallback extends NetStatusCallback {
    void onProcessFetched(int process);
}
