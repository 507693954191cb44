/*
 * Uses the same scheme as SessionTask for steps that take a boolean: the enabled value captured at
 * construction is passed to whichever static VoiceAudioSession step the opcode selects.
 */
package ir.garsalor.app.voice;

/** Runs one of the audio session's deferred steps that take a flag, selected by index. */
public final class SessionFlagTask implements Runnable {
  public final int opcode;
  public final VoiceAudioSession session;
  public final boolean enabled;

  /**
   * Arguments come in the order session, flag, opcode, unlike SessionTask's session, opcode.
   */
  public SessionFlagTask(VoiceAudioSession session, boolean enabled, int opcode) {
    this.opcode = opcode;
    this.session = session;
    this.enabled = enabled;
  }

  @Override
  public final void run() {
    // Opcodes 0 to 3 are fixed. Any other value falls to runSetSpeakerphone with the same enabled
    // flag.
    switch (opcode) {
      case 0 -> VoiceAudioSession.runApplySpeakerRoute(session, enabled);
      case 1 -> VoiceAudioSession.runManualUnmute(session, enabled);
      case 2 -> VoiceAudioSession.runApplyMute(session, enabled);
      case 3 -> VoiceAudioSession.runSetBluetoothScoRoute(session, enabled);
      default -> VoiceAudioSession.runSetSpeakerphone(session, enabled);
    }
  }
}
