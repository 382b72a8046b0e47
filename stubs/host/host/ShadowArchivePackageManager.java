// Stand-in for the device's package parser and signing check, which the host lacks: it knows the
// archives registered with it by their content (package name, version code, signers), and checks a
// signer against the signers the installed package carries.
package host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowArchivePackageManager extends ShadowApplicationPackageManager {
    private static final Map<String, PackageInfo> ARCHIVES = new ConcurrentHashMap<>();

    private static String digest(byte[] content) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    public static void register(byte[] archive, PackageInfo info) {
        ARCHIVES.put(digest(archive), info);
    }

    /**
     * Flags are ignored and a registered PackageInfo comes back as registered, while Android
     * parses the file and fills fields by flags; unregistered content gives null.
     */
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        try {
            return ARCHIVES.get(digest(Files.readAllBytes(Paths.get(path))));
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type) {
        PackageInfo installed = getInternalMutablePackageInfo(packageName);
        if (installed == null || installed.signingInfo == null) return false;
        for (Signature signer : installed.signingInfo.getApkContentsSigners()) {
            if (Arrays.equals(signer.toByteArray(), certificate)) return true;
        }
        return false;
    }
}
