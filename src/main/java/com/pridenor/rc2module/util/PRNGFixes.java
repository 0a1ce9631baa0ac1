package com.pridenor.rc2module.util;

import android.os.Build;

import java.lang.reflect.Method;
import java.security.SecureRandom;

/**
 * Works around the weakly seeded OpenSSL PRNG of Android 4.1 to 4.3 (API 16 to 18) by mixing
 * fresh bytes from /dev/urandom into it before anything is encrypted. Elsewhere apply() does
 * nothing. It runs at most once per process and never throws.
 */
public final class PRNGFixes {

    private static final int MIN_AFFECTED_SDK = 16;
    private static final int MAX_AFFECTED_SDK = 18;
    private static final String NATIVE_CRYPTO = "org.apache.harmony.xnet.provider.jsse.NativeCrypto";

    private static boolean sApplied;

    private PRNGFixes() {
    }

    public static synchronized void apply() {
        if (sApplied) {
            return;
        }
        sApplied = true;

        int sdk = Build.VERSION.SDK_INT;
        if (sdk < MIN_AFFECTED_SDK || sdk > MAX_AFFECTED_SDK) {
            return;
        }

        try {
            Class<?> nativeCrypto = Class.forName(NATIVE_CRYPTO);

            // Seed with bytes from the Java PRNG, which reads /dev/urandom ...
            byte[] seed = new byte[1024];
            new SecureRandom().nextBytes(seed);
            Method randSeed = nativeCrypto.getMethod("RAND_seed", byte[].class);
            randSeed.invoke(null, (Object) seed);

            // ... then let OpenSSL read /dev/urandom itself.
            Method randLoadFile = nativeCrypto.getMethod("RAND_load_file", String.class, long.class);
            randLoadFile.invoke(null, "/dev/urandom", 1024L);
        } catch (Exception | LinkageError e) {
            // Best effort: a device without these internals keeps its own PRNG.
            e.printStackTrace();
        }
    }
}
