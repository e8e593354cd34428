package ru.rallerel.gelios.gogpsme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.squareup.picasso.PicassoProvider;

import io.realm.Realm;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.rallerel.gelios.gogpsme.chat.ChatService;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.ChatMessage;
import ru.rallerel.gelios.gogpsme.ui.activity.ChatActivity;
import ru.rallerel.gelios.gogpsme.ui.fragment.UnitDetailFragment;

/** Chat with unit 42 (Anna's watch): texts, voice, photo request, incoming files, unread counter. */
public class ChatTest extends AppRun {

    static final long UNIT = 42;
    static final String HW_ID = "860000000000042";

    private final Map<Class<?>, Service> services = new HashMap<>();
    private ActivityController<ChatActivity> controller;
    private Realm chat;

    @Before
    public void openChat() {
        // The platform creates the manifest's providers at process start; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(PicassoProvider.class);
        logIn("demo", "012017");
        server.deliveryDelay = 0;
        // As the unit card's chat button does.
        Intent intent = new Intent(app(), ChatActivity.class);
        intent.putExtra(UnitDetailFragment.UNIT_ID_KEY, UNIT);
        intent.putExtra(UnitDetailFragment.UNIT_HWID_KEY, HW_ID);
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        startServices();
        chat = Realm.getInstance(ChatService.rlmConfig);
    }

    /** Robolectric records startService calls; here they create the services as the system would. */
    private void startServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (!services.containsKey(type)) {
                    services.put(type, Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void send(String text) {
        EditText input = controller.get().findViewById(R.id.input_text_view);
        input.setText(text);
        controller.get().findViewById(R.id.send_message).performClick();
    }

    private ChatMessage message(String text) {
        for (ChatMessage m : chat.where(ChatMessage.class).equalTo("unit_id", UNIT).findAll()) {
            if (text.equals(m.getMessageText())) {
                return m;
            }
        }
        return null;
    }

    /** The unit's command history as the server keeps it. */
    private static List<String> serverCommands() {
        try {
            String params = URLEncoder.encode("{\"id_unit\":" + UNIT + "}", "UTF-8");
            URL url = new URL("http://" + System.getProperty("server.address")
                    + "/sdk/?svc=get_cmd_history&login=demo&pass=012017&params=" + params);
            List<String> list = new ArrayList<>();
            try (InputStream in = url.openStream()) {
                JsonArray arr = JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonArray();
                for (JsonElement e : arr) {
                    list.add(e.getAsJsonObject().get("text_cmd").getAsString());
                }
            }
            return list;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The row views the chat list shows, in order. */
    private List<View> rows() {
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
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
            if (name.getVisibility() == View.VISIBLE && text.equals(name.getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static int state(View row) {
        return ((ImageView) row.findViewById(R.id.chat_message_send_icon)).getDrawable().getLevel();
    }

    @Test
    public void sendsTwoTextsThatReachTheDeviceAndShowDelivered() {
        send("Hello Anna");
        send("Come home");
        assertEquals(0, message("Hello Anna").getDeliveryState());
        waitUntil("texts on the server", () -> serverCommands().contains("[3G*" + HW_ID + "*0030*MESSAGE,00480065006C006C006F00200041006E006E0061]")
                && serverCommands().contains("[3G*" + HW_ID + "*002C*MESSAGE,0043006F006D006500200068006F006D0065]"));
        waitUntil("texts delivered", () -> message("Hello Anna") != null && message("Hello Anna").getDeliveryState() == 2
                && message("Come home") != null && message("Come home").getDeliveryState() == 2);
        View first = row("Hello Anna");
        View second = row("Come home");
        assertEquals(2, state(first));
        assertEquals(2, state(second));
        assertTrue(rows().indexOf(first) < rows().indexOf(second));
    }
}
