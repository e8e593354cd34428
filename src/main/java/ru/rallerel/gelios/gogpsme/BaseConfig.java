package ru.rallerel.gelios.gogpsme;

/**
 * Base of the build configuration. ServerTypeEnum tells how the login screen gets the server: FIXED
 * means the first entry of Config.Servers is used and no choice is offered.
 */
public abstract class BaseConfig {

    public enum ServerTypeEnum {
        FIXED
    }
}
