/*
 * Stand-in for the Egret native engine's player interface (see EgretNativeAndroid in this folder):
 * only the callback type that the game script's messages reach native code through.
 */
package org.egret.runtime.launcherInterface;

public interface INativePlayer {
    interface INativeInterface {
        void callback(String message);
    }
}
