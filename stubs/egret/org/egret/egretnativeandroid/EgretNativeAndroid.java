/*
 * Stand-in for the Egret native engine, a renderer that is not rebuilt here: it draws nothing and
 * fetches no URL. It keeps the interfaces native sets on it, so the game script's side can call one
 * by name as the game would, keeps in order what native sends through callExternalInterface, and
 * keeps the game URL and whether it was paused, resumed or exited.
 */
package org.egret.egretnativeandroid;

import android.content.Context;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {
    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
    }

    public final Config config = new Config();
    public final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    public final Map<String, List<String>> sent = new HashMap<>();
    public String gameUrl;
    public String state = "created";
    private final FrameLayout rootLayout;

    public EgretNativeAndroid(Context context) {
        rootLayout = new FrameLayout(context);
    }

    public boolean checkGlEsVersion() {
        return true;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        interfaces.put(name, callback);
    }

    public boolean initialize(String url) {
        gameUrl = url;
        state = "running";
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootLayout;
    }

    public void pause() {
        state = "paused";
    }

    public void resume() {
        state = "resumed";
    }

    public void exitGame() {
        state = "exited";
    }

    public void callExternalInterface(String name, String message) {
        sent.computeIfAbsent(name, k -> new ArrayList<>()).add(message);
    }
}
