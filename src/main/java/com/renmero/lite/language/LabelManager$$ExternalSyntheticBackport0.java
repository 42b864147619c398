package com.renmero.lite.language;

/**
 * Declares no fields or methods, so it carries no state or behaviour.
 */
public final class LabelManager$$ExternalSyntheticBackport0 {
}
