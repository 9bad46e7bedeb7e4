package com.altero.pugpigaudio.util;

/**
 * A callback that takes one value.
 */
public interface RunnableWith<T> {
    void run(T value);
}
