/*
 * Drives ChatService from a stored Context, starting and stopping it with explicit intents and
 * sending it load and end broadcasts. init must run before getInstance, which returns null until
 * then, and each init replaces the previous instance.
 */
package ru.rallerel.gelios.gogpsme.chat;

import android.content.Context;
import android.content.Intent;

public class ChatInteractorImpl implements ChatInteractor {

    private static ChatInteractorImpl mInstance;

    private Context mContext;

    public static ChatInteractorImpl getInstance() {
        return mInstance;
    }

    public static ChatInteractorImpl init(Context context) {
        mInstance = new ChatInteractorImpl(context);
        return mInstance;
    }

    private ChatInteractorImpl(Context context) {
        mContext = context;
    }

    @Override
    public void startScan() {
        mContext.startService(new Intent(mContext, ChatService.class));
    }

    @Override
    public void forceStop() {
        // Stopping the service runs its onDestroy, which ends command polling and stops both
        // message modules.
        mContext.stopService(new Intent(mContext, ChatService.class));
    }

    @Override
    public void startChat(long id, String hwid) {
        // The id and hwid travel as extras under ChatService's KEY_ID and KEY_HW_ID, so both sides
        // must use those same constants.
        Intent i = new Intent(mContext, ChatService.class);
        i.putExtra(ChatService.KEY_ID, id);
        i.putExtra(ChatService.KEY_HW_ID, hwid);
        mContext.startService(i);
    }

    @Override
    public void loadMoreMessage(long id) {
        // Sent as an ordinary broadcast, which ChatService's not-exported receiver accepts from
        // this app.
        Intent i = new Intent(ChatService.ACTION_LOAD_MORE);
        i.putExtra(ChatService.KEY_ID, id);
        mContext.sendBroadcast(i);
    }

    @Override
    public void stopChat() {
        // ChatService's receiver routes this action to onHandleEnd.
        Intent i = new Intent(ChatService.ACTION_LOAD_END);
        i.setAction(ChatService.ACTION_LOAD_END);
        mContext.sendBroadcast(i);
    }
}
