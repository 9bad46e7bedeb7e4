package com.altero.pugpig.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock with one condition, used by worker threads that wait for work under the lock.
 */
public class ConditionLock
{
	private final ReentrantLock lock = new ReentrantLock();
	private final Condition condition = lock.newCondition();

	public void lock()
	{
		lock.lock();
	}

	public void unlock()
	{
		lock.unlock();
	}

	/**
	 * Releases the lock until signalled; callers re-check their condition in a loop.
	 */
	public void await()
	{
		condition.awaitUninterruptibly();
	}

	public void signalAll()
	{
		condition.signalAll();
	}
}
