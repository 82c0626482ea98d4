package com.pelrorio.adadapter;

import com.pelrorio.adadapter.module.BaseAdAdapterModule;
import com.pelrorio.adman.event.EventDispatcher;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * What an app holds. Its dispatcher is the parent dispatcher of every module, on which
 * AdAdapterEvents reach the app. start and preload go to the module with the highest
 * modulePriority(); the other controls go to every module.
 */
public class AdAdapter implements IAdAdapter {

    private final EventDispatcher dispatcher = new EventDispatcher();
    private final Map<String, BaseAdAdapterModule> modules = new LinkedHashMap<>();

    public EventDispatcher getDispatcher() {
        return dispatcher;
    }

    public void addModule(BaseAdAdapterModule module) {
        module.setAdAdapter(this);
        modules.put(module.getId(), module);
    }

    public BaseAdAdapterModule getModule(String id) {
        return modules.get(id);
    }

    /**
     * True when the VAST's AdSystem names the given system, case-insensitive.
     */
    public boolean isSameAdSystem(String adSystem, byte[] vastBytes, AdSystemType type) {
        return adSystem != null && adSystem.toLowerCase(Locale.ROOT).contains(type.name().toLowerCase(Locale.ROOT));
    }

    private BaseAdAdapterModule firstModule() {
        BaseAdAdapterModule first = null;
        for (BaseAdAdapterModule module : modules.values()) {
            if (first == null || module.modulePriority() > first.modulePriority()) {
                first = module;
            }
        }
        return first;
    }

    @Override
    public void preload() {
        BaseAdAdapterModule module = firstModule();
        if (module != null) {
            module.preload();
        }
    }

    @Override
    public void start() {
        BaseAdAdapterModule module = firstModule();
        if (module != null) {
            module.start();
        }
    }

    @Override
    public void play() {
        for (BaseAdAdapterModule module : modules.values()) {
            module.play();
        }
    }

    @Override
    public void pause() {
        for (BaseAdAdapterModule module : modules.values()) {
            module.pause();
        }
    }

    @Override
    public void reset() {
        for (BaseAdAdapterModule module : modules.values()) {
            module.reset();
        }
    }

    @Override
    public void skip() {
        for (BaseAdAdapterModule module : modules.values()) {
            module.skip();
        }
    }

    @Override
    public boolean isPlaying() {
        for (BaseAdAdapterModule module : modules.values()) {
            if (module.isPlaying()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isActive() {
        for (BaseAdAdapterModule module : modules.values()) {
            if (module.isActive()) {
                return true;
            }
        }
        return false;
    }
}
