/*
 * Keeps ad modules in a map by id, in the order they were added, and fans the playback controls
 * out to them. Each module gets a back reference to this adapter when added. preload and start
 * pick a single module by priority, while the other controls and the two queries walk every module
 * in insertion order.
 */
package com.pelrorio.adadapter;

import com.pelrorio.adadapter.module.BaseAdAdapterModule;
import com.pelrorio.adman.event.EventDispatcher;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * What an app holds. Its dispatcher is the parent dispatcher of every module, on which
 * AdAdapterEvents reach the app. start and preload go to the module with the highest
 * modulePriority(); the other controls go to every module.
 */
public class AdAdapter implements IAdAdapter {

    private final EventDispatcher dispatcher = new EventDispatcher();
    /**
     * Insertion order decides which module wins a priority tie and the order in which modules hear
     * play, pause, reset and skip. A second module with an existing id replaces the first but
     * keeps its slot.
     */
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
        // Matches on a substring, so "Triton Digital" against TRITON gives "triton
        // digital".contains("triton"), which is true. A null adSystem always gives false.
        return adSystem != null && adSystem.toLowerCase(Locale.ROOT).contains(type.name().toLowerCase(Locale.ROOT));
    }

    /**
     * The module with the highest priority; the first added among equals.
     */
    private Optional<BaseAdAdapterModule> firstModule() {
        // Stream.max keeps the earlier element on a tie, so priorities 1, 5, 5 give the second
        // module added. An empty map gives an empty Optional, and preload and start then do
        // nothing.
        return modules.values().stream().max(Comparator.comparingInt(BaseAdAdapterModule::modulePriority));
    }

    @Override
    public void preload() {
        firstModule().ifPresent(BaseAdAdapterModule::preload);
    }

    @Override
    public void start() {
        firstModule().ifPresent(BaseAdAdapterModule::start);
    }

    @Override
    public void play() {
        modules.values().forEach(BaseAdAdapterModule::play);
    }

    @Override
    public void pause() {
        modules.values().forEach(BaseAdAdapterModule::pause);
    }

    @Override
    public void reset() {
        modules.values().forEach(BaseAdAdapterModule::reset);
    }

    @Override
    public void skip() {
        modules.values().forEach(BaseAdAdapterModule::skip);
    }

    @Override
    public boolean isPlaying() {
        return modules.values().stream().anyMatch(BaseAdAdapterModule::isPlaying);
    }

    @Override
    public boolean isActive() {
        return modules.values().stream().anyMatch(BaseAdAdapterModule::isActive);
    }
}
