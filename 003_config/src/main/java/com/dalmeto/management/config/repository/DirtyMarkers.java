package com.dalmeto.management.config.repository;

/**
 * Marks the repository elements that track their unsaved state in dirtyMarkers: 0 unchanged, 1
 * added, 2 updated and 3 deleted.
 */
public interface DirtyMarkers {
}
