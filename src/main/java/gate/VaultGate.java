package gate;

/** Handed to TokenVault when it is made; the vault calls nothing on it. */
public final class VaultGate {}
