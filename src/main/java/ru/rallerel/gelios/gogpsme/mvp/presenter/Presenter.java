/*
 * Shared lifecycle hook; the presenters shown cancel requests and release the view here.
 */
package ru.rallerel.gelios.gogpsme.mvp.presenter;

public interface Presenter {
    void onStop();

}
