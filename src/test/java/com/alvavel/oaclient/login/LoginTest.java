/*
 * Checks how the login screens choose the server and sign in. It covers a typed address on
 * AddressServerActivity, password login and its refusal, automatic login on restart, and a QR code
 * scanned by MipcaActivityCapture that carries the server address. The stored server URL, session
 * key, account and flags live in prefs(), which the screens read and write. The tests check those
 * values against the server's session store. qrFrame builds a camera preview frame holding a QR
 * code, so the capture screen decodes a real image through the shadowed camera.
 */
package com.alvavel.oaclient.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alvavel.oaclient.AppTestBase;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.qrcode.MipcaActivityCapture;
import com.alvavel.oaclient.activity.reglogin.AddressServerActivity;
import com.alvavel.oaclient.activity.reglogin.LoginActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import officeserver.Store;

/** Server address, login, automatic login and the QR code that sets the server. */
public class LoginTest extends AppTestBase {

    /**
     * A loopback address stored first, so that a later request reaching the server proves the new
     * address was taken.
     */
    private static final String NOWHERE = "http://127.0.0.1:9/oa";

    @Test
    public void typedServerAddressIsWhereTheAppGoes() throws Exception {
        prefs().setServerUrl(NOWHERE);
        // Set to true first, so that its later change to false shows the licence question went to
        // the newly set server.
        prefs().setIsChargeLiscense(true); // as a charged server said before
        LoginActivity login = loginScreen();

        login.findViewById(R.id.setting_btn).performClick();
        AddressServerActivity address = waitFor(login, AddressServerActivity.class);
        // The address screen opens filled with the stored URL.
        assertEquals(NOWHERE, text(address, R.id.address_server_et));
        type(address, R.id.address_server_et, "");
        address.findViewById(R.id.complete_btn).performClick();
        // An empty address is refused with a toast, and the screen stays open.
        assertEquals("请填写服务器地址!", ShadowToast.getTextOfLatestToast());
        assertFalse(address.isFinishing());

        String typed = server.baseUrl().substring("http://".length());
        type(address, R.id.address_server_et, typed);
        address.findViewById(R.id.complete_btn).performClick();
        assertEquals(server.baseUrl(), prefs().getServerUrl());
        idleUntil(() -> !prefs().isChargeLiscense()); // the stand-in's licence answer is "no"

        login = waitFor(address, LoginActivity.class);
        submitLogin(login, "zhangsan", "123456");
        waitFor(login, MainXdbActivity.class);
    }

    @Test
    public void loginOpensMainWithASessionAndAWrongPasswordStays() throws Exception {
        LoginActivity login = loginScreen();
        submitLogin(login, "zhangsan", "654321");
        // The login reply is asynchronous, so the test waits until the refusal toast has been
        // shown at any point.
        idleUntil(() -> ShadowToast.showedToast("帐号或密码错误"));
        assertFalse(login.isFinishing());
        // After a refused login, no other screen is started.
        assertNull(shadowOf(login).getNextStartedActivity());

        submitLogin(login, "zhangsan", "123456");
        waitFor(login, MainXdbActivity.class);
        // The session key the client stored must map to the logged-in user in the server's session
        // store.
        Store.User u = server.store().session(prefs().getSkey());
        assertNotNull(u);
        assertEquals("zhangsan", u.userName);
        assertEquals("zhangsan", prefs().getAccount());
    }

    @Test
    public void restartLogsInByItselfOnlyWhenThePasswordIsRemembered() throws Exception {
        login("lisi", "123456");
        String firstKey = prefs().getSkey();

        // launch() restarts from the splash screen, which moves on only after a delay, hence
        // waitForDelayed.
        waitForDelayed(launch(), MainXdbActivity.class);
        // A different key shows that the restart made a fresh login rather than reusing the old
        // session.
        assertFalse(firstKey.equals(prefs().getSkey())); // a new session
        assertEquals("lisi", server.store().session(prefs().getSkey()).userName);

        prefs().setIsRememberPwd(false); // the "remember password" switch of the My tab
        LoginActivity login = loginScreen();
        // With the switch off, the login screen leaves the user name empty.
        assertEquals("", text(login, R.id.username));
    }

    @Test
    public void scannedQrCodeSetsTheServer() throws Exception {
        prefs().setServerUrl(NOWHERE);
        LoginActivity login = loginScreen();
        login.findViewById(R.id.scanQrcode).performClick();
        // The scan button starts the capture screen for a result. Its intent is kept, to start
        // that screen here and later to deliver the result back.
        Intent scan = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());

        // The camera permission is granted before the capture screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MipcaActivityCapture capture = (MipcaActivityCapture) start(scan);
        SurfaceView preview = capture.findViewById(R.id.preview_view);
        SurfaceHolder holder = preview.getHolder();
        // The surface is not created on its own here, so each registered callback gets
        // surfaceCreated by hand, letting the capture screen start its preview.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        // The preview size sets the frame dimensions both frames must match.
        Camera.Size size = camera.getParameters().getPreviewSize();

        // An NV21 frame holds width*height luminance bytes plus half as many chroma bytes; for
        // 640x480 that is 460800 bytes. A blank frame holds no code.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]); // no code in view
        advance(100);
        // Without a code in view, the capture screen keeps running.
        assertFalse(capture.isFinishing());
        // The encoded text is the base URL followed by "/public/android/qrcode". The login screen
        // later keeps only the base.
        shadowOf(camera).invokePreviewCallback(qrFrame(server.baseUrl() + "/public/android/qrcode", size));
        idleUntil(capture::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

        prefs().setIsChargeLiscense(true); // as a charged server said before
        // The capture screen's result intent is handed back to the login screen as the answer to
        // its request.
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        assertEquals(server.baseUrl(), prefs().getServerUrl());
        idleUntil(() -> !prefs().isChargeLiscense()); // the licence is asked of the scanned server
        submitLogin(login, "wangwu", "123456");
        waitFor(login, MainXdbActivity.class);
    }

    @Test
    public void scannedAddressWhosePathHoldsThePathWordKeepsItsWholeBase() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.scanQrcode).performClick();
        Intent scan = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("result", server.baseUrl() + "/oapublic/public/android/qrcode"));
        assertEquals(server.baseUrl() + "/oapublic", prefs().getServerUrl());
    }

    /** A camera preview frame (NV21) showing the QR code of text in the middle of a white field. */
    private static byte[] qrFrame(String text, Camera.Size size) throws Exception {
        // The code takes three quarters of the shorter side, leaving a white margin; 640x480 gives
        // 360.
        int side = Math.min(size.width, size.height) * 3 / 4;
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Offsets that centre the matrix: (640-360)/2 = 140 across and (480-360)/2 = 60 down.
        int left = (size.width - m.getWidth()) / 2;
        int top = (size.height - m.getHeight()) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int mx = x - left;
                int my = y - top;
                // A pixel is dark only inside the matrix bounds and where the matrix module is
                // set; everything outside is white.
                boolean dark = mx >= 0 && my >= 0 && mx < m.getWidth() && my < m.getHeight() && m.get(mx, my);
                // Only the luminance plane, the first width*height bytes, is written; the chroma
                // bytes after it stay zero.
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }
}
