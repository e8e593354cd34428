/*
 * Robolectric tests of the chat screen for unit 42, checked against the test server's command log
 * and the chat Realm. Setup logs in, opens ChatActivity with the unit's id and hardware id, then
 * creates every service the activity asked to start, because Robolectric only records those
 * requests. The helpers lay out the RecyclerView to read its rows and take a row's delivery state
 * from the level of its send icon. The tests tap, type and press, then poll with waitUntil until
 * the server has the expected frame and the row or the stored message reaches the expected state.
 */
package ru.rallerel.gelios.gogpsme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import ru.rallerel.gelios.gogpsme.chat.ChatService;
import ru.rallerel.gelios.gogpsme.chat.PlayerService;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.ChatMessage;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.ui.activity.ChatActivity;
import ru.rallerel.gelios.gogpsme.ui.fragment.UnitDetailFragment;

/** Chat with unit 42 (Anna's watch): texts, voice, photo request, incoming files, unread counter. */
public class ChatTest extends AppRun {

    /**
     * Used both as the Realm key for messages and units and as the unit whose server command log
     * is checked.
     */
    static final long UNIT = 42;
    /**
     * Goes into every expected frame as "[3G*HW_ID*LEN*PAYLOAD]", where LEN is the payload's
     * character count in four hex digits.
     */
    static final String HW_ID = "860000000000042";

    /**
     * Holds one instance per service class, so a type started twice is created once, and a test
     * can reach the instance later to destroy it.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private ActivityController<ChatActivity> controller;
    /**
     * The chat's own Realm (ChatService.rlmConfig), separate from the default Realm that holds the
     * units.
     */
    private Realm chat;

    @Before
    public void openChat() {
        logIn("demo", "012017");
        server.deliveryDelay = 0;
        // As the unit card's chat button does.
        Intent intent = new Intent(app(), ChatActivity.class);
        intent.putExtra(UnitDetailFragment.UNIT_ID_KEY, UNIT);
        // Reads the hardware id from the seeded Unit in the default Realm; if that unit is
        // missing, findFirst returns null and this line throws.
        intent.putExtra(UnitDetailFragment.UNIT_HWID_KEY, Realm.getDefaultInstance().where(Unit.class).equalTo("id", UNIT).findFirst().getHvId());
        // setup() runs create, start and resume, so the activity's startService calls are already
        // recorded when startServices drains them next.
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        startServices();
        chat = Realm.getInstance(ChatService.rlmConfig);
    }

    /** Robolectric records startService calls; here they create the services as the system would. */
    private void startServices() {
        Intent intent;
        // Drains Robolectric's queue of start requests; null means none are left.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                // Fails with ClassCastException if the started component is not a Service.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // A repeated start of an already created type is dropped, not delivered as a
                // second startCommand.
                if (!services.containsKey(type)) {
                    services.put(type, Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
                }
            } catch (ClassNotFoundException e) {
                // Turns a component class that cannot be loaded into a test failure instead of a
                // checked exception.
                throw new AssertionError(e);
            }
        }
    }

    private void send(String text) {
        EditText input = controller.get().findViewById(R.id.input_text_view);
        input.setText(text);
        // Clicks even though the send button appears only once the field has text (see the first
        // test).
        controller.get().findViewById(R.id.send_message).performClick();
    }

    private ChatMessage message(String text) {
        // Scans every message of the unit and returns the first whose text matches exactly; null
        // while it is not stored yet, which is why the waits check for null first.
        for (ChatMessage m : chat.where(ChatMessage.class).equalTo("unit_id", UNIT).findAll()) {
            if (text.equals(m.getMessageText())) {
                return m;
            }
        }
        return null;
    }

    /** The row views the chat list shows, in order. */
    private List<View> rows() {
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        // Robolectric draws nothing on its own, so the list is measured and laid out by hand; the
        // 20000 px height lets all rows of these short chats attach as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private View row(String text) {
        for (View row : rows()) {
            TextView name = row.findViewById(R.id.chat_input_text_view);
            // Only a visible text view counts, so photo and voice rows, whose text view is hidden,
            // never match.
            if (name.getVisibility() == View.VISIBLE && text.equals(name.getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private View voiceRow(int state) {
        List<View> rows = rows(R.id.chat_sound_view_container, state);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Rows in the given delivery state that show the given container (photo or voice). */
    private List<View> rows(int container, int state) {
        List<View> found = new ArrayList<>();
        for (View row : rows()) {
            // Assumes every row layout contains the container view; a row without it would throw
            // here.
            if (row.findViewById(container).getVisibility() == View.VISIBLE && state(row) == state) {
                found.add(row);
            }
        }
        return found;
    }

    /** The phone's AMR-NB decoder (Robolectric has none): 20 ms of 8 kHz silence per frame. */
    private static void amrDecoder() {
        // Registers an audio/3gpp codec (8000 Hz, mono) so the codec lookup finds a decoder.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("amrnb.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/3gpp", 8000, 1)).build()).build());
        // Input buffers hold 64 bytes and each output is 320 bytes: 160 16-bit samples, which at
        // 8000 Hz is 20 ms.
        ShadowMediaCodec.addDecoder("audio/3gpp", new ShadowMediaCodec.CodecConfig(64, 320, (in, out) -> {
            // Marks the whole input as consumed so the codec asks for the next buffer.
            in.position(in.limit());
            out.put(new byte[320]);
        }));
    }

    private void touch(View view, int action) {
        // A single event at x=1, y=1 with down time and event time 0; enough to trigger the
        // button's touch handling.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    private static int state(View row) {
        // The icon's drawable level is the message's delivery state: 0 stored, 2 delivered, 3 on
        // incoming rows in these tests.
        return ((ImageView) row.findViewById(R.id.chat_message_send_icon)).getDrawable().getLevel();
    }

    @Test
    public void sendsTwoTextsThatReachTheDeviceAndShowDelivered() {
        // An empty field offers recording, not sending.
        assertEquals(View.GONE, controller.get().findViewById(R.id.send_message).getVisibility());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.record_message).getVisibility());
        send("Hello Anna");
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.record_message).getVisibility());
        send("Come home");
        // Right after sending, the stored message is still in state 0, before the server answers.
        assertEquals(0, message("Hello Anna").getDeliveryState());
        // Each character becomes four hex digits: "Hello Anna" gives 10 × 4 + 8 for "MESSAGE," =
        // 48 = 0x0030, and "Come home" gives 9 × 4 + 8 = 44 = 0x002C.
        waitUntil("texts on the server", () -> commands(UNIT).contains("[3G*" + HW_ID + "*0030*MESSAGE,00480065006C006C006F00200041006E006E0061]")
                && commands(UNIT).contains("[3G*" + HW_ID + "*002C*MESSAGE,0043006F006D006500200068006F006D0065]"));
        waitUntil("texts delivered", () -> message("Hello Anna") != null && message("Hello Anna").getDeliveryState() == 2
                && message("Come home") != null && message("Come home").getDeliveryState() == 2);
        View first = row("Hello Anna");
        View second = row("Come home");
        assertEquals(2, state(first));
        assertEquals(2, state(second));
        // The first text sent must sit above the second in the list.
        assertTrue(rows().indexOf(first) < rows().indexOf(second));
    }

    @Test
    public void recordsAVoiceMessageSendsItAndPlaysItBack() throws Exception {
        amrDecoder();
        View record = controller.get().findViewById(R.id.record_message);
        // Let go before the 2 s hold: only the hint, no recording.
        touch(record, MotionEvent.ACTION_DOWN);
        touch(record, MotionEvent.ACTION_UP);
        // A release before the hold time ends shows the chat_unit_rec_delay toast instead of
        // recording.
        assertEquals(app().getString(R.string.chat_unit_rec_delay), latestToast());

        touch(record, MotionEvent.ACTION_DOWN);
        View progress = controller.get().findViewById(R.id.chat_recording_progress);
        waitUntil("recording", () -> progress.getVisibility() == View.VISIBLE);
        touch(record, MotionEvent.ACTION_UP);
        // messageType 1 is the voice message; exactly one must be stored, still undelivered.
        waitUntil("recording stored", () -> chat.where(ChatMessage.class).equalTo("messageType", 1).equalTo("deliveryState", 0).count() == 1);
        assertEquals(View.GONE, progress.getVisibility());
        // The shadow recorder writes nothing; the microphone's part: 3.5 s of AMR-NB 12.2 frames.
        String path = chat.where(ChatMessage.class).equalTo("messageType", 1).equalTo("deliveryState", 0).findFirst().getResourceUrl();
        // A 6-byte "#!AMR\n" header plus 175 frames of 32 bytes: 175 × 20 ms = 3.5 s, 5606 bytes
        // in all.
        byte[] amr = new byte[6 + 175 * 32];
        System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, amr, 0, 6);
        StringBuilder hex = new StringBuilder();
        for (int i = 6; i < amr.length; i += 32) {
            amr[i] = 0x3C;
            // Writing the offset into each frame makes the frames differ.
            amr[i + 1] = (byte) i;
        }
        for (byte b : amr) {
            hex.append(String.format("%02X", b));
        }
        java.nio.file.Files.write(new java.io.File(path).toPath(), amr);

        // The payload is "TK," plus the file in hex: 5606 bytes give 11212 hex characters, + 3 =
        // 11215 = 0x2BCF.
        waitUntil("voice on the server", () -> commands(UNIT).contains("[3G*" + HW_ID + "*" + String.format("%04X", hex.length() + 3) + "*TK," + hex + "]"));
        waitUntil("voice delivered", () -> voiceRow(2) != null);
        voiceRow(2).findViewById(R.id.chat_sound_play).performClick();
        waitUntil("duration shown", () -> voiceRow(2).findViewById(R.id.chat_player_duration).getVisibility() == View.VISIBLE);
        // 3.5 s shows as "00:03", so the display drops the fraction of a second.
        assertEquals("00:03", ((TextView) voiceRow(2).findViewById(R.id.chat_player_duration)).getText().toString());
    }

    @Test
    public void requestsAPhotoAndShowsIncomingFilesAndResetsTheUnreadCounterOnLeaving() {
        amrDecoder();
        // The watch's earlier photo and voice message (get_unit_files) come in.
        waitUntil("incoming files", () -> rows(R.id.chat_photo_view_container, 3).size() == 1
                && rows(R.id.chat_sound_view_container, 3).size() == 1);
        // Older than the unit's first load: not unread.
        Realm main = Realm.getDefaultInstance();
        assertEquals(0, main.where(Unit.class).equalTo("id", UNIT).findFirst().getNewMsgCounter());

        rows(R.id.chat_photo_view_container, 3).get(0).findViewById(R.id.chat_photo_view).performClick();
        Intent view = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_QUICK_VIEW, view.getAction());
        // The photo opens from the local test server on any port, under the unit's id.
        assertTrue(view.getDataString().matches("https://127\\.0\\.0\\.1:\\d+/files/42/\\d+\\.jpg"));
        rows(R.id.chat_sound_view_container, 3).get(0).findViewById(R.id.chat_sound_play).performClick();
        waitUntil("incoming voice played", () -> "00:01".equals(((TextView) rows(R.id.chat_sound_view_container, 3).get(0)
                .findViewById(R.id.chat_player_duration)).getText().toString()));

        shadowOf(controller.get()).clickMenuItem(R.id.action_take_photo);
        // The photo request is first confirmed as queued (command_in_query), then as done on the
        // device (command_on_device).
        waitUntil("photo request queued", () -> app().getString(R.string.command_in_query).equals(latestToast()));
        assertTrue(commands(UNIT).contains("[3G*" + HW_ID + "*0008*RCAPTURE]"));
        waitUntil("photo request done", () -> app().getString(R.string.command_on_device).equals(latestToast()));
        waitUntil("the new photo", () -> rows(R.id.chat_photo_view_container, 3).size() == 2);
        // The photo that arrives during the test counts as one unread message, unlike the older
        // files.
        assertEquals(1, main.where(Unit.class).equalTo("id", UNIT).findFirst().getNewMsgCounter());

        // Pausing the chat resets the unit's unread counter to 0 and stores the current time in
        // seconds as the last chat time; the check allows 5 s of drift.
        controller.pause();
        Unit unit = main.where(Unit.class).equalTo("id", UNIT).findFirst();
        assertEquals(0, unit.getNewMsgCounter());
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - unit.getLastChatTimestamp()) < 5);
    }

    /** The play button of the incoming voice message: its image level is the player status (0 stop, 1 play, 2 load). */
    private int incomingVoiceButton() {
        // The first incoming voice row; the tests expect exactly one.
        return ((ImageView) rows(R.id.chat_sound_view_container, 3).get(0).findViewById(R.id.chat_sound_play)).getDrawable().getLevel();
    }

    @Test
    public void incomingVoiceShowsStoppedOncePlayedToTheEnd() {
        amrDecoder();
        waitUntil("incoming voice", () -> rows(R.id.chat_sound_view_container, 3).size() == 1);
        rows(R.id.chat_sound_view_container, 3).get(0).findViewById(R.id.chat_sound_play).performClick();
        waitUntil("playing", () -> incomingVoiceButton() == 1);
        // The level goes 1 while playing, then back to 0 when playback ends on its own.
        waitUntil("stopped at the end", () -> incomingVoiceButton() == 0);
        // and it stays so: no progress ticks of a finished playback
        long end = System.currentTimeMillis() + 1000;
        // Waits one real second so that a late progress tick would have time to change the level
        // back.
        waitUntil("a second", () -> System.currentTimeMillis() > end);
        assertEquals(0, incomingVoiceButton());
    }

    @Test
    public void leavingTheChatTakesThePlayersNotificationAway() {
        amrDecoder();
        waitUntil("incoming voice", () -> rows(R.id.chat_sound_view_container, 3).size() == 1);
        rows(R.id.chat_sound_view_container, 3).get(0).findViewById(R.id.chat_sound_play).performClick();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // 100 is the notification id checked here; the test waits until a notification with that
        // id is posted.
        waitUntil("the player's notification", () -> shadowOf(notifications).getNotification(100) != null);
        controller.pause().stop().destroy();
        // As the system does with the service the chat stops.
        services.get(PlayerService.class).onDestroy();
        assertNull(shadowOf(notifications).getNotification(100));
    }

    @Test
    public void aPhotoOpensInTheBrowserWhereNothingTakesAQuickView() {
        waitUntil("incoming photo", () -> rows(R.id.chat_photo_view_container, 3).size() == 1);
        // A phone with a browser only: nothing resolves a quick view of a web address.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.BrowserActivity");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, web);
        // With checkActivities on, starting an intent that no activity resolves throws, so the
        // click only passes if it falls back to ACTION_VIEW.
        shadowOf(app()).checkActivities(true);

        rows(R.id.chat_photo_view_container, 3).get(0).findViewById(R.id.chat_photo_view).performClick();
        Intent view = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().matches("https://127\\.0\\.0\\.1:\\d+/files/42/\\d+\\.jpg"));
    }
}
