/*
 * Enumerates three device kinds, one of them None, with no behaviour.
 */
package com.alraro.core.model;

public enum DeviceName {
    None,
    Magtek,
    IdTech
}
