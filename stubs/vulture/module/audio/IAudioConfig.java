// Stand-in for the conferencing SDK's native audio module (vulture.module.audio): the audio settings it is given.
package vulture.module.audio;

/**
 * The settings the audio module is made with (the SDK's CallConfig is one).
 */
public interface IAudioConfig {
}
