/*
 * Opens the app's garrinix links in SchemeActivity the way a browser would, after checking that
 * the package manager routes them there. It then checks what each link starts: a share chooser, a
 * mail, a permission request or nothing, before the activity finishes. Two tests follow the
 * install referrer broadcast and the launch path instead: a kept invite referrer must reach the
 * server after sign-in, and a server promotion must turn a free user back into a trial user. Each
 * test starts from the Application that Start.prepareDevice returns.
 */
package com.draritia.garrinix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.draritia.garrinix.PrefKeys.PermissionChecker;
import com.draritia.garrinix.model.UserType;
import com.draritia.garrinix.ui.SchemeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.Map;

/** J17: the app's links (garrinix://scheme/...), the invite and the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; the L makes DAY a long, so 30 * DAY = 2,592,000,000
     * does not overflow int.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Start.prepareDevice();
    }

    @Test
    public void inviteLinkSharesTheUsersReferralLinkFromTheServer() throws Exception {
        // Without a Google account the invite link only shows a toast and finishes.
        SchemeActivity noAccount = open("garrinix://scheme/event?eventType=Invite");
        Start.waitFor(noAccount::isFinishing);
        assertEquals(app.getString(R.string.invite_needs_account), ShadowToast.getTextOfLatestToast());

        // With an account and a referral link on the server, the same link opens a chooser whose
        // ACTION_SEND text carries that link.
        PermissionChecker.setGoogleAccount("inviter@example.com");
        Start.server.setReferralLink("inviter@example.com", "https://invite.example/r/inviter");
        SchemeActivity link = open("garrinix://scheme/event?eventType=Invite");
        Start.waitFor(link::isFinishing);
        // The chooser is taken from the link activity's own started intents after it has finished.
        Intent chooser = shadowOf(link).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://invite.example/r/inviter"));
    }

    @Test
    public void emailLinkStartsAMailWithTheReportToTheReportAddress() throws Exception {
        SchemeActivity link = open("garrinix://scheme/email");
        // No wait is used: the mail intent is expected to be started by the time setup() returns.
        Intent mail = shadowOf(link).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"reports@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The body is expected to carry device details, marked by a Device: line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Device:"));
        assertTrue(link.isFinishing());
    }

    @Test
    public void permissionLinkAsksForThatPermissionUnlessItIsGranted() throws Exception {
        SchemeActivity link = open("garrinix://scheme/permission?name=android.permission.CAMERA");
        ShadowActivity.PermissionsRequest request = shadowOf(link).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Answering with 0, PackageManager.PERMISSION_GRANTED, is followed by the activity
        // finishing.
        link.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertTrue(link.isFinishing());

        // Once the app already holds the permission, the same link finishes without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        SchemeActivity granted = open("garrinix://scheme/permission?name=android.permission.CAMERA");
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertTrue(granted.isFinishing());
    }

    @Test
    public void unknownOrEmptyLinkOnlyCloses() throws Exception {
        // Covers an unknown path, no path, an event with no type and an event of an unknown type.
        for (String uri : new String[]{"garrinix://scheme/unknown?name=android.permission.CAMERA", "garrinix://scheme",
                "garrinix://scheme/event", "garrinix://scheme/event?eventType=Other"}) {
            SchemeActivity link = open(uri);
            assertTrue(link.isFinishing());
            assertNull(shadowOf(link).getNextStartedActivity());
            assertNull(shadowOf(link).getLastRequestedPermission());
        }
        // Checked once after the loop: none of the four links may have shown a toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void inviteReferrerIsKeptUntilSignInAndThenReachesTheUserServer() throws Exception {
        // the Play Store tells the app where it was installed from, before anyone signs in
        String organic = "utm_source=google-play&utm_medium=organic";
        // An organic referrer is not kept.
        app.sendBroadcast(referrer(organic));
        // Idling the main looper delivers the broadcast before the check; without it the null
        // below would pass trivially.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PrefReader.getString("INVITE_REFERRER", null));
        String invite = "utm_source=garrinix&utm_content=Invite&utm_term=friend";
        app.sendBroadcast(referrer(invite));
        // The invite referrer is kept as the raw string.
        Start.waitFor(() -> invite.equals(PrefReader.getString("INVITE_REFERRER", null)));

        PermissionChecker.setGoogleAccount("invited@example.com");
        // A launch after sign-in is expected to send the kept referrer to the server and then
        // clear it.
        Start.launch();
        Start.waitFor(() -> PrefReader.getString("INVITE_REFERRER", null) == null);
        boolean sent = false;
        // The server keeps referrals for the whole run, so the list is scanned for one with this
        // user and this raw string.
        for (Map<String, String> referral : Start.server.getReferrals()) {
            sent |= "invited@example.com".equals(referral.get("userId")) && invite.equals(referral.get("raw"));
        }
        assertTrue(sent);
    }

    @Test
    public void inviteRewardFromTheServerExtendsAnEndedTrial() throws Exception {
        PermissionChecker.setGoogleAccount("rewarded@example.com");
        // Puts a time 30 days back under vjtmxmalffltm and false under xmfkdldjf, which the next
        // line expects to make the user FREE.
        PrefKeys.edit2().putBoolean("xmfkdldjf", false).putLong("vjtmxmalffltm", System.currentTimeMillis() - 30 * DAY).commit();
        assertEquals(UserType.FREE, PermissionChecker.getUserType(app));
        long now = System.currentTimeMillis();
        // The promotion runs from one day ago to five days ahead.
        Start.server.setPromotion("rewarded@example.com", new Date(now - DAY), new Date(now + 5 * DAY));

        Start.launch();
        Start.waitFor(() -> InviteManager.getInstance().hasReward());
        assertEquals(UserType.TRIAL, PermissionChecker.getUserType(app));
        // The reward left is five days minus the time since now was read, so it is above four
        // days.
        assertTrue(InviteManager.getInstance().rewardMillis() > 4 * DAY);
    }

    private Intent referrer(String referrer) {
        // setPackage limits the broadcast to this app's receivers.
        return new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", referrer);
    }

    /** Opens the link as a browser does: through the app's intent filter. */
    private SchemeActivity open(String uri) {
        // The browsable category matches what a browser adds, so the resolve below checks the
        // manifest's filter.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        // Fails if any other activity would be chosen for the link.
        assertEquals(SchemeActivity.class.getName(), target.activityInfo.name);
        return Robolectric.buildActivity(SchemeActivity.class, intent).setup().get();
    }
}
