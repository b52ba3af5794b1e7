/*
 * Declares an empty class with no fields or methods.
 */
package com.brimelin.srmapp.audio.mixer.tasks;

public class LegacyMixer {
}
