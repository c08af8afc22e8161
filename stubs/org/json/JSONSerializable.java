package org.json;

/**
 * Stand-in for the host's org.json.JSONSerializable, which the served org.json lacks: a marker
 * for objects that write themselves as JSON (ActiveRow extends it).
 */
public interface JSONSerializable {
}
