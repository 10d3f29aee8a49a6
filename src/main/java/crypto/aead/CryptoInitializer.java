package crypto.aead;

import java.security.GeneralSecurityException;

import templates.KeyTemplate;

/**
 * CryptoInitializer registers the AEAD key manager and the AEAD primitive wrapper
 * when the class is loaded.
 */
public abstract class CryptoInitializer {

  /** Name reported by a new key manager instance. */
  public static final String defaultKeyTemplate = new ConfigRegistry().getName();

  public static final KeyTemplate rawKeyTemplate = KeyTemplate.create();

  public static final KeyTemplate emptyKeyTemplate = KeyTemplate.create();

  /**
   * Loading this class is enough to register the key manager and wrapper; initialize() can also be
   * called directly.
   */
  static
  {
      try {
          initialize();
      } catch (GeneralSecurityException e) {
          // Any failure while registering makes the class unusable, since a failed static
          // initializer leaves it in an error state for the rest of the run.
          throw new ExceptionInInitializerError(e);
      }
  }

  /**
   * Initializes and registers the key manager and primitive wrapper.
   */
  public static void initialize() throws GeneralSecurityException {
    registerConfigs();
  }

  /**
   * Registers the key manager and the primitive wrapper.
   */
  public static void registerConfigs() throws GeneralSecurityException {
    // The key manager is enabled before the wrapper is registered.
    ConfigRegistry.setEnabled(true);

    // primitiveWrappers
    PrefixedAeadWrapper.register();
  }
}
