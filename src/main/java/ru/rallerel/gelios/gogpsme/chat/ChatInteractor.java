/*
 * Declares the five chat operations that ChatInteractorImpl carries out through ChatService.
 */
package ru.rallerel.gelios.gogpsme.chat;

public interface ChatInteractor {
    void startScan();

    void forceStop();

    void startChat(long id, String hwid);

    void loadMoreMessage(long id);

    void stopChat();
}
