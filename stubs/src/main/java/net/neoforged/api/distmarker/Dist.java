package net.neoforged.api.distmarker;

/** Stands in for NeoForge's Dist: the physical side a mod runs on. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
