package com.renvavan.portal.service;

/**
 * Handles a meta data update message pushed to this app.
 */
public interface IMetaDataUpdateHandler {

    /**
     * @param action the update's action, e.g. switch-database
     * @param json the message
     * @return true when this handler claims the action
     */
    boolean process(String action, String json);
}
