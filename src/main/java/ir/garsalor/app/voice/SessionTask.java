/*
 * Wraps one of VoiceAudioSession's no-argument static steps, chosen by opcode, as a Runnable, so
 * one class can stand for several deferred actions.
 */
package ir.garsalor.app.voice;

/** Runs one of the audio session's deferred steps, selected by index. */
public final class SessionTask implements Runnable {
  public final int opcode;
  public final VoiceAudioSession session;

  public SessionTask(VoiceAudioSession session, int opcode) {
    this.opcode = opcode;
    this.session = session;
  }

  @Override
  public final void run() {
    // Opcodes 0 to 3 map to fixed steps. Any other value, such as 4 or -1, falls to the default
    // and starts Bluetooth SCO.
    switch (opcode) {
      case 0 -> VoiceAudioSession.runStop(session);
      case 1 -> VoiceAudioSession.runSetMute(session);
      case 2 -> VoiceAudioSession.runRefreshRouteInventory(session);
      case 3 -> VoiceAudioSession.runStopBluetoothScoThen(session);
      default -> VoiceAudioSession.runStartBluetoothScoThen(session);
    }
  }
}
