/*
 * Realm library module that bundles ChatMessage and CmdHistory so a RealmConfiguration can
 * register them together.
 */
package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import io.realm.annotations.RealmModule;

@RealmModule(library = true, classes = {ChatMessage.class, CmdHistory.class})
public class BaseChatModule {
}
