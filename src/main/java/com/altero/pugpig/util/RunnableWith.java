package com.altero.pugpig.util;

/**
 * A callback that takes one argument, used for completion handlers.
 */
public interface RunnableWith<T>
{
	void run(T value);
}
