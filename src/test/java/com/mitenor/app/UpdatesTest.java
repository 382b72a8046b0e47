/*
 * Exercises the app's update flow under Robolectric: the automatic release check and its dialogs,
 * the manual check through the bridge plugin, the remembered pending release, download
 * verification with the install intent, and release-description parsing. Each test sets the JSON
 * that StubServer serves for the release endpoint, built by release(). Checks and downloads finish
 * off the main thread, so tests wait with polling helpers such as Web.until and dialogAfter. setUp
 * gives the served APK bytes, the archive info reported for them and the installed app's signing
 * info one shared certificate, so verification passes until a test alters one of them.
 */
package com.mitenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import mockwebserver3.MockResponse;

import okio.Buffer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import host.AppHost;
import host.ShadowArchivePackageManager;
import host.StubServer;

public class UpdatesTest extends AppHost {
    /**
     * 600 KiB, 614400 bytes; release() always advertises this length as apkSize, so writing one
     * byte fewer makes a download incomplete.
     */
    private static final byte[] APK = new byte[600 * 1024];
    /**
     * Static because the verification test reuses the same signer when it registers other archive
     * infos; setUp reloads it before every test.
     */
    private static Signature signer;
    private Context context;

    static {
        // Each byte is the low eight bits of i * 31, e.g. i = 9 gives 279, stored as 23; the
        // content is fixed across runs, so its hash is too.
        for (int i = 0; i < APK.length; i++) APK[i] = (byte) (i * 31);
    }

    /**
     * The download path is /android/app-<versionName>.apk, which StubServer serves by prefix and a
     * test can override by exact path; the notes carry surrounding spaces so the parser's trimming
     * is visible.
     */
    private static String release(int versionCode, String versionName, int minCode, String sha) throws Exception {
        return new JSONObject().put("versionName", versionName).put("versionCode", versionCode)
                .put("minPublishedVersionCode", minCode).put("apkSize", APK.length).put("apkSha256", sha)
                .put("apkUrl", "https://dl.vendor.example/android/app-" + versionName + ".apk")
                .put("releaseNotes", " Faster sync. ").toString();
    }

    private static String sha256() throws Exception {
        return sha256(APK);
    }

    /**
     * Uppercase hex, two digits per byte, 64 characters for the 32-byte digest; the parsing test
     * expects the stored hash in lowercase.
     */
    private static String sha256(byte[] content) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(content)) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    /**
     * Builds the package info that the package manager reports for an archive, with a single
     * signing certificate.
     */
    private static PackageInfo archive(String packageName, long versionCode, Signature signer) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.setLongVersionCode(versionCode);
        archive.signingInfo = new SigningInfo();
        shadowOf(archive.signingInfo).setSignatures(new Signature[] {signer});
        return archive;
    }

    @Before
    public void setUp() throws Exception {
        context = org.robolectric.RuntimeEnvironment.getApplication();
        // The release and the installed app carry one signing certificate: the stand-in server's.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // The trust store is the one the HTTPS client uses, so the certificate read from it is the
        // one StubServer presents.
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            trust.load(in, "changeit".toCharArray());
        }
        // The encoded certificate bytes become the signature compared during verification.
        signer = new Signature(trust.getCertificate("stub").getEncoded());
        // Must come after AppHost's reset, which clears apk; JUnit runs the base class's @Before
        // method first.
        StubServer.apk = APK;
        PackageInfo archive = archive(context.getPackageName(), 17, signer);
        // Version code 17 matches the releases most tests offer, so a download of these bytes
        // passes the version check.
        ShadowArchivePackageManager.register(APK, archive);
        // The installed package gets the same signing info object, so its signer equals the
        // archive's.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = archive.signingInfo;
    }

    /**
     * Waits for a dialog that is non-null and differs from previous; pass null to wait for the
     * first one.
     */
    private static AlertDialog dialogAfter(Dialog previous) {
        Web.until(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Counts only hits on the release endpoint, not downloads.
     */
    private int releaseRequests() {
        return (int) StubServer.requests.stream().filter(r -> r.getUrl().encodedPath().equals("/api/app/release")).count();
    }

    @Test
    public void automaticCheckOffersANewerReleaseUntilLater() throws Exception {
        StubServer.release = release(17, "1.3.0", 0, sha256());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog offer = dialogAfter(null);
        assertEquals("Daystack 1.3.0 is available", text(offer, androidx.appcompat.R.id.alertTitle));
        assertEquals("Installed: 1.2.12\n\nFaster sync.", text(offer, android.R.id.message));
        // The negative button declines; the dismissed version code 17 is stored in the app_update
        // preferences.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(17, context.getSharedPreferences("app_update", 0).getInt("dismissed_version_code", 0));

        // The check reaches the server, but the offer for a dismissed version is not shown again.
        AppUpdateManager.checkForUpdates(activity);
        Web.until(() -> releaseRequests() == 2);
        // Gives background work further rounds in which any new dialog would appear before the
        // assertion.
        for (int i = 0; i < 20; i++) Web.until(() -> true);
        assertSame(offer, ShadowDialog.getLatestDialog());

        // The minimum code now equals the offered 17, and the unsupported-version text shows
        // despite the dismissal.
        StubServer.release = release(17, "1.3.0", 17, sha256());
        AppUpdateManager.checkForUpdates(activity);
        assertTrue(text(dialogAfter(offer), android.R.id.message).endsWith("Your installed version is no longer supported. "
                + "Your local calendars remain available while you arrange an update."));
    }

    @Test
    public void manualCheckReportsUpToDateOrConnectionFailure() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launch check runs with no release set, gets 404 and shows nothing; the manual check
        // is tested after it.
        Web.until(() -> releaseRequests() == 1);
        StubServer.release = release(16, "1.2.12", 0, sha256());
        Web.until(() -> ShadowDialog.getLatestDialog() == null);
        // A null error means the plugin's open call succeeded, here by reporting that the
        // installed version is current.
        assertNull(Web.await(activity.getBridge(), "MitenorUpdates", "open", new JSObject()).error);
        assertEquals("Installed version: 1.2.12", text(dialogAfter(null), android.R.id.message));

        // A missing release makes StubServer answer 404, which the plugin reports as this error.
        StubServer.release = null;
        assertEquals("Could not check for updates. Check your connection and try again.",
                Web.await(activity.getBridge(), "MitenorUpdates", "open", new JSObject()).error);
    }

    @Test
    public void pendingReleaseOpensTheScreenOrIsClearedOnceInstalled() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Web.until(() -> releaseRequests() == 1);
        // With a newer pending release remembered, open starts the update screen without asking
        // the server again, as the unchanged count of 1 confirms.
        AppUpdateManagerKt.rememberPendingUpdate(context, UpdateInfo.Companion.parse(release(17, "1.3.0", 0, sha256())));
        assertNull(Web.await(activity.getBridge(), "MitenorUpdates", "open", new JSObject()).error);
        assertEquals(AppUpdateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, releaseRequests());

        // A pending release with code 16 counts as already installed, so the next check clears it
        // and deletes its downloaded file.
        UpdateInfo installed = UpdateInfo.Companion.parse(release(16, "1.2.12", 0, sha256()));
        AppUpdateManagerKt.rememberPendingUpdate(context, installed);
        File file = AppUpdateWorkerKt.updateFile(context, 16);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        AppUpdateManager.checkForUpdates(activity);
        Web.until(() -> AppUpdateManagerKt.pendingUpdate(context) == null);
        assertFalse(file.exists());
    }

    /**
     * Needs StubServer.release set beforehand; accepting the offer starts the update screen, which
     * is then built from the captured intent.
     */
    private AppUpdateActivity updateScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dialogAfter(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(AppUpdateActivity.class, open).setup().get();
    }

    @Test
    public void verifiedDownloadInstallsThroughTheFileProvider() throws Exception {
        StubServer.release = release(17, "1.3.0", 0, sha256());
        AppUpdateActivity screen = updateScreen();
        // The install button appears only after the download passes verification.
        Web.until(() -> screen.install.getVisibility() == View.VISIBLE);
        assertEquals(17, AppUpdateManagerKt.pendingUpdate(context).getVersionCode());
        screen.install.performClick();
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is shared through the app's FileProvider under updates/<versionCode>.apk.
        assertEquals("content://com.mitenor.app.fileprovider/updates/17.apk", install.getDataString());
    }

    @Test
    public void wrongHashFailsWithRetryAndCancelStops() throws Exception {
        // Well-formed hex of the right length that never equals the real digest, so the download
        // fails only at the hash check.
        StubServer.release = release(17, "1.3.0", 0, "ab".repeat(32));
        AppUpdateActivity screen = updateScreen();
        Web.until(() -> screen.retry.getVisibility() == View.VISIBLE);
        assertEquals("The downloaded update failed its integrity check. Download it again.", screen.status.getText().toString());

        // Sends 16 KiB per second, so the 600 KiB takes about 37.5 s, long enough for the cancel
        // button to show and be pressed.
        StubServer.responses.put("/android/app-1.3.0.apk", new MockResponse.Builder()
                .body(new Buffer().write(APK)).throttleBody(16 * 1024, 1, TimeUnit.SECONDS).build());
        screen.retry.performClick();
        Web.until(() -> screen.cancel.getVisibility() == View.VISIBLE);
        screen.cancel.performClick();
        Web.until(() -> "Download cancelled.".equals(screen.status.getText().toString()));
    }

    private String verifyError(File file, UpdateInfo info) {
        return assertThrows(IllegalArgumentException.class, () -> AppUpdateWorkerKt.verifyUpdate(context, file, info)).getMessage();
    }

    /**
     * Each step fixes the earlier failure, so the messages show the check order: size, hash,
     * archive parse, package and version, then signer.
     */
    @Test
    public void verificationNeedsSizeHashPackageVersionAndSigner() throws Exception {
        File file = new File(context.getFilesDir(), "check.apk");
        UpdateInfo info = UpdateInfo.Companion.parse(release(17, "1.3.0", 0, sha256()));
        Files.write(file.toPath(), Arrays.copyOf(APK, APK.length - 1));
        assertEquals("The download is incomplete. Download it again.", verifyError(file, info));
        byte[] other = APK.clone();
        // Changes one byte and keeps the length, so only the hash check fails.
        other[0]++;
        Files.write(file.toPath(), other);
        assertEquals("The downloaded update failed its integrity check. Download it again.", verifyError(file, info));
        UpdateInfo otherInfo = UpdateInfo.Companion.parse(release(17, "1.3.0", 0, sha256(other)));
        // The matching hash passes, but no archive info is registered for these bytes, so they do
        // not parse as an app.
        assertEquals("The download is not a valid Android app.", verifyError(file, otherInfo));
        ShadowArchivePackageManager.register(other, archive("org.example.other", 17, signer));
        assertEquals("This update is not compatible with the installed Mitenor app.", verifyError(file, otherInfo));
        // Version 18 differs from the release's 17, which is also rejected as incompatible.
        ShadowArchivePackageManager.register(other, archive(context.getPackageName(), 18, signer));
        assertEquals("This update is not compatible with the installed Mitenor app.", verifyError(file, otherInfo));
        ShadowArchivePackageManager.register(other, archive(context.getPackageName(), 17, new Signature(new byte[] {1, 2, 3})));
        assertEquals("This update has a different signing identity. Your installed app has been kept.", verifyError(file, otherInfo));
        Files.write(file.toPath(), APK);
        // The original bytes pass every check, so no exception is thrown.
        AppUpdateWorkerKt.verifyUpdate(context, file, info);
    }

    @Test
    public void releaseDescriptionsAreValidated() throws Exception {
        // A prerelease suffix on a three-part version is accepted.
        UpdateInfo info = UpdateInfo.Companion.parse(release(17, "1.3.0-beta.2", 12, sha256()));
        assertEquals(sha256().toLowerCase(), info.getApkSha256());
        assertEquals("Faster sync.", info.getReleaseNotes());
        assertEquals(info, UpdateInfo.Companion.parse(info.encode()));
        // A JSON null minimum parses as 0.
        assertEquals(0, UpdateInfo.Companion.parse(new JSONObject(release(17, "1.3.0", 0, sha256()))
                .put("minPublishedVersionCode", JSONObject.NULL).toString()).getMinCode());
        // Rejected in turn: a two-part version, version code 0, a non-hex hash, a download host
        // other than the expected one, size 0, and a size one above 100,000,000.
        for (String bad : new String[] {
                release(17, "1.3", 0, sha256()), release(0, "1.3.0", 0, sha256()), release(17, "1.3.0", 0, "xyz"),
                new JSONObject(release(17, "1.3.0", 0, sha256())).put("apkUrl", "https://evil.example/app-1.3.0.apk").toString(),
                new JSONObject(release(17, "1.3.0", 0, sha256())).put("apkSize", 0).toString(),
                new JSONObject(release(17, "1.3.0", 0, sha256())).put("apkSize", 100_000_001).toString()}) {
            assertThrows(IllegalArgumentException.class, () -> UpdateInfo.Companion.parse(bad));
        }
    }
}
