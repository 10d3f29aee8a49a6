package crypto.aead;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.Registry;
import com.google.crypto.tink.PrimitiveSet;
import com.google.crypto.tink.PrimitiveWrapper;

import com.google.crypto.tink.subtle.Bytes;

/**
 * Wrapper for Aead primitives. The returned primitive works with a keyset (rather than a single
 * key). To encrypt a plaintext, it uses the primary key in the keyset, and prepends to the
 * ciphertext a certain prefix associated with the primary key. To decrypt, the primitives uses the
 * ciphertext's prefix (if any) to efficiently select the right key in the keyset. If there is no
 * matching prefix (or the matching keys fail to decrypt), the primitive attempts to decrypt with
 * every RAW key in the keyset.
 *
 */
public class PrefixedAeadWrapper implements PrimitiveWrapper
{
    private static final Logger logger = Logger.getLogger(PrefixedAeadWrapper.class.getName());

    /**
     * Wraps a {@code PrimitiveSet} of Aead primitives into an {@code Aead} implementation.
     */
    private static class PrefixedAead implements Aead
    {

        private PrimitiveSet primitiveSet;

        public PrefixedAead(PrimitiveSet primitives)
        {
            primitiveSet = primitives;
        }


        @Override
        public byte[] encrypt(final byte[] plaintext, final byte[] associatedData)
                throws GeneralSecurityException
        {
            // Output layout is the primary key's identifier followed by the primary primitive's
            // ciphertext; decrypt strips exactly 5 bytes, so prefixed identifiers must be 5 bytes
            // long.
            return Bytes.concat(primitiveSet.getPrimary().getIdentifier(),
                    ((Aead) primitiveSet.getPrimary().getPrimitive()).encrypt(plaintext, associatedData));
        }

        @Override
        public byte[] decrypt(final byte[] ciphertext, final byte[] associatedData)
                throws GeneralSecurityException
        {
            // Prefixed ciphertexts start with a 5-byte key prefix.
            if (ciphertext.length > 5) {
                byte[] prefix = Arrays.copyOfRange(ciphertext, 0, 5);
                byte[] ciphertextNoPrefix =
                        Arrays.copyOfRange(ciphertext, 5, ciphertext.length);

                List<PrimitiveSet.Entry> entries = (List<PrimitiveSet.Entry>) primitiveSet.getPrimitive(prefix);
                // The first matching key that decrypts wins; failures are logged and the next
                // candidate is tried.
                for (PrimitiveSet.Entry entry: entries) {
                    try {
                        return ((Aead) entry.getPrimitive()).decrypt(ciphertextNoPrefix, associatedData);
                    } catch (GeneralSecurityException e) {
                        logger.info("ciphertext prefix matches a key, but cannot decrypt: " + e.toString());
                        continue;
                    }
                }
            }
            // RAW keys get the whole ciphertext, prefix included, because their output carries no
            // prefix.
            for (PrimitiveSet.Entry entry: (List<PrimitiveSet.Entry>) primitiveSet.getRawPrimitives()) {
                try {
                    return ((Aead) entry.getPrimitive()).decrypt(ciphertext, associatedData);
                } catch (GeneralSecurityException e) {
                    continue;
                }
            }
            // Reached on empty key lists as well as when every candidate fails; the individual
            // causes are not propagated.
            throw new GeneralSecurityException("decryption failed");
        }

    }

    /**
     * Registers a new instance of this wrapper.
     */
    public static void register() throws GeneralSecurityException
    {
        Registry.registerPrimitiveWrapper(new PrefixedAeadWrapper());
    }

    @Override
    public Class getPrimitiveClass()
    {
        return Aead.class;
    }

    @Override
    public Class getInputPrimitiveClass()
    {
        return Aead.class;
    }

    @Override
    public Aead wrap(final PrimitiveSet primitives)
    {
        return new PrefixedAead(primitives);
    }

    /**
     *  Instantiates a new instance of {@code PrefixedAeadWrapper}.
     */
    PrefixedAeadWrapper()
    {
    }
}
