package com.utils.executor;

/**
 * A registration for events. Events reach it only while it is resumed.
 */
public interface IEventHolder {
    IEventHolder resume();

    IEventHolder pause();
}
